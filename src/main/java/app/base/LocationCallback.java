/*
 * Callback for code that wants each new device location delivered.
 */
package app.base;

import android.location.Location;

public interface LocationCallback {
	void onLocationChanged(final Location location);
}
