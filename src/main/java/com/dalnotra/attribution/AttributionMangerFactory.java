/*
 * Builds a new AttributionManger from the application and a config on each call.
 */
package com.dalnotra.attribution;

import android.app.Application;

final class AttributionMangerFactory {
    private AttributionMangerFactory() {
    }

    static AttributionManger create(Application application, AttributionConfig config) {
        return new AttributionManger(application, config);
    }
}
