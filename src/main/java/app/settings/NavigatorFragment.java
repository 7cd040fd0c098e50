package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

/**
 * Base for the settings fragments, giving them access to the application object.
 */
public class NavigatorFragment extends Fragment{
	public View rootView;
	public OfflineNavigatorApplication app;
	
	@Override public void b(Bundle savedInstanceState) {
		if (h() != null) {
			// app stays null when h() returns null.
			app = (OfflineNavigatorApplication) h().getApplication();
		}
		super.b(savedInstanceState);
	}
}
