/*
 * Part of the backend stand-in (see Backend): one request, with its parameters from the path, a JSON body, a form
 * body or the query string, and the caller's session from the Authorization header.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Call {
    public final Backend backend;
    public final Store store;
    final Map<String, String> vars = new HashMap<>();
    private final Map<String, List<String>> query;
    private final Map<String, List<String>> form;
    private final JsonNode json;
    private final String authorization;
    private Store.Session session;

    Call(Backend backend, HttpExchange exchange) throws IOException {
        this.backend = backend;
        this.store = backend.store;
        query = Backend.parseForm(exchange.getRequestURI().getRawQuery(), false);
        byte[] body = Backend.readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/json")) {
            json = Backend.parseJson(body);
            form = Collections.emptyMap();
        } else {
            json = null;
            form = Backend.parseForm(new String(body, StandardCharsets.UTF_8), true);
        }
        authorization = exchange.getRequestHeaders().getFirst("Authorization");
    }

    /** The raw Authorization header (a token, no "Bearer "). */
    public String headerToken() {
        return authorization;
    }

    /** The JSON body (an object, an array or a bare value), or null. */
    public JsonNode json() {
        return json;
    }

    /** A parameter as text: path, JSON body, form, then query; null when absent. */
    public String str(String name) {
        if (vars.containsKey(name)) {
            return vars.get(name);
        }
        if (json != null && json.has(name) && !json.get(name).isNull()) {
            JsonNode node = json.get(name);
            return node.isValueNode() ? node.asText() : node.toString();
        }
        List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** Every value of a repeated parameter (query or form). */
    public List<String> all(String name) {
        List<String> values = new ArrayList<>();
        values.addAll(form.getOrDefault(name, Collections.emptyList()));
        values.addAll(query.getOrDefault(name, Collections.emptyList()));
        return values;
    }

    /** A numeric parameter; null when absent or "" (the client's "none"). */
    public Long lng(String name) {
        String text = str(name);
        return text == null || text.trim().isEmpty() ? null : Long.valueOf(text.trim());
    }

    public int integer(String name, int fallback) {
        Long value = lng(name);
        return value == null ? fallback : value.intValue();
    }

    public boolean bool(String name) {
        String text = str(name);
        return "true".equals(text) || "1".equals(text);
    }

    /** A parameter that must be there: 501 otherwise. */
    public String required(String name) {
        String text = str(name);
        if (text == null || text.trim().isEmpty()) {
            throw new Backend.Fail(501, "参数错误：" + name);
        }
        return text;
    }

    /** The ids of a list parameter that arrives as an array, or as a string holding one, of ids or {"id":…}. */
    public List<Long> ids(String name) {
        JsonNode node = json == null ? null : json.get(name);
        if (node != null && node.isTextual()) {
            node = Backend.parseJson(node.asText().getBytes(StandardCharsets.UTF_8));
        }
        return ids(node);
    }

    public static List<Long> ids(JsonNode node) {
        List<Long> ids = new ArrayList<>();
        if (node != null) {
            for (JsonNode item : node) {
                JsonNode id = item.isObject() ? item.get("id") : item;
                if (id != null && !id.asText().isEmpty()) {
                    ids.add(Long.valueOf(id.asText()));
                }
            }
        }
        return ids;
    }

    /** The list rows of the page the client asks for (pageNum, pageSize). */
    public Map<String, Object> page(List<?> rows) {
        return Store.page(rows, integer("pageNum", 1), integer("pageSize", 10));
    }

    /** The caller's session: 402 when the token is unknown or was taken over, 401 when it has expired. */
    public Store.Session session() {
        if (session == null) {
            Store.Session found = authorization == null ? null : backend.sessions.get(authorization);
            if (found == null || found.revoked || found.pending || !authorization.equals(found.token)) {
                throw new Backend.Fail(402, "您的账号已在另外一台设备登录，请注意账号安全。");
            }
            if (System.currentTimeMillis() > found.expiresAt) {
                throw new Backend.Fail(401, "登录已失效");
            }
            session = found;
        }
        return session;
    }

    public long customer() {
        return session().customerId;
    }

    /** The calling user's row. */
    public Map<String, Object> user() {
        return store.table("users").get(session().userId);
    }

    /** Appends an entry to the operation log of the caller's customer. */
    public void log(String content) {
        Map<String, Object> user = user();
        store.table("optLogs").insert(Store.map("customerId", customer(), "userId", session().userId,
                "userName", user == null ? "" : user.get("nickname"), "optContent", content));
    }
}
