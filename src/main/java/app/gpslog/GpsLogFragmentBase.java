/*
 * Base fragment that caches the application object at creation and keeps a view field, which
 * subclasses such as TrackChartFragment fill once and reuse.
 */
package app.gpslog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class GpsLogFragmentBase extends Fragment
{
	public OfflineNavigatorApplication application;
	public View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// If no activity is attached yet, application stays null.
		if (getActivity() != null) {
			application = (OfflineNavigatorApplication)getActivity().getApplication();
		}

		super.onCreate(savedInstanceState);
	}
}
