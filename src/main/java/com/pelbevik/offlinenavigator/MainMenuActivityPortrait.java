/*
 * Main menu screen: its rows open search, map, compass, settings, current-location and
 * saved-marker screens, and a header shows the device's position as a reverse-geocoded address. On
 * creation the location permissions are requested, and the result is stored in the shared static
 * OfflineNavigatorApplication.permissionState, which every later location action checks.
 * requestCurrentLocation reuses the cached currentMarkerData, geocodes the app's best fix, or
 * calls startLocationLookup to wait for updates. onLocationChanged accepts a fix accurate enough,
 * stops updates and starts geocoding. onLocationResolved then fills currentMarkerData, and
 * setLocationLoading and showLocationData switch the header between progress bar and text. Screens
 * started for a result report back through onActivityResult by request code, and URI extras are
 * forwarded to the map.
 */
package com.pelbevik.offlinenavigator;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.DialogFragment;

import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;
import com.pelbevik.offlinenavigator.settings.TabbedSettingsActivityPortrait;
import com.tbruyelle.rxpermissions2.RxPermissions;

import app.core.RemoveAdsActivity;
import app.base.LocationCallback;
import app.base.PortraitAppCompatActivity;
import app.dialog.AboutDialogFragment;
import app.dialog.DataConnectionDialogFragment;
import app.dialog.GpsUnavailableDialogFragment;
import app.distance.MapUtils;
import app.distance.ReverseGeocodeTask;
import app.marker.LocationItem;
import app.search.PlaceInfo;

public class MainMenuActivityPortrait extends PortraitAppCompatActivity implements
        LocationCallback, ReverseGeocodeTask.LocationCallback, View.OnClickListener {

    public LinearLayout advertisementLayout = null;
    public TableRow searchRow;
    /**
     * True while a lookup started by startLocationLookup is pending; onClick reads it to avoid
     * starting a second lookup, and stopLocationUpdates and onLocationResolved clear it.
     */
    public boolean locating = false;
    public TextView locationTitleView;
    public TextView locationAddressView;
    public TextView singleLineTitleView;
    public TextView estimatedLocationTextView;
    public ProgressBar progressBar;

    /**
     * Last resolved (or error) header content, shared by the geocode callback, the freshness
     * checks in requestCurrentLocation and the saved instance state, so a rotation can reuse a
     * recent address.
     */
    public LocationItem currentMarkerData = new LocationItem();

    public ImageView logoImage = null;

    @Override
    public void onLocationChanged(Location location){
        // A fix is taken only if it reports an accuracy strictly below the first value of
        // current_location_accuracy_values; for example, with a 50 m threshold a 30 m fix passes
        // but a 50 m one does not. Updates stop before geocoding so later fixes do not start more
        // geocode tasks.
        if(location != null && location.hasAccuracy() && location.getAccuracy() < getResources().getIntArray(R.array.current_location_accuracy_values)[0]){
            stopLocationUpdates();
            Location[] locations = {location};
            ReverseGeocodeTask geocoder = new ReverseGeocodeTask(this, this);
            geocoder.execute(locations);
        }
    }

    /**
     * Passing -1 shows only the error title, because the address keeps whatever reset() leaves;
     * any other value is a string resource id used as the reason line.
     */
    public void showLocationError(int errorDescriptionStringId)
    {
        currentMarkerData.reset();
        currentMarkerData.title = getString(R.string.error_current_location);
        if(errorDescriptionStringId != -1)
            currentMarkerData.address = getString(errorDescriptionStringId);

        setLocationLoading(false, currentMarkerData);
    }

    public final void requestCurrentLocation(){
        final long maxCurrentLocationAge = 300000; //5 minuti
        // Age is measured against the fix time that onLocationResolved copies into timestamp: a
        // fix taken 200,000 ms ago is reused, one taken 400,000 ms ago leads to a new lookup.
        boolean locationIsCurrent = currentMarkerData != null && System.currentTimeMillis() - currentMarkerData.timestamp < maxCurrentLocationAge;
        if(locationIsCurrent){
            showLocationData(currentMarkerData);
        }else{
            // Network is checked before location services, so with both off the user sees the
            // internet reason.
            if(!MapUtils.isNetworkConnected(MainMenuActivityPortrait.this))
                showLocationError(R.string.error_current_location_reason_internet);
            else if(!MapUtils.isLocationEnabled(MainMenuActivityPortrait.this))
                showLocationError(R.string.error_current_location_reason_gps);
            else{
                Location location = app.getBestLocation();
                if(location == null){
                    startLocationLookup();
                }else if(currentMarkerData != null && location.distanceTo(LocationItem.toLocation(currentMarkerData)) < 100.0f){
                    showLocationData(currentMarkerData);
                }else{
                    Location[] locations = {location};
                    ReverseGeocodeTask geocoder = new ReverseGeocodeTask(this, this);
                    geocoder.execute(locations);
                    // The loading state is set after the task is handed the fix; the task is given
                    // this activity as its callback, so its result comes back to update the
                    // header.
                    setLocationLoading(true, null);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 7 comes from the remove-ads menu action; only result code 50 hides the ad area
        // and replays the logo animation.
        if(requestCode == 7)
        {
            if(resultCode == 50)
            {
                MapUtils.hideAdvertisementOnUiThread(this, advertisementLayout, null);

                showLogo();
            }
        }else if(requestCode == 4){
            if(resultCode != Activity.RESULT_CANCELED){
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                    PlaceInfo placeInfo = (PlaceInfo)bundle.get("searchResult");
                    if(placeInfo != null){
                        LocationItem data = placeInfo.toSavedLocation();
                        if(resultCode == 2){
                            {
                                Intent compassIntent = new Intent(MainMenuActivityPortrait.this, CompassActivityPortrait.class);
                                compassIntent.putExtra("markerData", data);
                                startActivity(compassIntent);
                            }
                        }else if(resultCode == 1){
                            Intent mapIntent = new Intent(MainMenuActivityPortrait.this, MapActivity.class);
                            mapIntent.putExtra("markerDataSearch", data);
                            startActivity(mapIntent);
                        }
                    }
                }
            }
        }else if(requestCode == 6){
            if(resultCode != Activity.RESULT_CANCELED){
                Bundle bundle = intent.getExtras();
                if(bundle != null){
                    Location location = (Location)bundle.get("location");
                    if(location != null){
                        LocationItem data = new LocationItem(this, location);
                        Intent locationMenuIntent = new Intent(this, LocationMenu.class);
                        locationMenuIntent.putExtra("markerData", data);
                        startActivityForResult(locationMenuIntent, 1);
                    }
                }
            }
        }

        // Called for every request code after the branches, so results this activity does not
        // handle still reach the base class.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Unknown counts as not granted, so before the permission request answers, every location
     * action is refused; silent suppresses the toast, as onResume uses it.
     */
    public final boolean checkLocationPermission(boolean silent){
        if(OfflineNavigatorApplication.permissionState == OfflineNavigatorApplication.PermissionState.NotGranted || OfflineNavigatorApplication.permissionState == OfflineNavigatorApplication.PermissionState.Unknown){
            if(!silent)
                OfflineNavigatorApplication.showToast(this, getString(R.string.str_location_not_available_please_enable_perms), true);
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        // The checks run in order permission, location services, network, and each failure shows
        // its own toast or dialog and stops there; the lookup starts only if none is already
        // running.
        if(!checkLocationPermission(false))
            return;

        boolean isLocationEnabled = MapUtils.isLocationEnabled(this);
        if(!isLocationEnabled){
            DialogFragment newFragment = new GpsUnavailableDialogFragment();
            newFragment.show(getSupportFragmentManager(), "GpsUnavailbleDialogFragment");
            return;
        }

        boolean isNetworkConnected = MapUtils.isNetworkConnected(this);
        if(!isNetworkConnected){

            DialogFragment newFragment = new DataConnectionDialogFragment();
            newFragment.show(getSupportFragmentManager(), "DataConnectionUnavailbleDialogFragment");
            return;
        }

        if(!locating)
            startLocationLookup();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_layout_portrait);

        advertisementLayout = (LinearLayout)findViewById(R.id.advertisementLayout);
        // The ad area is hidden at creation, on resume and on destroy, and again after a
        // successful remove-ads result.
        MapUtils.hideAdvertisementOnUiThread(this, advertisementLayout, null);

        logoImage=(ImageView)findViewById(R.id.iv_nav_off_main_menu);
        showLogo();
        logoImage.setVisibility(View.VISIBLE);

        logoImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        searchRow = (TableRow)findViewById(R.id.tableRowSearch);
        searchRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Search needs both permission and a network connection; its result comes back to
                // onActivityResult as request 4.
                if(!ensureLocationPermission(MainMenuActivityPortrait.this, false))
                    return;

                if(!MapUtils.isNetworkConnected(getApplicationContext())){
                    DialogFragment newFragment = new DataConnectionDialogFragment();
                    newFragment.show(getSupportFragmentManager(), "DataConnectionUnavailbleDialogFragment");
                    return;
                }

                Intent intent = new Intent(MainMenuActivityPortrait.this, TabbedSearchActivityPortrait.class);
                startActivityForResult(intent, 4);
            }
        });

        TableRow openMapRow = (TableRow)findViewById(R.id.tableRowFindOnMap);
        openMapRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!ensureLocationPermission(MainMenuActivityPortrait.this, false))
                    return;

                Intent intent = new Intent(MainMenuActivityPortrait.this, MapActivity.class);
                startActivity(intent);
            }

        });

        TableRow compassRow = (TableRow)findViewById(R.id.tableRowCompass);
        compassRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainMenuActivityPortrait.this, CompassActivityPortrait.class);
                startActivity(intent);
            }
        });
        TableRow buttonSettings = (TableRow)findViewById(R.id.tableRowButtonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                openSettings(MainMenuActivityPortrait.this);
            }
        });

        TableRow currentLocation = (TableRow)findViewById(R.id.tableRowMyLocation);
        currentLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Location services must be on; the current-location screen's answer returns as
                // request 6.
                if(!ensureLocationPermission(MainMenuActivityPortrait.this, false))
                    return;

                if(!MapUtils.isLocationEnabled(MainMenuActivityPortrait.this)){
                    DialogFragment newFragment = new GpsUnavailableDialogFragment();
                    newFragment.show(getSupportFragmentManager(), "GpsUnavailbleDialogFragment");
                }else{
                    Intent intent = new Intent(MainMenuActivityPortrait.this, CurrentLocationActivityPortrait.class);
                    startActivityForResult(intent, 6);
                }
            }
        });


        TableRow locationsRow = (TableRow)findViewById(R.id.tableRowMyLocations);
        locationsRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!ensureLocationPermission(MainMenuActivityPortrait.this, false))
                    return;

                // The marker screen opens even when no current-location marker can be built, just
                // without the markerData extra.
                LocationItem markerData = app.createCurrentLocationMarker(MainMenuActivityPortrait.this);
                Intent intent = new Intent(MainMenuActivityPortrait.this, MarkerActivityPortrait.class);
                if(markerData != null){
                    intent.putExtra("markerData", markerData);
                }
                startActivity(intent);
            }
        });
        locationTitleView = (TextView)findViewById(R.id.tv_location_title);
        locationAddressView = (TextView)findViewById(R.id.tv_location_address);
        singleLineTitleView = (TextView)findViewById(R.id.tv_location_single_line_title);
        View locationTitleLayout = findViewById(R.id.location_title_layout);

        // Tapping the address header runs this activity's onClick, which retries the lookup.
        locationTitleLayout.setOnClickListener(this);

        progressBar = (ProgressBar)findViewById(R.id.progress_location);
        estimatedLocationTextView = (TextView)findViewById(R.id.tv_location_estimated_location_static_text);

        // Restoring the saved marker lets the freshness checks in requestCurrentLocation reuse it
        // instead of geocoding again after a configuration change.
        if(savedInstanceState != null){
            LocationItem data =  savedInstanceState.getParcelable("markerDataCurrentLocation");
            if(data != null)
                currentMarkerData = data;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolBar);
        if(toolbar != null)
        {
            setSupportActionBar(toolbar);
            getSupportActionBar().setIcon(R.drawable.ic_action_bar_icon);
        }

        // A launch intent carrying a URI is forwarded to the map at once; onNewIntent does the
        // same for later intents.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
            handleUriIntent(bundle);

        RxPermissions rxPermissions = new RxPermissions(this);
        String[] permissions= {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The answer sets the shared permission state that checkLocationPermission reads; only a
        // grant triggers the first location request, since onResume returned early while the state
        // was still Unknown.
        rxPermissions.request(permissions).subscribe(granted -> {
            if (granted) {
                OfflineNavigatorApplication.permissionState = OfflineNavigatorApplication.PermissionState.Granted;
                requestCurrentLocation();
            } else {
                OfflineNavigatorApplication.permissionState = OfflineNavigatorApplication.PermissionState.NotGranted;
            }
        });

    }

    /**
     * Static entry point used by the row listeners; it delegates to the instance check with the
     * same silent flag.
     */
    public static boolean ensureLocationPermission(MainMenuActivityPortrait activity, boolean silent){
        return activity.checkLocationPermission(silent);
    }

    public static void openSettings(MainMenuActivityPortrait portrait){
        Intent intent = new Intent(portrait, TabbedSettingsActivityPortrait.class);
        portrait.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The remove-ads entry is taken out every time the menu is prepared, so it is never shown
        // in this menu.
        menu.removeItem(R.id.remove_ads);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.action_settings:
                openSettings(this);
                return true;
            case R.id.action_about:
                DialogFragment newFragment = new AboutDialogFragment();
                newFragment.show(getSupportFragmentManager(), "AboutDialogFragment");
                return true;
            case R.id.remove_ads:
                // Ad removal needs a connection; its outcome returns to onActivityResult as
                // request 7.
                if(!MapUtils.isNetworkConnected(getApplicationContext())){
                    DialogFragment fragment = new DataConnectionDialogFragment();
                    fragment.show(getSupportFragmentManager(), "DataConnectionUnavailbleDialogFragment");
                }else{
                    startActivityForResult(new Intent(this, RemoveAdsActivity.class), 7);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        MapUtils.hideAdvertisement(advertisementLayout, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Pressing Home stops the location service here as well as in onPause, so no updates keep
        // running in the background.
        if(keyCode == KeyEvent.KEYCODE_HOME){
            stopLocationUpdates();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);

        if(intent.getExtras() != null)
        {
            handleUriIntent(intent.getExtras());
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();

        // Unregistering here pairs with onResume, which starts a new request each time the screen
        // returns.
        stopLocationUpdates();
        MapUtils.pauseAdvertisement(advertisementLayout);
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
    }
    @Override
    public void onResume()
    {
        super.onResume();

        // The title is built as "<app name> : <main menu title>".
        StringBuilder builder=new StringBuilder();
        builder.append(getString(R.string.app_name));
        builder.append(" : ").append(getString(R.string.str_activity_title_main_menu));
        setTitle(builder.toString());

        MapUtils.resumeAdvertisement(advertisementLayout);
        MapUtils.hideAdvertisement(advertisementLayout, this);

        // Silent check: with permission missing or still unknown, resume shows no toast and makes
        // no request.
        if(!checkLocationPermission(true))
            return;

        requestCurrentLocation();
    }
    @Override
    public void onSaveInstanceState(Bundle outState){
        outState.putParcelable("markerDataCurrentLocation", currentMarkerData);
        super.onSaveInstanceState(outState);
    }

    public void showLogo(){
        logoImage.setImageResource(R.drawable.logo);
        Animation fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slow_fade_in);
        logoImage.startAnimation(fade_in);
    }

    public final void stopLocationUpdates(){
        // Reverses both parts of startLocationLookup: the listener registration and the enabled
        // service.
        app.listeners.remove(this);
        app.setServiceEnabled(false);
        locating = false;
    }

    public final void startLocationLookup(){
        // The loading view is shown first, so the header is cleared even when no service can be
        // enabled.
        setLocationLoading(true, null);

        locating = true;
        // Registered once: a second copy would outlive stopLocationUpdates, which removes one.
        if(!app.listeners.contains(this))
            app.listeners.add(this);
        // Without a network connection the listener stays registered and locating stays true, but
        // the service is not enabled.
        if(MapUtils.isNetworkConnected(this))
        {
            app.setServiceEnabled(true);
            locating = true;
        }
    }

    @Override
    public void onLocationResolved(Location location) {
        boolean success = false;

        if(location != null && location.getExtras() != null){
            Bundle bundle = location.getExtras();
            if(bundle != null){
                // Reset happens before reading the Address, so fields from an earlier result never
                // mix with the new one.
                currentMarkerData.reset();
                Address address = (Address)bundle.get("address");
                if(address != null){
                    int ix = address.getMaxAddressLineIndex();
                    if(ix != -1){
                        currentMarkerData.title = address.getAddressLine(0);
                        if(address.getMaxAddressLineIndex() > 0)
                            currentMarkerData.address = address.getAddressLine(1);
                    }

                    currentMarkerData.latitude = location.getLatitude();
                    currentMarkerData.longitude = location.getLongitude();
                    currentMarkerData.timestamp = location.getTime();
                    success = true;
                }
            }
        }

        if(success){
            setLocationLoading(false, currentMarkerData);
        }else{
            showLocationError(-1);
        }

        locating = false;
    }

    public void showLocationData(LocationItem data){
        // A missing or empty address switches to the single-line view for the title; otherwise
        // title and address are shown on two lines.
        boolean onlyTitle = data.address == null || data.address.isEmpty();
        progressBar.setVisibility(View.GONE);
        locationTitleView.setVisibility(onlyTitle ? View.GONE : View.VISIBLE);
        locationAddressView.setVisibility(onlyTitle ? View.GONE : View.VISIBLE);
        singleLineTitleView.setVisibility(onlyTitle ? View.VISIBLE : View.GONE);
        estimatedLocationTextView.setVisibility(View.VISIBLE);

        if(onlyTitle){
            singleLineTitleView.setText(data.title);
        }else{
            locationTitleView.setText(data.title);
            if(data.address == null)
                return;
            locationAddressView.setText(data.address);
        }
    }

    /**
     * Only a URI with a non-empty host is sent to the map; the method returns null on every path.
     */
    public final LocationItem handleUriIntent(Bundle extras){
        if(extras == null)
            return null;
        if(extras.containsKey("uriKey")){
            Uri uri = (Uri)extras.getParcelable("uriKey");
            if(uri != null && !TextUtils.isEmpty(uri.getHost()))
            {
                Intent intent = new Intent(this, MapActivity.class);
                intent.putExtra("uriKey", uri);
                startActivity(intent);
            }
        }
        return null;
    }

    /**
     * When not loading, data is handed to showLocationData, which reads its fields, so callers
     * pass currentMarkerData there and null only while loading.
     */
    public final void setLocationLoading(boolean isLoading, LocationItem data){
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        if(isLoading){
            locationTitleView.setVisibility(View.GONE);
            locationAddressView.setVisibility(View.GONE);
            singleLineTitleView.setVisibility(View.GONE);
            estimatedLocationTextView.setVisibility(View.GONE);
        }else
            showLocationData(data);
    }

}
