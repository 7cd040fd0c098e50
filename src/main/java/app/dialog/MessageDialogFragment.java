package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog containing a message with
 * specified text as title and message content.
 */
public class MessageDialogFragment extends BaseDialogFragment {

	// Interface to be implemented by holding activity in order to get callback
	// from this dialog
	public interface MessageListener {
		public void onConfirmed();
	}

	/**
	 * The host activity must implement MessageListener, or the cast in onAttach throws
	 * ClassCastException.
	 */
	public MessageListener listener = null;
	public String title = null;
	public String message = null;
	/**
	 * -1 means keep the builder's default icon. Any other value is used as a drawable resource id.
	 */
	public int icon = -1;
	/**
	 * The checkbox is shown unless the arguments set "showCheckbox" to false.
	 */
	public boolean showCheckbox = true;

	@Override
	public void onAttach(Activity activity) {
		this.listener = (MessageListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (getArguments() != null) {
			this.title = getArguments().getString("title");
			this.message = getArguments().getString("message");
			// Defaults are passed explicitly so absent keys keep the same values as the field
			// initialisers.
			this.icon = getArguments().getInt("icon", -1);
			this.showCheckbox = getArguments().getBoolean("showCheckbox", true);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	public Dialog createDialog(Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(getResources().getColor(R.color.offlinenavigator_color));
		
		builder.messageView.setText(message);
		builder.inflateCustomView(R.layout.qustom_dialog_ok,
				context);
		
		if (icon != -1) {
			builder.iconView.setImageResource(icon);
		}

		// Hide the Checkbox if not needed, default is visible
		if (!showCheckbox) {
			builder.customView.findViewById(R.id.qustom_check_button).setVisibility(View.GONE);
		}
		
		
		final android.app.AlertDialog dialog = builder.create();
		// Back and outside touches cannot close this dialog. Only the OK button does.
		this.setCancelable(false);
		dialog.show();
		
		((Button)builder.customView.findViewById(R.id.qustom_ok_button)).setOnClickListener(v ->{
				// Closes first, then confirms to the host. Nothing happens if the listener is
				// null.
				dialog.cancel();
				if (listener != null) {
					listener.onConfirmed();
				}
		});
		
		return dialog;
	}

}
