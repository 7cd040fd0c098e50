// Stand-in for AChartEngine (org.achartengine), which no registry serves: the chart's titles, text sizes
// (in pixels), one y-axis title per scale (scale 0 on the left, scale 1 on the right) and one renderer per
// series, in the dataset's order.
package org.achartengine.renderer;

import java.util.ArrayList;

public class XYMultipleSeriesRenderer {
    private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<>();
    private final String[] yTitles;
    private String chartTitle = "";
    private String xTitle = "";
    private float chartTitleTextSize = 15;
    private float axisTitleTextSize = 12;
    private float legendTextSize = 12;

    public XYMultipleSeriesRenderer() {
        this(1);
    }

    public XYMultipleSeriesRenderer(int scaleNumber) {
        yTitles = new String[scaleNumber];
        java.util.Arrays.fill(yTitles, "");
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getScalesCount() {
        return yTitles.length;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public void setChartTitle(String title) {
        chartTitle = title;
    }

    public String getXTitle() {
        return xTitle;
    }

    public void setXTitle(String title) {
        xTitle = title;
    }

    public String getYTitle(int scale) {
        return yTitles[scale];
    }

    public void setYTitle(String title) {
        setYTitle(title, 0);
    }

    public void setYTitle(String title, int scale) {
        yTitles[scale] = title;
    }

    public float getChartTitleTextSize() {
        return chartTitleTextSize;
    }

    public void setChartTitleTextSize(float size) {
        chartTitleTextSize = size;
    }

    public float getAxisTitleTextSize() {
        return axisTitleTextSize;
    }

    public void setAxisTitleTextSize(float size) {
        axisTitleTextSize = size;
    }

    public float getLegendTextSize() {
        return legendTextSize;
    }

    public void setLegendTextSize(float size) {
        legendTextSize = size;
    }
}
