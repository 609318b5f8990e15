/*
 * Stand-in for Hyphenate push (the push service can't be had here): init keeps the config it is given,
 * so that a run can see that push was set up and with what.
 */
package com.hyphenate.push;

import android.content.Context;

public class EMPushHelper {
    private static EMPushHelper instance;

    private EMPushConfig config;

    public static synchronized EMPushHelper getInstance() {
        if (instance == null) {
            instance = new EMPushHelper();
        }
        return instance;
    }

    public void init(Context context, EMPushConfig config) {
        this.config = config;
    }

    /** The config of the last init, or null before one. */
    public EMPushConfig getConfig() {
        return config;
    }
}
