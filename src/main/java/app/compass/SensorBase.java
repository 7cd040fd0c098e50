/*
 * Shared base for compass sensor listeners: keeps the activity, SensorManager, OrientationListener
 * and battery-saving flag passed by subclass constructors, plus the current location and a
 * destination. Subclasses register their sensors and implement the SensorEventListener callbacks.
 * getLocation and setLocation synchronize on lock so the location can be swapped from another
 * thread while sensor events read it.
 */
package app.compass;

import android.app.Activity;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

public abstract class SensorBase implements SensorEventListener {

	public enum SensorType {
		SensorOrientation, SensorMagnetic, SensorBest;

		/**
		 * valueOf throws for null or unknown names, so any such text falls back to SensorBest.
		 */
		public static SensorType fromString(String text) {
			try {
				return SensorType.valueOf(text);
			} catch (Exception e) {
				return SensorType.SensorBest;
			}
		}
	}

	public interface OrientationListener {
		public void onOrientation(float heading, float azimuth, int fullDirection);
	}

	public OrientationListener listener = null;

	public SensorManager mSensorManager = null;
	public Activity activity = null; 

	public Location location = null;
	
	public Location destination = null;

	public Object lock = new Object();
	public boolean batterySaving = false;

	public SensorBase(Activity activity, OrientationListener listener, SensorManager sensorManager, boolean batterySaving) {
		this.activity = activity;
		this.listener = listener;
		mSensorManager = sensorManager;
		this.batterySaving = batterySaving;
	}
	
	public abstract void registerSensors();

	public Location getLocation() {
		Location myLocation;
		synchronized (lock) {
			myLocation = location;
		}
		return myLocation;
	}
	public void setLocation(Location location) {
		synchronized (lock) {
			this.location = location;
		}
	}

}
