package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.core.OpenVPNService;

import java.util.UUID;

/**
 * Replacement of the OpenVPN library's profile (not served): the members AppActivity sets, the
 * remote that ConfigParser read, and the intent that starts the engine with this profile.
 */
public class VpnProfile {
    public static final String EXTRA_PROFILEUUID = "de.blinkt.openvpn.profileUUID";

    public boolean mAllowedAppsVpnAreDisallowed;
    public String mName;
    public String mProfileCreator;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort;

    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }

    public Intent prepareStartService(Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        intent.putExtra(EXTRA_PROFILEUUID, getUUIDString());
        return intent;
    }
}
