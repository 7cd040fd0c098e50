/*
 * A QuickContactBadge that shows a color by swapping its image for a StateColorDrawable built from
 * the calendar_color_square drawable and that color; the constructors only forward their
 * arguments.
 */
package com.pelbevik.offlinenavigator.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import com.pelbevik.offlinenavigator.R;

import app.colorpicker.StateColorDrawable;

public class CalendarColorSquare extends QuickContactBadge {
    public CalendarColorSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarColorSquare(Context context, AttributeSet attrs, int theme) {
        super(context, attrs, theme);
    }

    /**
     * The color goes to the image drawable, not the view's background, because super is never
     * called.
     */
    @Override
    public void setBackgroundColor(int color) {
        final Drawable[] layers = new Drawable[1];
        layers[0] = getContext().getResources().getDrawable(R.drawable.calendar_color_square);
        // A new StateColorDrawable is created for every color change
        setImageDrawable(new StateColorDrawable(layers, color));
    }
}
