package app.distance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.google.android.gms.ads.AdView;

import app.dialog.MessageDialogFragment;
import app.marker.LocationItem;
import app.track.write.TrackWriter;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Util class with static utility functions, mainly related to GPS and Maps
 */
public class MapUtils {

    // coordinate patterns in degrees, minutes and seconds
    static {
        Pattern.compile("^\\s*(\\d{1,3})\\s*[\u00b0d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*$",
                Pattern.CASE_INSENSITIVE);
        Pattern.compile("^\\s*(\\d{1,3})\\s*[\u00b0d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEOW])[ ,;/]?\\s*(\\d{1,3})\\s*[\u00b0d ]\\s*([0-6]?\\d)\\s*['m ]\\s*(?:([0-6]?\\d(?:[,.]\\d+)?)\\s*(?:\"|''|s)?)?\\s*([NSEOW])$",
                Pattern.CASE_INSENSITIVE);
    }

    /**
     * Hides the advertisement and stops showing new.
     *
     * @param advertisement the advertisement layout container
     * @param activity the activity
     */
    public static void hideAdvertisement(LinearLayout advertisement, Activity activity) {
        AdView adView = (AdView)advertisement.findViewById(R.id.advertisement);
        // The settings check only runs when the ad view is found. If settingsHelper is null it
        // throws before anything is hidden.
        if (adView != null) {
            // the application's settings must be initialized
            if (((OfflineNavigatorApplication)activity.getApplication()).settingsHelper == null) {
                throw new NullPointerException();
            }
            advertisement.setEnabled(false);
            advertisement.setVisibility(View.GONE);
            adView.destroy();
        }
    }

    /**
     * Shows an error dialog with or without a custom message.
     *
     * @param message the message
     */
    public static void showOkDialog(FragmentManager fragmentManager, String title, String message) {
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        // The error icon is always used, whatever the title.
        args.putInt("icon", R.drawable.ic_action_error);
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "OkDialogFragment");
    }

    /**
     * Rounds a double value to specific number of places.
     *
     * @param value the value to be rounded
     * @param places the number of places the value will be rounded to
     * @param roundMode the rounding method
     * @return the rounded value
     */
    public static double roundDouble(double value, int places, int roundMode) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675 is really 2.67499999… and
        // rounds to 2.67 with HALF_UP at 2 places. roundMode is one of the BigDecimal.ROUND_* int
        // constants.
        BigDecimal bigDecimal = new BigDecimal(value);
        bigDecimal = bigDecimal.setScale(places, roundMode);
        return bigDecimal.doubleValue();
    }

    /**
     * Converts dp to px.
     *
     * @param dp the dp value
     * @return px the resulting px value
     */
    public static int dpToPx(int dp) {
        // This uses the system display metrics, not the activity's. The result is truncated toward
        // zero: 3 dp at density 1.5 gives 4.5, which becomes 4.
        return  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * Decodes a bitmap from the given byte array.
     *
     * @param bytes the byte array containing picture data
     * @return the bitmap
     */
    public static Bitmap decodeBitmap(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Creates a new file with given filename under external storage inside the given folder.
     *
     * @param filename the filename
     * @return the resulting file, otherwise null
     */
    public static File createExportFile(Context context, String filename, String folder) {
        String path = Environment.getExternalStorageDirectory().toString() + "/" + folder;
        File dir = new File(path);
        // Returns null if the folder cannot be created or if the path exists but is not a
        // directory.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return null;
            }
        } else if (!dir.isDirectory()){
            return null;
        }
        File file = new File(dir, filename);
        // Any existing file with this name is removed so the export starts fresh. The new file
        // itself is not created here.
        if (file.exists()) file.delete();
        return file;
    }

    /**
     * Returns the file name for specific type of export file
     *
     * @param context the context
     * @param format the export format
     * @return the filename including the extension
     */
    public static String getExportFileName(Context context, TrackWriter.WriteFormat format) {
        int id = 0;
        switch (format) {
            case CSV:
                id = R.string.str_file_export_dialog_filename_ext_csv;
                break;
            case GPX:
                id = R.string.str_file_export_dialog_filename_ext_gpx;
                break;
            case KML:
                id = R.string.str_file_export_dialog_filename_ext_kml;
                break;
            default:
                // Formats other than CSV, GPX and KML have no extension, so callers get null.
                return null;
        }
        String extension = context.getString(id);
        String defaultFileName = context.getString(R.string.str_file_export_dialog_filename_and_folder_name);
        // The result is the shared default name plus "." plus the format's extension.
        return defaultFileName + "." + extension;
    }

    public static String formatDateTime(Context context, Date date) {
        // The date, time and year are always shown, formatted for the device locale.
        int flags = android.text.format.DateUtils.FORMAT_SHOW_TIME |
                android.text.format.DateUtils.FORMAT_SHOW_DATE |
                android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        return android.text.format.DateUtils.formatDateTime(context, date.getTime(), flags);
    }

    /**
     * Truncates the text to maximum size.
     *
     * @param text the text
     * @return the truncated text
     */
    public static String truncateText(String text, int maxSize) {
        if (text != null && text.length() > maxSize) {
            // The result is maxSize + 1 characters long because a horizontal ellipsis is appended.
            // For example, "abcdef" with maxSize 3 gives "abc…". maxSize must not be negative, or
            // substring throws.
            return text.substring(0, maxSize) + (char)0x2026;
        }
        return text;
    }

    /**
     * Hides the advertisement and stops showing new. Runs on the UI-thread.
     *
     * @param activity the activity
     * @param advertisement the container
     * @param location the location
     */
    public static void hideAdvertisementOnUiThread(final Activity activity, final LinearLayout advertisement, Location location) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdView adView = (AdView)advertisement.findViewById(R.id.advertisement);
                // the application's settings must be initialized
                if (((OfflineNavigatorApplication)activity.getApplication()).settingsHelper == null) {
                    throw new NullPointerException();
                }
                advertisement.setEnabled(false);
                advertisement.setVisibility(View.GONE);
                if (adView != null) {
                    adView.destroy();
                }
            }
        });
    }

    /**
     * Checks whether external storage available.
     *
     * @return true if available, otherwise false
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Read-only storage counts as not available, the same as any other non-mounted state.
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) return false;
        return false;
    }

    /**
     * Checks whether the location providers are enabled.
     *
     * @return true if both GPS and network providers are enabled, otherwise false
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = false;
        try {
            gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {}

        boolean network = false;
        try {
            network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {}

        // Both GPS and network providers must be on. A provider that throws when queried counts as
        // disabled.
        return gps && network;
    }

    /**
     * Checks whether a recent enough Google Earth is installed.
     *
     * @param context the context
     * @return true if Google Earth installed and provides street view, otherwise false
     */
    public static boolean isGoogleEarthInstalled(Context context) {
        Intent intent = new Intent().setType("application/vnd.google-earth.kmz");
        // Only activities that accept the KMZ MIME type are considered, and only the one from
        // package com.google.earth is version-checked.
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : apps) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null) {
                continue;
            }
            if (activityInfo.packageName != null && activityInfo.packageName.equals("com.google.earth")) {
                try {
                    return (context.getPackageManager().getPackageInfo(activityInfo.packageName, 0).versionCode >= 13246120); //min.version
                }
                catch (android.content.pm.PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Checks if the external app exists.
     *
     * @param context the context
     * @param intent the intent
     *
     * @return true if external exists, otherwise false
     */
    public static boolean hasExternalHandler(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
        // True when any activity resolves the intent, except when the only match has the same
        // class name as the calling context. This keeps the app from counting itself as the
        // external handler.
        return activities.size() > 0 && !(activities.get(0).activityInfo.name.equals(context.getClass().getName())
                && activities.size() == 1);
    }

    /**
     * Checks whether the string matches with the regular expression pattern.
     *
     * @param str the string
     * @param pattern the pattern
     * @return true if matches, otherwise false
     */
    public static boolean matchesRegex(String str, String pattern) {
        // Empty or null input never matches.
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(pattern)) {
            return false;
        }
        Pattern ptrn = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = ptrn.matcher(str);
        // find() matches anywhere in the string, not the whole string. An invalid pattern throws
        // PatternSyntaxException.
        return matcher.find();
    }

    /**
     * Converts bitmap to PNG.
     *
     * @param bitmap the bitmap
     * @return the converted bitmap
     */
    public static byte[] bitmapToPng(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The quality argument is ignored for PNG because the format is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
        return stream.toByteArray();
    }

    // smoothing factor, smaller values filter more
    private static final float ALPHA = 0.1f;

    /**
     * A simple low-pass filter to filter sensor data and make smoother.
     */
    public static float[] lowPassFilter(float[] input, float[] output) {
        // On the first sample there is no previous state, so the input array itself is returned
        // for the caller to keep as the state.
        if (output == null) return input;

        for (int i = 0; i < input.length; i++) {
            // Each pass moves the output 10% of the way toward the input. For example, output 10
            // and input 20 gives 10 + 0.1 * (20 - 10) = 11. The output array is updated in place
            // and must be at least as long as input.
            output[i] += ALPHA * (input[i] - output[i]);
        }
        return output;
    }

    /**
     * Resumes the advertisement and starts showing new.
     *
     * @param advertisement the advertisement layout container
     */
    public static void resumeAdvertisement(LinearLayout advertisement) {
        AdView adView = (AdView)advertisement.findViewById(R.id.advertisement);
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Pauses the advertisement and stops showing new.
     *
     * @param advertisement the advertisement layout container
     */
    public static void pauseAdvertisement(LinearLayout advertisement) {
        AdView adView = (AdView)advertisement.findViewById(R.id.advertisement);
        if (adView != null) {
            adView.pause();
        }
    }

    /**
     * Opens the street view for specific location.
     *
     * @param context the context
     * @param location the location
     */
    public static void openStreetView(Context context, LocationItem location) {
        // The lookup runs off the UI thread, and onPostExecute decides whether to open street view
        // or show a toast.
        StreetViewLookupTask task = new StreetViewLookupTask(context, LocationItem.toLocation(location));
        task.execute();
    }

    /**
     * Checks the street view availability for specific location and opens it when available.
     */
    public static class StreetViewLookupTask extends AsyncTask<Void, Void, StreetViewStatus> {

        public WeakReference<Context> contextRef;

        public final Context context;

        public Location location = null;

        public StreetViewLookupTask(Context context, Location location) {
            this.context = context;
            this.contextRef = new WeakReference<Context>(context);
            this.location = location;
        }

        @Override
        public StreetViewStatus doInBackground(Void... voids) {
            // The URL is the base URL, then the key part and key, then the location part and
            // "latitude,longitude", all taken from string resources.
            StringBuilder urlBuilder = new StringBuilder(context.getString(R.string.str_places_street_view_api_url));
            urlBuilder.append(context.getString(R.string.str_places_url_part_key))
                    .append(context.getString(R.string.str_places_api_key))
                    .append(context.getString(R.string.str_places_street_view_api_location_part))
                    .append(location.getLatitude())
                    .append(",")
                    .append(location.getLongitude());
            StringBuilder result = new StringBuilder();
            HttpURLConnection urlConnection = null;
            StreetViewStatus status = StreetViewStatus.UNKNOWN;
            try {
                URL url = new URL(urlBuilder.toString());
                urlConnection = (HttpURLConnection)url.openConnection();
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());

                int chunkSize = 1024;
                int length;
                char[] buffer = new char[chunkSize];

                while ((length = in.read(buffer)) != -1) {
                    result.append(buffer, 0, length);
                }
                JSONObject jsonObject = new JSONObject(result.toString());
                // The presence of the panorama id key in the JSON response is the only thing that
                // decides OK versus NOT_AVAILABLE.
                if (!jsonObject.has(context.getString(R.string.str_places_street_view_pano_id))) {
                    status = StreetViewStatus.NOT_AVAILABLE;
                } else {
                    status = StreetViewStatus.OK;
                }
            } catch(Exception e) {
                e.printStackTrace();
                status = StreetViewStatus.FAILED;
            } finally{
                if(urlConnection != null)
                    urlConnection.disconnect();
            }
            return status;
        }

        @Override
        public void onPostExecute(StreetViewStatus status) {
            if (status == StreetViewStatus.FAILED) {
                Context context = contextRef.get();
                OfflineNavigatorApplication.showToast(contextRef.get(), context.getString(R.string.str_google_streetview_launch_error), true);
            } else if (status == StreetViewStatus.NOT_AVAILABLE || status == StreetViewStatus.UNKNOWN) {
                Context context = contextRef.get();
                OfflineNavigatorApplication.showToast(contextRef.get(), context.getString(R.string.str_google_maps_not_available_this_location), true);
            } else {
                StringBuilder url = new StringBuilder();
                StringBuilder coordinates = new StringBuilder().append(location.getLatitude()).append(",").append(location.getLongitude());
                url.append("google.streetview:")
                        .append("cbll=").append(coordinates.toString())
                        .append("&cbp=1,99.56,,1,-5.27")
                        .append("&mz=21");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));

                // Checking for a handler first means startActivity is only called when some app
                // can open the google.streetview URI.
                if (hasExternalHandler(contextRef.get(), intent)) {
                    contextRef.get().startActivity(intent);
                } else {
                    OfflineNavigatorApplication.showToast(contextRef.get(), contextRef.get().getString(R.string.str_google_streetview_launch_error), true);
                }
                super.onPostExecute(status);
            }
        }
    }

    public enum StreetViewStatus {
        OK,
        FAILED,
        NOT_AVAILABLE,
        UNKNOWN
    }

    /**
     * Checks if the Google Maps application is installed.
     *
     * @param context the context
     * @return true if installed, otherwise false
     */
    public static boolean isGoogleMapsInstalled(Context context) {
        try {
            context.getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            return true;
        } catch(PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Check if two string instances have equal values.
     *
     * @param str1 the first string object
     * @param str2 the second string object
     * @return true if equal, otherwise false
     */
    public static boolean stringsEqual(String str1, String str2) {
        // Two nulls are equal. A single null is never equal to a non-null string.
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * Checks if the network availability status.
     *
     * @return true if network available, otherwise false
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network means not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Checks whether the device has a large or bigger screen.
     *
     * @return true if the screen is at least large, otherwise false
     */
    public static boolean isLargeScreen(Context context) {
        // The size bits are compared with >=, so xlarge screens also count as large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
