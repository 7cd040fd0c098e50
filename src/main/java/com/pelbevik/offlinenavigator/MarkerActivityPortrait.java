/*
 * Shows the saved locations from the database as a checkable list that the user can sort,
 * bulk-delete after a confirm dialog, or open a per-row context menu for. `markers` and
 * `adapter.items` are the same list after each load, so a spinner-driven sort reorders it in place
 * and then refreshes the view. Ticking a row's checkbox sets `LocationItem.selected` and adjusts
 * `adapter.checkedCount`, which enables the delete button; `onYes` later removes the selected
 * rows. A row click puts its position in the context menu's arguments, and the share, navigate and
 * delete callbacks look that index up in `adapter.items`. When the activity is started with a
 * "markerData" extra, that item is the reference point for each row's distance.
 */
package com.pelbevik.offlinenavigator;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.core.MarkerComparator;
import app.base.PortraitAppCompatActivity;
import app.dialog.ConfirmDialog;
import app.dialog.GpsUnavailableDialogFragment;
import app.dialog.LocationContextMenuDialogFragment;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.map.overlay.MarkerOverlay;
import app.marker.DatabaseHolder;
import app.marker.LocationItem;
import app.distance.UnitConverter;

import java.util.Collections;
import java.util.List;

public class MarkerActivityPortrait extends PortraitAppCompatActivity
        implements View.OnClickListener, ConfirmDialog.ConfirmListener, LocationContextMenuDialogFragment.ContextMenuListener {

    public MarkerListAdapter adapter;
    public Button deleteButton;
    public TextView emptyView;
    /**
     * Filled from the database in onCreate and handed to the adapter, so both fields refer to one
     * list until a reload replaces it.
     */
    public List<LocationItem> markers;
    public ListView markerList;
    public Spinner sortSpinner;
    public LinearLayout adLayout;

    /**
     * Set from the "markerData" extra. When non-null, the distance column is shown and the longer
     * sort-string array is used.
     */
    public LocationItem existingMarker = null;

    @Override
    public void onYes(Bundle bundle) {
        // Only the bulk-delete confirmation carries action 1 (see onClick). A null bundle or any
        // other action does nothing.
        if (bundle != null && bundle.getInt("action") == 1) {
            // Walks from the end so each removal leaves lower indexes in place. For example, with
            // rows 1 and 3 of 5 selected, removing 3 first keeps the row at 1 where it was.
            for (int i = markerList.getCount() - 1; i >= 0; i--) {
                LocationItem markerDataHolder = ((LocationItem) adapter.getLocationAt(i));
                if (markerDataHolder.selected) {
                    DatabaseHolder.INSTANCE.helper.deleteLocation(markerDataHolder);
                    adapter.items.remove(i);
                }
            }
            // Reloads from the database so the list matches the stored rows. Unlike the
            // result-code-5 path in onActivityResult, no spinner sort is reapplied after this
            // reload.
            markers = DatabaseHolder.INSTANCE.helper.loadLocations();
            adapter.items = markers;
            // The checked rows are gone, so nothing is checked any more.
            adapter.checkedCount = 0;
            deleteButton.setEnabled(false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onShare(int index) {
        // The index is a position in `adapter.items`; an out-of-range index makes `List.get`
        // throw, and the null check only covers a null entry.
        LocationItem markerDataHolder = (adapter.items.get(index));
        if (markerDataHolder != null) {
            Intent intent = new Intent(this, MapActivity.class);
            intent.putExtra("markerDataExisting", markerDataHolder);
            startActivity(intent);
            // The list screen closes once the marker has been handed to the map screen.
            finish();
        }
    }

    @Override
    public void onNavigateTo(int index) {
        // Location must be enabled before the compass opens; otherwise only the GPS-unavailable
        // dialog is shown.
        if (MapUtils.isLocationEnabled(this)) {
            LocationItem markerDataHolder = (adapter.items.get(index));
            if (markerDataHolder != null) {
                Intent intent = new Intent(this, CompassActivityPortrait.class);
                intent.putExtra("markerData", markerDataHolder);
                startActivity(intent);
            }
        } else {
            GpsUnavailableDialogFragment gpsUnavailbleDialogFragment = new GpsUnavailableDialogFragment();

            gpsUnavailbleDialogFragment.show(getSupportFragmentManager(), "GpsUnavailbleDialogFragment");
        }
    }

    @Override
    public void onDelete(int index) {
        LocationItem markerDataHolder = (adapter.items.get(index));
        if (markerDataHolder != null) {
            // Records the row's position in the item sent to LocationMenu, so a result-code-3
            // reply can say which row to drop.
            markerDataHolder.sortIndex = (index);
            Intent intent = new Intent(this, LocationMenu.class);
            intent.putExtra("markerData", markerDataHolder);
            // Request code 1 is the only one onActivityResult acts on.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 0 is `RESULT_CANCELED`, so a cancelled menu changes nothing.
        if (requestCode == 1 && resultCode != 0) {
            if (resultCode == 5) {
                // Result 5 reloads every row and re-sorts them by the spinner's current position.
                // The sort works on `adapter.items`, because the two fields share one list.
                markers = DatabaseHolder.INSTANCE.helper.loadLocations();
                adapter.items = markers;
                adapter.notifyDataSetChanged();
                int position = sortSpinner.getSelectedItemPosition();
                Collections.sort(markers, new MarkerComparator(this, position));
                ((MarkerListAdapter) markerList.getAdapter()).notifyDataSetChanged();
            } else if (resultCode == 3 && getCallingActivity() == null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    LocationItem markerDataHolder = (LocationItem) bundle.get("markerData");
                    if (markerDataHolder != null && markerDataHolder.sortIndex != -1) {
                        // `remove(int)` drops by position, so this relies on the list order not
                        // having changed since onDelete stored the index.
                        adapter.items.remove(markerDataHolder.sortIndex);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.buttonDeleteMarkers) {
            ConfirmDialog yesNoCancelDialogFragment = new ConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("title", getString(R.string.markers_dialog_delete_title));
            bundle.putString("message", getString(R.string.markers_dialog_delete_question));
            Bundle params = new Bundle();
            // onYes checks this action value before deleting anything.
            params.putInt("action", 1);
            bundle.putBundle("params", params);
            yesNoCancelDialogFragment.setArguments(bundle);
            yesNoCancelDialogFragment.show(getSupportFragmentManager(), "YesNoCancelDialogFragment");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.marker_layout);

        adLayout = (LinearLayout) findViewById(R.id.advertisementLayout);
        MapUtils.hideAdvertisementOnUiThread(this, adLayout, null);

        Bundle extras = getIntent().getExtras();
        // Without extras, `existingMarker` stays null and the distances stay hidden.
        if (extras != null)
            existingMarker = (LocationItem) extras.get("markerData");
        markers = DatabaseHolder.INSTANCE.helper.loadLocations();
        markerList = (ListView) findViewById(R.id.listMarkers);

            sortSpinner = (Spinner) findViewById(R.id.spinner_sort_order);
            // Which string array is used depends on whether a reference marker exists. The
            // selected position is later passed to `MarkerComparator` as the sort mode.
            ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(this,
                    existingMarker == null ? R.array.sort_marker_strings_no_current_location : R.array.sort_marker_strings,
                    R.layout.sort_layout_item);
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(sortAdapter);
            sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterview, View view, int i, long l) {
                    // Spinner fires this for its initial selection too, so the list gets sorted
                    // once after layout, by which time the adapter set below is in place.
                    Collections.sort(markers, new MarkerComparator(MarkerActivityPortrait.this, i));
                    ((MarkerListAdapter) markerList.getAdapter()).notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            adapter = new MarkerListAdapter(this, R.layout.marker_list_item, markers);
            markerList.setAdapter(adapter);
            // Multiple choice with focusable items lets each row's checkbox take its own clicks
            // apart from the row click.
            markerList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            markerList.setItemsCanFocus(true);
            markerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                    // The row position goes to the context menu as "identifier"; the same position
                    // reaches the share, navigate and delete callbacks.
                    LocationItem markerDataHolder = (LocationItem) adapter.items.get(i);
                    if (markerDataHolder != null) {
                        LocationContextMenuDialogFragment locationContextMenuDialogFragment = new LocationContextMenuDialogFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("title", markerDataHolder.title);
                        bundle.putInt("identifier", i);
                        bundle.putInt("iconIndex", markerDataHolder.marker);
                        locationContextMenuDialogFragment.setArguments(bundle);
                        locationContextMenuDialogFragment.show(getSupportFragmentManager(), "LocationContextMenuDialogFragment");
                    }
                }
            });
            deleteButton = (Button) findViewById(R.id.buttonDeleteMarkers);
            deleteButton.setOnClickListener(this);
            // Stays disabled until the checkbox listener counts at least one checked row.
            deleteButton.setEnabled(false);
            emptyView = (TextView) findViewById(R.id.empty_markers);
        // The empty view shows whenever the adapter's count is 0.
        markerList.setEmptyView(emptyView);

        Toolbar toolbar = findViewById(R.id.toolBar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
            MapUtils.hideAdvertisement(adLayout, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        switch (menuitem.getItemId()) {
            case android.R.id.home: {
                // Up navigation returns `RESULT_CANCELED` with no data to any caller.
                setResult(RESULT_CANCELED,null);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    public void onPause() {
        super.onPause();
        MapUtils.pauseAdvertisement(adLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        MapUtils.resumeAdvertisement(adLayout);
        MapUtils.hideAdvertisement(adLayout,this);
        setTitle((new StringBuilder()).append(getString(R.string.app_name)).append(" : ").append(getString(R.string.str_activity_title_my_locations)).toString());
    }

    /**
     * Builds a `Location` from each item and returns the straight-line distance in metres that
     * `Location.distanceTo` reports.
     */
    public float distanceBetween(LocationItem markerDataHolder, LocationItem reference) {
        Location location = LocationItem.toLocation(markerDataHolder);
        return location.distanceTo(LocationItem.toLocation(reference));
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onNo(Bundle bundle) {
    }

    /**
     * Keeps its own `items` reference that `getCount`, `getItem` and `getView` read. Assigning a
     * new list to it, as onYes and onActivityResult do, changes the rows shown.
     */
    public class MarkerListAdapter extends ArrayAdapter {
        public MarkerListAdapter(Context context, int i, List<LocationItem> items) {
            super(context, i, items);
            this.items = items;
        }
        /**
         * Number of rows whose checkbox is ticked. The delete button is enabled only while it is
         * above 0.
         */
        public int checkedCount = 0;
        public List<LocationItem> items;

        @Override
        public int getCount() {
            return items.size();
        }

        public LocationItem getLocationAt(int i) {
            return (LocationItem) items.get(i);
        }

        @Override
        public Object getItem(int i) {
            return (LocationItem) items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are the database `rowId` of each item.
            return ((LocationItem) items.get(i)).rowId;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            LocationItem markerDataHolder = (LocationItem) items.get(i);
            ViewHolder viewholder;
            // A new row view gets its widgets and checkbox listener only once; a recycled view
            // reuses both through its `ViewHolder` tag.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.marker_list_item, viewgroup, false);
                viewholder = new ViewHolder();
                viewholder.nameView = (TextView) view.findViewById(R.id.textViewMarkerName);
                viewholder.checkBox = (CheckBox) view.findViewById(R.id.checkBoxMarker);

                viewholder.iconView = (ImageView) view.findViewById(R.id.imageViewMarkericon);
                viewholder.distanceView = (TextView) view.findViewById(R.id.textViewDistance);

                viewholder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
                        // The checkbox tag holds the row position that getView set last, so a
                        // recycled checkbox reports the row it shows now.
                        int j = (Integer) compoundbutton.getTag();
                        // getView restoring a recycled row's state changes nothing and is not counted.
                        if (items.get(j).selected == compoundbutton.isChecked()) return;
                        ((LocationItem) items.get(j)).selected = compoundbutton.isChecked();
                        if (compoundbutton.isChecked()) {
                            checkedCount = checkedCount + 1;
                        } else {
                            // Unticking a row lowers the count by one.
                            checkedCount = checkedCount + -1;
                        }
                        boolean anyChecked;
                        if (checkedCount > 0) {
                            anyChecked = true;
                        } else {
                            anyChecked = false;
                        }
                        deleteButton.setEnabled(anyChecked);
                    }
                });
                viewholder.infoView = (TextView) view.findViewById(R.id.textViewMarkerInfo);
                view.setTag(viewholder);
            } else {
                viewholder = (ViewHolder) view.getTag();
            }
            viewholder.checkBox.setTag(markerDataHolder.rowId);
            viewholder.nameView.setText(markerDataHolder.title);
            viewholder.infoView.setText(markerDataHolder.address);
            // Replaces the tag set a few lines above; this Integer position is what the checkbox
            // listener casts and reads. It is set before `setChecked` so that any listener call
            // fired by `setChecked` finds this row.
            viewholder.checkBox.setTag(Integer.valueOf(i));
            // The item's `marker` value indexes `savedMarkerIcons`; a value outside the array
            // makes this line throw.
            viewholder.iconView.setImageResource(MarkerOverlay.savedMarkerIcons[markerDataHolder.marker]);
            // Restores the item's own selection on a possibly recycled checkbox; the listener's
            // early return keeps this from changing `checkedCount`.
            viewholder.checkBox.setChecked(((LocationItem) items.get(i)).selected);

            if (existingMarker == null) {
                // INVISIBLE keeps the column's space.
                viewholder.distanceView.setVisibility(View.INVISIBLE);
            } else {
                viewholder.distanceView.setVisibility(View.VISIBLE);

                // Distance in metres to the reference marker, converted using the user's
                // distance-unit setting; the text is `label` followed directly by `subtitle`.
                double dblDistance = distanceBetween(markerDataHolder, existingMarker);
                UnitPreferences unitPreferences = UnitConverter.convert(MarkerActivityPortrait.this, MarkerActivityPortrait.this.app.settingsHelper.distanceUnit, dblDistance, ScaleMode.Default);
                viewholder.distanceView.setText((new StringBuilder(String.valueOf(unitPreferences.label))).append(unitPreferences.subtitle).toString());
            }
            return view;
        }

        /**
         * Caches the row's widget lookups so recycled views skip `findViewById`.
         */
        public final class ViewHolder {

            public CheckBox checkBox;
            public TextView distanceView;
            public ImageView iconView;
            public TextView infoView;
            public TextView nameView;

        }

    }

}
