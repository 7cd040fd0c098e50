/*
 * Tells the user that the GPS location provider is not enabled and offers either to close the
 * dialog or to open the system location source settings. It fills the shared two-button layout
 * with its own labels. The negative button only cancels, and the positive one cancels and then
 * starts the settings screen.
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
 * {@link app.dialog.BaseDialogFragment} for displaying a dialog to inform the
 * user that GPS Network Provider is not available.
 */
public class GpsUnavailableDialogFragment extends BaseDialogFragment{

	@Override
	public Dialog createDialog(final Context context){
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = context.getResources().getString(
				R.string.str_gps_unavailable_message);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(context.getResources().getColor(R.color.offlinenavigator_color));
		
		String message = context.getResources().getString(
				R.string.str_gps_network_not_enabled);
		builder.messageView.setText(message);
		builder.inflateCustomView(R.layout.qustom_two_button_layout,
				context);
		
		// The buttons are looked up only after the dialog is created and shown. They come from the
		// custom layout that was inflated into the builder above.
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		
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
				R.string.str_open_location_settings));
		okayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				context.startActivity(new Intent(
						Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		
		return dialog;
	}

}
