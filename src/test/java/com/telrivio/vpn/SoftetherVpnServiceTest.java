/*
 * Runs SoftetherVpnService against a local server socket from LocalServerTest. connect asks
 * AppActivity for a SoftEther connection, answers the consent request and starts the recorded
 * service by hand; the test then accepts the client's socket and waits for Qt calls. The tests
 * follow one connection through its login bytes, state reports, notification, traffic totals,
 * state queries, stop and destroy, plus the error paths for a refused server, denied consent and
 * an unestablished tunnel.
 */
package com.telrivio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class SoftetherVpnServiceTest extends LocalServerTest {
    /** Qt asks for a connection, the user grants consent, Android starts the service. */
    private ServiceController<SoftetherVpnService> connect(int port) {
        activity.startSoftEtherVpnService("localhost", port, "alice", "secret", "VPN");
        // The consent activity must have been started for a result before the answer below means
        // anything.
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
        // Makes VpnService.prepare return null, Android's sign that consent is already held. The
        // test that leaves this out but still answers RESULT_OK expects ERROR instead.
        ShadowVpnService.setPrepareResult(null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        Intent start = shadowOf(activity).getNextStartedService();
        // Robolectric only records started services, so the service is built and started here.
        // Later stop intents go to the same controller with start id 2.
        return Robolectric.buildService(SoftetherVpnService.class, start).create().startCommand(0, 1);
    }

    private String notificationText(int id) {
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void connectReachesQtAndBuildsTheTunnel() throws IOException {
        connect(server.getLocalPort());
        peer = server.accept();
        byte[] login = new byte[17];
        // readNBytes blocks until 17 bytes arrive: the name, user and password, each ended by a
        // newline, so 3 + 1 + 5 + 1 + 6 + 1.
        assertEquals(17, peer.getInputStream().readNBytes(login, 0, 17));
        assertEquals("VPN\nalice\nsecret\n", new String(login, "UTF-8"));

        Qt.await("onNetworkStateChanged CONNECTED SOFTETHER");
        assertTrue(Qt.calls().contains("onNetworkStateChanged CONNECTING SOFTETHER"));
        assertEquals("Connected", notificationText(1));
        // The test also expects the status to be kept under lastStatus in the default preferences.
        assertEquals("CONNECTED", PreferenceManager.getDefaultSharedPreferences(activity).getString("lastStatus", ""));
        assertTrue(ShadowLog.getLogsForTag("SoftetherVpnService").stream()
                .anyMatch(item -> item.msg.equals("[setup] prefixLength      : 24")));
    }

    @Test
    public void unreachableServerIsAnAuthenticationError() throws IOException {
        int port = server.getLocalPort();
        // Closing the server first makes the port refuse connections, which the test expects to be
        // reported as an authentication error.
        server.close();
        connect(port);

        Qt.await("onNetworkStateChanged ERROR_AUTH SOFTETHER");
        assertEquals("Authentication failed", notificationText(1));
    }

    @Test
    public void deniedConsentIsReportedAndDisconnects() {
        activity.startSoftEtherVpnService("localhost", server.getLocalPort(), "alice", "secret", "VPN");
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);

        // get(0) requires the error to be the very first call Qt receives. The stop request goes
        // out as a service start with the disconnect action.
        assertEquals("onErrorOccurred 1", Qt.calls().get(0));
        assertEquals("softether.disconnect", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void serverTrafficReachesQtAsRunningTotals() throws IOException {
        connect(server.getLocalPort());
        peer = server.accept();

        peer.getOutputStream().write(new byte[100]);
        // Totals accumulate: 100, then 100 + 50 = 150 incoming, while the second number stays at
        // 17, the size of the login the client sent.
        Qt.await("onTraficChanged 100 17");
        peer.getOutputStream().write(new byte[50]);
        Qt.await("onTraficChanged 150 17");
    }

    @Test
    public void lastStateIsAnsweredWhileRunning() throws IOException {
        connect(server.getLocalPort());
        Qt.await("onNetworkStateChanged CONNECTED SOFTETHER");
        // Clearing the log means the next CONNECTED can only be the answer to getLastState.
        ShadowLog.clear();

        activity.getLastState();
        Qt.await("onNetworkStateChanged CONNECTED SOFTETHER");
    }

    @Test
    public void disconnectClosesEverythingAndStops() throws IOException {
        ServiceController<SoftetherVpnService> controller = connect(server.getLocalPort());
        peer = server.accept();
        Qt.await("onNetworkStateChanged CONNECTED SOFTETHER");

        activity.stopSoftEtherVpn();
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);

        Qt.await("onNetworkStateChanged DISCONNECTED SOFTETHER");
        assertNull(notificationText(1));
        assertTrue(ShadowLog.getLogsForTag("SoftetherVpnService").stream()
                .anyMatch(item -> item.msg.startsWith("[onClose] closing")));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // readAllBytes returns only at end of stream, so a length of 17 shows the client sent
        // nothing after its login and closed the socket.
        assertEquals(17, peer.getInputStream().readAllBytes().length);
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        controller.destroy();
        // The test expects no network callback to remain registered once the service is destroyed.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void destroyWhileConnectedStopsTheClientAndReleasesAll() throws IOException {
        ServiceController<SoftetherVpnService> controller = connect(server.getLocalPort());
        peer = server.accept();
        Qt.await("onNetworkStateChanged CONNECTED SOFTETHER");

        // Destroying without a stop request must still close the client and report DISCONNECTED.
        controller.destroy();
        Qt.await("onNetworkStateChanged DISCONNECTED SOFTETHER");
        assertTrue(ShadowLog.getLogsForTag("SoftetherVpnService").stream()
                .anyMatch(item -> item.msg.startsWith("[onClose] closing")));
        assertEquals(17, peer.getInputStream().readAllBytes().length);
        assertTrue(shadowOf(activity.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    /** Consent was given, but another VPN app took it before the tunnel was built. */
    @Test
    public void tunnelThatIsNotEstablishedIsAnErrorAndDisconnects() {
        activity.startSoftEtherVpnService("localhost", server.getLocalPort(), "alice", "secret", "VPN");
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        ServiceController<SoftetherVpnService> controller = Robolectric.buildService(SoftetherVpnService.class,
                shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        Qt.await("onNetworkStateChanged ERROR SOFTETHER");

        activity.stopSoftEtherVpn();
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        // This is checked without waiting, so DISCONNECTED must have reached Qt by the time
        // startCommand returns.
        assertTrue(Qt.calls().contains("onNetworkStateChanged DISCONNECTED SOFTETHER"));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void networkChangesAreLogged() {
        connect(server.getLocalPort());
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);

        // Each registered callback is told by hand that the active network was lost.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks())
            callback.onLost(connectivity.getActiveNetwork());
        assertTrue(ShadowLog.getLogsForTag("SoftetherVpnService").stream()
                .anyMatch(item -> item.msg.equals("[networkCallback] onLost")));
    }
}
