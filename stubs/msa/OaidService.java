/*
 * Stand-in for the MSA OAID device service, which can't be had here: it gives this device one
 * generated id, kept in the app's preferences across calls and launches. The certificate is not checked.
 */
package msa;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class OaidService {
    private OaidService() {
    }

    public static String getOaid(Context context, String certPath) {
        SharedPreferences prefs = context.getSharedPreferences("msa_oaid", Context.MODE_PRIVATE);
        String oaid = prefs.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            prefs.edit().putString("oaid", oaid).apply();
        }
        return oaid;
    }
}
