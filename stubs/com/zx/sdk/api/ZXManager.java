/*
 * Stand-in for the ZX OpenID SDK (an id service that can't be had here). The open id is this device's
 * OAID from the OAID service stand-in: one generated id, kept across launches. Before init it fails.
 */
package com.zx.sdk.api;

import android.content.Context;

import msa.OaidService;

public final class ZXManager {
    private static Context context;

    private ZXManager() {
    }

    public static void init(Context context) {
        ZXManager.context = context.getApplicationContext();
    }

    public static void getOpenID(Callback callback) {
        if (context == null) {
            callback.onFailed(-1, "ZXManager is not initialised");
            return;
        }
        callback.onSuccess(OaidService.getOaid(context, ""));
    }
}
