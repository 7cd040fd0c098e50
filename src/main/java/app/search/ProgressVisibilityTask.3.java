package app.search;

import android.view.View;

/**
 * Shows or hides progressLayout on the UI thread; GONE also frees its space.
 */
public class ProgressVisibilityTask implements Runnable {
    public final YelpSearchFragment fragment;
    public final boolean visible;

    public ProgressVisibilityTask(YelpSearchFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void run() {
        fragment.progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
