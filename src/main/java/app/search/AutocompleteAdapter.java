/*
 * Supplies dropdown suggestions for a text field from a remote autocomplete endpoint. The filter
 * sends the typed text on a worker thread and parses the JSON "predictions" array. It then
 * publishes one list with the saved items first, followed by each prediction's description.
 * getCount, getItem and getView all read the shared suggestions list, and only publishResults
 * replaces it. getView colours the rows that come from savedItems differently from the fetched
 * ones.
 */
package app.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutocompleteAdapter extends ArrayAdapter implements Filterable {

    /**
     * List the dropdown shows; null until the first publish, and set to null again when a fetch
     * fails, in which case getCount reports 0.
     */
    public ArrayList<String> suggestions;
    /**
     * Prepended to every successful fetch, so any row index below its size is a saved item.
     */
    public ArrayList<String> savedItems;

    public AutocompleteAdapter(Context context, ArrayList<String> savedItems) {
        // The base adapter's own list is never filled; count, items and views all come from
        // suggestions through the overrides below.
        super(context, R.layout.google_search_list_item);
        this.savedItems = savedItems;
    }

    @Override
    public int getCount() {
        return suggestions == null ? 0 : suggestions.size();
    }

    @Override
    public Object getItem(int index) {
        return suggestions.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; only a missing one is inflated.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.autocomplete_places_address_listitem, parent, false);
        }
        TextView tvItem = view.findViewById(R.id.tv_google_search_item);
        tvItem.setText(suggestions.get(position));
        // Saved items occupy the first rows, so with 2 saved items and 3 predictions rows 0 and 1
        // get offlinenavigator_color and rows 2 to 4 get white.
        tvItem.setTextColor(position < savedItems.size() ? getContext().getResources().getColor(R.color.offlinenavigator_color) : getContext().getResources().getColor(R.color.white));

        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs performFiltering on a worker thread, which is why the blocking
                // request can run here; the list reaches suggestions in publishResults, on the UI
                // thread. A null constraint leaves suggestions unchanged and count 0.
                if (constraint != null) {
                    // Null when the request or the top-level parse fails, which gives a count of
                    // 0.
                    ArrayList<String> suggestions = getArrayListFromJSON(constraint.toString());
                    filterResults.values = suggestions;
                    filterResults.count = suggestions == null ? 0 : suggestions.size();
                }
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                if (constraint != null) {
                    // results.values may be null after a failed fetch, which empties the dropdown
                    // through getCount.
                    suggestions = (ArrayList<String>) results.values;
                }
                // A count of 0 invalidates the list rather than refreshing it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Returns null if the URL cannot be built, the read fails, or the body has no "predictions"
     * array. If one prediction lacks "description", the inner catch keeps the saved items and the
     * predictions read before it.
     */
    private ArrayList<String> getArrayListFromJSON(String inputPlace) {

        HttpURLConnection conn = null;
        StringBuilder responseJsonString = new StringBuilder();
        ArrayList<String> resultList = null;

        try {
            String googleSearchBase = getContext().getString(R.string.str_places_api_base);
            String searchAutocompleteFolder = getContext().getString(R.string.str_places_folder_autocomplete);
            String jsonFolder = getContext().getString(R.string.str_places_folder_json);
            String keyPart = getContext().getString(R.string.str_places_url_part_key);
            String keyValue = getContext().getString(R.string.str_places_api_key);
            String inputAppend = getContext().getString(R.string.str_places_url_part_input);

            // Encoded so spaces and reserved characters stay inside the query, e.g. "main st"
            // becomes "main+st".
            inputPlace = URLEncoder.encode(inputPlace, "utf8");
            // The URL is the six string resources joined in this order, with the encoded input
            // last.
            URL url = new URL(googleSearchBase + searchAutocompleteFolder + jsonFolder + keyPart + keyValue + inputAppend + inputPlace);

            conn = (HttpURLConnection) url.openConnection();
            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Appending only read chars keeps leftover characters from an earlier, longer chunk
            // out of the text.
            while ((read = in.read(buff)) != -1) {
                responseJsonString.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            return resultList;
        } catch (IOException e) {
            return resultList;
        } finally {
            // Runs on both paths, including after the early returns in the catch blocks.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Parsing happens after the connection is closed, from the buffered text.
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(responseJsonString.toString());
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            resultList = new ArrayList<String>(predsJsonArray.length() + savedItems.size());
            try {
                        /* Add saved items too */
                resultList.addAll(savedItems);
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    String text = predsJsonArray.getJSONObject(i).getString("description");
                    resultList.add(text);
                }
            } catch (JSONException e) {
            }

        } catch (JSONException e) {
        }

        return resultList;
    }
}
