/*
 * Hosts a Google map that shows saved places, an unsaved marker for a chosen point, the device
 * position and recorded GPS tracks. onCreate stores the launch extras and asks for the map
 * asynchronously. onMapReady then builds the MarkerOverlay and picks what to show first, so most
 * handlers return early or skip work while map or markerManager is still null. Fixes reach
 * onLocationChanged while the activity sits in app.listeners, from onResume until onPause, and
 * each fix redraws the position marker and, during recording, the track. Markers are tied to their
 * LocationItem through the MarkerRegistry and SharedRegistry maps. The info window renderer and
 * the result handler read these maps, and a back key press empties them before finishing.
 */
package com.pelbevik.offlinenavigator;

import app.ExitHelper;
import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelbevik.offlinenavigator.gpslog.TrackActivityPortrait;
import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;
import com.pelbevik.offlinenavigator.utils.ClearableAutoCompleteTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.base.AppCompatBaseActivity;
import app.base.LocationCallback;
import app.core.ClickableMapFragment;
import app.core.CoordinateParser;
import app.core.MarkerRegistry;
import app.core.MarkerSuggestionAdapter;
import app.core.SharedRegistry;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitConverter;
import app.distance.UnitPreferences;
import app.dialog.GpsUnavailableDialogFragment;
import app.dialog.MapLayersDialogFragment;
import app.location.TrackRecorder;
import app.map.overlay.MarkerOverlay;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.marker.LocationItem;
import app.search.PlaceInfo;
import app.settings.NavigatorPreferences;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves as the map's marker, click, info window and map-ready listener, and also as the layers
 * dialog listener and location callback, so every map event comes back into this one object.
 */
public class MapActivity extends AppCompatBaseActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnInfoWindowClickListener, MapLayersDialogFragment.MapLayersListener, LocationCallback, OnMapReadyCallback {
  /**
   * Added to the frame in onCreate only when Play services report success; otherwise it stays null
   * and no map is ever requested.
   */
  public ClickableMapFragment mapFragment;

  /**
   * Place from the "markerDataSearch" extra, shown as an unsaved marker in onMapReady unless
   * pendingMarker takes precedence.
   */
  public LocationItem searchMarker = null;
  /**
   * Place from the "markerDataExisting" extra; onMapReady selects its already registered marker
   * instead of adding a new one.
   */
  public LocationItem existingMarker = null;
  /**
   * Logs from the "gpsLogs" extra, drawn by drawGpsLogs only when none of the marker extras was
   * given.
   */
  public ArrayList<GpsLog> gpsLogs;

  /**
   * Created in onMapReady and null before it, which is why the resume and location paths test it
   * before use.
   */
  public MarkerOverlay markerManager = null;
  /**
   * Set in onMapReady and cleared in onDestroy; null means the map cannot be used.
   */
  public GoogleMap map;

  public LinearLayout adContainer;
  /**
   * Place parsed from a "uriKey" extra, at creation or in onNewIntent; it has the highest priority
   * in onMapReady.
   */
  public LocationItem pendingMarker;

  /**
   * Provider of the previous fix, so the network-provider toast fires on a change of provider, not
   * on every fix.
   */
  public String lastProvider;
  /**
   * Obtained in onMapReady; getCurrentLocation queries it when the application holds no last fix.
   */
  public LocationManager locationManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.map_layout);

    adContainer = (LinearLayout) findViewById(R.id.advertisementLayout);
    MapUtils.hideAdvertisementOnUiThread(this, adContainer, null);

    // The map does not exist yet, so the extras are only stored here and acted on in onMapReady.
    Bundle bundle = getIntent().getExtras();

    if (bundle != null) {
      if (bundle.containsKey("markerDataSearch"))
        searchMarker = (LocationItem) bundle.get("markerDataSearch");
      if (bundle.containsKey("markerDataExisting"))
        existingMarker = (LocationItem) bundle.get("markerDataExisting");
      if (bundle.containsKey("gpsLogs"))
        gpsLogs = bundle.<GpsLog>getParcelableArrayList("gpsLogs");
      pendingMarker = parseMarkerFromBundle(bundle);
    }

    ImageButton ibMyLocation = (ImageButton) findViewById(R.id.btnMyLocation);
    ibMyLocation.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Checking map also covers locationManager and markerManager, which onMapReady sets.
        if (map == null)
          return;

        // With location services off, the GPS dialog opens instead; with them on, the best fix
        // from getCurrentLocation becomes an unsaved marker titled as the current location.
        if (MapUtils.isLocationEnabled(MapActivity.this)) {
          Location currentLocation = getCurrentLocation();
          if (currentLocation == null) {
            OfflineNavigatorApplication.showToast(MapActivity.this, getString(R.string.str_message_trying_to_obtain_current_location), false);
          } else {
            if (lastProvider != null && lastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
              OfflineNavigatorApplication.showToast(MapActivity.this, getString(R.string.str_network_provider_message), false);
            }
            markerManager.showUnsavedMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), getString(R.string.current_location), null, true);
          }
        } else {
          new GpsUnavailableDialogFragment().show(getSupportFragmentManager(), "GpsUnavailbleDialogFragment");
        }
      }
    });

    ImageButton ibMapLayers = (ImageButton) findViewById(R.id.btnMapLayers);
    ibMapLayers.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        new MapLayersDialogFragment().show(getSupportFragmentManager(), "MapLayersDialogFragment");
      }
    });

    GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
    int playServicesAvailable = googleApi.isGooglePlayServicesAvailable(this);
    if (playServicesAvailable == ConnectionResult.SUCCESS) {
      if (mapFragment == null) {
        mapFragment = new ClickableMapFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.mapFrame, mapFragment);
        transaction.addToBackStack(null);
        transaction.commit();
      }

      // onMapReady is called later with the ready map, which is when markerManager and
      // locationManager get their values.
      mapFragment.getMapAsync(this);
    } else if (googleApi.isUserResolvableError(playServicesAvailable)) {
      // The Play services dialog uses request code 0, and cancelling it makes onActivityResult
      // close the activity; any other error leaves the screen without a map.
      googleApi.getErrorDialog(this, playServicesAvailable, 0, null).show();
    }

    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View searchLayout = li.inflate(R.layout.search_action_bar, null);

    final ClearableAutoCompleteTextView searchBox = (ClearableAutoCompleteTextView) searchLayout.findViewById(R.id.search_box);
    // Suggestions start after two typed characters.
    searchBox.setThreshold(2);

    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    searchBox.setSelectAllOnFocus(true);
    // Every key except back re-parses the whole box, so once the text forms a coordinate pair an
    // unsaved marker is dropped there; returning false lets the key still reach the text field.
    searchBox.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
          return false;

        if (map == null)
          return false;

        CoordinateParser cp = new CoordinateParser();
        if (cp.parse(searchBox.getText().toString()))
          markerManager.showUnsavedMarker(new LatLng(cp.latitude, cp.longitude), getString(R.string.unknown_location), null, false);

        return false;
      }
    });

    searchBox.setAdapter(new MarkerSuggestionAdapter(this, R.layout.autocomplete_marker_list_item));
    // A picked suggestion selects the marker already registered for that place; a place with no
    // registered marker is ignored.
    searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationItem location = (LocationItem) parent.getItemAtPosition(position);

        if (location != null) {
          Marker marker = MarkerRegistry.INSTANCE.markers.reverseMap.get(location);

          if (marker != null)
            markerManager.setSelectedMarker(marker);
        }
      }
    });

    searchBox.setHint(Html.fromHtml("<small><i>" + getString(R.string.action_bar_hint) + "</i></small>"));
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // The toolbar is optional in the layout; without it the search box is inflated but never
    // placed on screen.
    Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);

      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowCustomEnabled(true);
      getSupportActionBar().setDisplayShowTitleEnabled(false);
      getSupportActionBar().setCustomView(searchLayout);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back with a ready map stores the camera target and zoom in the settings, removes every
    // marker and line this screen put on the map, then finishes. Other keys, or back before the
    // map exists, go to the base class.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && map != null) {
      LatLng location = null;

      // The target is copied only when present; otherwise null is saved as the location.
      if (map.getCameraPosition().target != null)
        location = map.getCameraPosition().target;

      float zoom = map.getCameraPosition().zoom;

      NavigatorPreferences settings = app.settingsHelper;

      settings.savedLocation = location;
      settings.zoomLevel = zoom;

      settings.save(getApplicationContext());

      // Remove all markers and lines from the map
      for (Marker marker : MarkerRegistry.INSTANCE.markers.keySet())
        marker.remove();
      // Both registries are reached through INSTANCE rather than through this activity, so their
      // entries are emptied here along with the map markers.
      MarkerRegistry.INSTANCE.markers.clear();

      for (Polyline line : markerManager.routeLines)
        line.remove();
      markerManager.routeLines.clear();

      for (Marker marker : SharedRegistry.INSTANCE.markers.keySet())
        marker.remove();
      SharedRegistry.INSTANCE.markers.clear();

      // The point list of each track line is cleared before the line itself is removed.
      for (Polyline line : markerManager.routeSegments) {
        if (line.getPoints() != null)
          line.getPoints().clear();
        line.remove();
      }
      markerManager.routeSegments.clear();

      // The overlay's own pending marker is removed as well and its reference cleared.
      Marker tempMarker = markerManager.pendingMarker;
      if (tempMarker != null) {
        tempMarker.remove();
        markerManager.pendingMarker = null;
      }

      this.finish();

      return false;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // A new "uriKey" extra is shown at once and kept in pendingMarker only when the overlay
    // exists; before the map is ready the new place is dropped and pendingMarker keeps its value.
    Bundle bundle = intent.getExtras();

    if (bundle != null) {
      LocationItem location = parseMarkerFromBundle(bundle);

      if (location != null && markerManager != null) {
        markerManager.showUnsavedMarker(new LatLng(location.latitude, location.longitude), location.title, location.address, true);

        pendingMarker = location;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    MapUtils.pauseAdvertisement(adContainer);

    // Leaving the listeners stops fixes from reaching onLocationChanged while paused; onResume
    // registers again and re-enables the service.
    app.listeners.remove(this);

    if (map != null) {
      map.setLocationSource(null);
    }

    app.setServiceEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    MapUtils.resumeAdvertisement(adContainer);
    MapUtils.hideAdvertisement(adContainer, this);

    TrackRecorder trackRecorder = TrackRecorder.INSTANCE;
    // During recording, the track line is redrawn from all points the recorder holds.
    if (trackRecorder.recording && markerManager != null)
      markerManager.updateRoute(trackRecorder.points);

    app.listeners.add(this);
    app.setServiceEnabled(true);

    // Replaying the application's last fix draws the position marker at once; onLocationChanged
    // ignores a null fix.
    onLocationChanged(app.lastLocation);

    // Rebuilds the menu so the GPS log item title matches the recording state.
    invalidateOptionsMenu();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // With map null, the location button and the back handling do nothing if they fire afterwards.
    map = null;

    MapUtils.hideAdvertisement(adContainer, this);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    if (map != null) {
      markerManager = new MarkerOverlay(map, this);

      // The built-in location layer stays off; onLocationChanged draws its own position marker
      // instead.
      map.setMyLocationEnabled(false);

      map.setMapType(GoogleMap.MAP_TYPE_NONE);

      map.setTrafficEnabled(app.settingsHelper.showTraffic);

      map.setBuildingsEnabled(true);

      UiSettings uiSettings = map.getUiSettings();
      uiSettings.setCompassEnabled(true);

      map.setInfoWindowAdapter(new InfoWindowRenderer(this));
      map.setOnInfoWindowClickListener(this);

      map.setOnMapClickListener(this);

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      GoogleMap.OnCameraIdleListener cameraListener = new GoogleMap.OnCameraIdleListener() {

        @Override
        public void onCameraIdle() {
        }
      };

      map.setOnCameraIdleListener(cameraListener);

      map.getUiSettings().setZoomControlsEnabled(true);

      map.setOnMarkerClickListener(this);

      // The map type from the settings replaces the NONE type set above, and the check below
      // applies it once more if the map did not take it.
      map.setMapType(app.settingsHelper.mapType);

      if (map.getMapType() != app.settingsHelper.mapType)
        map.setMapType(app.settingsHelper.mapType);

      // Load saved places
      DatabaseHelper dbHelper = DatabaseHolder.INSTANCE.helper;
      // Saved places are loaded before the extras are handled, ahead of the registry lookup for
      // existingMarker below.
      for (LocationItem location : dbHelper.loadLocations())
        markerManager.addSavedPlace(location, false);

      // One start view is chosen in this order: pendingMarker, searchMarker, existingMarker,
      // gpsLogs, then the saved camera or the current fix. Each branch returns, so a launch with
      // both "markerDataSearch" and "gpsLogs" shows only the search marker.
      if (pendingMarker != null) {
        markerManager.showUnsavedMarker(new LatLng(pendingMarker.latitude, pendingMarker.longitude), pendingMarker.title,
            pendingMarker.address, true);

        return;
      }

      if (searchMarker != null) {
        markerManager.showUnsavedMarker(new LatLng(searchMarker.latitude, searchMarker.longitude), searchMarker.title,
            searchMarker.address, true);

        return;
      }

      if (existingMarker != null) {
        Marker marker = MarkerRegistry.INSTANCE.markers.reverseMap.get(existingMarker);
        if (marker != null) {
          markerManager.setSelectedMarker(marker);
          markerManager.moveCamera(marker.getPosition(), -2.0f);
        }

        // When the place has no registered marker, the camera is not moved and no later branch is
        // tried.
        return;
      }

      if (gpsLogs != null) {
        drawGpsLogs();
        return;
      }

      LatLng savedLocation = app.settingsHelper.savedLocation;
      // A saved latitude of -1.0, or NaN when none was ever saved, means no saved location.
      if (savedLocation != null && (savedLocation.latitude == -1.0 || Double.isNaN(savedLocation.latitude)))
        savedLocation = null;

      float zoomLevel = app.settingsHelper.zoomLevel;

      // If there is no saved location or if the user is recording a track
      // log, then zoom according to the last known location
      if (savedLocation == null || TrackRecorder.INSTANCE.recording) {
        Location currentLocation = getCurrentLocation();

        if (currentLocation != null)
          savedLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
      }

      // Example: the settings hold latitude -1.0 and nothing is recording, so savedLocation
      // becomes null, the current fix is used if there is one, and the camera moves there at the
      // saved zoom. With no fix either, the camera stays put.
      if (savedLocation != null) {
        LatLng location = new LatLng(savedLocation.latitude, savedLocation.longitude);

        // During recording, the saved zoom gives way to -2.0f, the same value passed when
        // following a fix or a track.
        if (TrackRecorder.INSTANCE.recording)
          zoomLevel = -2.0f;

        markerManager.moveCamera(location, zoomLevel);
      }
    }
  }

  /**
   * Turns a "uriKey" Uri extra into a LocationItem or returns null. A Google Maps host needs a q
   * parameter that parses as coordinates. The other accepted host needs a "lat,lng" coords
   * parameter and an lname parameter. A recognised host with unusable parameters shows a toast and
   * returns null; an unrecognised or empty host returns null silently.
   */
  public final LocationItem parseMarkerFromBundle(Bundle bundle) {
    if (bundle.containsKey("uriKey") && bundle.getParcelable("uriKey") != null) {
      Uri uri = (Uri) bundle.get("uriKey");

      if (uri != null && !TextUtils.isEmpty(uri.getHost())) {
        LocationItem markerData = null;

        if (uri.getHost().contains("maps.google.com")) {
          CoordinateParser coordinateParser = new CoordinateParser();

          // A parsed latitude or longitude of exactly 0 counts as a failure, so such a point gets
          // the toast instead of a marker.
          if (uri.getQueryParameter("q") != null && coordinateParser.parse(uri.getQueryParameter("q")) && Double.compare(coordinateParser.longitude, 0.0f) != 0
              && Double.compare(coordinateParser.latitude, 0.0f) != 0) {
            LocationItem item = new LocationItem();
            item.latitude = coordinateParser.latitude;
            item.longitude = coordinateParser.longitude;
            item.title = getString(R.string.unknown_location);

            markerData = item;
          }

          if (markerData == null) {
            OfflineNavigatorApplication.showToast(this,
                "Unable to show Google Maps location. Please check the URL contains longitude and latitude.", false);

            return markerData;
          }

        } else if (uri.getHost().contains("mapshare.example")) {
          String latLongString = uri.getQueryParameter("coords");
          String placeName = uri.getQueryParameter("lname");
          String placeAddress = uri.getQueryParameter("llocation");
          if (latLongString != null && placeName != null) {
            // Example: coords=59.9,10.7 splits into two parts, giving latitude 59.9 and longitude
            // 10.7; one or three parts, or a part that is not a number, leaves markerData null.
            String[] values = latLongString.split(",");
            if (values.length == 2) {
              LocationItem location = new LocationItem();

              try {
                location.latitude = Double.parseDouble(values[0]);
                location.longitude = Double.parseDouble(values[1]);
                // The title is required and the address is optional. getQueryParameter has
                // already decoded both.
                location.title = placeName;
                location.address = placeAddress;
                markerData = location;
              } catch (NumberFormatException nfe) {
                markerData = null;
              }
            }
          }

          if (markerData == null) {
            OfflineNavigatorApplication.showToast(this, "Unable to show navOff location. Please check the URL format.", false);

            return markerData;
          }
        } else
          return null;

        return markerData;
      }
    }

    return null;
  }

  @Override
  public void onActivityResult(int requestCode, final int resultCode, Intent resultIntent) {
    super.onActivityResult(requestCode, resultCode, resultIntent);

    LocationItem markerData;
    switch (requestCode) {
      case 1: {
        if (resultCode == RESULT_CANCELED)
          return;

        Bundle bundle = resultIntent.getExtras();
        markerData = bundle != null ? (LocationItem) bundle.get("markerData") : null;

        if (markerData == null)
          return;

        // Result 3 deletes: the database row goes only for a saved place, the registry entry is
        // dropped, and the selected marker loses its info window and leaves the map.
        if (resultCode == 3) {
          if (markerData.saved)
            DatabaseHolder.INSTANCE.helper.deleteLocation(markerData);

          Marker tempMarker = MarkerRegistry.INSTANCE.markers.reverseMap.get(markerData);
          if (tempMarker != null)
            MarkerRegistry.INSTANCE.markers.remove(tempMarker);

          Marker unsavedMarker = markerManager.selectedMarker;
          if (unsavedMarker != null) {
            unsavedMarker.hideInfoWindow();
            markerManager.selectedMarker.remove();
            markerManager.selectedMarker = null;
          }

          OfflineNavigatorApplication.showToast(this, getString(R.string.location_deleted), false);
        } else if (resultCode == 2) {
          // Result 2 shows the returned place again as an unsaved marker.
          markerManager.showUnsavedMarker(new LatLng(markerData.latitude, markerData.longitude), markerData.title,
              markerData.address, true);
        } else if (resultCode == 5 && markerData.saved) {
          // Result 5 for a saved place replaces the selected unsaved marker: the old marker leaves
          // the map and addSavedPlace draws the place as a saved one. Without a selected marker
          // nothing changes.
          Marker unsavedMarker = markerManager.selectedMarker;
          if (unsavedMarker == null)
            return;

          MarkerRegistry.INSTANCE.markers.put(unsavedMarker, markerData);

          Marker remainingMarker = markerManager.selectedMarker;
          if (remainingMarker != null) {
            remainingMarker.hideInfoWindow();
            markerManager.selectedMarker.remove();
            markerManager.selectedMarker = null;
          }

          markerManager.addSavedPlace(markerData, true);
        }

        break;
      }

      case 4: {
        if (resultCode == RESULT_CANCELED)
          return;

        Bundle bundle = resultIntent.getExtras();
        if (bundle == null)
          return;

        PlaceInfo searchResult = (PlaceInfo) bundle.get("searchResult");

        if (searchResult == null)
          return;

        // A search result becomes an unsaved marker titled with the place name and showing its
        // display address.
        markerManager.showUnsavedMarker(new LatLng(searchResult.latitude, searchResult.longitude), searchResult.name,
            searchResult.displayAddress, true);

        break;
      }
    }

    // Runs after the switch for any request code; only a cancelled request 0, from the Play
    // services dialog, closes the map.
    if (requestCode == 0 && resultCode == RESULT_CANCELED) {
      Toast.makeText(this, getString(R.string.str_google_play_update_cancelled), Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  /**
   * Returning true consumes the click, so the map's default marker handling is replaced by
   * setSelectedMarker.
   */
  @Override
  public boolean onMarkerClick(Marker marker) {
    markerManager.setSelectedMarker(marker);

    return true;
  }

  @Override
  public void onMapClick(LatLng location) {
    // A tap anywhere on the map drops an unsaved marker titled as an unknown location.
    markerManager.showUnsavedMarker(location, getString(R.string.unknown_location), null, false);
  }

  /**
   * Returns the first available of: the application's last fix; the last known fix of the GPS,
   * passive and network providers, in that order; or the newest row in the location table, turned
   * into a Location. Without fine or coarse location permission it returns null before the
   * providers and the table are tried, and it also returns null for an empty table.
   */
  public final Location getCurrentLocation() {
    Location location = app.lastLocation;

    if (location != null)
      return location;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return null;

    // Try to retrieve location from last known location
    Location lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if (lastLocation != null)
      return lastLocation;

    lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
    if (lastLocation != null)
      return lastLocation;

    lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    if (lastLocation != null)
      return lastLocation;

    SQLiteDatabase db = DatabaseHolder.INSTANCE.helper.getReadableDatabase();

    // Only the newest row's id is used from this query; the row is read again with the helper's
    // column list, so the positional reads below follow that list's order.
    Cursor cursor = db.rawQuery("SELECT  * FROM [location] ORDER BY [id] DESC LIMIT 1", null);
    LocationItem items = null;

    if (cursor.moveToFirst()) {
      long rowId = cursor.getLong(0);
      cursor.close();

      cursor = db.query("location", DatabaseHelper.locationColumns, "id = ?", new String[]{String.valueOf(rowId)},
          null, null, null, null);

      // Return the last stored location from database
      if (cursor != null && cursor.moveToFirst()) {
        LocationItem locationItem = new LocationItem();
        locationItem.rowId = cursor.getLong(0);
        locationItem.title = cursor.getString(1);
        locationItem.address = cursor.getString(2);
        locationItem.longitude = cursor.getFloat(3);
        locationItem.latitude = cursor.getFloat(4);
        locationItem.notes = cursor.getString(5);
        locationItem.photoUrl = cursor.getString(6);

        items = locationItem;
      }
    }
    if (cursor != null)
      cursor.close();

    return items != null ? LocationItem.toLocation(items) : null;
  }

  @Override
  public void onCloseRequested() {
    if (map != null) {
      if (app.settingsHelper.mapType != map.getMapType())
        map.setMapType(app.settingsHelper.mapType);

      boolean showTraffic = app.settingsHelper.showTraffic;
      boolean trafficEnabled;
      trafficEnabled = map.isTrafficEnabled();

      if (showTraffic != trafficEnabled) {
        map.setTrafficEnabled(app.settingsHelper.showTraffic);
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location == null)
      return;

    String provider = location.getProvider();

    // Example: fixes from gps, then network, then network again show the toast once, at the
    // switch. The first fix after creation also toasts when it comes from network, since
    // lastProvider is still null.
    if (lastProvider == null || !MapUtils.stringsEqual(lastProvider, provider))
      if (provider.equals(LocationManager.NETWORK_PROVIDER))
        OfflineNavigatorApplication.showToast(this, getString(R.string.str_network_provider_message), false);

    lastProvider = provider;

    TrackRecorder recorder = TrackRecorder.INSTANCE;

    // Show my GPS track
    if (recorder.recording) {
      if (markerManager != null)
        markerManager.updateRoute(recorder.points);

      // With autoTrackGpsLog on, the camera follows each fix while recording.
      if (app.settingsHelper.autoTrackGpsLog)
        if (markerManager != null)
          markerManager.moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), -2.0f);
    }

    if (markerManager != null) {
      int iconIndex = app.settingsHelper.myLocationIcon;

      // Each fix replaces currentLocationMarker with a newly added marker, after removing the old
      // one.
      Marker currentMarker = markerManager.currentLocationMarker;
      if (currentMarker != null)
        currentMarker.remove();

      MarkerOptions options = new MarkerOptions();
      // myLocationIcon is used as an index into myLocationIcons and must be within its bounds.
      options.icon(BitmapDescriptorFactory.fromResource(MarkerOverlay.myLocationIcons[iconIndex].intValue()));
      options.position(new LatLng(location.getLatitude(), location.getLongitude()));
      options.anchor(0.5f, 0.5f);
      // Title that marks this marker as the current location
      options.title("!!??$$MYLOCATION??$$!!");

      markerManager.currentLocationMarker = markerManager.map.addMarker(options);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_map, menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The title flips between start and stop; toggleGpsLog and onResume invalidate the menu so
    // this runs again.
    MenuItem gpsLogItem = menu.findItem(R.id.action_map_gps_log);
    if (gpsLogItem != null)
      gpsLogItem.setTitle(TrackRecorder.INSTANCE.recording ? R.string.str_map_menu_stop_gps_log : R.string.str_map_menu_start_gps_log);
    return true;
  }

  /**
   * Starts a GPS log (a new gpslog row whose id the recorder stores its points under), or stops the
   * one being recorded.
   */
  public void toggleGpsLog() {
    TrackRecorder recorder = TrackRecorder.INSTANCE;
    if (recorder.recording) {
      // Stopping only clears the flag and sets logId to -1; the drawn track stays on the map.
      recorder.recording = false;
      recorder.logId = -1;
    } else {
      // The new log row starts with distance 0 and the current time, and takes the locale's
      // date-time text as its name.
      ContentValues values = new ContentValues();
      values.put("name", DateFormat.getDateTimeInstance().format(new Date()));
      values.put("distance", Integer.valueOf(0));
      values.put("time", Long.valueOf(System.currentTimeMillis()));
      recorder.logId = DatabaseHolder.INSTANCE.helper.getWritableDatabase().insert("gpslog", null, values);
      // Old points and drawn segments are cleared before recording turns on, so the first
      // updateRoute starts from an empty track.
      recorder.points.clear();
      if (markerManager != null) {
        for (Polyline line : markerManager.routeSegments)
          line.remove();
        markerManager.routeSegments.clear();
      }
      recorder.recording = true;
    }
    invalidateOptionsMenu();
  }

  /**
   * Draws each log of the "gpsLogs" extra as a line in the GPS-log colour, with start and end
   * markers whose items carry the track length.
   */
  public void drawGpsLogs() {
    // Logs with no stored points are skipped. The camera moves to the start of each drawn log in
    // turn, so it ends on the start of the last non-empty one.
    for (GpsLog log : gpsLogs) {
      List<LatLng> points = new ArrayList<>();
      for (GpsLogItem item : DatabaseHolder.INSTANCE.helper.loadLogItems(log.logId))
        points.add(new LatLng(item.latitude, item.longitude));
      if (points.isEmpty())
        continue;
      // Lines go into routeLines, which the back key handler removes from the map.
      markerManager.routeLines.add(map.addPolyline(new PolylineOptions().addAll(points).width(10).color(app.settingsHelper.gpsLogColor)));
      addTrackMarker(log, points.get(0), MarkerOverlay.savedMarkerIcons[3]);
      addTrackMarker(log, points.get(points.size() - 1), MarkerOverlay.savedMarkerIcons[6]);
      markerManager.moveCamera(points.get(0), -2.0f);
    }
  }

  /**
   * Registers the marker in SharedRegistry, not MarkerRegistry, with the log's distance copied
   * onto its item, so the info window shows a track length rather than a distance from the device.
   */
  public void addTrackMarker(GpsLog log, LatLng position, int icon) {
    Marker marker = map.addMarker(new MarkerOptions().position(position).title(log.name).icon(BitmapDescriptorFactory.fromResource(icon)));
    LocationItem item = new LocationItem(marker);
    item.distance = log.distance;
    SharedRegistry.INSTANCE.markers.put(marker, item);
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // A marker without a MarkerRegistry entry, such as an unsaved or track marker, is wrapped in a
    // new LocationItem built from the marker; the menu's answer returns to onActivityResult as
    // request 1.
    LocationItem item = MarkerRegistry.INSTANCE.markers.get(marker);
    Intent intent = new Intent(this, LocationMenu.class);
    intent.putExtra("markerData", item != null ? item : new LocationItem(marker));
    startActivityForResult(intent, 1);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_map_search:
        // Request code 4 routes the chosen place to the search branch of onActivityResult.
        startActivityForResult(new Intent(this, TabbedSearchActivityPortrait.class), 4);
        return true;
      case R.id.action_map_gps_log:
        toggleGpsLog();
        return true;
      case R.id.action_map_gps_logs:
        startActivity(new Intent(this, TrackActivityPortrait.class));
        return true;
      case android.R.id.home:
        // Up finishes with RESULT_CANCELED; unlike the back key, it neither saves the camera nor
        // removes markers.
        setResult(RESULT_CANCELED, null);

        this.finish();

        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    ExitHelper.onActivityExit();
    finish();
  }

  /**
   * Builds the info window of a marker: title, distance from the current fix (or the length of a
   * track), address, and the stored thumbnail of a saved place.
   */
  public static class InfoWindowRenderer implements GoogleMap.InfoWindowAdapter {
    /**
     * Held for resources, settings and the application's last fix while building each window.
     */
    public final MapActivity activity;

    public InfoWindowRenderer(MapActivity activity) {
      this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
      Context context = new ContextThemeWrapper(
          activity.getApplicationContext(), R.style.TransparentInfoWindow);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(
          Context.LAYOUT_INFLATER_SERVICE
      );

      View view;
      LocationItem item = MarkerRegistry.INSTANCE.markers.get(marker);

      Bitmap image = null;
      int layout = R.layout.info_window_without_image;

      // Only places in MarkerRegistry are looked up by rowId; the image layout is used only when a
      // thumbnail blob exists and decodes to a bitmap.
      if (item != null) {
        SQLiteOpenHelper helper = DatabaseHolder.INSTANCE.helper;
        Cursor cursor = helper.getReadableDatabase().query("location", new String[]{"thumbnail"},
            "id = ?", new String[]{String.valueOf(item.rowId)}, null, null, null, null);
        byte[] blob;
        if (cursor != null && cursor.moveToFirst() && (blob = cursor.getBlob(0)) != null) {
          image = MapUtils.decodeBitmap(blob);
        }
        if (cursor != null) {
          cursor.close();
        }
        if (image != null) layout = R.layout.info_window;
      }

      view = inflater.inflate(layout, null);

      String title = marker.getTitle();
      TextView
          tvTitle = view.findViewById(R.id.tv_title),
          tvDistance = view.findViewById(R.id.tv_distance);

      // The title is cut to the configured maximum length.
      tvTitle.setText(MapUtils.truncateText(title,
          activity.getResources().getInteger(R.integer.title_max_length_view)));

      // A track marker in the shared registry shows its stored length instead of the
      // straight-line distance from the device.
      LocationItem trackItem = SharedRegistry.INSTANCE.markers.get(marker);
      UnitPreferences unit;

      if (trackItem != null) {
        tvDistance.setVisibility(View.VISIBLE);

        unit = UnitConverter.convert(
            activity, activity.app.settingsHelper.distanceUnit,
            trackItem.distance, ScaleMode.Default);

        tvDistance.setText("(Length " + unit.label + unit.subtitle + ")");
      } else {
        Location current = activity.app.lastLocation;

        // Example: a fix 3 m from the marker leaves the distance view untouched; at 1200 m the
        // converted distance appears in parentheses. Without a fix nothing is set.
        if (current != null) {
          Location dummy = new Location("dummy");
          dummy.setLatitude(marker.getPosition().latitude);
          dummy.setLongitude(marker.getPosition().longitude);

          // only show the distance when the marker is not at the current position
          if (current.distanceTo(dummy) > 5.0f) {
            tvDistance.setVisibility(View.VISIBLE);
            unit = UnitConverter.convert(activity,
                activity.app.settingsHelper.distanceUnit,
                current.distanceTo(dummy), ScaleMode.Default
            );
            tvDistance.setText("(" + unit.label + unit.subtitle + ")");
          }
        }
      }

      TextView tvSnippet = view.findViewById(R.id.tv_snippet);
      String snippet;
      snippet = marker.getSnippet();

      // A missing or empty snippet hides the address line entirely.
      if (snippet == null || snippet.isEmpty())
        tvSnippet.setVisibility(View.GONE);
      else {
        if (snippet != null && !snippet.isEmpty()) {
          tvSnippet.setText(MapUtils.truncateText(snippet,
              activity.getResources().getInteger(R.integer.location_max_length_view)));
        }
      }

      if (layout == R.layout.info_window) {
        ImageView ivPhoto = view.findViewById(R.id.iv_photo);
        int size = (int) activity.getResources().getDimension(R.dimen.info_window_thumbnail_size);
        Bitmap scaled = null;

        if (image != null) {
          // Example: a 200 by 100 thumbnail and a size of 120 px give a 120 by 60 bitmap.
          int width = size;
          // keep the aspect ratio of the stored thumbnail
          scaled = Bitmap.createScaledBitmap(image, width,
              (int) (width * ((double) image.getHeight() / image.getWidth())), false);
        }

        if (scaled != null) ivPhoto.setImageBitmap(scaled);
        // The scaler hands back the thumbnail itself when it already has the size.
        if (image != null && image != scaled) image.recycle();
      }

      return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
      return null;
    }
  }
}
