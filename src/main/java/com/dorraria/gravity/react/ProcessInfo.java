/*
 * React Native module whose only method, isiOSAppOnMac, resolves its promise with false on every
 * call and never rejects it.
 */
package com.dorraria.gravity.react;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class ProcessInfo extends ReactContextBaseJavaModule {

    public ProcessInfo(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ProcessInfo";
    }

    @ReactMethod
    public void isiOSAppOnMac(Promise promise) {
        promise.resolve(false);
    }

}
