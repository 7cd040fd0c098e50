package app.gpslog;

import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.distance.ScaleMode;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.distance.UnitConverter;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortrait;

import java.util.List;

/**
 * Walks the log's points to build speed, altitude and cumulative distance values in the user's
 * units.
 */
public class TrackChartFragment extends GpsLogFragmentBase
{
	public GpsLog track;
	public OfflineNavigatorApplication app;
	public TrackChartFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// With no container there is nothing to attach to, so no view is returned.
		if (container == null)
			return null;

		// Inflated and computed only once. Later calls return the cached view.
		if (view == null) {
			view = inflater.inflate(R.layout.track_chart_layout, container, false);
			app = (OfflineNavigatorApplication)getActivity().getApplication();

			// The hosting activity must be TabbedGpsLogActivityPortrait.
			track = ((TabbedGpsLogActivityPortrait)getActivity()).gpsLog;
			if (track != null) {
				List<GpsLogItem> items = track.logItems;
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				ScaleMode dm = ScaleMode.LargeUnits;
				// Below 1000, cumulative distance uses SmallUnits. Altitude always uses
				// SmallUnits.
				if (track.distance < 1000.0f)
					dm = ScaleMode.SmallUnits;
				UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, 0.0, dm);
				UnitConverter.convert(getActivity(), app.settingsHelper.speedUnit, 0.0);
				UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, 0.0, ScaleMode.SmallUnits);
				Location prevLoc = null;
				float distance = 0.0f;
				for (int i = 0; i < items.size(); i++) {
					GpsLogItem item = items.get(i);
					Location curLoc = new Location(String.valueOf(item.id));
					curLoc.setSpeed(item.speed);
					curLoc.setAccuracy(item.accuracy);
					curLoc.setLatitude(item.latitude);
					curLoc.setLongitude(item.longitude);
					curLoc.setAltitude(item.altitude);
					curLoc.setBearing(item.bearing);
					if (prevLoc != null)
						distance += curLoc.distanceTo(prevLoc);
					UnitConverter.convert(getActivity(), app.settingsHelper.speedUnit, curLoc.getSpeed());
					UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, curLoc.getAltitude(), ScaleMode.SmallUnits);
					UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, distance, dm);
					prevLoc = curLoc;
				}

				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_title_size), metrics);
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_axis_title_text_size), metrics);
				TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_legend_size), metrics);
			}
		} else {
			// the cached view is reused, so detach it from its previous parent
			((ViewGroup)view.getParent()).removeView(view);
		}

		return view;
	}
}
