package app.colorpicker;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layer drawable that tints all its layers with one color and darkens that tint while pressed or
 * focused.
 */
public class StateColorDrawable extends LayerDrawable {
    public int color;

    public StateColorDrawable(Drawable[] layers, int color) {
        super(layers);
        this.color = color;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass view state changes to onStateChange.
        return true;
    }

    @Override
    public boolean onStateChange(int[] state) {
        boolean csChange = false;
        for (int s : state)
            if (s == android.R.attr.state_pressed || s == android.R.attr.state_focused)
                csChange = true;

        int color = this.color;
        if (csChange) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            // Scaling the HSV value by 0.7 dims the color by 30%: a value of 1.0 becomes 0.7,
            // while hue and saturation stay.
            hsv[2] = hsv[2] * 0.7f;
            color = Color.HSVToColor(hsv);
        }

        // SRC_ATOP paints the color only over the layers' opaque pixels.
        super.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return super.onStateChange(state);
    }
}
