package com.lorvevia.track;

import android.app.Application;

/**
 * Keeps the application the SDK was pre-initialised with, once per process.
 */
public final class TrackGlobalContext {
    private static TrackGlobalContext instance;

    private final Application application;

    private TrackGlobalContext(Application application) {
        this.application = application;
    }

    public static synchronized TrackGlobalContext getInstance(Application application) {
        if (instance == null) {
            instance = new TrackGlobalContext(application);
        }
        return instance;
    }
}
