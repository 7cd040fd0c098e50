/*
 * Base AppCompat activity that keeps the OfflineNavigatorApplication for subclasses and locks the
 * screen to portrait.
 */
package app.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelbevik.offlinenavigator.OfflineNavigatorApplication;

public class PortraitAppCompatActivity extends AppCompatActivity {

    public OfflineNavigatorApplication app = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        app = (OfflineNavigatorApplication) getApplication();

        //# Lock portrait mode landscape rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Orientation is requested before super.onCreate, so the activity is created already set
        // to portrait.
        super.onCreate(savedInstanceState);
    }

}
