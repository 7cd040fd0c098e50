/*
 * Writes a color chosen in the picker into the GPS log color setting and repaints the fragment's
 * color square to match.
 */
package app.settings;

import app.colorpicker.ColorSwatchView;

public class ColorSelectionListener implements ColorSwatchView.OnColorSelectedListener {
        public final MapSettingsFragment fragment;
        public ColorSelectionListener(MapSettingsFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onColorSelected(int color) {
            fragment.app.settingsHelper.gpsLogColor = color;
            fragment.colorSquare.setBackgroundColor(color);
        }
        
}
