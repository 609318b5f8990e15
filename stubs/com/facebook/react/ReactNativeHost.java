/*
 * Stand-in for React Native: what the app tells the host (its packages, JS entry, bundle file).
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    /** A bundle file to run instead of the packaged one; null for the packaged one. */
    protected String getJSBundleFile() {
        return null;
    }
}
