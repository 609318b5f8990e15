/*
 * Holds a single static AttributionManger: init builds it through AttributionMangerFactory and
 * replaces any instance made before, and getAttributionManger returns it.
 */
package com.dalnotra.attribution;

import android.app.Application;

import unnamed.Logger;

public final class AttributionSdk {
    private static AttributionManger attributionManger;

    public static AttributionManger getAttributionManger() {
        // Before init this logs an error and returns null, so callers must check the result.
        if (null != attributionManger)
            return attributionManger;
        Logger.error("Please initialize the Attribution SDK first!!");
        return null;
    }

    public static AttributionManger init(Application application, AttributionConfig config) {
        return attributionManger = getAttributionManger(application, config);
    }

    private static AttributionManger getAttributionManger(Application application, AttributionConfig config) {
        return AttributionMangerFactory.create(application, config);
    }
}
