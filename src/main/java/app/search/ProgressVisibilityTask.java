/*
 * Runnable that shows or hides a search fragment's progress layout; callers post it to the UI
 * thread so the change happens there.
 */
package app.search;

import android.view.View;

public class ProgressVisibilityTask implements Runnable {
    public final SearchFragment fragment;
    public final boolean visible;

    public ProgressVisibilityTask(SearchFragment fragment, boolean visible) {
        this.fragment = fragment;
        this.visible = visible;
    }

    @Override
    public void run() {
        fragment.progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
