/*
 * Sets up Prefs with the application object when the process starts, before any activity runs.
 */
package com.syreno.hideme;

import android.app.Application;

import com.syreno.hideme.pref.Prefs;

/**
 * Gives Prefs its Context, so that Prefs.instance() works everywhere.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.init(this);
    }
}
