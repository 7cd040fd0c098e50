/*
 * Lays out color swatches in a TableLayout grid of columnCount columns in snake order: even rows
 * fill left to right and odd rows right to left. The public fields must be set before populate
 * runs, since each swatch reads its size, margin, listener and description formats from them. Each
 * populate call clears the table, rebuilds every row from the color array and pads the last row
 * with blank image views.
 */
package com.pelbevik.offlinenavigator.colorpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import app.colorpicker.ColorSwatchView;
import app.colorpicker.ColorSwatchView.OnColorSelectedListener;

public class ColorPickerPalette extends TableLayout {
	public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	public OnColorSelectedListener swatchListener;	
	public String unselectedDescriptionFormat;
	public String selectedDescriptionFormat;
	public int swatchSize;	
	public int swatchMargin;
	public int columnCount;
	
	/**
	 * Returns at once on a null array, while an empty array just clears the table. Every swatch
	 * whose color equals selectedColor is marked selected, so duplicate colors are all marked.
	 */
	public void populate(int[] colors, int selectedColor) {
		if (colors == null) {
			return;
		}

		removeAllViews();

		int count = 0;
		int totalCount = 0;
		int rowNumber = 0;
		TableRow row = new TableRow(getContext());
		row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int color : colors) {
			count++;
			totalCount++;
			ColorSwatchView sw = new ColorSwatchView(getContext(), color, color == selectedColor, this.swatchListener);
			TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
			params.setMargins(this.swatchMargin, this.swatchMargin, this.swatchMargin, this.swatchMargin);
			sw.setLayoutParams(params);
			boolean isSelected = (color == selectedColor);
			String description = null;
			// Odd rows are laid out right to left, so their numbering runs backwards
			int itemNumber;
			if (rowNumber % 2 == 0) {
				itemNumber = totalCount;
			} else {
				// Example with columnCount 4 in the second row (rowNumber 1): the first color gets
				// 2*4-1+1 = 8 and the fourth gets 5, and since each is inserted at index 0 the row
				// reads 5 to 8 from left to right.
				itemNumber = (rowNumber + 1) * this.columnCount - count + 1;
			}
            if (isSelected) {
    			// Both description formats must be set beforehand, because String.format throws on
    			// a null format; the item number fills the format's placeholder.
    			description = String.format(this.selectedDescriptionFormat, itemNumber);
            } else {
            	description = String.format(this.unselectedDescriptionFormat, itemNumber);
            }
            
            final String charSeq = description;
            sw.setContentDescription(charSeq);    			

			if (rowNumber % 2 == 0) {
				row.addView(sw);
			} else {
				row.addView(sw, 0);
			}			

			// count restarts at each full row, so after the loop it holds the number of swatches
			// in the unfinished last row.
			if (count == this.columnCount) {
				addView(row);
				row = new TableRow(getContext());
				row.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				rowNumber++;
				count = 0;
			}
		}

		// Fill the last row up with empty placeholders
		if (count > 0) {
			// Blank cells pad the row to columnCount and are inserted on the same side as the
			// swatches, so in reading order they come after the last swatch.
			for (; count != this.columnCount; count++) {
				ImageView swatch = new ImageView(getContext());
				TableRow.LayoutParams params = new TableRow.LayoutParams(swatchSize, swatchSize);
				params.setMargins(this.swatchMargin, this.swatchMargin, this.swatchMargin, this.swatchMargin);
				swatch.setLayoutParams(params);
				
				if (rowNumber % 2 == 0) {
					row.addView(swatch);
				} else {
					row.addView(swatch, 0);
				}							
			}
			addView(row);
		}
	}
}
