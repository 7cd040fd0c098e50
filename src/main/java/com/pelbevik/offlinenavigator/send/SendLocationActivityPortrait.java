/*
 * Shows a location, received as the "markerData" intent extra, as an editable message and hands it
 * to the system share chooser. onCreate builds two versions of the text from the item's title,
 * address and coordinates: shareText for email and the social targets, and smsText for SMS. The
 * radio buttons call setShareTarget, which shows or hides the body and loads the matching text. A
 * TextWatcher writes every edit back into the field that belongs to currentTarget, so the SMS and
 * non-SMS versions each keep their own edits. The Send button packs the current body into an
 * ACTION_SEND intent, and the lifecycle methods pause, resume and hide the advertisement layout
 * through MapUtils.
 */
package com.pelbevik.offlinenavigator.send;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.ExitHelper;
import app.base.PortraitAppCompatActivity;
import app.distance.MapUtils;
import app.marker.LocationItem;
import app.distance.UnitConverter;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import java.net.URLEncoder;

public class SendLocationActivityPortrait extends PortraitAppCompatActivity implements View.OnClickListener
{
	/**
	 * Item passed in by the caller; stays null without extras, and then no message is built.
	 */
	public LocationItem													markerData			=	null;

	public LinearLayout													advertisementLayout	=	null;

	/**
	 * Message for Email, Facebook and Twitter; built in onCreate, then replaced by the user's
	 * edits while a non-SMS target is selected.
	 */
	public String														shareText			=	null;

	/**
	 * Message used while SMS is selected, kept up to date by the same TextWatcher.
	 */
	public String														smsText				=	null;

	public EditText														bodyEditText;

	public TextView														bodyView;

	public Button														sendButton;

	/**
	 * Starts as Email to match the radio button checked in onCreate.
	 */
	public SendLocationActivityPortrait.ShareTarget	currentTarget		=	ShareTarget.Email;

	public enum ShareTarget
	{
		Unknown,
		SMS,
		Email,
		FaceBook,
		Twitter
	}

	public final void setShareTarget(final SendLocationActivityPortrait.ShareTarget target)
	{
		// Assigned before any setText below, because setText fires the TextWatcher, which reads
		// currentTarget to choose the field to store into; with the old target still set,
		// switching from SMS to Email would copy shareText into smsText.
		currentTarget = target;
		
		// Unknown leaves the body views as they are
		switch (currentTarget)
		{
		case FaceBook:
		case Twitter:
			// The body is hidden but still holds shareText, which Send reads.
			bodyView.setVisibility(View.GONE);
			bodyEditText.setVisibility(View.GONE);
			break;
		case Email:
			bodyView.setVisibility(View.VISIBLE);
			bodyEditText.setVisibility(View.VISIBLE);
			bodyEditText.setText(shareText);
			break;
		case SMS:
			bodyView.setVisibility(View.VISIBLE);
			bodyEditText.setVisibility(View.VISIBLE);
			bodyEditText.setText(smsText);
			break;
		}

		// Also runs for Unknown, which the switch passes over, so that target gets shareText; for
		// the other targets it sets the same text again.
		bodyEditText.setText(currentTarget == ShareTarget.SMS ? smsText : shareText);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.send_location_activity);

		advertisementLayout = (LinearLayout) findViewById(R.id.advertisementLayout);

		MapUtils.hideAdvertisementOnUiThread(this, advertisementLayout, null);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.current_location_toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		final Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Null when the key is absent; the cast throws ClassCastException if the extra holds
			// another type.
			markerData = (LocationItem) extras.get("markerData");
		}

		final RadioButton radioButtonFaceBook = (RadioButton) findViewById(R.id.radioButtonFacebook);
		final RadioButton radioButtonSMS = (RadioButton) findViewById(R.id.radioButtonSMS);
		final RadioButton radioButtonEmail = (RadioButton) findViewById(R.id.radioButtonEmail);
		final RadioButton radioButtonTwitter = (RadioButton) findViewById(R.id.radioButtonTwitter);

		bodyView = (TextView) findViewById(R.id.textViewBody);
		bodyEditText = (EditText) findViewById(R.id.editTextBody);

		radioButtonFaceBook.setOnClickListener(this);
		radioButtonSMS.setOnClickListener(this);
		radioButtonEmail.setOnClickListener(this);
		radioButtonTwitter.setOnClickListener(this);

		// setChecked does not run the click listener, so the starting target comes from
		// currentTarget's default and, when a marker exists, from setShareTarget at the end of
		// onCreate.
		radioButtonEmail.setChecked(true);

		sendButton = (Button) findViewById(R.id.buttonSend);
		sendButton.setOnClickListener(this);

		bodyEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void beforeTextChanged(final CharSequence s, final int start,
						final int count, final int after)
				{
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start,
						final int before, final int count)
				{
				}

				@Override
				public void afterTextChanged(final Editable s)
				{
					if (currentTarget == ShareTarget.SMS)
					{
						smsText = s.toString();
					}
					else
					{
						shareText = s.toString();
					}
				}
			});

		// Without a marker there is no message to build, and Send does nothing.
		if (markerData == null)
		{
			return;
		}

		String title = null, address = null;

		try
		{
			// Title and address are URL-encoded because they become parameter values in the link
			// built below; with UTF-8 a space becomes '+', so "Oslo S" is sent as "Oslo+S". A null
			// title and a null or empty address both become empty strings.
			title = markerData.title == null ? "" : URLEncoder.encode(markerData.title, "UTF-8");

			if (!TextUtils.isEmpty(markerData.address))
			{
				address = URLEncoder.encode(markerData.address, "UTF-8");
			}
			else
			{
				address = "";
			}
		}
		catch (final Exception ex)
		{
			// If encoding throws, address falls back to empty while title keeps whatever was
			// assigned before the failure.
			address = "";
		}

		final String latitudeString = String.valueOf(markerData.latitude);
		final String longitudeString = String.valueOf(markerData.longitude);

		String gpsText = getString(R.string.str_send_location_sms_text_youve_been_sent_body) + "\n\n";

		final String name = markerData.title;
		final String location = markerData.address;
		String bothNameAddress = "";

		final StringBuilder st = new StringBuilder();

		// Joins the unencoded title and address, adding ", " only when text already precedes the
		// address: "Home" and "Main St" give "Home, Main St", a null or empty title gives "Main
		// St", and both null give an empty line.
		if (name != null)
		{
			st.append(name);
		}
		if (location != null)
		{
			if (st.toString().length() > 0)
			{
				st.append(", ");
			}
			st.append(location);
		}

		bothNameAddress = st.toString();

		gpsText += bothNameAddress + "\n\n";

		final String format = getString(R.string.str_send_location_text_gps_coords);
		// The format resource receives latitude, then longitude, as its two arguments.
		gpsText += String.format(format, latitudeString, longitudeString) + "\n";

		// A Location with an empty provider serves only to carry the coordinates into
		// UnitConverter's degree-minute-second formatters.
		final Location loc = new Location("");
		loc.setLatitude(markerData.latitude);
		loc.setLongitude(markerData.longitude);
		final String lat = UnitConverter.toLatitudeDms(loc, 6);
		final String lon = UnitConverter.toLongitudeDms(loc, 6);

		// The DMS pair is passed as one argument, already joined with ", ".
		gpsText += String.format(getString(R.string.str_send_location_text_gps_coords_dms), lat + ", " + lon) + "\n\n";

		// The app link is assembled from string resources, with the encoded title and address
		// appended as parameter values; the readable name and address appear earlier in the
		// message.
		gpsText += getString(R.string.str_send_location_text_2) + "http://" + getString(R.string.str_send_location_text_3) + getString(R.string.str_send_url_part)
							 + String.format(getString(R.string.str_send_param_coords), latitudeString, longitudeString) + getString(R.string.str_send_param_lname) + title + getString(R.string.str_send_param_llocation) + address + "\n\n";

		// The SMS text is the same message without the download line that follows it in shareText.
		shareText = gpsText + getString(R.string.str_send_location_text_4) + getString(R.string.str_send_google_maps_link) + latitudeString + "," + longitudeString + "\n\nDownload navOff here:\n\nhttps://play.google.com/store/apps/details?id=com.pelbevik.offlinenavigator";
		smsText = gpsText + getString(R.string.str_send_location_text_4) + getString(R.string.str_send_google_maps_link) + latitudeString + "," + longitudeString;

		// Loads the Email text into the body and shows it; this also fires the TextWatcher, which
		// stores the same shareText again.
		setShareTarget(currentTarget);
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Home closes the screen with RESULT_CANCELED after notifying ExitHelper; nothing is
			// sent.
			setResult(RESULT_CANCELED, null);
			ExitHelper.onActivityExit();
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume()
	{
		MapUtils.resumeAdvertisement(advertisementLayout);
		MapUtils.hideAdvertisement(advertisementLayout, this);

		// The title is rebuilt on each resume from two string resources joined by " : ".
		setTitle(new StringBuilder().append(getString(R.string.app_name)).append(" : ").append(getString(R.string.str_activity_title_send_location)).toString());
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		MapUtils.hideAdvertisement(advertisementLayout, this);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		MapUtils.pauseAdvertisement(advertisementLayout);
	}

	@Override
	public void onClick(final View v)
	{
		switch (v.getId())
		{
		default:
			// Any other view is ignored.
			return;
		case R.id.radioButtonSMS:
			setShareTarget(ShareTarget.SMS);
			break;
		case R.id.radioButtonFacebook:
			setShareTarget(ShareTarget.FaceBook);
			break;
		case R.id.radioButtonTwitter:
			setShareTarget(ShareTarget.Twitter);
			break;
		case R.id.radioButtonEmail:
			setShareTarget(ShareTarget.Email);
			break;
		case R.id.buttonSend:

			// Without a marker both texts are still null, because onCreate returned early.
			if (markerData == null)
			{
				return;
			}

			// The subject always comes from a string resource, so the Email subject check below
			// fails only if that resource is empty.
			final String title = getString(R.string.str_send_location_text_subject);
			// The body is read from the editor, so user edits are what get sent, even for Facebook
			// and Twitter, where the editor is hidden and holds shareText.
			final String text = bodyEditText.getText().toString();

			if (TextUtils.isEmpty(text))
			{
				OfflineNavigatorApplication.showToast(this, "Please enter a message body", false);
				return;
			}

			if (currentTarget == ShareTarget.Email)
			{
				if (TextUtils.isEmpty(title))
				{
					OfflineNavigatorApplication.showToast(this, "Please enter a message subject", false);
					return;
				}
			}

			// A plain-text ACTION_SEND through a chooser lets the user pick any app that accepts
			// it; the selected radio target changes only the text and the checks, not the
			// receiving app.
			final Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");

			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);

			final String shareTitle = getString(R.string.str_share_location_title);
			// The chooser heading is the share title resource followed directly by the marker's
			// raw title.
			startActivity(Intent.createChooser(sendIntent, shareTitle + markerData.title));

			break;
		}
	}
}
