/*
 * Gives the device's user-visible Android release string.
 */
package com.lorvevia.track.util;

import android.os.Build;

public final class DeviceUtil {
    private DeviceUtil() {
    }

    public static String getSystemVer() {
        return Build.VERSION.RELEASE;
    }
}
