/*
 * A process-wide holder around the default SharedPreferences that offers typed get and put calls.
 * init must run before instance(), which returns null until then, and calling init again replaces
 * the holder. Writes use apply, so the new value is in memory at once and is saved to disk in the
 * background.
 */
package com.syreno.hideme.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default SharedPreferences, where the Settings screen
 * stores its switches too.
 */
public class Prefs {
    private static Prefs instance;
    private final SharedPreferences preferences;

    private Prefs(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void init(Context context) {
        // Each call builds a new holder, but every holder reads the same default preferences, so
        // the stored values are kept.
        instance = new Prefs(context);
    }

    public static Prefs instance() {
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply returns without waiting for the disk write, yet a get right after it already sees
        // the new value.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public float getFloat(String key, float defValue) {
        return preferences.getFloat(key, defValue);
    }

    public void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
