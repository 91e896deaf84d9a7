/*
 * Part of the backend stand-in (see Backend): lines, their checkpoints (nodes) and checkpoints.
 */
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static backend.Store.map;

public class LineApi {
    static void register(Backend b) {
        b.route("GET", "/lines", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> line : c.store.table("lines").of(c.customer())) {
                if (inArea(c, line) && matches(c, line.get("name"))) {
                    rows.add(lineRow(c.store, line));
                }
            }
            return c.page(rows);
        });
        b.route("GET", "/line", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> line : c.store.table("lines").of(c.customer())) {
                rows.add(map("id", line.get("id"), "name", line.get("name")));
            }
            return rows;
        });
        b.route("POST", "/lines", c -> {
            Map<String, Object> line = c.store.table("lines").insert(map("customerId", c.customer()));
            saveLine(c, line);
            c.log("添加线路：" + line.get("name"));
            return null;
        });
        b.route("PUT", "/lines", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("id"), c.customer());
            saveLine(c, line);
            c.log("修改线路：" + line.get("name"));
            return null;
        });
        b.route("DELETE", "/lines/{id}", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("id"), c.customer());
            Long id = (Long) line.get("id");
            for (Map<String, Object> node : nodes(c.store, id)) {
                removeNode(c.store, node);
            }
            Set<Object> plans = new HashSet<>();
            for (Map<String, Object> plan : c.store.table("plans").where(p -> id.equals(p.get("lineId")))) {
                plans.add(plan.get("id"));
            }
            c.store.table("plans").removeWhere(p -> plans.contains(p.get("id")) || plans.contains(p.get("parentId")));
            c.store.table("planJobs").removeWhere(j -> (plans.contains(j.get("planId")) || id.equals(j.get("lineId"))) && open(j));
            c.store.table("planChecks").removeWhere(p -> id.equals(p.get("lineId")) && open(p));
            for (Map<String, Object> device : c.store.table("devices").of(c.customer())) {
                ((List<?>) device.get("lineIds")).removeIf(l -> id.equals(((Number) l).longValue()));
            }
            c.store.table("lines").remove(id);
            c.log("删除线路：" + line.get("name"));
            return null;
        });

        // A line's nodes: the reply is a bare list, so it holds them all (pageNum/pageSize are not applied).
        b.route("GET", "/line/{lineId}/checkpoint", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("lineId"), c.customer());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> node : nodes(c.store, (Long) line.get("id"))) {
                Map<String, Object> checkpoint = c.store.table("checkpoints").get((Long) node.get("checkpointId"));
                rows.add(map("id", node.get("id"), "checkpointId", node.get("checkpointId"),
                        "checkpointName", checkpoint.get("name"), "card", checkpoint.get("card"),
                        "orderNum", node.get("orderNum"), "interval", node.get("interval")));
            }
            return rows;
        });
        b.route("POST", "/lines/{lineId}/nodes", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("lineId"), c.customer());
            Long lineId = (Long) line.get("id");
            for (Long checkpointId : Call.ids(c.json())) {
                c.store.find("checkpoints", checkpointId, c.customer());
                List<Map<String, Object>> nodes = nodes(c.store, lineId);
                if (nodes.stream().noneMatch(n -> checkpointId.equals(n.get("checkpointId")))) {
                    c.store.table("nodes").insert(map("lineId", lineId, "checkpointId", checkpointId,
                            "orderNum", nodes.size() + 1, "interval", 0));
                }
            }
            c.log("添加线路巡检点：" + line.get("name"));
            return null;
        });
        b.route("PATCH", "/lines/{lineId}/nodes/{id}/orderNum", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("lineId"), c.customer());
            List<Map<String, Object>> nodes = nodes(c.store, (Long) line.get("id"));
            Map<String, Object> node = node(c, nodes);
            int other = nodes.indexOf(node) + ("0".equals(c.str("order")) ? -1 : 1);
            if (other >= 0 && other < nodes.size()) {
                Object orderNum = node.get("orderNum");
                node.put("orderNum", nodes.get(other).get("orderNum"));
                nodes.get(other).put("orderNum", orderNum);
            }
            c.log("移动线路巡检点：" + line.get("name"));
            return null;
        });
        b.route("PATCH", "/lines/{lineId}/nodes/{id}/interval", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("lineId"), c.customer());
            Map<String, Object> node = node(c, nodes(c.store, (Long) line.get("id")));
            String interval = c.required("interval").trim();
            if (!interval.matches("\\d{1,6}")) {
                throw new Backend.Fail(501, "参数错误：interval");
            }
            node.put("interval", Integer.parseInt(interval));
            c.log("设置巡检点间隔：" + line.get("name") + " " + interval + "分");
            return null;
        });
        b.route("DELETE", "/nodes/{id}", c -> {
            Map<String, Object> node = c.store.table("nodes").get(c.lng("id"));
            Map<String, Object> line = c.store.find("lines", node == null ? null : (Long) node.get("lineId"), c.customer());
            removeNode(c.store, node);
            c.log("移除线路巡检点：" + line.get("name"));
            return null;
        });

        b.route("GET", "/checkpoints", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> checkpoint : c.store.table("checkpoints").of(c.customer())) {
                if (inArea(c, checkpoint) && (matches(c, checkpoint.get("name")) || matches(c, checkpoint.get("card")))) {
                    rows.add(checkpointRow(c.store, checkpoint));
                }
            }
            rows.sort(Store.byLong("orderNum"));
            return c.page(rows);
        });
        // A department's checkpoints: a bare list again, all of them.
        b.route("GET", "/areas/{areaId}/checkpoints/", c -> {
            Long areaId = (Long) c.store.find("areas", c.lng("areaId"), c.customer()).get("id");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> checkpoint : c.store.table("checkpoints").of(c.customer())) {
                if (areaId.equals(checkpoint.get("areaId"))) {
                    rows.add(checkpointRow(c.store, checkpoint));
                }
            }
            return rows;
        });
        b.route("POST", "/checkpoints", c -> {
            long customerId = c.customer();
            long orderNum = c.store.table("checkpoints").of(customerId).stream()
                    .mapToLong(p -> p.get("orderNum") instanceof Number ? ((Number) p.get("orderNum")).longValue() : 0).max().orElse(0) + 1;
            Map<String, Object> checkpoint = c.store.table("checkpoints").insert(map("customerId", customerId,
                    "orderNum", orderNum));
            saveCheckpoint(c, checkpoint);
            c.log("添加巡检点：" + checkpoint.get("name"));
            return null;
        });
        b.route("PUT", "/checkpoints", c -> {
            Map<String, Object> checkpoint = c.store.find("checkpoints", c.lng("id"), c.customer());
            saveCheckpoint(c, checkpoint);
            c.log("修改巡检点：" + checkpoint.get("name"));
            return null;
        });
        b.route("DELETE", "/checkpoints/{id}", c -> {
            Map<String, Object> checkpoint = c.store.find("checkpoints", c.lng("id"), c.customer());
            for (Map<String, Object> node : c.store.table("nodes").where(n -> checkpoint.get("id").equals(n.get("checkpointId")))) {
                removeNode(c.store, node);
            }
            c.store.table("checkpoints").remove((Long) checkpoint.get("id"));
            c.log("删除巡检点：" + checkpoint.get("name"));
            return null;
        });

        b.route("GET", "/area/devices", c -> {
            Long areaId = (Long) c.store.find("areas", c.lng("areaId"), c.customer()).get("id");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> device : c.store.table("devices").of(c.customer())) {
                if (areaId.equals(device.get("areaId"))) {
                    rows.add(map("id", device.get("id"), "name", device.get("name"), "code", device.get("code")));
                }
            }
            return rows;
        });
    }

    /** The optional areaId filter of a list request. */
    private static boolean inArea(Call c, Map<String, Object> row) {
        Long areaId = c.lng("areaId");
        return areaId == null || areaId.equals(row.get("areaId"));
    }

    /** The optional search keyword of a list request ("" matches all). */
    private static boolean matches(Call c, Object text) {
        String search = c.str("search");
        return search == null || String.valueOf(text).contains(search);
    }

    /** Not over yet: a plan job or check whose window has not ended. */
    private static boolean open(Map<String, Object> row) {
        Object end = row.get("endTime");
        return !(end instanceof Number) || ((Number) end).longValue() > System.currentTimeMillis();
    }

    static List<Map<String, Object>> nodes(Store store, Long lineId) {
        List<Map<String, Object>> nodes = store.table("nodes").where(n -> lineId.equals(n.get("lineId")));
        nodes.sort(Store.byLong("orderNum"));
        return nodes;
    }

    private static Map<String, Object> node(Call c, List<Map<String, Object>> nodes) {
        Long id = c.lng("id");
        return nodes.stream().filter(n -> n.get("id").equals(id)).findFirst()
                .orElseThrow(() -> new Backend.Fail(501, "记录不存在"));
    }

    /** Takes a checkpoint off its line: the rest close up, its unfinished plan checks on the line go. */
    private static void removeNode(Store store, Map<String, Object> node) {
        store.table("nodes").remove((Long) node.get("id"));
        store.table("planChecks").removeWhere(p -> Objects.equals(p.get("lineId"), node.get("lineId"))
                && Objects.equals(p.get("checkpointId"), node.get("checkpointId")) && open(p));
        int orderNum = 0;
        for (Map<String, Object> other : nodes(store, (Long) node.get("lineId"))) {
            other.put("orderNum", ++orderNum);
        }
    }

    private static void saveLine(Call c, Map<String, Object> line) {
        line.put("name", c.required("name"));
        line.put("areaId", c.store.find("areas", c.lng("areaId"), c.customer()).get("id"));
        line.put("remark", c.str("remark") == null ? "" : c.str("remark"));
        // The devices relation lives on the devices (lineIds), shared with the device screens.
        List<Long> devices = c.ids("devices");
        for (Map<String, Object> device : c.store.table("devices").of(c.customer())) {
            @SuppressWarnings("unchecked")
            List<Object> lineIds = (List<Object>) device.get("lineIds");
            lineIds.removeIf(l -> line.get("id").equals(((Number) l).longValue()));
            if (devices.contains((Long) device.get("id"))) {
                lineIds.add(line.get("id"));
            }
        }
    }

    private static Map<String, Object> lineRow(Store store, Map<String, Object> line) {
        List<Map<String, Object>> devices = new ArrayList<>();
        for (Map<String, Object> device : store.table("devices").where(d -> Objects.equals(d.get("customerId"), line.get("customerId")))) {
            if (((List<?>) device.get("lineIds")).stream().anyMatch(l -> line.get("id").equals(((Number) l).longValue()))) {
                devices.add(map("id", device.get("id"), "name", device.get("name"), "code", device.get("code"),
                        "areaId", device.get("areaId")));
            }
        }
        return map("id", line.get("id"), "name", line.get("name"), "areaId", line.get("areaId"),
                "areaName", store.name("areas", line.get("areaId")), "remark", line.get("remark"),
                "checkpointCount", nodes(store, (Long) line.get("id")).size(), "devices", devices);
    }

    private static void saveCheckpoint(Call c, Map<String, Object> checkpoint) {
        checkpoint.put("name", c.required("name"));
        checkpoint.put("card", c.required("card"));
        checkpoint.put("areaId", c.store.find("areas", c.lng("areaId"), c.customer()).get("id"));
        checkpoint.put("remark", c.str("remark") == null ? "" : c.str("remark"));
    }

    private static Map<String, Object> checkpointRow(Store store, Map<String, Object> checkpoint) {
        return map("id", checkpoint.get("id"), "name", checkpoint.get("name"), "areaId", checkpoint.get("areaId"),
                "areaName", store.name("areas", checkpoint.get("areaId")), "card", checkpoint.get("card"),
                "remark", checkpoint.get("remark"), "orderNum", checkpoint.get("orderNum"),
                "createTime", checkpoint.get("createTime"));
    }
}
