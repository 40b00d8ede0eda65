package de.blinkt.openvpn.core;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Replacement of the OpenVPN library's status log (not served): the engine appends each state it
 * reaches, one a line, to a file in the directory given at start.
 */
public class VpnStatus {
    private static File mLogFile;

    public static void initLogCache(File cacheDir) {
        mLogFile = new File(cacheDir, "vpnstatus.log");
    }

    static void updateState(String state) {
        if (mLogFile == null)
            return;
        try (FileWriter writer = new FileWriter(mLogFile, true)) {
            writer.write(state + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
