/*
 * One tappable color swatch in the picker: it inflates its layout into itself, paints the swatch
 * with a StateColorDrawable that darkens while pressed or focused, shows a checkmark when
 * selected, and reports its color to the listener on click.
 */
package app.colorpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelbevik.offlinenavigator.R;

public class ColorSwatchView extends FrameLayout implements View.OnClickListener {

    public int color;
    public OnColorSelectedListener listener;

    public ImageView swatchInner;
    public ImageView checkmark;

    public ColorSwatchView(Context context, int color, boolean isSelected, OnColorSelectedListener listener) {
        super(context);

        this.color = color;
        this.listener = listener;
        LayoutInflater.from(context).inflate(R.layout.calendar_color_picker_swatch, this);

        // Both child views must be found here, before setColor and setChecked below, because those
        // methods write to them.
        swatchInner = findViewById(R.id.color_picker_swatch);
        checkmark = findViewById(R.id.color_picker_checkmark);

        setColor(color);
        setChecked(isSelected);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With a null listener the swatch is inert and clicks are ignored.
        if (listener != null)
            listener.onColorSelected(color);
    }

    /**
     * Sets a state drawable on the swatch image and colors all parts of that
     * drawable to be the given color.
     */
    public void setColor(int color) {
        // Each call wraps the swatch drawable in a fresh single-layer StateColorDrawable that
        // carries the given color.
        Drawable swatch = getContext().getResources().getDrawable(R.drawable.calendar_color_picker_swatch);
        Drawable[] layers = new Drawable[] { swatch };
        StateColorDrawable layeredColor = new StateColorDrawable(layers, color);
        swatchInner.setImageDrawable(layeredColor);
    }

    private void setChecked(boolean checked) {
        checkmark.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
