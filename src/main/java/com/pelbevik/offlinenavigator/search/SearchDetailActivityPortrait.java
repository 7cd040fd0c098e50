/*
 * Shows one search result, either a Yelp business or a Google place read from the intent extras,
 * with its details and a map marker at its position. onCreate fills the views from whichever extra
 * is present, and uses the Yelp business when both are set. It also adds a map fragment whose
 * getMapAsync callback, onMapReady, places the marker. For a Yelp business the window stops taking
 * touches while BusinessLoadTask fetches the full business and its reviews off the main thread.
 * The task's onPostExecute then calls onSelected, which stores the photo URLs, fills the review
 * snippet, hides the progress frame and allows touches again; Google place data is shown entirely
 * in onCreate.
 */
package com.pelbevik.offlinenavigator.search;

import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yelp.fusion.client.models.Business;
import com.yelp.fusion.client.models.Review;
import com.yelp.fusion.client.models.Reviews;

import app.core.ClickableMapFragment;
import app.base.PortraitAppCompatActivity;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.map.overlay.MarkerOverlay;
import app.search.PlaceInfo;
import app.search.PlaceSelectionListener;
import app.search.SearchActivityHolder;
import app.distance.UnitConverter;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import com.yelp.fusion.client.connection.YelpFusionApiFactory;
import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.StfalconImageViewer;

import places.model.PlaceDetails;
import places.model.PlaceItem;
import places.model.PlaceReview;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Shows the details of a Yelp business or a Google place search result
 * together with a small map of its location.
 */
public class SearchDetailActivityPortrait extends PortraitAppCompatActivity implements
		OnMapReadyCallback, PlaceSelectionListener {

	// Store the photos for selection
	public ArrayList<String> photoUrls;

	// fields
	public TextView addressLine1View;
	public TextView addressLine2View;
	public TextView distanceView;
	public TextView telView;
	public ImageView ratingImage;
	public ImageButton photoButton;
	public TextView reviewCountView;
	public TextView urlView;
	public TextView reviewSnippetView;
	public LinearLayout reviewSnippetLayout;
	/**
	 * Progress frame hidden by onSelected for Yelp results and at the end of the Google branch of
	 * onCreate.
	 */
	public FrameLayout headerProgress;

	// Data
	public Business yelpBusiness = null;
	/**
	 * Read only when yelpBusiness is null; both come from the intent extras.
	 */
	public PlaceItem googlePlace;

	// Google Maps
	public GoogleMap map = null;
	/**
	 * Created and added in onCreate only when Play Services report success; otherwise it stays
	 * null and no map is requested.
	 */
	public ClickableMapFragment mapFragment = null;

	/*
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.yelp_detail_layout);
		
		// Any result other than SUCCESS shows the Play Services error dialog instead of creating
		// the map, so the rest of the screen still fills in but without a map.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());

		// Showing status
		if (status != ConnectionResult.SUCCESS) {

			// Google Play Services are not available
			int requestCode = 0;
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
			dialog.show();

		} else {

			// Initializing mapFragment
			if (mapFragment == null) {
				mapFragment = new ClickableMapFragment();

				// begin transaction for live maps
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

				// Committed with a back-stack entry, which the back-key handling in onKeyDown
				// bypasses by finishing the activity.
				ft.add(R.id.map, mapFragment);
				ft.addToBackStack(null);
				ft.commit();
			}

			// getMapAsync must be called on the main thread.
			mapFragment.getMapAsync(this);

		}

		headerProgress = (FrameLayout) findViewById(R.id.linlaHeaderProgress);
		reviewSnippetLayout = (LinearLayout) findViewById(R.id.layoutReviewSnippet);

		// Get SearchResult object from the bundle
		Bundle extras = getIntent().getExtras();
		// Without extras both data fields stay null and neither branch below runs, leaving only
		// the toolbar set up.
		if (extras != null) {
			yelpBusiness = (Business) extras.getSerializable("yelpBusiness");
			googlePlace = (PlaceItem) extras.get("googlePlace");
		}

		addressLine1View = (TextView) this.findViewById(R.id.textViewAddressLine1);
		addressLine2View = (TextView) this.findViewById(R.id.textViewAddressLine2);
		distanceView = (TextView) this.findViewById(R.id.textViewDistance);
		telView = (TextView) this.findViewById(R.id.textViewTelNo);
		ratingImage = (ImageView) this.findViewById(R.id.imageViewRating);
		ratingImage.setVisibility(View.VISIBLE);
		photoButton = (ImageButton) this.findViewById(R.id.imageViewPhoto);
		ratingImage.setVisibility(View.VISIBLE);
		reviewCountView = (TextView) findViewById(R.id.textViewNumberOfReviews);
		reviewCountView.setVisibility(View.VISIBLE);
		urlView = (TextView) this.findViewById(R.id.textViewURL);
		reviewSnippetView = (TextView) this.findViewById(R.id.textViewReviewSnippet);

		// photoUrls is filled only by onSelected, and touches are blocked until it runs, so the
		// toast shows when Yelp returned no photo list or an empty one.
		photoButton.setOnClickListener((View view) -> {
			// Only open the image viewer if we have photos
			if (photoUrls != null && photoUrls.size() > 0) {

				SearchActivityHolder imageLoader = new SearchActivityHolder(SearchDetailActivityPortrait.this);
				new StfalconImageViewer.Builder<String>(SearchDetailActivityPortrait.this, photoUrls, imageLoader).show();
			} else {
				OfflineNavigatorApplication.showToast(SearchDetailActivityPortrait.this,
						"No photos available to view", true);
			}
		});

		// FLAG_NOT_TOUCHABLE stays set until onSelected clears it, which happens after
		// BusinessLoadTask completes whether or not its requests succeeded.
		if (yelpBusiness != null) {

			// Block touches until the Yelp details have loaded
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			setTitle(new StringBuilder().append(getString(R.string.app_name))
					.append(" : ").append(yelpBusiness.getName()).toString());

			PlaceInfo place = new PlaceInfo(yelpBusiness);

			// Now populate the fields
			addressLine1View.setText(place.name);
			addressLine2View.setText(place.displayAddress);

			OfflineNavigatorApplication application = (OfflineNavigatorApplication) getApplication();
			// Converts the Yelp distance into the user's chosen unit; its label and subtitle are
			// appended to the prefix string.
			UnitPreferences distance = UnitConverter.convert(this, application.settingsHelper.distanceUnit,
					yelpBusiness.getDistance(), ScaleMode.Default);

			distanceView.setText(getString(R.string.yelp_details_distance) + distance.label
					+ distance.subtitle);
			telView.setText(yelpBusiness.getDisplayPhone());

			int ratingImageRes = R.drawable.stars_0;

			// The integer part picks the star count, and an exact .5 remainder picks the half-star
			// image. For example, 3.5 gives realRating 3 and containsHalf true, so stars_3_5,
			// while 4.2 gives stars_4. Integer parts not listed, such as 0, keep stars_0.
			int realRating = (int) yelpBusiness.getRating();
			boolean containsHalf = (yelpBusiness.getRating() - realRating) == 0.5;

			switch (realRating) {
			    case -1:
				    ratingImageRes = 0;
				    break;
			    case 1:
				    ratingImageRes = containsHalf?R.drawable.stars_1_5:R.drawable.stars_1;
					break;
				case 2:
					ratingImageRes = containsHalf?R.drawable.stars_2_5:R.drawable.stars_2;
					break;
				case 3:
					ratingImageRes = containsHalf?R.drawable.stars_3_5:R.drawable.stars_3;
					break;
				case 4:
					ratingImageRes = containsHalf?R.drawable.stars_4_5:R.drawable.stars_4;
					break;
				case 5:
					ratingImageRes = R.drawable.stars_5;
					break;
			}

			// The task runs both Yelp requests in the background and reports back through
			// params.listener, which is this activity's onSelected.
			BusinessLoadTask.BusinessLoadParams params = new BusinessLoadTask.BusinessLoadParams();
			params.businessId = yelpBusiness.getId();
			params.context = SearchDetailActivityPortrait.this;
			params.listener = SearchDetailActivityPortrait.this;
			new BusinessLoadTask().execute(new BusinessLoadTask.BusinessLoadParams[]{params});

			ratingImage.setImageDrawable(getResources().getDrawable(ratingImageRes));

			// Populate number of reviews

			String textValue = String.format(getString(yelpBusiness.getReviewCount() == 1 ? R.string.str_yelp_one_review : R.string.str_yelp_non_or_more_than_one_reviews),
					yelpBusiness.getReviewCount());
			reviewCountView.setText(textValue);

			// Load image if available
			if (TextUtils.isEmpty(yelpBusiness.getImageUrl())) {
				// Hide photo button
				photoButton.setVisibility(View.GONE);

			} else {
				// Loads the main business image asynchronously into the photo button; the full
				// photo list arrives later through onSelected.
				Picasso.get().load(yelpBusiness.getImageUrl())
						.into(photoButton, null);
			}

			// Load extra url
			if (yelpBusiness.getUrl() != null
					&& !TextUtils.isEmpty(yelpBusiness.getUrl().toString())) {
				urlView.setText(yelpBusiness.getUrl().toString());
				Linkify.addLinks(urlView,
						android.text.util.Linkify.WEB_URLS);
			} else {
				// Hide
				urlView.setVisibility(View.GONE);
			}

		} else if(googlePlace != null){

			// Set the title
			setTitle(new StringBuilder().append(getString(R.string.app_name))
					.append(" : ").append(googlePlace.name).toString());

			// Google places use this RatingBar in place of the Yelp star image, which is hidden
			// just below along with the Yelp logo, separator, photo button and snippet area.
			RatingBar googleRatingBar = (RatingBar) findViewById(R.id.ratingBarGooglePlaces);

			ratingImage.setVisibility(View.GONE);
			photoButton.setVisibility(View.GONE);
			reviewSnippetLayout.setVisibility(View.GONE);
			((ImageView) this.findViewById(R.id.imageViewYelpImage)).setVisibility(View.GONE);
			findViewById(R.id.imageViewYelpImageSeperator).setVisibility(View.GONE);

			// Now populate the fields
			addressLine1View.setText(googlePlace.name);
			addressLine2View.setText(googlePlace.address);
			distanceView.setVisibility(View.GONE);

			PlaceDetails details = googlePlace.details;
			if (!TextUtils.isEmpty(details.phone)) {
				telView.setText(details.phone);
			} else {
				// Hide
				telView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(details.website)) {
				urlView.setText(details.website);
				Linkify.addLinks(urlView,
						android.text.util.Linkify.WEB_URLS);
			} else {
				// Hide
				urlView.setVisibility(View.GONE);
			}

			// The count drives both the singular/plural text and whether the review list is built;
			// with no reviews the plural string is formatted with 0.
			boolean hasReviews = false;
			int count = 0;
			if (details.reviews.size() > 0) {
				hasReviews = true;
				count = details.reviews.size();
			}

			String countText = String.format(getString(count == 1 ? R.string.str_yelp_one_review : R.string.str_yelp_non_or_more_than_one_reviews),
					count);

			googleRatingBar.setVisibility(View.VISIBLE);
			googleRatingBar.setRating((float) googlePlace.rating);
			reviewCountView.setText(countText);

			// Okay, we have some reviews
			if (hasReviews) {
				// Each review row is inserted at an increasing index, so the rows keep the order
				// of details.reviews and come before any children the layout already had.
				LinearLayout parentLayout = (LinearLayout) findViewById(R.id.layoutGooglePlacesReviewHolderLayout);
				parentLayout.setVisibility(View.VISIBLE);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				int index = 0;

				for (PlaceReview review : details.reviews) {
					View reviewLayout = inflater.inflate(
							R.layout.google_places_review_layout, null, false);
					TextView name = (TextView) reviewLayout
							.findViewById(R.id.textViewReviewGooglePlacesAuthor);
					TextView reviewText = (TextView) reviewLayout
							.findViewById(R.id.textViewGooglePlacesReview);
					TextView reviewTime = (TextView) reviewLayout
							.findViewById(R.id.textViewReviewGooglePlacesTime);
					RatingBar reviewRating = (RatingBar) reviewLayout
							.findViewById(R.id.ratingBarGooglePlacesReview);

					// Set time
					if (review.time != -1) {
						// multiply by 1000 to convert seconds to ms
						Date timestamp = new Date(review.time * 1000L);
						String timeString = DateFormat.getDateTimeInstance(
								DateFormat.LONG, DateFormat.MEDIUM, Locale.getDefault())
								.format(timestamp);
						reviewTime.setText(timeString);
					} else {
						// A time of -1 means none was supplied, so only this row's time view is
						// hidden.
						reviewTime.setVisibility(View.GONE);
					}

					// Set author
					name.setText(review.author);

					// set review text
					reviewText.setText("\"" + review.text + "\"");

					// set rating
					reviewRating.setRating(review.rating);
					reviewLayout.setVisibility(View.VISIBLE);
					parentLayout.addView(reviewLayout, index);
					++index;
				}
			}

			// Hide the progress bar
			headerProgress.setVisibility(View.GONE);
		}

		// The toolbar is optional in the layout; its up button is handled in
		// onOptionsItemSelected.
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolBar);
		if (toolBar != null) {
			super.setSupportActionBar(toolBar);
			super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			super.getSupportActionBar().setHomeButtonEnabled(true);
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The marker uses whichever data onCreate read, with the Yelp business taking priority
		// over the Google place.
		map = googleMap;
		
		if (map != null) {
			// If neither data field is set, the Location keeps its initial coordinates and the
			// marker is placed there.
			Location l = new Location("Search result");
			if (yelpBusiness != null) {
				l.setLatitude(yelpBusiness.getCoordinates().getLatitude());
				l.setLongitude(yelpBusiness.getCoordinates().getLongitude());
			} else if(googlePlace != null){
				l.setLatitude(googlePlace.latitude);
				l.setLongitude(googlePlace.longitude);
			}

			// Set Map Type
			map.setMapType(app.settingsHelper.mapType);

			// The settings value indexes MarkerOverlay.myLocationIcons, so it must be a valid
			// index into that array.
			int markerIcon = app.settingsHelper.myLocationIcon;

			// Set the icon for the map overlay
			MarkerOptions newMarkOption = new MarkerOptions();
			newMarkOption.icon(BitmapDescriptorFactory
					.fromResource(MarkerOverlay.myLocationIcons[markerIcon].intValue()));

			newMarkOption.position(new LatLng(l.getLatitude(), l.getLongitude()));
			// Anchor 0.5, 0.5 centres the icon on the position instead of standing its bottom edge
			// on it.
			newMarkOption.anchor(0.5f, 0.5f);

			map.addMarker(newMarkOption);

			// Moves without animation straight to zoom 17 around the result.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()), 17.0f));

			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMapToolbarEnabled(false);
		}

	}

	/**
	 * Raw AsyncTask: its params and result are plain Objects, so doInBackground casts to
	 * BusinessLoadParams[] and uses only element 0, and onPostExecute casts back. The same params
	 * object carries the inputs in and, once filled, the results out to the listener.
	 */
	public static class BusinessLoadTask extends AsyncTask {

		/**
		 * businessId, context (used for the API key string) and listener are inputs; business and
		 * reviews are outputs written by doInBackground and left null when a request fails.
		 */
		public static class BusinessLoadParams {
			public String businessId;
			public Reviews reviews;
			public Business business;
			public Context context;
			public PlaceSelectionListener listener;
		}

		@Override
		public Object doInBackground(Object[] params) {
			BusinessLoadParams[] loadParams = (BusinessLoadParams[])params;
			try {
				// Each request has its own try, so an IOException in the business call still lets
				// the reviews call run. Retrofit's body() is null for a non-success HTTP response,
				// so business can also end up null without an exception.
				Call<Business> call = new YelpFusionApiFactory().createAPI(loadParams[0]
						.context
						.getString(R.string.str_yelp_yelp_api_key))
						.getBusiness(loadParams[0].businessId);
				loadParams[0].business = call.execute().body();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				Call<Reviews> reviewCall = new YelpFusionApiFactory().createAPI(loadParams[0]
						.context
						.getString(R.string.str_yelp_yelp_api_key))
						.getBusinessReviews(loadParams[0].businessId, null);
				Response<Reviews> response = reviewCall.execute();
				loadParams[0].reviews = response.body();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return loadParams[0];
		}

		@Override
		public void onPostExecute(Object o) {
			// Runs on the main thread, so the listener may update views directly.
			BusinessLoadParams result = (BusinessLoadParams)o;
			super.onPostExecute(result);

			result.listener.onSelected(result);
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
		}
	}

	@Override
	public void onSelected(BusinessLoadTask.BusinessLoadParams result) {
		// Okay. Yelp has loaded
		// Check images
		Business business = result.business;
		// A null business or photo list leaves photoUrls unchanged, so the photo button keeps
		// showing the toast.
		if (business != null && business.getPhotos() != null) {
			photoUrls = result.business.getPhotos();
		}

		// Load reviews
		Reviews reviews = result.reviews;
		// When reviews are missing the snippet view keeps its layout text; the progress frame and
		// touch blocking below are cleared either way.
		if (reviews != null && reviews.getReviews() != null) {
			// CHeck if reviews exist and create a string out of
			// it...
			StringBuilder snippetText = new StringBuilder();
			// Each review is quoted, and reviews are separated by a blank line: texts A and B
			// become "A", two newlines, then "B". An empty list sets the snippet to an empty
			// string.
			for (Review r : result.reviews.getReviews()) {

				if (snippetText.length() > 0) {
					snippetText.append("\n\n");
				}
				snippetText.append("\"");
				snippetText.append(r.getText());
				snippetText.append("\"");
			}
			reviewSnippetView.setText(snippetText.toString());
		}

		// Hide the progress bar
		headerProgress.setVisibility(View.GONE);

		// Allow touches again
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		map = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Consuming back here finishes at once; default back handling would first pop the map
			// fragment's back-stack entry.
			map = null;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up from the toolbar returns RESULT_CANCELED with no data to the caller.
				setResult(RESULT_CANCELED, null);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
