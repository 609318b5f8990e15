/*
 * Builds a new TrackManger from the application, app id, channel and config on each call.
 */
package com.lorvevia.track;

import android.app.Application;

final class TrackMangerFactory {
    private TrackMangerFactory() {
    }

    static TrackManger create(Application application, String appId, String channel,
        TrackConfig trackConfig) {
        return new TrackManger(application, appId, channel, trackConfig);
    }
}
