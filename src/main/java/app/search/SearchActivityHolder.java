package app.search;

import com.pelbevik.offlinenavigator.search.SearchDetailActivityPortrait;

import lib.ui.widget.listener.ItemListener;

/**
 * Keeps a fixed reference to the activity it was created for.
 */
public class SearchActivityHolder implements ItemListener<String> {

    public final SearchDetailActivityPortrait activity;

    public SearchActivityHolder(SearchDetailActivityPortrait activity) {
        this.activity = activity;
    }
}
