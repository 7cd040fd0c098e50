/*
 * Shows a busy dialog with a title and up to two optional message lines, and reports cancellation
 * to whoever started it. onCreate reads the texts and the cancellable flag from the arguments and
 * picks the listener. createDialog hides the builder's standard title panel and puts the title
 * into the progress layout instead. When the dialog is cancelled, onCancel notifies that listener
 * or, if there is none, the host activity.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog with progress/
 * busy message.
 */
public class ProgressDialogFragment extends BaseDialogFragment {

	public interface ProgressListener {
		public void onProgressCancelled();
	}

	public String title = null;
	/**
	 * Defaults to true when there are no arguments, but once arguments exist, an absent
	 * "cancellable" key reads as false.
	 */
	public boolean cancellable = true;
	public String message = null;
	public String secondMessage = null;
	public ProgressListener listener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		if (getArguments() != null) {
			this.title = getArguments().getString("title");
			this.message = getArguments().getString("message");
			this.secondMessage = getArguments().getString("message_2");
			this.cancellable = getArguments().getBoolean("cancellable");
		}
		// The target fragment its caller set takes priority, then a parent fragment. If there is
		// none, onCancel falls back to the host activity.
		this.listener = (ProgressListener) (getTargetFragment() != null ? getTargetFragment() : getParentFragment());
		super.onCreate(savedInstanceState);
	}

	@Override
	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	public Dialog createDialog(Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		builder.setMessageVisible(false);
		
		builder.titleView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(getResources().getColor(R.color.offlinenavigator_color));
		
		builder.topPanel.setVisibility(View.GONE);
		
		builder.inflateCustomView(R.layout.qustom_progress_dialog,
				context);
		
		((TextView)builder.customView.findViewById(R.id.tv_prog_title)).setText(title);
		// Each message line is made visible only when its text was supplied, so a dialog given
		// only a title shows just that line.
		if (message != null) {
			TextView tv = (TextView)builder.customView.findViewById(R.id.tv_prog_message);
			tv.setText(message);
			tv.setVisibility(View.VISIBLE);
		}
		if (secondMessage != null) {
			TextView tv = (TextView)builder.customView.findViewById(R.id.tv_prog_message_2);
			tv.setText(secondMessage);
			tv.setVisibility(View.VISIBLE);
		}
		
		final android.app.AlertDialog dialog = builder.create();
		// This flag decides whether the user can cancel the dialog and so trigger onCancel.
		this.setCancelable(cancellable);
		dialog.show();
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Without a fragment listener, the host activity must implement ProgressListener, or the
		// cast below throws ClassCastException.
		if(listener != null){
			listener.onProgressCancelled();
		}else{
			((ProgressListener)getActivity()).onProgressCancelled();
		}
	}
	
	
}
