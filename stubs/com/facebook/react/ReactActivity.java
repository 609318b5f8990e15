/*
 * Stand-in for React Native: the activity that shows the React root view and drives the host.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Unlike React Native's ReactActivity, only create, resume, pause and destroy reach React here;
 * back presses, keys and activity results are not forwarded.
 */
public abstract class ReactActivity extends AppCompatActivity {
    private final ReactActivityDelegate delegate;

    protected ReactActivity() {
        delegate = createReactActivityDelegate();
    }

    protected String getMainComponentName() {
        return null;
    }

    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName());
    }

    protected ReactHost getReactHost() {
        return delegate.getReactHost();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactHost().onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getReactHost().onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getReactHost().onHostDestroy(this);
    }
}
