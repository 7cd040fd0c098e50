/*
 * Map settings screen covering map type, traffic, auto-tracking during GPS logging, the
 * my-location icon and the GPS log color. onCreateView inflates the layout once, restores each
 * control from app.settingsHelper and attaches listeners that write changes straight back; later
 * calls detach and reuse the cached rootView. The icon spinner draws images from
 * MarkerOverlay.myLocationIcons through MarkerIconAdapter, and the color square opens a
 * ColorPickerDialogFragment whose choice returns through ColorSelectionListener.
 */
package app.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.colorpicker.CalendarColorSquare;
import com.pelbevik.offlinenavigator.colorpicker.ColorPickerPalette;
import com.google.android.gms.maps.GoogleMap;

import app.colorpicker.ColorPickerDialogFragment;
import app.distance.MapUtils;
import app.map.overlay.MarkerOverlay;

public class MapSettingsFragment extends NavigatorFragment implements CompoundButton.OnCheckedChangeListener {

	public CalendarColorSquare colorSquare;
	public CheckBox autoTrackCheckBox;
	public Spinner iconSpinner;
	public CheckBox trafficCheckBox;
	
	@Override public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	/**
	 * Both checkboxes store either state; an unchecked radio button returns early, and checked
	 * checkboxes match no case in the switch below.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.cb_map_traffic) {
			app.settingsHelper.showTraffic = isChecked;
		}
		if (buttonView.getId() == R.id.cb_auto_track_gps_log) {
			app.settingsHelper.autoTrackGpsLog = isChecked;
		}
		if (!isChecked) {
			return;
		}
		switch (buttonView.getId()) {
		case R.id.rb_satellite:
			app.settingsHelper.mapType = GoogleMap.MAP_TYPE_SATELLITE;
			break;
		case R.id.rb_terrain:
			app.settingsHelper.mapType = GoogleMap.MAP_TYPE_TERRAIN;
			break;
		case R.id.rb_normal:
			app.settingsHelper.mapType = GoogleMap.MAP_TYPE_NORMAL;
			break;
		}
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.map_settings_layout, container, false);
			// If the stored map type matches none of the three buttons, none is checked.
			int mapType = app.settingsHelper.mapType;
			int iconIndex = app.settingsHelper.myLocationIcon;
			((RadioButton) rootView.findViewById(R.id.rb_normal)).setChecked(mapType == GoogleMap.MAP_TYPE_NORMAL);
			((RadioButton) rootView.findViewById(R.id.rb_satellite)).setChecked(mapType == GoogleMap.MAP_TYPE_SATELLITE);
			((RadioButton) rootView.findViewById(R.id.rb_terrain)).setChecked(mapType == GoogleMap.MAP_TYPE_TERRAIN);
			((RadioButton) rootView.findViewById(R.id.rb_normal)).setOnCheckedChangeListener(this);
			((RadioButton) rootView.findViewById(R.id.rb_satellite)).setOnCheckedChangeListener(this);
			((RadioButton) rootView.findViewById(R.id.rb_terrain)).setOnCheckedChangeListener(this);

			// Checked before the listener is attached, so the restored value is not written back.
			trafficCheckBox = ((CheckBox) rootView.findViewById(R.id.cb_map_traffic));
			trafficCheckBox.setChecked(app.settingsHelper.showTraffic);
			trafficCheckBox.setOnCheckedChangeListener(this);

			autoTrackCheckBox = ((CheckBox) rootView.findViewById(R.id.cb_auto_track_gps_log));
			autoTrackCheckBox.setChecked(app.settingsHelper.autoTrackGpsLog);
			autoTrackCheckBox.setOnCheckedChangeListener(this);

			// marker type spinner
			iconSpinner = (Spinner) rootView.findViewById(R.id.sp_my_location_icon);
			// Spinner positions map to indexes in MarkerOverlay.myLocationIcons, and the selected
			// position is what gets stored.
			MarkerIconAdapter markerIconAdapter = new MarkerIconAdapter(getActivity(), R.layout.spinner_marker_icon_layout,
				MarkerOverlay.myLocationIcons);
			iconSpinner.setAdapter(markerIconAdapter);
			iconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					app.settingsHelper.myLocationIcon = position;
				}

				@Override public void onNothingSelected(AdapterView<?> parent) {

				}

			});
			// The stored icon index must be a valid position in that array.
			iconSpinner.setSelection(iconIndex);

			colorSquare = (CalendarColorSquare) rootView.findViewById(R.id.cl_gps_log_map_color);
			colorSquare.setBackgroundColor(app.settingsHelper.gpsLogColor);
			colorSquare.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					showColorPickerDialog(MapSettingsFragment.this);
				}
			});
		}else{
		    //Remove rootView from its current parent.
		    ViewGroup parent = (ViewGroup)rootView.getParent();
		    // A destroyed fragment view was already taken out of its parent.
		    if (parent != null)
		        parent.removeView(rootView);
		}
		return rootView;
	}

    /**
     * Builds the color choices by parsing each string in default_color_choice_values with
     * Color.parseColor, which throws IllegalArgumentException for text it cannot parse.
     */
    public static void showColorPickerDialog(MapSettingsFragment fragment) {
        String[] stringArray = fragment.getResources().getStringArray(R.array.default_color_choice_values);
		int[] mColor_choices = new int[stringArray.length];
		for (int i = 0; i < stringArray.length; i++) {
			mColor_choices[i] = Color.parseColor(stringArray[i]);
		}
        int currentColor = fragment.app.settingsHelper.gpsLogColor;
		
        int[] mColors = mColor_choices;
        int mColor = currentColor;
        
        // Large screens get size 1 and others 2; it is passed to the dialog with the title and
        // five columns.
        int mScreenSize = MapUtils.isLargeScreen(fragment.getActivity()) ? 1 : 2;

        // Initialize the ColorPickerDialogFragment with default options
        ColorPickerDialogFragment colorPickerDialog = new ColorPickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.color_picker_default_title);
        args.putInt("columns", 5);
        args.putInt("size", mScreenSize);
        colorPickerDialog.setArguments(args);
        // The color list and current selection are stored on the dialog before it is shown; the
        // palette is repopulated only when it already exists.
        if (colorPickerDialog.colors != mColors || colorPickerDialog.selectedColor != mColor) {
            colorPickerDialog.colors = mColors;
            colorPickerDialog.selectedColor = mColor;
            ColorPickerPalette palette = colorPickerDialog.palette;
            if (palette != null) {
                palette.populate(mColors, mColor);
            }
        }
        
        // The chosen color comes back through ColorSelectionListener, which updates settings and
        // the color square.
        colorPickerDialog.listener = new ColorSelectionListener(fragment);
        colorPickerDialog.show(fragment.getActivity().getSupportFragmentManager(), "ColorPickerDialog");
    }
	
	/**
	 * Draws marker icons for both the closed spinner and its dropdown; each call inflates a new
	 * row view, since convertView is not reused.
	 */
	public class MarkerIconAdapter extends ArrayAdapter {
		public Integer[] items;

		public MarkerIconAdapter(Context context, int textViewResourceId, Integer[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
		}

		public View getCustomView(int position, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			View customView = inflater.inflate(R.layout.spinner_marker_icon_layout, parent, false);

			ImageView iconView = (ImageView) customView.findViewById(R.id.marker_spinner_icon);
			// Image is taken from MarkerOverlay.myLocationIcons, the array onCreateView also
			// passes in as items.
			iconView.setImageResource(MarkerOverlay.myLocationIcons[position]);
			return customView;
		}

		public Object getItem(int position) {
			return items[position];
		}

		// It gets a View that displays in the drop down popup the data at the specified position
		@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, parent);
		}

		// It gets a View that displays the data at the specified position
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, parent);
		}
	}
}
