// Stand-in for Google Play services' LocationSource. The app only clears the map's source (null), so
// the type has no members here.
package com.google.android.gms.maps;

public interface LocationSource {
}
