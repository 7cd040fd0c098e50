// Stand-in for Google Play services' GoogleMap. It keeps the camera, map type, traffic flag and
// markers behind a plain view and draws no tiles. A tap on the view hits the marker under it, or
// else becomes a LatLng through a Web-Mercator projection of the camera; a shown info window is a
// view inside the map view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    /** Side of the square a marker's icon covers, in dp; icons are not drawn. */
    static final float MARKER_SIZE = 40;

    final FrameLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private final Map<Marker, MarkerOptions> markers = new LinkedHashMap<>();
    private int nextMarkerId;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker shownMarker;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new FrameLayout(context) {
            private float downX, downY;

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Only a tap does anything here, meaning a press and release within the touch
                // slop; drags, flings and pinches neither pan nor zoom the camera as they do on
                // Google Maps.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX();
                    downY = event.getY();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tap(event.getX(), event.getY());
                }
                return true;
            }
        };
        // A window shown before the view was laid out is placed again once its size is known.
        view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> placeInfoWindow());
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** No location dot is drawn here; the app draws its own position marker. */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    /** No buildings are drawn here. */
    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * The source is ignored, unlike Google Maps, which takes the locations for its my-location
     * layer from it.
     */
    public final void setLocationSource(LocationSource source) {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.put(marker, options);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition to = update.move.from(this);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, to.zoom));
        camera = new CameraPosition(to.target, zoom, to.tilt, to.bearing);
        placeInfoWindow();
        // The idle listener runs at once, before moveCamera returns, and so also inside each
        // animateCamera; Google Maps calls it later, once the camera has come to rest.
        if (cameraIdleListener != null)
            cameraIdleListener.onCameraIdle();
    }

    /** Moves at once: nothing is drawn, so there is nothing to animate. */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    // Called by Marker (not part of the real API).

    /** Shows the adapter's window (or contents, or else a plain title and snippet) inside the map view. */
    public final void showInfoWindow(final Marker marker) {
        hideInfoWindow(shownMarker);
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        // The contents are used as the whole window, with no default frame or background around
        // them as Google Maps draws.
        if (window == null && infoWindowAdapter != null)
            window = infoWindowAdapter.getInfoContents(marker);
        if (window == null) {
            if (marker.getTitle() == null)
                return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null)
                infoWindowClickListener.onInfoWindowClick(marker);
        });
        // The window is a live view in the map's layout, so views inside it take their own clicks;
        // Google Maps draws the window as a still image and reports only a click on the whole
        // window.
        view.addView(window, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        shownMarker = marker;
        infoWindow = window;
        placeInfoWindow();
    }

    public final void hideInfoWindow(Marker marker) {
        if (marker == null || !marker.equals(shownMarker))
            return;
        view.removeView(infoWindow);
        shownMarker = null;
        infoWindow = null;
    }

    public final boolean isInfoWindowShown(Marker marker) {
        return marker.equals(shownMarker);
    }

    public final void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        markers.remove(marker);
    }

    /** A tap at a view point: the top marker under it, else a map click at that point. */
    final void tap(float x, float y) {
        Marker hit = null;
        float size = MARKER_SIZE * density();
        for (Map.Entry<Marker, MarkerOptions> entry : markers.entrySet()) {
            PointF p = toScreen(entry.getKey().getPosition());
            float left = p.x - entry.getValue().getAnchorU() * size, top = p.y - entry.getValue().getAnchorV() * size;
            if (x >= left && x <= left + size && y >= top && y <= top + size)
                hit = entry.getKey();
        }
        if (hit != null) {
            // When there is no listener, or it returns false, only the info window opens; Google
            // Maps also moves the camera to centre the marker.
            if (markerClickListener == null || !markerClickListener.onMarkerClick(hit))
                hit.showInfoWindow();
            return;
        }
        hideInfoWindow(shownMarker);
        if (mapClickListener != null)
            mapClickListener.onMapClick(fromScreen(x, y));
    }

    /** Puts the window above its marker's icon. */
    private void placeInfoWindow() {
        if (infoWindow == null)
            return;
        infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        PointF p = toScreen(shownMarker.getPosition());
        infoWindow.setX(p.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setY(p.y - markers.get(shownMarker).getAnchorV() * MARKER_SIZE * density() - infoWindow.getMeasuredHeight());
    }

    // Web Mercator: x and y run from 0 to 1 across the world, which is worldSize(zoom) pixels wide.

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    final double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    static double x(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    static double y(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private PointF toScreen(LatLng point) {
        double world = worldSize(camera.zoom);
        return new PointF((float) (view.getWidth() / 2.0 + (x(point) - x(camera.target)) * world),
                (float) (view.getHeight() / 2.0 + (y(point) - y(camera.target)) * world));
    }

    private LatLng fromScreen(float px, float py) {
        double world = worldSize(camera.zoom);
        return at(x(camera.target) + (px - view.getWidth() / 2.0) / world, y(camera.target) + (py - view.getHeight() / 2.0) / world);
    }
}
