// Replacement of the OpenVPN library's ConfigParser, written for this project: reads OpenVPN client config text.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private static final Pattern INLINE_START = Pattern.compile("<([a-z][a-z0-9-]*)>");
    /** Directives that are malformed without an argument. */
    private static final Set<String> NEEDS_ARG = new HashSet<>(Arrays.asList(
            "remote", "proto", "dev", "cipher", "port", "auth", "ca", "cert", "key", "tls-auth"));

    /** Each directive with the arguments of each of its lines, in order. */
    private final Map<String, List<List<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader in = new BufferedReader(reader);
        String line;
        int lineNo = 0;
        while ((line = in.readLine()) != null) {
            lineNo++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            Matcher m = INLINE_START.matcher(line);
            if (m.matches()) {
                String name = m.group(1);
                StringBuilder content = new StringBuilder();
                int start = lineNo;
                while (true) {
                    String inner = in.readLine();
                    if (inner == null) {
                        throw new ConfigParseError("<" + name + "> opened on line " + start + " is not closed");
                    }
                    lineNo++;
                    if (inner.trim().equals("</" + name + ">")) {
                        break;
                    }
                    content.append(inner).append('\n');
                }
                add(name, Arrays.asList(name, VpnProfile.INLINE_TAG + content));
                continue;
            }
            if (line.startsWith("<")) {
                throw new ConfigParseError("Unexpected tag on line " + lineNo + ": " + line);
            }
            // Arguments are split on whitespace alone, so a quoted argument holding spaces breaks
            // apart here, whereas OpenVPN's config syntax lets quotes enclose one such argument.
            List<String> args = Arrays.asList(line.split("\\s+"));
            if (args.size() < 2 && NEEDS_ARG.contains(args.get(0))) {
                throw new ConfigParseError(args.get(0) + " on line " + lineNo + " is missing its argument");
            }
            add(args.get(0), args);
        }
    }

    private void add(String name, List<String> args) {
        List<List<String>> lines = options.get(name);
        if (lines == null) {
            options.put(name, lines = new ArrayList<>());
        }
        lines.add(args);
    }

    /** First argument of the directive's last line, or null when it is absent. */
    private String arg(String name) {
        List<List<String>> lines = options.get(name);
        return lines == null ? null : lines.get(lines.size() - 1).get(1);
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile profile = new VpnProfile("converted Profile");
        String proto = arg("proto");
        String port = arg("port");
        List<List<String>> remotes = options.get("remote");
        if (remotes != null) {
            // The first remote is the one connected to; it may name its own port and protocol.
            List<String> remote = remotes.get(0);
            profile.mServerName = remote.get(1);
            port = remote.size() > 2 ? remote.get(2) : port;
            proto = remote.size() > 3 ? remote.get(3) : proto;
        }
        if (port != null) {
            if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535) {
                throw new ConfigParseError("Invalid port: " + port);
            }
            profile.mServerPort = port;
        }
        if (proto != null) {
            if (!proto.startsWith("udp") && !proto.startsWith("tcp")) {
                throw new ConfigParseError("Unsupported protocol: " + proto);
            }
            profile.mUseUdp = proto.startsWith("udp");
        }
        profile.mUserPass = options.containsKey("auth-user-pass");
        profile.mCipher = arg("cipher");
        profile.mCaFilename = arg("ca");
        profile.mClientCertFilename = arg("cert");
        profile.mClientKeyFilename = arg("key");
        profile.mTLSAuthFilename = arg("tls-auth");
        return profile;
    }
}
