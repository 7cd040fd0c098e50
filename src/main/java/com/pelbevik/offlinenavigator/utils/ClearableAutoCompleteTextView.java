/*
 * An autocomplete text field that clears its text when the strip holding the right-hand compound
 * drawable is tapped. It registers itself as its own touch and focus listener through super, so
 * its overridden setters only store outside listeners, which are called after its own handling.
 * Text changes arrive through a SearchTextWatcher. setClearIconVisible changes no drawable; it
 * only passes an empty-text flag to the one OnEmptyStateListener.
 */
package com.pelbevik.offlinenavigator.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import app.distance.SearchTextWatcher;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView implements View.OnTouchListener,
        View.OnFocusChangeListener, SearchTextWatcher.TextChangeListener {
    public Drawable clearIcon;
    public View.OnTouchListener touchListener;
    public View.OnFocusChangeListener focusChangeListener;
    public OnEmptyStateListener emptyStateListener;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        initClearIcon();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearIcon();
    }

    public final void initClearIcon() {
        // Index 2 is the right-hand drawable. A platform drawable is used if none is set, so the
        // width used in the hit test is never null.
        clearIcon = getCompoundDrawables()[2];
        if (clearIcon == null) {
            clearIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }

        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        setClearIconVisible(false);
        // super is called because this class's own setters only store the outside listener and
        // would never register this view.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        addTextChangedListener(new SearchTextWatcher(this, this));
        setClearIconVisible(true);
    }

    @Override
    public void onSearchTextChanged(EditText editText, String searchText) {
        if (isFocused()) {
            // Only reported while focused. The flag is true when the text is empty.
            setClearIconVisible(TextUtils.isEmpty(searchText));
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A tap on the right-hand drawable clears the text
        if (getCompoundDrawables()[2] != null) {
            // For example, with width 400, right padding 16 and an icon 48 wide, a touch with x
            // greater than 336 counts. Clearing works only when a right-hand drawable is actually
            // set, not with the fallback alone.
            boolean tappedX = event.getX() > (getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth());
            if (tappedX) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                }
                // Every event in that strip is consumed, and the text is cleared only on
                // ACTION_UP. The outside listener never sees these events.
                return true;
            }
        }
        // Without an outside listener this returns false, so the view's normal touch handling
        // still runs.
        return touchListener != null && touchListener.onTouch(view, event);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Reports the empty state on each focus change, gained or lost, before forwarding it.
        setClearIconVisible(TextUtils.isEmpty(getText()));
        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    public void setClearIconVisible(boolean visible) {
        if (emptyStateListener != null) {
            emptyStateListener.onEmptyStateChanged(visible);
        }
    }

    public void setOnEmptyStateChanged(OnEmptyStateListener emptyStateListener) {
        this.emptyStateListener = emptyStateListener;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener onFocusChangeListener) {
        this.focusChangeListener = onFocusChangeListener;
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        this.touchListener = onTouchListener;
    }

    /**
     * isClear is true when the field's text is empty.
     */
    public interface OnEmptyStateListener {
        void onEmptyStateChanged(boolean isClear);
    }
}
