package app.search;

import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.stfalcon.imageviewer.loader.ImageLoader;

/**
 * Loads the photo viewer's images with Picasso; keeps the activity it was created for.
 */
public class PicassoImageLoader implements ImageLoader<String> {

    public final SearchDetailActivityPortrait activity;

    public PicassoImageLoader(SearchDetailActivityPortrait activity) {
        this.activity = activity;
    }

    /** Loads the photo at url into the viewer's image view. */
    @Override
    public void loadImage(ImageView imageView, String url) {
        Picasso.get().load(url).into(imageView);
    }
}
