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

import com.pelbevik.offlinenavigator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.distance.UnitConverter;
import app.marker.LocationItem;

/** Job 15: Send, as the location menu's Send button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SendLocationActivityPortraitTest {

    @Test
    public void buildsTheMessageAndSendsItThroughTheChooser() {
        LocationItem place = new LocationItem();
        place.title = "Eiffel Tower";
        place.address = "Champ de Mars, Paris";
        place.latitude = 48.8584;
        place.longitude = 2.2945;
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SendLocationActivityPortrait.class);
        start.putExtra("markerData", place);
        SendLocationActivityPortrait activity = Robolectric.buildActivity(SendLocationActivityPortrait.class, start).setup().get();

        EditText body = activity.findViewById(R.id.editTextBody);
        String text = body.getText().toString();
        Location loc = LocationItem.toLocation(place);
        assertTrue(text, text.contains("Eiffel Tower, Champ de Mars, Paris"));
        assertTrue(text, text.contains("48.8584, 2.2945"));
        assertTrue(text, text.contains(UnitConverter.toLatitudeDms(loc, 6) + ", " + UnitConverter.toLongitudeDms(loc, 6)));
        assertTrue(text, text.contains("https://maps.google.com/maps?q=48.8584,2.2945"));
        Uri link = Uri.parse(text.replaceAll("(?s).*(http://\\S+).*", "$1"));
        assertEquals("mapshare.example", link.getHost());
        assertEquals("48.8584,2.2945", link.getQueryParameter("coords"));
        assertEquals("Eiffel Tower", link.getQueryParameter("lname"));
        assertEquals("Champ de Mars, Paris", link.getQueryParameter("llocation"));

        activity.findViewById(R.id.radioButtonSMS).performClick();
        assertTrue(body.getText().toString().contains("maps?q=48.8584,2.2945"));

        activity.findViewById(R.id.buttonSend).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(body.getText().toString(), send.getStringExtra(Intent.EXTRA_TEXT));

        body.setText("");
        activity.findViewById(R.id.buttonSend).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Please enter a message body", ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
    }
}
