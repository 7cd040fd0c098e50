/*
 * Warns that no data connection is available and offers two buttons: Cancel only closes the
 * dialog, and the second button closes it and opens the system wireless settings. Unlike the
 * single-button dialogs, it keeps the builder's message area visible for the explanation. Its
 * buttons come from a shared two-button layout, and their labels are set here.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog to inform the user that data
 * connection is not available.
 */
public class DataConnectionDialogFragment extends BaseDialogFragment{

	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	@Override
	public Dialog createDialog(final Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = context.getResources().getString(
				R.string.str_data_connection_unavailable_title);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(context.getResources().getColor(R.color.offlinenavigator_color));
		
		String message = context.getResources().getString(
				R.string.str_data_connection_unavailable_message);
		builder.messageView.setText(message);
		builder.inflateCustomView(R.layout.qustom_two_button_layout,
				context);
		
		
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		
		// GpsUnavailableDialogFragment uses the same two-button layout, so each label is set in
		// code rather than in the layout.
		Button cancelButton = ((Button)builder.customView.findViewById(R.id.qustom_negative));
		cancelButton.setText(context.getString(R.string.cancel_string));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button okayButton = ((Button)builder.customView.findViewById(R.id.qustom_positive));
		okayButton.setText(context.getResources().getString(
				R.string.str_data_connection_unavailable_button));
		okayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The context is the host activity passed in by BaseDialogFragment, so the
				// settings screen is started from that activity.
				context.startActivity(new Intent(
						Settings.ACTION_WIRELESS_SETTINGS));
			}
		});

		
		return dialog;
	}
	
	
	
}
