/*
 * Stand-in for the app's HTTP backend (the maker's server, which cannot be had here). A small working replacement,
 * not the real server: an in-memory store behind the JDK's HttpServer on 127.0.0.1, answering the /api/v1 paths the
 * client calls with the envelope {code, errorMsg, data}. It stores what is posted and lists, filters, pages and counts
 * from that. The SMS gateway and the picture captcha are not reachable either: each code is random, printed to the
 * console and kept in smsCodes/captchaCodes for in-process tests. The patrol devices are not rebuilt: what they would
 * upload reaches the store through POST /device/upload, which the app never calls.
 *
 * Start: java -cp <classes> backend.Backend [port]   (or -Dbackend.port=…; -Dbackend.admin=phone:password:company
 * seeds one registered customer). The app is pointed at it through its own ServerURL setting.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {

    /** A handler's failure: answered as {code, errorMsg, data:null}. */
    public static class Fail extends RuntimeException {
        public final int code;
        final Object data;

        public Fail(int code, String message) {
            this(code, message, null);
        }

        public Fail(int code, String message, Object data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** A body sent as it is, outside the envelope (update check, spreadsheets, pictures). */
    public static class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        Object handle(Call call) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final Store store = new Store();
    /** The last SMS code sent to each phone number, and each captcha's code by key (for tests). */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    public final Map<String, String> captchaCodes = new ConcurrentHashMap<>();
    final Map<String, Store.Session> sessions = new ConcurrentHashMap<>();
    final Map<String, Object[]> sms = new ConcurrentHashMap<>();
    final Map<String, List<Handler>> uploads = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private HttpServer server;

    public Backend() {
        AccountApi.register(this);
        OrgApi.register(this);
        LineApi.register(this);
        PlanApi.register(this);
        DeviceApi.register(this);
        GroupApi.register(this);
        RecordApi.register(this);
        DashboardApi.register(this);
        route("POST", "/device/upload", call -> {
            List<Handler> handlers = uploads.get(call.str("type"));
            if (handlers == null) {
                throw new Fail(501, "unknown upload type");
            }
            Object result = null;
            for (Handler handler : handlers) {
                result = handler.handle(call);
            }
            return result;
        });
    }

    public void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /** What one kind of device upload does (POST /device/upload with "type"); several handlers of a type all run. */
    public void upload(String type, Handler handler) {
        uploads.computeIfAbsent(type, k -> new ArrayList<>()).add(handler);
    }

    public Backend start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Object result;
        int code = 200;
        String errorMsg = null;
        try {
            result = dispatch(exchange);
        } catch (Fail fail) {
            result = fail.data;
            code = fail.code;
            errorMsg = fail.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
            code = 500;
            errorMsg = "服务器异常：" + e;
        }
        byte[] bytes;
        String contentType;
        if (result instanceof Raw) {
            bytes = ((Raw) result).bytes;
            contentType = ((Raw) result).contentType;
        } else {
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("code", code);
            envelope.put("errorMsg", errorMsg);
            envelope.put("data", result);
            bytes = JSON.writeValueAsBytes(envelope);
            contentType = "application/json;charset=UTF-8";
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/api/v1/")) {
            path = path.substring("/api/v1".length());
        }
        Route found = null;
        Matcher match = null;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (route.method.equals(exchange.getRequestMethod()) && m.matches()
                    && (found == null || route.names.size() < found.names.size())) {
                found = route;
                match = m;
            }
        }
        if (found == null) {
            throw new Fail(404, "no such path: " + exchange.getRequestMethod() + " " + path);
        }
        Call call = new Call(this, exchange);
        for (int i = 0; i < found.names.size(); i++) {
            call.vars.put(found.names.get(i), decode(match.group(i + 1)));
        }
        synchronized (store) {
            return found.handler.handle(call);
        }
    }

    static String decode(String text) {
        // '+' stays a plus: the client percent-encodes its query values and never writes '+' for a space.
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Map<String, List<String>> parseForm(String text, boolean plusIsSpace) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (plusIsSpace) {
                value = value.replace("+", " ");
            }
            map.computeIfAbsent(decode(key), k -> new ArrayList<>()).add(decode(value));
        }
        return map;
    }

    /** Lets every access token expire, as time would (each call then answers 401 until renewed). */
    public void expireTokens() {
        for (Store.Session session : sessions.values()) {
            session.expiresAt = 0;
        }
    }

    /** Takes over every session, as a log-in elsewhere would (each call then answers 402). */
    public void revokeSessions() {
        for (Store.Session session : sessions.values()) {
            session.revoked = true;
        }
    }

    /** A random code of the given length from the given characters. */
    public static String randomCode(String chars, int length) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return code.toString();
    }

    /** Sends an SMS code to a phone for one purpose: here, prints it and keeps it. 400 when asked again within 60 s. */
    public String sendSms(String phone, String purpose) {
        Object[] last = sms.get(phone + "/" + purpose);
        if (last != null && System.currentTimeMillis() - (Long) last[1] < 60_000) {
            throw new Fail(400, "获取验证码频繁");
        }
        String code = randomCode("0123456789", 6);
        smsCodes.put(phone, code);
        sms.put(phone + "/" + purpose, new Object[]{code, System.currentTimeMillis()});
        System.out.println("[backend] SMS to " + phone + " (" + purpose + "): " + code);
        return code;
    }

    /** Checks an SMS code: 501 when wrong (or never sent), 502 when older than five minutes. */
    public void checkSms(String phone, String purpose, String code) {
        Object[] sent = sms.get(phone + "/" + purpose);
        if (sent == null || !sent[0].equals(code)) {
            throw new Fail(501, "验证码错误");
        }
        if (System.currentTimeMillis() - (Long) sent[1] > 5 * 60_000) {
            throw new Fail(502, "验证码已过期");
        }
    }

    /** The password form the client sends (its CryptoUtils): SHA-256 hex of the UTF-8 text. */
    public static String passwordForm(String plain) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static JsonNode parseJson(byte[] body) {
        try {
            return body.length == 0 ? null : JSON.readTree(body);
        } catch (IOException e) {
            throw new Fail(501, "参数错误");
        }
    }

    /** Registers one customer from "phone:password[:company]" and returns its super admin's row. */
    public Map<String, Object> seed(String spec) {
        String[] parts = spec.split(":", 3);
        return AccountApi.registerCustomer(store, parts[0], passwordForm(parts[1]),
                parts.length > 2 ? parts[2] : "示例物业", "管理员", "");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080);
        Backend backend = new Backend();
        String admin = System.getProperty("backend.admin");
        if (admin != null && !admin.isEmpty()) {
            backend.seed(admin);
        }
        backend.start(port);
        System.out.println("[backend] listening on http://127.0.0.1:" + backend.port());
    }
}
