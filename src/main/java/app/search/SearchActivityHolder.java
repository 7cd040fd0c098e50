/*
 * Acts as the image viewer's loader, fetching each photo URL with Picasso into the given view.
 */
package app.search;

import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.loader.ImageLoader;

public class SearchActivityHolder implements ImageLoader<String> {

    /**
     * Held for callers; loadImage does not use it.
     */
    public final SearchDetailActivityPortrait activity;

    public SearchActivityHolder(SearchDetailActivityPortrait activity) {
        this.activity = activity;
    }

    /** Loads the photo at url into the viewer's image view. */
    @Override
    public void loadImage(ImageView imageView, String url) {
        Picasso.get().load(url).into(imageView);
    }
}
