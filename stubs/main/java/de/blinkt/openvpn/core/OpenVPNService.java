/*
 * Builds no tun interface, speaks no OpenVPN protocol, and always reports outgoing traffic as 0.
 * The real engine runs the OpenVPN client, establishes the tunnel through VpnService.Builder and
 * counts both directions.
 */
package de.blinkt.openvpn.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.util.Log;

import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.VpnProfile;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Stand-in for the OpenVPN engine service (the engine is not rebuilt): on connect it opens a TCP
 * connection to the profile's remote and reports CONNECTED (NOPROCESS when it cannot connect) and
 * the bytes it reads; on disconnect it closes and stops. States go out as package-local broadcasts.
 */
public class OpenVPNService extends VpnService {
    public static final String START_SERVICE = "openvpn.connect";
    private static final String DISCONNECT_VPN = "openvpn.disconnect";
    private static final String FILTER_STATE_CHANGED = "filter.openvpn.state.changed";
    private static final String FILTER_TRAFFIC_CHANGED = "filter.openvpn.traffic.changed";
    private static final String FILTER_STATE_GET = "filter.openvpn.state.get";
    private static final String TAG = "OpenVPNService";

    private volatile Socket mSocket;
    private String mState = "NOPROCESS";
    private long mIncoming;

    private final BroadcastReceiver mStateRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendState();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        ContextCompat.registerReceiver(this, mStateRequestReceiver, new IntentFilter(FILTER_STATE_GET),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DISCONNECT_VPN.equals(intent.getAction())) {
            close();
            setState("NOPROCESS");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            VpnProfile profile = ProfileManager.get(intent.getStringExtra(VpnProfile.EXTRA_PROFILEUUID));
            if (profile != null)
                new Thread(() -> run(profile)).start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        close();
        unregisterReceiver(mStateRequestReceiver);
        super.onDestroy();
    }

    private void run(VpnProfile profile) {
        try (Socket socket = new Socket(profile.mServerName, profile.mServerPort)) {
            mSocket = socket;
            mIncoming = 0;
            setState("CONNECTED");
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                mIncoming += read;
                Intent traffic = new Intent(FILTER_TRAFFIC_CHANGED).setPackage(getPackageName());
                traffic.putExtra("incoming", mIncoming);
                traffic.putExtra("outgoing", 0L);
                sendBroadcast(traffic);
            }
        } catch (IOException e) {
            Log.d(TAG, "connection to " + profile.mServerName + " ended: " + e);
        }
        mSocket = null;
        setState("NOPROCESS");
    }

    private void close() {
        Socket socket = mSocket;
        mSocket = null;
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Log.d(TAG, "close: " + e);
        }
    }

    private synchronized void setState(String state) {
        mState = state;
        VpnStatus.updateState(state);
        sendState();
    }

    private void sendState() {
        sendBroadcast(new Intent(FILTER_STATE_CHANGED).setPackage(getPackageName()).putExtra("state", mState));
    }
}
