/*
 * Splits directives on whitespace only and drops inline block contents. OpenVPN for Android's
 * parser, by contrast, honours quoted arguments and keeps inline data such as the CA certificate.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of the OpenVPN library's config parser (not served): one directive a line, '#' and
 * ';' comment lines, inline blocks such as &lt;ca&gt;...&lt;/ca&gt;; the profile takes the first remote.
 */
public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final List<String[]> mDirectives = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";"))
                continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                String end = "</" + line.substring(1);
                do {
                    line = br.readLine();
                    if (line == null)
                        throw new ConfigParseError("No closing tag " + end + " found");
                } while (!line.trim().equals(end));
                continue;
            }
            mDirectives.add(line.split("\\s+"));
        }
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        for (String[] directive : mDirectives) {
            if (!directive[0].equals("remote"))
                continue;
            if (directive.length < 2)
                throw new ConfigParseError("remote has no host");
            VpnProfile profile = new VpnProfile();
            profile.mServerName = directive[1];
            profile.mServerPort = directive.length > 2 ? Integer.parseInt(directive[2]) : 1194;
            return profile;
        }
        throw new ConfigParseError("No remote in the config");
    }
}
