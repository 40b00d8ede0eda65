/*
 * Drives AppActivity under Robolectric through the shared Qt helper: Qt.launch starts it as the
 * launcher would, and Qt.calls reads back what reached the Qt side as messages logged under the
 * "Qt" tag. The tests cover window and orientation at launch, device type by screen size, deep
 * links, the gate on state broadcasts, the shortcut list and the install-referrer lookup.
 */
package com.telrivio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;

import com.telrivio.vpn.host.PlayStoreReferrerService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchSetsWindowLocksPortraitAndRegistersReceivers() {
        AppActivity activity = Qt.launch();

        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(0, activity.getDeviceType());
        // Counts only registrations whose receiver is the activity's own m_broadcastReceiver
        // object. The test expects that one object to be registered four times, whatever other
        // receivers exist.
        long stateReceivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver == activity.m_broadcastReceiver).count();
        assertEquals(4, stateReceivers);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletIsDeviceTypeOneAndKeepsRotation() {
        AppActivity activity = Qt.launch();

        assertEquals(1, activity.getDeviceType());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void deepLinksReachQt() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gnuvpn://connect?country=de"));
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class, link).setup();

        assertEquals("gnuvpn://connect?country=de", controller.get().getLatsIntent());
        assertEquals(List.of("onOpenIntent gnuvpn://connect?country=de"), Qt.calls());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gnuvpn://connect?country=fr")));
        assertTrue(Qt.calls().contains("onOpenIntent gnuvpn://connect?country=fr"));
    }

    @Test
    public void stateBroadcastsReachQtOnlyWhenEnabled() {
        AppActivity activity = Qt.launch();
        Intent state = new Intent("filter.softether.state.changed").setPackage(activity.getPackageName())
                .putExtra("state", "CONNECTED");

        activity.sendBroadcast(state);
        // Broadcasts are delivered on the main looper, so it is idled before checking. With the
        // receiver still off, the test expects nothing to reach Qt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), Qt.calls());

        activity.setBroadcastReceiverEnabled(true);
        activity.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();
        // Once enabled, the same broadcast arrives as one call carrying the state extra and the
        // engine name.
        assertEquals(List.of("onNetworkStateChanged CONNECTED SOFTETHER"), Qt.calls());
    }

    @Test
    public void shortcutListHoldsTheOneShortcut() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutInfo info = new ShortcutInfo.Builder(context, "connect").setShortLabel("Connect").build();

        assertEquals(List.of(info), AppActivity.getShortcutList(info));
    }

    @Test
    public void firstLaunchStoresTheReferrerAndLaterLaunchesSkipIt() throws InterruptedException {
        PlayStoreReferrerService.install(RuntimeEnvironment.getApplication(), "utm_source=newsletter", 1700000000L, 1700000100L);

        AppActivity first = Qt.launch();
        // Idles the main looper and polls for up to about five seconds, until the activity holds
        // the referrer.
        Qt.until(() -> first.getUtmTags() != null, "the install referrer");
        assertEquals("utm_source=newsletter", first.getUtmTags());
        assertTrue(first.getPreferences(Context.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false));

        AppActivity second = Qt.launch();
        // A result that never comes can't be awaited, so the test gives any lookup 300 ms and a
        // looper pass before asserting no tags were stored.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(second.getUtmTags());
        // Across both launches, the test expects exactly one service connection to have been
        // unbound.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutPlayStoreNothingIsStored() {
        AppActivity activity = Qt.launch();

        // With no referrer service installed, the test waits for the lookup to log
        // FEATURE_NOT_SUPPORTED under that tag before checking that nothing was kept.
        Qt.until(() -> ShadowLog.getLogsForTag("getInstallReferrerFromClient referrerUrl").stream()
                .anyMatch(item -> item.msg.equals("FEATURE_NOT_SUPPORTED")), "FEATURE_NOT_SUPPORTED");
        assertNull(activity.getUtmTags());
        assertFalse(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("checkedInstallReferrer", false));
    }
}
