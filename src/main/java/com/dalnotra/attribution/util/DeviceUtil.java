/*
 * Reads device ids for the attribution request only when the privacy listener is present and
 * answers true; otherwise each consent-checked getter returns empty strings. Every getter turns a
 * null into an empty string, so callers never receive null. The IMEI and MAC getters also turn a
 * runtime exception into empty values. getAndroidID and getUA read without asking for consent.
 */
package com.dalnotra.attribution.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalnotra.attribution.AttributionConfig;

/**
 * Device ids. Without accepted privacy policy, and where the platform refuses, they are empty.
 */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    private static boolean accepted(AttributionConfig.PrivacyPolicyListener listener) {
        return listener != null && listener.isPrivacyAccepted();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String[] getIMEIPrivacyPolicy(Context context,
        AttributionConfig.PrivacyPolicyListener listener) {
        // Preset to two empty strings, so if reading slot 1 throws, the id already read for slot 0
        // is kept and slot 1 stays empty.
        String[] imeis = {"", ""};
        if (accepted(listener)) {
            try {
                TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imeis[0] = orEmpty(tm.getDeviceId(0));
                imeis[1] = orEmpty(tm.getDeviceId(1));
            } catch (RuntimeException e) {
                // Android 10 and later refuse IMEIs to apps.
            }
        }
        return imeis;
    }

    public static String getMAcAddressPrivacyPolicy(Context context,
        AttributionConfig.PrivacyPolicyListener listener) {
        if (!accepted(listener)) {
            return "";
        }
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            // getConnectionInfo may give null, and a null MAC also maps to empty.
            return info == null ? "" : orEmpty(info.getMacAddress());
        } catch (RuntimeException e) {
            return "";
        }
    }

    public static String getAndroidIDPrivacyPolicy(Context context,
        AttributionConfig.PrivacyPolicyListener listener) {
        // Unlike getAndroidID, which reads without asking, this one returns empty before consent.
        return accepted(listener) ? getAndroidID(context) : "";
    }

    public static String getAndroidID(Context context) {
        return orEmpty(Settings.Secure.getString(context.getContentResolver(),
            Settings.Secure.ANDROID_ID));
    }

    public static String getUA() {
        // The http.agent system property, or empty when it is unset.
        return System.getProperty("http.agent", "");
    }
}
