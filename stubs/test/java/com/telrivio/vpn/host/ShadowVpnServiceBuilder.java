package com.telrivio.vpn.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Device stand-in for the VPN tunnel: establish() opens a file in the cache dir as the tunnel's
 * descriptor, where a phone would hand out its tun interface, or gives none while the app is not
 * prepared as the VPN (VpnService.prepare still asks for consent). Numeric routes are parsed with the
 * JVM's InetAddress, as the platform's libcore parser is not on the JVM.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
