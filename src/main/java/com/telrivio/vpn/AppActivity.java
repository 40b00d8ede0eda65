/*
 * A Qt activity that starts and stops two VPN back ends when native code asks and relays their
 * state and traffic broadcasts back through static native methods. Each start method stores its
 * arguments in fields and asks VpnService.prepare for consent; if a consent screen is shown,
 * onActivityResult later reads m_protocol to resume or abort the matching start. One
 * BroadcastReceiver, registered in onCreate and again with LocalBroadcastManager while resumed,
 * tracks which protocol last reported and forwards events only after
 * setBroadcastReceiverEnabled(true). It also hands opened URIs to native code and reads the Play
 * install referrer on a background thread until a successful read is saved in preferences.
 */
package com.telrivio.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ShortcutInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.bindings.QtActivity;

public class AppActivity extends QtActivity
{
    /**
     * Holds PROTOCOL_OPENVPN, PROTOCOL_SOFTETHER or null; set by the start methods and by incoming
     * broadcasts, and read by onActivityResult to decide which protocol to resume or stop.
     */
    private String m_protocol;
    private String m_host;
    private int m_port;
    private String m_hubname;
    private String m_username;
    private String m_password;
    /**
     * Raw OpenVPN config text; startOpenVpn does nothing while it is null.
     */
    private String m_config;
    private String m_country;
    /**
     * Set only from the launch intent in onCreate; onNewIntent does not update it, so
     * getLatsIntent keeps returning the first URI.
     */
    private String m_lastIntent;

    /**
     * Used both as the request code for the consent screen and as the error code given to
     * onErrorOccurred; both uses rely on the value 1.
     */
    private static final int PERMISSION_DENIED = 1;
    private static final int VPN_REQUEST_CODE = 1;

    private static final String PROTOCOL_OPENVPN = "OPENVPN";
    private static final String PROTOCOL_SOFTETHER = "SOFTETHER";

    // Actions
    private static final String ACTION_OPENVPN_DISCONNECT = "openvpn.disconnect";
    private static final String ACTION_OPENVPN_CONNECT = "openvpn.connect";
    private static final String ACTION_SOFTETHER_DISCONNECT = "softether.disconnect";
    private static final String ACTION_SOFTETHER_CONNECT = "softether.connect";

    // Filters
    private static final String FILTER_OPENVPN_STATE_CHANGED = "filter.openvpn.state.changed";
    private static final String FILTER_SOFTETHER_STATE_CHANGED = "filter.softether.state.changed";
    private static final String FILTER_OPENVPN_TRAFFIC_CHANGED = "filter.openvpn.traffic.changed";
    private static final String FILTER_SOFTETHER_TRAFFIC_CHANGED = "filter.softether.traffic.changed";
    private static final String FILTER_OPENVPN_STATE_GET = "filter.openvpn.state.get";
    private static final String FILTER_SOFTETHER_STATE_GET = "filter.softether.state.get";

    /**
     * While false, every broadcast is dropped, including replies to getLastState.
     */
    private boolean m_broadcastReceiverEnabled = false;

    /**
     * Null until the referrer callback succeeds, so getUtmTags can return null early on and on
     * launches after the saved flag is set.
     */
    private String utmTags;
    /**
     * Single thread for the referrer connection; shut down in onDestroy.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    private final String prefKey = "checkedInstallReferrer";

    void checkInstallReferrer() {
        try {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            // Check if already executed
            boolean executedInstallReferrer = prefs.getBoolean(prefKey, false);
            // The flag is saved only after a successful read, so failed attempts are retried on
            // the next onCreate.
            if (executedInstallReferrer) { // Referrer already checked. no need to do it again.
                return;
            }
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
        }catch (Exception e)
        {
            // Any failure here is printed and swallowed; onCreate continues.
            e.printStackTrace();
        }
    }

    void getInstallReferrerFromClient(InstallReferrerClient referrerClient) {

        referrerClient.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerSetupFinished(final int responseCode) {
                try {
                    switch (responseCode) {

                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            // Connection established
                            ReferrerDetails response = null;
                            try {
                                // On RemoteException the connection is closed and the flag is not
                                // saved, so the next launch tries again.
                                response = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                referrerClient.endConnection();
                                return;
                            }

                            String referrerUrl = response.getInstallReferrer();
                            Log.i("getInstallReferrerFromClient referrerUrl", referrerUrl);

                            utmTags = referrerUrl;
                            Log.i("getInstallReferrerFromClient utmTags", utmTags);

                            // Only check this step once.
                            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                            // commit writes synchronously, so the flag is on disk before the
                            // connection is closed.
                            sharedPref.edit().putBoolean(prefKey, true).commit();

                            // End the connection
                            referrerClient.endConnection();
                            break;
                        // Neither this case nor SERVICE_UNAVAILABLE saves the flag, so both are
                        // retried on later launches; other codes fall through without closing the
                        // connection.
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            // API not available on the current Play Store app
                            Log.i("getInstallReferrerFromClient referrerUrl", "FEATURE_NOT_SUPPORTED");
                            referrerClient.endConnection();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            // Connection couldn't be established
                            Log.i("getInstallReferrerFromClient referrerUrl", "SERVICE_UNAVAILABLE");
                            referrerClient.endConnection();
                            break;
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Empty: a dropped referrer connection is not retried until the next onCreate.
            @Override
            public void onInstallReferrerServiceDisconnected() {

            }
        });
    }

    public String getUtmTags()
    {
        return utmTags;
    }

    /**
     * Broadcasts a state request for each protocol; any reply reaches native code only through
     * m_broadcastReceiver and only while it is enabled.
     */
    public void getLastState()
    {
        {
            Intent stateRequestIntent = new Intent(FILTER_OPENVPN_STATE_GET);
            sendBroadcast(stateRequestIntent);
        }

        {
            Intent stateRequestIntent = new Intent(FILTER_SOFTETHER_STATE_GET);
            sendBroadcast(stateRequestIntent);
        }
    }

    public int getDeviceType()
    {
        // A resource integer; onCreate treats 0 as a phone.
        return getResources().getInteger(R.integer.device_type);
    }

    public String getLatsIntent()
    {
        return m_lastIntent;
    }

    public void setBroadcastReceiverEnabled(boolean enabled)
    {
        m_broadcastReceiverEnabled = enabled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // From Lollipop on, content is drawn behind a transparent status bar; on KitKat the
        // translucent-status flag gives a similar layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            }else{
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        // Phone
        if (getResources().getInteger(R.integer.device_type) == 0)
        {
            // Only device type 0 is locked to portrait; other values keep the default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // OpenVPN
        registerStateReceiver(new IntentFilter(FILTER_OPENVPN_STATE_CHANGED));
        registerStateReceiver(new IntentFilter(FILTER_OPENVPN_TRAFFIC_CHANGED));


        // SoftEther VPN
        registerStateReceiver(new IntentFilter(FILTER_SOFTETHER_STATE_CHANGED));
        registerStateReceiver(new IntentFilter(FILTER_SOFTETHER_TRAFFIC_CHANGED));

        // A launch URI is kept for getLatsIntent and passed to native code at once.
        Uri data = getIntent().getData();
        if (data != null) {
            m_lastIntent = data.toString();
            onOpenIntent(data.toString());
        }

        // Set up before any OpenVPN start so the library has a cache directory for its log.
        VpnStatus.initLogCache(getCacheDir());

        checkInstallReferrer();

    }

    private void registerStateReceiver(IntentFilter filter)
    {
        // On API 33 and up the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(m_broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(m_broadcastReceiver, filter);
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Local registrations last only while resumed; onPause removes all four.
        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_OPENVPN_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_OPENVPN_TRAFFIC_CHANGED));

        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_STATE_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(m_broadcastReceiver, new IntentFilter(FILTER_SOFTETHER_TRAFFIC_CHANGED));
    }

    @Override
    public void onPause(){
        super.onPause();
        // One unregister call drops the receiver for every filter it was registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_broadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes all four registrations made in onCreate at once.
        unregisterReceiver(m_broadcastReceiver);
        backgroundExecutor.shutdown();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; m_lastIntent is left unchanged.
        setIntent(intent);
        Uri data = intent.getData();
        if (data != null)
            onOpenIntent(data.toString());
    }

    public static native void onOpenIntent(String uri);

    // Connection
    public void startOpenVpnService(String config, String country, String username, String password) {
        // Stores the arguments for startOpenVpn. A null from prepare means consent is already
        // held, so the connection starts at once; otherwise onActivityResult continues after the
        // system screen.
        Log.d("AppActivity startOpenVpnService", "start");
        m_config = config;
        m_country = country;
        m_username = username;
        m_password = password;

        m_protocol = PROTOCOL_OPENVPN;

        Intent intent = VpnService.prepare(AppActivity.this);

        if (intent != null) {
            startActivityForResult(intent, PERMISSION_DENIED);
        } else {
            startOpenVpn();
        }
    }

    public void startOpenVpn() {
        Log.d("AppActivity startOpenVpn", "start " + m_protocol);
        // Without a stored config this returns silently and native code is not told.
        if (m_config == null) return;

        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(new StringReader(m_config));
            VpnProfile vp = cp.convertProfile();

            // Empty disallowed-apps list: every app goes through the VPN
            vp.mAllowedAppsVpnAreDisallowed = true;

            // The country string becomes the profile name.
            vp.mName = m_country;
            vp.mProfileCreator = getPackageName();
            vp.mUsername = m_username;
            vp.mPassword = m_password;

            // The profile is registered with ProfileManager before the start intent is built from
            // it.
            ProfileManager.setTemporaryProfile(this, vp);
            // A null intent means nothing is started and no error is reported.
            Intent intent = vp.prepareStartService(this);

            if (intent != null) {
                // From Android O, startForegroundService is used for this start instead of
                // startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundService(intent);
                }else {
                    startService(intent);
                }
            }
        } catch (IOException | ConfigParser.ConfigParseError e) {
            // Parse failures are only printed; native code receives no error.
            e.printStackTrace();
        }
    }


    public static native void onErrorOccurred(int errorCode);

    public boolean stopOpenVpn() {
        Log.d("AppActivity stopOpenVpn", "start");
        // The connected profile is marked disconnected before the disconnect action reaches
        // OpenVPNService. Always returns true.
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(ACTION_OPENVPN_DISCONNECT);
        startService(intent);
        return true;
    }

    public static native void onTraficChanged(long incoming, long outgoing);

    public static native void onNetworkStateChanged(String state, String protocol);

    // Broadcast receiver
    BroadcastReceiver m_broadcastReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!m_broadcastReceiverEnabled) {
                Log.d("AppActivity onReceive", "disabled!");
                return;
            }
            String action = intent.getAction();
            // State and traffic broadcasts from both protocols share one receiver and are told
            // apart only by action.
            if (FILTER_OPENVPN_STATE_CHANGED.equals(action) || FILTER_SOFTETHER_STATE_CHANGED.equals(action))
            {
                try {
                    String state = intent.getStringExtra("state");

                    if (state != null) {

                        // An OpenVPN broadcast with any state but NOPROCESS sets OPENVPN; a
                        // SoftEther broadcast with a non-empty state sets SOFTETHER; otherwise
                        // m_protocol is kept. Example: OpenVPN reporting NOPROCESS while
                        // m_protocol is SOFTETHER forwards NOPROCESS with SOFTETHER.
                        if (!state.equals("NOPROCESS") && FILTER_OPENVPN_STATE_CHANGED.equals(action))
                            m_protocol = PROTOCOL_OPENVPN;
                        else if (state.length() > 0 && FILTER_SOFTETHER_STATE_CHANGED.equals(action))
                            m_protocol = PROTOCOL_SOFTETHER;

                        // A missing state extra skips this call, and nothing is forwarded for that
                        // broadcast.
                        onNetworkStateChanged(state, m_protocol);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else if (FILTER_OPENVPN_TRAFFIC_CHANGED.equals(action) || FILTER_SOFTETHER_TRAFFIC_CHANGED.equals(action))
            {
               try {
                   String state = intent.getStringExtra("state");

                   if (state != null) {

                       // Same protocol inference as the state branch, applied to traffic actions.
                       if (!state.equals("NOPROCESS") && FILTER_OPENVPN_TRAFFIC_CHANGED.equals(action))
                           m_protocol = PROTOCOL_OPENVPN;
                       else if (state.length() > 0 && FILTER_SOFTETHER_TRAFFIC_CHANGED.equals(action))
                           m_protocol = PROTOCOL_SOFTETHER;

                       onNetworkStateChanged(state, m_protocol);
                   }

                   // Missing extras default to 0; traffic is forwarded even when the state extra
                   // is absent.
                   Long incoming = intent.getLongExtra("incoming", 0);
                   Long outgoing = intent.getLongExtra("outgoing", 0);

                   onTraficChanged(incoming, outgoing);

               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

        }
    };

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        super.onActivityResult(reqCode, resultCode, data);
        // The request code matches the value passed to startActivityForResult by both start
        // methods.
        if (reqCode == PERMISSION_DENIED) {
            if (resultCode == RESULT_OK) {
                // m_protocol only ever holds one of the two constants or null, so the reference
                // comparison matches the constant itself; null falls to the OpenVPN branch.
                if (m_protocol == PROTOCOL_SOFTETHER) {
                    startSoftEtherVpn();
                } else {
                    startOpenVpn();
                }
            } else if (resultCode == RESULT_CANCELED) {
                onErrorOccurred(PERMISSION_DENIED);
                if (m_protocol == PROTOCOL_SOFTETHER) {
                    stopSoftEtherVpn();
                } else {
                    stopOpenVpn();
                }
            }
        }
    }

    public void startSoftEtherVpnService(String host, int port, String username, String password, String hubname) {
        // Same consent flow as startOpenVpnService, with the SoftEther arguments stored for
        // startSoftEtherVpn.
        Log.d("AppActivity startSoftEtherVpnService", "start");
        m_host = host;
        m_port = port;
        m_username = username;
        m_password = password;
        m_protocol = PROTOCOL_SOFTETHER;
        m_hubname = hubname;

        Intent intent = VpnService.prepare(AppActivity.this);

        if (intent != null) {
            startActivityForResult(intent, PERMISSION_DENIED);
        } else {
            startSoftEtherVpn();
        }
    }

    public void startSoftEtherVpn()
    {
        Log.d("AppActivity startSoftEtherVpn", "start");
        // hubname and port are not checked. port is sent as a short extra, so values above 32767
        // arrive negative, e.g. 40000 becomes -25536.
        if (m_username != null && m_password != null && m_host != null)
        {
            Intent intent = new Intent(this, SoftetherVpnService.class);
            intent.setAction(ACTION_SOFTETHER_CONNECT);
            intent.putExtra("username", m_username);
            intent.putExtra("password", m_password);
            intent.putExtra("hostname", m_host);
            intent.putExtra("port", (short)m_port);
            intent.putExtra("hubname", m_hubname);

            startService(intent);
        }
        else
        {
            // Native code is not told when the start is skipped.
            Log.d("AppActivity startSoftEtherVpn", "can't start: args invalid");
        }
    }

    public boolean stopSoftEtherVpn()
    {
        Log.d("AppActivity stopSoftEtherVpn", "start");

        // The disconnect action is sent whether or not a connection exists; the method always
        // returns true.
        Intent intent = new Intent(this, SoftetherVpnService.class);
        intent.setAction(ACTION_SOFTETHER_DISCONNECT);

        startService(intent);

        return true;
    }

    static List<ShortcutInfo> getShortcutList(ShortcutInfo info) {
        // Returns a fixed-size one-element list backed by an array.
        return Arrays.asList(info);
    }
}
