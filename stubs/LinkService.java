// Stand-in for the link service: HTTPS on localhost with the certificate in stubs/localhost.p12,
// one paired device, state in memory, each request printed with what it did. From the project root:
// java stubs/LinkService.java [port [deviceToken [userId]]] (defaults 8443, dev-token, user-1).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.net.ssl.*;

@SuppressWarnings("unchecked")
public class LinkService {
    static String token, userId;
    static final Map<String, Object> notifications = new HashMap<>();
    static final List<Map<String, Object>> inbox = new ArrayList<>(), outbox = new ArrayList<>();
    static final Map<String, Map<Object, Map<String, Object>>> carts = new HashMap<>();
    static final Map<String, List<Object>> tracked = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        token = args.length > 1 ? args[1] : "dev-token";
        userId = args.length > 2 ? args[2] : "user-1";
        for (Object item : (List<Object>) new Json(Files.readString(Path.of("stubs/outbox.json"))).value()) {
            outbox.add(obj("id", "out-" + (outbox.size() + 1)));
            outbox.get(outbox.size() - 1).putAll((Map<String, Object>) item);
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("stubs/localhost.p12"), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", LinkService::handle);
        server.start();
        System.out.println("link service on https://localhost:" + port + ", token " + token + ", user " + userId);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        Matcher q = Pattern.compile("&deviceId=([^&]+)").matcher("&" + ex.getRequestURI().getRawQuery());
        String device = q.find() ? URLDecoder.decode(q.group(1), "UTF-8") : null;
        String text = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
        System.out.println(route + " deviceId=" + device + " " + text);
        int code = 200;
        Object answer = obj("ok", true), effect = null;
        try {
            Map<String, Object> in = text.isBlank() ? Map.of() : (Map<String, Object>) new Json(text).value();
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) code = 401;
            else if (device == null) code = 400;
            else switch (route) {
                case "GET /api/sms/device/ping" -> answer = obj("ok", true, "userId", userId);
                case "POST /api/sms/device/ping" -> {
                    notifications.put(device, (Boolean) in.get("notificationsEnabled"));
                    effect = obj("notificationsEnabled", notifications);
                }
                case "POST /api/sms/inbound" -> {
                    String id = "in-" + (inbox.size() + 1);
                    inbox.add(obj("id", id, "deviceId", device, "from", in.get("from"), "body", in.get("body")));
                    effect = obj("inbox", inbox);
                    answer = obj("id", id, "action", "stored", "reply", null);
                }
                case "GET /api/sms/outbox" ->
                    answer = obj("items", outbox.stream().filter(o -> !o.containsKey("status")).toList());
                case "POST /api/sms/outbox" -> {
                    code = 404;
                    for (Map<String, Object> item : outbox) {
                        if (!item.get("id").equals(in.get("id"))) continue;
                        item.put("status", (String) in.get("status"));
                        code = 200;
                    }
                    effect = obj("outbox", outbox);
                }
                case "POST /api/guardian/cart" -> {
                    if (!"merge".equals(in.get("action"))) throw new IllegalArgumentException();
                    Map<Object, Map<String, Object>> cart = carts.computeIfAbsent(device, d -> new LinkedHashMap<>());
                    for (Object o : (List<Object>) in.get("lines")) {
                        Map<String, Object> line = (Map<String, Object>) o;
                        Map<String, Object> held = cart.computeIfAbsent(line.get("name"), n -> obj("name", n, "quantity", 0L));
                        held.put("quantity", (Long) held.get("quantity") + (Long) line.getOrDefault("quantity", 1L));
                        if (line.containsKey("priceCents")) held.put("priceCents", line.get("priceCents"));
                        if (in.containsKey("store")) held.put("store", in.get("store"));
                    }
                    effect = obj("cart", cart.values());
                }
                case "POST /api/guardian/items" -> {
                    List<Object> items = tracked.computeIfAbsent(device, d -> new ArrayList<>());
                    items.add(obj("name", (String) in.get("name"), "store", (String) in.get("store")));
                    effect = obj("tracked", items);
                }
                default -> code = 404;
            }
        } catch (RuntimeException e) {
            code = 400;
        }
        if (code != 200) answer = obj("error", code);
        if (effect != null) System.out.println("  " + json(effect));
        String reply = json(answer);
        System.out.println("  -> " + code + " " + reply);
        byte[] out = reply.getBytes("UTF-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static String json(Object v) {
        if (v instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        }
        if (v instanceof Collection<?> list) return list.stream().map(LinkService::json).collect(Collectors.joining(",", "[", "]"));
        if (!(v instanceof String s)) return String.valueOf(v);
        StringBuilder b = new StringBuilder("\"");
        s.chars().forEach(c -> b.append(c == '"' || c == '\\' ? "\\" + (char) c : c < 0x20 ? String.format("\\u%04x", c) : (char) c));
        return b.append('"').toString();
    }

    /** Reads JSON text into maps, lists, strings, longs, doubles, booleans and null. */
    static class Json {
        static final Pattern SCALAR = Pattern.compile("true|false|null|-?[\\d.eE+-]+");
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                if (next() != (c == '{' ? '}' : ']')) {
                    i--;
                    do {
                        if (c == '[') list.add(value());
                        else if (value() instanceof String key && next() == ':') map.put(key, value());
                        else throw new IllegalArgumentException("bad JSON");
                    } while (next() == ',');
                }
                return c == '{' ? map : list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (char d; (d = s.charAt(i++)) != '"'; b.append(d)) {
                    if (d != '\\') continue;
                    d = s.charAt(i++);
                    if (d == 'u') d = (char) Integer.parseInt(s.substring(i, i += 4), 16);
                    else if ("bfnrt".indexOf(d) >= 0) d = "\b\f\n\r\t".charAt("bfnrt".indexOf(d));
                }
                return b.toString();
            }
            Matcher m = SCALAR.matcher(s).region(i - 1, s.length());
            if (!m.lookingAt()) throw new IllegalArgumentException("bad JSON");
            i = m.end();
            String t = m.group();
            if (t.equals("null")) return null;
            if (Character.isLetter(t.charAt(0))) return Boolean.valueOf(t);
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : Double.valueOf(t);
        }

        char next() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i++);
        }
    }
}
