/*
 * Static helpers that look up the app's default preferences on every call, so callers keep no
 * handle and need only a Context. Each read returns the given default when the key is absent.
 */
package com.garvevex.tcmclinic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes settings in the default SharedPreferences, the same file MainActivity keeps
 * "__backup_uri__" in.
 */
public class PrefsHelper {

    /**
     * If the key holds a value of another type, such as a String, getInt throws ClassCastException
     * instead of returning the default.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after sees the new value even before it is on disk.
     */
    public static void putInt(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
