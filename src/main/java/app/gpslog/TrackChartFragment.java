/*
 * The chart view is built once, on the first onCreateView, and kept in the inherited view field.
 * Later calls return that same view after detaching it from its old parent. The log comes from the
 * host activity, which must be a TabbedGpsLogActivityPortrait, and the units come from the
 * application's settings. Each point goes through UnitConverter, and value() turns its text label
 * back into a number, so points the converter cannot express are dropped from their series.
 */
package app.gpslog;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.distance.ScaleMode;
import app.distance.UnitPreferences;
import app.marker.GpsLog;
import app.marker.GpsLogItem;
import app.distance.UnitConverter;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;
import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.gpslog.TabbedGpsLogActivityPortrait;

import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Walks the log's points to build speed, altitude and cumulative distance values in the user's
 * units, and draws speed and altitude against distance as a line chart.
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
		// Without a container there is nothing to attach to, so no view is created or cached.
		if (container == null)
			return null;

		if (view == null) {
			view = inflater.inflate(R.layout.track_chart_layout, container, false);
			app = (OfflineNavigatorApplication)getActivity().getApplication();

			track = ((TabbedGpsLogActivityPortrait)getActivity()).gpsLog;
			// With no log, the empty layout is still cached, so later calls do not retry building
			// the chart.
			if (track != null) {
				List<GpsLogItem> items = track.logItems;
				DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
				ScaleMode distanceScale = ScaleMode.LargeUnits;
				// Below 1000 the x axis uses the small unit. For example, a distance of 850 picks
				// SmallUnits, while 1200 stays on LargeUnits.
				if (track.distance < 1000.0f)
					distanceScale = ScaleMode.SmallUnits;
				// These are converted from 0.0 only to get each unit's subtitle for the axis
				// titles.
				UnitPreferences distanceUnit = UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, 0.0, distanceScale);
				UnitPreferences speedUnit = UnitConverter.convert(getActivity(), app.settingsHelper.speedUnit, 0.0);
				UnitPreferences altitudeUnit = UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, 0.0, ScaleMode.SmallUnits);
				// The second constructor argument is the y scale index: speed uses scale 0 and
				// altitude uses scale 1, matching the two-scale renderer below.
				XYSeries speedSeries = new XYSeries(getString(R.string.str_track_chart_speed), 0);
				XYSeries altitudeSeries = new XYSeries(getString(R.string.str_track_chart_altitude), 1);
				Location prevLoc = null;
				float distance = 0.0f;
				for (int i = 0; i < items.size(); i++) {
					GpsLogItem item = items.get(i);
					Location curLoc = new Location(String.valueOf(item.itemId));
					curLoc.setSpeed(item.speed);
					curLoc.setAccuracy(item.accuracy);
					curLoc.setLatitude(item.latitude);
					curLoc.setLongitude(item.longitude);
					curLoc.setAltitude(item.altitude);
					curLoc.setBearing(item.bearing);
					// Distance adds up the metres between consecutive points, as
					// Location.distanceTo returns them. For example, legs of 120 and 300 give x
					// values of 0, 120 and 420 m before conversion.
					if (prevLoc != null)
						distance += curLoc.distanceTo(prevLoc);
					double speed = value(UnitConverter.convert(getActivity(), app.settingsHelper.speedUnit, curLoc.getSpeed()));
					double altitude = value(UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, curLoc.getAltitude(), ScaleMode.SmallUnits));
					// Every x value uses the scale chosen from the total distance, so the axis
					// stays in one unit.
					double x = value(UnitConverter.convert(getActivity(), app.settingsHelper.distanceUnit, distance, distanceScale));
					// Each series skips its own NaN points, so speed and altitude can end up with
					// different x values.
					if (!Double.isNaN(speed))
						speedSeries.add(x, speed);
					if (!Double.isNaN(altitude))
						altitudeSeries.add(x, altitude);
					prevLoc = curLoc;
				}

				XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer(2);
				renderer.setChartTitle(track.name);
				renderer.setXTitle(distanceUnit.subtitle);
				renderer.setYTitle(speedUnit.subtitle, 0);
				renderer.setYTitle(altitudeUnit.subtitle, 1);
				renderer.setChartTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_title_size), metrics));
				renderer.setAxisTitleTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_axis_title_text_size), metrics));
				renderer.setLegendTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, getResources().getDimension(R.dimen.chart_legend_size), metrics));
				XYSeriesRenderer speedRenderer = new XYSeriesRenderer();
				speedRenderer.setColor(Color.BLUE);
				renderer.addSeriesRenderer(speedRenderer);
				XYSeriesRenderer altitudeRenderer = new XYSeriesRenderer();
				altitudeRenderer.setColor(Color.RED);
				renderer.addSeriesRenderer(altitudeRenderer);
				XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
				dataset.addSeries(speedSeries);
				dataset.addSeries(altitudeSeries);
				((FrameLayout)view.findViewById(R.id.track_chart)).addView(ChartFactory.getLineChartView(getActivity(), dataset, renderer));
			}
		} else {
			// the cached view is reused, so detach it from its previous parent
			if (view.getParent() != null)
				((ViewGroup)view.getParent()).removeView(view);
		}

		return view;
	}

	/** The number that UnitConverter wrote, or NaN when it wrote none (an unknown value). */
	static double value(UnitPreferences converted) {
		try {
			// Double.parseDouble accepts only a '.' decimal point, so a label such as 1,5 also
			// becomes NaN and the point is left out.
			return Double.parseDouble(converted.label);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
