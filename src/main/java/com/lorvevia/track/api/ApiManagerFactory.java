/*
 * Builds a new ApiManager from the app id, channel and config; its constructor is package-private,
 * so other packages create it here.
 */
package com.lorvevia.track.api;

import android.app.Application;

import com.lorvevia.track.TrackConfig;

public final class ApiManagerFactory {
    private ApiManagerFactory() {
    }

    public static ApiManager create(Application application, String appId, String channel,
        TrackConfig trackConfig) {
        return new ApiManager(appId, channel, trackConfig);
    }
}
