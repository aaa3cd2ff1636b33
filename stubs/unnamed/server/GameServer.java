/*
 * Stand-in for the game's servers, which can't be had: the portal, resource-check, client-log,
 * file and game servers of ServerConfig (the service.example hosts) and the account and
 * maintenance API of game.example (LoginLaunchTask, MigrationCheckTask, MigrationCodeTask), and
 * the sign-in host auth-server.example, which gives the account (SignIn). One
 * small HTTP server on a loopback port answers them all; the program reaches it when its setting
 * unnamed.server holds this server's address (getAddress), and then asks for
 * http://host/path as <address>/host/path. The game protocol itself is answered by GameProtocol.
 */
package unnamed.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The servers and their state: one account with its characters, its mail and the shop. Start it
 * with new GameServer(0).start() (any free port) and give getAddress() to the program as the
 * system property unnamed.server; stop() ends it. Requests are answered one at a time.
 */
public class GameServer {
    final HttpServer http;
    /** The files that the file server holds (below the game id), or null for none. */
    final File files;
    final SecureRandom random = new SecureRandom();
    final GameProtocol game = new GameProtocol(this);

    // The account: its id and token, and the migration code last handed out for it.
    final int accountId = 1 + random.nextInt(999999);
    final String accountToken = Long.toHexString(random.nextLong());
    String migrationCode;
    /** The coin items the shop sells. */
    static final String[] COIN_ITEMS = { "coin_100", "coin_500" };
    /** Mail of the account, newest last, shown on the portal's mail page. */
    final List<String> mail = new ArrayList<>();
    /** Lines that the program's client log sent. */
    final List<String> clientLog = new ArrayList<>();

    /** Without a directory of files it serves those of stubs/files (the pets' models), when there. */
    public GameServer(int port) throws IOException {
        this(port, new File("stubs/files").isDirectory() ? new File("stubs/files") : null);
    }

    public GameServer(int port, File files) throws IOException {
        this.files = files;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public GameServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value of the program's setting unnamed.server for this server. */
    public String getAddress() {
        return "http://" + http.getAddress().getHostString() + ":" + getPort();
    }

    /** Arguments: the port (default 0, any free one) and a directory of files to serve. */
    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? new File(args[1]) : null).start();
        System.out.println("-Dunnamed.server=" + server.getAddress());
    }

    /** The first path segment names the host the program meant; the rest is that host's path. */
    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestBody().readAllBytes();
            int slash = path.indexOf('/', 1);
            String host = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String rest = slash < 0 ? "/" : path.substring(slash);
            if (host.equals("game.example")) {
                api(ex, rest, form(new String(body, StandardCharsets.ISO_8859_1)));
            } else if (host.equals("auth-server.example") && rest.equals("/account")) {
                // The sign-in gives the one account.
                send(ex, 200, "application/json", ("{\"asobimo_id\":\"" + accountId + "\",\"asobimo_token\":\"" + accountToken + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("rs1.service.example")) {
                resources(ex, rest, body);
            } else if (host.equals("gs1.service.example") && GameProtocol.isPacket(body)) {
                send(ex, 200, "application/octet-stream", game.answer(rest, ex.getRequestHeaders().getFirst("X-GAME-TOKEN"), body));
            } else if (host.equals("gs1.service.example")) {
                file(ex, rest);
            } else if (host.endsWith("service.example")) {
                portal(ex, form(query == null ? "" : query));
            } else {
                send(ex, 404, "text/plain", ("no host " + host).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The account and maintenance API: answers are the JSON objects that parseJsonMap reads. */
    void api(HttpExchange ex, String path, Map<String, String> form) throws IOException {
        boolean known = isAccount(form.get("asobimo_id"), form.get("asobimo_token"));
        String json;
        if (path.equals("/api/checkGameMaintenance")) {
            // The setting unnamed.server.maintenance=true puts the game under maintenance.
            json = "{\"is_game_maintenance\":\"" + Boolean.getBoolean("unnamed.server.maintenance") + "\"}";
        } else if (path.equals("/api/checkOpenBrowser")) {
            // An id and token that no account has must register in the browser first.
            json = "{\"is_open_browser\":\"" + !known + "\"}";
        } else if (path.equals("/api/checkDisplayTitle")) {
            json = "{\"is_display_title\":\"" + known + "\"}";
        } else if (path.equals("/api/getMigrationCode")) {
            if (!known) {
                json = "{\"error\":\"no account\"}";
            } else {
                migrationCode = String.format("%08d", random.nextInt(100000000));
                json = "{\"migration_code\":\"" + migrationCode + "\"}";
            }
        } else if (path.equals("/api/checkMigrationCode")) {
            String code = form.get("migration_code");
            json = "{\"migration_check_result_code\":\"" + (code != null && code.equals(migrationCode) ? "00000" : "10000") + "\"}";
        } else {
            // The register, shop and migration pages are web pages; act and l of the query name
            // the shop's pages.
            Map<String, String> query = form(ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery());
            page(ex, path.substring(1) + (query.containsKey("act") ? "/" + query.get("act") : "") + (query.containsKey("l") ? "/" + query.get("l") : ""), query);
            return;
        }
        send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** The account is named by its own id or by one of its characters' ids, with its token. */
    boolean isAccount(String id, String token) {
        return accountToken.equals(token) && id != null && (id.equals(String.valueOf(accountId)) || game.findCharacter(id) != null);
    }

    /** Resource servers: the client log (logget.php), the version check and the startup data (ifs.php). */
    void resources(HttpExchange ex, String path, byte[] body) throws IOException {
        if (path.endsWith("/logget.php")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            clientLog.add(form.get("tag") + ": " + form.get("msg"));
            System.out.println("server: client log " + form.get("tag") + ": " + form.get("msg").trim().replace('\n', '|'));
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/resource_version.php")) {
            // The client version the servers hold (the setting unnamed.server.version), as entry
            // type 1; none without the setting.
            String version = System.getProperty("unnamed.server.version");
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
            out.writeInt(version == null ? 0 : 1);
            if (version != null) {
                out.writeInt(0);
                out.writeInt(1);
                out.writeShort(version.length());
                out.writeBytes(version);
                out.writeByte(0xFF);
            }
            send(ex, 200, "application/octet-stream", bytes.toByteArray());
        } else if (path.endsWith("/ifs.php") && GameProtocol.isPacket(body)) {
            send(ex, 200, "application/octet-stream", game.answer(path, null, body));
        } else {
            send(ex, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Files below the game id, whole or by the byte range asked for; 404 for a file not held. */
    void file(HttpExchange ex, String path) throws IOException {
        byte[] data = readFile(path.substring(path.indexOf('/', 1) + 1));
        if (data == null) {
            send(ex, 404, "text/plain", path.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-");
            int from = Math.min(Integer.parseInt(ab[0]), data.length);
            int to = Math.min(ab.length > 1 ? Integer.parseInt(ab[1]) : data.length - 1, data.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(data, from, Math.max(from, to + 1)));
        } else {
            send(ex, 200, "application/octet-stream", data);
        }
    }

    /** A file the server holds, by its name below the game id; null when it has none. */
    byte[] readFile(String name) throws IOException {
        if (files == null || name.contains("..")) {
            return null;
        }
        File f = new File(files, name);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** The portal's pages: act names the page, l the part of it (the mail page lists the mail). */
    void portal(HttpExchange ex, Map<String, String> query) throws IOException {
        page(ex, query.getOrDefault("act", "index") + (query.containsKey("l") ? "/" + query.get("l") : ""), query);
    }

    void page(HttpExchange ex, String name, Map<String, String> query) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(name)).append("</h1>");
        if (name.contains("celesshop") || name.contains("addpoint")) {
            // The shop and its coin page: a purchase link for each coin item, in the form the
            // game's web view hands to the billing.
            html.append("<ul>");
            for (String item : COIN_ITEMS) {
                html.append("<li><a href=\"asobimopayment://").append(item).append(":inapp\">").append(item).append("</a></li>");
            }
            html.append("</ul>");
        }
        if (name.endsWith("mail")) {
            html.append("<ul>");
            for (String m : mail) {
                html.append("<li>").append(escape(m)).append("</li>");
            }
            html.append("</ul>");
        }
        send(ex, 200, "text/html; charset=UTF-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
