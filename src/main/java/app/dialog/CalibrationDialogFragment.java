package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog containing a calibration
 * message to the user.
 */
public class CalibrationDialogFragment extends BaseDialogFragment{

	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	@Override
	public Dialog createDialog(Context context) {
		// Shows title, custom layout and a single OK button, with no callback to the host.
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = getString(R.string.str_calibrate_title);
		builder.titleView.setText(title);
		
		builder.titleView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(getResources().getColor(R.color.offlinenavigator_color));
		
		
		builder.inflateCustomView(
				R.layout.qustom_calibration_dialog,
				context);

		
		// Message text lives in the calibration layout, not the builder's message row.
		builder.setMessageVisible(false);
		
		
		final android.app.AlertDialog dialog = builder.create();
		
		// Back, outside touch and OK all close it the same way.
		this.setCancelable(true);
		dialog.show();
		
		
		((Button)builder.customView.findViewById(R.id.qustom_ok_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		return dialog;
	}
	
	
}
