/*
 * Dropdown adapter for an autocomplete field that lists location items as two-line rows showing
 * title and address. Its filter searches every item in the shared MarkerRegistry map, not the list
 * it currently shows. publishResults then replaces that list with the matches. getCount, getItem
 * and getView all read whatever list the last filter run published.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.pelbevik.offlinenavigator.R;

import app.distance.MapUtils;
import app.marker.LocationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MarkerSuggestionAdapter extends ArrayAdapter implements Filterable {
    /**
     * Starts empty and is replaced whole by publishResults, not kept in ArrayAdapter's own
     * storage. For that reason getCount and getItem are overridden to read it.
     */
    public List<LocationItem> items;

    public MarkerSuggestionAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        this.items = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int index) {
        return items.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LocationItem item = items.get(position);
        // A new row is inflated once and its two text views are cached in a ViewHolder stored as
        // the row's tag. Recycled rows take the holder back from the tag and skip the lookups.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.autocomplete_marker_list_item, parent, false);
            holder = new ViewHolder();
            holder.addressLine1 = convertView.findViewById(R.id.textViewAddressLine1);
            holder.addressLine2 = convertView.findViewById(R.id.textViewAddressLine2);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.addressLine1.setText(item.title);
        holder.addressLine2.setText(item.address);
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            public FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<LocationItem> filteredValues = new ArrayList<>();
                // A null constraint returns an empty result. Otherwise an item matches when its
                // title or address contains the typed text in any case. The text is quoted, so it
                // matches as plain text.
                if (constraint != null) {
                    String typed = Pattern.quote(constraint.toString());
                    // Only the registry's location items are searched. The adapter's current items
                    // list plays no part.
                    for (LocationItem item : MarkerRegistry.INSTANCE.markers.values()) {
                        if (MapUtils.matchesRegex(item.title, typed) ||
                                MapUtils.matchesRegex(item.address, typed)) {
                            filteredValues.add(item);
                        }
                    }
                }
                filterResults.values = filteredValues;
                filterResults.count = filteredValues.size();
                return filterResults;
            }

            @Override
            public void publishResults(CharSequence constraint, FilterResults results) {
                items = (List<LocationItem>) results.values;
                // An empty result marks the data invalid. Otherwise the rows are refreshed with
                // the new list.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Cached text views for one row, kept as that row's tag.
     */
    public final class ViewHolder {
        public TextView addressLine1;
        public TextView addressLine2;
    }
}
