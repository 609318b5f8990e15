/*
 * Each public track method builds one JSON record. record adds the app id, channel, device id,
 * current time and p1 to p3, the method adds its own fields, and send posts the record to the
 * track path. All instances share one single-threaded executor, so records go out one at a time in
 * send order, and getTrackServiceConfig queues behind them. A failed request is only logged;
 * nothing is retried or reported to the caller.
 */
package com.lorvevia.track.api;

import android.util.Log;

import com.lorvevia.track.TrackConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsonutil.JsonHttp;
import jsonutil.JsonParams;

/**
 * Talks to the tracking service: one HTTP POST per record, in order, off the main thread.
 */
public class ApiManager {
    private static final String TAG = "TrackApi";
    /**
     * The tracking service. The system property track.baseUrl points a run or a test elsewhere.
     */
    private static final String BASE_URL = "https://track-api.sdk.example/";
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String appId;
    private final String channel;
    private final TrackConfig trackConfig;

    ApiManager(String appId, String channel, TrackConfig trackConfig) {
        this.appId = appId;
        this.channel = channel;
        this.trackConfig = trackConfig;
    }

    public void getTrackServiceConfig() {
        EXECUTOR.execute(() -> {
            try {
                // A null body makes JsonHttp send a GET. The reply is only logged, and only when
                // logging is enabled.
                String config = JsonHttp.request(baseUrl() + "config?app_id=" + appId, null);
                if (trackConfig.isLogEnable()) {
                    Log.d(TAG, "service config: " + config);
                }
            } catch (IOException e) {
                Log.w(TAG, "service config not fetched", e);
            }
        });
    }

    public void lifeCycleTrack(String p1, String p2, String p3, String userType, String extra) {
        send(record(p1, p2, p3).put("user_type", userType).put("extra", extra));
    }

    public void pageCycleTrack(String p1, String p2, String p3, String currentPage,
        String sourcePage, String interval, String sessionId) {
        send(record(p1, p2, p3).put("cp", currentPage).put("sp", sourcePage)
            .put("interval", interval).put("session_id", sessionId));
    }

    public void eventCycleTrack(String p1, String p2, String p3, String p4, String p5, String p6,
        String p7, String cTag, String extra) {
        send(record(p1, p2, p3).put("p4", p4).put("p5", p5).put("p6", p6).put("p7", p7)
            .put("c_tag", cTag).put("extra", extra));
    }

    public void specialCycleTrack(String p1, String p2, String p3, String p4, String p5,
        String p6, String p7, String p8, String cTag, String extra) {
        send(record(p1, p2, p3).put("p4", p4).put("p5", p5).put("p6", p6).put("p7", p7)
            .put("p8", p8).put("c_tag", cTag).put("extra", extra));
    }

    public void deviceUserTrack(String p1, String p2, String p3, String oaid, String vaid,
        String aaid, String uid) {
        send(record(p1, p2, p3).put("oaid", oaid).put("vaid", vaid).put("aaid", aaid)
            .put("uid", uid));
    }

    private static String baseUrl() {
        // Read on the executor thread for each request, so a change to the property applies to
        // later requests.
        return System.getProperty("track.baseUrl", BASE_URL);
    }

    private JsonParams record(String p1, String p2, String p3) {
        // time is taken when the record is built, not when it is sent, so queued records keep
        // their creation times.
        return new JsonParams().put("app_id", appId).put("channel", channel)
            .put("device_id", trackConfig.getDeviceId()).put("time", System.currentTimeMillis())
            .put("p1", p1).put("p2", p2).put("p3", p3);
    }

    private void send(JsonParams record) {
        // The body is fixed on the caller's thread; only the network call moves to the executor.
        String body = record.toString();
        if (trackConfig.isLogEnable()) {
            Log.d(TAG, body);
        }
        EXECUTOR.execute(() -> {
            try {
                JsonHttp.request(baseUrl() + "track", body);
            } catch (IOException e) {
                // An IOException, such as a timeout or an HTTP error status, drops the record
                // after this log line.
                Log.w(TAG, "record not sent: " + body, e);
            }
        });
    }
}
