/*
 * Stand-in for React Native: the JS side's event emitter (see ReactContext.getJSModule).
 */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
