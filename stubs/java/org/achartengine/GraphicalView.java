// Stand-in for AChartEngine (org.achartengine), which no registry serves: a view that draws a line chart on
// its canvas: chart title, x axis, one y axis per scale (left, and right for a second scale) with their
// titles and min/mid/max labels, each series as a line in its renderer's colour, and a legend below.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Locale;

/**
 * The view has no touch handling, so the chart cannot be panned or zoomed, unlike AChartEngine's
 * view when the renderer enables those.
 */
public class GraphicalView extends View {
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int scales = renderer.getScalesCount();
        // ranges: [0] is x, [1 + scale] is each y scale; min in column 0, max in column 1
        double[][] range = new double[1 + scales][];
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            for (int j = 0; j < series.getItemCount(); j++) {
                include(range, 0, series.getX(j));
                include(range, 1 + series.getScaleNumber(), series.getY(j));
            }
        }
        for (double[] minMax : range) {
            if (minMax != null && minMax[0] == minMax[1]) {
                minMax[0] -= 1;
                minMax[1] += 1;
            }
        }
        float axisSize = renderer.getAxisTitleTextSize();
        float legendSize = renderer.getLegendTextSize();
        paint.setTextSize(axisSize);
        // The margins come from the text sizes alone; margins set on an AChartEngine renderer have
        // no counterpart here.
        float left = axisSize * 2 + labelWidth(range[1]);
        float right = getWidth() - (scales > 1 ? axisSize * 2 + labelWidth(range[2]) : axisSize);
        float top = renderer.getChartTitleTextSize() * 2;
        float bottom = getHeight() - axisSize * 3 - legendSize * 2;

        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(renderer.getChartTitleTextSize());
        canvas.drawText(renderer.getChartTitle(), getWidth() / 2f, renderer.getChartTitleTextSize() * 1.3f, paint);
        paint.setTextSize(axisSize);
        canvas.drawLine(left, bottom, right, bottom, paint);
        canvas.drawText(renderer.getXTitle(), (left + right) / 2, bottom + axisSize * 2.6f, paint);
        // Each axis gets exactly three labels (minimum, middle and maximum), where AChartEngine
        // spaces the number of labels the renderer asks for.
        for (int k = 0; k <= 2 && range[0] != null; k++) {
            float x = left + (right - left) * k / 2;
            canvas.drawLine(x, bottom, x, bottom + axisSize / 3, paint);
            canvas.drawText(label(range[0], k), x, bottom + axisSize * 1.3f, paint);
        }
        // At most two y axes are drawn, left and right, even when the renderer has more scales.
        for (int scale = 0; scale < Math.min(scales, 2); scale++) {
            float x = scale == 0 ? left : right;
            float side = scale == 0 ? -1 : 1;
            canvas.drawLine(x, top, x, bottom, paint);
            float titleX = scale == 0 ? axisSize : getWidth() - axisSize;
            canvas.save();
            canvas.rotate(90 * side, titleX, (top + bottom) / 2);
            canvas.drawText(renderer.getYTitle(scale), titleX, (top + bottom) / 2, paint);
            canvas.restore();
            paint.setTextAlign(scale == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
            for (int k = 0; k <= 2 && range[1 + scale] != null; k++) {
                float y = bottom - (bottom - top) * k / 2;
                canvas.drawLine(x, y, x + side * axisSize / 3, y, paint);
                canvas.drawText(label(range[1 + scale], k), x + side * axisSize / 2, y + axisSize / 3, paint);
            }
            paint.setTextAlign(Paint.Align.CENTER);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(legendSize);
        float legendX = left;
        for (int i = 0; i < dataset.getSeriesCount(); i++) {
            XYSeries series = dataset.getSeriesAt(i);
            double[] xRange = range[0], yRange = range[1 + series.getScaleNumber()];
            paint.setColor(renderer.getSeriesRendererAt(i).getColor());
            paint.setStrokeWidth(3);
            paint.setStyle(Paint.Style.STROKE);
            Path path = new Path();
            for (int j = 0; j < series.getItemCount(); j++) {
                float x = left + (float) ((series.getX(j) - xRange[0]) / (xRange[1] - xRange[0])) * (right - left);
                float y = bottom - (float) ((series.getY(j) - yRange[0]) / (yRange[1] - yRange[0])) * (bottom - top);
                if (j == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
            float legendY = getHeight() - legendSize * 0.8f;
            canvas.drawLine(legendX, legendY - legendSize / 3, legendX + legendSize * 2, legendY - legendSize / 3, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1);
            canvas.drawText(series.getTitle(), legendX + legendSize * 2.5f, legendY, paint);
            legendX += legendSize * 4 + paint.measureText(series.getTitle());
        }
    }

    private static void include(double[][] range, int index, double value) {
        if (range[index] == null) {
            range[index] = new double[] {value, value};
        } else {
            range[index][0] = Math.min(range[index][0], value);
            range[index][1] = Math.max(range[index][1], value);
        }
    }

    private static String label(double[] range, int step) {
        double value = range[0] + (range[1] - range[0]) * step / 2;
        return String.format(Locale.US, Math.abs(value) >= 100 ? "%.0f" : "%.1f", value);
    }

    private float labelWidth(double[] range) {
        return range == null ? 0 : Math.max(paint.measureText(label(range, 0)), paint.measureText(label(range, 2)));
    }
}
