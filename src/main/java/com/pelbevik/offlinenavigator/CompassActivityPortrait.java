/*
 * Shows a compass and, when started with a target location, three navigation views: an arrow
 * toward the target, a map that turns with the heading, and an overhead map that fits both
 * positions. onResume builds an OrientationTracker, but only for the magnetic sensor type on a
 * device with an accelerometer and a magnetic field sensor. It then registers sensors, location
 * and battery listeners, and polls with readyChecker until setWaitingState can swap the waiting
 * layout for the compass. Location fixes go through onLocationChanged into the sensor and onto the
 * map as markers and a connecting line. Orientation callbacks rotate the images, refresh the
 * distance, speed and bearing text, and drive the rotating camera. onPause undoes the
 * registrations, and onSaveInstanceState keeps the view type, the last fix and the target for
 * onCreate to restore.
 */
package com.pelbevik.offlinenavigator;

import app.ExitHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import app.base.LocationCallback;
import app.base.PortraitAppCompatActivity;
import app.compass.OrientationTracker;
import app.compass.SensorBase;
import app.dialog.CalibrationDialogFragment;
import app.dialog.MessageDialogFragment;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.map.overlay.MarkerOverlay;
import app.marker.LocationItem;
import app.settings.NavigatorPreferences;
import app.distance.UnitConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives fixes as a LocationCallback once onResume adds it to app.listeners, heading updates as
 * an OrientationListener, view-button clicks as an OnClickListener, and the map from getMapAsync
 * as an OnMapReadyCallback.
 */
public class CompassActivityPortrait extends PortraitAppCompatActivity
        implements LocationCallback, MessageDialogFragment.MessageListener, SensorBase.OrientationListener, View.OnClickListener, OnMapReadyCallback {
  public TextView titleView;
  public TextView locationInfoView;
  public TextView bearingView;
  public TextView speedView;
  public TextView speedUnitView;
  public TextView batteryView;
  public TextView batteryUnitView;
  public TextView distanceView;
  public TextView distanceUnitView;

  public ImageButton compassButton;
  public ImageButton rotatingMapButton;
  public ImageButton overheadMapButton;

  public ImageView compassView;
  public ImageView arrowView;
  public ImageView smallMapArrow;

  public RelativeLayout compassImagesLayout;
  public RelativeLayout mapCompassLayout;
  public FrameLayout menuButtons;
  public LinearLayout waitingForGpsLayout;
  public Menu optionsMenu;
  /**
   * Toggled by the lock menu action, which also uses it to choose the icon shown on that menu
   * item.
   */
  public boolean orientationLocked = false;


  public SensorManager sensorManager = null;
  public SensorBase compassSensor;
  public ViewType viewType = ViewType.PlainCompass;
  /**
   * Navigation target taken from the intent extra or from restored state. Null means the plain
   * compass, with no map, stats or view buttons.
   */
  public LocationItem markerData = null;
  public LinearLayout advertisementLayout = null;
  /**
   * Starts false, and setWaitingState(true) sets it once the compass images replace the waiting
   * layout. Because of the starting value, the first call with true is the one that takes effect.
   */
  public boolean waitingForGps = false;

  public BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // Multiplying before dividing keeps the percentage. For example, level 7 on scale 8 gives
      // 700 / 8 = 87, whereas 7 / 8 * 100 in integer math would give 0. A missing scale defaults
      // to 100, so the raw level is used as is.
      final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)         // Current level
          * 100 / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);         // Total scale
      final String levelText = String.valueOf(level);

      // Posts the view update through handler, which is bound to the looper of the thread that
      // constructed the activity.
      handler.post(new Runnable() {
        public void run() {
          if (batteryView != null) {
            batteryView.setText(levelText);
            // Thresholds: 10 % or less shows red, 11 to 15 % shows the app color, and anything
            // above shows white.
            if (level <= 10)
              batteryView.setTextColor(Color.RED);
            else if (level <= 15)
              batteryView.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
            else batteryView.setTextColor(Color.WHITE);
          }
        }
      });
    }
  };

  /**
   * Carries both the battery text updates and the readyChecker polling. onPause removes only the
   * readyChecker callbacks.
   */
  public Handler handler = new Handler();

  /**
   * Polls once a second until the compass can be shown. It needs a fix (or no target at all), a
   * ready map and an own-position marker. If there is no sensor it stops without rescheduling.
   * The arrow view needs no map, so there a fix (or no target) is enough.
   */
  public Runnable readyChecker = new Runnable() {
    @Override
    public void run() {
      if (compassSensor == null)
        return;
      // With no target the fix does not matter. The arrow view skips the map checks, while both
      // map views also wait for onMapReady and a first own-position marker.
      if ((compassSensor.getLocation() != null || markerData == null) && (viewType == ViewType.CompassArrow || map != null && locationMarker != null)) {
        setWaitingState(true);
      } else {
        // Keeps rescheduling until the condition holds or onPause removes the callback. Once
        // setWaitingState(true) runs, nothing posts the runnable again until the next onResume.
        handler.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Used only by the RegisterDelayed500ms branch of handleSensorAction, which posts with a 600 ms
   * delay.
   */
  public Handler delayedHandler = new Handler();

  /**
   * Replaced on every fix by onLocationChanged. It stays null while the map is not ready, because
   * createMarker returns null then.
   */
  public Marker locationMarker;
  /**
   * Created once in onMapReady, and only when a target exists.
   */
  public Marker targetMarker;
  /**
   * Holds the red line or lines drawn from the own position to the target.
   */
  public List<Polyline> polylines = new ArrayList<>();
  /**
   * Last integer bearing passed to onOrientation. Camera moves in both updateCamera and the
   * rotating-map branch read it.
   */
  public int bearing;

  public GoogleMap map;


  /**
   * Set only from restored state. onResume pushes it into the new sensor so that a rotated
   * activity need not wait for a fresh fix.
   */
  public Location currentLocation;
  /**
   * Start angle of the next compass animation, so each rotation continues from where the previous
   * one ended.
   */
  public float currentAzimuth = 0;

  /**
   * setViewType ignores None and PlainCompass, so the buttons switch only among the three
   * navigation views.
   */
  public static enum ViewType {
    None, PlainCompass, CompassArrow, RotatingMap, OverheadMapView
  }

  /**
   * RegisterDelayed500ms actually registers after 600 ms; see handleSensorAction.
   */
  public enum SensorAction {
    Register, Unregister, RegisterDelayed500ms
  }

  /**
   * Own-position markers use the icon chosen in settings and are anchored at their center so the
   * icon sits on the point. Target markers use the saved icon indexed by markerData.marker, or the
   * unsaved drawable, and need a non-null markerData. The result is null while map is null, so
   * every caller must check it.
   */
  public synchronized Marker createMarker(Location location, boolean isMyLocation) {
    BitmapDescriptor icon;
    MarkerOptions options = new MarkerOptions();

    if (isMyLocation) {
      icon = BitmapDescriptorFactory.fromResource(MarkerOverlay.myLocationIcons[app.settingsHelper.myLocationIcon]);
      options.anchor(0.5f, 0.5f);
    } else {
      if (markerData.saved)
        icon = BitmapDescriptorFactory.fromResource(MarkerOverlay.savedMarkerIcons[markerData.marker]);
      else
        icon = BitmapDescriptorFactory.fromResource(R.drawable.map_marker_unsaved);
    }

    options.icon(icon);
    options.position(new LatLng(location.getLatitude(), location.getLongitude()));
    if (map != null)
      return map.addMarker(options);
    return null;
  }

  @Override
  public void onLocationChanged(Location location) {
    // compassSensor is null before the first onResume and whenever no supported sensor was found.
    // In that case the fix is dropped.
    if (location == null || compassSensor == null) return;
    // The sensor keeps the fix, and onOrientation, readyChecker and onSaveInstanceState read it
    // back through getLocation.
    compassSensor.setLocation(location);
    if (viewType != ViewType.PlainCompass) {
      // The old marker is removed first, so the map shows a single own-position marker.
      if (locationMarker != null)
        locationMarker.remove();
      locationMarker = createMarker(location, true);
      if (viewType == ViewType.RotatingMap || viewType == ViewType.OverheadMapView) {
        // Draws a line only when both end markers exist. Existing lines are removed before the new
        // one is added, so one line from the current position to the target stays visible.
        if (map != null && locationMarker != null && targetMarker != null) {
          if (polylines.size() > 0)
            for (Polyline polyline : polylines)
              polyline.remove();

          List<LatLng> points = new ArrayList<>();
          points.add(locationMarker.getPosition());
          points.add(targetMarker.getPosition());

          PolylineOptions options = new PolylineOptions();
          options.addAll(points);
          // Width is in screen pixels.
          options.width(15.0f);
          options.color(Color.RED);
          Polyline line = map.addPolyline(options);
          polylines.add(line);
        }
      }
      // The overhead view refits the camera on every fix, so both markers stay in frame while the
      // user moves.
      if (viewType == ViewType.OverheadMapView && locationMarker != null && targetMarker != null) {
        zoomToBothMarkers();
      }
    }
  }

  /**
   * Both markers and the map must be non-null before calling this. The camera move animates over
   * 500 ms.
   */
  public final void zoomToBothMarkers() {
    LatLngBounds.Builder builder = LatLngBounds.builder();
    builder.include(locationMarker.getPosition());
    builder.include(targetMarker.getPosition());
    LatLngBounds bounds = builder.build();
    // The second argument is padding in pixels, kept between the two markers and the map edges.
    CameraUpdate newLatLngBounds = CameraUpdateFactory.newLatLngBounds(bounds, 100);
    map.animateCamera(newLatLngBounds, 500, null);

  }

  @Override
  public void onBackPressed() {
    // Calls the shared exit hook before finishing; the toolbar home action does the same.
    ExitHelper.onActivityExit();
    finish();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.compass_layout);

    // The target arrives as the "markerData" extra; without it the activity is a plain compass.
    Bundle extras = getIntent().getExtras();
    if (extras != null)
      markerData = (LocationItem) extras.get("markerData");

    // A target opens the arrow view first, and the map views are reachable only through the
    // buttons.
    viewType = markerData == null ? ViewType.PlainCompass : ViewType.CompassArrow;

    advertisementLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
    MapUtils.hideAdvertisementOnUiThread(this, advertisementLayout, null);

    // Play services matter only for the map views. When they are unavailable an error dialog is
    // shown and map stays null, so the map views never leave the waiting state.
    int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
    // Showing status
    if (viewType != ViewType.PlainCompass) {
      if (status != ConnectionResult.SUCCESS)
        GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
      else {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady. Until then map is null, and createMarker and the
        // camera methods do nothing.
        mapFragment.getMapAsync(this);
      }
    }

    compassButton = (ImageButton) findViewById(R.id.btnCompassButton);
    compassButton.setOnClickListener(this);
    // Marks the arrow button as the active view to match the initial view type.
    if (viewType == ViewType.CompassArrow)
      compassButton.setSelected(true);
    rotatingMapButton = (ImageButton) findViewById(R.id.btnRotatingMapButton);
    rotatingMapButton.setOnClickListener(this);
    overheadMapButton = (ImageButton) findViewById(R.id.btnOverheadMapButton);
    overheadMapButton.setOnClickListener(this);
    menuButtons = (FrameLayout) findViewById(R.id.menu_buttons);
    // The plain compass hides the view buttons; setWaitingState applies the same rule again later.
    menuButtons.setVisibility(viewType == ViewType.PlainCompass ? View.GONE : View.VISIBLE);

    // initialize your android device sensor capabilities
    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    titleView = (TextView) findViewById(R.id.title);
    locationInfoView = (TextView) findViewById(R.id.location_info);
    speedView = (TextView) findViewById(R.id.tv_speed);
    speedUnitView = (TextView) findViewById(R.id.tv_speed_unit);
    waitingForGpsLayout = (LinearLayout) findViewById(R.id.ll_waiting_for_gps);
    compassImagesLayout = (RelativeLayout) findViewById(R.id.compassImagesLayout);
    mapCompassLayout = (RelativeLayout) findViewById(R.id.mapCompassLayout);
    batteryView = (TextView) findViewById(R.id.tv_battery);
    batteryUnitView = (TextView) findViewById(R.id.tv_battery_unit);
    distanceView = (TextView) findViewById(R.id.tv_distance);
    distanceUnitView = (TextView) findViewById(R.id.tv_distance_unit);

    arrowView = (ImageView) findViewById(R.id.arrow);
    smallMapArrow = (ImageView) findViewById(R.id.small_map_arrow);

    int bearingViewID;
    // Navigation uses its own bearing view. The plain compass hides the target info, the stats row
    // and the arrow, and uses the standalone bearing view instead.
    if (viewType != ViewType.PlainCompass) {
      bearingViewID = R.id.tv_compass_bearing_navigate;
    } else {
      findViewById(R.id.tl_compass_info).setVisibility(View.GONE);
      ((LinearLayout) findViewById(R.id.tl_compass_stats)).setVisibility(View.GONE);
      arrowView.setVisibility(View.GONE);
      bearingViewID = R.id.tv_compass_bearing;
    }
    bearingView = (TextView) findViewById(bearingViewID);
    bearingView.setVisibility(View.VISIBLE);
    compassView = (ImageView) findViewById(R.id.compass);
    arrowView.setDrawingCacheEnabled(true);
    smallMapArrow.setDrawingCacheEnabled(true);
    compassView.setDrawingCacheEnabled(true);

    sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

    // Only the subtitle of the result is used here, to label the speed unit; the speed value
    // itself is set in onOrientation.
    UnitPreferences units = UnitConverter.convert(this, app.settingsHelper.speedUnit, 10.0);
    speedUnitView.setText(units.subtitle);
    batteryUnitView.setText(getString(R.string.str_units_percent));

    if (markerData != null) {
      String title = markerData.title;
      String location = markerData.address;

      // With no address, the title is split at a comma into a title and a location. For example,
      // "Cafe, Main St, Town, Country" has four parts, so it splits at the second comma into
      // "Cafe, Main St" and " Town, Country". "Cafe, Town" has two parts and splits at its last
      // comma into "Cafe" and " Town". A title with no comma leaves index at -1 and is kept whole.
      if (TextUtils.isEmpty(location)) {
        try {
          int index = -1;
          String[] parts = title.split(",");
          if (parts.length >= 4)
            index = title.indexOf(",", title.indexOf(",") + 1);
          else if (parts.length > 1)
            index = title.lastIndexOf(",");
          if (index != -1) {
            location = title.substring(index + 1);
            title = title.substring(0, index);
          }
        } catch (Exception e) {
          e.printStackTrace();
          title = markerData.title;
          location = markerData.address;
        }
      }

      // Both texts are cut to lengths taken from integer resources.
      titleView.setText(MapUtils.truncateText(title, getResources().getInteger(R.integer.title_max_length)));
      locationInfoView.setText(MapUtils.truncateText(location, getResources().getInteger(R.integer.location_max_length_view)));
    }
    if (markerData == null) {
      // Without a target there is no info block above the compass, so the ALIGN_PARENT_TOP rule is
      // cleared; an anchor of 0 removes the rule.
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) compassImagesLayout.getLayoutParams();
      params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      compassImagesLayout.setLayoutParams(params);
    }

    Toolbar appToolBar = (Toolbar) findViewById(R.id.compass_toolbar);
    if (appToolBar != null) {
      setSupportActionBar(appToolBar);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      appToolBar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    if (savedInstanceState != null) {
      // Restored values override those taken from the intent above. The layout choices made
      // earlier in onCreate still follow the intent's target.
      markerData = (LocationItem) (savedInstanceState.containsKey("markerData") ? savedInstanceState.getParcelable("markerData") : null);
      viewType = (ViewType) (savedInstanceState.containsKey("mViewType") ? savedInstanceState.get("mViewType") : ViewType.PlainCompass);
      currentLocation = (Location) (savedInstanceState.containsKey("currentLocation") ? savedInstanceState.getParcelable("currentLocation") : null);
      // The view buttons show the restored view type; setWaitingState applies its layouts.
      compassButton.setSelected(viewType == ViewType.CompassArrow);
      rotatingMapButton.setSelected(viewType == ViewType.RotatingMap);
      overheadMapButton.setSelected(viewType == ViewType.OverheadMapView);
    }

  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Leaving through the toolbar home button reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED, null);
        ExitHelper.onActivityExit();
        finish();
        return (true);
      case R.id.action_calibrate:
        CalibrationDialogFragment calibrateDlg = new CalibrationDialogFragment();
        calibrateDlg.show(getSupportFragmentManager(), "CalibrateDialogFragment");
        return (true);

      case R.id.action_lock_orientation:
        if (!orientationLocked) {
          // Locks to the current orientation family while still allowing the sensor to flip
          // between its two directions.
          setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
          OfflineNavigatorApplication.showToast(this, getString(R.string.str_message_orientation_locked), true);
        } else {
          OfflineNavigatorApplication.showToast(this, getString(R.string.str_message_orientation_unlocked), true);
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        orientationLocked = !orientationLocked;
        // Menu item 1 of the inflated menu gets the icon, so the lock action must stay at that
        // position. This also relies on onCreateOptionsMenu having stored optionsMenu.
        optionsMenu.getItem(1).setIcon(ContextCompat.getDrawable(this, orientationLocked ? R.drawable.lock_orientation_icon : R.drawable.lock_orientation_unlocked_icon));
        return (true);

      default:
        return (super.onOptionsItemSelected(item));
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // onResume returns early without a sensor and registers nothing, so there is nothing to undo
    // here.
    if (compassSensor == null)
      return;

    handleSensorAction(SensorAction.Unregister);
    MapUtils.pauseAdvertisement(advertisementLayout);
    if (viewType != ViewType.PlainCompass) {
      handler.removeCallbacks(readyChecker);
    }

    if (viewType != ViewType.PlainCompass) {
      // Matches the receiver registration in onResume, which is also made only for navigation
      // views.
      unregisterReceiver(batteryReceiver);
    }

    if (viewType != ViewType.PlainCompass) {
      app.listeners.remove(this);

      // Pairs with setServiceEnabled(true) in onResume.
      app.setServiceEnabled(false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    NavigatorPreferences mSettingsHelper = app.settingsHelper;

    SensorBase.SensorType preferredSensorType = mSettingsHelper.sensorType;
    boolean useBatterySaving = mSettingsHelper.useBatterySavingCompass;

    // A local variable that shadows the field until the assignment below. A new tracker is built
    // on every resume and picks up the current settings.
    SensorBase compassSensor = null;

    // Only the magnetic sensor type builds a tracker, and only when both an accelerometer and a
    // magnetic field sensor exist. Any other type leaves the sensor null and shows the dialog
    // below.
    if (preferredSensorType == SensorBase.SensorType.SensorMagnetic) {
      boolean sensorPresent = sensorManager != null;
      if (sensorPresent) {
        sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (preferredSensorType == SensorBase.SensorType.SensorMagnetic)
          sensorPresent = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null && sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
        else if (preferredSensorType == SensorBase.SensorType.SensorOrientation)
          sensorPresent = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION) != null;
      }
      if (sensorPresent)
        compassSensor = new OrientationTracker(this, this, sensorManager, useBatterySaving);
    }

    this.compassSensor = compassSensor;

    // Shows the unsupported dialog and returns. The activity is its MessageListener, and
    // onConfirmed finishes it.
    if (this.compassSensor == null) {
      MessageDialogFragment dlg = new MessageDialogFragment();
      Bundle args = new Bundle();
      args.putString("title", getString(R.string.str_sensors_not_supported_title));
      args.putString("message", getString(R.string.str_sensors_not_supported_message));
      args.putBoolean("showCheckbox", false);
      dlg.setArguments(args);
      dlg.show(getSupportFragmentManager(), "OkDialogFragment");
      return;
    }

    // The tracker gets the target as a Location, which onOrientation uses for distance.
    if (markerData != null)
      this.compassSensor.destination = LocationItem.toLocation(markerData);

    setTitle(this.getString(R.string.app_name) + " : " + this.getString(R.string.str_activity_title_compass));

    MapUtils.resumeAdvertisement(advertisementLayout);
    MapUtils.hideAdvertisement(advertisementLayout, this);
    if (viewType != ViewType.PlainCompass) {
      // Joins the app's location listeners, so fixes arrive in onLocationChanged from here until
      // onPause.
      app.listeners.add(this);

      app.setServiceEnabled(true);

      if (currentLocation != null)
        this.compassSensor.setLocation(currentLocation);
    }

    // Only the overhead view shows the small map arrow.
    smallMapArrow.setVisibility(viewType != ViewType.OverheadMapView ? View.GONE : View.VISIBLE);

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getRotation();

    handleSensorAction(SensorAction.Register);

    // The plain compass shows at once. A navigation view with a known fix also shows at once,
    // though readyChecker is what waits for the map in the map views. Otherwise polling starts
    // after one second.
    if (this.compassSensor.getLocation() == null && viewType != ViewType.PlainCompass)
      handler.postDelayed(readyChecker, 1000);
    else setWaitingState(true);

    if (viewType != ViewType.PlainCompass) {
      IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered as soon as
      // the receiver registers.
      registerReceiver(batteryReceiver, batteryFilter);
    }
  }

  /**
   * Called after a view switch. The overhead view refits both markers, and the other views animate
   * over 500 ms to the own position at zoom 18, tilt 65.5 and the last bearing. The arrow view
   * also gets this camera move, although its map layout is invisible.
   */
  public final void updateCamera() {
    if (locationMarker != null && targetMarker != null) {
      if (viewType == ViewType.OverheadMapView) {
        if (map != null)
          zoomToBothMarkers();
      } else {
        if (map != null) {
          CameraPosition pos = new CameraPosition(locationMarker.getPosition(), 18f, 65.5f, bearing);
          map.animateCamera(CameraUpdateFactory.newCameraPosition(pos), 500, null);
        }
      }
    }

  }

  @Override
  public void onMapReady(GoogleMap map) {

    this.map = map;
    if (this.map != null) {
      if (markerData != null) {
        this.map.setMapType(app.settingsHelper.mapType);
        UiSettings settings = this.map.getUiSettings();
        // Gestures are off because the camera is driven only by code.
        settings.setAllGesturesEnabled(false);
        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setCompassEnabled(true);
        this.map.getUiSettings().setMapToolbarEnabled(false);
        // The null check keeps the target marker from being added twice if the callback runs
        // again.
        if (targetMarker == null)
          targetMarker = createMarker(LocationItem.toLocation(markerData), false);

        this.map.setMyLocationEnabled(false);
        this.map.setOnMapClickListener(null);

        this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
          @Override
          public boolean onMarkerClick(Marker marker) {
            return true; // Consume event to suppress "Info Window" functionality
          }
        });

        // Places the own marker and the line right away from the app's last fix. A null fix is
        // ignored by the guard in onLocationChanged.
        onLocationChanged(app.lastLocation);
      }
    }
  }

  @Override
  public void onOrientation(float azimuth, float pitch, int bearing) {
    // The plain compass updates always, while navigation views wait for a fix so that distance and
    // bearing have a start point.
    if (viewType == ViewType.PlainCompass || compassSensor.getLocation() != null) {

      if (viewType != ViewType.PlainCompass) {

        Location target = compassSensor.destination;
        Location current = compassSensor.getLocation();

        if (target != null && current != null) {
          // The distance is in meters, and UnitConverter formats it in the unit chosen in
          // settings.
          float distance = current.distanceTo(target);

          UnitPreferences distanceUnits = UnitConverter.convert(this, app.settingsHelper.distanceUnit, distance, ScaleMode.Default);
          distanceView.setText(distanceUnits.label);
          distanceUnitView.setText(distanceUnits.subtitle);

          double speed = 0;

          // Fixes without speed data show as 0.
          if (current.hasSpeed()) {
            speed = current.getSpeed();
          }

          UnitPreferences speedUnits = UnitConverter.convert(this, app.settingsHelper.speedUnit, speed);
          speedView.setText(speedUnits.label);

          if (viewType == ViewType.RotatingMap) {
            Math.round(azimuth);

            if (map != null && locationMarker != null) {
              LatLng currentPos = map.getCameraPosition().target;
              // uses the bearing stored by the previous update
              CameraPosition pos = new CameraPosition(locationMarker.getPosition(), 20f, 65.5f, this.bearing);
              // Moves instantly, not with an animation, because this runs on every orientation
              // update. Zoom is 20 here, against 18 in updateCamera.
              map.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            }
          } else if (viewType == ViewType.CompassArrow || viewType == ViewType.OverheadMapView) {
            // Start and end angles are both the rounded pitch argument, so the arrow snaps to that
            // angle and fillAfter holds it.
            RotateAnimation arrowAnimation = new RotateAnimation(
                Math.round(pitch),
                Math.round(pitch),
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            arrowAnimation.setDuration(300);
            arrowAnimation.setRepeatCount(0);
            arrowAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            arrowAnimation.setFillAfter(true);
            // The overhead view turns the small arrow over the map instead of the large one.
            ImageView image = viewType == ViewType.OverheadMapView ? smallMapArrow : arrowView;
            image.startAnimation(arrowAnimation);
          }
        }
      }

      if (viewType == ViewType.CompassArrow || viewType == ViewType.PlainCompass) {
        // Turns from the last azimuth to the new one. For example, from 40 to 90 the image turns
        // 50 degrees over 300 ms, and fillAfter keeps it at 90.
        RotateAnimation rotateAnimation = new RotateAnimation(
            currentAzimuth, Math.round(azimuth), Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

        // how long the animation will take place
        rotateAnimation.setDuration(300);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnimation.setRepeatCount(0);

        // keep the final rotation after the animation ends
        rotateAnimation.setFillAfter(true);

        // Start the animation
        compassView.startAnimation(rotateAnimation);
      }
      // Stored after the animations, because the next call's compass animation starts from this
      // value and the camera code uses this bearing.
      currentAzimuth = azimuth;
      this.bearing = bearing;

      String dirTxt = "";
      // Each sector spans 45 degrees around a direction. bearing is an int, so the .5 boundaries
      // are never hit exactly: 0 to 22 and 338 to 360 give "N", 23 to 67 give north-east, 68 to
      // 112 give east, and 337 gives north-west. Values outside 0 to 360 leave the direction
      // empty.
      if (360 >= bearing && bearing >= 337.5 || 0 <= bearing && bearing <= 22.5)
        dirTxt = "N";
      else if (bearing > 22.5 && bearing < 67.5)
        dirTxt = getString(R.string.str_compass_north_east_symbol);
      else if (bearing >= 67.5 && bearing <= 112.5)
        dirTxt = getString(R.string.str_compass_east_symbol);
      else if (bearing > 112.5 && bearing < 157.5)
        dirTxt = getString(R.string.str_compass_south_east_symbol);
      else if (bearing >= 157.5 && bearing <= 202.5)
        dirTxt = getString(R.string.str_compass_south_symbol);
      else if (bearing > 202.5 && bearing < 247.5)
        dirTxt = getString(R.string.str_compass_south_west_symbol);
      else if (bearing >= 247.5 && bearing <= 292.5)
        dirTxt = getString(R.string.str_compass_west_symbol);
      else if (bearing > 292.5 && bearing < 337.5)
        dirTxt = getString(R.string.str_compass_north_west_symbol);

      bearingView.setText(bearing + getResources().getString(R.string.str_degree_symbol) + dirTxt);
      // Uses white over the compass images or a satellite map and black over other map types, so
      // the text stays readable.
      bearingView.setTextColor(compassImagesLayout.getVisibility() == View.VISIBLE || (map != null && map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) ? getResources().getColor(R.color.white) : getResources().getColor(R.color.black));
    }
  }

  public void handleSensorAction(SensorAction action) {
    if (compassSensor != null) {
      if (action == SensorAction.Register)
        compassSensor.registerSensors();
      else if (action == SensorAction.Unregister) {
        // The cast holds because onResume creates only OrientationTracker. Unregistering removes
        // the tracker from all of its sensors.
        SensorBase tracker = (OrientationTracker) compassSensor;
        tracker.mSensorManager.unregisterListener(tracker);
      } else if (action == SensorAction.RegisterDelayed500ms) {
        // Delays by 600 ms. The runnable reads compassSensor when it runs, so it uses whichever
        // tracker is current then.
        delayedHandler.postDelayed(new Runnable() {
          public void run() {
            compassSensor.registerSensors();
          }
        }, 600);
      }
    }
  }


  /**
   * Does nothing if the state is unchanged. True fades out the waiting layout and fades in the
   * compass images.
   * In a navigation view the layouts of its view type are then applied.
   */
  public void setWaitingState(boolean waitingState) {
    // The guard makes repeated true calls from readyChecker or onResume cheap no-ops.
    if (waitingForGps != waitingState) {
      Animation aOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
      Animation aIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      // Only the reveal is animated; hiding the compass again happens without a fade.
      if (waitingState) waitingForGpsLayout.startAnimation(aOut);
      waitingForGpsLayout.setVisibility(waitingState ? View.GONE : View.VISIBLE);
      compassImagesLayout.setVisibility(waitingState ? View.VISIBLE : View.GONE);
      if (waitingState) compassImagesLayout.startAnimation(aIn);

      waitingForGps = waitingState;
      if (waitingForGps) {
        menuButtons.setVisibility(viewType == ViewType.PlainCompass ? View.GONE : View.VISIBLE);
        // updateViewVisibility then overrides the compass visibility just set, making it invisible
        // in the map views.
        if (viewType != ViewType.PlainCompass) updateViewVisibility();
      }
    }
  }

  public void setViewType(ViewType newType) {
    switch (newType) {
      case None:
        return;
      case PlainCompass:
        return;
      case CompassArrow:
        // Choosing the current type returns before any relayout or camera move.
        if (viewType == ViewType.CompassArrow) return;
        viewType = ViewType.CompassArrow;
        break;
      case RotatingMap:
        if (viewType == ViewType.RotatingMap) return;
        viewType = ViewType.RotatingMap;
        break;
      case OverheadMapView:
        if (viewType == ViewType.OverheadMapView) return;
        viewType = ViewType.OverheadMapView;
        break;
    }

    // Visibility must change first, because updateViewVisibility replays the fix and rebuilds
    // markers before updateCamera reads them.
    updateViewVisibility();
    updateCamera();
  }

  @Override
  public void onConfirmed() {
    finish();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnCompassButton:
        setViewType(ViewType.CompassArrow);
        break;
      case R.id.btnOverheadMapButton:
        setViewType(ViewType.OverheadMapView);
        v.setSelected(true);
        break;
      case R.id.btnRotatingMapButton:
        setViewType(ViewType.RotatingMap);
        v.setSelected(true);
        break;
    }

    // The clicked button ends up as the only selected one, even when setViewType returned early
    // because the type did not change.
    compassButton.setSelected(v.getId() == R.id.btnCompassButton);
    overheadMapButton.setSelected(v.getId() == R.id.btnOverheadMapButton);
    rotatingMapButton.setSelected(v.getId() == R.id.btnRotatingMapButton);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.location, menu);
    // Kept so the lock action can swap its icon later.
    optionsMenu = menu;

    return (super.onCreateOptionsMenu(menu));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Calls the same advertisement helper as onResume before the activity goes away.
    MapUtils.hideAdvertisement(advertisementLayout, this);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Once the map exists, Back just finishes. Before that it falls through to onBackPressed,
    // which calls ExitHelper.onActivityExit and finishes.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && map != null) {
      finish();
      return (false);
    }

    return (super.onKeyDown(keyCode, event));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // These keys must match those read in onCreate. markerData is stored even when null, and
    // onCreate then restores null.
    outState.putSerializable("mViewType", viewType);
    if (compassSensor != null)
      outState.putParcelable("currentLocation", compassSensor.getLocation());
    outState.putParcelable("markerData", markerData);
    super.onSaveInstanceState(outState);
  }

  public final void updateViewVisibility() {
    // The arrow view shows the compass images and every other type shows the map layout. INVISIBLE
    // keeps both layouts in place so switching does not shift the screen.
    compassImagesLayout.setVisibility(viewType == ViewType.CompassArrow ? View.VISIBLE : View.INVISIBLE);
    mapCompassLayout.setVisibility(viewType != ViewType.CompassArrow ? View.VISIBLE : View.INVISIBLE);
    mapCompassLayout.requestLayout();
    smallMapArrow.setVisibility(viewType != ViewType.OverheadMapView ? View.GONE : View.VISIBLE);
    // Replays the last fix so markers and the line are rebuilt for the new view. This needs a
    // non-null compassSensor, and a null fix is ignored.
    onLocationChanged(compassSensor.getLocation());
  }

}
