// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer), which no registry serves: loads one image
// into the view the viewer shows it in.
package com.stfalcon.imageviewer.loader;

import android.widget.ImageView;

public interface ImageLoader<T> {
    void loadImage(ImageView imageView, T image);
}
