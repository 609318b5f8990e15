/*
 * Stand-in for SoLoader, part of the React Native stand-in: it would load React Native's native
 * libraries, which don't exist here, so it loads nothing.
 */
package com.facebook.soloader;

import android.content.Context;
import android.util.Log;

import com.facebook.react.soloader.OpenSourceMergedSoMapping;

public class SoLoader {
    public static void init(Context context, OpenSourceMergedSoMapping mapping) {
        Log.i("SoLoader", "no native libraries to load");
    }
}
