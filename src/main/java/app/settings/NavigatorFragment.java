/*
 * Base for the settings fragments: keeps the cached rootView reused across onCreateView calls and
 * caches the application object in onCreate for access to settingsHelper.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class NavigatorFragment extends Fragment{
	public View rootView;
	public OfflineNavigatorApplication app;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		if (getActivity() != null) {
			// app stays null when getActivity() returns null.
			app = (OfflineNavigatorApplication) getActivity().getApplication();
		}
		super.onCreate(savedInstanceState);
	}
}
