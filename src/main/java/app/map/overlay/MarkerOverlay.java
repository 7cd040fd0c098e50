package app.map.overlay;
import com.pelbevik.offlinenavigator.R;
public class MarkerOverlay {
    public static Integer[] myLocationIcons = new Integer[] { R.drawable.my_location_blue, R.drawable.my_location_green, R.drawable.my_location_orange, R.drawable.my_location_yellow };
    public static Integer[] savedMarkerIcons = new Integer[] { R.drawable.map_marker_saved_orange, R.drawable.map_marker_saved_blue, R.drawable.map_marker_saved_yellow, R.drawable.map_marker_saved_green, R.drawable.map_marker_saved_dark_blue, R.drawable.map_marker_saved_purple, R.drawable.map_marker_saved_red };
}
