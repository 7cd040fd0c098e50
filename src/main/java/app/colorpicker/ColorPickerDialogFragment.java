package app.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.colorpicker.ColorSwatchView.OnColorSelectedListener;

import com.pelbevik.offlinenavigator.R;
import com.pelbevik.offlinenavigator.colorpicker.ColorPickerPalette;

/**
 * A dialog which takes in as input an array of colors and creates a palette allowing the user to
 * select a specific color swatch, which invokes a listener.
 */
public class ColorPickerDialogFragment extends DialogFragment implements
        OnColorSelectedListener {

    public AlertDialog dialog;
    public ProgressBar progressBar;
    public ColorPickerPalette palette;

    public int titleId;
    public int[] colors = null;
    public int selectedColor;
    public int columns;
    public int size;

    public OnColorSelectedListener listener;


    public ColorPickerDialogFragment() {
        // Empty constructor required for dialog fragments.
        titleId = R.string.color_picker_default_title;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState );
        // Arguments give title, columns and size, and missing keys read as 0. A bundle without
        // title_id replaces the constructor default with 0.
        Bundle bundle = getArguments();
        if( bundle != null ) {
            titleId = bundle.getInt("title_id");
            columns = bundle.getInt("columns");
            size = bundle.getInt("size");
        }

        // Colors and selection come back only from saved state. On first creation colors stays
        // null until assigned directly.
        if( savedInstanceState != null ) {
            colors = savedInstanceState.getIntArray("colors");
            // onSaveInstanceState always saves this key as an Integer. Unboxing throws if saved state lacks it.
            selectedColor = (Integer) savedInstanceState.getSerializable("selected_color");
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        FragmentActivity activity = getActivity();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.calendar_color_picker_dialog, null);

        progressBar = view.findViewById(android.R.id.progress);
        palette = view.findViewById(R.id.color_picker);
        // The palette is fully configured (columns, swatch size, listener, descriptions) before
        // anything is drawn.
        palette.columnCount = columns;
        Resources res = palette.getResources();
        // size 1 selects the large swatches
        if( size == 1 ) {
            palette.swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            palette.swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            palette.swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            palette.swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }
        palette.swatchListener = this;
        palette.unselectedDescriptionFormat = res.getString(R.string.color_swatch_description);
        palette.selectedDescriptionFormat = res.getString(R.string.color_swatch_description_selected);

        // Without colors the progress bar stays up. showPaletteView can be called later, once
        // colors is set.
        if( colors != null )
            showPaletteView();

        dialog = new AlertDialog.Builder(activity).setTitle(titleId).setView(view).create();
        return dialog;
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState(outState);
        // colors may be null; it is saved as null and restored as null.
        outState.putIntArray("colors", colors);
        outState.putSerializable("selected_color", selectedColor);
    }

    public void showPaletteView() {
        // Does nothing until onCreateDialog has created the views. Callers may invoke it early; the palette
        // then appears on the later call from onCreateDialog.
        if( progressBar != null && palette != null ) {
            progressBar.setVisibility(View.GONE);
            if( palette != null && colors != null )
                palette.populate( colors, selectedColor );
            palette.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onColorSelected(int color) {
        // Both the listener and a target fragment that implements the interface are notified, so
        // either or both can receive the color.
        if( listener != null ) {
            listener.onColorSelected( color );
        }

        if( getTargetFragment() instanceof OnColorSelectedListener){
            ((OnColorSelectedListener) getTargetFragment()).onColorSelected( color );
        }

        // Redraw only on change; reselecting the current color skips straight to dismissal.
        if( color != selectedColor ) {
            selectedColor = color;
            // Redraw palette to show checkmark on newly selected color before dismissing.
            palette.populate(colors, selectedColor);
        }

        dismiss();
    }
}
