/*
 * Draws markers, a selection and a recorded route line on a map. Saved places get a coloured icon
 * and are recorded in the marker registry; unsaved markers are temporary. When the selection
 * moves, both registries are consulted to decide whether the previous marker is removed or only
 * has its info window hidden. selectedMarker and markerSelected together track which marker is
 * selected and whether its info window is shown. Selecting a marker or showing an unsaved one also
 * animates the camera to it.
 */
package app.map.overlay;

import android.content.Context;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.core.MarkerRegistry;
import app.core.SharedRegistry;
import app.marker.LocationItem;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of methods for switching markers in different states.
 */
public class MarkerOverlay {

    /**
     * addSavedPlace indexes savedMarkerIcons with LocationItem.marker, so that value must lie in 0
     * to 6 or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static Integer[] myLocationIcons = new Integer[] { R.drawable.my_location_blue, R.drawable.my_location_green, R.drawable.my_location_orange, R.drawable.my_location_yellow };
    public static Integer[] savedMarkerIcons = new Integer[] { R.drawable.map_marker_saved_orange, R.drawable.map_marker_saved_blue, R.drawable.map_marker_saved_yellow, R.drawable.map_marker_saved_green, R.drawable.map_marker_saved_dark_blue, R.drawable.map_marker_saved_purple, R.drawable.map_marker_saved_red };

    public GoogleMap map = null;
    public Context context;
    /**
     * The marker that markerSelected describes; null until the first selection.
     */
    public Marker selectedMarker;
    public Marker currentLocationMarker;
    /**
     * Whether the info window of selectedMarker is meant to be shown; repeated taps on the same
     * marker toggle it.
     */
    public boolean markerSelected = false;
    public List<Polyline> routeLines = new ArrayList<Polyline>();
    /**
     * Polylines of the recorded route; updateRoute only ever extends the last one.
     */
    public List<Polyline> routeSegments = new ArrayList<Polyline>();

    public Marker pendingMarker = null;

    public MarkerOverlay(GoogleMap targetMap, Context ctx) {
        map = targetMap;
        context = ctx;
    }

    public void addSavedPlace(LocationItem item, boolean select) {
        MarkerOptions opt = new MarkerOptions();
        int markerResource = savedMarkerIcons[item.marker];
        opt.icon(BitmapDescriptorFactory.fromResource(markerResource));
        opt.position(new LatLng(item.latitude, item.longitude));
        if (item.title != null)
            opt.title(item.title);
        if (item.address != null)
            opt.snippet(item.address);

        Marker marker = map.addMarker(opt);
        // Registration is what later keeps this marker from being removed when the selection moves
        // away.
        MarkerRegistry.INSTANCE.markers.put(marker, item);

        // The camera is not moved here, and markerSelected keeps its value.
        if (select) {
            marker.showInfoWindow();
            selectedMarker = marker;
        }
    }

    /**
     * Places a temporary marker and makes it the selection. The previous selection is removed when
     * neither registry knows it, otherwise its info window is hidden.
     */
    public void showUnsavedMarker(LatLng coordinates, String title, String address, boolean resetZoom) {
        LocationItem selectedData = MarkerRegistry.INSTANCE.markers.get(selectedMarker);
        LocationItem trackData = SharedRegistry.INSTANCE.markers.get(selectedMarker);
        if (selectedMarker != null) {
            if (selectedData == null && trackData == null)
                selectedMarker.remove();
            else
                selectedMarker.hideInfoWindow();
        }

        MarkerOptions opt = new MarkerOptions();
        opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_unsaved));
        opt.position(coordinates);
        if (title != null)
            opt.title(title);
        if (address != null)
            opt.snippet(address);

        Marker marker = map.addMarker(opt);

        this.selectedMarker = marker;
        marker.showInfoWindow();
        markerSelected = true;
        // With resetZoom the -2 sentinel zooms to 18; otherwise -1 keeps the current zoom.
        moveCamera(marker.getPosition(), (resetZoom ? -2 : -1));
    }

    /**
     * Handles a tap on m. A first selection shows its window. A tap on the selected marker toggles
     * its window. A tap on another marker discards the previous one if it is unregistered, then
     * selects m. The camera then pans to the selection at the current zoom.
     */
    public void setSelectedMarker(Marker m) {
        // the own-location marker is never selected
        if (m.getTitle().equals("!!??$$MYLOCATION??$$!!"))
            return;

        // Whatever the branch below does, the window ends up shown and markerSelected is true,
        // because showInfoWindow follows.
        if (this.selectedMarker == null) {
            this.selectedMarker = m;
            if (markerSelected)
                this.selectedMarker.showInfoWindow();
            else
                this.selectedMarker.hideInfoWindow();

            selectedMarker.showInfoWindow();
            markerSelected = true;
        }
        else {
            String id;
            // Markers are matched by their id.
            id = m.getId();

            String selectedMarkerId;
            selectedMarkerId = selectedMarker.getId();
            if (id.equals(selectedMarkerId)) {
                // XOR with true flips the flag, so repeated taps show and hide the info window in turn.
                markerSelected = markerSelected ^ true;
                if (markerSelected)
                    selectedMarker.showInfoWindow();
                else
                    selectedMarker.hideInfoWindow();
            }
            else {
                LocationItem selectedData = MarkerRegistry.INSTANCE.markers.get(selectedMarker);
                LocationItem trackData = SharedRegistry.INSTANCE.markers.get(selectedMarker);

                // Only markers missing from both registries are hidden and removed; saved and shared
                // ones are left alone.
                if (selectedData == null && trackData == null) {
                    selectedMarker.hideInfoWindow();
                    selectedMarker.remove();
                }

                // m becomes the selection, with its window shown.
                selectedMarker = m;
                selectedMarker.showInfoWindow();
                markerSelected = true;
            }
        }

        // Reached on every path except the early return for the own-location marker.
        moveCamera(selectedMarker.getPosition(), -1);
    }


    /**
     * Appends the points that the last segment lacks. diff is how many more points the list holds
     * than that segment. For example, if the segment has 5 points and the list has 8, diff is 3,
     * so the list's points 5 to 7 are appended. With no segment yet, a new 10-pixel-wide polyline
     * is drawn from all the points.
     */
    public void updateRoute(List<LatLng> points) {
        if (routeSegments.size() > 0) {
            Polyline last = routeSegments.get(routeSegments.size()-1);
            int diff = points.size() - last.getPoints().size();

            if (diff == 0)
                return;
            else {
                ArrayList<LatLng> newPoints = new ArrayList<>();
                newPoints.addAll(last.getPoints());
                newPoints.addAll(points.subList(points.size()-diff, points.size()));
                // setPoints replaces the polyline's points, so the existing points are copied in
                // first.
                last.setPoints(newPoints);
            }
        }
        else {
            // An empty list with no segment draws nothing.
            if (points.size() == 0)
                return;
            else {
                // the first segment starts the route line in the GPS-log colour
                int color = ((OfflineNavigatorApplication) context.getApplicationContext()).settingsHelper.gpsLogColor;
                routeSegments.add(map.addPolyline(new PolylineOptions().addAll(points).width(10).color(color)));
            }
        }
    }

    /**
     * -2 and -1 are sentinels: -2 means zoom 18 and -1 keeps the current zoom. Any other value is used as
     * given. The remaining camera fields are copied from the camera. Nothing happens while map is
     * null.
     */
    public void moveCamera(LatLng pos, float zoom) {
        if (map == null)
            return;

        // The float is compared with the integer sentinels; both convert exactly.
        if (zoom == -2)
            zoom = 18f;
        else if (zoom == -1)
            zoom = map.getCameraPosition().zoom;

        CameraPosition position = new CameraPosition(pos, zoom, map.getCameraPosition().tilt, map.getCameraPosition().bearing);
        // Animates over 400 ms with no completion callback.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(position), 400, null);
    }
}
