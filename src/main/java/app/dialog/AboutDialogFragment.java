/*
 * Builds the About dialog: it reads the installed package's version name, formats it into a
 * version string, and shows it under the app icon and title in a custom layout whose OK button
 * cancels the dialog. BaseDialogFragment.onCreateDialog passes the activity as the context. The
 * builder's custom view must be inflated before the version text and the button can be looked up
 * in it.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog containing a short information
 * about the application.
 */
public class AboutDialogFragment extends app.dialog.BaseDialogFragment {
	
	public OfflineNavigatorApplication app;
	@Override
	public void onAttach(Activity activity) {
		app = (OfflineNavigatorApplication) activity.getApplication();
		super.onAttach(activity);
	}

	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	@Override
	public Dialog createDialog(final Context context) {
		String format = getString(R.string.str_about_navoff_version);
		// If the package is not found, versionName stays null, and String.format then writes the
		// text "null" into the version string rather than failing.
		String versionName = null;
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		String version = String.format(format, versionName);
		
		
		
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = getString(R.string.str_about_title);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(getResources().getColor(R.color.offlinenavigator_color));
		
		builder.iconView.setImageResource(R.drawable.ic_launcher);
		builder.inflateCustomView(
				R.layout.qustom_about_dialog,
				context);
		((TextView) builder.customView.findViewById(R.id.qustom_about_version))
				.setText(version);

		
		// All content comes from the custom layout, so the builder's plain message area is hidden.
		builder.setMessageVisible(false);
		
		
		
		final android.app.AlertDialog dialog = builder.create();
		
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
