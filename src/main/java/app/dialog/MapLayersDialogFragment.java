/*
 * Lets the user choose the map type and toggle the traffic layer, writing each choice straight
 * into the application's shared settingsHelper. createDialog first marks the radio buttons and the
 * traffic box from the current settings. Only then does it register this fragment as their change
 * listener, so the initial marks are not written back. After that, onCheckedChanged maps each
 * change to a settings field, and the Close button cancels the dialog and notifies the host
 * activity.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

/*
 * {@link DialogFragment} for displaying a dialog where user can select Map Type
 * and Layer visibility.
 */
public class MapLayersDialogFragment extends BaseDialogFragment implements
		CompoundButton.OnCheckedChangeListener {

	/*
	 * Interface to be implemented by holding activity in order to get callback
	 * from this dialog.
	 */
	public interface MapLayersListener {
		public void onCloseRequested();
	}

	public MapLayersListener listener;

	public OfflineNavigatorApplication application;

	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement MapLayersListener, or attaching throws
		// ClassCastException; the Close button calls this listener with no null check.
		this.listener = (MapLayersListener) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		// A change that arrives before createDialog has set application is ignored.
		if (application == null) {
			return;
		}
		int id = buttonView.getId();
		// The traffic box is handled before the unchecked return below, so clearing it stores
		// false.
		if (id == R.id.cb_map_traffic) {
			application.settingsHelper.showTraffic = isChecked;
		}
		
		// Radio buttons also report being unchecked, and those events are dropped. Only the newly
		// selected type is stored: for example, tapping Satellite sets mapType to
		// MAP_TYPE_SATELLITE.
		if (!isChecked) return;
		
		// Map types: 1 normal, 2 satellite, 3 terrain
		switch (buttonView.getId()) {
		case R.id.rb_normal:
			application.settingsHelper.mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		case R.id.rb_satellite:
			application.settingsHelper.mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case R.id.rb_terrain:
			application.settingsHelper.mapType = GoogleMap.MAP_TYPE_TERRAIN;
			break;
		}
	}

	/**
	 * Called by DialogFragment to create the actual dialog to be displayed.
	 */
	@Override
	public Dialog createDialog(final Context context) {
		final CustomDialogBuilder builder = new CustomDialogBuilder(context);
		String title = context.getResources().getString(
				R.string.str_map_type);
		builder.titleView.setText(title);
		builder.titleView.setTextColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.titleDivider.setBackgroundColor(context.getResources().getColor(R.color.offlinenavigator_color));
		builder.setMessageVisible(false);
		builder.inflateCustomView(R.layout.qustom_dialog_map_layers,
				context);
		final android.app.AlertDialog dialog = builder.create();
		
		dialog.show();
		((Button)builder.customView.findViewById(R.id.qustom_close_button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				listener.onCloseRequested();
			}
		});

		application = (OfflineNavigatorApplication) getActivity().getApplication();
		int mapType = application.settingsHelper.mapType;

		RadioButton normalButton = (RadioButton)builder.customView.findViewById(R.id.rb_normal);
		RadioButton satelliteButton = (RadioButton)builder.customView.findViewById(R.id.rb_satellite);
		RadioButton terrainButton = (RadioButton)builder.customView.findViewById(R.id.rb_terrain);
		
		// One button is marked when mapType holds one of the three constants; any other value
		// leaves all three unmarked.
		normalButton.setChecked(mapType == GoogleMap.MAP_TYPE_NORMAL);
		satelliteButton.setChecked(mapType == GoogleMap.MAP_TYPE_SATELLITE);
		terrainButton.setChecked(mapType == GoogleMap.MAP_TYPE_TERRAIN);
		normalButton.setOnCheckedChangeListener(this);
		satelliteButton.setOnCheckedChangeListener(this);
		terrainButton.setOnCheckedChangeListener(this);

		CheckBox trafficBox = (CheckBox)builder.customView.findViewById(R.id.cb_map_traffic);
		trafficBox.setChecked(application.settingsHelper.showTraffic);
		trafficBox.setOnCheckedChangeListener(this);
		
		return dialog;
	}
		
}
