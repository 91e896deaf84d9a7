/*
 * Part of the backend stand-in (see Backend): its in-memory store. Each table keeps rows as maps under numeric ids;
 * every row of a customer's data carries "customerId", so lists and counts are scoped to the caller's customer.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

public class Store {

    /** One log-in: the access token (401 once expired) and the refresh token that renews it. */
    public static class Session {
        public String token;
        public String refreshToken;
        public long userId;
        public long customerId;
        public String imei;
        public long expiresAt;
        public boolean revoked;
        /** A temporary session of a log-in that still waits for its SMS or device confirmation. */
        public boolean pending;
    }

    public static class Table {
        private final Map<Long, Map<String, Object>> rows = new LinkedHashMap<>();
        private long seq;

        /** Stores the row under a new id (and a createTime if it has none); returns it. */
        public Map<String, Object> insert(Map<String, Object> row) {
            row.put("id", ++seq);
            row.putIfAbsent("createTime", System.currentTimeMillis());
            rows.put(seq, row);
            return row;
        }

        public Map<String, Object> get(Long id) {
            return id == null ? null : rows.get(id);
        }

        public Map<String, Object> remove(Long id) {
            return rows.remove(id);
        }

        public List<Map<String, Object>> where(Predicate<Map<String, Object>> filter) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> row : rows.values()) {
                if (filter.test(row)) {
                    list.add(row);
                }
            }
            return list;
        }

        public List<Map<String, Object>> of(long customerId) {
            return where(row -> Objects.equals(row.get("customerId"), customerId));
        }

        public void removeWhere(Predicate<Map<String, Object>> filter) {
            rows.values().removeIf(filter);
        }
    }

    private final Map<String, Table> tables = new HashMap<>();

    public Table table(String name) {
        return tables.computeIfAbsent(name, k -> new Table());
    }

    /** A row of a customer's table, or 501 when it is not there. */
    public Map<String, Object> find(String table, Long id, long customerId) {
        Map<String, Object> row = table(table).get(id);
        if (row == null || !Objects.equals(row.get("customerId"), customerId)) {
            throw new Backend.Fail(501, "记录不存在");
        }
        return row;
    }

    /** The client's paging: {total, totalPage, rows} of the 1-based page. */
    public static Map<String, Object> page(List<?> rows, int pageNum, int pageSize) {
        int total = rows.size();
        int size = pageSize > 0 ? pageSize : 10;
        int from = Math.min(Math.max(pageNum - 1, 0) * size, total);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", total);
        page.put("totalPage", (total + size - 1) / size);
        page.put("rows", new ArrayList<>(rows.subList(from, Math.min(from + size, total))));
        return page;
    }

    /** A map from key, value pairs. */
    public static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A name column of a row in a table, "" when the id leads nowhere. */
    public String name(String table, Object id) {
        Map<String, Object> row = id instanceof Number ? table(table).get(((Number) id).longValue()) : null;
        return row == null ? "" : String.valueOf(row.get("name"));
    }

    public static Comparator<Map<String, Object>> byLong(String key) {
        return Comparator.comparingLong(row -> row.get(key) == null ? 0 : ((Number) row.get(key)).longValue());
    }
}
