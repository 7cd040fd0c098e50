package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base for the app's dialogs: each subclass builds its whole dialog in createDialog.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the fragment is in dialog mode when its dialog is created.
		setShowsDialog(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host activity is passed as the context. It is not null here because onCreateDialog
		// runs only while attached.
		return createDialog(getActivity());
	}

	/**
	 * Creates the dialog shown by this fragment.
	 * 
	 * @param context
	 *            context the dialog is built with
	 * @return the created dialog
	 */
	public abstract Dialog createDialog(Context context);

	@Override
	public void onDestroyView() {
		// Detach the dismiss listener before the view goes away
		if (getDialog() != null && getShowsDialog()) {
			// Cleared before super so that tearing down the view does not send a dismiss back to
			// this fragment.
			getDialog().setOnDismissListener(null);
		}
		super.onDestroyView();
	}

}
