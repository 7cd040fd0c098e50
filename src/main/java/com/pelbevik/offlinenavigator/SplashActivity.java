package com.pelbevik.offlinenavigator;

import android.os.Bundle;

import app.base.PortraitAppCompatActivity;
import app.core.SplashDelayTask;

/**
 * The launcher: shows the logo, then SplashDelayTask hands over to the main menu.
 */
public class SplashActivity extends PortraitAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        new SplashDelayTask(this).run();
    }
}
