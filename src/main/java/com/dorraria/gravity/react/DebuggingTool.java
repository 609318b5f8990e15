/*
 * React Native module that shows or hides the debug tool window and reports whether it was last
 * asked to be open. The isOpen flag changes on the calling thread before the window change is
 * posted to the UI thread. So isDebuggingToolVisible returns the latest request, not whether the
 * window has actually appeared.
 */
package com.dorraria.gravity.react;

import debugtool.DebugToolWindow;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

public class DebuggingTool extends ReactContextBaseJavaModule {

    private boolean isOpen = false;

    public DebuggingTool(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DebuggingTool";
    }

    @ReactMethod
    public void showsDebuggingTool() {
        isOpen = true;
        // The window call is posted with runOnUiThread because Android views may only be changed
        // on the UI thread.
        UiThreadUtil.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                DebugToolWindow.getInstance().show();
            }
        } );

    }


    @ReactMethod
    public void hidesDebuggingTool() {
        isOpen = false;
        UiThreadUtil.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                DebugToolWindow.getInstance().hide();
            }
        } );
    }
    @ReactMethod
    public void isDebuggingToolVisible(Promise promise) {
        promise.resolve(isOpen);
    }
}
