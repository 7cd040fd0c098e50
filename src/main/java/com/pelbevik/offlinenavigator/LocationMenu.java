/*
 * Shows one location (a LocationItem) as a marker on a Google map, with a title block and buttons
 * that act on it. The location comes from saved instance state first and then from the launching
 * intent. onResume may start a reverse-geocode task that shows a progress view; onLocationResolved
 * then fills in the title and address and redraws the title through updateTitle. onMapReady adds
 * the marker and centers the camera on the location. Buttons launch child activities or end this
 * activity through setResultAndFinish, and edit and search results come back through
 * onActivityResult.
 */
package com.pelbevik.offlinenavigator;

import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.ClickableMapFragment;
import app.base.PortraitAppCompatActivity;
import app.dialog.ConfirmDialog;
import app.dialog.GpsUnavailableDialogFragment;
import app.distance.MapUtils;
import app.distance.ReverseGeocodeTask;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import app.map.overlay.MarkerOverlay;
import app.search.PlaceInfo;

import com.pelbevik.offlinenavigator.locationviewer.LocationActivityPortrait;
import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;
import com.pelbevik.offlinenavigator.send.SendLocationActivityPortrait;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;


public class LocationMenu extends PortraitAppCompatActivity implements View.OnClickListener,
		ConfirmDialog.ConfirmListener, ReverseGeocodeTask.LocationCallback, OnMapReadyCallback {

	/**
	 * Added to R.id.map in onCreate; getMapAsync then hands the map to onMapReady.
	 */
	public ClickableMapFragment mapFragment;
	/**
	 * Set in onMapReady and cleared in onDestroy.
	 */
	public GoogleMap map;
	/**
	 * Stays null until onMapReady adds it; onActivityResult swaps its icon after an edit only when
	 * it exists.
	 */
	public Marker marker;
	/**
	 * The location on display. It is passed to every child activity, returned in result intents,
	 * and changed in place by onLocationResolved and by a successful edit.
	 */
	public LocationItem markerData;
	/**
	 * Kept as fields, not locals, because onResume, setButtonEnabled and the save branch of
	 * onClick refer to these buttons later.
	 */
	public LinearLayout googleMapsButton;
	public LinearLayout streetViewButton;
	public LinearLayout saveButton;
	public LinearLayout deleteButton;
	public RelativeLayout titleLayout;
	public TextView titleView;
	public TextView addressView;
	public TextView singleLineTitleView;
	public LinearLayout progressLayout;
	public LinearLayout adLayout = null;
	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop around the App Indexing
	 * view action.
	 */
	public GoogleApiClient apiClient;

	/**
	 * Bound to the same view id as progressLayout; updateTitle shows it only while reverse
	 * geocoding runs.
	 */
	public LinearLayout progressWrapper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.location_menu_layout);

		adLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
		MapUtils.hideAdvertisementOnUiThread(this, adLayout, null);

		// first we need to check availability of play services
		int playStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		// Without Play services no map fragment is added, so onMapReady never runs and marker
		// stays null, but the rest of the setup below still runs.
		if (playStatus != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(playStatus, this, 0).show();
		} else {
			if (mapFragment == null) {
				mapFragment = new ClickableMapFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.map, mapFragment);
				ft.addToBackStack(null);
				ft.commit();
			}
			// Registers this activity as the map-ready callback; the marker is added in
			// onMapReady once the map exists.
			mapFragment.getMapAsync(this);
		}

		// Get the stored data.
		Bundle parameters = getIntent().getExtras();
		// Saved state is read first so an edited or geocoded location survives recreation, instead
		// of falling back to the original intent extra.
		if (savedInstanceState != null) {
			markerData = savedInstanceState.getParcelable("markerDataSaved");
		}
		if (markerData == null) {
			// no saved instance data, use parameters
			if (parameters != null) {
				markerData = (LocationItem) parameters.get("markerData");
			}
		}

		progressLayout = (LinearLayout) findViewById(R.id.progress_location_layout);

		titleView = (TextView) findViewById(R.id.tv_location_title);
		addressView = (TextView) findViewById(R.id.tv_location_address);
		singleLineTitleView = (TextView) findViewById(R.id.tv_location_single_line_title);
		progressWrapper = (LinearLayout) findViewById(R.id.progress_location_layout);
		titleLayout = (RelativeLayout) findViewById(R.id.location_title_layout);
		titleLayout.setBackgroundResource(R.drawable.photo_text_background);

		// Set listeners for all buttons
		LinearLayout searchButton = (LinearLayout) findViewById(R.id.buttonSearch);
		searchButton.setOnClickListener(this);
		LinearLayout compassButton = (LinearLayout) findViewById(R.id.buttonCompass);
		compassButton.setOnClickListener(this);
		LinearLayout editButton = (LinearLayout) findViewById(R.id.buttonEdit);
		editButton.setOnClickListener(this);
		deleteButton = (LinearLayout) findViewById(R.id.buttonDelete);
		deleteButton.setOnClickListener(this);
		LinearLayout sendButton = (LinearLayout) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(this);
		saveButton = (LinearLayout) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		googleMapsButton = (LinearLayout) findViewById(R.id.buttonGoogleMaps);
		googleMapsButton.setOnClickListener(this);
		streetViewButton = (LinearLayout) findViewById(R.id.buttonStreetView);
		streetViewButton.setOnClickListener(this);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolBar);
		// The toolbar is optional in the layout; the Up button is only set up when it exists.
		if (myToolbar != null) {
			setSupportActionBar(myToolbar);

			// Show Home button (backwards button)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			// Display icon in action bar
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// We create the apiClient so we can access it in onStart() and onStop().
		apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	@Override
	public void onResume() {
		super.onResume();

		MapUtils.resumeAdvertisement(adLayout);
		MapUtils.hideAdvertisement(adLayout, this);

		// Builds a title of the form "<app name> : <screen title>", joining the two string
		// resources with " : ".
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.app_name))
				.append(" : ")
				.append(getString(R.string.str_activity_title_location_menu));
		String analyticsTitle = builder.toString();
		setTitle(analyticsTitle);


		// nothing to show without location data
		if (markerData == null) {
			// With no location the buttons keep their layout defaults and the title views are left
			// untouched.
			return;
		}

		// todo: check if all those buttons are needed!

		// if not saved location
		if (!markerData.saved) {
			// An unsaved location has nothing to delete, and the branch below disables Save for a
			// saved one, so exactly one of the two is turned off.
			setButtonEnabled(false, deleteButton);
		}
		// if saved location
		if (markerData.saved == true) {
			// disable Save
			setButtonEnabled(false, saveButton);
		} else if (!TextUtils.isEmpty(markerData.title)
				&& (markerData.title.equals(getString(R.string.unknown_location))
				|| markerData.title.equals(getString(R.string.current_location)))
				&& MapUtils.isNetworkConnected(this)) {
			// we update title and address with reverse geocoder
			updateTitle(true, markerData);
			// Geocoding is tried only for unsaved items whose title is exactly one of the two
			// placeholder strings, and only when a network is connected. The early return leaves
			// the progress view visible until onLocationResolved calls updateTitle(false).
			Location location = LocationItem.toLocation(markerData);
			new ReverseGeocodeTask(this, this).execute(location);
			return;
		}
		updateTitle(false, markerData);
	}

	@Override
	public void onLocationResolved(Location location) {
		// check returned data
		if (location != null && location.getExtras() != null) {
			Bundle bundle = location.getExtras();
			if (bundle != null) {
				Address address = (Address) bundle.get("address");
				// getMaxAddressLineIndex returns -1 when the Address has no lines at all.
				if (address != null && address.getMaxAddressLineIndex() != -1) {
					markerData.title = address.getAddressLine(0);
					if (address.getMaxAddressLineIndex() > 0) {
						markerData.address = address.getAddressLine(1);
					}
				}
			}
		}

		updateTitle(false, markerData);
	}

	public final void updateTitle(boolean reverseGeocoding, LocationItem markerData) {
		// While geocoding, the progress view is shown and all three text views are hidden.
		// Otherwise the progress view is hidden and either the two-line pair or the single-line
		// view is shown.
		progressWrapper.setVisibility(reverseGeocoding ? View.VISIBLE : View.INVISIBLE);

		if (reverseGeocoding) {
			// update views
			titleView.setVisibility(View.INVISIBLE);
			addressView.setVisibility(View.INVISIBLE);
			singleLineTitleView.setVisibility(View.INVISIBLE);
		} else if (markerData != null) {
			String street = null;
			String title = null;
			// A non-empty address becomes the second line. Otherwise a title longer than 40
			// characters is split at its first comma. For example, a 45-character "Central
			// Station, Platform 4, ..." gives the title "Central Station" and the second line "
			// Platform 4, ...", keeping the leading space. The title must be non-null on this
			// path.
			if (TextUtils.isEmpty(markerData.address)) {
				// long titles are split at the first comma
				if (markerData.title.length() > 40 && markerData.title.indexOf(",") != -1) {
					int comma = markerData.title.indexOf(",");
					title = markerData.title.substring(0, comma);
					street = markerData.title.substring(markerData.title.indexOf(",") + 1,
							markerData.title.length());
				} else {
					title = markerData.title;
				}
			} else {
				title = markerData.title;
				street = markerData.address;
			}

			// A second line exists only when an address was given or a long title was split;
			// otherwise the whole title goes into the single-line view.
			boolean useSingleLine = (street == null);

			// update views
			titleView.setVisibility(useSingleLine ? View.INVISIBLE : View.VISIBLE);
			addressView.setVisibility(useSingleLine ? View.INVISIBLE : View.VISIBLE);
			singleLineTitleView.setVisibility(useSingleLine ? View.VISIBLE : View.INVISIBLE);

			if (useSingleLine) {
				singleLineTitleView.setText(title);
			} else {
				titleView.setText(title);
				addressView.setText(street);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The client is connected before the view action starts. onStop builds an identical Action
		// so that end() matches this start().
		apiClient.connect();

		// start the App Indexing view action for this page
		String STR_VIEW_ACTION = "http://schema.org/ViewAction";
		Uri STR_WEB_URL = Uri.parse("http://host/path");
		Uri STR_APP_URI = Uri.parse("android-app://com.pelbevik.offlinenavigator/http/host/path");
		String STR_TITLE_LOCATION_MENU = "LocationMenu Page";
		Action viewAction = Action.newAction(STR_VIEW_ACTION, STR_TITLE_LOCATION_MENU,
				STR_WEB_URL, STR_APP_URI);
		AppIndex.AppIndexApi.start(apiClient, viewAction);
	}

	@Override
	public void onStop() {
		super.onStop();

		// end the App Indexing view action for this page
		String STR_VIEW_ACTION = "http://schema.org/ViewAction";
		Uri STR_WEB_URL = Uri.parse("http://host/path");
		Uri STR_APP_URI = Uri.parse("android-app://com.pelbevik.offlinenavigator/http/host/path");
		String STR_TITLE_LOCATION_MENU = "LocationMenu Page";
		Action viewAction = Action.newAction(STR_VIEW_ACTION, STR_TITLE_LOCATION_MENU,
				STR_WEB_URL, STR_APP_URI);
		AppIndex.AppIndexApi.end(apiClient, viewAction);

		// Disconnects only after the view action has been ended.
		apiClient.disconnect();
	}

	@Override
	public void onPause() {
		super.onPause();
		MapUtils.pauseAdvertisement(adLayout);
	}

	public final void setButtonEnabled(boolean enable, LinearLayout button) {
		// For buttons that carry a label, the inner TextView is enabled or disabled along with the
		// button so the label follows its state. A missing label view is skipped.
		TextView textview = null;

		if (button != null) {
			switch (button.getId()) {
				case R.id.buttonSearch:
					textview = (TextView) button.findViewById(R.id.tvSearch);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonCompass:
					textview = (TextView) button.findViewById(R.id.tvCompass);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonEdit:
					textview = (TextView) button.findViewById(R.id.tvEdit);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonDelete:
					textview = (TextView) button.findViewById(R.id.tvDelete);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonSend:
					textview = (TextView) button.findViewById(R.id.tvSend);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonSave:
					textview = (TextView) button.findViewById(R.id.tvSave);
					if (textview != null) {
						textview.setEnabled(enable);
					}
					break;
				case R.id.buttonGoogleMaps:
				case R.id.buttonStreetView:
					// When Google Maps is not installed, both map buttons are disabled. The final
					// setEnabled call below then applies the enable argument to whichever button
					// was passed.
					if (!MapUtils.isGoogleMapsInstalled(this)) {
						googleMapsButton.setEnabled(false);
						streetViewButton.setEnabled(false);
					}
					break;

				default:
					break;
			}
		}

		button.setEnabled(enable);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored under the key that onCreate reads first on recreation.
		outState.putParcelable("markerDataSaved", markerData);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		FragmentManager fm;

		switch (view.getId()) {
			case R.id.buttonSearch:
				intent = new Intent(this, TabbedSearchActivityPortrait.class);
				// Pass coordinates for search near point.
				intent.putExtra("markerDataSearchNear", markerData);
				// Request code 4 matches the search branch of onActivityResult.
				startActivityForResult(intent, 4);
				break;
			case R.id.buttonCompass:
				if (MapUtils.isLocationEnabled(this)) {
					intent = new Intent(this, CompassActivityPortrait.class);
					intent.putExtra("markerData", markerData);
					// Request code 0 has no branch of its own in onActivityResult and goes to the
					// superclass.
					startActivityForResult(intent, 0);
				} else {
					fm = getSupportFragmentManager();
					// When location services are off, a dialog is shown instead of opening the
					// compass.
					GpsUnavailableDialogFragment gpsUnavailableDialogFragment = new GpsUnavailableDialogFragment();
					gpsUnavailableDialogFragment.show(fm, "GpsUnavailbleDialogFragment");
				}
				break;
			case R.id.buttonEdit:
				intent = new Intent(this, LocationActivityPortrait.class);
				// Pass current parameters to edit Activity.
				intent.putExtra("markerData", markerData);
				startActivityForResult(intent, 5);
				break;
			case R.id.buttonDelete:
				// A saved item needs confirmation, and the answer arrives in onYes. An unsaved
				// item just finishes with result 3 and no database change.
				if (markerData.saved) {
					fm = getSupportFragmentManager();
					ConfirmDialog yesNoCancelDialogFragment = new ConfirmDialog();
					Bundle bundle = new Bundle();
					bundle.putString("title", markerData.title);
					bundle.putString("message", getString(R.string.delete_location_question));
					yesNoCancelDialogFragment.setArguments(bundle);
					yesNoCancelDialogFragment.show(fm, "YesNoCancelDialogFragment");
				} else {
					setResultAndFinish(3, markerData);
				}
				break;
			case R.id.buttonSend:
				intent = new Intent(this, SendLocationActivityPortrait.class);
				// Pass current parameters to send Activity.
				intent.putExtra("markerData", markerData);
				// Started without a request code, so nothing comes back from the send screen.
				startActivity(intent);
				break;
			case R.id.buttonSave:
				// Saving writes to the database, swaps which of Save and Delete is enabled, and
				// then finishes with result 5 so the caller receives the now-saved item.
				if (markerData != null && !markerData.saved) {

					// store the location
					DatabaseHolder.INSTANCE.helper.saveLocation(markerData);
					String message = getResources().getString(R.string.saved_location);
					OfflineNavigatorApplication.showToast(this, message, true);
					setButtonEnabled(false, saveButton);
					setButtonEnabled(true, deleteButton);

					// inform parent activity about save action
					setResultAndFinish(5, markerData);
				}
				break;
			case R.id.buttonGoogleMaps:
				StringBuilder geoBuilder = new StringBuilder();
				// For latitude 59.91, longitude 10.75 and title "Home", this gives
				// "geo:0,0?q=59.91,10.75 (Home)", with the label in parentheses.
				geoBuilder.append("geo:0,0?q=")
						.append(String.valueOf(markerData.latitude))
						.append(",")
						.append(String.valueOf(markerData.longitude))
						.append(" (")
						.append(markerData.title)
						.append(")");
				String geo = geoBuilder.toString();
				Uri uri = Uri.parse(geo);
				intent = new Intent(android.content.Intent.ACTION_VIEW, uri);

				// Checked first because startActivity throws ActivityNotFoundException when no app
				// handles the intent.
				if (MapUtils.hasExternalHandler(this, intent)) {
					startActivity(intent);
				} else {
					OfflineNavigatorApplication.showToast(this,getString(R.string.str_google_maps_launch_error),true);
				}
				break;
			case R.id.buttonStreetView:
				MapUtils.openStreetView(this, markerData);
				break;

			default:
				break;
		}
	}

	@Override
	public void onYes(Bundle args) {
		String markerActivityClassName = MarkerActivityPortrait.class.getName();
		// The database row is deleted only when this screen was opened by MarkerActivityPortrait
		// and the item is saved. Result 3 is returned in every case.
		if (this.getCallingActivity().getClassName().equals(markerActivityClassName)) {
			if (markerData.saved) {
				// delete this location from saved
				DatabaseHolder.INSTANCE.helper.deleteLocation(markerData);
				OfflineNavigatorApplication.showToast(this,getString(R.string.location_deleted),true);
			}
		}
		setResultAndFinish(3, markerData);
	}

	/**
	 * Declining or cancelling the delete dialog leaves the item and this screen unchanged.
	 */
	@Override
	public void onNo(Bundle args) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 4) {
			// For search results, code 1 opens the map with "markerDataSearch" and code 2 opens
			// the compass. Any other non-cancelled code returns without acting. After launching,
			// this menu finishes so the new screen replaces it.
			if (resultCode != RESULT_CANCELED) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					PlaceInfo placeInfo = (PlaceInfo) extras.get("searchResult");
					if (placeInfo != null) {
						// Convert search result data to LocationItem and attach it.
						LocationItem location = placeInfo.toSavedLocation();
						Intent intent = null;
						if (resultCode == 1) {
							intent = new Intent(this, MapActivity.class);
							intent.putExtra("markerDataSearch", location);

						} else if (resultCode == 2) {
							intent = new Intent(this, CompassActivityPortrait.class);
							intent.putExtra("markerData", location);

						} else {
							return;
						}
						startActivity(intent);
						this.finish();
					}
				}
			}
		} else if (requestCode == 5) {
			// Only result code 5 from the edit screen counts as a completed edit. The returned
			// item replaces markerData and the title is redrawn.
			if (resultCode == 5) {
				// location successfully edited
				// Update LocationMenu parameters
				Bundle extras = data.getExtras();
				if (extras != null) {
					LocationItem location = (LocationItem) extras.get("markerData");
					if (location != null) {
						markerData = location;
						updateTitle(false, markerData);

						if (marker != null) {
							// The saved-marker icon is chosen by the edited item's marker index, so
							// the map marker shows the new icon without rebuilding the map.
							BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(MarkerOverlay.savedMarkerIcons[markerData.marker]);
							marker.setIcon(icon);
						}
					}
				}
			}
		} else {
			// Request codes other than 4 and 5, such as the compass's 0, are passed to the
			// superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	/**
	 * The result codes used here are 3 for delete and 5 for save, edit or back. The "markerData"
	 * extra is left out when data is null.
	 */
	public void setResultAndFinish(int resultCode, LocationItem data) {
		Intent intent = new Intent();

		// Store the LocationItem data in intent parameters
		if (data != null) {
			intent.putExtra("markerData", data);
		}

		// Set result and finish this activity
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back returns result 5 with the current markerData, so the caller also gets titles filled
		// in by geocoding.
		setResultAndFinish(5,markerData);

		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				// Up, unlike Back, returns RESULT_CANCELED with no data.
				setResult(RESULT_CANCELED, null);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		map = null;
		MapUtils.hideAdvertisement(adLayout, this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// save local reference to the map
		map = googleMap;
		// No marker is added without a map or without location data.
		if (map == null) {
			return;
		}
		if (markerData == null){
			return;
		}

		// The map type and the marker icon index both come from settings; the index selects an
		// entry of MarkerOverlay.myLocationIcons.
		map.setMapType(app.settingsHelper.mapType);

		// add our location marker
		Location location = LocationItem.toLocation(markerData);
		int markerIconId = app.settingsHelper.myLocationIcon;
		MarkerOptions options = new MarkerOptions();
		options.icon(BitmapDescriptorFactory.fromResource(MarkerOverlay.myLocationIcons[markerIconId]));
		options.position(new LatLng(location.getLatitude(), location.getLongitude()));
		// Anchoring at (0.5, 0.5) centers the icon on the point instead of resting its bottom edge
		// there.
		options.anchor(0.5f, 0.5f);
		marker = map.addMarker(options);

		// position the map on the location
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(markerData.latitude, markerData.longitude), 17f));

		// do not show Google map controls
		map.getUiSettings().setZoomControlsEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);
	}
}
