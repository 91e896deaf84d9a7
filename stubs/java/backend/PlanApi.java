/*
 * Part of the backend stand-in (see Backend): plans, the shifts and plan checks they generate, and report e-mails.
 *
 * A plan (parentId null) generates its shifts as child plans (parentId = the plan) and, on each day it runs, one job
 * (planJobs) per shift with one plan check (planChecks) per node of its line. Type 0 (by week): from startTime to
 * endTime, patrol minutes then rest minutes, on the checked weekdays. Type 1 (by day): every interval days, the
 * window startTime..endTime split into planNum shifts, each a dated child. Type 3 (every day): one shift per
 * planTimes entry, on the checked weekdays. Jobs run from startDate to endDate, at most a year ahead.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import static backend.Store.map;

public class PlanApi {
    static final String[] LONGS = {"startDate", "endDate", "startTime", "endTime", "lineId", "patrolmanId", "patrol",
            "rest", "errorTime", "planType", "interval", "planNum"};
    static final String[] BOOLS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun", "fixedOrder", "fixedTime"};
    static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    static void register(Backend b) {
        b.route("GET", "/plans", c -> {
            long customerId = c.customer();
            List<Map<String, Object>> plans = c.store.table("plans").where(p ->
                    Objects.equals(p.get("customerId"), customerId) && p.get("parentId") == null);
            Collections.reverse(plans);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> plan : plans) {
                rows.add(row(c.store, plan));
            }
            return c.page(rows);
        });
        b.route("POST", "/plans", c -> {
            Map<String, Object> plan = c.store.table("plans").insert(read(c, map("customerId", c.customer(),
                    "parentId", null)));
            for (Object time : (List<?>) plan.get("planTimes")) {
                ((Map<String, Object>) time).put("planId", plan.get("id"));
            }
            generate(c.store, plan, Long.MIN_VALUE);
            c.log("添加计划：" + plan.get("name"));
            return null;
        });
        b.route("PUT", "/plans", c -> {
            Map<String, Object> plan = parent(c, c.lng("id"));
            Map<String, Object> changes = read(c, map("customerId", plan.get("customerId"), "id", plan.get("id")));
            long now = System.currentTimeMillis();
            clear(c.store, plan, now);
            plan.putAll(changes);
            generate(c.store, plan, now);
            c.log("修改计划：" + plan.get("name"));
            return null;
        });
        b.route("DELETE", "/plans/{id}", c -> {
            Map<String, Object> plan = parent(c, c.lng("id"));
            clear(c.store, plan, System.currentTimeMillis());
            c.store.table("plans").remove((Long) plan.get("id"));
            c.log("删除计划：" + plan.get("name"));
            return null;
        });
        b.route("GET", "/plans/{id}/children", c -> {
            Map<String, Object> plan = parent(c, c.lng("id"));
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> child : c.store.table("plans").where(p -> plan.get("id").equals(p.get("parentId")))) {
                rows.add(row(c.store, child));
            }
            return rows;
        });
        // The patrolmen of the line's department and the departments below it.
        b.route("GET", "/lines/{id}/patrolmans/", c -> {
            Map<String, Object> line = c.store.find("lines", c.lng("id"), c.customer());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> man : c.store.table("patrolmen").of(c.customer())) {
                if (within(c.store, man.get("areaId"), line.get("areaId"))) {
                    rows.add(map("id", man.get("id"), "name", man.get("name")));
                }
            }
            return rows;
        });

        b.route("GET", "/planEmails", c -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> mail : c.store.table("planEmails").of(c.customer())) {
                rows.add(map("id", mail.get("id"), "name", mail.get("name"), "status", mail.get("status"),
                        "areaId", mail.get("areaId"), "areaName", c.store.name("areas", mail.get("areaId")),
                        "startTime", mail.get("startTime"), "endTime", mail.get("endTime"),
                        "sendHour", mail.get("sendHour")));
            }
            return c.page(rows);
        });
        b.route("POST", "/planEmails", c -> {
            c.store.find("areas", c.lng("areaId"), c.customer());
            Map<String, Object> mail = c.store.table("planEmails").insert(map("customerId", c.customer(),
                    "name", c.required("name"), "status", 0, "areaId", c.lng("areaId"),
                    "startTime", timeOfDay(c.required("startTime")), "endTime", timeOfDay(c.required("endTime")),
                    "sendHour", c.integer("sendHour", 0)));
            c.log("添加报表邮件：" + mail.get("name"));
            return null;
        });
        b.route("DELETE", "/planEmails/{id}", c -> {
            Map<String, Object> mail = c.store.find("planEmails", c.lng("id"), c.customer());
            c.store.table("planEmails").remove((Long) mail.get("id"));
            c.log("删除报表邮件：" + mail.get("name"));
            return null;
        });
    }

    /** Generates a stored plan's child plans, and the jobs with their plan checks that start after `from`. */
    public static void generate(Store store, Map<String, Object> plan, long from) {
        ZoneId zone = ZoneId.systemDefault();
        int type = num(plan, "planType");
        List<long[]> slots = new ArrayList<>();
        if (type == 3) {
            for (Object time : (List<?>) plan.getOrDefault("planTimes", new ArrayList<>())) {
                slots.add(slot((Map<?, ?>) time));
            }
        } else if (type == 0 || type == 1) {
            long[] window = slot(plan);
            long patrol = num(plan, "patrol") * 60_000L;
            long rest = num(plan, "rest") * 60_000L;
            for (long t = window[0]; type == 0 && patrol > 0 && t + patrol <= window[1]; t += patrol + rest) {
                slots.add(new long[]{t, t + patrol});
            }
            int count = type == 1 ? num(plan, "planNum") : 0;
            for (int k = 0; k < count; k++) {
                long length = window[1] - window[0];
                slots.add(new long[]{window[0] + length * k / count, window[0] + length * (k + 1) / count});
            }
        }
        List<Map<String, Object>> nodes = store.table("nodes").where(n -> Objects.equals(n.get("lineId"), plan.get("lineId")));
        nodes.sort(Store.byLong("orderNum"));
        Map<String, Object> line = store.table("lines").get((Long) plan.get("lineId"));
        List<Map<String, Object>> children = new ArrayList<>();
        for (long[] slot : slots) {
            children.add(type == 1 ? null : child(store, plan, slot[0], slot[1], null, null));
        }
        LocalDate last = LocalDate.now(zone).plusYears(1);
        LocalDate end = date((Long) plan.get("endDate"));
        last = end.isBefore(last) ? end : last;
        int step = type == 1 ? Math.max(num(plan, "interval"), 1) : 1;
        for (LocalDate day = date((Long) plan.get("startDate")); !day.isAfter(last); day = day.plusDays(step)) {
            if (type != 1 && !Boolean.TRUE.equals(plan.get(DAYS[day.getDayOfWeek().getValue() - 1]))) {
                continue;
            }
            long midnight = day.atStartOfDay(zone).toInstant().toEpochMilli();
            for (int i = 0; i < slots.size(); i++) {
                long start = midnight + slots.get(i)[0];
                long finish = midnight + slots.get(i)[1];
                if (start <= from) {
                    continue;
                }
                Map<String, Object> shift = type == 1 ? child(store, plan, slots.get(i)[0], slots.get(i)[1], start, finish)
                        : children.get(i);
                Map<String, Object> job = store.table("planJobs").insert(map("customerId", plan.get("customerId"),
                        "planId", shift.get("id"), "lineId", plan.get("lineId"),
                        "areaId", line == null ? null : line.get("areaId"), "patrolmanId", plan.get("patrolmanId"),
                        "startTime", start, "endTime", finish));
                long at = start;
                for (Map<String, Object> node : nodes) {
                    Map<String, Object> checkpoint = store.table("checkpoints").get((Long) node.get("checkpointId"));
                    Map<String, Object> check = map("customerId", plan.get("customerId"), "jobId", job.get("id"),
                            "planId", shift.get("id"), "lineId", plan.get("lineId"), "checkpointId", node.get("checkpointId"),
                            "patrolmanId", plan.get("patrolmanId"),
                            "areaId", checkpoint == null ? job.get("areaId") : checkpoint.get("areaId"),
                            "orderNum", node.get("orderNum"), "startTime", start, "endTime", finish,
                            "arriveTime", null, "arriveType", -1, "fixedOrder", Boolean.TRUE.equals(plan.get("fixedOrder")),
                            "fixedTime", Boolean.TRUE.equals(plan.get("fixedTime")));
                    if (Boolean.TRUE.equals(plan.get("fixedTime"))) {
                        at += num(node, "interval") * 60_000L;
                        check.put("fixedStartTime", at - num(plan, "errorTime") * 60_000L);
                        check.put("fixedEndTime", at + num(plan, "errorTime") * 60_000L);
                    }
                    store.table("planChecks").insert(check);
                }
            }
        }
    }

    /** Drops a plan's child plans, and its jobs (with their plan checks) that start after `from`; earlier ones stay. */
    static void clear(Store store, Map<String, Object> plan, long from) {
        List<Object> childIds = new ArrayList<>();
        for (Map<String, Object> child : store.table("plans").where(p -> plan.get("id").equals(p.get("parentId")))) {
            childIds.add(child.get("id"));
        }
        for (Map<String, Object> job : store.table("planJobs").where(j -> childIds.contains(j.get("planId"))
                && ((Number) j.get("startTime")).longValue() > from)) {
            store.table("planJobs").remove((Long) job.get("id"));
            store.table("planChecks").removeWhere(p -> job.get("id").equals(p.get("jobId")));
        }
        store.table("plans").removeWhere(p -> plan.get("id").equals(p.get("parentId")));
    }

    /** Copies the plan fields of the request into the row; 501 when one the generation needs is missing. */
    private static Map<String, Object> read(Call c, Map<String, Object> plan) {
        plan.put("name", c.required("name"));
        for (String key : LONGS) {
            plan.put(key, c.lng(key));
        }
        for (String key : BOOLS) {
            plan.put(key, c.bool(key));
        }
        c.store.find("lines", c.lng("lineId"), c.customer());
        c.required("startDate");
        c.required("endDate");
        int type = c.integer("planType", -1);
        if (type == 0 && c.integer("patrol", 0) <= 0 || type == 1 && (c.integer("interval", 0) <= 0
                || c.integer("planNum", 0) <= 0) || (type == 0 || type == 1) && c.str("startTime") == null) {
            throw new Backend.Fail(501, "参数错误");
        }
        List<Map<String, Object>> times = new ArrayList<>();
        for (JsonNode time : c.json() == null ? Collections.<JsonNode>emptyList() : c.json().path("planTimes")) {
            times.add(map("uuid", UUID.randomUUID().toString(), "startTime", time.path("startTime").asLong(),
                    "endTime", time.path("endTime").asLong(), "customerId", plan.get("customerId"), "planId", plan.get("id")));
        }
        plan.put("planTimes", times);
        return plan;
    }

    /** The PlanDto of a plan or child plan. */
    static Map<String, Object> row(Store store, Map<String, Object> plan) {
        Map<String, Object> row = map("id", plan.get("id"), "name", plan.get("name"), "parentId", plan.get("parentId"));
        for (String key : LONGS) {
            row.put(key, plan.get(key));
        }
        for (String key : BOOLS) {
            row.put(key, plan.get(key));
        }
        row.put("lineName", store.name("lines", plan.get("lineId")));
        row.put("patrolmanName", plan.get("patrolmanId") == null ? null : store.name("patrolmen", plan.get("patrolmanId")));
        row.put("planTimes", plan.getOrDefault("planTimes", new ArrayList<>()));
        return row;
    }

    private static Map<String, Object> parent(Call c, Long id) {
        Map<String, Object> plan = c.store.find("plans", id, c.customer());
        if (plan.get("parentId") != null) {
            throw new Backend.Fail(501, "记录不存在");
        }
        return plan;
    }

    /** A child plan (one shift): the parent's fields with its own times; dated (startDate/endDate) for type 1. */
    private static Map<String, Object> child(Store store, Map<String, Object> plan, long start, long end,
                                             Long startDate, Long endDate) {
        Map<String, Object> child = map("customerId", plan.get("customerId"), "parentId", plan.get("id"),
                "name", plan.get("name"));
        for (String key : LONGS) {
            child.put(key, plan.get(key));
        }
        for (String key : BOOLS) {
            child.put(key, plan.get(key));
        }
        long epochDay = LocalDate.of(1970, 1, 1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        child.put("startTime", epochDay + start);
        child.put("endTime", epochDay + end);
        if (startDate != null) {
            child.put("startDate", startDate);
            child.put("endDate", endDate);
        }
        return store.table("plans").insert(child);
    }

    /** A time-of-day window (startTime/endTime ms of 1970-01-01) as ms after midnight; one ending earlier ends next day. */
    private static long[] slot(Map<?, ?> times) {
        long start = sinceMidnight(((Number) times.get("startTime")).longValue());
        long end = sinceMidnight(((Number) times.get("endTime")).longValue());
        return new long[]{start, end <= start ? end + 86_400_000L : end};
    }

    private static long sinceMidnight(long timeOfDay) {
        return Instant.ofEpochMilli(timeOfDay).atZone(ZoneId.systemDefault()).toLocalTime().toNanoOfDay() / 1_000_000L;
    }

    private static LocalDate date(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** "HH:mm" as ms of that time on 1970-01-01 (the client's time of day). */
    private static long timeOfDay(String text) {
        try {
            return LocalDate.of(1970, 1, 1).atTime(LocalTime.parse(text.trim()))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            throw new Backend.Fail(501, "参数错误：" + text);
        }
    }

    private static int num(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    /** Whether department `areaId` is `top` or below it. */
    static boolean within(Store store, Object areaId, Object top) {
        for (Object id = areaId; id != null; ) {
            if (id.equals(top)) {
                return true;
            }
            Map<String, Object> area = store.table("areas").get(((Number) id).longValue());
            id = area == null ? null : area.get("parentId");
        }
        return false;
    }
}
