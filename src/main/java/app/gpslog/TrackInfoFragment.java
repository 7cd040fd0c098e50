/*
 * Shows a summary of one recorded GPS log and lets the user export or share it. On its first
 * creation the fragment reads the log from its hosting tabbed activity and fills labelled rows
 * with start and stop time, duration, total distance, top and mean speed, and elevation gain and
 * loss. It also links the title field back to the activity. The inflated view is kept in the
 * inherited view field and reused on later calls, which only detach it from its old parent and
 * refresh the button state. Both buttons go through onClick: one writes the log as a KML file and
 * opens it in Google Earth, the other starts a share activity with the log. Both are disabled
 * while the recorder is running.
 */
package app.gpslog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.FacebookGpsActivityPortrait;
import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortrait;

import app.dialog.GoogleEarthDialogFragment;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.SpeedUnit;
import app.distance.TimeFormat;
import app.distance.UnitPreferences;
import app.track.write.TrackWriter;
import app.location.TrackRecorder;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import util.StringBuilderFactory;
import app.distance.UnitConverter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Handles clicks for its own two buttons and acts as the listener that the Google Earth dialog
 * calls back through onPlayRequested.
 */
public class TrackInfoFragment extends GpsLogFragmentBase
  implements View.OnClickListener, GoogleEarthDialogFragment.GoogleEarthListener {
  /**
   * Log shown by this fragment, set in onCreateView from the host activity; the export and share
   * paths read it, so onCreateView must have run before they do.
   */
  public GpsLog gpsLog;
  /**
   * Application object, held for its settingsHelper, which supplies the distance unit and the
   * warning flag checked in onClick.
   */
  public OfflineNavigatorApplication app;
  /**
   * Editable log title; every edit is copied to the host activity's pendingLogName, and its input
   * passes through the character filter set in onCreateView.
   */
  public EditText titleField;
  /**
   * Both buttons are enabled or disabled on each onCreateView call, according to whether the
   * recorder is running.
   */
  public Button googleEarthButton;
  public Button facebookButton;

  /**
   * Dialog callback that runs the same export a click would run when the warning is turned off.
   */
  @Override
  public void onPlayRequested() {
    exportToGoogleEarth();
  }

  /**
   * Writes the whole log as a KML document into an export file and opens that file with a viewer
   * intent. It stops early with a dialog or toast if Google Earth is missing, the log has fewer
   * than two items, no file can be created, or the stream or serializer cannot be opened. Each
   * early return after the stream is opened closes the stream first.
   */
  public final void exportToGoogleEarth() {
    if (!MapUtils.isGoogleEarthInstalled(getActivity())) {
      MapUtils.showOkDialog(
        getActivity().getSupportFragmentManager(),
        getString(R.string.str_google_earth_play_log_error_title),
        getString(R.string.str_google_earth_play_log_error_message));
      return;
    }
    // The start and end placemarks read items 0 and numPoints - 1, so an empty log would throw on
    // get(0). A single item would make start and end the same point.
    int numPoints = gpsLog.logItems.size();

    if (numPoints < 2) {
      OfflineNavigatorApplication
        .showToast(
          getActivity(),
          getString(R.string.str_google_earth_error_not_enough_items), false);
      return;
    }

    // The name comes from the KML write format. createExportFile signals failure with null, which
    // the next check turns into a toast.
    String fileName = MapUtils.getExportFileName(getActivity(), TrackWriter.WriteFormat.KML);
    File file = MapUtils.createExportFile(getActivity(), fileName,
      getString(R.string.str_file_export_dialog_filename_and_folder_name));

    if (file == null) {
      OfflineNavigatorApplication
        .showToast(getActivity(), getString(R.string.str_google_earth_error_writing_kml),
          false);
      return;
    }

    // The stream is opened before the serializer, so every later failure branch has a stream to
    // close.
    FileOutputStream stream;
    try {
      stream = new FileOutputStream(file);
    } catch (FileNotFoundException ex) {
      OfflineNavigatorApplication
        .showToast(getActivity(), getString(R.string.str_google_earth_error_writing_kml),
          false);
      ex.printStackTrace();
      return;
    }
    // prepare for writing
    XmlPullParserFactory pullParserFactory;
    XmlSerializer serializer;
    try {
      // newInstance throws XmlPullParserException when no XmlPull implementation can be found. The
      // stream is closed in that branch because nothing will be written to it.
      pullParserFactory = XmlPullParserFactory.newInstance();
      serializer = pullParserFactory.newSerializer();
    } catch (XmlPullParserException e1) {
      e1.printStackTrace();
      OfflineNavigatorApplication
        .showToast(getActivity(), getString(R.string.str_google_earth_error_writing_kml),
          false);
      try {
        stream.close();
      } catch (IOException e2) {
        e2.printStackTrace();
      }
      return;
    }
    // A null serializer is handled like a factory failure: toast, close the stream, return.
    if (serializer == null) {
      OfflineNavigatorApplication
        .showToast(getActivity(), getString(R.string.str_google_earth_error_writing_kml),
          false);
      try {
        stream.close();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      return;
    }
    try {
      // One builder is reused for every gx:coord value, and its length is reset at the top of each
      // loop pass.
      StringBuilder stringBuilder = new StringBuilder();

      // setOutput must come before startDocument. Passing null encoding and standalone to
      // startDocument leaves both out of the XML declaration.
      serializer.setOutput(stream, "UTF-8");
      serializer.startDocument(null, null);
      // setFeature throws if the implementation does not support indenting; that exception is
      // caught by the general catch at the end, which reports the error.
      serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      serializer.startTag(null, "kml");
      // The namespaces are written as plain attributes, so the gx: and atom: tag names below are
      // emitted literally rather than through namespace-aware startTag calls.
      serializer.attribute(null, "xmlns", "http://www.opengis.net/kml/2.2");
      serializer.attribute(null, "xmlns:gx", "http://www.google.com/kml/ext/2.2");
      serializer.attribute(null, "xmlns:atom", "http://www.w3.org/2005/Atom");

      // document
      serializer.startTag(null, "Document");

      // tags for the document
      serializer.startTag(null, "open");
      serializer.text("1");
      serializer.endTag(null, "open");

      serializer.startTag(null, "visibility");
      serializer.text("1");
      serializer.endTag(null, "visibility");

      // name
      serializer.startTag(null, "name");
      // The log name goes into a CDATA section, so markup characters in a user-typed name are not
      // parsed as XML.
      serializer.cdsect(gpsLog.name);
      serializer.endTag(null, "name");

      // author
      serializer.startTag(null, "atom:author");
      serializer.startTag(null, "atom:name");
      serializer.cdsect("Created by NavOff");
      serializer.endTag(null, "atom:name");
      serializer.endTag(null, "atom:author");

      // style starting point
      serializer.startTag(null, "Style");
      // The three style ids are referenced later by styleUrl values with a leading #, so renaming
      // an id means changing its reference too.
      serializer.attribute(null, "id", "stylestart");
      serializer.startTag(null, "IconStyle");
      serializer.startTag(null, "Icon");
      serializer.startTag(null, "href");
      serializer.text("https://maps.google.com/mapfiles/kml/paddle/go.png");
      serializer.endTag(null, "href");
      serializer.endTag(null, "Icon");
      serializer.endTag(null, "IconStyle");
      serializer.endTag(null, "Style");

      // style end point
      serializer.startTag(null, "Style");
      serializer.attribute(null, "id", "styleend");
      serializer.startTag(null, "IconStyle");
      serializer.startTag(null, "Icon");
      serializer.startTag(null, "href");
      serializer.text("https://maps.google.com/mapfiles/kml/paddle/red-square.png");
      serializer.endTag(null, "href");
      serializer.endTag(null, "Icon");
      serializer.endTag(null, "IconStyle");
      serializer.endTag(null, "Style");

      // style path line
      serializer.startTag(null, "Style");
      serializer.attribute(null, "id", "styleline");
      serializer.startTag(null, "LineStyle");
      serializer.startTag(null, "color");
      serializer.text("73FF0000");
      serializer.endTag(null, "color");
      serializer.startTag(null, "width");
      serializer.text("10");
      serializer.endTag(null, "width");
      serializer.endTag(null, "LineStyle");
      serializer.startTag(null, "IconStyle");
      serializer.startTag(null, "scale");
      serializer.text("1.3");
      serializer.endTag(null, "scale");
      serializer.startTag(null, "Icon");
      serializer.startTag(null, "href");
      serializer.text(
        "http://earth.google.com/images/kml-icons/track-directional/track-0.png");
      serializer.endTag(null, "href");
      serializer.endTag(null, "Icon");
      serializer.endTag(null, "IconStyle");
      serializer.endTag(null, "Style");

      // starting placemark
      serializer.startTag(null, "Placemark");
      serializer.startTag(null, "name");
      serializer.cdsect("start");
      serializer.endTag(null, "name");
      serializer.startTag(null, "description");
      // The first item's time is formatted twice: once for the readable description and once for
      // the machine-read TimeStamp.
      serializer.cdsect("Started " + TimeFormat.format(gpsLog.logItems.get(0).time));
      serializer.endTag(null, "description");
      serializer.startTag(null, "TimeStamp");
      serializer.startTag(null, "when");
      serializer.text(TimeFormat.format(gpsLog.logItems.get(0).time));
      serializer.endTag(null, "when");
      serializer.endTag(null, "TimeStamp");
      serializer.startTag(null, "styleUrl");
      serializer.text("#stylestart");
      serializer.endTag(null, "styleUrl");
      serializer.startTag(null, "Point");
      serializer.startTag(null, "coordinates");
      GpsLogItem gpsli = gpsLog.logItems.get(0);
      // Point coordinates are longitude, latitude and altitude separated by commas, unlike the
      // space-separated gx:coord values in the track.
      serializer.text(Double.toString(gpsli.longitude) + "," + Double
          .toString(gpsli.latitude) + "," + Double.toString(gpsli.altitude));
      serializer.endTag(null, "coordinates");
      serializer.endTag(null, "Point");
      serializer.endTag(null, "Placemark");

      // the path placemark

      serializer.startTag(null, "Placemark");
      // This id must match the tour_feature_id extra put on the viewer intent below.
      serializer.attribute(null, "id", "tour");
      serializer.startTag(null, "name");
      serializer.cdsect("");
      serializer.endTag(null, "name");
      serializer.startTag(null, "description");
      serializer.cdsect("");
      serializer.endTag(null, "description");
      serializer.startTag(null, "styleUrl");
      serializer.text("#styleline");
      serializer.endTag(null, "styleUrl");
      serializer.startTag(null, "gx:MultiTrack");

      serializer.startTag(null, "altitudeMode");
      // In absolute mode, points are placed at their recorded altitude values rather than clamped
      // to the ground.
      serializer.text("absolute");
      serializer.endTag(null, "altitudeMode");

      serializer.startTag(null, "gx:interpolate");
      serializer.text("1");
      serializer.endTag(null, "gx:interpolate");

      serializer.startTag(null, "gx:Track");
      // Each item writes one when and one gx:coord, in turn. gx:Track matches the n-th when to the
      // n-th coord, so the two counts always stay equal; two items give when, coord, when, coord.
      for (GpsLogItem item : gpsLog.logItems) {
        stringBuilder.setLength(0);
        serializer.startTag(null, "when");
        serializer.text(TimeFormat.format(item.time));
        serializer.endTag(null, "when");
        serializer.startTag(null, "gx:coord");
        stringBuilder.append(Double.toString(item.longitude));
        stringBuilder.append(" ");
        stringBuilder.append(Double.toString(item.latitude));
        stringBuilder.append(" ");
        stringBuilder.append(Double.toString(item.altitude));
        serializer.text(stringBuilder.toString());
        serializer.endTag(null, "gx:coord");
      }

      serializer.endTag(null, "gx:Track");
      serializer.endTag(null, "gx:MultiTrack");
      serializer.endTag(null, "Placemark");

      // ending point

      serializer.startTag(null, "Placemark");
      serializer.startTag(null, "name");
      serializer.cdsect("end");
      serializer.endTag(null, "name");
      serializer.startTag(null, "description");
      serializer.cdsect("Stopped " + TimeFormat.format(
        gpsLog.logItems.get(gpsLog.logItems.size() - 1).time));
      serializer.endTag(null, "description");
      serializer.startTag(null, "TimeStamp");
      serializer.startTag(null, "when");
      // size() - 1 here and numPoints - 1 below index the same last item, since the list is not
      // changed during the export.
      serializer.text(TimeFormat.format(gpsLog.logItems.get(gpsLog.logItems.size() - 1).time));
      serializer.endTag(null, "when");
      serializer.endTag(null, "TimeStamp");
      serializer.startTag(null, "styleUrl");
      serializer.text("#styleend");
      serializer.endTag(null, "styleUrl");
      serializer.startTag(null, "Point");
      serializer.startTag(null, "coordinates");
      gpsli = gpsLog.logItems.get(numPoints - 1);
      serializer.text(Double.toString(gpsli.longitude) + "," + Double
          .toString(gpsli.latitude) + "," + Double.toString(gpsli.altitude));
      serializer.endTag(null, "coordinates");
      serializer.endTag(null, "Point");
      serializer.endTag(null, "Placemark");

      // end of document
      serializer.endTag(null, "Document");
      serializer.endTag(null, "kml");
      serializer.endDocument();
      // Flushing pushes buffered serializer output into the stream before it is closed, so the
      // file is complete when the viewer opens it.
      serializer.flush();

      stream.close();
      Context context = getActivity();
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // The file URI is paired with the KML MIME type, so only apps that handle KML match the
      // intent.
      intent.setDataAndType(Uri.fromFile(file), "application/vnd.google-earth.kml+xml");
      // Asks the viewer to play the track placemark whose id is tour.
      intent.putExtra("com.google.earth.EXTRA.tour_feature_id", "tour");
      // Checking for a handler first avoids the ActivityNotFoundException that startActivity
      // throws when nothing resolves the intent.
      if (MapUtils.hasExternalHandler(context, intent)) {
        context.startActivity(intent);
      } else {
        OfflineNavigatorApplication
          .showToast(context,
            context.getString(R.string.str_google_earth_launch_error), false);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      OfflineNavigatorApplication
        .showToast(getActivity(), getString(
          R.string.str_error_showing_log_in_google_earth), false);
      try {
        stream.close();
      } catch (IOException e2) {
        e2.printStackTrace();
      }
    }
  }

  /**
   * Returns null when there is no container. Otherwise it inflates and fills the view on the first
   * call and reuses the cached one afterwards. The button state is set each time.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // With no container, no view is built and the cached view, if any, is left untouched.
    if (container == null)
      return null;
    if (view == null) {
      view = inflater.inflate(
        R.layout.track_info_layout,
        container, false);
      titleField = (EditText) view.findViewById(R.id.et_title);
      googleEarthButton = (Button) view.findViewById(R.id.buttonGoogleEarth);
      facebookButton = (Button) view.findViewById(R.id.buttonShareFacebook);
      googleEarthButton.setOnClickListener(this);
      facebookButton.setOnClickListener(this);
      app = (OfflineNavigatorApplication) getActivity().getApplication();

      // The cast assumes the host is the tabbed log activity. If its log is null, the statistics
      // are skipped but the title listener and filter are still installed.
      gpsLog = ((TabbedGpsLogActivityPortrait) getActivity()).gpsLog;

      if (gpsLog != null) {
        titleField.setText(gpsLog.name);

        // numPoints guards the stop time and duration blocks below against an empty list.
        int numPoints = gpsLog.logItems.size();
        List<GpsLogItem> gpsLogItems = gpsLog.logItems;

        LinearLayout startTimeLayout = (LinearLayout) view
          .findViewById(R.id.start_time_layout);
        TextView startTimeLayoutTitle = (TextView) startTimeLayout
          .findViewById(R.id.tv_title);
        TextView startTimeLayoutDate = (TextView) startTimeLayout
          .findViewById(R.id.tv_date);
        TextView startTimeLayoutTime = (TextView) startTimeLayout
          .findViewById(R.id.tv_time);

        startTimeLayoutTitle
          .setText(getString(R.string.str_track_info_started));
        // Start date and time come from the log's own date field, while the stop values come from
        // the last item's time.
        startTimeLayoutDate.setText(
          DateUtils.formatDateTime(getActivity(), gpsLog.date.getTime(),
            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE));
        startTimeLayoutTime.setText(
          DateUtils.formatDateTime(getActivity(), gpsLog.date.getTime(),
              DateUtils.FORMAT_SHOW_TIME));
        startTimeLayoutDate.setTextAppearance(getActivity(),
          R.style.TrackTitleInfoValue);
        startTimeLayoutTime.setTextAppearance(getActivity(),
          R.style.TrackTitleInfoTimeValue);

        LinearLayout stopTimeLayout = (LinearLayout) view
          .findViewById(R.id.stop_time_layout);
        TextView stopTimeLayoutTitle = (TextView) stopTimeLayout
          .findViewById(R.id.tv_title);
        TextView stopTimeLayoutDate = (TextView) stopTimeLayout
          .findViewById(R.id.tv_date);
        TextView stopTimeLayoutTime = (TextView) stopTimeLayout
          .findViewById(R.id.tv_time);

        stopTimeLayoutTitle
          .setText(getString(R.string.str_track_info_stopped));
        stopTimeLayoutDate
          .setTextAppearance(getActivity(), R.style.TrackTitleInfoValue);
        stopTimeLayoutTime.setTextAppearance(getActivity(),
          R.style.TrackTitleInfoTimeValue);
        String endDate, endTime;
        // An empty log shows a dash for both the stop date and the stop time.
        if (numPoints > 0) {
          Date date = gpsLogItems.get(gpsLogItems.size() - 1).time;
          endDate = DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_SHOW_DATE |
              DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
          endTime = DateUtils.formatDateTime(getActivity(), date.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } else
          endDate = endTime = "-";

        stopTimeLayoutDate.setText(endDate);
        stopTimeLayoutTime.setText(endTime);

        String duration = "-";
        gpsLogItems = gpsLog.logItems;
        LinearLayout totalTime = (LinearLayout) view
          .findViewById(R.id.total_time_layout);
        TextView totalTimeTitle = (TextView) totalTime.findViewById(R.id.tv_title);
        TextView totalTimeValue = (TextView) totalTime.findViewById(R.id.tv_value);
        totalTimeTitle.setText(getString(R.string.str_track_info_total_time));
        if (numPoints > 0) {
          // Whole seconds from the log date to the last item's time, split into
          // hours:minutes:seconds. For 3725 seconds: 3725 % 60 = 5 s, 3725 / 60 = 62, 62 % 60 = 2
          // min, and 62 / 60 = 1 h. Hours are not wrapped, so long logs show more hour digits.
          long diff = (gpsLogItems.get(gpsLogItems.size() - 1).time.getTime() - gpsLog.date
            .getTime()) / 1000; // diff in SECONDS.
          long durationSeconds = diff % 60;
          // diff is divided in place, so the same variable first yields minutes and then whole
          // hours.
          long durationMinutes = (diff /= 60) % 60;
          long durationHours = diff / 60;
          // Parts below 10 go through zeroPad with a "0" argument; larger parts are printed as
          // they are.
          duration = (durationHours < 10 ? StringBuilderFactory.zeroPad("0", durationHours) : durationHours) +
              ":" + (durationMinutes < 10 ? StringBuilderFactory.zeroPad("0", durationMinutes) : durationMinutes) + ":" +
              (durationSeconds < 10 ? StringBuilderFactory.zeroPad("0", durationSeconds) : durationSeconds);
        }
        totalTimeValue.setText(duration);

        LinearLayout totalDistance = (LinearLayout) view
          .findViewById(R.id.total_distance_layout);
        TextView totalDistanceTitle = (TextView) totalDistance.findViewById(R.id.tv_title);
        TextView totalDistanceValue = (TextView) totalDistance.findViewById(R.id.tv_value);
        TextView totalDistanceUnit = (TextView) totalDistance
          .findViewById(R.id.tv_unit);
        totalDistanceTitle
          .setText(getString(R.string.str_track_info_total_distance));
        // The log's stored total distance is converted to the chosen distance unit. label fills
        // the value text and subtitle fills the unit text.
        UnitPreferences unitPreferences = UnitConverter
          .convert(getActivity(), app.settingsHelper.distanceUnit,
            gpsLog.distance, ScaleMode.Default);
        totalDistanceUnit
          .setText(unitPreferences.subtitle);
        totalDistanceValue.setText(unitPreferences.label);

        gpsLogItems = gpsLog.logItems;
        LinearLayout topSpeedLayout = (LinearLayout) view
          .findViewById(R.id.top_speed_layout);
        TextView topSpeedLayoutTitle = (TextView) topSpeedLayout.findViewById(R.id.tv_title);
        TextView topSpeedLayoutValue = (TextView) topSpeedLayout.findViewById(R.id.tv_value);
        TextView topSpeedLayoutUnit = (TextView) topSpeedLayout
          .findViewById(R.id.tv_unit);
        Context context = getActivity();
        SpeedUnit speedUnit = application.settingsHelper.speedUnit;
        float topSpeed = 0.0F;
        float speedSum = 0.0F;

        // A single pass finds the highest speed and sums all speeds. topSpeed starts at 0, so it
        // never shows less than 0.
        for (GpsLogItem item : gpsLogItems) {
          float speed = item.speed;
          if (speed > topSpeed)
            topSpeed = speed;
          speedSum += item.speed;
        }

        // The mean includes every item, zero-speed ones too; for speeds 2, 4 and 0 the top is 4
        // and the mean is 2. An empty log gives 0 instead of dividing by zero.
        float meanSpeed = gpsLogItems.size() > 0 ? speedSum / gpsLogItems.size() : 0.0F;

        // [0] top speed, [1] average speed
        UnitPreferences[] speedPreferences = new UnitPreferences[] {UnitConverter.convert(context,
          speedUnit,
          gpsLogItems.size() > 0 ? topSpeed : 0.0D), UnitConverter.convert(context,
          speedUnit,
          meanSpeed)};
        topSpeedLayoutTitle
          .setText(getString(R.string.str_track_info_top_speed));
        // The same unitPreferences variable is reused for each row, so each assignment must come
        // before the setText calls for that row.
        unitPreferences = speedPreferences[0];
        topSpeedLayoutValue.setText(unitPreferences.label);
        topSpeedLayoutUnit.setText(unitPreferences.subtitle);

        LinearLayout averageSpeed = (LinearLayout) view
          .findViewById(R.id.average_speed_layout);
        TextView averageSpeedTitle = (TextView) averageSpeed.findViewById(R.id.tv_title);
        TextView averageSpeedValue = (TextView) averageSpeed.findViewById(R.id.tv_value);
        TextView averageSpeedUnit = (TextView) averageSpeed
          .findViewById(R.id.tv_unit);
        averageSpeedTitle
          .setText(getString(R.string.str_track_info_average_speed));
        unitPreferences = speedPreferences[1];
        averageSpeedValue.setText(unitPreferences.label);
        averageSpeedUnit.setText(unitPreferences.subtitle);

        double elevationGain = 0.0D;
        double elevationLoss = 0.0D;
        double previousAltitude = -1.0D;
        for (GpsLogItem gpsLogItem : gpsLog.logItems) {
          // previousAltitude starts at -1, meaning "no previous point yet", so the
          // first item only seeds it. For altitudes 100, 120, 110 this gives 20 gain and 10 loss;
          // equal steps add to neither.
          if (previousAltitude != -1.0D) {
            if (previousAltitude > gpsLogItem.altitude) {
              elevationLoss += previousAltitude - gpsLogItem.altitude;
            } else if (previousAltitude < gpsLogItem.altitude) {
              elevationGain += gpsLogItem.altitude - previousAltitude;
            }
          }
          previousAltitude = gpsLogItem.altitude;
        }

        LinearLayout elevationGainLayout = (LinearLayout) view
          .findViewById(R.id.elevation_gain);
        TextView elevationGainLayoutTitle = (TextView) elevationGainLayout.findViewById(R.id.tv_title);
        TextView elevationGainLayoutValue = (TextView) elevationGainLayout.findViewById(R.id.tv_value);
        TextView elevationGainLayoutUnit = (TextView) elevationGainLayout
          .findViewById(R.id.tv_unit);
        // Elevation gain and loss are converted with the distance unit and default scale, the same
        // way as total distance.
        unitPreferences
          = UnitConverter.convert(getActivity(),
          app.settingsHelper.distanceUnit,
          elevationGain, ScaleMode.Default);
        elevationGainLayoutTitle
          .setText(getString(R.string.str_track_info_elevation_gain));
        elevationGainLayoutValue.setText(unitPreferences.label);
        elevationGainLayoutUnit.setText(unitPreferences.subtitle);

        LinearLayout elevationLossLayout = (LinearLayout) view
          .findViewById(R.id.elevation_loss);
        TextView elevationLossLayoutTitle = (TextView) elevationLossLayout.findViewById(R.id.tv_title);
        TextView elevationLossLayoutValue = (TextView) elevationLossLayout.findViewById(R.id.tv_value);
        TextView elevationLossLayoutUnit = (TextView) elevationLossLayout
          .findViewById(R.id.tv_unit);
        unitPreferences = UnitConverter
          .convert(getActivity(),
          app.settingsHelper.distanceUnit,
          elevationLoss, ScaleMode.Default);
        elevationLossLayoutTitle
          .setText(getString(R.string.str_track_info_elevation_loss));
        elevationLossLayoutValue.setText(unitPreferences.label);
        elevationLossLayoutUnit.setText(unitPreferences.subtitle);
      }

      // Each edit stores the whole current title on the host activity as pendingLogName; this
      // listener does not rename the log itself.
      titleField.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          ((TabbedGpsLogActivityPortrait) getActivity()).pendingLogName = s.toString();
        }
      });

      // filter out '.', '/', '\' and ','

      InputFilter inputFilter = new InputFilter() {
        // Returns null, meaning accept as typed, when none of the four characters is present.
        // Otherwise it returns the typed text with them removed; pasting "a.b/c" inserts "abc".
        // Styled input gets a SpannableString, with spans copied from the source starting at its
        // start offset.
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
          boolean keepOriginal = true;
          // The builder is sized for the whole typed range, which is its largest possible length.
          StringBuilder sb = new StringBuilder(end - start);
          for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c != '.' && c != '/' && c != '\\' && c != ',')
              sb.append(c);
            else
              keepOriginal = false;
          }
          if (keepOriginal)
            return null;
          else {
            if (source instanceof Spanned) {
              SpannableString sp = new SpannableString(sb);
              TextUtils.copySpansFrom((Spanned) source, start, sb.length(),
                null, sp, 0);
              return sp;
            } else {
              return sb;
            }
          }
        }
      };

      // setFilters replaces any filters already on the field with this single one.
      titleField.setFilters(new InputFilter[]{inputFilter});
    } else {
      // we have already been initialized before

      // detach the cached view from its previous parent
      if (view.getParent() != null)
        ((ViewGroup) view.getParent()).removeView(view);
    }

    // disable the buttons while recording
    if (TrackRecorder.INSTANCE.recording) {
      // This block runs on every call, including reuse of the cached view, so the buttons track
      // the recorder each time the view is shown.
      googleEarthButton.setEnabled(false);
      facebookButton.setEnabled(false);
    } else {
      googleEarthButton.setEnabled(true);
      facebookButton.setEnabled(true);
    }

    // On the first call this is the new view; on later calls it is the same cached instance.
    return view;
  }

  /**
   * The Google Earth button shows the warning dialog when showGoogleEarthWarning is 1 and exports
   * directly otherwise. If Google Earth is missing, it shows a not-installed toast. The share
   * button needs a network connection and then starts the share activity.
   */
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.buttonGoogleEarth) {
      if (MapUtils.isGoogleEarthInstalled(getActivity())) {
        if (app.settingsHelper.showGoogleEarthWarning == 1) {
          GoogleEarthDialogFragment
            googleEarthDialog = new GoogleEarthDialogFragment();
          // The target fragment lets the dialog reach this fragment, which implements its
          // listener, after it is shown through the activity's fragment manager.
          googleEarthDialog.setTargetFragment(this, 0);
          googleEarthDialog.show(getActivity().getSupportFragmentManager(),
            "YesNoCancelDialogFragment");
        } else {
          exportToGoogleEarth();
        }
      } else {
        OfflineNavigatorApplication
          .showToast(getActivity(),
            getActivity().getString(R.string.str_google_earth_not_installed), false);
      }
    } else if (v.getId() == R.id.buttonShareFacebook) {
      if (!MapUtils.isNetworkConnected(getActivity()))
        OfflineNavigatorApplication.showToast(getActivity(), getString(R.string.str_facebook_error_internet), false);
      else {
        Intent intent = new Intent(getActivity(),
          FacebookGpsActivityPortrait.class);
        // The whole log is passed as an intent extra, so GpsLog must be a type that a Bundle can
        // hold, such as Parcelable or Serializable.
        intent.putExtra("gpsLog", gpsLog);
        startActivity(intent);
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registers this fragment to take part in the host activity's options menu.
    setHasOptionsMenu(true);
  }
}
