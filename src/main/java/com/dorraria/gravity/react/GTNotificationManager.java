/*
 * React Native module whose setupHyphenate call ignores both arguments and only checks whether app
 * notifications are enabled. When they are off, it asks the user for the notification permission
 * on Android 13 (TIRAMISU) and later.
 */
package com.dorraria.gravity.react;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import androidx.core.app.NotificationManagerCompat;

public class GTNotificationManager extends ReactContextBaseJavaModule {

    private final ReactContext reactContext;

    public GTNotificationManager(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "GTNotificationManager";
    }

    @ReactMethod
    public void setupHyphenate(String a,String b) {
        checkPermission();
    }

    private void checkPermission() {
        // On API 33 and later, areNotificationsEnabled also returns false while POST_NOTIFICATIONS
        // has not been granted, so this one check covers both cases.
        boolean granted = NotificationManagerCompat.from(reactContext).areNotificationsEnabled();
        if (granted) {
            Log.d("ReactNative", "abc");
        } else {
            // The runtime permission for POST_NOTIFICATIONS exists only from API 33; on older
            // versions nothing is requested.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Log.d("ReactNative", "abcccc");
                Activity activity = (AppCompatActivity) getCurrentActivity();
                // getCurrentActivity can be null when no activity is attached, and then no request
                // is made; the request code 1 is what the activity's permission result callback
                // receives.
                if (activity != null) {
                    activity.requestPermissions(new String[]{
                            android.Manifest.permission.POST_NOTIFICATIONS
                    }, 1);
                }
            }
        }
    }

    @ReactMethod
    public void setApplicationIconBadgeNumber(int number) {
    }
}
