/*
 * Stand-in for React Native: starts the React instance as RN does, without a JS engine. It logs the
 * bundle it would run, builds one ReactApplicationContext, creates every package's native modules
 * with it, then tells the instance listeners. Activity resume, pause and destroy reach the context.
 */
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds the context and tells the listeners synchronously within start, on the caller's thread,
 * unlike React Native, whose start returns a task and finishes in the background; a second start
 * returns at once, and an activity resumed before start is passed to the new context before the
 * listeners hear of it.
 */
public final class ReactHostImpl implements ReactHost {
    private final Context context;
    private final ReactNativeHost reactNativeHost;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private ReactApplicationContext reactContext;
    private Activity resumedActivity;

    public ReactHostImpl(Context context, ReactNativeHost reactNativeHost) {
        this.context = context;
        this.reactNativeHost = reactNativeHost;
    }

    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return reactContext;
    }

    @Override
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void start() {
        if (reactContext != null) {
            return;
        }
        String bundle = reactNativeHost.getJSBundleFile();
        Log.i("ReactNative", "running " + (bundle != null ? bundle : "the packaged bundle")
            + ", module " + reactNativeHost.getJSMainModuleName());
        ReactApplicationContext created = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : reactNativeHost.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(created)) {
                created.addNativeModule(module);
            }
        }
        reactContext = created;
        if (resumedActivity != null) {
            created.onHostResume(resumedActivity);
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(created);
        }
    }

    @Override
    public void onHostResume(Activity activity) {
        resumedActivity = activity;
        if (reactContext != null) {
            reactContext.onHostResume(activity);
        }
    }

    @Override
    public void onHostPause(Activity activity) {
        if (reactContext != null) {
            reactContext.onHostPause();
        }
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
        if (reactContext != null) {
            reactContext.onHostDestroy(activity);
        }
    }
}
