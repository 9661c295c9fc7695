// Stub of the app's VPN API server (vpn-api.example): serves the server list and OpenVPN configs from servers.json.
package vpnapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class VpnApiServer {
    static final String DATA_FILE = "stubs/server/vpnapi/servers.json";
    private final HttpServer http;
    private final JsonObject data;

    private VpnApiServer(HttpServer http, JsonObject data) {
        this.http = http;
        this.data = data;
    }

    /** Binds 127.0.0.1 on port (0: any free port) and serves the data file read from the working directory. */
    public static VpnApiServer start(int port) throws IOException {
        JsonObject data;
        try (Reader in = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, JsonObject.class);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        VpnApiServer server = new VpnApiServer(http, data);
        http.createContext("/api/v2/servers.php", ex -> reply(ex, "application/json", server.servers()));
        http.createContext("/api/v2/vpnc.php", ex -> reply(ex, "text/plain",
                server.vpnConfig(query(ex, "desiredid"))));
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    String servers() {
        JsonObject list = new JsonObject();
        list.add("freeServers", data.get("freeServers"));
        list.add("paidServers", data.get("paidServers"));
        return list.toString();
    }

    /** Credentials and an OpenVPN client config for the server with that id, lines joined by <br>. */
    String vpnConfig(String id) {
        JsonObject s = find(id);
        if (s == null) {
            return "VPNError:unknown server " + id;
        }
        StringBuilder config = new StringBuilder("client<br>dev tun<br>proto ").append(text(s, "proto"))
                .append("<br>remote ").append(text(s, "host")).append(' ').append(text(s, "port"))
                .append("<br>auth-user-pass<br>cipher AES-256-CBC<br><ca>");
        for (JsonElement line : data.getAsJsonArray("ca")) {
            config.append("<br>").append(line.getAsString());
        }
        config.append("<br></ca>");
        return "VPNUser:" + text(s, "user") + "#VPNPassword:" + text(s, "password") + "#VPNConfig:" + config;
    }

    private JsonObject find(String id) {
        for (String list : new String[] {"freeServers", "paidServers"}) {
            for (JsonElement e : data.getAsJsonArray(list)) {
                if (text(e.getAsJsonObject(), "id").equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        return o.get(key).getAsString();
    }

    private static String query(HttpExchange ex, String name) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
                }
            }
        }
        return "";
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        VpnApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("VPN API stub server at " + server.url());
    }
}
