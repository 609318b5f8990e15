/*
 * Turns activity starts and stops into page records. A start raises hadShowView, asks TrackSdk for
 * the device record, and opens a PageSession. The matching stop closes that session and passes it
 * to TrackSdk.pageTrack under "50101". One session id, made when this object is created, is shared
 * by all its records.
 */
package com.lorvevia.track;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorvevia.track.model.PageSession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 页面生命周期采集：每个显示的 Activity 一条页面记录，离开屏幕时上报
 */
public class TrackActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Set once an activity has been shown; until then the device record waits.
     */
    static volatile boolean hadShowView = false;

    private final String sessionId = UUID.randomUUID().toString();
    private final Map<Activity, PageSession> sessions = new HashMap<>();
    private String lastPage;

    @Override
    public void onActivityStarted(Activity activity) {
        // Set before deviceTrack is called, since that record waits for the flag.
        hadShowView = true;
        TrackSdk.deviceTrack();
        String page = activity.getClass().getSimpleName();
        sessions.put(activity, new PageSession(page, lastPage, sessionId));
        // The previously started activity becomes the source page. If A starts and then B, B's
        // source is A, and the first page's source is null.
        lastPage = page;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Removing the entry also releases the activity from the map; a stop with no recorded
        // start sends nothing.
        PageSession session = sessions.remove(activity);
        if (session != null) {
            session.end();
            TrackSdk.pageTrack("50101", session);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
