/*
 * Drives a Yelp search tab made of a term field, a near field with location suggestions, a search
 * button and a results list. A search goes through BusinessAdapter's BusinessFilter, which reads
 * the near field, the stored locations and the Yelp client back from this fragment, and ends in
 * onFilterComplete. Tapping a result stores selectedBusiness and calls showContextMenu. The menu's
 * answer in onActivityResult sets pendingAction, shows a progress dialog and geocodes the business
 * address. onLatLngResolved then saves the place or finishes with that action, and cancelling the
 * dialog cancels the pending geocode.
 */
package app.search;

import android.content.Context;
import android.content.Intent;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;
import com.pelbevik.offlinenavigator.search.TabbedSearchActivityPortrait;
import com.pelbevik.offlinenavigator.utils.ClearableAutoCompleteTextView;
import com.google.android.gms.maps.model.LatLng;
import com.yelp.fusion.client.connection.YelpFusionApi;
import com.yelp.fusion.client.connection.YelpFusionApiFactory;
import com.yelp.fusion.client.models.Business;

import app.dialog.ProgressDialogFragment;
import app.distance.GeocodeTask;
import app.distance.MapUtils;
import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.marker.LocationItem;
import app.distance.UnitConverter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own listener for filtering, keyboard search, row taps, geocode results, dialog
 * cancellation and the term field's empty state.
 */
public class YelpSearchFragment extends SearchFragment implements Filter.FilterListener, TextView.OnEditorActionListener,
        AdapterView.OnItemClickListener, GeocodeTask.LatLngCallback, ProgressDialogFragment.ProgressListener,
        ClearableAutoCompleteTextView.OnEmptyStateListener {

    public BusinessAdapter resultsAdapter;
    public ClearableAutoCompleteTextView searchText;
    public ClearableAutoCompleteTextView nearText;

    public ListView resultsList;
    public ImageButton searchButton;
    public TextView emptyView;
    /**
     * Both stored places are copied from the hosting activity in onCreateView, and BusinessFilter
     * matches the near text against them before falling back to geocoding.
     */
    public LocationItem nearLocation = null;
    public LocationItem currentLocation = null;
    public AutocompleteAdapter nearAdapter;
    /**
     * Set by onItemClick and read when the menu result and the geocode result arrive; null means
     * there is no business to act on.
     */
    public Business selectedBusiness = null;
    /**
     * Kept so onProgressCancelled can cancel it, and cleared once a result arrives.
     */
    public GeocodeTask geocodeTask = null;
    // -1: no action pending
    public int pendingAction = -1;
    /**
     * Built once in onCreateView from a string resource key, and BusinessFilter sends every search
     * through it.
     */
    public YelpFusionApi yelpApi;
    public YelpFusionApiFactory yelpApiFactory;

    /**
     * Called from BusinessFilter.performFiltering, which runs off the UI thread, so the change is
     * posted to the UI thread. Nothing happens when getActivity() returns null.
     */
    public static void showProgress(YelpSearchFragment fragment, boolean show) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ProgressVisibilityTask(fragment, show));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both lists are saved only once both adapters exist, that is after onCreateView has built the
        // view. These keys are the ones read back there on restore.
        if (null != resultsAdapter && null != nearAdapter) {
            outState.putSerializable("listItemsYelp", resultsAdapter.businesses);
            outState.putSerializable("listItemsNearMe", nearAdapter.suggestions);
        }
    }

    @Override
    public void onFilterComplete(int count) {
        // Runs after publishResults. It jumps back to the first row and hides the progress
        // indicator that performFiltering turned on.
        resultsList.smoothScrollToPosition(0);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new ProgressVisibilityTask(this, false));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This can be null, since getItem returns null past the end of the list. It is stored
        // before the check so that a null pick clears an earlier selection, and onActivityResult(int, int,
        // Intent) then ignores the menu result.
        Business business = (Business) parent.getItemAtPosition(position);
        selectedBusiness = business;
        if (null != business) {
            PlaceInfo pi = new PlaceInfo(business);
            showContextMenu(pi.name, true);
        }
    }

    /**
     * Shows a toast and stops when there is no network. Otherwise it hides the keyboard and starts
     * the filter with this fragment as listener, so onFilterComplete follows.
     */
    public final void search(String query) {
        if (!MapUtils.isNetworkConnected(getActivity())) {
            OfflineNavigatorApplication.showToast(getActivity(), getString(R.string.str_search_error_internet), true);
            return;
        }
        hideKeyboard();
        resultsAdapter.getFilter().filter(query, this);
    }

    /**
     * The task reports back through onLatLngResolved, and it is kept in geocodeTask so cancelling
     * the progress dialog can stop it.
     */
    public final void geocodeAddress(PlaceInfo pi) {
        geocodeTask = new GeocodeTask(getActivity(), this);
        geocodeTask.execute(pi.fullAddress);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container nothing is inflated and none of the fields set below are assigned.
        if (container == null) {
            return null;
        }

        // The view and the fields below are built once per instance, and later calls reuse
        // contentView.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.tab_yelp_layout, container, false);

            // Both casts require getActivity() to be a TabbedSearchActivityPortrait; any other type throws
            // ClassCastException.
            currentLocation = ((TabbedSearchActivityPortrait) getActivity()).markerData;
            nearLocation = ((TabbedSearchActivityPortrait) getActivity()).markerDataNear;

            searchText = contentView.findViewById(R.id.et_google_search);
            resultsList = contentView.findViewById(R.id.lv_results);
            resultsList.setOnItemClickListener(this);
            yelpApiFactory = new YelpFusionApiFactory();
            try {
                yelpApi = yelpApiFactory.createAPI(getString(R.string.str_yelp_yelp_api_key));
            } catch (IOException e) {
                e.printStackTrace();
            }
            resultsAdapter = new BusinessAdapter(getActivity(), R.layout.autocomplete_yelp_search_list_item);
            resultsList.setAdapter(resultsAdapter);
            searchText.setOnEditorActionListener(this);
            searchText.setOnEmptyStateChanged(this);

            this.nearText = contentView.findViewById(R.id.et_near);

            // Near-field suggestions come from the saved state when present, otherwise from the
            // stored locations.
            ArrayList<String> items = new ArrayList<>();
            if (null != savedInstanceState) {
                ArrayList<String> list = savedInstanceState.getStringArrayList("listItemsNearMe");
                if (null != list) {
                    items.addAll(list);
                }
                ArrayList<Business> businesses = (ArrayList<Business>) savedInstanceState.getSerializable("listItemsYelp");
                if (null != businesses) {
                    resultsAdapter.businesses = businesses;
                }
            }
            // With nothing restored, the list gets the current-location label if that location
            // exists and the near title if a near location exists. The field shows the near title,
            // or the current-location label when there is no near location. For example, with both
            // set the list has two entries and the field holds the near title.
            if (0 == items.size()) {
                if (currentLocation != null) {
                    items.add(getString(R.string.current_location));
                }
                if (nearLocation != null) {
                    items.add(nearLocation.title);
                    this.nearText.setText(nearLocation.title);
                } else {
                    this.nearText.setText(getString(R.string.current_location));
                }
            }
            if (0 == items.size() && currentLocation != null) {
                items.add(getString(R.string.current_location));
                this.nearText.setText(R.string.current_location);
            }
            nearAdapter = new AutocompleteAdapter(getActivity(), items);
            this.nearText.setAdapter(nearAdapter);
            this.nearText.setTextColor(getResources().getColor(R.color.offlinenavigator_color));
            // Tapping the near field selects all its text so that typing replaces it.
            this.nearText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    YelpSearchFragment.this.nearText.selectAll();
                }
            });

            this.nearText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Leaving the near field empty puts back the near title or the
                    // current-location label, so the field is not left blank.
                    if (!hasFocus) {
                        if (YelpSearchFragment.this.nearText.getText().toString().isEmpty()) {
                            if (nearLocation != null) {
                                YelpSearchFragment.this.nearText.setText(nearLocation.title);
                            } else {
                                YelpSearchFragment.this.nearText.setText(getString(R.string.current_location));
                            }
                        }
                    }
                }
            });
            this.nearText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a suggestion moves focus on to the term field.
                    YelpSearchFragment.this.searchText.requestFocus();
                }
            });

            progressLayout = (LinearLayout) contentView.findViewById(R.id.linlaHeaderProgress);
            searchButton = contentView.findViewById(R.id.buttonSearch);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String search = searchText.getText().toString();
                    // Only the term is checked here; the button's enabled state is set in
                    // onEmptyStateChanged.
                    if (search.length() > 0) {
                        search(search);
                    }
                }
            });
            emptyView = contentView.findViewById(R.id.empty_search);
            // The list shows emptyView whenever the adapter has no rows.
            resultsList.setEmptyView(emptyView);
            this.nearText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Colours the near text by whether it names a stored place. The near title or
                    // the current-location label gets the app colour; anything else turns white,
                    // and BusinessFilter will have to geocode it.
                    String text = s.toString();
                    boolean validLocation = false;
                    if (nearLocation != null && !TextUtils.isEmpty(nearLocation.title)) {
                        String nearTitle = nearLocation.title;
                        validLocation = text.equals(nearTitle);
                    }
                    if (validLocation || s.toString().equals(getActivity().getString(R.string.current_location))) {
                        YelpSearchFragment.this.nearText.setTextColor(getActivity().getResources().getColor(R.color.offlinenavigator_color));

                    } else {
                        YelpSearchFragment.this.nearText.setTextColor(getActivity().getResources().getColor(R.color.white));
                    }

                }
            });

            // Sets the search button's initial enabled state from both fields.
            onEmptyStateChanged(true);

        } else {
            // already inflated
            container.removeView(contentView);
        }
        return contentView;
    }

    @Override
    public void onLatLngResolved(LatLng latLng) {
        dismissProgressDialog();
        geocodeTask = null;
        if (selectedBusiness == null) {
            OfflineNavigatorApplication.showToast(getActivity(), getResources().getString(R.string.str_location_error_location), true);
            selectedBusiness = null;
            pendingAction = -1;
            return;
        }
        PlaceInfo pi = new PlaceInfo(selectedBusiness);
        if (latLng == null) {
            // fall back to the business's own coordinates, -1 marks a missing value
            if ((pi.latitude == -1.0) || (pi.longitude == -1.0)) {
                OfflineNavigatorApplication.showToast(getActivity(), getResources().getString(R.string.str_location_error_location), true);
                selectedBusiness = null;
                pendingAction = -1;
                return;
            }
        } else {
            // A geocoded position overrides the business's own coordinates.
            pi.latitude = latLng.latitude;
            pi.longitude = latLng.longitude;
        }
        if (selectedBusiness != null) {
            // Action 3 saves the place and skips finishWithResult. Any other action is passed on,
            // for example 1 after menu result 1.
            if (pendingAction == 3) {
                saveLocation(getActivity(), pi);
                return;
            }
        }
        finishWithResult(pendingAction, pi);
    }

    @Override
    public void onProgressCancelled() {
        // Stops a running geocode and forgets it, and does nothing when none is running.
        if (geocodeTask != null) {
            geocodeTask.cancel(true);
            geocodeTask = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 carries the context menu's choice in resultCode. It is ignored when no
        // business is selected, for example after a tap past the last row.
        if (requestCode == 0) {
            if (selectedBusiness == null) {
                return;
            }
            final PlaceInfo pi = new PlaceInfo(selectedBusiness);
            switch (resultCode) {
                case 0:
                    // Showing the place needs GPS. If ensureGpsEnabled returns false, this returns
                    // with pendingAction left unchanged and no geocode started.
                    if (!ensureGpsEnabled()) {
                        return;
                    }
                    pendingAction = 2;
                    showProgressDialog(getResources().getString(R.string.str_progress_dialog_title_opening_location), true);
                    break;
                case 1:
                    pendingAction = 1;
                    showProgressDialog(getResources().getString(R.string.str_progress_dialog_title_opening_location), true);
                    break;
                case 3:
                    pendingAction = 3;
                    showProgressDialog(getResources().getString(R.string.str_progress_dialog_title_saving_location), false);
                    break;
                case 2:
                    // Details need no coordinates, so the business goes straight to the detail
                    // activity and no geocode starts.
                    Intent intent = new Intent(getActivity(), SearchDetailActivityPortrait.class);
                    intent.putExtra("yelpBusiness", selectedBusiness);
                    startActivity(intent);
                    return;
                // Any other result code does nothing.
                default:
                    return;
            }
            // Only cases 0, 1 and 3 reach here; they geocode the full address, and
            // onLatLngResolved acts on the stored pendingAction.
            geocodeAddress(pi);
        }
    }

    @Override
    public void onEmptyStateChanged(boolean isEmpty) {
        // Ignores isEmpty and reads both fields, so the button stays off unless the term and the
        // near text are both non-empty.
        boolean searchFieldsEmpty = TextUtils.isEmpty(searchText.getText().toString()) || TextUtils.isEmpty(nearText.getText().toString());
        searchButton.setEnabled(!searchFieldsEmpty);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Keyboard search runs only when both fields have text. The action is consumed either way,
        // while other actions return false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!(TextUtils.isEmpty(searchText.getText().toString()) || TextUtils.isEmpty(nearText.getText().toString()))) {
                search(searchText.getText().toString());
            }
            return true;
        }
        return false;
    }

    /**
     * Keeps its own businesses list instead of ArrayAdapter's storage, and getCount, getItem and
     * BusinessFilter all work on that list.
     */
    public class BusinessAdapter extends ArrayAdapter<Business> implements Filterable {

        /**
         * The outer fragment, through which BusinessFilter reads the fields, stored locations and
         * Yelp client.
         */
        final YelpSearchFragment fragment = YelpSearchFragment.this;
        /**
         * Replaced whole by BusinessFilter.publishResults and by the saved-state restore in
         * onCreateView.
         */
        public ArrayList<Business> businesses = new ArrayList<Business>();
        public int itemLayoutId;

        public BusinessAdapter(Context context, int itemLayoutId) {
            super(context, itemLayoutId);
            this.itemLayoutId = itemLayoutId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given; otherwise a new row is inflated and its child
            // views are cached in a ViewHolder tag. Any exception while filling the row is logged
            // and the row is returned as it stands.
            View rowView = convertView;

            try {
                Business b = getItem(position);

                if (rowView == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    rowView = inflater.inflate(itemLayoutId, null);
                    // configure view holder
                    final ViewHolder viewHolder = new ViewHolder();
                    viewHolder.addressLine1 = rowView.findViewById(R.id.textViewAddressLine1);
                    viewHolder.addressLine2 = rowView.findViewById(R.id.textViewAddressLine2);
                    viewHolder.distance = rowView.findViewById(R.id.textViewDistance);
                    viewHolder.phone = rowView.findViewById(R.id.textViewTelNo);
                    viewHolder.ratingImage = rowView.findViewById(R.id.imageViewRating);
                    viewHolder.ratingImage.setVisibility(View.VISIBLE);
                    viewHolder.reviewCount = rowView.findViewById(R.id.textViewNumberOfReviews);
                    viewHolder.reviewCount.setVisibility(View.VISIBLE);

                    rowView.setTag(viewHolder);
                }
                ViewHolder holder = (ViewHolder) rowView.getTag();
                PlaceInfo pi = new PlaceInfo(b);
                holder.addressLine1.setText(pi.name);
                holder.addressLine2.setText(pi.displayAddress);
                holder.phone.setVisibility(View.VISIBLE);
                holder.phone.setText(b.getDisplayPhone());
                UnitPreferences distance = UnitConverter.convert(fragment.getActivity(), application.settingsHelper.distanceUnit,
                        b.getDistance(), ScaleMode.Default);
                holder.distance.setText(distance.label + distance.subtitle);
                // The cast truncates, and a remainder of exactly 0.5 picks the half-star image.
                // For example, 3.5 gives rating 3, hasHalf true and stars_3_5, while 3.7 gives
                // stars_3.
                int rating = (int) b.getRating();
                boolean hasHalf = (b.getRating() - rating == 0.5);
                int ratingImageId = 0;
                switch (rating) {
                    // A rating of -1 leaves ratingImageId at 0, and any value above 5 or below -1
                    // uses stars_0.
                    case -1:
                        break;
                    case 0:
                        ratingImageId = R.drawable.stars_0;
                        break;
                    case 1:
                        ratingImageId = hasHalf ? R.drawable.stars_1_5 : R.drawable.stars_1;
                        break;
                    case 2:
                        ratingImageId = hasHalf ? R.drawable.stars_2_5 : R.drawable.stars_2;
                        break;
                    case 3:
                        ratingImageId = hasHalf ? R.drawable.stars_3_5 : R.drawable.stars_3;
                        break;
                    case 4:
                        ratingImageId = hasHalf ? R.drawable.stars_4_5 : R.drawable.stars_4;
                        break;
                    case 5:
                        ratingImageId = R.drawable.stars_5;
                        break;
                    default:
                        ratingImageId = R.drawable.stars_0;
                        break;
                }
                try {
                    holder.ratingImage.setImageDrawable(getResources().getDrawable(ratingImageId));
                    // Exactly one review uses the singular string; any other count, zero included,
                    // uses the other string, and the count is formatted into it.
                    String reviews = String.format(getString(b.getReviewCount() == 1
                            ? R.string.str_yelp_one_review : R.string.str_yelp_non_or_more_than_one_reviews), b.getReviewCount());
                    holder.reviewCount.setText(reviews);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return rowView;
        }

        @Override
        public int getCount() {
            return businesses.size();
        }

        @Override
        public Business getItem(int position) {
            // Returns null instead of throwing past the end, which onItemClick relies on.
            if (position >= businesses.size()) {
                return null;
            }
            return businesses.get(position);
        }

        @Override
        public Filter getFilter() {
            // Builds a new filter on each call.
            return new BusinessFilter(this);
        }

        /**
         * Holds a row's child views so that recycled rows skip the findViewById lookups.
         */
        public final class ViewHolder {
            public TextView addressLine1;
            public TextView addressLine2;
            public TextView phone;
            public TextView distance;
            public ImageView ratingImage;
            public TextView reviewCount;
        }
    }
}
