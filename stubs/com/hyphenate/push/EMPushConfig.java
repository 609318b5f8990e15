/*
 * Stand-in for Hyphenate push's config (the push service can't be had here): it keeps the context it
 * was built with.
 */
package com.hyphenate.push;

import android.content.Context;

public class EMPushConfig {
    private final Context context;

    private EMPushConfig(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public EMPushConfig build() {
            return new EMPushConfig(context);
        }
    }
}
