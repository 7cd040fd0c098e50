/*
 * Drives the tabbed search screen. Tab 0 lists Google results, tab 1 lists places near a location,
 * and tab 2 lists Yelp businesses. Before each test, openSearchAtTheHarbour sets the application's
 * last location and builds the activity. The helpers are then used in order: page switches the tab
 * and returns the fragment's content view, search types a query and polls until results arrive,
 * and choose taps a result row and then a row of the context menu dialog. Geocoding runs through
 * the StandInGeocoder shadow named in @Config.
 */
package com.pelbevik.offlinenavigator.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.marker.LocationItem;
import app.search.PlaceInfo;
import app.search.SearchFragment;
import places.model.PlaceItem;
import webstub.StandInGeocoder;
import webstub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInGeocoder.class)
public class TabbedSearchActivityPortraitTest {
    TabbedSearchActivityPortrait activity;

    @Before
    public void openSearchAtTheHarbour() {
        WebStandIn.start();
        Location here = new Location("gps");
        here.setLatitude(60.3960);
        here.setLongitude(5.3240);
        ((OfflineNavigatorApplication) RuntimeEnvironment.getApplication()).lastLocation = here;
        activity = open(new Intent());
    }

    static TabbedSearchActivityPortrait open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), TabbedSearchActivityPortrait.class);
        return Robolectric.buildActivity(TabbedSearchActivityPortrait.class, intent).setup().get();
    }

    @After
    public void runTasksAgain() {
        // The last test replaces the AsyncTask executor; resetting after every test lets later
        // tests run their tasks normally again.
        ShadowPausedAsyncTask.reset();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 20 ms apart (about 10 s), idling the main looper each round so
        // posted results reach the views. The final assertTrue fails the test if the condition
        // never became true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    View page(int tab) {
        activity.tabHost.setCurrentTab(tab);
        // Idling after the tab switch lets the fragment's views be created before contentView is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The page comes from the pager adapter's getItem(tab), cast to SearchFragment; its
        // contentView holds the search field, button and result list.
        return ((SearchFragment) activity.pagerAdapter.getItem(tab)).contentView;
    }

    ListView search(int tab, String what) throws InterruptedException {
        View page = page(tab);
        ((TextView) page.findViewById(R.id.et_google_search)).setText(what);
        page.findViewById(R.id.buttonSearch).performClick();
        ListView list = page.findViewById(R.id.lv_results);
        // Results arrive after the click rather than during it, so search waits until the adapter
        // has at least one row.
        await(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    View row(ListView list, int position) {
        // Passing no recycled view makes the adapter build a fresh row, so the checks see what it
        // draws for that position.
        return list.getAdapter().getView(position, null, list);
    }

    DialogFragment dialog(String tag) throws InterruptedException {
        // The dialog fragment is added by tag after the click has been handled, so it is polled
        // for rather than looked up once.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a row of the results, then the given row of the menu that opens for it. */
    void choose(ListView list, int position, int menuRow) throws InterruptedException {
        // The position is passed both as the position and as the row id.
        list.performItemClick(row(list, position), position, position);
        ListView menu = dialog("SearchContextMenuDialogFragment").getDialog().findViewById(R.id.lv_location_context_menu);
        // Menu rows are addressed by index; the tests use 1 to show the place on the map and 2 for
        // more information.
        menu.performItemClick(menu.getAdapter().getView(menuRow, null, menu), menuRow, menuRow);
    }

    @Test
    public void googleTabListsPredictionsAndShowOnMapReturnsThePlace() throws InterruptedException {
        ListView list = search(0, "Bryggen Coffee");
        assertEquals("Bryggen Coffee House", text(row(list, 0), R.id.tv_google_search_item_first_line));
        assertEquals("Bryggen 15, Bergen, Norway", text(row(list, 0), R.id.tv_google_search_item_second_line));

        choose(list, 0, 1);
        // Show on map finishes the activity, with result code 1 and a PlaceInfo under
        // "searchResult".
        await(activity::isFinishing);
        assertEquals(1, shadowOf(activity).getResultCode());
        PlaceInfo place = shadowOf(activity).getResultIntent().getParcelableExtra("searchResult");
        assertEquals("Bryggen Coffee House", place.name);
        assertEquals(60.3975, place.latitude, 1e-6);
        assertEquals(5.3235, place.longitude, 1e-6);
    }

    @Test
    public void placesTabFindsPlacesNearTheCurrentLocationAndMoreInfoOpensDetails() throws InterruptedException {
        ListView list = search(1, "coffee");
        assertEquals(1, list.getAdapter().getCount());
        View row = row(list, 0);
        assertEquals("Bryggen Coffee House", text(row, R.id.textViewAddressLine1));
        assertEquals("Bryggen 15, Bergen", text(row, R.id.textViewAddressLine2));
        assertEquals(4.5f, ((RatingBar) row.findViewById(R.id.ratingBarGooglePlacesReview)).getRating(), 0.01f);
        // The distance is shown in metres from the last location set in openSearchAtTheHarbour.
        assertEquals("169 m", text(row, R.id.textViewDistance));

        choose(list, 0, 2);
        // More info starts SearchDetailActivityPortrait with the PlaceItem under "googlePlace",
        // whose details already hold the phone number and two reviews.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchDetailActivityPortrait.class.getName(), details.getComponent().getClassName());
        PlaceItem place = details.getParcelableExtra("googlePlace");
        assertEquals("55 30 10 01", place.details.phone);
        assertEquals(2, place.details.reviews.size());
    }

    @Test
    public void yelpTabSearchedNearAPlaceListsBusinessesNearTheCurrentLocationWhenChosen() throws InterruptedException {
        LocationItem voss = new LocationItem();
        voss.setTitle("Voss");
        voss.setLatitude(60.629);
        voss.setLongitude(6.414);
        // Reopening with "markerDataSearchNear" fills the Yelp tab's near field with the place's
        // title.
        activity = open(new Intent().putExtra("markerDataSearchNear", voss));
        TextView near = page(2).findViewById(R.id.et_near);
        assertEquals("Voss", near.getText().toString());
        // Setting the near field back to the current-location text makes the search use the
        // harbour location, not Voss.
        near.setText(R.string.current_location);
        ListView list = search(2, "pizza");
        View row = row(list, 0);
        assertEquals("Harbour Pizza", text(row, R.id.textViewAddressLine1));
        assertEquals("Strandkaien 2, 5013 Bergen, Norway", text(row, R.id.textViewAddressLine2));
        assertEquals("+47 55 30 10 03", text(row, R.id.textViewTelNo));
        assertEquals("229 m", text(row, R.id.textViewDistance));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookupAndKeepsTheTab() throws InterruptedException {
        ListView list = search(0, "Harbour Pizza");
        List<Runnable> held = new ArrayList<>();
        // From here on, AsyncTasks are only collected in held, so the lookup started by choose
        // cannot finish before the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        choose(list, 0, 1);
        dialog("ProgressDialogFragment").getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held tasks run only after the cancel has been handled; the activity must still not
        // finish, which shows the cancel kept the lookup's result from taking effect.
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }
}
