/*
 * Stand-in for React Native: shows the root view (here the main component's name) and has the host
 * start the React instance once onCreate has returned.
 */
package com.facebook.react;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected ReactHost getReactHost() {
        return ((ReactApplication) activity.getApplication()).getReactHost();
    }

    void onCreate() {
        TextView rootView = new TextView(activity);
        rootView.setText(mainComponentName);
        activity.setContentView(rootView);
        new Handler(Looper.getMainLooper()).post(() -> getReactHost().start());
    }
}
