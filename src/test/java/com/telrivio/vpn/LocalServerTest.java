package com.telrivio.vpn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;

/** A launched activity whose receiver is on for Qt, and a VPN server listening on this machine. */
abstract class LocalServerTest {
    ServerSocket server;
    Socket peer;
    AppActivity activity;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; tests read it back with getLocalPort.
        server = new ServerSocket(0);
        activity = Qt.launch();
        activity.setBroadcastReceiverEnabled(true);
    }

    @After
    public void tearDown() throws IOException {
        // peer is set only by tests that accept a connection.
        if (peer != null)
            peer.close();
        server.close();
    }
}
