package com.calnozo.wirelessusg;

import android.app.Application;

/**
 * The application: keeps the screen density, which the popups use to turn dp into pixels.
 */
public class MyApplication extends Application {
    private static float density = 1.0f;

    @Override
    public void onCreate() {
        super.onCreate();
        density = getResources().getDisplayMetrics().density;
    }

    public static float getDensity() {
        return density;
    }
}
