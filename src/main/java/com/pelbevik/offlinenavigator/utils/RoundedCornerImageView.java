/*
 * An ImageView that clips all drawing to a rounded rectangle covering the whole view. The path and
 * bounds objects are reset and reused on each draw.
 */
package com.pelbevik.offlinenavigator.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelbevik.offlinenavigator.R;

import app.distance.MapUtils;

public class RoundedCornerImageView extends ImageView {
    public Path clipPath = new Path();
    public final RectF clipBounds = new RectF();

    public RoundedCornerImageView(Context context) {
        super(context);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        clipBounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        // The horizontal radius is 5 dp and the vertical one is photo_corner_radius cut to an int,
        // so the corners are elliptical if the two differ.
        clipPath.addRoundRect(clipBounds, MapUtils.dpToPx(5),
                ((int) getResources().getDimension(R.dimen.photo_corner_radius)), Path.Direction.CW);
        // The clip is set before super.onDraw so the image is drawn only inside the rounded shape.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
