/*
 * Fuses accelerometer and magnetometer readings into a compass heading and a bearing toward a
 * destination, and reports both to an OrientationListener. onSensorChanged smooths each sensor's
 * vector with an exponential average. Once both vectors hold data, it builds a rotation matrix,
 * remaps it to the current display rotation and reads the azimuth. Each azimuth goes into
 * HeadingFilter, a sliding window averaged through sums of sines and cosines so that angles on
 * either side of north average correctly. The rounded heading in degrees, plus magnetic
 * declination when a location is known, is subtracted from the bearing to the destination to give
 * a relative azimuth. The current location is read through SensorBase's lock; destination is read
 * as a plain field.
 */
package app.compass;

import android.app.Activity;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Surface;

import java.util.ArrayDeque;

import app.distance.MapUtils;

public class OrientationTracker extends SensorBase {
	/**
	 * Window of 16 samples in battery-saving mode and 70 otherwise, set by the constructor.
	 */
	public HeadingFilter mHeadingFilter = null;
	/**
	 * Set by a sensor event only when the other sensor's vector already has a nonzero component,
	 * and cleared before each computation, so each qualifying event yields at most one heading
	 * update.
	 */
	public boolean mOrientationReady = false;

	public float[] mGravity = new float[3];
	public float[] mRotationMatrix = new float[9];
	public float[] mOrientationAngles = new float[3];
	public float[] mRotationMatrixAdjusted = new float[9];
	public float[] mMagnetic = new float[3];
	/**
	 * Inclination matrix filled by getRotationMatrix; only the rotation matrix is used afterwards.
	 */
	public float[] I = new float[16];

	/**
	 * Circular mean of azimuths in radians: sumSin and sumCos must always equal the sums over the
	 * current samples, so every add or poll has to update them together. For example, 350° and 10°
	 * average to 0° this way, where a plain mean would give 180°.
	 */
	public class HeadingFilter {
		public int maxSamples = 0;
		public ArrayDeque<Float> samples = new ArrayDeque<Float>();
		public float sumSin = 0;
		public float sumCos = 0;

		public HeadingFilter(int maxSamples) {
			this.maxSamples = maxSamples;
		}

		/**
		 * Dividing both sums by the count leaves the atan2 angle unchanged; with no samples both
		 * become 0/0, so the result is NaN.
		 */
		public float getHeading() {
			return (float) Math.atan2(sumSin / samples.size(), sumCos / samples.size());
		}
	}

	/**
	 * Both sensors report to this object, at UI rate in battery-saving mode and at game rate
	 * otherwise.
	 */
	@Override public void registerSensors() {
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
			batterySaving ? SensorManager.SENSOR_DELAY_UI : SensorManager.SENSOR_DELAY_GAME);
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
			batterySaving ? SensorManager.SENSOR_DELAY_UI : SensorManager.SENSOR_DELAY_GAME);
	}

	public OrientationTracker(Activity activity, OrientationListener listener, SensorManager sensorManager, boolean batterySaving) {
		super(activity, listener, sensorManager, batterySaving);
		mHeadingFilter = new HeadingFilter(batterySaving ? 16 : 70);
	}

	@Override public void onSensorChanged(SensorEvent event) {
		Location myLocation = getLocation();
		Location dest = destination;
		// In normal mode each new reading contributes 10% and the running value 90%.
		final float alpha = 0.9f;
		int sensorType = event.sensor.getType();
		switch (sensorType) {
		case Sensor.TYPE_ACCELEROMETER:
			// battery-saving mode gives new samples more weight
			if (batterySaving) {
				// New value is (2·old + new)/3, so a new reading weighs about a third; e.g. old 9
				// and new 12 give roughly 10.0.
				mGravity[0] = (mGravity[0] * 2 + event.values[0]) * 0.33334f;
				mGravity[1] = (mGravity[1] * 2 + event.values[1]) * 0.33334f;
				mGravity[2] = (mGravity[2] * 2 + event.values[2]) * 0.33334f;
			} else {
				mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
				mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
				mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];
			}
			MapUtils.lowPassFilter(mGravity, mGravity);
			// Orientation is computed only after a magnetic sample has arrived, tested by its
			// first component being nonzero.
			if (mMagnetic[0] != 0) {
				mOrientationReady = true;
			}
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			if (batterySaving) {
				mMagnetic[0] = (mMagnetic[0] * 2 + event.values[0]) * 0.33334f;
				mMagnetic[1] = (mMagnetic[1] * 2 + event.values[1]) * 0.33334f;
				mMagnetic[2] = (mMagnetic[2] * 2 + event.values[2]) * 0.33334f;
			} else {
				mMagnetic[0] = alpha * mMagnetic[0] + (1 - alpha) * event.values[0];
				mMagnetic[1] = alpha * mMagnetic[1] + (1 - alpha) * event.values[1];
				mMagnetic[2] = alpha * mMagnetic[2] + (1 - alpha) * event.values[2];
			}
			MapUtils.lowPassFilter(mMagnetic, mMagnetic);
			// Likewise waits for at least one accelerometer sample, tested on the z component.
			if (mGravity[2] != 0) {
				mOrientationReady = true;
			}
			break;

		default:
			break;
		}

		if (mOrientationReady && mGravity != null && mMagnetic != null) {
			// Cleared first so the next computation needs a new qualifying sensor event.
			mOrientationReady = false;

			// getRotationMatrix returns false when the gravity and magnetic vectors cannot give an
			// orientation; nothing is reported for that event.
			if (SensorManager.getRotationMatrix(mRotationMatrix, I, mGravity, mMagnetic)) {
				// Remapping makes the azimuth follow the top of the screen rather than the
				// device's natural axes; for any other rotation value the adjusted matrix keeps
				// its previous contents.
				int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
				switch (rotation) {
				case Surface.ROTATION_90:
					SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mRotationMatrixAdjusted);
					break;
				case Surface.ROTATION_180:
					SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, mRotationMatrixAdjusted);
					break;
				case Surface.ROTATION_270:
					SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, mRotationMatrixAdjusted);
					break;
				case Surface.ROTATION_0:
					SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, mRotationMatrixAdjusted);
					break;
				}
				// Index 0 receives the azimuth in radians, between -π and π.
				SensorManager.getOrientation(mRotationMatrixAdjusted, mOrientationAngles);

				HeadingFilter hf = mHeadingFilter;
				float heading = mOrientationAngles[0];
				// also true while the filter is empty and its average is NaN
				if (!(Math.abs(heading - hf.getHeading()) > 10)) {
					hf.sumSin += (float) Math.sin(heading);
					hf.sumCos += (float) Math.cos(heading);
					hf.samples.add(heading);
					// Once the window holds more than maxSamples, the oldest angle is dropped and
					// its sine and cosine subtracted, keeping the sums matched to the deque.
					if (hf.samples.size() > hf.maxSamples) {
						float h = hf.samples.poll();
						hf.sumSin -= Math.sin(h);
						hf.sumCos -= Math.cos(h);
					}
				}
				float newHeading = (float) Math.toDegrees(mHeadingFilter.getHeading());
				// Maps the average from (-180, 180] into [0, 360); e.g. -30 becomes 330.
				newHeading = (newHeading + 360) % 360;
				newHeading = Math.round(newHeading);
				// Stays -1 when no location is known, so no bearing is computed.
				float azimuth = -1;
				if (myLocation != null) {
					// Adds the local declination (east positive), computed for the current position
					// and time, to the rounded heading: the true heading.
					float geoField = newHeading + new GeomagneticField(Double.valueOf(myLocation.getLatitude()).floatValue(), Double.valueOf(myLocation
						.getLongitude()).floatValue(), Double.valueOf(myLocation.getAltitude()).floatValue(), System.currentTimeMillis())
						.getDeclination();

					azimuth = myLocation.bearingTo(dest);
					// bearingTo gives -180 to 180 degrees east of true north; adding 360 to
					// negatives moves it into 0 to 360.
					if (azimuth < 0) {
						azimuth = azimuth + 360;
					}
					// Example: bearing 330, heading 100, declination 2 give geoField 102 and
					// azimuth 228.
					azimuth -= geoField;
					// Brings the difference back into 0 to 360; e.g. bearing 10 minus geoField 102
					// gives -92, which becomes 268.
					if (azimuth < 0) {
						azimuth = azimuth + 360;
					}
				}
				// Sends the negated rounded heading, the relative azimuth (or -1), and the heading
				// as an int.
				listener.onOrientation(-newHeading, azimuth, Math.round(newHeading));
			}
		}
	}

	/**
	 * Accuracy changes have no effect; the switch performs no action for any sensor type.
	 */
	@Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
		int sensorType = sensor.getType();

		switch (sensorType) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			break;
		}
	}
}
