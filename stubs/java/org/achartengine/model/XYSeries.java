// Stand-in for AChartEngine (org.achartengine), which no registry serves: one named series of x/y values,
// drawn against the y scale its number names.
package org.achartengine.model;

import java.util.ArrayList;

public class XYSeries {
    private final String title;
    private final int scaleNumber;
    private final ArrayList<double[]> points = new ArrayList<>();

    public XYSeries(String title) {
        this(title, 0);
    }

    public XYSeries(String title, int scaleNumber) {
        this.title = title;
        this.scaleNumber = scaleNumber;
    }

    public void add(double x, double y) {
        points.add(new double[] {x, y});
    }

    public String getTitle() {
        return title;
    }

    public int getScaleNumber() {
        return scaleNumber;
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
