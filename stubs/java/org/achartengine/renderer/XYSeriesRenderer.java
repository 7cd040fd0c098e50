// Stand-in for AChartEngine (org.achartengine), which no registry serves: how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

public class XYSeriesRenderer {
    private int color = Color.BLUE;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
