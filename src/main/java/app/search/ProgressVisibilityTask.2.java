package app.search;

import android.view.View;

/**
 * Shows or hides the progress layout; it touches a view, so it is posted to the UI thread.
 */
final class ProgressVisibilityTask implements Runnable
{
	private final GoogleSearchFragment owner;
	private final boolean visible;
	
	public ProgressVisibilityTask(GoogleSearchFragment fragment,
			boolean visible)
	{
		this.owner = fragment;
		this.visible = visible;
	}
	
	@Override
	public void run()
	{
		owner.progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
}
