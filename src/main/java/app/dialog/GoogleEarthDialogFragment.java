package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import app.settings.NavigatorPreferences;

/*
 * {@link app.dialog.BaseDialogFragment} for displaying a dialog to inform the
 * user about Google Earth App version issues.
 */
public class GoogleEarthDialogFragment extends app.dialog.BaseDialogFragment {

	/*
	  * Interface to be implemented by containing fragment for getting callback
	  * from this dialog.
	  */
	public interface GoogleEarthListener {
		/**
		 * Called when user selects 'Play on Google Earth' button.
		 */
		public void onPlayRequested();
	}

	/**
	 * Set from the target fragment, which must implement GoogleEarthListener.
	 */
	public GoogleEarthListener listener;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.listener = (GoogleEarthListener) getTargetFragment();
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	@Override
	public Dialog createDialog(final Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = context.getResources().getString(
				R.string.str_google_earth_warning_message);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(context.getResources().getColor(R.color.offlinenavigator_color));
		
		String message = context.getResources().getString(
				R.string.str_google_earth_version_warning_message);
		builder.messageView.setText(message);
		builder.inflateCustomView(R.layout.qustom_dialog_ok,
				context);
		
		final android.app.AlertDialog dialog = builder.create();
		
		dialog.show();
		Button okButton = ((Button)builder.customView.findViewById(R.id.qustom_ok_button));
		// The layout's OK button is relabelled, so this one button both closes and requests
		// playback.
		okButton.setText(getString(R.string.str_play_on_google_earth_button));
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// Called without a null check, so a target listener is required before the button
				// is pressed.
				listener.onPlayRequested();
			}
		});
				
		final OfflineNavigatorApplication application = (OfflineNavigatorApplication) getActivity()
				.getApplication();
		
		((CheckBox)builder.customView.findViewById(R.id.qustom_check_button))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(
							final CompoundButton buttonView,
							final boolean isChecked) {
						// Writes on every toggle and saves at once, so the choice persists even if
						// the dialog is cancelled.
						NavigatorPreferences settings = application.settingsHelper;
						// Inverted: ticking the box stores 0 (stop warning), unticking stores 1
						// (keep warning).
						settings.showGoogleEarthWarning = !isChecked ? 1 : 0;
						settings.save(context);
					}
				});
		
		return dialog;
	}

	
}
