package com.telrivio.vpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: launch the app as the launcher does and read what reached the Qt side. */
final class Qt {
    static AppActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
    }

    static List<String> calls() {
        // Calls into Qt are the log lines tagged Qt, in the order logged.
        return ShadowLog.getLogsForTag("Qt").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    static void await(String call) {
        until(() -> calls().contains(call), call);
    }

    /** Runs the main looper until the condition holds, for work that other threads post to it. */
    static void until(BooleanSupplier condition, String what) {
        // 250 rounds of 20 ms give other threads about 5 seconds before failing.
        for (int i = 0; i < 250; i++) {
            // Idling before each check runs posted work, so a condition already met costs no
            // sleep.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what + "; Qt got " + calls());
    }
}
