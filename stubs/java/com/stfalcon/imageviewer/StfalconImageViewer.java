// Stand-in for StfalconImageViewer (com.stfalcon.imageviewer), which no registry serves: shows the images
// in a plain full-screen dialog, one page each, swiped sideways; Back closes it.
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.List;

public class StfalconImageViewer<T> {
    private final Dialog dialog;

    private StfalconImageViewer(final Builder<T> builder) {
        ViewPager pager = new ViewPager(builder.context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return builder.images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // A plain ImageView shows each image, so images cannot be pinch-zoomed as they can
                // in the library's zoomable view.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                builder.imageLoader.loadImage(imageView, builder.images.get(position));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // Back, or dismissing the dialog, is the only way to close it; unlike the library, there
        // is no swipe-to-dismiss, start position or overlay.
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        /** Opens the viewer, unless there are no images. */
        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = new StfalconImageViewer<>(this);
            if (images.isEmpty()) {
                Log.w("StfalconImageViewer", "Images list cannot be empty! Viewer ignored.");
            } else {
                viewer.dialog.show();
            }
            return viewer;
        }
    }
}
