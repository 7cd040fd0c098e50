/*
 * Settings screen for location accuracy, speed unit and the battery-saving compass option.
 * onCreateView inflates the layout once, fills each control from app.settingsHelper and then
 * attaches listeners, so each user change is written back to settingsHelper at once. Later calls
 * reuse the cached rootView after detaching it from its previous parent. Choosing a speed unit
 * also sets the matching distance unit.
 */
package app.settings;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

import app.distance.DistanceUnit;
import app.distance.SpeedUnit;

public class GeneralSettingsFragment extends NavigatorFragment implements CompoundButton.OnCheckedChangeListener {
	public SeekBar accuracySeekBar;
	public TextView accuracyValueText;
	public TextView accuracyCommentText;
	public SpeedUnit speedUnit;

	/**
	 * progress is used directly as an index into both string arrays, so the bar's range must stay
	 * within their lengths.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			accuracyValueText.setText(getResources().getStringArray(R.array.array_current_location_accuracy)[progress]);
			accuracyCommentText.setText(getResources().getStringArray(R.array.array_current_location_accuracy_comment)[progress]);
			app.settingsHelper.accuracyLevel = progress;

		}
	};

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container the fragment has no place in a layout, so no view is created.
		if (container == null) {
			return null;
		}

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.general_settings_layout, container, false);
			accuracySeekBar = (SeekBar) rootView.findViewById(R.id.sb_current_location_accuracy);
			accuracyValueText = (TextView) rootView.findViewById(R.id.tv_current_location_accuracy_value);
			accuracyCommentText = (TextView) rootView.findViewById(R.id.tv_current_location_accuracy_comment);

			// The stored level indexes the same two arrays as the seek bar does.
			int accuracyLevel = app.settingsHelper.accuracyLevel;
			accuracyValueText.setText(getResources().getStringArray(R.array.array_current_location_accuracy)[accuracyLevel]);
			accuracyCommentText.setText(getResources().getStringArray(R.array.array_current_location_accuracy_comment)[accuracyLevel]);

			// Progress is set before the listener is attached, so restoring the saved value does
			// not trigger a write back.
			accuracySeekBar.setProgress(accuracyLevel);
			accuracySeekBar.setOnSeekBarChangeListener(seekBarChangeListener);

			String str_accuracy = getString(R.string.str_current_location_accuracy);
			SpannableStringBuilder spannabletext = new SpannableStringBuilder(str_accuracy);
			String keyString = "MY LOCATION";
			// The span covers the key text; its end is the start plus the key's 11 characters.
			int s = str_accuracy.indexOf(keyString);
			int e = s + new String(keyString).length();

			TextView tv = (TextView) rootView.findViewById(R.id.tv_current_location_accuracy);
			spannabletext.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			tv.setText(spannabletext);

			speedUnit = app.settingsHelper.speedUnit;
			RadioButton rb_kmh = ((RadioButton) rootView.findViewById(R.id.rb_kmh));
			RadioButton rb_mph = ((RadioButton) rootView.findViewById(R.id.rb_mph));
			RadioButton rb_knots = ((RadioButton) rootView.findViewById(R.id.rb_knots));
			// Buttons are checked before their listeners are attached, so restoring the stored
			// unit writes nothing.
			rb_kmh.setChecked(speedUnit == SpeedUnit.Kmh);
			rb_mph.setChecked(speedUnit == SpeedUnit.Mph);
			rb_knots.setChecked(speedUnit == SpeedUnit.Knots);

			rb_kmh.setOnCheckedChangeListener(this);
			rb_mph.setOnCheckedChangeListener(this);
			rb_knots.setOnCheckedChangeListener(this);

			CheckBox cb_useCPUEfficientCompass = (CheckBox) rootView.findViewById(R.id.cb_battery_saving_compass);
			cb_useCPUEfficientCompass.setOnCheckedChangeListener(this);
			// The listener is attached before setChecked here, so a stored true value fires
			// onCheckedChanged, which writes that same value back.
			cb_useCPUEfficientCompass.setChecked(app.settingsHelper.useBatterySavingCompass);
			
		}else{
		    //Remove rootView from its current parent.
		    ViewGroup parent = (ViewGroup)rootView.getParent();
		    // A view can have only one parent; re-adding it without removal throws
		    // IllegalStateException.
		    // A destroyed fragment view was already taken out of its parent.
		    if (parent != null)
		        parent.removeView(rootView);
		}
		return rootView;
	}
	
	/**
	 * The checkbox is handled first because both of its states must be stored. Radio buttons act
	 * only on being checked, since switching also fires an unchecked event for the old button;
	 * e.g. km/h to mph fires rb_kmh false (ignored) and rb_mph true, giving Mph and Miles.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.cb_battery_saving_compass) {
			app.settingsHelper.useBatterySavingCompass = isChecked;
			return;
		}
		if (!isChecked) {
			return;
		}
		DistanceUnit distanceUnit;

		switch (buttonView.getId()) {
		case R.id.rb_kmh:
			app.settingsHelper.speedUnit = SpeedUnit.Kmh;
			distanceUnit = DistanceUnit.Meters;
			break;
		case R.id.rb_knots:
			app.settingsHelper.speedUnit = SpeedUnit.Knots;
			distanceUnit = DistanceUnit.NauticalMiles;
			break;
		case R.id.rb_mph:
			app.settingsHelper.speedUnit = SpeedUnit.Mph;
			distanceUnit = DistanceUnit.Miles;
			break;
		default:
			return;
		}
		// Reached only for the three unit buttons; other ids return in the default branch.
		app.settingsHelper.distanceUnit = distanceUnit;
	}


}
