// Stand-in for the Facebook sharing screen, which needs Facebook's SDK and servers: a plain screen that
// takes the "gpsLog" extra and shows the log's name.
package com.pelbevik.offlinenavigator;

import android.os.Bundle;
import android.widget.TextView;

import app.base.PortraitAppCompatActivity;
import app.marker.GpsLog;

public class FacebookGpsActivityPortrait extends PortraitAppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_gps_log_layout);
        GpsLog gpsLog = getIntent().getParcelableExtra("gpsLog");
        if (gpsLog != null) {
            ((TextView) findViewById(R.id.tv_facebook_log_name)).setText(gpsLog.name);
        }
    }
}
