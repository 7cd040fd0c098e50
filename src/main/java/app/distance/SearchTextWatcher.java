/*
 * Forwards each text change in one EditText to a listener, passing the field along so the listener
 * can tell which field changed.
 */
package app.distance;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class SearchTextWatcher implements TextWatcher {
    public final EditText editText;
    public final TextChangeListener listener;

    public SearchTextWatcher(EditText editText, TextChangeListener listener) {
        this.editText = editText;
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on each change, including programmatic setText, and passes the full current text
        // rather than only the changed range.
        listener.onSearchTextChanged(editText, s.toString());
    }

    public void afterTextChanged(Editable s) {
    }

    public interface TextChangeListener {
        void onSearchTextChanged(EditText callee, String text);
    }
}
