/*
 * Holds the app's settings in public fields and copies them to and from the SharedPreferences file
 * "OfflineNavigator" in private mode. load reads each key with a default, other classes change the
 * fields directly, and save writes them all back and commits.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import app.compass.SensorBase.SensorType;
import app.distance.DistanceUnit;
import app.distance.SpeedUnit;

public class NavigatorPreferences {

	public int mapType;
	public DistanceUnit distanceUnit;
	public SpeedUnit speedUnit;
	public boolean autoTrackGpsLog;
	public boolean showTraffic;
	public int myLocationIcon;
	public LatLng savedLocation;
	/**
	 * -1 is the default when no zoom level has been stored.
	 */
	public float zoomLevel = -1;
	public int accuracyLevel;
	public SensorType sensorType;
	public int gpsLogColor;
	public boolean useBatterySavingCompass;
	/**
	 * -1 when never stored; isPremiumEnabled is true only for 1.
	 */
	public int isPremium = -1;
	public int showGoogleEarthWarning = 1;
	
	public void load(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("OfflineNavigator", 0);
		mapType = prefs.getInt("mapType", GoogleMap.MAP_TYPE_NORMAL);
		distanceUnit = DistanceUnit.fromName(prefs.getString("distanceUnits", "Meters"));
		speedUnit = SpeedUnit.fromName(prefs.getString("speedUnits", "Kmh"));
		autoTrackGpsLog = prefs.getBoolean("autoTrackWhenGPSLogging", false);
		showTraffic = prefs.getBoolean("showTraffic", false);
		myLocationIcon = prefs.getInt("myLocationIcon", 0);
		// Coordinates are kept as the raw bits of doubles for full precision; a missing key yields
		// the bits of -1, which decode as NaN.
		setSavedLocation(new LatLng(Double.longBitsToDouble(prefs.getLong("Latitude", -1)), Double.longBitsToDouble(prefs
			.getLong("Longitude", -1))));
		zoomLevel = prefs.getFloat("MostRecentZoomLevel", -1);
		accuracyLevel = prefs.getInt("CurrentLocationAccuracy", 1);
		// A missing key defaults to SensorMagnetic; a stored name that fromString does not
		// recognise becomes SensorBest.
		sensorType = SensorType.fromString(prefs.getString("SensorType", prefs.getString("SensorType", SensorType.SensorMagnetic.toString())));
		gpsLogColor = prefs.getInt("GpsLogColor", Color.parseColor("#FF5500"));
		useBatterySavingCompass = prefs.getBoolean("UseBatterySavingCompass", false);
		isPremium = prefs.getInt("IsPremium", -1);
		showGoogleEarthWarning = prefs.getInt("isShowGoogleEarthWarning", 1);

	}

	public DistanceUnit getDistanceUnit() {
		return distanceUnit;
	}

	public SpeedUnit getSpeedUnit() {
		return this.speedUnit;
	}

	public boolean isPremiumEnabled() {
		return isPremium == 1;
	}

	public void setSavedLocation(LatLng latLng) {
		this.savedLocation = latLng;
	}

	/**
	 * Expects load to have run first, since distanceUnit, speedUnit and sensorType are
	 * dereferenced here.
	 */
	public void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences("OfflineNavigator", 0).edit();
		editor.putInt("mapType", mapType);
		editor.putString("distanceUnits", getDistanceUnit().toString());
		editor.putString("speedUnits", getSpeedUnit().toString());
		editor.putBoolean("autoTrackWhenGPSLogging", autoTrackGpsLog);
		editor.putBoolean("showTraffic", showTraffic);
		editor.putInt("myLocationIcon", myLocationIcon);
		// With no saved location the previously stored coordinates are left unchanged.
		if (savedLocation != null) {
			editor.putLong("Latitude", Double.doubleToLongBits(savedLocation.latitude));
			editor.putLong("Longitude", Double.doubleToLongBits(savedLocation.longitude));
		}
		editor.putFloat("MostRecentZoomLevel", zoomLevel);
		editor.putInt("CurrentLocationAccuracy", accuracyLevel);
		editor.putString("SensorType", sensorType.toString());
		editor.putInt("GpsLogColor", gpsLogColor);
		editor.putBoolean("UseBatterySavingCompass", useBatterySavingCompass);
		editor.putInt("IsPremium", isPremium);
		editor.putInt("isShowGoogleEarthWarning", showGoogleEarthWarning);
		// commit writes to storage before returning.
		editor.commit();

	}
}
