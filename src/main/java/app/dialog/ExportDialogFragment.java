/*
 * Asks the user to confirm a GPS log export in one of three formats and, on confirmation, hands
 * the format back to the host activity. The format arrives in onCreate as the serializable
 * argument "exportType". createDialog maps it to a label for the title and to a file extension,
 * which it joins with the folder and file name text to show where the file will go. onAttach must
 * run first so that the start button can reach the ExportListener.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

import app.track.write.TrackWriter;

/*
 * {@link DialogFragment} for displaying a dialog where user can start the GPS
 * Log export.
 */
public class ExportDialogFragment extends BaseDialogFragment {

	public ExportListener listener = null;
	public TrackWriter.WriteFormat exportType;

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement ExportListener, otherwise this cast throws
		// ClassCastException while attaching.
		this.listener = (ExportListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without arguments, exportType stays null, and null matches none of the branches below.
		if (getArguments() != null) {
			exportType = (TrackWriter.WriteFormat) getArguments().getSerializable("exportType");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	public Dialog createDialog(final Context context) {
		// Both stay null when exportType is none of CSV, GPX or KML, and the title and location
		// texts are then formatted with a null argument.
		String exportTypeText = null;
		String filenameExt = null;
		if (exportType == TrackWriter.WriteFormat.CSV) {
			exportTypeText = getString(R.string.str_file_export_dialog_export_csv);
			filenameExt = context.getResources().getString(
					R.string.str_file_export_dialog_filename_ext_csv);
		} else if (exportType == TrackWriter.WriteFormat.GPX) {
			exportTypeText = getString(R.string.str_file_export_dialog_export_gpx);
			filenameExt = context.getResources().getString(
					R.string.str_file_export_dialog_filename_ext_gpx);
		} else if (exportType == TrackWriter.WriteFormat.KML) {
			exportTypeText = getString(R.string.str_file_export_dialog_export_kml);
			filenameExt = context.getResources().getString(
					R.string.str_file_export_dialog_filename_ext_kml);
		}

		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = String.format(context.getResources().getString(
				R.string.str_file_export_dialog_title),
				exportTypeText);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(context.getResources().getColor(R.color.offlinenavigator_color));
		
		builder.setMessageVisible(false);
		
		builder.inflateCustomView(R.layout.qustom_dialog_gps_log_export,
				context);
		
		
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		
		((TextView) builder.customView.findViewById(
				R.id.tv_gps_log_export_file_name))
				.setText(String.format(context.getResources().getString(
						R.string.str_file_export_dialog_location),
						context.getResources()
								.getString(
										R.string.str_file_export_dialog_filename_and_folder_name),
						filenameExt));
		Button cancelButton = ((Button)builder.customView.findViewById(R.id.qustom_cancel_button));
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		Button startExportButton = ((Button)builder.customView.findViewById(R.id.qustom_start_export_button));
		startExportButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is closed before the callback. With a null listener, the button only
				// closes it.
				dialog.cancel();
				if (listener != null) {
					listener.onExport(exportType);
				}
			}
		});

		return dialog;
	}

	// Interface to be implemented by holding activity in order to get callback
	// from export dialog
	public interface ExportListener {
		/**
		 * Receives the same WriteFormat value the dialog was created with, so the activity knows
		 * which format was confirmed.
		 */
		public void onExport(TrackWriter.WriteFormat exportType);
	}

}
