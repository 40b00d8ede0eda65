/*
 * Each of the seven methods only logs through ShadowAppActivity.qt, so no billing result reaches
 * any C++ code.
 */
package com.telrivio.vpn.host;

import static com.telrivio.vpn.host.ShadowAppActivity.qt;

import com.brabevik.nativetools.PurchaseManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the Qt (C++) program behind PurchaseManager's native methods: each call is
 * logged under tag "Qt" as "name arg...".
 */
@Implements(PurchaseManager.class)
public class ShadowPurchaseManager {
    @Implementation
    protected static void billingResponseReceived(int responseCode) {
        qt("billingResponseReceived", responseCode);
    }

    @Implementation
    protected static void connectedChanged(boolean connected) {
        qt("connectedChanged", connected);
    }

    @Implementation
    protected static void productRegistered(String jsonString) {
        qt("productRegistered", jsonString);
    }

    @Implementation
    protected static void purchaseSucceeded(String jsonString) {
        qt("purchaseSucceeded", jsonString);
    }

    @Implementation
    protected static void purchaseFailed(int responseCode) {
        qt("purchaseFailed", responseCode);
    }

    @Implementation
    protected static void purchaseConsumed(String jsonString) {
        qt("purchaseConsumed", jsonString);
    }

    @Implementation
    protected static void purchaseRestored(String jsonString) {
        qt("purchaseRestored", jsonString);
    }
}
