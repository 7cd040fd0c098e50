package app.core;

import android.content.Intent;
import android.os.Handler;

import com.pelbevik.offlinenavigator.MainMenuActivityPortrait;
import com.pelbevik.offlinenavigator.SplashActivity;

/**
 * When run, waits 350 ms and then replaces the splash screen with the main menu, passing on the
 * link that started the app, if any.
 */
public class SplashDelayTask implements Runnable {
    public final SplashActivity activity;

    public SplashDelayTask(final SplashActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        // delay 350 ms
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // moving to the next activity
                activity.finish();
                Intent i = new Intent(activity, MainMenuActivityPortrait.class);
                // An incoming link is handed on to the main menu, which opens it on the map.
                if (activity.getIntent().getData() != null) {
                    i.putExtra("uriKey", activity.getIntent().getData());
                }
                activity.startActivity(i);
            }
        }, 350);

    }
}
