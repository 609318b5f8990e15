package com.lorvevia.track.model;

import android.os.SystemClock;

/**
 * One stay on a page: the page, the page before it, how long it stayed (ms) and the app session.
 */
public class PageSession {
    private final String currentPage;
    private final String sourcePage;
    private final String sessionId;
    private final long startTime = SystemClock.elapsedRealtime();
    private long interval;

    public PageSession(String currentPage, String sourcePage, String sessionId) {
        this.currentPage = currentPage;
        this.sourcePage = sourcePage;
        this.sessionId = sessionId;
    }

    /**
     * The page has left the screen: the interval becomes the time it was shown.
     */
    public void end() {
        interval = SystemClock.elapsedRealtime() - startTime;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    public String getSourcePage() {
        return sourcePage;
    }

    public long getInterval() {
        return interval;
    }

    public String getSessionId() {
        return sessionId;
    }
}
