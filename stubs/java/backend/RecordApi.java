/*
 * Part of the backend stand-in (see Backend): patrol records, plan checks, statistics, alarms, hazard reports, falls,
 * device tests and the operation log. The patrol devices' uploads (POST /device/upload) write the records: "read"
 * {deviceCode, card, time?, model?} logs a checkpoint read and resolves the open plan check it matches (or, with a
 * patrolman's card, makes him the device's current patrolman; a read that confirms a registration creates the device
 * of that model, 1 when absent); "alarm" {deviceCode, station?, time?}; "danger" {deviceCode, mediaType (0 picture,
 * else video), file (base64), contentType?, time?}; "fall" {deviceCode, time?}; "test" {deviceCode, card, testType,
 * time?}. time is epoch ms, now when absent.
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.Store.map;

public class RecordApi {
    static void register(Backend b) {
        b.route("GET", "/checkpointLog", c -> c.page(logs(c)));
        b.route("GET", "/checkpointLogs/excel", c -> {
            List<List<Object>> sheet = new ArrayList<>();
            sheet.add(Arrays.asList("时间", "巡检人员", "巡检器", "巡检点", "卡号", "部门"));
            for (Map<String, Object> log : logs(c)) {
                sheet.add(Arrays.asList(time(log.get("createTime")), log.get("patrolmanName"), log.get("deviceName"),
                        log.get("checkpointName"), log.get("checkpointCard"), log.get("areaName")));
            }
            return xlsx(sheet);
        });
        b.route("GET", "/checkpointLogs/report", c -> {
            Map<Object, Map<String, Object>> counts = new LinkedHashMap<>();
            for (Map<String, Object> log : logs(c)) {
                counts.computeIfAbsent(log.get("checkpointId"), k -> map("checkpointId", k,
                        "checkpointName", log.get("checkpointName"), "checkpointCard", log.get("checkpointCard"), "total", 0))
                        .merge("total", 1, (x, y) -> (Integer) x + (Integer) y);
            }
            List<Map<String, Object>> rows = new ArrayList<>(counts.values());
            rows.sort(Store.byLong("checkpointId"));
            return rows;
        });

        b.route("GET", "/planCheck", c -> c.page(checks(c)));
        b.route("POST", "/planChecks/excel", c -> {
            long now = System.currentTimeMillis();
            List<List<Object>> sheet = new ArrayList<>();
            sheet.add(Arrays.asList("状态", "线路", "巡检点", "卡号", "巡检人员", "开始时间", "结束时间", "到位时间"));
            for (Map<String, Object> check : checks(c)) {
                int type = ((Number) check.get("arriveType")).intValue();
                String state = type == 0 ? "正常" : type == 1 ? "早到" : type == 2 ? "迟到" : type == 4 ? "撤销"
                        : now < num(check.get("startTime")) ? "未开始" : now <= num(check.get("endTime")) ? "进行中" : "逾期";
                sheet.add(Arrays.asList(state, check.get("lineName"), check.get("checkpointName"), check.get("checkpointCard"),
                        check.get("patrolmanName"), time(check.get("startTime")), time(check.get("endTime")),
                        time(check.get("arriveTime"))));
            }
            return xlsx(sheet);
        });
        // Only an overdue check (not arrived, window over) can be revoked.
        b.route("POST", "/planChecks/cancel", c -> {
            String reason = c.required("reason");
            List<Map<String, Object>> checks = new ArrayList<>();
            for (Long id : c.ids("ids")) {
                Map<String, Object> check = c.store.find("planChecks", id, c.customer());
                if (num(check.get("arriveType")) != -1 || num(check.get("endTime")) >= System.currentTimeMillis()) {
                    throw new Backend.Fail(501, "只能撤销逾期的考核");
                }
                checks.add(check);
            }
            for (Map<String, Object> check : checks) {
                check.putAll(map("arriveType", 4, "cancelReason", reason, "cancelUserId", c.session().userId,
                        "cancelTime", System.currentTimeMillis()));
                c.log("撤销考核：" + c.store.name("checkpoints", check.get("checkpointId")) + "（" + reason + "）");
            }
            return null;
        });
        b.route("GET", "/planCheck/line_report", c -> report(c, "lineId", "lineName"));
        b.route("GET", "/planCheck/patrolman_report", c -> report(c, "patrolmanId", "patrolmanName"));
        b.route("GET", "/planJobs", c -> {
            Long from = c.lng("startTime"), to = c.lng("endTime"), line = c.lng("lineId");
            Set<String> areas = areas(c);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> job : c.store.table("planJobs").of(c.customer())) {
                Map<String, Object> lineRow = c.store.table("lines").get(num(job.get("lineId")));
                Object areaId = lineRow == null ? null : lineRow.get("areaId");
                if (within(job.get("startTime"), from, to) && same(job.get("lineId"), line)
                        && (areas == null || areas.contains(String.valueOf(areaId)))) {
                    List<Map<String, Object>> checks = c.store.table("planChecks").where(p -> eq(p.get("jobId"), job.get("id")));
                    rows.add(counts(map("id", job.get("id"), "lineId", job.get("lineId"), "lineName", c.store.name("lines", job.get("lineId")),
                            "areaId", areaId, "areaName", c.store.name("areas", areaId),
                            "startTime", job.get("startTime"), "endTime", job.get("endTime")), checks));
                }
            }
            rows.sort(Store.byLong("startTime"));
            return c.page(rows);
        });

        b.route("GET", "/alarms", c -> c.page(records(c, "alarms", c.lng("look"), "look", alarm -> {
            Map<String, Object> row = device(c, alarm);
            for (String key : new String[]{"look", "lookTime", "lookUserId", "lookUserName", "station", "remark"}) {
                row.put(key, alarm.get(key));
            }
            return row;
        })));
        b.route("PUT", "/alarms/{id}", c -> {
            Map<String, Object> alarm = c.store.find("alarms", c.lng("id"), c.customer());
            alarm.putAll(map("look", true, "lookTime", System.currentTimeMillis(), "lookUserId", c.session().userId,
                    "lookUserName", c.user().get("nickname"), "remark", c.str("remark")));
            c.log("处理报警：" + c.store.name("devices", alarm.get("deviceId")));
            return null;
        });
        b.route("GET", "/danger/query", c -> c.page(records(c, "dangers", c.lng("proc"), "proc", danger -> {
            Map<String, Object> row = device(c, danger);
            for (String key : new String[]{"uuid", "type", "proc", "procTime", "remark", "userId", "nickname", "areaId"}) {
                row.put(key, danger.get(key));
            }
            row.put("gmtCreate", danger.get("createTime"));
            row.put("areaName", c.store.name("areas", danger.get("areaId")));
            Map<String, Object> patrolman = c.store.table("patrolmen").get(num(danger.get("patrolmanId")));
            row.put("patrolmanCard", patrolman == null ? "" : patrolman.get("card"));
            return row;
        })));
        b.route("POST", "/danger/proc", c -> {
            Map<String, Object> danger = c.store.find("dangers", c.lng("id"), c.customer());
            danger.putAll(map("proc", true, "procTime", System.currentTimeMillis(), "userId", c.session().userId,
                    "nickname", c.user().get("nickname"), "remark", c.str("remark")));
            c.log("处理隐患：" + c.store.name("devices", danger.get("deviceId")));
            return null;
        });
        // The body is the bare id.
        b.route("POST", "/danger/remove", c -> {
            Map<String, Object> danger = c.store.find("dangers", c.json() == null ? null : c.json().asLong(), c.customer());
            c.store.table("dangers").remove(num(danger.get("id")));
            c.store.table("files").removeWhere(f -> f.get("uuid").equals(danger.get("uuid")));
            c.log("删除隐患：" + c.store.name("devices", danger.get("deviceId")));
            return null;
        });
        b.route("GET", "/viewFile/view", c -> {
            long customer = c.customer();
            for (Map<String, Object> file : c.store.table("files").of(customer)) {
                if (file.get("uuid").equals(c.str("uuid"))) {
                    return new Backend.Raw((String) file.get("contentType"), (byte[]) file.get("bytes"));
                }
            }
            throw new Backend.Fail(501, "文件不存在");
        });
        b.route("GET", "/optLogs", c -> {
            String search = c.str("search") == null ? "" : c.str("search").trim();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> log : c.store.table("optLogs").of(c.customer())) {
                if (within(log.get("createTime"), c.lng("startTime"), c.lng("endTime"))
                        && String.valueOf(log.get("userName")).contains(search)) {
                    rows.add(map("id", log.get("id"), "createTime", log.get("createTime"), "optContent", log.get("optContent"),
                            "userId", log.get("userId"), "userName", log.get("userName")));
                }
            }
            rows.sort(Store.byLong("createTime").reversed());
            return c.page(rows);
        });
        b.route("GET", "/falls", c -> c.page(records(c, "falls", null, null, fall -> {
            Map<String, Object> row = device(c, fall);
            row.put("deviceCard", row.get("deviceCode"));
            return row;
        })));
        b.route("GET", "/deviceTests", c -> c.page(records(c, "deviceTests", null, null, test -> {
            Map<String, Object> row = device(c, test);
            row.put("card", test.get("card"));
            row.put("type", test.get("type"));
            return row;
        })));

        b.upload("read", c -> {
            Map<String, Object> device = uploader(c);
            String card = c.str("card");
            if (device == null || card == null) {
                return null;
            }
            long time = c.lng("time") == null ? System.currentTimeMillis() : c.lng("time");
            device.put("lastReadTime", time);
            for (Map<String, Object> patrolman : c.store.table("patrolmen").of(num(device.get("customerId")))) {
                if (card.equals(patrolman.get("card"))) {
                    device.put("patrolmanId", patrolman.get("id"));
                    return null;
                }
            }
            for (Map<String, Object> checkpoint : c.store.table("checkpoints").of(num(device.get("customerId")))) {
                if (card.equals(checkpoint.get("card"))) {
                    Object patrolmanId = device.get("patrolmanId");
                    c.store.table("checkpointLogs").insert(map("customerId", device.get("customerId"),
                            "checkpointId", checkpoint.get("id"), "deviceId", device.get("id"), "patrolmanId", patrolmanId,
                            "areaId", checkpoint.get("areaId"), "createTime", time));
                    List<?> lineIds = device.get("lineIds") == null ? List.of() : (List<?>) device.get("lineIds");
                    for (Map<String, Object> check : c.store.table("planChecks").of(num(device.get("customerId")))) {
                        if (num(check.get("arriveType")) == -1 && eq(check.get("checkpointId"), checkpoint.get("id"))
                                && time >= num(check.get("startTime")) && time <= num(check.get("endTime"))
                                && (lineIds.stream().anyMatch(l -> eq(l, check.get("lineId"))) || eq(check.get("patrolmanId"), patrolmanId))) {
                            boolean fixed = Boolean.TRUE.equals(check.get("fixedTime"));
                            check.put("arriveTime", time);
                            check.put("arriveType", fixed && time < num(check.get("fixedStartTime")) ? 1
                                    : fixed && time > num(check.get("fixedEndTime")) ? 2 : 0);
                        }
                    }
                    return null;
                }
            }
            return null;
        });
        b.upload("alarm", c -> record(c, "alarms", map("station", c.str("station"), "look", false)));
        b.upload("danger", c -> {
            String uuid = Backend.randomCode("0123456789abcdef", 32);
            int type = c.integer("mediaType", 0);
            byte[] bytes = Base64.getDecoder().decode(c.required("file"));
            Map<String, Object> danger = record(c, "dangers", map("uuid", uuid, "type", type, "proc", false));
            if (danger != null) {
                danger.put("areaId", uploader(c).get("areaId"));
                c.store.table("files").insert(map("customerId", danger.get("customerId"), "uuid", uuid,
                        "contentType", c.str("contentType") != null ? c.str("contentType") : type == 0 ? "image/jpeg" : "video/mp4",
                        "bytes", bytes));
            }
            return null;
        });
        b.upload("fall", c -> record(c, "falls", map()));
        b.upload("test", c -> record(c, "deviceTests", map("card", c.str("card"), "type", c.str("testType"))));
    }

    /** The uploading device (by deviceCode), or null when it is not registered. */
    private static Map<String, Object> uploader(Call c) {
        List<Map<String, Object>> devices = c.store.table("devices").where(d -> d.get("code").equals(c.str("deviceCode")));
        return devices.isEmpty() ? null : devices.get(0);
    }

    /** Stores a device's record with its customer, current patrolman and time. */
    private static Map<String, Object> record(Call c, String table, Map<String, Object> row) {
        Map<String, Object> device = uploader(c);
        if (device == null) {
            return null;
        }
        row.putAll(map("customerId", device.get("customerId"), "deviceId", device.get("id"),
                "patrolmanId", device.get("patrolmanId"),
                "createTime", c.lng("time") == null ? System.currentTimeMillis() : c.lng("time")));
        return c.store.table(table).insert(row);
    }

    /** A device record's row: id, time, device and patrolman. */
    private static Map<String, Object> device(Call c, Map<String, Object> record) {
        Map<String, Object> device = c.store.table("devices").get(num(record.get("deviceId")));
        return map("id", record.get("id"), "createTime", record.get("createTime"), "deviceId", record.get("deviceId"),
                "deviceCode", device == null ? "" : device.get("code"), "deviceName", c.store.name("devices", record.get("deviceId")),
                "patrolmanId", record.get("patrolmanId"), "patrolmanName", c.store.name("patrolmen", record.get("patrolmanId")));
    }

    /** The caller's records of a table in [startTime, endTime), optionally by a 1/0 flag, newest first. */
    private static List<Map<String, Object>> records(Call c, String table, Long flag, String flagKey,
                                                     Function<Map<String, Object>, Map<String, Object>> row) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> record : c.store.table(table).of(c.customer())) {
            if (within(record.get("createTime"), c.lng("startTime"), c.lng("endTime"))
                    && (flag == null || Boolean.TRUE.equals(record.get(flagKey)) == (flag == 1))) {
                rows.add(row.apply(record));
            }
        }
        rows.sort(Store.byLong("createTime").reversed());
        return rows;
    }

    /** The caller's checkpoint logs in [startTime, endTime), by department, checkpoint, device, patrolman; newest first. */
    private static List<Map<String, Object>> logs(Call c) {
        Set<String> areas = areas(c);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> log : c.store.table("checkpointLogs").of(c.customer())) {
            if (within(log.get("createTime"), c.lng("startTime"), c.lng("endTime"))
                    && (areas == null || areas.contains(String.valueOf(log.get("areaId"))))
                    && same(log.get("checkpointId"), c.lng("checkpointId")) && same(log.get("deviceId"), c.lng("deviceId"))
                    && same(log.get("patrolmanId"), c.lng("patrolmanId"))) {
                Map<String, Object> row = device(c, log);
                Map<String, Object> checkpoint = c.store.table("checkpoints").get(num(log.get("checkpointId")));
                Map<String, Object> patrolman = c.store.table("patrolmen").get(num(log.get("patrolmanId")));
                row.putAll(map("checkpointId", log.get("checkpointId"), "checkpointName", c.store.name("checkpoints", log.get("checkpointId")),
                        "checkpointCard", checkpoint == null ? "" : checkpoint.get("card"),
                        "patrolmanCard", patrolman == null ? "" : patrolman.get("card"),
                        "areaId", log.get("areaId"), "areaName", c.store.name("areas", log.get("areaId"))));
                rows.add(row);
            }
        }
        rows.sort(Store.byLong("createTime").reversed());
        return rows;
    }

    /** The caller's plan checks starting in [startTime, endTime), by department, line, checkpoint, patrolman and arriveType. */
    private static List<Map<String, Object>> checks(Call c) {
        Set<String> areas = areas(c);
        List<String> types = c.all("arriveType");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> check : c.store.table("planChecks").of(c.customer())) {
            if (within(check.get("startTime"), c.lng("startTime"), c.lng("endTime"))
                    && (areas == null || areas.contains(String.valueOf(check.get("areaId"))))
                    && same(check.get("lineId"), c.lng("lineId")) && same(check.get("checkpointId"), c.lng("checkpointId"))
                    && same(check.get("patrolmanId"), c.lng("patrolmanId"))
                    && (types.isEmpty() || types.contains(String.valueOf(check.get("arriveType"))))) {
                Map<String, Object> checkpoint = c.store.table("checkpoints").get(num(check.get("checkpointId")));
                Map<String, Object> row = map("id", check.get("id"), "startTime", check.get("startTime"), "endTime", check.get("endTime"),
                        "arriveTime", check.get("arriveTime"), "arriveType", check.get("arriveType"), "orderNum", check.get("orderNum"),
                        "lineId", check.get("lineId"), "lineName", c.store.name("lines", check.get("lineId")),
                        "checkpointId", check.get("checkpointId"), "checkpointName", c.store.name("checkpoints", check.get("checkpointId")),
                        "checkpointCard", checkpoint == null ? "" : checkpoint.get("card"),
                        "patrolmanId", check.get("patrolmanId"), "patrolmanName", c.store.name("patrolmen", check.get("patrolmanId")),
                        "areaId", check.get("areaId"), "areaName", c.store.name("areas", check.get("areaId")));
                rows.add(row);
            }
        }
        rows.sort(Store.byLong("startTime").thenComparing(Store.byLong("orderNum")));
        return rows;
    }

    /** The plan checks' counts grouped by line or patrolman. */
    private static List<Map<String, Object>> report(Call c, String idKey, String nameKey) {
        Map<Object, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> check : checks(c)) {
            groups.computeIfAbsent(check.get(idKey), k -> new ArrayList<>()).add(check);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (List<Map<String, Object>> group : groups.values()) {
            rows.add(counts(map(idKey, group.get(0).get(idKey), nameKey, group.get(0).get(nameKey)), group));
        }
        return rows;
    }

    /**
     * Adds the counts of some plan checks to a row: missed = not arrived once the window has passed; progress = the
     * share no longer pending (neither missed nor in a window that has not ended).
     */
    static Map<String, Object> counts(Map<String, Object> row, List<Map<String, Object>> checks) {
        int[] n = new int[6];
        for (Map<String, Object> check : checks) {
            int type = ((Number) check.get("arriveType")).intValue();
            if (type == -1 && num(check.get("endTime")) < System.currentTimeMillis()) {
                n[4]++;
            } else if (type == -1) {
                n[5]++;
            } else if (type >= 0 && type <= 2 || type == 4) {
                n[type == 4 ? 3 : type]++;
            }
        }
        int count = checks.size();
        row.putAll(map("count", count, "arriveCount", n[0], "earlyCount", n[1], "lateCount", n[2], "cancelCount", n[3],
                "notArriveCount", n[4], "noOrderCount", 0, "progress", count == 0 ? 0f : (count - n[4] - n[5]) * 100f / count));
        return row;
    }

    /** The ids (as text) of the areaId parameter's department and all below it; null when no area is asked for. */
    private static Set<String> areas(Call c) {
        Long root = c.lng("areaId");
        if (root == null) {
            return null;
        }
        Set<String> ids = new HashSet<>(List.of(String.valueOf(root)));
        boolean grown = true;
        while (grown) {
            grown = false;
            for (Map<String, Object> area : c.store.table("areas").of(c.customer())) {
                grown |= ids.contains(String.valueOf(area.get("parentId"))) && ids.add(String.valueOf(area.get("id")));
            }
        }
        return ids;
    }

    private static boolean within(Object time, Long from, Long to) {
        long t = num(time);
        return (from == null || t >= from) && (to == null || t < to);
    }

    /** Whether an id is the wanted one (numbers or text compared as text); no wanted id matches all. */
    private static boolean same(Object id, Object wanted) {
        return wanted == null || eq(id, wanted);
    }

    private static boolean eq(Object id, Object other) {
        return id != null && other != null && String.valueOf(id).equals(String.valueOf(other));
    }

    private static long num(Object value) {
        return value == null ? 0 : ((Number) value).longValue();
    }

    private static String time(Object millis) {
        return millis == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(millis);
    }

    /** A one-sheet .xlsx workbook of the rows (the first the header), each cell inline text. */
    static Backend.Raw xlsx(List<List<Object>> rows) throws Exception {
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (List<Object> row : rows) {
            sheet.append("<row>");
            for (Object cell : row) {
                sheet.append("<c t=\"inlineStr\"><is><t>").append(String.valueOf(cell == null ? "" : cell)
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</t></is></c>");
            }
            sheet.append("</row>");
        }
        String rels = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\"><Relationship Id=\"rId1\" "
                + "Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/";
        String[] parts = {
                "[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                + "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                + "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                + "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                + "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/></Types>",
                "_rels/.rels", rels + "officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>",
                "xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\">"
                + "<sheets><sheet name=\"Sheet1\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>",
                "xl/_rels/workbook.xml.rels", rels + "worksheet\" Target=\"worksheets/sheet1.xml\"/></Relationships>",
                "xl/worksheets/sheet1.xml", sheet.append("</sheetData></worksheet>").toString()};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < parts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(parts[i]));
                zip.write(parts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return new Backend.Raw("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", out.toByteArray());
    }
}
