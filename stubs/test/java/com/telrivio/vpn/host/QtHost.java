package com.telrivio.vpn.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.telrivio.vpn.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Host stand-in that starts the app: plays Android (the launcher icon) and the Qt program (its
 * first calls), then prints what reached Qt. Run with: mvn -B test -Dtest=QtHost
 */
@RunWith(RobolectricTestRunner.class)
public class QtHost {
    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
        activity.setBroadcastReceiverEnabled(true);
        System.out.println("getDeviceType " + activity.getDeviceType());
        activity.getLastState();
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Qt"))
            System.out.println(item.msg);
    }
}
