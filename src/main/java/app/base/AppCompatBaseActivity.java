/*
 * Base for the app's AppCompat screens: it stores the process's OfflineNavigatorApplication in a
 * public field before the normal create logic runs.
 */
package app.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class AppCompatBaseActivity extends AppCompatActivity {

	public OfflineNavigatorApplication app = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	app = (OfflineNavigatorApplication) getApplication();
    	
        super.onCreate( savedInstanceState );
    }
    

}
