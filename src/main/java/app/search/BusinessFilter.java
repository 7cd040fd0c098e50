/*
 * Runs a Yelp business search as an Android Filter for the fragment's results list.
 * performFiltering runs on the filter's worker thread. It shows the progress indicator, turns the
 * fragment's near text into coordinates and queries the fragment's Yelp client with the term and
 * those coordinates. publishResults then swaps the resulting list into the adapter on the UI
 * thread. When no place can be located, or when any step throws, the result is an empty list.
 */
package app.search;

import android.text.TextUtils;
import android.widget.Filter;

import com.pelbevik.offlinenavigator.R;
import com.google.android.gms.maps.model.LatLng;
import com.yelp.fusion.client.models.Business;
import com.yelp.fusion.client.models.SearchResponse;

import app.distance.GeocodeTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds no state besides the adapter, whose getFilter builds a new instance on each call.
 */
public class BusinessFilter extends Filter {
    private final YelpSearchFragment.BusinessAdapter adapter;

    public BusinessFilter(YelpSearchFragment.BusinessAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void publishResults(CharSequence prefix, FilterResults results) {
        // Replaces the adapter's list outright rather than merging, so a failed search leaves the
        // list empty.
        adapter.businesses = (ArrayList<Business>) results.values;
        // An empty adapter makes the ListView show the fragment's empty view.
        if (results.count > 0) {
            adapter.notifyDataSetChanged();
        } else {
            adapter.notifyDataSetInvalidated();
        }
    }

    @Override
    public FilterResults performFiltering(final CharSequence _term) {
        // Progress is switched on here and switched off by the fragment's onFilterComplete once
        // results are published.
        YelpSearchFragment.showProgress(adapter.fragment, true);
        FilterResults filterResults = new FilterResults();
        ArrayList<Business> businesses = new ArrayList<>();
        if (_term != null) {
            YelpSearchFragment fragment = adapter.fragment;
            String term = _term.toString();
            String near = fragment.nearText.getText().toString();
            // Both the term and the near text must be non-empty, otherwise the empty list is
            // returned without any request.
            if (!TextUtils.isEmpty(term) && !TextUtils.isEmpty(near)) {
                try {
                    double latitude = 0;
                    double longitude = 0;
                    boolean located = true;
                    // Coordinates come from the first match in this order. First the stored
                    // current location, when the near text is exactly the current_location string.
                    // Then the stored near location, when the text equals its title. Otherwise the
                    // typed text is geocoded.
                    if (fragment.currentLocation != null
                            && near.equals(fragment.getActivity().getString(R.string.current_location))) {
                        latitude = fragment.currentLocation.latitude;
                        longitude = fragment.currentLocation.longitude;
                    } else if (fragment.nearLocation != null && near.equals(fragment.nearLocation.title)) {
                        latitude = fragment.nearLocation.latitude;
                        longitude = fragment.nearLocation.longitude;
                    } else {
                        // resolve the entered place to coordinates
                        LatLng latLng = new GeocodeTask(fragment.getActivity(), null).execute(near).get();
                        // get() blocks this worker thread until the geocode ends, and a null
                        // LatLng leaves located false so no search is sent.
                        if (latLng != null) {
                            latitude = latLng.latitude;
                            longitude = latLng.longitude;
                        } else {
                            located = false;
                        }
                    }
                    if (located) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put(fragment.getString(R.string.str_yelp_search_param_term), term);
                        // Coordinates are sent as decimal strings, for example 59.9 becomes
                        // "59.9".
                        params.put(fragment.getString(R.string.str_yelp_search_param_latitude), String.valueOf(latitude));
                        params.put(fragment.getString(R.string.str_yelp_search_param_longitude), String.valueOf(longitude));
                        //Fire off the query
                        SearchResponse response = fragment.yelpApi.getBusinessSearch(params).execute().body();
                        // fails on a response without a business list, keeping the result empty
                        response.getBusinesses().size();
                        businesses = response.getBusinesses();
                    }
                } catch (Exception e) {
                    // An exception from the geocode wait, the request or the response is logged,
                    // and businesses keeps the empty list it started with.
                    e.printStackTrace();
                }
            }
        }
        if (null != businesses) {
            filterResults.values = businesses;
            filterResults.count = businesses.size();
        }
        return filterResults;
    }
}
