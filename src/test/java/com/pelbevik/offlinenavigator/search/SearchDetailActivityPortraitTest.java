/*
 * Opens the search detail screen directly with a place fetched through the same client calls the
 * app makes, and checks what the screen shows. One test uses a Yelp Business from the Yelp Fusion
 * client; the other uses a Google PlaceItem from a places search whose details come from a second
 * call. The Yelp test also taps the photo and checks that a dialog opens.
 */
package com.pelbevik.offlinenavigator.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yelp.fusion.client.connection.YelpFusionApiFactory;
import com.yelp.fusion.client.models.Business;
import com.pelbevik.offlinenavigator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import places.PlacesApi;
import places.model.PlaceItem;
import webstub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchDetailActivityPortraitTest {

    @Before
    public void startWeb() {
        // Started before each test, because both tests call the web clients themselves before the
        // screen is opened.
        WebStandIn.start();
    }

    static Intent details() {
        return new Intent(RuntimeEnvironment.getApplication(), SearchDetailActivityPortrait.class);
    }

    static SearchDetailActivityPortrait open(Intent intent) {
        return Robolectric.buildActivity(SearchDetailActivityPortrait.class, intent).setup().get();
    }

    @Test
    public void yelpBusinessShowsItsReviewsAndOpensItsPhotos() throws Exception {
        // The parsed body of the executed call is what the screen receives under the
        // "yelpBusiness" extra.
        Business business = new YelpFusionApiFactory().createAPI("key")
                .getBusiness("bryggen-coffee-house-bergen").execute().body();
        SearchDetailActivityPortrait activity = open(details().putExtra("yelpBusiness", business));
        TextView snippet = activity.findViewById(R.id.textViewReviewSnippet);
        // The reviews fill in after the screen opens, so the test polls with the search test's
        // await until the snippet has text. The two reviews appear quoted and separated by a blank
        // line.
        TabbedSearchActivityPortraitTest.await(() -> snippet.getText().length() > 0);
        assertEquals("\"Strong coffee and a view of the wharf.\"\n\n\"Cosy, but busy at noon.\"", snippet.getText().toString());
        assertEquals("128 reviews", TabbedSearchActivityPortraitTest.text(activity.getWindow().getDecorView(), R.id.textViewNumberOfReviews));

        activity.findViewById(R.id.imageViewPhoto).performClick();
        // The photo click shows its dialog through the main looper, so the looper is idled before
        // ShadowDialog is asked for the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void googlePlaceShowsItsPhoneAndReviews() throws Exception {
        PlacesApi api = new PlacesApi("key");
        // The search uses an empty first argument, "bakery", 5000 and the harbour coordinates;
        // only the first result is used.
        PlaceItem place = api.searchPlaces("", "bakery", 5000, 60.396, 5.324).results.get(0);
        // The screen reads the phone number and reviews from place.details, so the details are
        // copied onto the search result before it is passed as "googlePlace".
        place.details = api.getPlaceDetails(place.placeId).details;
        SearchDetailActivityPortrait activity = open(details().putExtra("googlePlace", place));
        View screen = activity.getWindow().getDecorView();
        // The place's name is shown on the first address line.
        assertEquals("Old Town Bakery", TabbedSearchActivityPortraitTest.text(screen, R.id.textViewAddressLine1));
        assertEquals("55 30 10 05", TabbedSearchActivityPortraitTest.text(screen, R.id.textViewTelNo));
        LinearLayout reviews = activity.findViewById(R.id.layoutGooglePlacesReviewHolderLayout);
        // The holder layout gets one child view per review, here 2.
        assertEquals(2, reviews.getChildCount());
        assertEquals("\"Cinnamon buns straight from the oven.\"", TabbedSearchActivityPortraitTest.text(reviews.getChildAt(0), R.id.textViewGooglePlacesReview));
    }
}
