/*
 * Builds a new ApiManager per call; its constructor is package-private, so code outside this
 * package gets one here.
 */
package com.dalnotra.attribution.api;

import android.app.Application;

import com.dalnotra.attribution.AttributionConfig;

public final class ApiManagerFactory {
    private ApiManagerFactory() {
    }

    public static ApiManager create(Application application, AttributionConfig config) {
        return new ApiManager(application, config);
    }
}
