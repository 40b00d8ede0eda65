package com.telrivio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class OpenVpnTest extends LocalServerTest {
    private Intent startWithConsent(String config) {
        activity.startOpenVpnService(config, "Germany", "bob", "pw");
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        return shadowOf(activity).getNextStartedService();
    }

    private ServiceController<OpenVPNService> connect(Intent start) throws IOException {
        ServiceController<OpenVPNService> controller = Robolectric.buildService(OpenVPNService.class, start).create().startCommand(0, 1);
        // Blocks until the engine's background thread has opened its socket to the local server;
        // its CONNECTED broadcast follows.
        peer = server.accept();
        Qt.await("onNetworkStateChanged CONNECTED OPENVPN");
        return controller;
    }

    @Test
    public void connectStartsTheEngineWithTheCountryProfile() throws IOException {
        // The parser takes the first remote: host localhost, the port as its third token, and the
        // trailing tcp ignored.
        Intent start = startWithConsent("client\nremote localhost " + server.getLocalPort() + " tcp\n");
        VpnProfile profile = ProfileManager.get(start.getStringExtra(VpnProfile.EXTRA_PROFILEUUID));
        assertEquals("Germany", profile.mName);
        assertEquals("bob", profile.mUsername);
        assertEquals("pw", profile.mPassword);
        assertEquals("com.telrivio.vpn", profile.mProfileCreator);
        assertTrue(profile.mAllowedAppsVpnAreDisallowed);

        connect(start);
        File log = new File(activity.getCacheDir(), "vpnstatus.log");
        assertTrue(Files.readAllLines(log.toPath()).contains("CONNECTED"));
        activity.getLastState();
        // getLastState makes the engine broadcast its state again, so a second CONNECTED call is
        // the answer to it and not the first report.
        Qt.until(() -> Qt.calls().stream().filter(c -> c.equals("onNetworkStateChanged CONNECTED OPENVPN")).count() == 2, "the state answer");
    }

    @Test
    public void rejectedConfigStartsNothing() {
        // There is no remote directive here, so the parser throws, and the test expects no service
        // start to be recorded.
        assertNull(startWithConsent("client\ndev tun\n"));
    }

    @Test
    public void disconnectStopsTheEngine() throws IOException {
        ServiceController<OpenVPNService> controller = connect(startWithConsent("remote localhost " + server.getLocalPort()));

        activity.stopOpenVpn();
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(ProfileManager.LAST_CONNECTED_PROFILE, null));
        // The stop intent goes to the same service instance with a new start id. There it closes
        // the socket, reports NOPROCESS and stops itself.
        controller.withIntent(shadowOf(activity).getNextStartedService()).startCommand(0, 2);
        Qt.await("onNetworkStateChanged NOPROCESS OPENVPN");
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void parserRules() throws Exception {
        ConfigParser parser = new ConfigParser();
        // Both comment lines and the whole <ca> block, its remote included, are skipped, so
        // vpn.example is the first remote. With no port token it gets 1194, and the later remote
        // with 443 is ignored.
        parser.parseConfig(new StringReader("# remote commented.example\n; remote too.example\n<ca>\nremote inline.example\n</ca>\nremote vpn.example\nremote second.example 443\n"));
        VpnProfile profile = parser.convertProfile();
        assertEquals("vpn.example", profile.mServerName);
        assertEquals(1194, profile.mServerPort);

        for (String config : new String[] {"client\n", "remote\n"}) {
            ConfigParser rejecting = new ConfigParser();
            rejecting.parseConfig(new StringReader(config));
            assertThrows(ConfigParser.ConfigParseError.class, rejecting::convertProfile);
        }
        // An inline block that never closes fails during parsing, before any profile is built.
        assertThrows(ConfigParser.ConfigParseError.class,
                () -> new ConfigParser().parseConfig(new StringReader("remote a\n<ca>\nxyz\n")));
    }
}
