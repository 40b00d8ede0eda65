/*
 * Runs a VPN tunnel through a native client. A CONNECT intent packs the connection options into a
 * Bundle and calls start. The socket it returns is protected, then getConfig supplies the
 * addresses from which setup builds the tun interface, whose descriptor goes back to native code.
 * The order matters: protect before config, config before setup. Native code then calls
 * onStatusChanged, the traffic callbacks and onClose. Each state string is shown as a
 * notification, saved under "lastStatus" in the default preferences and broadcast to this package.
 * m_lastState is shared by those callbacks, onDestroy and onClose.
 */
package com.telrivio.vpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class SoftetherVpnService extends VpnService {
    // Native libraries: ssl, crypto, softethervpn
    static {
        // Loaded once when the class is initialised, so every native method below is bound before
        // any can be called.
        System.loadLibrary("ssl_1_1");
        System.loadLibrary("crypto_1_1");
        System.loadLibrary("softethervpn");
    }

    // Native client interface
    private native int start(final Bundle option);
    private native boolean stop();
    /**
     * Returns null when no config is available; onStartCommand treats that as a failed connection.
     */
    private native SoftetherConfig getConfig();
    private native boolean setFileDescriptor(int fileDescriptor);

    // Intent commands
    private static final String CONNECT_VPN = "softether.connect";
    /**
     * Matched against the intent action in onStartCommand; DISCONNECT_VPN is also one of the
     * receiver's filters.
     */
    private static final String DISCONNECT_VPN = "softether.disconnect";

    // Notification configuration
    private static final String CHANNEL_ID = "gnuvpn.softether";
    private static final String CHANNEL_NAME = "GnuVPN SoftEther notification";

    // logger
    private static final String TAG = "SoftetherVpnService";

    // Broadcast filter
    private static final String FILTER_SOFTETHER_TRAFFIC_CHANGED = "filter.softether.traffic.changed";
    /**
     * State broadcasts carry the state in the "state" extra; a broadcast with
     * GET_CONNECTION_FILTER asks the service to send one.
     */
    private static final String FILTER_STATE_CHANGED = "filter.softether.state.changed";
    private static final String GET_CONNECTION_FILTER = "filter.softether.state.get";

    // vpn interface
    private SoftetherConfig m_config;
    /**
     * Null until setup gets an interface from establish; only onClose closes it.
     */
    private ParcelFileDescriptor m_vpnInterface;

    // vpn connectivity,traffic and state
    private String m_lastState;
    /**
     * Running byte totals since the last CONNECT, built from the deltas native code reports.
     */
    private long m_incoming;
    private long m_outgoing;

    // Logs network changes
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
            Log.d(TAG, "[networkCallback] onAvailable");
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
            Log.d(TAG, "[networkCallback] onLost");
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network,
                                          @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            // Only logged; metering has no effect on the tunnel.
            final boolean unmetered = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            Log.d(TAG, "[networkCallback] onCapabilitiesChanged: " + (unmetered ? "true" : "false"));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // Read before anything can call setState, so the first comparison is against the saved
        // state.
        m_lastState = getLastStatus();

        // Both filters share one receiver, which onDestroy unregisters once; not exported, so
        // other apps cannot reach it.
        ContextCompat.registerReceiver(this, m_broadcastReceiver, new IntentFilter(DISCONNECT_VPN),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, m_broadcastReceiver, new IntentFilter(GET_CONNECTION_FILTER),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Kept registered for the service's lifetime and released in onDestroy.
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    public int onStartCommand(final Intent intent, int options, int startId) {
        if(intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            // Stops the native client, then stopSelf ends the service; START_NOT_STICKY keeps the
            // system from restarting it.
            boolean status = stop();
            Log.d(TAG, "[onStartCommand] DISCONNECT: " + status);

            stopSelf();
            return START_NOT_STICKY;
        }

        if(intent != null && CONNECT_VPN.equals(intent.getAction())) {
            Log.d(TAG, "[onStartCommand] CONNECT");

            // Reset so the broadcast totals describe this connection only.
            m_incoming = 0;
            m_outgoing = 0;

            // Connection options for the native client
            Bundle opts = new Bundle();
            opts.putString("hostname", intent.getStringExtra("hostname"));
            // Falls back to 0 when the intent has no short "port" extra.
            opts.putShort("port", intent.getShortExtra("port", (short) 0));
            opts.putByte("maxConnection", (byte) 4);
            opts.putBoolean("useEncrypt", true);
            opts.putBoolean("useCompress", false);
            opts.putBoolean("halfConnection", false);
            opts.putString("hubname", intent.getStringExtra("hubname"));
            opts.putBoolean("udpAccelerationEnabled", false);
            opts.putByte("udpAccelerationVersion", (byte) 2);
            opts.putShort("udpPort", (short) 0);
            opts.putString("username", intent.getStringExtra("username"));
            opts.putString("password", intent.getStringExtra("password"));
            opts.putByte("authType", (byte) 2);

            // Any negative result is reported as ERROR_AUTH. A non-negative value is a socket
            // descriptor, which must be protected before the tunnel exists or its own traffic
            // would route into the tunnel.
            int fd = start(opts);
            if( fd < 0) {
                Log.d(TAG, "[onStartCommand] Can't connect");
                setState("ERROR_AUTH");
                return START_NOT_STICKY;
            }

            // protect socket before loading vpn config
            onCreateSocket(fd);

            // get config
            m_config = getConfig();
            // Stops the native client before reporting ERROR, so no session is left running
            // without an interface.
            if(m_config == null) {
                Log.d(TAG, "[onStartCommand] Can't get config");
                stop();
                setState("ERROR");
                return START_NOT_STICKY;
            }

            // setup vpn interface
            if (!setup()) {
                // Reached when establish returns null; an UnknownHostException from setup is
                // rethrown and not caught here.
                stop();
                setState("ERROR");
                return START_NOT_STICKY;
            }
        }

        // Returned after a successful CONNECT and for any other intent, including a null one.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The native client is stopped unless the state already reads DISCONNECTED. Receiver and
        // callback are released in every case.
        Log.d(TAG, "[onDestroy] begin. Current state: " + m_lastState);

        // The native client is stopped unless it has already reported DISCONNECTED; the receiver
        // and the network callback are always released.
        if(!"DISCONNECTED".equals(m_lastState))
            stop();

        // Unregister filter
        unregisterReceiver(m_broadcastReceiver);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
    }

    private boolean setup() {
        try {
            // Setup VPN interface
            Builder builder = new VpnService.Builder();
            byte[] assignAddress = m_config.assignedIpAddress();
            InetAddress inetAssignAddress = InetAddress.getByAddress(assignAddress);  // Assigned ip address
            byte[] dnsRaw = m_config.dnsServerIpAddress();
            InetAddress inetDns = InetAddress.getByAddress(dnsRaw);
            ByteBuffer subnetMask = ByteBuffer.wrap(m_config.subnetMask());
            int prefixLength = Integer.bitCount(subnetMask.getInt());

            // Create configuration
            builder.addAddress(inetAssignAddress, prefixLength);
            builder.addRoute("0.0.0.0", 0);
            builder.addDnsServer(inetDns);
            // Reads and writes on the tun descriptor block rather than returning at once.
            builder.setBlocking(true);
            builder.setMtu(m_config.mtu());

            Log.d(TAG, "[setup] assignedIpAddress : " + inetAssignAddress.toString());
            Log.d(TAG, "[setup] dnsServerIpAddress: " + inetDns.toString());
            Log.d(TAG, "[setup] subnetMask        : " + m_config.subnetMask().toString());
            Log.d(TAG, "[setup] prefixLength      : " + prefixLength);

            // Start VPN interface
            m_vpnInterface = builder.establish();

            // establish yields null when the app has not been prepared as the VPN, for example
            // when the user has not granted permission.
            if(m_vpnInterface == null) {
                Log.d(TAG, "[setup] Can't create vpn interface");
                return false;
            }

            // Pass the vpn interface to native code
            setFileDescriptor(m_vpnInterface.getFd());

            return true;
        } catch (UnknownHostException e) {
            Log.d(TAG, "[setup] Can't setup tunnel : " + e);
            // Surfaces as an unchecked exception from onStartCommand.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns early on an unchanged state, so notifications, preferences and broadcasts fire once
     * per change. DISCONNECTED shows a notification and then cancels it. Strings outside the six
     * listed get no notification but are still saved and broadcast.
     */
    private void setState(final String state) {
        if(m_lastState == state)
            return;

        m_lastState = state;

        if(m_lastState == "CONNECTING")
            showNotification("Connecting");
        else
        if(m_lastState == "DISCONNECTED") {
            showNotification("Disconnected");
            closeNotification();
        }
        else
        if(m_lastState == "CONNECTED")
            showNotification("Connected");
        else
        if(m_lastState == "RECONNECTING")
            showNotification("Reconnecting");
        else
        if(m_lastState == "ERROR_AUTH")
            showNotification("Authentication failed");
        else
        if(m_lastState == "ERROR")
            showNotification("Negotiation error");

        setLastStatus(m_lastState);

        sendStatus(m_lastState);
    }

    /**
     * Limited to this package by setPackage. The "state" extra is taken from m_lastState, and the
     * parameter only goes to the log.
     */
    private void sendStatus(final String status) {
        Log.d(TAG, "[sendStatus] " + status);

        Intent intent = new Intent();
        intent.setAction(FILTER_STATE_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("state", m_lastState);
        sendBroadcast(intent);
    }

    /**
     * Sends cumulative totals, not the latest delta.
     */
    private void sendTrafic() {
        Log.d(TAG, "[sendTrafic] " + m_incoming + " " + m_outgoing);

        Intent intent = new Intent();
        intent.setAction(FILTER_SOFTETHER_TRAFFIC_CHANGED);
        intent.setPackage(getPackageName());
        intent.putExtra("incoming", m_incoming);
        intent.putExtra("outgoing", m_outgoing);
        sendBroadcast(intent);
    }

    /**
     * Gives an empty string when no state has been saved yet.
     */
    private String getLastStatus() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        return sharedPreferences.getString("lastStatus", "");
    }

    private void setLastStatus(final String status) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("lastStatus", status);
        // commit writes synchronously, so a following getLastStatus sees the new value.
        editor.commit();
    }

    /**
     * Fixed notification id 1 means each message replaces the previous one; the channel is created
     * on every call.
     */
    private void showNotification(final String message) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        // Notification configuration
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("GnuVPN")
                .setContentText(message)
                .setColor(Color.parseColor("#7B61FF"))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setAutoCancel(true);

        Log.d(TAG, "[showNotification] startForeground: " + message);
        notificationManager.notify(1, notification.build());
    }

    private void closeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Removes the single id-1 notification that showNotification posts.
        notificationManager.cancel(1);
    }

    // Called from native code
    public void onCreateSocket(int fileDescriptor) {
        Log.d(TAG, "[onCreateSocket] socket: " + fileDescriptor);
        // Keeps this socket's traffic out of the tunnel, so the connection to the server does not
        // loop through itself.
        protect(fileDescriptor);
    }

    // Called from native code
    public void onStatusChanged(int status) {
        // Maps native codes 0 to 3 onto state strings; any other value is ignored.
        if(status == 0) {
            Log.d(TAG, "[onStatusChanged] Unconnected");
            setState("DISCONNECTED");
        } else
        if(status == 1) {
            Log.d(TAG, "[onStatusChanged] Connecting");
            setState("CONNECTING");
        } else
        if(status == 2) {
            Log.d(TAG, "[onStatusChanged] Connected");
            setState("CONNECTED");
        } else
        if(status == 3) {
            Log.d(TAG, "[onStatusChanged] Reconnecting");
            setState("RECONNECTING");
        }
    }

    // Called from native code
    public void onUpdateIncoming(long bytes) {
        // Adds the delta and broadcasts the total, e.g. 1000 then 500 bytes gives incoming 1500.
        m_incoming = m_incoming + bytes;
        sendTrafic();
    }

    // Called from native code
    public void onUpdateOutgoing(long bytes) {
        // Same accumulation as onUpdateIncoming, for sent bytes.
        m_outgoing = m_outgoing + bytes;
        sendTrafic();
    }

    // Called from native code
    public void onClose() {
        try {
            // The tunnel is closed only after a DISCONNECTED state has been set in this process,
            // and only if one was established.
            if(m_lastState != "DISCONNECTED" || m_vpnInterface == null)
                return;

            Log.d(TAG, "[onClose] closing. Current state: " + m_lastState);
            m_vpnInterface.close();
        } catch (IOException e) {
            Log.d(TAG, "[onClose] Can't close tun: " + e);
        }
    }

    // Answers state requests with the last known state
    private BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only state requests are answered; other actions reaching this receiver are ignored.
            if (intent != null && GET_CONNECTION_FILTER.equals(intent.getAction())) {
                Log.d(TAG, "[onReceive] GET_CONNECTION_FILTER");

                sendStatus(getLastStatus());
            }
        }
    };
}
