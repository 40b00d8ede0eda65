package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;

/**
 * Replacement of the OpenVPN library's profile store (not served): keeps the temporary profile for
 * OpenVPNService and records the connected profile in the default preferences.
 */
public class ProfileManager {
    public static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";

    private static VpnProfile mTemporaryProfile;

    public static void setTemporaryProfile(Context context, VpnProfile profile) {
        mTemporaryProfile = profile;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(LAST_CONNECTED_PROFILE, profile.getUUIDString()).apply();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(LAST_CONNECTED_PROFILE).apply();
    }

    public static VpnProfile get(String uuid) {
        VpnProfile profile = mTemporaryProfile;
        return profile != null && profile.getUUIDString().equals(uuid) ? profile : null;
    }
}
