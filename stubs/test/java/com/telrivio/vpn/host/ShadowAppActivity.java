/*
 * qt, also used by ShadowPurchaseManager, space-joins the name and each argument via
 * String.valueOf into one Log.i line.
 */
package com.telrivio.vpn.host;

import android.util.Log;

import com.telrivio.vpn.AppActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in for the Qt (C++) program behind AppActivity's native methods: each call is logged
 * under tag "Qt" as "name arg...".
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    static void qt(String name, Object... args) {
        StringBuilder line = new StringBuilder(name);
        for (Object arg : args)
            line.append(' ').append(arg);
        Log.i("Qt", line.toString());
    }

    @Implementation
    protected static void onOpenIntent(String uri) {
        qt("onOpenIntent", uri);
    }

    @Implementation
    protected static void onErrorOccurred(int errorCode) {
        qt("onErrorOccurred", errorCode);
    }

    @Implementation
    protected static void onTraficChanged(long incoming, long outgoing) {
        qt("onTraficChanged", incoming, outgoing);
    }

    @Implementation
    protected static void onNetworkStateChanged(String state, String protocol) {
        qt("onNetworkStateChanged", state, protocol);
    }
}
