/*
 * Registers a store package, service and BIND filter in Robolectric's package manager, then routes
 * binds to one in-process binder whose c ignores its request and returns the referrer and
 * timestamps fixed at install.
 */
package com.telrivio.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install-referrer service (ad attribution, not rebuilt): installed
 * in Robolectric's package manager as the Play Store would be, it serves the client's bind and
 * answers with the referrer and time stamps that the run or test sets.
 */
public class PlayStoreReferrerService extends IGetInstallReferrerService.Stub {
    private static final String PLAY_STORE = "com.android.vending";
    private static final String BIND = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    private final String referrer;
    private final long clickSeconds;
    private final long installBeginSeconds;

    private PlayStoreReferrerService(String referrer, long clickSeconds, long installBeginSeconds) {
        this.referrer = referrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
    }

    public static void install(Application app, String referrer, long clickSeconds, long installBeginSeconds) {
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.setLongVersionCode(83000000);
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName component = new ComponentName(PLAY_STORE, SERVICE);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                new PlayStoreReferrerService(referrer, clickSeconds, installBeginSeconds));
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        return details;
    }
}
