package com.lorvevia.track.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences. The framework caches the preferences, so a wrapper per call is cheap.
 */
public class SpUtil {
    private final SharedPreferences prefs;

    private SpUtil(Context context) {
        prefs = context.getSharedPreferences("track_sdk", Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        return new SpUtil(context);
    }

    public boolean getInstallFlag() {
        return prefs.getBoolean("install_flag", false);
    }

    public void setInstallFlag() {
        prefs.edit().putBoolean("install_flag", true).apply();
    }
}
