/*
 * Each getter reads one key with a fixed default, and each setter writes it with apply. apply
 * updates the in-memory preferences at once and writes the file in the background, so a read right
 * after a write sees the new value. Success is kept as a timestamp, and both isAttributeSuccess
 * and the day count derive from it. Back-events form a set, so adding the same event twice stores
 * it once.
 */
package com.dalnotra.attribution.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's SharedPreferences: the device ids of the last success, its time and type, the
 * Huawei success, and the back-events sent since. The framework caches the preferences, so a
 * wrapper per call is cheap.
 */
public class SpUtil {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final SharedPreferences prefs;

    private SpUtil(Context context) {
        prefs = context.getSharedPreferences("attribution_sdk", Context.MODE_PRIVATE);
    }

    public static SpUtil getInstance(Context context) {
        return new SpUtil(context);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getOaid() {
        return get("oaid");
    }

    public void setOaid(String oaid) {
        set("oaid", oaid);
    }

    public String getOaidMSA() {
        return get("oaid_msa");
    }

    public void setOaidMSA(String oaid) {
        set("oaid_msa", oaid);
    }

    public String getImei() {
        return get("imei");
    }

    public void setImei(String imei) {
        set("imei", imei);
    }

    public String getImei2() {
        return get("imei2");
    }

    public void setImei2(String imei2) {
        set("imei2", imei2);
    }

    public String getAndroidId() {
        return get("android_id");
    }

    public void setAndroidId(String androidId) {
        set("android_id", androidId);
    }

    public String getMac() {
        return get("mac");
    }

    public void setMac(String mac) {
        set("mac", mac);
    }

    public String getUa() {
        return get("ua");
    }

    public void setUa(String ua) {
        set("ua", ua);
    }

    /**
     * -1 until a request has been answered.
     */
    public int getAttributeType() {
        return prefs.getInt("attribute_type", -1);
    }

    public void setAttributeType(int type) {
        prefs.edit().putInt("attribute_type", type).apply();
    }

    public void updateAttributeSuccessTime() {
        prefs.edit().putLong("attribute_success_time", System.currentTimeMillis()).apply();
    }

    public boolean isAttributeSuccess() {
        // Zero, the default, means no success was recorded.
        return prefs.getLong("attribute_success_time", 0) > 0;
    }

    /**
     * Whole days since the last success, or -1 when there was none.
     */
    public int getDayNumNow2AttributeSuccess() {
        long time = prefs.getLong("attribute_success_time", 0);
        // Integer division truncates: a success 36 hours ago gives 129,600,000 / 86,400,000 = 1.
        return time > 0 ? (int) ((System.currentTimeMillis() - time) / DAY_MS) : -1;
    }

    public boolean isHuaweiAttributeSuccess() {
        return prefs.getBoolean("huawei_attribute_success", false);
    }

    public void setHuaweiAttributeSuccess() {
        prefs.edit().putBoolean("huawei_attribute_success", true).apply();
    }

    public String[] getBackEvents() {
        // Array order follows the set's iteration, not necessarily the order events were added.
        return prefs.getStringSet("back_events", new HashSet<>()).toArray(new String[0]);
    }

    public void addBackEvent(String event) {
        // The set from getStringSet must not be modified in place and a changed original may not
        // be saved, so a copy is made before adding.
        Set<String> events = new HashSet<>(prefs.getStringSet("back_events", new HashSet<>()));
        events.add(event);
        prefs.edit().putStringSet("back_events", events).apply();
    }

    public void clearBackEvents() {
        // Removing the key makes getBackEvents fall back to an empty array.
        prefs.edit().remove("back_events").apply();
    }
}
