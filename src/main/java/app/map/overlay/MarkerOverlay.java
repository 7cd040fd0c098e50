package app.map.overlay;

import android.content.Context;
import android.os.RemoteException;

import com.pelbevik.offlinenavigator.R;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import app.core.MarkerRegistry;
import app.core.SharedRegistry;
import app.location.TrackRecorder;
import app.marker.LocationItem;
import d.d.b.a.e.q.d_2;
import d.d.b.a.j.GoogleMap;
import d.d.b.a.j.h.Marker;
import d.d.b.a.j.h.MarkerOptions;
import d.d.b.a.j.h.Polyline;
import d.d.b.a.j.h.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of methods for switching markers in different states.
 */
public class MarkerOverlay {

    public static Integer[] myLocationIcons = new Integer[] { R.drawable.my_location_blue, R.drawable.my_location_green, R.drawable.my_location_orange, R.drawable.my_location_yellow };
    /**
     * item.marker indexes this array in addSavedPlace, so it must lie between 0 and 6. Any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    public static Integer[] savedMarkerIcons = new Integer[] { R.drawable.map_marker_saved_orange, R.drawable.map_marker_saved_blue, R.drawable.map_marker_saved_yellow, R.drawable.map_marker_saved_green, R.drawable.map_marker_saved_dark_blue, R.drawable.map_marker_saved_purple, R.drawable.map_marker_saved_red };

    public GoogleMap map = null;
    public Context context;
    public Marker selectedMarker;
    public Marker previousMarker;
    public boolean markerSelected = false;
    public List<Polyline> routeLines = new ArrayList<Polyline>();
    public List<Polyline> routeSegments = new ArrayList<Polyline>();

    public Marker pendingMarker = null;

    public MarkerOverlay(GoogleMap targetMap, Context ctx) {
        map = targetMap;
        context = ctx;
    }

    /**
     * Adds a stored place and registers it in MarkerRegistry. Only when select is true does it
     * become selectedMarker; markerSelected is left unchanged.
     */
    public void addSavedPlace(LocationItem item, boolean select) {
        MarkerOptions opt = new MarkerOptions();
        int markerResource = savedMarkerIcons[item.marker];
        opt.e=d_2.a(markerResource);
        opt.a(new LatLng(item.latitude, item.longitude));
        if (item.title != null)
            opt.c = item.title;
        if (item.address != null)
            opt.d_4 = item.address;

        Marker marker = map.a(opt);
        // showUnsavedMarker and setSelectedMarker use this registry entry to tell saved markers
        // from temporary ones.
        MarkerRegistry.INSTANCE.items.put(marker, item);

        if (select) {
            marker.e();
            selectedMarker = marker;
        }
    }

    /**
     * Places a temporary marker and makes it the selection. The previous selection gets d() when
     * neither registry knows it, otherwise c(); it is not removed from the map here.
     */
    public void showUnsavedMarker(LatLng coordinates, String title, String address, boolean resetZoom) {
        LocationItem selectedData = MarkerRegistry.INSTANCE.items.get(selectedMarker);
        LocationItem selectedData2 = SharedRegistry.INSTANCE.items.get(selectedMarker);
        if (selectedMarker != null) {
            if (selectedData == null && selectedData2 == null)
                selectedMarker.d();
            else
                selectedMarker.c();
        }

        MarkerOptions opt = new MarkerOptions();
        opt.e=d_2.a(R.drawable.map_marker_unsaved);
        opt.a(coordinates);
        if (title != null)
            opt.c = title;
        if (address != null)
            opt.d_4 = address;

        Marker marker = map.a(opt);

        this.selectedMarker = marker;
        marker.e();
        markerSelected = true;
        // With resetZoom true, moveCamera uses the fixed zoom 18; with false, it keeps the current
        // zoom.
        moveCamera(marker.a(), (resetZoom ? -2 : -1));
    }

    /**
     * Handles a tap on m. With no selection, m becomes selected. Tapping the current selection
     * toggles markerSelected. Any other marker takes over the selection.
     */
    public void setSelectedMarker(Marker m) {
        // the own-location marker is never selected
        if (m.b().equals("!!??$$MYLOCATION??$$!!"))
            return;

        if (this.selectedMarker == null) {
            this.selectedMarker = m;
            if (markerSelected)
                this.selectedMarker.e();
            else
                this.selectedMarker.c();

            selectedMarker.e();
            markerSelected = true;
        }
        else {
            String id;
            // Markers are matched by the id from a.z(). A RemoteException is rethrown unchecked as
            // RuntimeRemoteException.
            try { id = m.a.z(); } catch (RemoteException e) { throw new RuntimeRemoteException(e); }

            String selectedMarkerId;
            try { selectedMarkerId = selectedMarker.a.z(); } catch (RemoteException e) { throw new RuntimeRemoteException(e); }
            if (id.equals(selectedMarkerId)) {
                // XOR with true flips the flag, so repeated taps alternate between e() and c().
                markerSelected = markerSelected ^ true;
                if (markerSelected)
                    selectedMarker.e();
                else
                    selectedMarker.c();
            }
            else {
                LocationItem selectedData = MarkerRegistry.INSTANCE.items.get(selectedMarker);
                LocationItem selectedData2 = SharedRegistry.INSTANCE.items.get(selectedMarker);

                // Only markers missing from both registries get c() then d(); saved and shared
                // ones are left alone.
                if (selectedData == null && selectedData2 == null) {
                    selectedMarker.c();
                    selectedMarker.d();
                }

                selectedMarker = m;
                selectedMarker.e();
                markerSelected = true;
            }
        }

        // Every path that does not return early ends here, so the camera follows the selection at
        // the current zoom.
        moveCamera(selectedMarker.a(), -1);
    }


    /**
     * Extends the last segment with the tail of points that it lacks, so points must begin with
     * the segment's points. Example: the segment has 10 points and the list has 13, so diff is 3
     * and the last three are appended. A shorter list gives a negative diff and subList throws
     * IndexOutOfBoundsException.
     */
    public void updateRoute(List<LatLng> points) {
        if (routeSegments.size() > 0) {
            Polyline last = routeSegments.get(routeSegments.size()-1);
            int diff = points.size() - last.a().size();

            // Equal lengths mean there is nothing new to draw.
            if (diff == 0)
                return;
            else {
                ArrayList<LatLng> newPoints = new ArrayList<>();
                newPoints.addAll(last.a());
                newPoints.addAll(points.subList(points.size()-diff, points.size()));
                try {
                    // The merged list goes to a.b. A RemoteException becomes a
                    // RuntimeRemoteException.
                    last.a.b(newPoints);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            }
        }
        else {
            if (points.size() == 0)
                return;
            else {
                // without an existing segment this always fails with a NullPointerException
                if (TrackRecorder.INSTANCE != null) {
                    LatLng first = points.get(0);
                    throw null;
                }
                throw null;
            }
        }
    }

    /**
     * -2 and -1 are sentinels: -2 means zoom 18 and -1 keeps map.a().c. Any other value is used as
     * given. The remaining camera fields are copied from map.a(). Nothing happens while map is
     * null.
     */
    public void moveCamera(LatLng pos, float zoom) {
        if (map == null)
            return;

        if (zoom == -2)
            zoom = 18f;
        else if (zoom == -1)
            zoom = map.a().c;

        CameraPosition pos2 = new CameraPosition(pos, zoom, map.a().d_4, map.a().e);
        map.a(d_2.a(pos2), 400, null);
    }
}
