package app.gpslog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class GpsLogFragmentBase extends Fragment
{
	public OfflineNavigatorApplication app2;
	public View view;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// If no activity is attached yet, app2 stays null.
		if (getActivity() != null) {
			app2 = (OfflineNavigatorApplication)getActivity().getApplication();
		}

		super.onCreate(savedInstanceState);
	}
}
