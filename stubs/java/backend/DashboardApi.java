/*
 * Part of the backend stand-in (see Backend): the dashboard's day report and totals.
 */
package backend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static backend.Store.map;

/**
 * Answers the dashboard's two reads from the in-memory store. The day report splits the customer's
 * plan checks at local midnights and tallies each day through RecordApi.counts. The totals count
 * the customer's rows in each table, and count only plans without a parentId.
 */
public class DashboardApi {
    static void register(Backend b) {
        // One element per day from startTime's day through endTime's, counted from the plan checks starting that day;
        // progress leaves out the missed checks and those whose window has not ended.
        b.route("GET", "/planCheck/dayReport", c -> {
            long customerId = c.customer();
            long end = Long.parseLong(c.required("endTime"));
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(Long.parseLong(c.required("startTime")));
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            List<Map<String, Object>> rows = new ArrayList<>();
            while (day.getTimeInMillis() <= end) {
                long from = day.getTimeInMillis();
                day.add(Calendar.DAY_OF_MONTH, 1);
                long to = day.getTimeInMillis();
                Map<String, Object> n = RecordApi.counts(map(), c.store.table("planChecks").where(p ->
                        Objects.equals(p.get("customerId"), customerId)
                                && ((Number) p.get("startTime")).longValue() >= from
                                && ((Number) p.get("startTime")).longValue() < to));
                rows.add(map("date", from, "total", n.get("count"), "arrived", n.get("arriveCount"),
                        "missed", n.get("notArriveCount"), "early", n.get("earlyCount"), "late", n.get("lateCount"),
                        "cancel", n.get("cancelCount"), "progress", Math.round((Float) n.get("progress") * 10) / 10.0));
            }
            return rows;
        });
        b.route("GET", "/baseCountInfo", c -> {
            long customerId = c.customer();
            return map("checkpointTotal", c.store.table("checkpoints").of(customerId).size(),
                    "lineTotal", c.store.table("lines").of(customerId).size(),
                    "planTotal", c.store.table("plans").where(p -> Objects.equals(p.get("customerId"), customerId)
                            && p.get("parentId") == null).size(),
                    "patrolmanTotal", c.store.table("patrolmen").of(customerId).size(),
                    "deviceTotal", c.store.table("devices").of(customerId).size());
        });
    }
}
