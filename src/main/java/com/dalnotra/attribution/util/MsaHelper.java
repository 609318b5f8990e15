package com.dalnotra.attribution.util;

import android.content.Context;

import msa.OaidService;

/**
 * Gets the OAID from the MSA OAID service, stores it, then runs the callback.
 */
public class MsaHelper {
    private final Context context;
    private final String certPath;
    private final Runnable callback;

    public MsaHelper(Context context, String certPath, Runnable callback) {
        this.context = context;
        this.certPath = certPath;
        this.callback = callback;
    }

    public void getOaidId() {
        SpUtil.getInstance(context).setOaidMSA(OaidService.getOaid(context, certPath));
        callback.run();
    }
}
