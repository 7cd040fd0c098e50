/*
 * Shows one location marker for editing. The title, address and notes fields write straight into
 * markerData through text watchers, an icon spinner sets its marker index, and the coordinates are
 * shown read-only in decimal and degrees-minutes-seconds form. originalMarkerData is a baseline
 * built from the marker when it arrives, and both objects are kept across recreation through the
 * saved-instance bundle. Leaving by back or the up button compares the two: an unchanged saved
 * marker is returned at once, and otherwise a ConfirmDialog asks whether to store it. onYes
 * updates the database row or inserts a new one, and for SAVE_AND_EXIT returns the marker with
 * result code 5; onNo only finishes.
 */
package com.pelbevik.offlinenavigator.locationviewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;

import app.base.PortraitAppCompatActivity;
import app.dialog.ConfirmDialog;
import app.distance.MapUtils;
import app.map.overlay.MarkerOverlay;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import app.distance.UnitConverter;

public class LocationActivityPortrait extends PortraitAppCompatActivity
        implements View.OnClickListener, ConfirmDialog.ConfirmListener {
    /**
     * Request codes that onActivityResult uses to tell the photo results apart from other results.
     */
    private static final int CAMERA_REQUEST = 0x02;
    private static final int SELECT_PHOTO = 0x01;
    public ScrollView scrollView;
    public LinearLayout adLayout;
    /**
     * The copy being edited, updated on every keystroke and every spinner choice.
     */
    public LocationItem markerData;
    /**
     * Baseline for compareTo in confirmExit; it is rebuilt after each save in onYes.
     */
    public LocationItem originalMarkerData;
    public EditText locationField;
    public EditText titleField;
    public EditText notesField;
    public EditText latLongField;
    public EditText latLongDmsField;

    /**
     * One watcher class serves all three editable fields by switching on the view id; any other id
     * changes nothing. Because it writes on every change, markerData always holds the current
     * text.
     */
    public class FieldTextWatcher implements TextWatcher {

        public View view;

        public FieldTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String string = editable.toString();
            switch (view.getId()) {
                case R.id.et_title:
                    markerData.title = string;
                    break;
                case R.id.et_location:
                    markerData.address = string;
                    break;
                case R.id.et_notes:
                    markerData.notes = string;
                    break;
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * getItem returns the icon resource id at a position rather than a text item. Both views are
     * rebuilt on each call without reusing convertView.
     */
    public class IconSpinnerAdapter extends ArrayAdapter {

        public Integer[] icons;

        @Override
        public Object getItem(int position) {
            return icons[position];
        }

        public IconSpinnerAdapter(Context context, int textViewResourceId,
                                  Integer[] icons) {
            super(context, textViewResourceId, icons);
            this.icons = icons;
        }

        /**
         * The image comes from MarkerOverlay.savedMarkerIcons at the same position; onCreate
         * passes that same array as icons, so the two agree. attachToRoot is false because the
         * spinner adds the view itself.
         */
        public View inflateIconView(int position, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View view =
                    inflater.inflate(R.layout.spinner_marker_icon_layout, parent, false);
            ImageView imageView = view.findViewById(R.id.marker_spinner_icon);
            imageView.setImageResource(MarkerOverlay.savedMarkerIcons[position]);

            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return inflateIconView(position, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return inflateIconView(position, parent);
        }
    }

    /**
     * Sent through the dialog bundle so that onYes and onNo know what the question was asked for.
     */
    public enum PendingAction {UNKNOWN_ACTION, SAVE_AND_EXIT, TAKE_PHOTO, SELECT_PHOTO}

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_activity_layout);
        this.adLayout = findViewById(R.id.advertisementLayout);
        MapUtils.hideAdvertisementOnUiThread(this, adLayout, null);
        getSupportFragmentManager();
        // Saved state wins; the intent is read only when neither object was restored, as on a
        // first launch.
        if (savedInstanceState != null) {
            originalMarkerData = savedInstanceState.getParcelable("markerDataOriginal");
            markerData = savedInstanceState.getParcelable("markerData");
        }
        if (markerData == null && originalMarkerData == null) {
            Bundle extras;
            extras = getIntent().getExtras();
            if (extras != null) {
                markerData = (LocationItem) extras.get("markerData");
                if (originalMarkerData == null) {
                    // A new LocationItem built from the incoming marker becomes the baseline for
                    // change detection.
                    originalMarkerData = new LocationItem(markerData);
                }
            }
        }

        this.latLongField = findViewById(R.id.et_lat_long);
        this.latLongDmsField = findViewById(R.id.et_lat_long_dms);
        this.notesField = findViewById(R.id.et_notes);

        this.titleField = findViewById(R.id.et_title);
        this.locationField = findViewById(R.id.et_location);

        // populate the fields
        String addressString = markerData.address;
        if(addressString != null) {
            this.locationField.setText(addressString);
        }

        String titleString = markerData.title;
        if(titleString != null) {
            this.titleField.setText(titleString);
        }

        String notesString = markerData.notes;
        if(notesString != null) {
            this.notesField.setText(notesString);
        }

        double latitude = markerData.latitude;
        double longitude = markerData.longitude;
        String latitudeString = String.valueOf(latitude);
        String longitudeString = String.valueOf(longitude);
        // Latitude 59.91 and longitude 10.75, for example, show as "59.91, 10.75".
        this.latLongField.setText(latitudeString + ", " + longitudeString);
        latitude = markerData.latitude;
        longitude = markerData.longitude;
        Location location = LocationItem.toLocation(markerData);
        // The same point is converted to DMS strings by UnitConverter and joined in the same way.
        String latitudeDms = UnitConverter.toLatitudeDms(location, 6);
        String longitudeDms = UnitConverter.toLongitudeDms(location, 6);
        this.latLongDmsField.setText(latitudeDms + ", " + longitudeDms);

        // Hide the soft keyboard
        this.getWindow()
                .setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The watchers are added after the fields are filled, so the initial setText calls do not
        // write back into markerData.
        this.locationField.addTextChangedListener(new FieldTextWatcher(this.locationField));
        this.notesField.addTextChangedListener(new FieldTextWatcher(this.notesField));
        this.titleField.addTextChangedListener(new FieldTextWatcher(this.titleField));

        // Maximum lengths come from integer resources; LengthFilter cuts off input beyond each
        // limit.
        InputFilter.LengthFilter titleLengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.title_max_length));
        this.titleField.setFilters(new InputFilter[]{titleLengthFilter});
        InputFilter.LengthFilter locationLengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.location_max_length));
        this.locationField.setFilters(new InputFilter[]{locationLengthFilter});
        InputFilter.LengthFilter notesLengthFilter = new InputFilter.LengthFilter(getResources().getInteger(R.integer.notes_max_length));
        this.notesField.setFilters(new InputFilter[]{notesLengthFilter});

        Spinner markerIconSpinner = this.findViewById(R.id.sp_marker_icon);
        IconSpinnerAdapter adapter = new IconSpinnerAdapter(this,
                R.layout.spinner_marker_icon_layout, MarkerOverlay.savedMarkerIcons);
        markerIconSpinner.setAdapter(adapter);
        // The spinner position itself is stored as the marker value; setSelection below shows the
        // current one.
        markerIconSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                markerData.marker = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Show active marker
        markerIconSpinner.setSelection(markerData.marker);

        // TYPE_NULL and a null key listener block editing, while selectable text still allows
        // copying the coordinates.
        this.latLongField.setInputType(InputType.TYPE_NULL);
        this.latLongField.setTextIsSelectable(true);
        this.latLongField.setKeyListener(null);

        this.latLongDmsField.setInputType(InputType.TYPE_NULL);
        this.latLongDmsField.setTextIsSelectable(true);
        this.latLongDmsField.setKeyListener(null);

        Toolbar toolbar = findViewById(R.id.toolBar);
        // The toolbar is optional; when it is present, its up button is routed to confirmExit
        // through onOptionsItemSelected.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        scrollView = findViewById(R.id.location_scroll_view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds a title such as "app name : location title" from two string resources.
        StringBuilder sb = new StringBuilder();
        sb.append(this.getString(R.string.app_name));
        sb.append(" : ");
        sb.append(this.getString(R.string.title_activity_location));
        this.setTitle(sb.toString());

        // The ad is resumed and then hidden, as in onCreate.
        MapUtils.resumeAdvertisement(adLayout);
        MapUtils.hideAdvertisement(adLayout, this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Leaves at once only when the marker is saved and compareTo against the baseline returns 0. A
     * new marker, or any edit, opens the dialog. Because the action here is SAVE_AND_EXIT, the
     * message asks to save changes for a saved marker and to store the location for a new one.
     */
    private void confirmExit() {
        //Show confirmation dialog to exit
        //if the current location is saved then don't bother to ask about saving
        if (markerData.saved && markerData.compareTo(originalMarkerData) == 0) {
            //if saved
            Intent dataIntent = new Intent();
            if (markerData != null) {
                dataIntent.putExtra("markerData", markerData);
            }
            // Result code 5 with the marker under "markerData", the same result that onYes sets.
            setResult(5, dataIntent);
            finish();
        } else {
            PendingAction action = PendingAction.SAVE_AND_EXIT;
            ConfirmDialog confirmDialog = new ConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", markerData.title);
            String message;
            if (action != PendingAction.SAVE_AND_EXIT) {
                message = this.getString(
                        R.string.str_save_changes_question_confirm_before_adding_photo);
            } else {
                message = this.getString(
                        markerData.saved ? R.string.str_save_changes_question : R.string.store_location_question);
            }
            bundle.putString("message", message);
            Bundle saveBundle = new Bundle();
            // onYes and onNo read the action back from the "saveDialogAction" key of the bundle
            // they receive.
            saveBundle.putSerializable("saveDialogAction", action);
            bundle.putBundle("params", saveBundle);
            confirmDialog.setArguments(bundle);
            confirmDialog.show(getSupportFragmentManager(), "YesNoCancelDialogFragment");
        }
    }

    /**
     * When click this options button on action bar
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button takes the same path as back, so unsaved edits are never dropped silently.
        switch (item.getItemId()) {
            //the home (up) button asks before leaving
            case android.R.id.home:
                confirmExit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * if call from YesNoCancel Dialog Fragment
     */
    @Override
    public void onYes(Bundle bundle) {
        // Without a bundle the action stays UNKNOWN_ACTION: the marker is still stored, but the
        // activity stays open.
        PendingAction action = PendingAction.UNKNOWN_ACTION;
        if (bundle != null) {
            action = (PendingAction) bundle.getSerializable("saveDialogAction");
        }

        // A null or empty title stops the save with a toast; nothing is written and the activity
        // stays open.
        if (TextUtils.isEmpty(markerData.title)) {
            String message = LocationActivityPortrait.this.getString(R.string.str_location_title_empty);
            boolean blink = false;
            OfflineNavigatorApplication.showToast(this, message, blink);
            return;
        }

        String statusMessage = getString(R.string.storing_location);
        OfflineNavigatorApplication.showToast(this, statusMessage, false);

        if (markerData != null) {
            // A saved marker overwrites every column of its row, matched on rowId; a new marker
            // goes through the helper's saveLocation.
            if (markerData.saved) {
                // Get a database manager
                SQLiteDatabase database = DatabaseHolder.INSTANCE.helper.getWritableDatabase();

                ContentValues values = new ContentValues();
                values.put("title", markerData.title);
                values.put("location", markerData.address);
                values.put("longitude", markerData.longitude);
                values.put("latitude", markerData.latitude);
                values.put("notes", markerData.notes);
                values.put("photourl", markerData.photoUrl);
                // The thumbnail is stored as PNG bytes; without one the column is set to SQL NULL
                // instead of keeping an old image.
                if (markerData.thumbnail != null) {
                    byte[] imageBytes = MapUtils.bitmapToPng(markerData.thumbnail);
                    values.put("thumbnail", imageBytes);
                } else {
                    values.putNull("thumbnail");
                }
                values.put("marker", markerData.marker);
                database.update("location", values, "id = ?",
                        new String[]{String.valueOf(markerData.rowId)});
            } else {
                DatabaseHolder.INSTANCE.helper.saveLocation(markerData);
            }
            // The baseline is refreshed so that a later confirmExit only sees edits made after
            // this save.
            originalMarkerData = new LocationItem(markerData);
        }
        // Only SAVE_AND_EXIT closes the activity; the photo actions and UNKNOWN_ACTION store the
        // marker and stay.
        if (action != PendingAction.SELECT_PHOTO &&
                action != PendingAction.TAKE_PHOTO) {
            if (action == PendingAction.SAVE_AND_EXIT) {
                Intent dataIntent = new Intent();
                if (markerData != null) {
                    dataIntent.putExtra("markerData", markerData);
                }
                setResult(5, dataIntent);
                finish();
            }
        }
    }

    /**
     * if call from YesNoCancel Dialog Fragment
     */
    @Override
    public void onNo(Bundle bundle) {
        // Declining discards the edits; for SAVE_AND_EXIT it finishes without setting a result
        // here.
        PendingAction action = PendingAction.UNKNOWN_ACTION;
        if (bundle != null) {
            action = (PendingAction) bundle.getSerializable("saveDialogAction");
        }

        if (action == PendingAction.SAVE_AND_EXIT) {
            finish();
        }
    }

    /**
     * Cancelling leaves both the activity and the unsaved edits as they are.
     */
    @Override
    public void onCancel() {
    }

    /**
     * Receive the result when you call the other activity
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes that do not match either request are passed on to the superclass.
        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    data.getData();
                    data.getData();
                }
                break;
            case CAMERA_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Log.e("CAMERA RESULT", "CAMERA_REQUEST!");
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both objects are saved, so change detection survives recreation; onCreate restores them
        // before it looks at the intent.
        outState.putParcelable("markerDataOriginal", originalMarkerData);
        outState.putParcelable("markerData", markerData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The ad is paused along with the activity and resumed in onResume.
        MapUtils.pauseAdvertisement(adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad is hidden again after the activity's own teardown.
        MapUtils.hideAdvertisement(adLayout, this);
    }
}
