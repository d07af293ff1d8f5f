// Stand-in for the lottery site the app is a shell for (a server that can't be had here): a small
// HTTP server on this machine, JDK only. Its users, services and terminals are the .tsv files
// beside it; every answer is computed from them and the request. Run: java stubs/site/SiteServer.java
// [port] (default 8080, the app's `url` string). Help messages are stored under target/site/help.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SiteServer {
    static final String[][] LOTTERIES = {
            {"vikinglotto", "Vikinglotto", "buy", "system", "syndicate", "subscribe", "gift"},
            {"teleloto", "Teleloto", "buy", "system", "subscribe", "gift"},
            {"eurojackpot", "Eurojackpot", "buy", "system", "subscribe", "gift"},
            {"kenoloto", "Keno Loto", "buy", "subscribe"},
            {"jega", "Jėga", "buy", "subscribe"},
            {"superloto", "Superloto", "buy"}};
    static final Map<String, String> PAGES = new LinkedHashMap<>();

    static {
        PAGES.put("/lt/home", "Pradžia");
        PAGES.put("/lt/login", "Prisijungimas");
        PAGES.put("/lt/register", "Registracija");
        PAGES.put("/lt/check-ticket", "Bilieto tikrinimas");
        PAGES.put("/lt/check-ticket/scan", "Bilieto skenavimas");
        PAGES.put("/lt/lotteries", "Loterijos");
        PAGES.put("/lt/wallet", "Piniginė");
        PAGES.put("/lt/wallet/transactions", "Operacijos");
        PAGES.put("/lt/profile", "Mano profilis");
        PAGES.put("/lt/my-tickets", "Mano bilietai");
        PAGES.put("/lt/cart", "Krepšelis");
        PAGES.put("/lt/help", "Pagalba");
        PAGES.put("/lt/faq", "DUK");
        PAGES.put("/lt/vip", "VIP");
        PAGES.put("/lt/terminals", "Terminalai");
        PAGES.put("/lt/offices", "Skyriai");
        PAGES.put("/lt/promo", "Akcijos");
        PAGES.put("/lt/socialite/google/callback", "Google");
        PAGES.put("/lt/socialite/facebook/callback", "Facebook");
        for (String[] lottery : LOTTERIES) {
            for (int i = 2; i < lottery.length; i++) {
                PAGES.put("/lt/" + lottery[0] + "/" + lottery[i], lottery[1]);
            }
        }
    }

    private final Path dataDir;
    private final Path storeDir;
    private final int gamesPort;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> consents = new ConcurrentHashMap<>();

    static class Session {
        String userId;
        int cart;
    }

    SiteServer(Path dataDir, Path storeDir, int gamesPort) {
        this.dataDir = dataDir;
        this.storeDir = storeDir;
        this.gamesPort = gamesPort;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port);
        System.out.println("site stand-in on http://localhost:" + port);
    }

    /**
     * Starts the site on the port, unless one already listens there. Returns whether it started.
     */
    public static boolean start(int port) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        } catch (BindException e) {
            return false;
        }
        SiteServer site = new SiteServer(Paths.get(System.getProperty("site.data", "stubs/site")),
                Paths.get(System.getProperty("site.store", "target/site")), port + 11);
        server.createContext("/", exchange -> {
            try {
                site.handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                site.send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return true;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        System.out.println("site: " + method + " " + ex.getRequestURI() + " [User-Agent: " + ex.getRequestHeaders().getFirst("User-Agent")
                + ", X-Mobile-App: " + ex.getRequestHeaders().getFirst("X-Mobile-App")
                + ", X-Mobile-Os: " + ex.getRequestHeaders().getFirst("X-Mobile-Os")
                + ", X-Mobile-Version: " + ex.getRequestHeaders().getFirst("X-Mobile-Version")
                + ", X-Mobile-Installation-Guuid: " + ex.getRequestHeaders().getFirst("X-Mobile-Installation-Guuid") + "]");
        Session session = session(ex);
        byte[] body = ex.getRequestBody().readAllBytes();

        if (path.startsWith("/api/terminals/")) {
            terminals(ex, session, path.substring("/api/terminals/".length()));
        } else if (path.equals("/api/help") && method.equals("POST")) {
            help(ex, session, body);
        } else if (path.equals("/api/push-consent") && method.equals("POST")) {
            pushConsent(ex, session, form(body));
        } else if (path.equals("/lt/login") && method.equals("POST")) {
            login(ex, session, form(body));
        } else if (path.startsWith("/lt/play/")) {
            redirect(ex, session, "http://127.0.0.1:" + gamesPort + "/game/" + path.substring("/lt/play/".length()));
        } else if (path.equals("/lt/claim/withdraw")) {
            redirect(ex, session, "/lt/my-tickets");
        } else if (PAGES.containsKey(path) && method.equals("POST") && isBuyTab(path)) {
            session.cart++;
            redirect(ex, session, "/lt/cart");
        } else if (PAGES.containsKey(path)) {
            page(ex, session, path, null);
        } else {
            userHeaders(ex, session, null);
            send(ex, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
        }
    }

    private Session session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv[0].equals("SID") && kv.length == 2 && sessions.containsKey(kv[1])) {
                    return sessions.get(kv[1]);
                }
            }
        }
        String id = UUID.randomUUID().toString();
        Session session = new Session();
        sessions.put(id, session);
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/");
        return session;
    }

    private static boolean isBuyTab(String path) {
        for (String[] lottery : LOTTERIES) {
            if (path.startsWith("/lt/" + lottery[0] + "/")) {
                return true;
            }
        }
        return false;
    }

    private void login(HttpExchange ex, Session session, Map<String, String> form) throws IOException {
        for (String[] user : rows("users.tsv")) {
            boolean byPassword = user[1].equalsIgnoreCase(form.getOrDefault("email", "")) && user[2].equals(form.get("password"));
            if (byPassword || user[3].equals(form.get("data[token]"))) {
                session.userId = user[0];
                ex.getResponseHeaders().add("X-FIREBASE-SDK", "login");
                redirect(ex, session, "/lt/home");
                return;
            }
        }
        page(ex, session, "/lt/login", "Wrong email or password.");
    }

    private void pushConsent(HttpExchange ex, Session session, Map<String, String> form) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] user = auth == null ? null : userBy(3, auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            userHeaders(ex, session, null);
            send(ex, 401, "application/json", "{\"error\":\"unknown token\"}");
            return;
        }
        consents.put(user[0], Boolean.parseBoolean(form.get("consent")) ? "1" : "0");
        userHeaders(ex, session, user);
        send(ex, 200, "application/json", "{\"consent\":" + Boolean.parseBoolean(form.get("consent")) + "}");
    }

    private void help(HttpExchange ex, Session session, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        Path dir = newHelpFolder();
        String latin = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : latin.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = head.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            String file = name.equals("data[AdminHelp][img]") ? "image.jpg" : name.replaceAll(".*\\[(\\w+)\\]$", "$1") + ".txt";
            Files.write(dir.resolve(file), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        userHeaders(ex, session, null);
        send(ex, 200, "application/json", "{\"stored\":\"" + dir.getFileName() + "\"}");
    }

    /** The next numbered folder under help/, after those stored before. */
    private synchronized Path newHelpFolder() throws IOException {
        Path help = Files.createDirectories(storeDir.resolve("help"));
        int last = 0;
        try (var folders = Files.list(help)) {
            for (Path folder : (Iterable<Path>) folders::iterator) {
                last = Math.max(last, Integer.parseInt(folder.getFileName().toString()));
            }
        }
        return Files.createDirectories(help.resolve(String.valueOf(last + 1)));
    }

    private void terminals(HttpExchange ex, Session session, String since) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        long from;
        try {
            from = Long.parseLong(since);
        } catch (NumberFormatException e) {
            from = -1;
        }
        userHeaders(ex, session, null);
        if (from < 0 || from > now) {
            send(ex, 400, "application/json", "{\"error\":\"bad timestamp\"}");
            return;
        }
        List<String> added = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (String[] t : rows("terminals.tsv")) {
            if (!t[10].equals("-")) {
                if (Long.parseLong(t[10]) > from) {
                    removed.add(t[0]);
                }
            } else if (Long.parseLong(t[9]) > from) {
                StringBuilder services = new StringBuilder();
                for (String service : t[8].split(",")) {
                    services.append(services.length() > 0 ? "," : "").append(json(service));
                }
                added.add("{\"id\":" + t[0] + ",\"latitude\":" + t[1] + ",\"longitude\":" + t[2] + ",\"is_office\":" + t[3].equals("1")
                        + ",\"store\":" + json(t[4]) + ",\"store_system\":" + json(t[5]) + ",\"address\":" + json(t[6])
                        + ",\"working_hrs\":" + json(t[7]) + ",\"services\":[" + services + "]}");
            }
        }
        List<String> services = new ArrayList<>();
        for (String[] s : rows("services.tsv")) {
            services.add("{\"id\":" + json(s[0]) + ",\"name\":" + json(s[1]) + "}");
        }
        send(ex, 200, "application/json", "{\"added_terminals\":[" + String.join(",", added) + "],\"removed_terminals\":["
                + String.join(",", removed) + "],\"services\":[" + String.join(",", services) + "],\"timestamp\":" + now + "}");
    }

    private void page(HttpExchange ex, Session session, String path, String message) throws IOException {
        String title = PAGES.get(path);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(title).append("</title></head><body><h1>").append(title).append("</h1>\n");
        if (message != null) {
            html.append("<p class=\"error\">").append(message).append("</p>\n");
        }
        if (path.equals("/lt/login")) {
            html.append("<form method=\"post\" action=\"/lt/login\"><input name=\"email\"><input name=\"password\" type=\"password\">")
                    .append("<button type=\"submit\">Prisijungti</button></form>\n<a href=\"/lt/register\">Registracija</a>\n");
        } else if (path.equals("/lt/help")) {
            html.append("<button onclick=\"Mobile.writeMessage()\">Rašyti žinutę</button>\n")
                    .append("<button onclick=\"Mobile.call('+37052000000')\">Skambinti</button>\n")
                    .append("<button onclick=\"Mobile.faq('http://localhost:8080/lt/faq')\">DUK</button>\n");
        } else if (path.startsWith("/lt/check-ticket")) {
            html.append("<button onclick=\"Mobile.scanBarcode()\">Skenuoti</button>\n")
                    .append("<button onclick=\"Mobile.showHelp()\">Pagalba</button>\n")
                    .append("<input type=\"checkbox\" id=\"skip\" onchange=\"Mobile.isChecked(this.checked)\">\n")
                    .append("<script>document.getElementById('skip').checked = Mobile.isHelpChecked();</script>\n");
        } else if (path.equals("/lt/terminals") || path.equals("/lt/offices")) {
            html.append("<button onclick=\"Mobile.showOnMap('").append(path.equals("/lt/terminals") ? "state1" : "state2")
                    .append("')\">Žemėlapis</button>\n");
        } else if (path.equals("/lt/profile")) {
            html.append("<button id=\"pin\" onclick=\"Mobile.changePin()\">PIN</button>\n")
                    .append("<script>function setPINcodeButtonName(name) { document.getElementById('pin').textContent = name; }</script>\n");
        } else if (path.equals("/lt/promo")) {
            html.append("<button onclick=\"Appmanago.sendEventFirebase('promo_click', '{&quot;campaign&quot;:&quot;winter&quot;,&quot;position&quot;:&quot;2&quot;}')\">Akcija</button>\n");
        } else if (isBuyTab(path)) {
            html.append("<form method=\"post\" action=\"").append(path).append("\"><button type=\"submit\">Pirkti</button></form>\n");
            for (String other : PAGES.keySet()) {
                if (!other.equals(path) && other.startsWith(path.substring(0, path.lastIndexOf('/') + 1))) {
                    html.append("<a href=\"").append(other).append("\">").append(other).append("</a>\n");
                }
            }
        } else if (path.equals("/lt/cart")) {
            html.append("<p>").append(session.cart).append("</p>\n");
        }
        for (String link : new String[]{"/lt/home", "/lt/lotteries", "/lt/vikinglotto/buy", "/lt/check-ticket", "/lt/help",
                "/lt/terminals", "/lt/offices", "/lt/profile", "/lt/promo", "/lt/cart", "/lt/login", "/lt/play/betgames"}) {
            html.append("<a href=\"").append(link).append("\">").append(link).append("</a>\n");
        }
        html.append("</body></html>");
        ex.getResponseHeaders().add("X-PAGE-TITLE", URLEncoder.encode(title, StandardCharsets.UTF_8));
        ex.getResponseHeaders().add("X-CART-ITEM-COUNT", String.valueOf(session.cart));
        userHeaders(ex, session, null);
        send(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    /**
     * The user headers of the session's user, or of the given one, on every answer to a logged-in
     * session.
     */
    private void userHeaders(HttpExchange ex, Session session, String[] user) throws IOException {
        if (user == null && session.userId != null) {
            user = userBy(0, session.userId);
        }
        if (user == null) {
            return;
        }
        var h = ex.getResponseHeaders();
        h.add("X-User-Id", user[0]);
        h.add("X-User-Token", user[3]);
        h.add("X-User-FName-Salutation", URLEncoder.encode(user[4], StandardCharsets.UTF_8));
        h.add("X-User-FName", URLEncoder.encode(user[5], StandardCharsets.UTF_8));
        h.add("X-User-LName", URLEncoder.encode(user[6], StandardCharsets.UTF_8));
        h.add("X-User-Email", user[1]);
        h.add("X-User-Wallet", user[7]);
        h.add("X-User-VipPoints", user[8]);
        String consent = consents.getOrDefault(user[0], user[9]);
        if (!consent.equals("-")) {
            h.add("X-User-Push-Consent", consent);
        }
    }

    private void redirect(HttpExchange ex, Session session, String location) throws IOException {
        userHeaders(ex, session, null);
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String[] userBy(int column, String value) throws IOException {
        for (String[] user : rows("users.tsv")) {
            if (user[column].equals(value)) {
                return user;
            }
        }
        return null;
    }

    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String json(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
