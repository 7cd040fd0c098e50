// Stand-in for AChartEngine (org.achartengine), which no registry serves: the series a chart draws.
package org.achartengine.model;

import java.util.ArrayList;

public class XYMultipleSeriesDataset {
    private final ArrayList<XYSeries> series = new ArrayList<>();

    public void addSeries(XYSeries xySeries) {
        series.add(xySeries);
    }

    public int getSeriesCount() {
        return series.size();
    }

    public XYSeries getSeriesAt(int index) {
        return series.get(index);
    }
}
