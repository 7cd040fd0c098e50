/*
 * Plain-Activity counterpart of the AppCompat base: on create it casts the Application to
 * OfflineNavigatorApplication, then runs the normal create.
 */
package app.base;

import android.app.Activity;
import android.os.Bundle;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class BaseActivity extends Activity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		OfflineNavigatorApplication app = (OfflineNavigatorApplication) getApplication();
		
        super.onCreate( savedInstanceState );
    }
}
