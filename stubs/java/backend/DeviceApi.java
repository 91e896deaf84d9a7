/*
 * Part of the backend stand-in (see Backend): patrol devices, their settings and registration.
 * The devices themselves are not rebuilt: each setting a screen sends is kept on the device's row and listed back.
 * A registration waits (status 0) until the device reads a card within five minutes: the "read" upload of that
 * device code then creates the device (status 2), of the model the upload gives (1 when absent).
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import static backend.Store.map;

/**
 * Serves device reads and writes from the in-memory store, with each lookup going through
 * store.find under the caller's customer. Each settings route only writes the values it is given
 * onto the device's row and adds a log entry; row() reads them back, with fixed defaults for any
 * that were never set. A registration is a deviceRegists row with status 0, and getStatus reads
 * that status. A "read" upload that comes within REGIST_WINDOW then creates the device and sets
 * status 2. If that code already belongs to a device, including one created earlier in the same
 * loop, it sets status 1 instead.
 */
public class DeviceApi {
    static final long REGIST_WINDOW = 5 * 60_000;

    static void register(Backend b) {
        b.route("GET", "/devices", c -> {
            Set<Long> areas = c.lng("areaId") == null ? null : subtree(c.store, c.lng("areaId"));
            String search = c.str("search");
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> d : c.store.table("devices").of(c.customer())) {
                if ((areas == null || areas.contains(d.get("areaId"))) && (search == null
                        || String.valueOf(d.get("name")).contains(search) || String.valueOf(d.get("code")).contains(search))) {
                    rows.add(row(c.store, d));
                }
            }
            return c.page(rows);
        });
        b.route("PUT", "/devices", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            JsonNode json = c.json();
            if (json.has("areaId")) {
                d.put("areaId", c.lng("areaId") == null ? null : c.store.find("areas", c.lng("areaId"), c.customer()).get("id"));
            }
            if (json.has("patrolmanId")) {
                d.put("patrolmanId", c.lng("patrolmanId") == null ? null
                        : c.store.find("patrolmen", c.lng("patrolmanId"), c.customer()).get("id"));
            }
            if (json.has("addCheckpoint")) {
                d.put("addCheckpoint", c.integer("addCheckpoint", 0));
            }
            if (json.has("name")) {
                d.put("name", c.required("name"));
            }
            if (json.has("remark")) {
                d.put("remark", c.str("remark"));
            }
            c.log("修改巡检器：" + d.get("name"));
            return null;
        });
        b.route("PUT", "/devices/{id}/lines", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            List<Long> lineIds = Call.ids(c.json());
            for (Long lineId : lineIds) {
                c.store.find("lines", lineId, c.customer());
            }
            d.put("lineIds", lineIds);
            c.log("设定巡检器线路：" + d.get("name"));
            return null;
        });
        b.route("PATCH", "/devices/{id}/clock", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            Long groupId = c.lng("clockGroupId");
            d.put("clockGroupId", groupId == null ? null : c.store.find("clockGroups", groupId, c.customer()).get("id"));
            c.log("设定巡检器闹铃：" + d.get("name"));
            return null;
        });
        b.route("PATCH", "/devices/{id}/beep", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            d.put("beep", beep(c));
            c.log("设定巡检器声音：" + d.get("name"));
            return null;
        });
        b.route("PATCH", "/devices/beep", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("deviceId"), c.customer());
            d.put("beep", beep(c));
            d.put("defaultValue", c.integer("defaultValue", 0));
            d.put("controlValue", c.integer("controlValue", 0));
            d.put("controlStartTime", timeOfDay(c.str("startTime")));
            d.put("controlEndTime", timeOfDay(c.str("endTime")));
            c.log("设定巡检器声音：" + d.get("name"));
            return null;
        });
        b.route("PUT", "/devices/{id}/refresh_lines", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            d.put("syncNames", true);
            c.log("同步巡检器名称：" + d.get("name"));
            return null;
        });
        b.route("GET", "/devices/getK5Cfg", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            return map("deviceId", d.get("id"), "wifiName", d.getOrDefault("wifiName", ""),
                    "wifiPwd", d.getOrDefault("wifiPwd", ""), "openGps", d.getOrDefault("openGps", false),
                    "gpsStartTime", d.getOrDefault("gpsStartTime", timeOfDay("08:00")),
                    "gpsEndTime", d.getOrDefault("gpsEndTime", timeOfDay("18:00")),
                    "gpsInterval", d.getOrDefault("gpsInterval", 60));
        });
        b.route("POST", "/devices/saveK5Cfg", c -> {
            for (Long id : c.ids("deviceIds")) {
                Map<String, Object> d = c.store.find("devices", id, c.customer());
                boolean gps = c.bool("openGps");
                d.put("wifiName", c.str("wifiName") == null ? "" : c.str("wifiName"));
                d.put("wifiPwd", c.str("wifiPwd") == null ? "" : c.str("wifiPwd"));
                d.put("openGps", gps);
                if (gps) {
                    d.put("gpsStartTime", timeOfDay(c.required("gpsStartTime")));
                    d.put("gpsEndTime", timeOfDay(c.required("gpsEndTime")));
                    d.put("gpsInterval", c.integer("gpsInterval", 60));
                }
                c.log("设置巡检器WIFI和GPS：" + d.get("name"));
            }
            return null;
        });
        b.route("POST", "/devices/openDownloadFingerprint", c -> {
            for (Long id : c.ids("ids")) {
                Map<String, Object> d = c.store.find("devices", id, c.customer());
                d.put("downloadFingerprint", true);
                c.log("开启指纹下载：" + d.get("name"));
            }
            return null;
        });
        b.route("POST", "/devices/setFingerprintModel", c -> {
            Map<String, Object> d = c.store.find("devices", c.lng("id"), c.customer());
            int model = c.integer("fingerprintModel", 65535);
            if (model != 65535 && (model < 0 || model > 1440)) {
                throw new Backend.Fail(501, "参数错误：fingerprintModel");
            }
            d.put("fingerprintModel", model);
            c.log("设置验证指纹模式：" + d.get("name"));
            return null;
        });

        b.route("GET", "/deviceRegist/validCode", c -> {
            c.session();
            if (!freeCode(c.store, c.str("deviceCode"))) {
                throw new Backend.Fail(301, "设备号验证无效");
            }
            // The client shows errorMsg of a 200 answer.
            throw new Backend.Fail(200, "设备号有效");
        });
        b.route("POST", "/deviceRegist/add", c -> {
            String code = c.str("deviceCode");
            if (!freeCode(c.store, code)) {
                throw new Backend.Fail(501, "设备号无效或已被使用");
            }
            Map<String, Object> area = c.store.find("areas", c.lng("areaId"), c.customer());
            Map<String, Object> regist = c.store.table("deviceRegists").insert(map("customerId", c.customer(),
                    "deviceCode", code, "name", c.required("name"), "areaId", area.get("id"), "status", 0));
            c.log("申请添加巡检器：" + regist.get("name"));
            return regist.get("id");
        });
        b.route("GET", "/deviceRegist/getStatus", c -> c.store.find("deviceRegists", c.lng("id"), c.customer()).get("status"));
        b.upload("read", c -> {
            String code = c.str("deviceCode");
            long since = System.currentTimeMillis() - REGIST_WINDOW;
            for (Map<String, Object> regist : c.store.table("deviceRegists").where(r -> Objects.equals(r.get("deviceCode"), code)
                    && Objects.equals(r.get("status"), 0) && (Long) r.get("createTime") >= since)) {
                if (freeCode(c.store, code)) {
                    newDevice(c.store, (Long) regist.get("customerId"), code, (String) regist.get("name"),
                            (Long) regist.get("areaId")).put("model", c.integer("model", 1));
                    regist.put("status", 2);
                } else {
                    regist.put("status", 1);
                }
            }
            return null;
        });
    }

    /** Stores a new device of a customer. */
    public static Map<String, Object> newDevice(Store store, long customerId, String code, String name, Long areaId) {
        return store.table("devices").insert(map("customerId", customerId, "code", code, "name", name,
                "areaId", areaId, "model", 1, "addCheckpoint", 0, "lineIds", new ArrayList<Long>()));
    }

    /** A device as the client's DeviceDto. */
    public static Map<String, Object> row(Store store, Map<String, Object> d) {
        return map("id", d.get("id"), "name", d.get("name"), "code", d.get("code"), "areaId", d.get("areaId"),
                "areaName", store.name("areas", d.get("areaId")), "addCheckpoint", d.get("addCheckpoint"),
                "patrolmanId", d.get("patrolmanId"), "patrolmanName", store.name("patrolmen", d.get("patrolmanId")),
                "model", d.get("model"), "beep", d.get("beep"), "clockGroupId", d.get("clockGroupId"),
                "clockGroupName", store.name("clockGroups", d.get("clockGroupId")), "remark", d.get("remark"),
                "lastReadTime", d.get("lastReadTime"), "ele", d.getOrDefault("ele", 0.0),
                "k5Ele", d.getOrDefault("k5Ele", 0), "openTalk", d.get("talkGroupId") != null,
                "fingerprintModel", d.getOrDefault("fingerprintModel", 15),
                "downloadFingerprint", d.getOrDefault("downloadFingerprint", false));
    }

    /** A department and all below it. */
    static Set<Long> subtree(Store store, Long areaId) {
        Set<Long> ids = new HashSet<>();
        ids.add(areaId);
        for (int size = 0; size != ids.size(); ) {
            size = ids.size();
            for (Map<String, Object> area : store.table("areas").where(a -> ids.contains(a.get("parentId")))) {
                ids.add((Long) area.get("id"));
            }
        }
        return ids;
    }

    /** A device number (8 or 15 digits) that no device has yet. */
    static boolean freeCode(Store store, String code) {
        return code != null && code.matches("\\d{8}|\\d{15}")
                && store.table("devices").where(d -> code.equals(d.get("code"))).isEmpty();
    }

    private static String beep(Call c) {
        String beep = c.str("beep");
        if (!"FF".equals(beep) && !"80".equals(beep) && !"88".equals(beep)) {
            throw new Backend.Fail(501, "参数错误：beep");
        }
        return beep;
    }

    /** "HH:mm" as ms of 1970-01-01 in the default time zone (the app's DateUtils); null when empty. */
    static Long timeOfDay(String text) throws Exception {
        return text == null || text.isEmpty() ? null : new SimpleDateFormat("HH:mm").parse(text).getTime();
    }
}
