/*
 * Part of the backend stand-in (see Backend): clock groups and talk groups.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static backend.Store.map;

public class GroupApi {
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    static void register(Backend b) {
        b.route("GET", "/clockGroups", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> group : c.store.table("clockGroups").of(c.customer())) {
                rows.add(map("id", group.get("id"), "name", group.get("name"), "clockTotal", clocks(c, group).size()));
            }
            return c.page(rows);
        });
        b.route("GET", "/clockGroups/all", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> group : c.store.table("clockGroups").of(c.customer())) {
                rows.add(map("id", group.get("id"), "name", group.get("name")));
            }
            return rows;
        });
        b.route("POST", "/clockGroups", c -> {
            // The client sends id "0" for a new group: the id is the store's.
            String name = c.required("name");
            c.store.table("clockGroups").insert(map("customerId", c.customer(), "name", name));
            c.log("添加闹铃组：" + name);
            return null;
        });
        b.route("PUT", "/clockGroups", c -> {
            Map<String, Object> group = c.store.find("clockGroups", c.lng("id"), c.customer());
            group.put("name", c.required("name"));
            c.log("修改闹铃组：" + group.get("name"));
            return null;
        });
        b.route("DELETE", "/clockGroups/{id}", c -> {
            Map<String, Object> group = c.store.find("clockGroups", c.lng("id"), c.customer());
            c.store.table("clockGroups").remove(c.lng("id"));
            c.store.table("clockDetails").removeWhere(clock -> group.get("id").equals(clock.get("clockGroupId")));
            for (Map<String, Object> device : c.store.table("devices").where(d -> group.get("id").equals(d.get("clockGroupId")))) {
                device.put("clockGroupId", null);
            }
            c.log("删除闹铃组：" + group.get("name"));
            return null;
        });
        // The client sends pageNum/pageSize but reads a bare array: every clock of the group, by time of day.
        b.route("GET", "/clockGroups/{id}/clockDetails", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> clock : clocks(c, c.store.find("clockGroups", c.lng("id"), c.customer()))) {
                Map<String, Object> row = map("id", clock.get("id"), "time", clock.get("time"), "type", clock.get("type"));
                for (String day : DAYS) {
                    row.put(day, clock.get(day));
                }
                rows.add(row);
            }
            rows.sort(Store.byLong("time"));
            return rows;
        });
        b.route("POST", "/clockGroups/{id}/clockDetails", c -> {
            Map<String, Object> group = c.store.find("clockGroups", c.lng("id"), c.customer());
            Map<String, Object> clock = map("clockGroupId", group.get("id"), "time", Long.valueOf(c.required("time")),
                    "type", c.required("type"));
            for (String day : DAYS) {
                clock.put(day, c.bool(day));
            }
            c.store.table("clockDetails").insert(clock);
            c.log("添加闹铃：" + group.get("name"));
            return null;
        });
        b.route("DELETE", "/clockGroups/{gid}/clockDetails/{id}", c -> {
            Map<String, Object> group = c.store.find("clockGroups", c.lng("gid"), c.customer());
            Map<String, Object> clock = c.store.table("clockDetails").get(c.lng("id"));
            if (clock == null || !group.get("id").equals(clock.get("clockGroupId"))) {
                throw new Backend.Fail(501, "记录不存在");
            }
            c.store.table("clockDetails").remove(c.lng("id"));
            c.log("删除闹铃：" + group.get("name"));
            return null;
        });

        b.route("GET", "/talkGroup/list", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> group : c.store.table("talkGroups").of(c.customer())) {
                rows.add(map("id", group.get("id"), "name", group.get("name"), "deviceCount", members(c, group.get("id")).size()));
            }
            return c.page(rows);
        });
        b.route("POST", "/talkGroup/add", c -> {
            String name = c.required("name");
            c.store.table("talkGroups").insert(map("customerId", c.customer(), "name", name));
            c.log("添加对讲组：" + name);
            return null;
        });
        b.route("POST", "/talkGroup/update", c -> {
            Map<String, Object> group = c.store.find("talkGroups", c.lng("id"), c.customer());
            group.put("name", c.required("name"));
            c.log("修改对讲组：" + group.get("name"));
            return null;
        });
        b.route("POST", "/talkGroup/remove", c -> {
            Map<String, Object> group = c.store.find("talkGroups", c.lng("id"), c.customer());
            for (Map<String, Object> device : members(c, group.get("id"))) {
                leave(device);
            }
            c.store.table("talkGroups").remove(c.lng("id"));
            c.log("删除对讲组：" + group.get("name"));
            return null;
        });
        b.route("GET", "/talkGroup/listDevices", c -> {
            Map<String, Object> group = c.store.find("talkGroups", c.lng("talkGroupId"), c.customer());
            return c.page(devices(c, members(c, group.get("id"))));
        });
        // Model-201 devices of the caller that belong to no talk group.
        b.route("GET", "/talkGroup/listNotInTalkGroupK5Devices", c -> devices(c, c.store.table("devices").where(d ->
                Objects.equals(d.get("customerId"), c.customer()) && k5(d) && d.get("talkGroupId") == null)));
        b.route("POST", "/talkGroup/{id}/addDevices", c -> {
            Map<String, Object> group = c.store.find("talkGroups", c.lng("id"), c.customer());
            List<Map<String, Object>> devices = new ArrayList<>();
            for (Long id : Call.ids(c.json())) {
                Map<String, Object> device = c.store.find("devices", id, c.customer());
                if (!k5(device) || device.get("talkGroupId") != null) {
                    throw new Backend.Fail(501, "设备不能加入对讲组：" + device.get("name"));
                }
                devices.add(device);
            }
            for (Map<String, Object> device : devices) {
                device.put("talkGroupId", group.get("id"));
                device.put("openTalk", true);
            }
            c.log("添加对讲设备：" + group.get("name"));
            return null;
        });
        b.route("POST", "/talkGroup/{id}/removeDevices", c -> {
            Map<String, Object> group = c.store.find("talkGroups", c.lng("id"), c.customer());
            for (Long id : Call.ids(c.json())) {
                Map<String, Object> device = c.store.find("devices", id, c.customer());
                if (group.get("id").equals(device.get("talkGroupId"))) {
                    leave(device);
                }
            }
            c.log("移除对讲设备：" + group.get("name"));
            return null;
        });
    }

    private static List<Map<String, Object>> clocks(Call c, Map<String, Object> group) {
        return c.store.table("clockDetails").where(clock -> group.get("id").equals(clock.get("clockGroupId")));
    }

    private static List<Map<String, Object>> members(Call c, Object groupId) {
        return c.store.table("devices").where(d -> groupId.equals(d.get("talkGroupId")));
    }

    private static boolean k5(Map<String, Object> device) {
        return device.get("model") instanceof Number && ((Number) device.get("model")).intValue() == 201;
    }

    private static void leave(Map<String, Object> device) {
        device.put("talkGroupId", null);
        device.put("openTalk", false);
    }

    /** Talk group device rows: id, name, code and the department's name. */
    private static List<Map<String, Object>> devices(Call c, List<Map<String, Object>> devices) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> device : devices) {
            rows.add(map("id", device.get("id"), "name", device.get("name"), "code", device.get("code"),
                    "areaName", c.store.name("areas", device.get("areaId"))));
        }
        return rows;
    }
}
