/*
 * Orders LocationItem objects according to sortType. 0 sorts by title, 1 by the integer marker
 * field, and 2 by distance from the activity's existingMarker, nearest first. Any other value
 * makes every pair compare equal.
 */
package app.core;

import com.pelbevik.offlinenavigator.MarkerActivityPortrait;

import app.marker.LocationItem;

import java.util.Comparator;

public class MarkerComparator implements Comparator {
    public final int sortType;
    public final MarkerActivityPortrait activity;

    public MarkerComparator(MarkerActivityPortrait activity, int sortType) {
        super();
        this.activity = activity;
        this.sortType = sortType;
    }

    @Override
    public int compare(Object o1, Object o2) {
        LocationItem item1 = (LocationItem) o1;
        LocationItem item2 = (LocationItem) o2;
        int result = 0;
        switch (sortType) {
            case 0:
                result = item1.title.compareTo(item2.title);
                break;
            case 1:
                result = Integer.compare(item1.marker, item2.marker);
                break;
            case 2: {
                // Both distances are recomputed on every comparison. They use whatever
                // existingMarker holds at that moment.
                final double v1 = activity.distanceBetween(activity.existingMarker, item1);
                final double v2 = activity.distanceBetween(activity.existingMarker, item2);
                result = Double.compare(v1, v2);
            }
            break;
        }
        return result;
    }
}
