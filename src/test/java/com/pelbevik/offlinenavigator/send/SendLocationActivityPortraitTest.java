/*
 * Opens Send the way the location menu does: it builds LocationMenu with a LocationItem under
 * "markerData", clicks Send and builds SendLocationActivityPortrait from the intent that was
 * started. The first test checks the message body built from the place. It follows the app link in
 * that body through MainMenuTest.openLink back to a map marker, then switches to SMS. Finally it
 * sends through a chooser and tries an empty body. The second test opens Send with no place and
 * checks that nothing is sent.
 */
package com.pelbevik.offlinenavigator.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.Marker;
import com.pelbevik.offlinenavigator.LocationMenu;
import com.pelbevik.offlinenavigator.MainMenuTest;
import com.pelbevik.offlinenavigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.distance.UnitConverter;
import app.marker.LocationItem;

/** Send, as the location menu's Send button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SendLocationActivityPortraitTest {

    @Test
    public void buildsTheMessageAndSendsItThroughTheChooser() {
        LocationItem place = new LocationItem();
        // The title and address contain %, + and ', so the marker read back through the link shows
        // whether these characters survive the round trip.
        place.title = "Sale 50% off";
        place.address = "Tom+Anna's stall";
        place.latitude = 48.8584;
        place.longitude = 2.2945;
        Intent request = new Intent(RuntimeEnvironment.getApplication(), LocationMenu.class).putExtra("markerData", place);
        LocationMenu menu = Robolectric.buildActivity(LocationMenu.class, request).setup().get();
        menu.findViewById(R.id.buttonSend).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        SendLocationActivityPortrait activity = Robolectric.buildActivity(SendLocationActivityPortrait.class, start).setup().get();

        EditText body = activity.findViewById(R.id.editTextBody);
        String text = body.getText().toString();
        Location loc = LocationItem.toLocation(place);
        // The message starts with the title and address joined by ", ".
        assertTrue(text, text.contains("Sale 50% off, Tom+Anna's stall"));
        assertTrue(text, text.contains("48.8584, 2.2945"));
        // The expected DMS text uses the same UnitConverter calls with 6 as the second argument.
        assertTrue(text, text.contains(UnitConverter.toLatitudeDms(loc, 6) + ", " + UnitConverter.toLongitudeDms(loc, 6)));
        assertTrue(text, text.contains("Open in navOff: http://"));
        assertTrue(text, text.contains("Open in Google Maps: https://maps.google.com/maps?q=48.8584,2.2945"));
        // The app link, given to the launcher, puts the same place on the map.
        Marker back = MainMenuTest.openLink(Uri.parse(text.replaceAll("(?s).*(http://\\S+).*", "$1"))).markerManager.selectedMarker;
        // The marker opened from the link carries the title as its title and the address as its
        // snippet.
        assertEquals(place.title, back.getTitle());
        assertEquals(place.address, back.getSnippet());
        // A delta of 0 requires the coordinates to come back through the link exactly.
        assertEquals(place.latitude, back.getPosition().latitude, 0);
        assertEquals(place.longitude, back.getPosition().longitude, 0);

        // After switching to SMS, the body still holds the Google Maps query for the place.
        activity.findViewById(R.id.radioButtonSMS).performClick();
        assertTrue(body.getText().toString().contains("maps?q=48.8584,2.2945"));

        activity.findViewById(R.id.buttonSend).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser's title is "Share location: " followed by the place's title.
        assertEquals("Share location: Sale 50% off", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The wrapped ACTION_SEND intent carries exactly the body's current text.
        assertEquals(body.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        body.setText("");
        activity.findViewById(R.id.buttonSend).performClick();
        // With an empty body nothing is started, and a toast asks for a message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Please enter a message body", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
    }

    @Test
    public void opensWithoutAPlaceAndSendsNothing() {
        // Built without an intent, so the menu has no "markerData". Send still opens the send
        // screen, but its own Send button then starts nothing.
        LocationMenu menu = Robolectric.buildActivity(LocationMenu.class).setup().get();
        menu.findViewById(R.id.buttonSend).performClick();
        Intent start = shadowOf(menu).getNextStartedActivity();
        SendLocationActivityPortrait activity = Robolectric.buildActivity(SendLocationActivityPortrait.class, start).setup().get();
        activity.findViewById(R.id.buttonSend).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
