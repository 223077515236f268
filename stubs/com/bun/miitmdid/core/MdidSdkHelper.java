// Stand-in for the MSA OAID SDK, a device service that can't run here: a non-blank PEM cert is
// accepted, and while one is, InitSdk answers with ids made once for this process.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public class MdidSdkHelper {
    private static boolean certAccepted = false;
    private static final String OAID = UUID.randomUUID().toString();
    private static final String VAID = UUID.randomUUID().toString();
    private static final String AAID = UUID.randomUUID().toString();

    public static boolean InitCert(Context context, String cert) {
        certAccepted = cert != null && cert.trim().startsWith("-----BEGIN");
        return certAccepted;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
    }

    public static int InitSdk(Context context, boolean isLogOn, boolean getOaid, boolean getVaid,
                              boolean getAaid, IIdentifierListener listener) {
        if (!certAccepted) {
            listener.onSupport(null);
            return -1;
        }
        listener.onSupport(new IdSupplier() {
            @Override
            public String getOAID() {
                return getOaid ? OAID : "";
            }

            @Override
            public String getVAID() {
                return getVaid ? VAID : "";
            }

            @Override
            public String getAAID() {
                return getAaid ? AAID : "";
            }
        });
        return 0;
    }
}
