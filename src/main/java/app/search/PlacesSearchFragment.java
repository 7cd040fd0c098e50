/*
 * Lets the user search for places near a location picked in the near field and lists the results.
 * The search button or the keyboard search action calls search(), which runs the adapter's filter.
 * performFiltering, on a worker thread, turns the near text into coordinates from the current
 * location, the near marker or geocoding, stores them as lastLatLng, and queries the places
 * client. publishResults then swaps in the new list. Tapping a result loads its details with
 * PlaceDetailTask behind a progress dialog, onResult shows a context menu, and the choice comes
 * back through onActivityResult. lastLatLng is shared between the filter thread and getView under
 * latLngLock.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;
import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;
import com.pelbevik.offlinenavigator.utils.ClearableAutoCompleteTextView;
import com.google.android.gms.maps.model.LatLng;

import androidx.fragment.app.DialogFragment;

import app.dialog.ProgressDialogFragment;
import app.distance.GeocodeTask;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.marker.LocationItem;

import app.distance.UnitConverter;

import places.PlacesApi;
import places.model.PlaceDetails;
import places.model.PlaceItem;
import places.model.PlacesResponse;
import places.model.PlacesStatusCode;

import java.util.ArrayList;
import java.util.List;

public class PlacesSearchFragment extends SearchFragment implements Filter.FilterListener,
        TextView.OnEditorActionListener, PlaceDetailTask.Callback,
        ProgressDialogFragment.ProgressListener, ClearableAutoCompleteTextView.OnEmptyStateListener {

    /**
     * The query field. Its empty-state callback, together with the near field's text, decides
     * whether the search button is enabled.
     */
    public ClearableAutoCompleteTextView searchEditText;
    public AutoCompleteTextView nearEditText;
    public ListView resultsList;
    /**
     * Suggestions for the near field. onSaveInstanceState stores its savedItems list, and
     * onCreateView restores it.
     */
    public AutocompleteAdapter nearAdapter;
    public PlacesAdapter placesAdapter;
    public TextView emptyView;
    /**
     * currentLocation and nearLocation are taken from the host activity in onCreateView, and
     * either may be null. Each one that is set adds a near suggestion, and performFiltering
     * matches the near text against it.
     */
    public LocationItem currentLocation = null;
    public LocationItem nearLocation = null;
    public ImageButton searchButton;
    /**
     * Set when a result row is tapped. onResult and onActivityResult read it later and expect it
     * to still be the tapped place.
     */
    public PlaceItem selectedPlace = null;
    /**
     * Non-null only while a detail request is pending. onResult clears it, and onProgressCancelled
     * cancels it.
     */
    public PlaceDetailTask detailTask = null;
    public DialogFragment progressDialog;
    public PlacesApi placesClient;
    /**
     * Centre of the latest search. It is written on the filter thread and read while rows are
     * bound, so use getLastLatLng and setLastLatLng, which lock on latLngLock.
     */
    public LatLng lastLatLng = null;
    public Object latLngLock = new Object();

    /**
     * Called from performFiltering off the UI thread, so the change is posted to the UI thread.
     * Nothing happens while getActivity() is null.
     */
    public static void setProgressVisibility(PlacesSearchFragment fragment, boolean visible) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ProgressVisibilityTask(fragment, visible));
        }
    }

    /**
     * Stores the results and the near suggestions only once both adapters exist. onCreateView
     * reads them back under the same two keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (placesAdapter != null && nearAdapter != null) {
            outState.putParcelableArrayList("listItemsPlaces", placesAdapter.places);
            outState.putStringArrayList("listItemsNearMe", nearAdapter.savedItems);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Hides the progress bar that performFiltering showed, but only while the fragment is
        // still attached to an activity.
        if(getActivity()!=null)
            getActivity().runOnUiThread(new ProgressVisibilityTask(this, false));
    }

    /**
     * Runs a search in the background through the adapter's filter, with this fragment as the
     * listener so that onFilterComplete runs afterwards.
     */
    public final void search (String search)
    {
        // Without a network only a toast is shown, and the list keeps its current results.
        if (!MapUtils.isNetworkConnected(getActivity())) {
            OfflineNavigatorApplication.showToast(getActivity(), getString(R.string.str_search_error_internet), true);
        } else {
            hideKeyboard();
            placesAdapter.getFilter().filter(search, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 0 is handled, and other codes are ignored.
        if (requestCode == 0) {
            // Without a selected place there is nothing to act on.
            if (selectedPlace == null) {
                return;
            }
            PlaceInfo place = new PlaceInfo(selectedPlace.name, selectedPlace.address, selectedPlace.latitude, selectedPlace.longitude);

            /* user has made a choice about the selected place */
            if (resultCode == 0) { /* start trip */
                // The trip is started only when ensureGpsEnabled returns true; otherwise nothing
                // more happens here.
                if (ensureGpsEnabled()) {
                    finishWithResult(2, place);
                }
            } else if (resultCode == 1) {/* set as target */
                finishWithResult(1, place);
            } else if (resultCode == 3){/* save  place */
                saveLocation(getActivity(), place);
            }else if (resultCode == 2) {/* view details */
                Intent intent = new Intent(getActivity(), SearchDetailActivityPortrait.class);
                intent.putExtra("googlePlace", selectedPlace);
                startActivity(intent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // With no container, no view is created.
        if (container == null) {
            return null;
        }

        // contentView is kept across calls. On a later call the cached view is removed from
        // container and returned as it is, so the listeners and adapters set up below are reused
        // and not built again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.tab_google_places_search, container, false);
        } else {
            container.removeView(contentView);
            return contentView;
        }

        // The host getActivity() must be a TabbedSearchActivityPortrait, or these casts fail.
        currentLocation = ((TabbedSearchActivityPortrait) getActivity()).markerData;
        nearLocation = ((TabbedSearchActivityPortrait) getActivity()).markerDataNear;

        // The client is built from the API key string resource.
        placesClient = new PlacesApi(getString(R.string.str_places_api_key));
        placesAdapter = new PlacesAdapter(getActivity(), R.layout.autocomplete_google_places_main_search_list_item);


        searchEditText = (ClearableAutoCompleteTextView) contentView.findViewById(R.id.et_google_search);
        searchEditText.setOnEmptyStateChanged(this);
        nearEditText = (AutoCompleteTextView) contentView.findViewById(R.id.et_near);
        resultsList = (ListView) contentView.findViewById(R.id.lv_results);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition goes through getItem, which returns null for a position past
                // the end of places.
                selectedPlace = (PlaceItem) parent.getItemAtPosition(position);
                if (selectedPlace == null) {
                    return;
                }
                // The dialog stays until onResult. If it is cancelled, onProgressCancelled stops the task.
                progressDialog = showProgressDialog(getString(R.string.str_retrieving_google_places_detail), true);
                // The task reports back through onResult on this fragment.
                detailTask = new PlaceDetailTask(getActivity(), PlacesSearchFragment.this, placesClient);
                detailTask.execute(selectedPlace);
            }
        });

        // Near suggestions come from saved state when it has them. Otherwise they are built from
        // the current and near locations.
        ArrayList<String> listItemsNearMe = new ArrayList<String>();

        if (savedInstanceState != null) {

            ArrayList<String> savedNearItems = savedInstanceState.getStringArrayList("listItemsNearMe");
            if (savedNearItems != null) {
                listItemsNearMe.addAll(savedNearItems);
            }

            ArrayList<PlaceItem> savedPlaces = savedInstanceState.getParcelableArrayList("listItemsPlaces");
            if (savedPlaces != null) {
                placesAdapter.places = savedPlaces;
            }
        }

        // For example, with both locations set and nothing saved, the suggestions are the
        // current-location label followed by the near title, and the field shows the near title.
        if (listItemsNearMe.size() == 0) {

            if (currentLocation != null) {
                listItemsNearMe.add(getString(R.string.current_location));
            }

            if (nearLocation != null) {
                listItemsNearMe.add(nearLocation.title);
                nearEditText.setText(nearLocation.title);
            } else {
                nearEditText.setText(getString(R.string.current_location));
            }
        }

        nearAdapter = new AutocompleteAdapter(getActivity(), listItemsNearMe);
        nearEditText.setAdapter(nearAdapter);
        nearEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                searchEditText.requestFocus();
            }
        });

        progressLayout = (LinearLayout) contentView.findViewById(R.id.linlaHeaderProgress);
        searchButton = (ImageButton) contentView.findViewById(R.id.buttonSearch);

        // The button does nothing unless both fields hold text, the same check that
        // onEmptyStateChanged applies.
        searchButton.setOnClickListener(v -> {
            String searchKey = searchEditText.getText().toString();
            if (!TextUtils.isEmpty(searchKey) && !TextUtils.isEmpty(nearEditText.getText().toString())) {
                search(searchKey);
            }
        });


        searchEditText.setOnEditorActionListener(this);
        nearEditText.setOnEditorActionListener(this);

        nearEditText.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
        nearEditText.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Selecting all of the text on a tap lets typed text replace the whole
                        // entry.
                        nearEditText.selectAll();
                    }
                });
        nearEditText.setOnFocusChangeListener(
                new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {

                        // When the field loses focus while empty, it falls back to the near title,
                        // or to the current-location label if there is no near location.
                        if (!hasFocus) {

                            if (nearEditText.getText().toString().isEmpty()) {
                                if (nearLocation != null) {
                                    nearEditText.setText(nearLocation.title);
                                } else {
                                    nearEditText.setText(getString(R.string.current_location));
                                }
                            }
                        }
                    }
                });
        nearEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {

                searchEditText.requestFocus();
            }
        });

        resultsList.setAdapter(placesAdapter);
        emptyView = (TextView) contentView.findViewById(R.id.empty_search);
        // The empty view shows whenever the adapter's count is 0.
        resultsList.setEmptyView(emptyView);

        // on near text edit changed
        nearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The text is drawn in the app colour when it names a known location, either the
                // near title or the current-location label. Free text, which performFiltering will
                // geocode, is drawn in white.
                String strText = s.toString();
                boolean nearMe = false;
                if (nearLocation != null) {
                    String locationName = nearLocation.title;
                    if (!TextUtils.isEmpty(locationName)) {
                        if (strText.equals(locationName)) {
                            nearMe = true;
                        }
                    }
                }
                if (!nearMe && !s.toString().equals(getActivity().getString(R.string.current_location))) {
                    nearEditText.setTextColor(getActivity().getResources().getColor(R.color.white));
                } else {
                    nearEditText.setTextColor(getActivity().getResources().getColor(R.color.offlinenavigator_color));
                }
            }
        });
        // Sets the first button state. The argument is unused, because onEmptyStateChanged reads
        // both fields itself.
        onEmptyStateChanged(true);
        return contentView;
    }

    @Override
    public void onResult(PlaceDetails result) {
        // The dialog is dismissed first, so it also closes when the result is dropped below.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // If the task was cancelled, its result is dropped and no menu is shown.
        final boolean cancelled = detailTask.isCancelled();
        detailTask = null;
        if (cancelled) {
            return;
        }

        /* at this point the details have been loaded, so show dialog */
        selectedPlace.details = result;
        getActivity();
        showContextMenu(selectedPlace.name, selectedPlace.details != null ? true : false);
    }

    public LatLng getLastLatLng() {
        synchronized (latLngLock) {
            return lastLatLng;
        }
    }

    @Override
    public void onProgressCancelled() {
        if (detailTask != null) {
            detailTask.cancel(true);
        }

    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // Registered only on searchEditText, so it checks both fields again itself and ignores
        // isEmpty.
        boolean empty = TextUtils.isEmpty(searchEditText.getText().toString()) || TextUtils.isEmpty(nearEditText.getText().toString());
        searchButton.setEnabled(!empty);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // An empty search or near text still consumes the action, so the keyboard action does
            // nothing, as the search button does.
            if (TextUtils.isEmpty(searchEditText.getText().toString()) || TextUtils.isEmpty(nearEditText.getText().toString())) {
                return true;
            }
            search(searchEditText.getText().toString());
            return true;

        }
        // Other actions return false, so their default handling goes on.
        return false;
    }

    public void setLastLatLng(LatLng latLng) {
        synchronized (latLngLock) {
            lastLatLng = latLng;
        }
    }

    /**
     * Implementation of an ArrayAdapter for Google Places search results.
     */
    public class PlacesAdapter extends ArrayAdapter<PlaceItem> implements Filterable {

        public int layoutResId;
        /**
         * The backing list. getCount and getItem read it directly, not ArrayAdapter's own storage,
         * and publishResults replaces it whole.
         */
        public ArrayList<PlaceItem> places = new ArrayList<PlaceItem>();

        /**
         * Kept in each row's tag, so the row's child views are looked up only when the row is
         * inflated.
         */
        public final class ViewHolder {
            public TextView addressLine1View;
            public TextView addressLine2View;
            public TextView distanceView;
            public RatingBar ratingBar;
        }

        public PlacesAdapter(Context context, int layoutResId) {

            super(context, layoutResId);
            this.layoutResId = layoutResId;
        }

        @Override
        public int getCount() {

            return places.size();
        }

        @Override
        public PlaceItem getItem(int position) {

            // Returns null past the end, which the row click handler checks for.
            if(position >= places.size()){
                return null;
            }
            return places.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            try {
                PlaceItem item = getItem(position);
                ViewHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(layoutResId, null);
                    holder = new ViewHolder();
                    holder.addressLine1View = (TextView) convertView.findViewById(R.id.textViewAddressLine1);
                    holder.addressLine2View = (TextView) convertView.findViewById(R.id.textViewAddressLine2);
                    holder.distanceView = (TextView) convertView.findViewById(R.id.textViewDistance);
                    holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBarGooglePlacesReview);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                holder.addressLine1View.setText(item.name);
                holder.addressLine2View.setText(item.address);

                holder.ratingBar.setRating((float) item.rating);

                // A distance is shown only after a search has set lastLatLng; until then the
                // distance view is gone. After a search centred on the current location, each row
                // shows the item's distance from that point, converted with UnitConverter to the
                // chosen distance unit as label followed by subtitle.
                LatLng lastLatLng = getLastLatLng();
                if (lastLatLng != null) {
                    Location location = new Location("searchLocation");
                    location.setLatitude(lastLatLng.latitude);
                    location.setLongitude(lastLatLng.longitude);
                    double distance = item.distanceTo(location);
                    UnitPreferences distanceText = UnitConverter.convert(PlacesSearchFragment.this.getActivity(),
                            application.settingsHelper.distanceUnit, distance, ScaleMode.Default);
                    holder.distanceView.setText(distanceText.label + distanceText.subtitle);
                    holder.distanceView.setVisibility(View.VISIBLE);
                } else {
                    holder.distanceView.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {

            // Each call returns a new filter, so every search runs on a filter of its own.
            return new PlacesFilter();
        }

        public class PlacesFilter extends Filter {

            @Override
            public FilterResults performFiltering(CharSequence charSequence) {

                // Posted to the UI thread because this method runs on the filter's worker thread.
                setProgressVisibility(PlacesSearchFragment.this, true);
                FilterResults results = new FilterResults();
                List<PlaceItem> filteredPlaces = new ArrayList<PlaceItem>();

                // A null or empty query gives an empty list, which publishResults handles as count
                // 0.
                if (charSequence != null) {

                    String query = charSequence.toString();

                    if (!TextUtils.isEmpty(query)) {
                        GeocodeTask geocoder;
                        LatLng coord;
                        double latitude = 0;
                        double longitude = 0;
                        boolean nearMe = false;
                        // false when the near text could not be geocoded; then nothing is searched
                        boolean located = true;
                        PlacesResponse placesResponse;
                        try {

                            String nearText = nearEditText.getText().toString();
                            // The near text is resolved in this order. The current-location label
                            // gives currentLocation's coordinates, the near title gives
                            // nearLocation's coordinates, and any other non-empty text is
                            // geocoded.
                            if (currentLocation != null) {
                                String nearEditTextText = nearEditText.getText().toString();
                                if (!TextUtils.isEmpty(nearEditTextText) && nearEditTextText.equals(getActivity().getString(R.string.current_location))) {
                                    nearMe = true;
                                    latitude = currentLocation.latitude;
                                    longitude = currentLocation.longitude;
                                }
                            }

                            if (!nearMe) {
                                if (nearLocation != null) {
                                    String nearEditTextText = nearEditText.getText().toString();
                                    if (!TextUtils.isEmpty(nearEditTextText)
                                            && nearEditTextText.equals(nearLocation.title)) {
                                        nearMe = true;
                                        latitude = nearLocation.latitude;
                                        longitude = nearLocation.longitude;
                                    }
                                }
                                if (!nearMe) {
                                    if (!TextUtils.isEmpty(nearText)) {
                                        geocoder = new GeocodeTask(getActivity(), null);
                                        // get() waits here on the filter thread for the geocoding
                                        // result before going on.
                                        coord = geocoder.execute(nearText).get();
                                        if (coord != null) {
                                            latitude = coord.latitude;
                                            longitude = coord.longitude;
                                        }else{
                                            // When no coordinates are found, no search is made and
                                            // the result list stays empty.
                                            located = false;
                                        }
                                    }
                                }
                            }

                            if (located) {
                                // Stored before the request, so rows bound after the results
                                // arrive measure distance from this centre.
                                setLastLatLng(new LatLng(latitude, longitude));
                                placesResponse = placesClient.searchPlaces("", query, 50000, latitude, longitude);
                                // A null response or a status other than OK gives an empty list,
                                // with no error shown.
                                if (placesResponse != null && placesResponse.status == PlacesStatusCode.Status.OK) {
                                    filteredPlaces.addAll(placesResponse.results);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                results.values = filteredPlaces;
                results.count = filteredPlaces.size();
                return results;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {

                // Replaces the backing list with the one built in performFiltering.
                places = (ArrayList<PlaceItem>) results.values;

                // When the count is 0 the data set is invalidated, so the list shows emptyView.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
