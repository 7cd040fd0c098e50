package com.pelbevik.offlinenavigator;

import app.ExitHelper;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import c.m.d.BackStackRecord;
import c.m.d.FragmentManager;
import c.m.d.FragmentTransaction;

import com.pelbevik.offlinenavigator.utils.ClearableAutoCompleteTextView;
import com.google.android.gms.maps.model.LatLng;

import app.base.AppCompatBaseActivity;
import app.base.LocationCallback;
import app.core.ClickableMapFragment;
import app.core.CoordinateParser;
import app.core.MarkerRegistry;
import app.core.MarkerSuggestionAdapter;
import app.core.SharedRegistry;
import app.distance.MapUtils;
import app.dialog.GpsUnavailableDialogFragment;
import app.dialog.MapLayersDialogFragment;
import app.location.TrackRecorder;
import app.map.overlay.MarkerOverlay;
import app.marker.DatabaseHelper;
import app.marker.DatabaseHolder;
import app.marker.GpsLog;
import app.marker.LocationItem;
import app.search.PlaceInfo;
import app.settings.NavigatorPreferences;

import d.d.b.a.j.GoogleMap;
import d.d.b.a.j.OnMapReadyCallback;
import d.d.b.a.j.f_2;
import d.d.b.a.j.h.Marker;
import d.d.b.a.j.h.MarkerOptions;
import d.d.b.a.j.h.RuntimeRemoteException;
import d.d.b.a.j.h.g_2;
import d.d.b.a.j.m;
import d.d.b.a.j.n;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class MapActivity extends AppCompatBaseActivity implements GoogleMap.e_2, GoogleMap.d_2, MapLayersDialogFragment.MapLayersListener, LocationCallback, OnMapReadyCallback {
  public ClickableMapFragment mapFragment;

  public LocationItem searchMarker = null;
  public LocationItem existingMarker = null;
  public ArrayList<GpsLog> gpsLogs;

  public MarkerOverlay markerManager = null;
  public GoogleMap map;

  public LinearLayout adContainer;
  public LocationItem pendingMarker;

  public String lastProvider;
  public LocationManager locationManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.map_layout);

    adContainer = (LinearLayout) findViewById(R.id.advertisementLayout);
    MapUtils.hideAdvertisementOnUiThread(this, adContainer, null);

    // Extras are only stored here. They are applied in onMapReady, once the map and overlay exist.
    Bundle bundle = getIntent().getExtras();

    if (bundle != null) {
      if (bundle.containsKey("markerDataSearch"))
        searchMarker = (LocationItem) bundle.get("markerDataSearch");
      if (bundle.containsKey("markerDataExisting"))
        existingMarker = (LocationItem) bundle.get("markerDataExisting");
      if (bundle.containsKey("gpsLogs"))
        gpsLogs = (ArrayList<GpsLog>) bundle.getParcelableArrayList("gpsLogs");
      pendingMarker = parseMarkerFromBundle(bundle);
    }

    ImageButton ibMyLocation = (ImageButton) findViewById(R.id.btnMyLocation);
    ibMyLocation.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (MapUtils.isLocationEnabled(MapActivity.this)) {
          Location currentLocation = getCurrentLocation();
          if (currentLocation == null) {
            OfflineNavigatorApplication.showToast(MapActivity.this, getString(R.string.str_message_trying_to_obtain_current_location), false);
          } else {
            if (lastProvider != null && lastProvider.equals(LocationManager.NETWORK_PROVIDER)) {
              OfflineNavigatorApplication.showToast(MapActivity.this, getString(R.string.str_network_provider_message), false);
            }
            // This relies on markerManager, which exists only after onMapReady.
            markerManager.showUnsavedMarker(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), getString(R.string.current_location), null, true);
          }
        } else {
          new GpsUnavailableDialogFragment().a(k(), "GpsUnavailbleDialogFragment");
        }
      }
    });

    ImageButton ibMapLayers = (ImageButton) findViewById(R.id.btnMapLayers);
    ibMapLayers.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        new MapLayersDialogFragment().a(k(), "MapLayersDialogFragment");
      }
    });

    d.d.b.a.e.e_2 googleApi = d.d.b.a.e.e_2.d_4;
    int playServicesAvailable = googleApi.a(this, d.d.b.a.e.f_2.a_4);
    // The map fragment is built only for a result of 0. With any other value, map and
    // markerManager stay null and every map-dependent path must tolerate that.
    if (playServicesAvailable == 0) {
      if (mapFragment == null) {
        mapFragment = new ClickableMapFragment();

        FragmentManager fragmentManager = k();
        FragmentTransaction transaction = new BackStackRecord(fragmentManager);
        transaction.a(R.id.mapFrame, mapFragment);
        transaction.a((String) null);
        transaction.a();
      }

      // Map setup continues in onMapReady once the map is delivered.
      mapFragment.a((OnMapReadyCallback) this);
    } else if (d.d.b.a.e.j.b(playServicesAvailable)) {
      googleApi.a(this, playServicesAvailable, 0, null).show();
    }

    LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View searchLayout = li.inflate(R.layout.search_action_bar, null);

    final ClearableAutoCompleteTextView searchBox = (ClearableAutoCompleteTextView) searchLayout.findViewById(R.id.search_box);
    // Suggestions appear after two characters have been typed.
    searchBox.setThreshold(2);

    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    inputManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
    searchBox.setSelectAllOnFocus(true);
    searchBox.setOnKeyListener(new View.OnKeyListener() {

      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
          return false;

        // Checking map also covers markerManager, because both are set together in onMapReady.
        if (map == null)
          return false;

        // The whole text is parsed again on every key except back. Text that reads as coordinates
        // places an unsaved marker. Returning false lets the field still handle the key.
        CoordinateParser cp = new CoordinateParser();
        if (cp.parse(searchBox.getText().toString()))
          markerManager.showUnsavedMarker(new LatLng(cp.latitude, cp.longitude), getString(R.string.unknown_location), null, false);

        return false;
      }
    });

    searchBox.setAdapter(new MarkerSuggestionAdapter(this, R.layout.autocomplete_marker_list_item));
    searchBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationItem location = (LocationItem) parent.getItemAtPosition(position);

        if (location != null) {
          // The registry is looked up in reverse, from item to marker. A suggestion with no marker
          // on the map does nothing.
          Marker marker = MarkerRegistry.INSTANCE.markers.inverse.get(location);

          if (marker != null)
            markerManager.selectMarker(marker);
        }
      }
    });

    searchBox.setHint(Html.fromHtml("<small><i>" + getString(R.string.action_bar_hint) + "</i></small>"));
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    Toolbar toolbar = (Toolbar) findViewById(R.id.map_toolbar);
    if (toolbar != null) {
      a(toolbar);

      n().c(true);
      n().f(true);
      n().d(true);
      n().e(false);
      n().a(searchLayout);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The camera target and zoom are saved before everything is torn down, so the next onMapReady
    // can restore this view from settings.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && map != null) {
      LatLng location = null;

      if (map.a().b_4 != null)
        location = map.a().b_4;

      float zoom = map.a().c;

      NavigatorPreferences settings = AppContext.settings;

      settings.savedLocation = location;
      settings.zoomLevel = zoom;

      settings.save(getApplicationContext());

      // Remove all markers and lines from the map
      for (Marker marker : MarkerRegistry.INSTANCE.markers.keySet())
        marker.d();
      MarkerRegistry.INSTANCE.markers.clear();

      for (g_2 line : markerManager.routeLines)
        line.b();
      markerManager.routeLines.clear();

      for (Marker marker : SharedRegistry.INSTANCE.markers.keySet())
        marker.d();
      SharedRegistry.INSTANCE.markers.clear();

      // The point list of each track line is cleared before the line itself is handed to b().
      for (g_2 line : markerManager.trackLines) {
        if (line.a() != null)
          line.a().clear();
        line.b();
      }
      markerManager.trackLines.clear();

      Marker tempMarker = markerManager.tempMarker;
      if (tempMarker != null) {
        tempMarker.d();
        markerManager.tempMarker = null;
      }

      this.finish();

      return false;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    Bundle bundle = intent.getExtras();

    if (bundle != null) {
      LocationItem location = parseMarkerFromBundle(bundle);

      // The link marker is shown only when the overlay already exists. Otherwise the intent has no
      // effect here.
      if (location != null && markerManager != null) {
        markerManager.showUnsavedMarker(new LatLng(location.latitude, location.longitude), location.title, location.address, true);

        pendingMarker = location;
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    MapUtils.resumeAdvertisement(adContainer);

    // Location listening is paired with the visible period: removed here and added back in
    // onResume, together with the service flag.
    AppContext.listeners.remove(this);

    if (map != null) {
      try {
        map.a.a((d.d.b.a.j.g.c_2) null);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }
    }

    AppContext.setServiceEnabled(false);
  }

  @Override
  public void onResume() {
    super.onResume();

    MapUtils.hideAdvertisement(adContainer, this);

    TrackRecorder trackRecorder = TrackRecorder.INSTANCE;
    // Points recorded while paused are redrawn on return.
    if (trackRecorder.recording && markerManager != null)
      markerManager.updateRoute(trackRecorder.points);

    AppContext.listeners.add(this);
    AppContext.setServiceEnabled(true);

    // Replays the cached fix so the location marker appears without waiting for a new one. A null
    // value is ignored.
    onLocationChanged(AppContext.lastLocation);

    c.i.d.a.b(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Later checks for map != null, such as in onKeyDown, treat the screen as having no map after
    // this.
    map = null;

    MapUtils.pauseAdvertisement(adContainer);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;
    if (map != null) {
      // The overlay is created together with map. Code that checks map != null relies on
      // markerManager being set as well.
      markerManager = new MarkerOverlay(map, this);

      // Remote failures are rethrown as the unchecked RuntimeRemoteException, so a failed setting
      // ends the callback.
      try {
        map.a.l(false);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      map.a(0);

      try {
        map.a.n(AppContext.settings.showTraffic);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      try {
        map.a.b(true);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      f_2 uiSettings = map.c();
      try {
        uiSettings.a.e(true);
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      GoogleMap.b_3 onMapLoadedCallback = new GoogleMap.b_3() {

        @Override
        public void a() {
        }
      };

      try {
        map.a.a(new n(onMapLoadedCallback));
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      map.a((GoogleMap.d_2) this);

      locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

      GoogleMap.c_2 cameraListener = new GoogleMap.c_2() {

        @Override
        public void a() {
        }
      };

      try {
        map.a.a(new m(cameraListener));
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      map.c().b(true);

      map.a((GoogleMap.e_2) this);

      map.a(AppContext.settings.mapType);

      // The type is applied again only when the value read back still differs from the setting.
      if (map.b() != AppContext.settings.mapType)
        map.a(AppContext.settings.mapType);

      // Load saved places
      DatabaseHelper dbHelper = DatabaseHolder.INSTANCE.helper;
      for (LocationItem location : dbHelper.loadLocations())
        markerManager.addSavedPlace(location, false);

      // At most one start-up target is applied, in this order: the link marker, the search marker,
      // the existing marker. Each branch returns, so the saved camera position below is skipped. A
      // gpsLogs extra also skips it.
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
        Marker marker = MarkerRegistry.INSTANCE.markers.inverse.get(existingMarker);
        if (marker != null) {
          markerManager.selectMarker(marker);
          markerManager.moveCamera(marker.a(), -2.0f);
        }

        return;
      }

      if (gpsLogs != null) {

        return;
      }

      LatLng savedLocation = AppContext.settings.savedLocation;
      // A saved latitude field of -1.0 is treated the same as having no saved location.
      if (savedLocation != null && savedLocation.b_4 == -1.0)
        savedLocation = null;

      float zoomLevel = AppContext.settings.zoomLevel;

      // If there is no saved location or if the user is recording a track
      // log, then zoom according to the last known location
      if (savedLocation == null || TrackRecorder.INSTANCE.recording) {
        Location currentLocation = getCurrentLocation();

        if (currentLocation != null)
          savedLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
      }

      if (savedLocation != null) {
        LatLng location = new LatLng(savedLocation.b_4, savedLocation.c);

        if (TrackRecorder.INSTANCE.recording)
          zoomLevel = -2.0f;

        markerManager.moveCamera(location, zoomLevel);
      }
    }
  }

  /**
   * Reads an incoming link from the "uriKey" extra. It returns null when there is no URI, the host
   * is empty, or the host is not recognised. A recognised host that fails to parse also shows a
   * toast and returns null.
   */
  public final LocationItem parseMarkerFromBundle(Bundle bundle) {
    if (bundle.containsKey("uriKey") && bundle.getParcelable("uriKey") != null) {
      Uri uri = (Uri) bundle.get("uriKey");

      if (uri != null && !TextUtils.isEmpty(uri.getHost())) {
        LocationItem markerData = null;

        // The host is matched with contains(), so any host that has this text anywhere in it is
        // accepted, not only that exact name.
        if (uri.getHost().contains("maps.google.com")) {
          CoordinateParser coordinateParser = new CoordinateParser();

          // A latitude or longitude of exactly 0 is rejected along with unparsable text, so a
          // point on the equator or the prime meridian cannot be opened from this kind of link.
          if (coordinateParser.parse(uri.getQueryParameter("q")) && Double.compare(coordinateParser.longitude, 0.0f) != 0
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
          String placeNameKey = uri.getQueryParameter("lname");
          String detailsKey = uri.getQueryParameter("llocation");
          if (latLongString != null && placeNameKey != null) {
            // The coords value must split into exactly two parts, "lat,lon". Both "1,2,3" and a
            // single number are rejected and end in the toast below.
            String[] values = latLongString.split(",");
            if (values.length == 2) {
              LocationItem location = new LocationItem();

              try {
                location.latitude = Double.parseDouble(values[0]);
                location.longitude = Double.parseDouble(values[1]);
                // The title is required and the address is optional. URLDecoder turns '+' into a
                // space. UTF-8 is a charset every Java runtime must support.
                location.title = URLDecoder.decode(placeNameKey, "UTF-8");
                location.address = detailsKey != null ? URLDecoder.decode(detailsKey, "UTF-8") : null;
                markerData = location;
              } catch (UnsupportedEncodingException exc) {
                exc.printStackTrace();
                pendingMarker = null;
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
        if (resultCode == 0)
          return;

        Bundle bundle = resultIntent.getExtras();
        markerData = bundle != null ? (LocationItem) bundle.get("markerData") : null;

        if (markerData == null)
          return;

        if (resultCode == 3) {
          // Only saved items are deleted from the database. The registry entry and the unsaved
          // marker are dropped in every case.
          if (markerData.saved)
            DatabaseHolder.INSTANCE.helper.deleteLocation(markerData);

          Marker tempMarker = MarkerRegistry.INSTANCE.markers.inverse.get(markerData);
          if (tempMarker != null)
            MarkerRegistry.INSTANCE.markers.remove(tempMarker);

          Marker unsavedMarker = markerManager.unsavedMarker;
          if (unsavedMarker != null) {
            unsavedMarker.c();
            markerManager.unsavedMarker.d();
            markerManager.unsavedMarker = null;
          }

          OfflineNavigatorApplication.showToast(this, getString(R.string.location_deleted), false);
        } else if (resultCode == 2) {
          markerManager.showUnsavedMarker(new LatLng(markerData.latitude, markerData.longitude), markerData.title,
              markerData.address, true);
        } else if (resultCode == 5 && markerData.saved) {
          Marker unsavedMarker = markerManager.unsavedMarker;
          if (unsavedMarker == null)
            return;

          MarkerRegistry.INSTANCE.markers.put(unsavedMarker, markerData);

          Marker remainingMarker = markerManager.unsavedMarker;
          if (remainingMarker != null) {
            remainingMarker.c();
            markerManager.unsavedMarker.d();
            markerManager.unsavedMarker = null;
          }

          markerManager.addSavedPlace(markerData, true);
        }

        break;
      }

      case 4: {
        // Request 4 shows the chosen search result as an unsaved marker. Cancelled results,
        // missing extras and a missing result are all ignored.
        if (resultCode != RESULT_OK)
          return;

        Bundle bundle = resultIntent.getExtras();
        if (bundle == null)
          return;

        PlaceInfo searchResult = (PlaceInfo) bundle.get("searchResult");

        if (searchResult == null)
          return;

        markerManager.showUnsavedMarker(new LatLng(searchResult.latitude, searchResult.longitude), searchResult.name,
            searchResult.displayAddress, true);

        break;
      }
    }

    // Request 0 cancelled with result 0 closes the screen after the update-cancelled message.
    if (requestCode == 0 && resultCode == 0) {
      Toast.makeText(this, getString(R.string.str_google_play_update_cancelled), Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  @Override
  public boolean a(Marker marker) {
    markerManager.selectMarker(marker);

    return true;
  }

  @Override
  public void a(LatLng location) {
    markerManager.showUnsavedMarker(location, getString(R.string.unknown_location), null, false);
  }

  /**
   * Fallback order: the app's cached fix, then the last known GPS, passive and network fixes, then
   * the newest row of the location table. This needs locationManager, which is assigned only in
   * onMapReady.
   */
  public final Location getCurrentLocation() {
    Location location = AppContext.lastLocation;

    if (location != null)
      return location;

    // Without either location permission this returns null, even when the database holds rows.
    if (c.i.e.a.a(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        && c.i.e.a.a(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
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

    // The newest row is the highest id. It is read again through locationColumns, where column 3
    // is longitude and column 4 is latitude.
    Cursor cursor = db.rawQuery("SELECT  * FROM [location] ORDER BY [id] DESC LIMIT 1", null);
    LocationItem items = null;

    if (cursor.moveToFirst()) {
      long rowId = cursor.getLong(0);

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

    return items != null ? LocationItem.toLocation(items) : null;
  }

  @Override
  public void onMapLayersChanged() {
    if (map != null) {
      // The type and the traffic layer are written only when they differ from the map's current
      // state.
      if (AppContext.settings.mapType != map.b())
        map.a(AppContext.settings.mapType);

      boolean showTraffic = AppContext.settings.showTraffic;
      boolean trafficEnabled;
      try {
        trafficEnabled = map.a.W1();
      } catch (RemoteException e) {
        throw new RuntimeRemoteException(e);
      }

      if (showTraffic != trafficEnabled) {
        try {
          map.a.n(AppContext.settings.showTraffic);
        } catch (RemoteException e) {
          throw new RuntimeRemoteException(e);
        }
      }
    }
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location == null)
      return;

    String provider = location.getProvider();

    // The network warning is shown only when the provider changes to network, not on every network
    // fix.
    if (lastProvider == null || !MapUtils.stringsEqual(lastProvider, provider))
      if (provider.equals(LocationManager.NETWORK_PROVIDER))
        OfflineNavigatorApplication.showToast(this, getString(R.string.str_network_provider_message), false);

    lastProvider = provider;

    TrackRecorder recorder = TrackRecorder.INSTANCE;

    // Show my GPS track
    if (recorder.recording) {
      if (markerManager != null)
        markerManager.updateRoute(recorder.points);

      if (AppContext.settings.autoTrackGpsLog)
        if (markerManager != null)
          markerManager.moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), -2.0f);
    }

    if (markerManager != null) {
      int iconIndex = AppContext.settings.myLocationIcon;

      // Each fix replaces currentLocationMarker with a newly added marker, after handing the old
      // one to d().
      Marker currentMarker = markerManager.currentLocationMarker;
      if (currentMarker != null)
        currentMarker.d();

      MarkerOptions options = new MarkerOptions();
      // myLocationIcon is used as an index into locationIcons and must be within its bounds.
      options.e = d.d.b.a.e.q.d_2.a(MarkerOverlay.locationIcons[iconIndex].intValue());
      options.a(new LatLng(location.getLatitude(), location.getLongitude()));
      options.f = 0.5f;
      options.g = 0.5f;
      // Title that marks this marker as the current location
      options.c = "!!??$$MYLOCATION??$$!!";

      markerManager.currentLocationMarker = markerManager.map.a(options);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The home button reports RESULT_CANCELED before finishing.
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
}
