/*
 * start writes the login as plain newline-separated UTF-8 text over a raw socket rather than
 * SoftEther's protocol; setFileDescriptor then counts bytes read on a new thread, and stop closes
 * the socket and reports status 0.
 */
package com.telrivio.vpn.host;

import android.os.Bundle;
import android.util.Log;

import com.telrivio.vpn.SoftetherConfig;
import com.telrivio.vpn.SoftetherVpnService;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for libsoftethervpn, the SoftEther client behind SoftetherVpnService's natives: it opens
 * a TCP connection to the server, sends its login (hub, user, password), hands out the settings a
 * hub's SecureNAT gives by default and reports state and traffic through the service's callbacks.
 */
@Implements(SoftetherVpnService.class)
public class ShadowSoftetherVpnService extends ShadowVpnService {
    @RealObject
    private SoftetherVpnService service;

    private volatile Socket socket;
    private byte[] login;
    private byte[] clientMac;

    @Implementation
    protected int start(Bundle option) {
        service.onStatusChanged(1);
        String hub = option.getString("hubname");
        String user = option.getString("username");
        login = (hub + "\n" + user + "\n" + option.getString("password") + "\n").getBytes(StandardCharsets.UTF_8);
        clientMac = macOf(hub + "/" + user);
        try {
            socket = new Socket(option.getString("hostname"), option.getShort("port") & 0xffff);
            socket.getOutputStream().write(login);
            // The connection's local port stands for the socket's descriptor.
            return socket.getLocalPort();
        } catch (IOException e) {
            Log.d("softethervpn", "connect: " + e);
            socket = null;
            return -1;
        }
    }

    @Implementation
    protected SoftetherConfig getConfig() {
        SoftetherConfig config = new SoftetherConfig();
        config.setClientMacAddress(clientMac);
        // SecureNAT's DHCP pool starts at 192.168.30.10; the host part follows from the MAC.
        config.setAssignedIpAddress(new byte[] {(byte) 192, (byte) 168, 30, (byte) (10 + (clientMac[5] & 0xff) % 190)});
        config.setSubnetMask(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0});
        config.setDnsServerIpAddress(new byte[] {(byte) 192, (byte) 168, 30, 1});
        return config;
    }

    @Implementation
    protected boolean setFileDescriptor(int fileDescriptor) {
        Socket connection = socket;
        if (connection == null)
            return false;
        service.onStatusChanged(2);
        service.onUpdateOutgoing(login.length);
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                InputStream in = connection.getInputStream();
                int read;
                while ((read = in.read(buffer)) > 0)
                    service.onUpdateIncoming(read);
            } catch (IOException e) {
                Log.d("softethervpn", "read: " + e);
            }
        }).start();
        return true;
    }

    @Implementation
    protected boolean stop() {
        Socket connection = socket;
        socket = null;
        if (connection == null)
            return false;
        try {
            connection.close();
        } catch (IOException e) {
            Log.d("softethervpn", "close: " + e);
        }
        service.onStatusChanged(0);
        service.onClose();
        return true;
    }

    private static byte[] macOf(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            byte[] mac = new byte[6];
            System.arraycopy(digest, 0, mac, 0, 6);
            mac[0] = (byte) ((mac[0] & 0xfe) | 0x02); // locally administered, unicast
            return mac;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
