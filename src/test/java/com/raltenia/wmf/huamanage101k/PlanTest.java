/*
 * Drives the app's plan and report e-mail screens under Robolectric against an in-process Backend,
 * then checks both what the screens show and the rows the backend's store holds. Each test gets a
 * fresh backend from startBackend. It is seeded with the admin's customer and area, one line whose
 * two checkpoint nodes have intervals 0 and 10, and one patrolman; stopBackend shuts it down after
 * the test. open logs in and walks to a tile. The store helpers plans, children and jobs read a
 * plan's shape: top-level plans have a null parentId, shifts are plans whose parentId is that
 * plan's id, and jobs are the planJobs of those shifts. Clicks made directly on views are followed
 * by run.step before the next check.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.utils.DateUtils;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.PlanApi;

import static backend.Store.map;

/** Plans and report e-mails: #44-#50, #78-#80, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
    /**
     * A new Backend per test, so no store rows carry over from one test to the next.
     */
    private Backend backend;
    private Map<String, Object> admin;
    /**
     * Ids of the rows seeded in startBackend; the tests compare them with the foreign keys the app
     * writes into plans, jobs and checks.
     */
    private Long customerId, areaId, lineId, manId;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        customerId = (Long) admin.get("customerId");
        areaId = (Long) admin.get("areaId");
        // The line the picker offers first; pickFirst selects it, so every plan made through the
        // screens is built on it.
        lineId = (Long) backend.store.table("lines").insert(map("customerId", customerId, "name", "夜巡线",
                "areaId", areaId, "remark", "")).get("id");
        // Two checkpoints, C1 and C2 with orderNum 1 and 2, each tied to the line by a node. That
        // is why every job later carries exactly two plan checks.
        for (int i = 1; i <= 2; i++) {
            Object checkpointId = backend.store.table("checkpoints").insert(map("customerId", customerId,
                    "name", "点" + i, "areaId", areaId, "card", "C" + i, "remark", "", "orderNum", i)).get("id");
            // The first node has interval 0 and the second 10. With an error time of 5 and a shift
            // from 08:00, the second check's fixed window is 08:10 ± 5, that is 08:05 to 08:15, as
            // asserted in addWeekPlanThroughScreens.
            backend.store.table("nodes").insert(map("lineId", lineId, "checkpointId", checkpointId, "orderNum", i,
                    "interval", i == 1 ? 0 : 10));
        }
        manId = (Long) backend.store.table("patrolmen").insert(map("customerId", customerId, "name", "李四",
                "areaId", areaId, "card", "P1", "remark", "")).get("id");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Logs in as the admin, opens the second tab and its tile, and fails unless the given screen
     * comes up.
     */
    private AppRun open(int tile, Class<? extends Activity> screen) {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(tile);
        run.expect(screen);
        return run;
    }

    private List<Map<String, Object>> plans() {
        // A null parentId marks a top-level plan; shifts share the same table but point at their
        // plan.
        return backend.store.table("plans").where(p -> p.get("parentId") == null);
    }

    private List<Map<String, Object>> children(Object planId) {
        // planId must be non-null, since equals is called on it; rows with a null parentId simply
        // never match.
        return backend.store.table("plans").where(p -> planId.equals(p.get("parentId")));
    }

    private List<Map<String, Object>> jobs(Object planId) {
        // Collects the ids of the plan's shifts first, because planJobs link to a shift, not to
        // the top-level plan.
        List<Object> ids = new ArrayList<>();
        children(planId).forEach(child -> ids.add(child.get("id")));
        return backend.store.table("planJobs").where(j -> ids.contains(j.get("planId")));
    }

    private ListView list(AppRun run, int id, int rows) {
        ListView list = run.view(id);
        // Waits for the adapter to reach exactly the given count, so a list still loading, or
        // holding more rows, keeps the wait going.
        run.await(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return list;
    }

    private void clickInRow(AppRun run, ListView list, int row, int button) {
        // Builds a fresh row view from the adapter, with no recycled view. Clicking its button
        // therefore runs the listener the adapter wires into each row.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        run.step();
    }

    /** "add" on the plan list, then an entry of its popup. */
    private void add(AppRun run, int entry) {
        run.click(R.id.addButton);
        // The entry is looked up in the most recent popup window, which the add button has just
        // opened.
        shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        run.step();
    }

    /** Opens the picker (DepartmentActivity) of a field and picks its first entry (a line or department). */
    private void pickFirst(AppRun run, int field, Class<? extends Activity> back) {
        run.click(field);
        // The picker is a DepartmentActivity list; position 0 is its first entry, the seeded line
        // or department.
        ListView tree = run.expect(DepartmentActivity.class).findViewById(R.id.listView);
        tree.performItemClick(null, 0, 0);
        run.step();
        run.expect(back);
    }

    /** Opens a dropdown and picks an entry once the dropdown holds `count` of them. */
    private void choose(AppRun run, int field, int entry, int count) {
        run.click(field);
        ListView items = shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // The dropdown can be filled after it opens, so the pick waits for the expected count.
        // Entries are zero-based: choose(…, 1, 2) takes the second of two.
        run.await("dropdown", () -> items.getAdapter().getCount() == count);
        items.performItemClick(null, entry, entry);
        run.step();
    }

    private void pickTime(AppRun run, int field, int hour, int minute) {
        run.click(field);
        // The field's click opens a TimePickerDialog; setting its time and pressing the positive
        // button fills the field as a user would.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.step();
    }

    private static long at(LocalDate day, int hour, int minute) {
        // Epoch milliseconds of a local date and time in the JVM's default zone, the form in which
        // the store keeps start and end times.
        return day.atTime(hour, minute).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** #45, #44, #50: a plan by week through the screens; its shifts, jobs and one plan check per line node. */
    @Test
    public void addWeekPlanThroughScreens() {
        // Same flow for a week plan: form, line, patrolman, times, durations, fixed-time check,
        // save.
        AppRun run = open(R.id.plan_layout, PlanManager.class);
        add(run, R.id.btnRoute);
        run.expect(PlanManagerAdd.class);
        run.type(R.id.name_input, "早班");
        pickFirst(run, R.id.line_text, PlanManagerAdd.class);
        // Picks the second of the two patrolman entries; the saved plan is then expected to carry
        // the seeded patrolman's id.
        choose(run, R.id.patrolman_text, 1, 2);
        pickTime(run, R.id.start_time_text, 8, 0);
        pickTime(run, R.id.end_time_text, 12, 0);
        // A 60 minute patrol and 30 minute rest inside 08:00 to 12:00 splits the day into three
        // shifts (see the shift assertion).
        run.type(R.id.patrol_duration_input, "60");
        run.type(R.id.rest_duration_input, "30");
        // Turns on fixed times, so each check gets a window around its node's offset, widened by
        // the error time typed next.
        run.click(R.id.fixed_time_check);
        run.type(R.id.error_time_input, "5");
        run.click(R.id.save_button);
        // The toast text is the add-success message; the form then returns to the plan list.
        run.expectToast("添加成功");
        run.expect(PlanManager.class);
        ListView list = list(run, R.id.lv_line_schedule, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("线路：夜巡线", ((TextView) row.findViewById(R.id.line)).getText().toString());
        // A new plan starts today, so the row shows today's date in ISO form.
        assertEquals("开始：" + LocalDate.now(), ((TextView) row.findViewById(R.id.start_date)).getText().toString());

        Map<String, Object> plan = plans().get(0);
        // planType 0 is the week plan. Monday is on and Saturday off, as the week defaults were
        // left untouched.
        assertEquals(Arrays.asList(manId, 0L, true, false), Arrays.asList(plan.get("patrolmanId"), plan.get("planType"),
                plan.get("mon"), plan.get("sat")));
        List<String> shifts = new ArrayList<>();
        children(plan.get("id")).forEach(c -> shifts.add(DateUtils.formatTime((Long) c.get("startTime"), "HH:mm")
                + "-" + DateUtils.formatTime((Long) c.get("endTime"), "HH:mm")));
        // 08:00 to 09:00, a 30 minute rest, 09:30 to 10:30, rest, 11:00 to 12:00. A fourth shift
        // would start at 12:30, past the 12:00 end, so there are three.
        assertEquals(Arrays.asList("08:00-09:00", "09:30-10:30", "11:00-12:00"), shifts);
        int weekdays = 0;
        // Counts Monday to Friday dates from today to today plus 30 inclusive, 31 days, the span
        // the jobs are expected to cover.
        for (LocalDate day = LocalDate.now(); !day.isAfter(LocalDate.now().plusDays(30)); day = day.plusDays(1)) {
            weekdays += day.getDayOfWeek().getValue() <= 5 ? 1 : 0;
        }
        List<Map<String, Object>> jobs = jobs(plan.get("id"));
        // Three shifts on each weekday give one job per shift per weekday.
        assertEquals(weekdays * 3, jobs.size());
        Map<String, Object> job = jobs.get(0);
        LocalDate first = LocalDate.now();
        // Moves past Saturday and Sunday, since getValue is 6 or 7 for them, to the first day that
        // has jobs. Job 0 is the 08:00 shift of that day.
        while (first.getDayOfWeek().getValue() > 5) {
            first = first.plusDays(1);
        }
        assertEquals(Arrays.asList(at(first, 8, 0), at(first, 9, 0), lineId, areaId, manId), Arrays.asList(
                job.get("startTime"), job.get("endTime"), job.get("lineId"), job.get("areaId"), job.get("patrolmanId")));
        List<Map<String, Object>> checks = backend.store.table("planChecks").where(p -> job.get("id").equals(p.get("jobId")));
        // One plan check per line node, so two per job.
        assertEquals(2, checks.size());
        Map<String, Object> second = checks.get(1);
        // The second check is the node with interval 10. It is unresolved (arriveType -1, no
        // arrival), spans the job, and is fixed to 08:05 to 08:15 because of the 5 minute error
        // time.
        assertEquals(Arrays.asList(2, -1, null, job.get("startTime"), job.get("endTime"), true,
                at(first, 8, 5), at(first, 8, 15), manId, customerId), Arrays.asList(second.get("orderNum"),
                second.get("arriveType"), second.get("arriveTime"), second.get("startTime"), second.get("endTime"),
                second.get("fixedTime"), second.get("fixedStartTime"), second.get("fixedEndTime"),
                second.get("patrolmanId"), second.get("customerId")));
        // Three jobs a weekday with two checks each gives six checks per weekday across all plans.
        assertEquals(weekdays * 6, backend.store.table("planChecks").where(p -> true).size());

        // #50: the details list the shifts
        clickInRow(run, list, 0, R.id.btn_detail);
        // The details screen of the saved plan.
        run.expect(PlanManagerDetails.class);
        run.assertText(R.id.text_type, "按星期");
        run.assertText(R.id.text_patrolman, "李四");
        // The text_endtime view lists the plan's weekdays, the five chosen by default.
        run.assertText(R.id.text_endtime, "周一,周二,周三,周四,周五");
        ListView details = list(run, R.id.list_listview, 3);
        // Row 1 is the second shift, which starts at 09:30.
        assertEquals("开始：09:30:00", ((TextView) details.getAdapter().getView(1, null, details)
                .findViewById(R.id.start_time)).getText().toString());
    }

    /** #45, #46, #50: a plan by day from tomorrow, every 2 days, 2 shifts a day; edited to every 3 days. */
    @Test
    public void addAndEditDayPlan() {
        AppRun run = open(R.id.plan_layout, PlanManager.class);
        add(run, R.id.btnRoute);
        run.expect(PlanManagerAdd.class);
        run.type(R.id.name_input, "隔天巡");
        pickFirst(run, R.id.line_text, PlanManagerAdd.class);
        // Entry 1 of the two plan types is the day plan; the details screen later shows the same
        // type.
        choose(run, R.id.type_text, 1, 2);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        run.click(R.id.start_date_text);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one.
        date.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pickTime(run, R.id.start_time_text, 8, 0);
        pickTime(run, R.id.end_time_text, 12, 0);
        // An empty interval must block saving with its own toast, before the count is even
        // checked.
        run.type(R.id.interval_input, "");
        run.click(R.id.save_button);
        run.expectToast("请输入天数间隔");
        run.type(R.id.interval_input, "2");
        // With a valid interval, an empty count is the next field refused.
        run.type(R.id.plan_num_input, "");
        run.click(R.id.save_button);
        run.expectToast("请输入巡检次数");
        // Two patrols between 08:00 and 12:00 split the day into 08:00 to 10:00 and 10:00 to
        // 12:00.
        run.type(R.id.plan_num_input, "2");
        run.click(R.id.save_button);
        run.expectToast("添加成功");
        ListView list = list(run, R.id.lv_line_schedule, 1);
        Object planId = plans().get(0).get("id");
        // Starting tomorrow, every second day within the 30 days up to today plus 30 gives offsets
        // 0, 2, up to 28: 29 / 2 + 1 = 15 days.
        int days = (30 - 1) / 2 + 1;
        assertEquals(days * 2, children(planId).size());
        assertEquals(days * 2, jobs(planId).size());
        // Shift 1 is the second patrol of the first day, 10:00 to 12:00 tomorrow.
        assertEquals(Arrays.asList(at(tomorrow, 10, 0), at(tomorrow, 12, 0)), Arrays.asList(
                children(planId).get(1).get("startDate"), children(planId).get(1).get("endDate")));
        // Two jobs a day with two checks each gives four checks per day.
        assertEquals(days * 4, backend.store.table("planChecks").where(p -> true).size());

        clickInRow(run, list, 0, R.id.btn_detail);
        run.expect(PlanManagerDetails.class);
        run.assertText(R.id.text_type, "按天");
        ListView details = list(run, R.id.list_listview, days * 2);
        // The details of a day plan show the shift's start as month-day and time.
        assertEquals("开始：" + DateUtils.formatTime(at(tomorrow, 10, 0), "MM-dd HH:mm"), ((TextView) details.getAdapter()
                .getView(1, null, details).findViewById(R.id.start_time)).getText().toString());
        // Back to the list, to open the edit form of the same row.
        run.click(R.id.button_back);

        // #46: the form shows the plan; saving replaces the shifts, jobs and checks
        list = list(run, R.id.lv_line_schedule, 1);
        clickInRow(run, list, 0, R.id.btn_edit);
        run.expect(PlanManagerAdd.class);
        // The form is refilled from the saved plan: type, start time and patrol count.
        run.assertText(R.id.type_text, "按天");
        run.assertText(R.id.start_time_text, "08:00");
        run.assertText(R.id.plan_num_input, "2");
        run.type(R.id.interval_input, "3");
        // Saving the edit is expected to rebuild the shifts, jobs and checks from the new
        // interval.
        run.click(R.id.save_button);
        run.expectToast("修改成功");
        run.expect(PlanManager.class);
        Map<String, Object> plan = plans().get(0);
        // The plan keeps its id, name and count; only the interval changed.
        assertEquals(Arrays.asList(3L, 2L, "隔天巡"), Arrays.asList(plan.get("interval"), plan.get("planNum"), plan.get("name")));
        // Every third day gives offsets 0, 3, up to 27: 29 / 3 + 1 = 10 days.
        days = (30 - 1) / 3 + 1;
        assertEquals(days * 2, jobs(planId).size());
        assertEquals(days * 4, backend.store.table("planChecks").where(p -> true).size());
        // The table holds only the rebuilt jobs. All the old ones started tomorrow or later, so
        // none survive the edit.
        assertEquals(days * 2, backend.store.table("planJobs").where(p -> true).size());
    }

    /** #47, #48: an every-day plan with its time slots (PlanManagerAdd2); editing drops a slot. */
    @Test
    public void addAndEditEveryDayPlan() {
        AppRun run = open(R.id.plan_layout, PlanManager.class);
        // The other popup entry opens the every-day plan form, PlanManagerAdd2.
        add(run, R.id.btnCategory);
        run.expect(PlanManagerAdd2.class);
        run.type(R.id.name_input, "每日巡");
        pickFirst(run, R.id.line_text, PlanManagerAdd2.class);
        // Saving with no slot added is refused.
        run.click(R.id.save_button);
        run.expectToast("请添加巡检时段");
        pickTime(run, R.id.start_time_text, 6, 0);
        pickTime(run, R.id.end_time_text, 7, 0);
        run.click(R.id.add_time_button);
        // A slot from 22:00 to 02:00 crosses midnight; its jobs end on the next day.
        pickTime(run, R.id.start_time_text, 22, 0);
        pickTime(run, R.id.end_time_text, 2, 0);
        run.click(R.id.add_time_button);
        run.click(R.id.save_button);
        run.expectToast("添加成功");
        ListView list = list(run, R.id.lv_line_schedule, 1);
        Map<String, Object> plan = plans().get(0);
        // planType 3 is the every-day plan; its slots are kept in planTimes.
        assertEquals(3L, plan.get("planType"));
        assertEquals(2, ((List<?>) plan.get("planTimes")).size());
        List<Map<String, Object>> jobs = jobs(plan.get("id"));
        // Every day of the 31 days from today gets both slots.
        assertEquals(31 * 2, jobs.size());
        LocalDate today = LocalDate.now();
        // Job 1 is today's night slot, ending at 02:00 tomorrow.
        assertEquals(Arrays.asList(at(today, 22, 0), at(today.plusDays(1), 2, 0)),
                Arrays.asList(jobs.get(1).get("startTime"), jobs.get(1).get("endTime")));

        // #48: the edit form lists the slots; one is removed
        clickInRow(run, list, 0, R.id.btn_edit);
        // Back in the slot form, the plan's two slots are rebuilt as rows of time_list_layout.
        run.expect(PlanManagerAdd2.class);
        run.assertText(R.id.name_input, "每日巡");
        LinearLayout slots = run.view(R.id.time_list_layout);
        assertEquals(2, slots.getChildCount());
        assertEquals("22:00 - 02:00", ((TextView) slots.getChildAt(1).findViewById(R.id.time_text)).getText().toString());
        // Removes the 06:00 to 07:00 slot, leaving only the night slot.
        slots.getChildAt(0).findViewById(R.id.delete_button).performClick();
        run.click(R.id.save_button);
        run.expectToast("修改成功");
        run.expect(PlanManager.class);
        assertEquals(1, ((List<?>) plans().get(0).get("planTimes")).size());
        assertEquals(1, children(plan.get("id")).size());
        long now = System.currentTimeMillis();
        // Every job left on the plan belongs to the 22:00 slot.
        for (Map<String, Object> job : jobs(plan.get("id"))) {
            assertEquals(22, Instant.ofEpochMilli((Long) job.get("startTime")).atZone(ZoneId.systemDefault()).getHour());
        }
        // The whole table is the jobs that had started by now plus the plan's current jobs, so
        // jobs of the dropped slot that had not begun are gone.
        assertEquals(backend.store.table("planJobs").where(j -> (Long) j.get("startTime") <= now).size()
                + jobs(plan.get("id")).size(), backend.store.table("planJobs").where(j -> true).size());
    }

    /** #49, #44: delete keeps what already began (an arrived check too) and drops the rest; the list pages to its end. */
    @Test
    public void deletePlanAndPageToTheEnd() {
        // Local midnight today; the plan below spans yesterday to the day after tomorrow.
        long midnight = at(LocalDate.now(), 0, 0);
        // Written straight into the store, not through the screens: every day, one slot from 00:00
        // to 23:59, no error time, no fixed time or order.
        Map<String, Object> plan = backend.store.table("plans").insert(map("customerId", customerId, "parentId", null,
                "name", "全天", "lineId", lineId, "planType", 3L, "startDate", midnight - 86_400_000L,
                "endDate", midnight + 2 * 86_400_000L, "errorTime", 0L, "mon", true, "tue", true, "wed", true,
                "thu", true, "fri", true, "sat", true, "sun", true, "fixedTime", false, "fixedOrder", false,
                "planTimes", List.of(map("startTime", at(LocalDate.of(1970, 1, 1), 0, 0),
                        "endTime", at(LocalDate.of(1970, 1, 1), 23, 59)))));
        // Generates the plan's shifts, jobs and checks into the store directly.
        PlanApi.generate(backend.store, plan, Long.MIN_VALUE);
        // Yesterday, today, tomorrow and the day after: one job per day from the single slot.
        assertEquals(4, jobs(plan.get("id")).size());
        Map<String, Object> arrived = backend.store.table("planChecks").where(p -> true).get(0);
        // Marks one check as arrived, to see that deletion keeps it.
        arrived.put("arriveType", 0);
        // Eleven more plans, twelve in all, so the list needs a second page.
        for (int i = 1; i <= 11; i++) {
            backend.store.table("plans").insert(map("customerId", customerId, "parentId", null, "name", "计划" + i,
                    "lineId", lineId, "planType", 0L, "startDate", midnight, "endDate", midnight));
        }

        AppRun run = open(R.id.plan_layout, PlanManager.class);
        // The first page holds ten rows.
        ListView list = list(run, R.id.lv_line_schedule, 10);
        SmartRefreshLayout refresh = run.view(R.id.refreshLayout);
        refresh.autoLoadMore();
        list(run, R.id.lv_line_schedule, 12);
        // Waits for the load to finish so the next pull starts a fresh request instead of
        // overlapping the running one.
        run.await("load-more done", () -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
        // A third pull finds nothing more and shows the no-more-data toast.
        run.expectToast(run.app.getString(R.string.nomoredata));
        // The row for the plan inserted first comes last, at position 11.
        assertEquals("全天", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.name)).getText().toString());

        clickInRow(run, list, 11, R.id.btn_delete);
        // Confirms the delete in its dialog.
        run.click(R.id.btn_dd_comfirm);
        run.expectToast("删除成功");
        // After deleting, the list reloads from its first page of ten.
        list(run, R.id.lv_line_schedule, 10);
        assertEquals(11, plans().size());
        // All shifts of the deleted plan are gone from the store.
        assertEquals(0, children(plan.get("id")).size());
        List<Map<String, Object>> kept = backend.store.table("planJobs").where(j -> true);
        // Only the jobs of yesterday and today remain; both had started, while tomorrow's and the
        // next day's were dropped.
        assertEquals(Arrays.asList(midnight - 86_400_000L, midnight), Arrays.asList(kept.get(0).get("startTime"),
                kept.get(1).get("startTime")));
        assertEquals(2, kept.size());
        // The two kept jobs keep two checks each, four in all, the arrived one among them.
        assertEquals(4, backend.store.table("planChecks").where(p -> true).size());
        assertTrue(backend.store.table("planChecks").where(p -> true).contains(arrived));
    }

    /** #78-#80: report e-mails through the screens; the form checks the address. */
    @Test
    public void reportEmails() {
        AppRun run = open(R.id.email_layout, EmailManager.class);
        run.click(R.id.btn_add);
        run.expect(EmailManagerAdd.class);
        // An address with no dot in the domain part; saving is refused with a format toast.
        run.type(R.id.nameInput, "ops@example");
        pickFirst(run, R.id.departmentView, EmailManagerAdd.class);
        run.click(R.id.editmapSaveButton);
        run.expectToast("邮箱格式不正确");
        // The corrected address is accepted on the next save.
        run.type(R.id.nameInput, "ops@example.online");
        pickTime(run, R.id.startTimeView, 8, 0);
        pickTime(run, R.id.endTimeView, 20, 30);
        // Entry 9 of the 24 send hours shows as 09:00 in the list.
        choose(run, R.id.sendHourView, 9, 24);
        run.click(R.id.editmapSaveButton);
        run.expectToast("添加成功");
        run.expect(EmailManager.class);
        ListView list = list(run, R.id.listView, 1);
        View row = list.getAdapter().getView(0, null, list);
        List<String> texts = new ArrayList<>();
        for (int id : new int[]{R.id.email, R.id.department, R.id.state, R.id.start_time, R.id.end_time, R.id.send_time}) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        // Order of the fields read above: address, department, state, start, end and send time.
        assertEquals(Arrays.asList("ops@example.online", "示例物业", "待激活", "08:00", "20:30", "09:00"), texts);

        clickInRow(run, list, 0, R.id.action);
        // The row's action button opens a confirm dialog; confirming deletes the entry.
        run.click(R.id.btn_confirm);
        run.expectToast("删除成功");
        list(run, R.id.listView, 0);
        // The deletion reaches the store; no report e-mail rows remain.
        assertTrue(backend.store.table("planEmails").where(p -> true).isEmpty());
    }

    /** The plan tile needs 230000 (and adding 231000, editing 233000, deleting 232000); the e-mail tile 430000. */
    @Test
    public void permissions() {
        // A role granting only the privilege ids listed; the user below gets only this role.
        Long roleId = (Long) backend.store.table("roles").insert(map("customerId", customerId, "name", "查看",
                "description", "", "privilegeIds", List.of("200000", "230000"))).get("id");
        // A user who is not a super admin. The device id is registered among the user's IMEIs so
        // the login on this device is let through.
        backend.store.table("users").insert(map("customerId", customerId, "username", "13900000000", "nickname", "王五",
                "password", Backend.passwordForm(AppRun.PASSWORD), "areaId", areaId, "superAdmin", false,
                "firstLogin", false, "roleIds", new ArrayList<>(List.of(roleId)), "imeis", new ArrayList<>(List.of(AppRun.DEVICE_ID))));
        // A plan to list, so that the row buttons can be checked.
        backend.store.table("plans").insert(map("customerId", customerId, "parentId", null, "name", "计划",
                "lineId", lineId, "planType", 0L, "startDate", 0L, "endDate", 0L));
        AppRun run = AppRun.start(backend);
        run.login("13900000000", AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(R.id.email_layout);
        // The e-mail tile is refused with the insufficient-authority toast, and the screen stays
        // on the tab.
        run.expectToast(run.app.getString(R.string.authorityInsufficient));
        run.click(R.id.plan_layout);
        run.expect(PlanManager.class);
        // The add button is hidden but keeps its space (INVISIBLE, not GONE).
        assertEquals(View.INVISIBLE, run.view(R.id.addButton).getVisibility());
        ListView list = list(run, R.id.lv_line_schedule, 1);
        View row = list.getAdapter().getView(0, null, list);
        // Edit and delete are hidden in each row; details stay visible.
        assertEquals(Arrays.asList(View.INVISIBLE, View.INVISIBLE, View.VISIBLE), Arrays.asList(
                row.findViewById(R.id.btn_edit).getVisibility(), row.findViewById(R.id.btn_delete).getVisibility(),
                row.findViewById(R.id.btn_detail).getVisibility()));
    }
}
