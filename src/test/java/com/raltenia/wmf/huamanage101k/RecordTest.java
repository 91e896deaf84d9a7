/*
 * Drives the records tab's screens under Robolectric against an in-process Backend, and feeds them
 * as a patrol device does, by posting JSON to the device upload endpoint over HTTP. startBackend
 * seeds a sub-area with one checkpoint, a second checkpoint in the admin's own area, a patrolman,
 * a line in the sub-area, and a device assigned to that line. today holds local midnight of the
 * current date. shift writes a job and its checks straight into the store to set up planned
 * windows; upload then posts reads, alarms, hazards, falls and tests. Assertions read the maps
 * that insert returned after uploads, relying on the store updating those maps in place.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.raltenia.wmf.utils.DateUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import backend.Backend;
import backend.DeviceApi;
import backend.Store;

/** Records and statistics: #98-#119, the records the devices upload, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * One second in milliseconds; every time below is today plus a count of S.
     */
    private static final long S = 1000;
    private Backend backend;
    private Map<String, Object> admin;
    /**
     * The admin's customer id; insert stamps it on every seeded row.
     */
    private long customer;
    /**
     * Local midnight of today in milliseconds, obtained by formatting today's date and parsing it
     * back.
     */
    private long today;
    private Map<String, Object> east, gate, north, li, line, device;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        // Cleared before any login, on the admin's user map.
        admin.put("firstLogin", false);
        customer = (Long) admin.get("customerId");
        today = DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"), "yyyy-MM-dd");
        // A sub-area under the admin's area; only gate and the line lie in it, so a query by this
        // area leaves north out.
        east = insert("areas", "parentId", admin.get("areaId"), "name", "东区", "description", "");
        gate = insert("checkpoints", "name", "东门", "areaId", east.get("id"), "card", "C001", "remark", "", "orderNum", 1);
        // north is in the admin's own area, not in east, and has card C002.
        north = insert("checkpoints", "name", "北门", "areaId", admin.get("areaId"), "card", "C002", "remark", "", "orderNum", 2);
        // The patrolman's card P001; a read of it tells the backend who carries the device.
        li = insert("patrolmen", "name", "李巡", "areaId", admin.get("areaId"), "card", "P001", "remark", "");
        line = insert("lines", "name", "夜巡线", "areaId", east.get("id"), "remark", "");
        // Device code 12345678, the code upload sends by default. Adding the line to lineIds puts
        // the device on that line, which the check matching in readsResolvePlanChecks relies on.
        device = DeviceApi.newDevice(backend.store, customer, "12345678", "一号巡检器", (Long) admin.get("areaId"));
        ((List<Long>) device.get("lineIds")).add((Long) line.get("id"));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Map<String, Object> insert(String table, Object... pairs) {
        // Builds the row from key-value pairs and adds customerId, so callers never pass it.
        Map<String, Object> row = Store.map(pairs);
        row.put("customerId", customer);
        return backend.store.table(table).insert(row);
    }

    /** A shift of the line and one check per checkpoint; fixed windows [start + 20 s, start + 40 s] when asked. */
    @SafeVarargs
    private List<Map<String, Object>> shift(long start, long end, boolean fixed, Map<String, Object>... checkpoints) {
        // planId 1 is fixed. No plans row is written, since the records screens are checked only
        // through jobs and checks.
        Map<String, Object> job = insert("planJobs", "planId", 1L, "lineId", line.get("id"), "startTime", start, "endTime", end);
        List<Map<String, Object>> checks = new ArrayList<>();
        for (Map<String, Object> checkpoint : checkpoints) {
            // Each check copies its checkpoint's area and order and starts unresolved (arriveType
            // -1, no arrival). For start 0 the fixed window is 20 s to 40 s, used only when fixed
            // is true.
            checks.add(insert("planChecks", "jobId", job.get("id"), "planId", 1L, "lineId", line.get("id"),
                    "checkpointId", checkpoint.get("id"), "patrolmanId", li.get("id"), "areaId", checkpoint.get("areaId"),
                    "orderNum", checkpoint.get("orderNum"), "startTime", start, "endTime", end, "arriveTime", null,
                    "arriveType", -1, "fixedTime", fixed, "fixedStartTime", start + 20 * S, "fixedEndTime", start + 40 * S));
        }
        return checks;
    }

    /** What the patrol device sends: POST /device/upload. */
    private void upload(String type, Object... pairs) throws Exception {
        Map<String, Object> body = Store.map(pairs);
        body.put("type", type);
        // putIfAbsent lets a caller name another device; by default the seeded device sends.
        body.putIfAbsent("deviceCode", "12345678");
        // Posts to the backend's port on the loopback address, the same endpoint a device uses.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + backend.port() + "/api/v1/device/upload"))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(body)))
                .build();
        String reply = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        // The reply must report code 200; the reply itself is the failure message otherwise.
        assertTrue(reply, reply.contains("\"code\":200"));
    }

    /** Logged in, tab 3 (records), the card opened. */
    private AppRun records(int card) {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        // The third tab holds the records cards.
        run.click(R.id.third_tab);
        run.click(card);
        return run;
    }

    private ListView list(AppRun run, int id) {
        return run.view(id);
    }

    private void awaitRows(AppRun run, int listId, int rows) {
        // The list is looked up again on each poll, so the wait follows the screen currently
        // showing.
        run.await(rows + " rows", () -> list(run, listId).getAdapter().getCount() == rows);
    }

    private View row(AppRun run, int listId, int row) {
        ListView list = list(run, listId);
        // A fresh row view from the adapter, with no recycled view, so its texts reflect the
        // current data.
        return list.getAdapter().getView(row, null, list);
    }

    private String cell(AppRun run, int listId, int row, int textId) {
        return ((TextView) row(run, listId, row).findViewById(textId)).getText().toString();
    }

    /** Opens DepartmentActivity from a field and picks a department (again while the screen's list is still loading). */
    private void pickDepartment(AppRun run, int field, String name) {
        // Retried by run.await. If the department is not in the picker yet, backText leaves it and
        // false makes the next try reopen it. true ends the wait once the department was clicked.
        run.await("department " + name, () -> {
            run.click(field);
            run.expect(DepartmentActivity.class);
            ListView tree = list(run, R.id.listView);
            for (int i = 0; i < tree.getAdapter().getCount(); i++) {
                if (name.equals(((app.tree.TreeNode) tree.getAdapter().getItem(i)).getTitle())) {
                    tree.performItemClick(null, i, i);
                    return true;
                }
            }
            run.click(R.id.backText);
            return false;
        });
    }

    /** Picks an entry of the drop-down list that is showing. */
    private void pickPopup(AppRun run, int position) {
        // The drop-down the caller just opened is the latest popup; its entries are in the list
        // R.id.list.
        PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
        ListView items = popup.getContentView().findViewById(R.id.list);
        items.performItemClick(null, position, position);
        run.step();
    }

    /** Pulls up for more once the list has settled. */
    private void loadMore(AppRun run, RefreshLayout refresh) {
        // A pull while a load is still running is not issued; the wait for an idle state makes
        // each call start one new page.
        run.await("idle list", () -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
    }

    private String sheet(String name) throws Exception {
        // The export is an xlsx file in the 5IXUN folder on external storage, which is a zip
        // archive. The first worksheet's XML is returned as text for the substring checks.
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(), "5IXUN/" + name))) {
            return new String(zip.getInputStream(zip.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Storage access as the user grants it (the emulated volume registered for Environment.isExternalStorageManager);
     * FileProvider's static cache of roots is emptied, as it holds an earlier test's storage folder.
     */
    private void grantStorage(AppRun run) throws Exception {
        // Registers the storage directory as an external volume before the export tries to write
        // there.
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getPath());
        // Reflection on FileProvider's private static sCache field; it must be cleared before the
        // export builds its file URI.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Both write and manage-storage permissions are granted, so the export proceeds without a
        // permission prompt.
        shadowOf(run.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    /** #98: the device's reads of the day, newest first; the day before on "previous day". */
    @Test
    public void patrolRecordsDayByDay() throws Exception {
        // The patrolman card is read first, so the later checkpoint reads are credited to that
        // patrolman.
        upload("read", "card", "P001", "time", today + S);
        upload("read", "card", "C001", "time", today + 2 * S);
        upload("read", "card", "C002", "time", today + 3 * S);
        // An hour before midnight falls on the previous day and must not appear in today's list.
        upload("read", "card", "C001", "time", today - 3600 * S);
        AppRun run = records(R.id.cv_patrolRecord);
        run.expect(PatrolRecordActivity.class);
        // Only checkpoint reads are listed: C001 and C002, not the patrolman card read.
        awaitRows(run, R.id.lv_device_logs, 2);
        // Row 0 is the newest read, C002 at north.
        assertEquals("巡检点：北门", cell(run, R.id.lv_device_logs, 0, R.id.node_name));
        assertEquals("卡号：C002", cell(run, R.id.lv_device_logs, 0, R.id.line_name));
        assertEquals("巡检人：李巡", cell(run, R.id.lv_device_logs, 0, R.id.name));
        assertEquals("设备：一号巡检器", cell(run, R.id.lv_device_logs, 0, R.id.device));
        // Going back a day shows only the read from before midnight.
        run.click(R.id.tv_prev_day);
        awaitRows(run, R.id.lv_device_logs, 1);
        assertEquals("巡检点：东门", cell(run, R.id.lv_device_logs, 0, R.id.node_name));
        // The next-day control shows once the list is off today.
        assertEquals(View.VISIBLE, run.view(R.id.tv_next_day).getVisibility());
    }

    /** #99, #100: a query by department lists its reads; the export is a spreadsheet of them. */
    @Test
    public void patrolQueryAndExport() throws Exception {
        // One read in east and one in the admin's area; the query by east must keep only the
        // first.
        upload("read", "card", "C001", "time", today + S);
        upload("read", "card", "C002", "time", today + 2 * S);
        AppRun run = records(R.id.cv_patrolRecord);
        run.expect(PatrolRecordActivity.class);
        run.click(R.id.tv_query);
        run.expect(PatrolQueryActivity.class);
        pickDepartment(run, R.id.department, "东区");
        run.expect(PatrolQueryActivity.class);
        run.assertText(R.id.department, "东区");
        run.click(R.id.query);
        run.expect(PatrolDetailsActivity.class);
        awaitRows(run, R.id.listView, 1);
        assertEquals("巡检点：东门", cell(run, R.id.listView, 0, R.id.node_name));
        // Storage is granted just before the export, which writes the file the sheet helper opens.
        grantStorage(run);
        run.click(R.id.exportButton);
        run.click(R.id.confirmButton);
        run.expectToast("导出完成");
        String sheet = sheet("checkpointLog.xlsx");
        // The sheet has the gate's name and card and nothing of north.
        assertTrue(sheet, sheet.contains("东门") && sheet.contains("C001") && !sheet.contains("北门"));
    }

    /** #101, #102: reads counted per checkpoint for the day, and for a query by department. */
    @Test
    public void patrolStatistics() throws Exception {
        // Two reads of C001 and one of C002, so gate tops the counts with 2.
        upload("read", "card", "C001", "time", today + S);
        upload("read", "card", "C001", "time", today + 2 * S);
        upload("read", "card", "C002", "time", today + 3 * S);
        AppRun run = records(R.id.cv_patrolStatistics);
        run.expect(PatrolStatisticsActivity.class);
        awaitRows(run, R.id.patrolStatistics_listView, 2);
        assertEquals("东门", cell(run, R.id.patrolStatistics_listView, 0, R.id.node_name));
        assertEquals("2次", cell(run, R.id.patrolStatistics_listView, 0, R.id.total));
        run.click(R.id.patrolStatistics_query);
        run.expect(PatrolStatisticsQueryActivity.class);
        // The department query narrows the counts to east, where only C001 lies.
        pickDepartment(run, R.id.PatrolStatisticsQueryActivity_Department, "东区");
        run.expect(PatrolStatisticsQueryActivity.class);
        run.click(R.id.PatrolStatisticsQueryActivity_query);
        run.expect(PatrolStatisticsDetailsActivity.class);
        awaitRows(run, R.id.patrolStatisticsDetails_listView, 1);
        assertEquals("卡号：C001", cell(run, R.id.patrolStatisticsDetails_listView, 0, R.id.node_card));
        assertEquals("2次", cell(run, R.id.patrolStatisticsDetails_listView, 0, R.id.total));
    }

    /** #103, #106: the day's checks by state; an overdue one revoked with a reason (required). */
    @Test
    public void assessmentRecordsAndRevoke() throws Exception {
        // A non-fixed shift from midnight to a minute later, with one check at gate and one at
        // north.
        List<Map<String, Object>> checks = shift(today, today + 60 * S, false, gate, north);
        // The read at 10 s resolves the gate check within the shift; north is never read, so it
        // shows as overdue.
        upload("read", "card", "C001", "time", today + 10 * S);
        AppRun run = records(R.id.cv_assessmentRecord);
        run.expect(AssessmentRecordActivity.class);
        awaitRows(run, R.id.recordList, 2);
        assertEquals("正常", cell(run, R.id.recordList, 0, R.id.tv_state));
        assertEquals("逾期", cell(run, R.id.recordList, 1, R.id.tv_state));
        assertEquals("夜巡线", cell(run, R.id.recordList, 1, R.id.tv_line));
        // After this filter one row is left, the north check, which the long press below targets.
        run.click(R.id.checkNormal);
        awaitRows(run, R.id.recordList, 1);
        ListView list = list(run, R.id.recordList);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Confirming with no reason is refused with a toast.
        run.click(R.id.btnOk);
        run.expectToast("请输入撤销的原因");
        run.type(R.id.editReason, "设备故障");
        run.click(R.id.btnOk);
        run.expectToast("撤销完成");
        run.await("revoked row", () -> list(run, R.id.recordList).getAdapter().getCount() == 1
                && "漏检".equals(cell(run, R.id.recordList, 0, R.id.tv_state)));
        // The revoked check gets arriveType 4 and keeps the reason, and the list shows it as
        // missed.
        assertEquals(4, checks.get(1).get("arriveType"));
        assertEquals("设备故障", checks.get(1).get("cancelReason"));
        // The revoke is logged for the customer, naming the checkpoint and the reason.
        assertEquals("撤销考核：北门（设备故障）", backend.store.table("optLogs").of(customer).get(0).get("optContent"));
    }

    /** #104, #105: a query by department lists its checks; the export is a spreadsheet of them. */
    @Test
    public void assessmentQueryAndExport() throws Exception {
        shift(today, today + 60 * S, false, gate, north);
        upload("read", "card", "C001", "time", today + 10 * S);
        AppRun run = records(R.id.cv_assessmentRecord);
        run.expect(AssessmentRecordActivity.class);
        run.click(R.id.tvQuery);
        run.expect(AssessmentQueryActivity.class);
        // Querying by east keeps only the gate check, resolved as normal.
        pickDepartment(run, R.id.areaText, "东区");
        run.expect(AssessmentQueryActivity.class);
        run.click(R.id.queryBtn);
        run.expect(AssessmentDetailsActivity.class);
        awaitRows(run, R.id.assessment_details_list, 1);
        assertEquals("东门", cell(run, R.id.assessment_details_list, 0, R.id.tv_node));
        assertEquals("正常", cell(run, R.id.assessment_details_list, 0, R.id.tv_state));
        grantStorage(run);
        run.click(R.id.assessment_details_export);
        run.click(R.id.dialog_ok);
        run.expectToast("导出完成");
        // The export lists the east check only.
        String sheet = sheet("planCheck.xlsx");
        assertTrue(sheet, sheet.contains("东门") && sheet.contains("正常") && !sheet.contains("北门"));
    }

    /** #107, #108: counts per line for the day with a drill-down; counts per patrolman for a query. */
    @Test
    public void assessmentStatistics() throws Exception {
        shift(today, today + 60 * S, false, gate, north);
        upload("read", "card", "C001", "time", today + 10 * S);
        AppRun run = records(R.id.cv_assessmentStatistics);
        run.expect(AssessmentStatisticsActivity.class);
        awaitRows(run, R.id.listView, 1);
        assertEquals("夜巡线", cell(run, R.id.listView, 0, R.id.tv_name));
        // For the line, one arrived check (gate) and one not arrived (north).
        assertEquals("1", cell(run, R.id.listView, 0, R.id.tv_line_arrive_count));
        assertEquals("1", cell(run, R.id.listView, 0, R.id.tv_line_not_arrive_count));
        // The row's layout_user drills down to the line's checks that were not arrived, here only
        // north.
        row(run, R.id.listView, 0).findViewById(R.id.layout_user).performClick();
        run.expect(AssessmentDetailsActivity.class);
        awaitRows(run, R.id.assessment_details_list, 1);
        assertEquals("北门", cell(run, R.id.assessment_details_list, 0, R.id.tv_node));
        run.click(R.id.assessment_details_back);
        run.expect(AssessmentStatisticsActivity.class);
        run.click(R.id.queryButton);
        run.expect(AssessmentStatisticsQueryActivity.class);
        run.click(R.id.typeText);
        // Entry 1 of the type drop-down switches the statistics to per patrolman.
        pickPopup(run, 1);
        run.assertText(R.id.typeText, "按人员");
        run.click(R.id.queryButton);
        run.expect(AssessmentStatisticsDetailsActivity.class);
        awaitRows(run, R.id.lv_patrolStatDetails, 1);
        assertEquals("人员:", cell(run, R.id.lv_patrolStatDetails, 0, R.id.tv_label));
        assertEquals("李巡", cell(run, R.id.lv_patrolStatDetails, 0, R.id.tv_name));
        // Counts for the patrolman, one arrived check.
        assertEquals("1", cell(run, R.id.lv_patrolStatDetails, 0, R.id.tv_line_arrive_count));
    }

    /** #109: the day's shifts with their counts, by department; a shift opens its checks. */
    @Test
    public void taskShifts() throws Exception {
        shift(today, today + 60 * S, false, gate, north);
        // A second line in the admin's area whose job has no checks; it is listed for the day but
        // dropped by the east filter.
        Map<String, Object> dayLine = insert("lines", "name", "白班线", "areaId", admin.get("areaId"), "remark", "");
        insert("planJobs", "planId", 2L, "lineId", dayLine.get("id"), "startTime", today + 120 * S, "endTime", today + 180 * S);
        upload("read", "card", "C001", "time", today + 10 * S);
        AppRun run = records(R.id.cv_taskShifts);
        run.expect(TaskShiftsActivity.class);
        awaitRows(run, R.id.lv_report, 2);
        // Row 0 is the night line in east: two checks, one read and one missed.
        assertEquals("夜巡线", cell(run, R.id.lv_report, 0, R.id.linename));
        assertEquals("东区", cell(run, R.id.lv_report, 0, R.id.area_name));
        assertEquals("2", cell(run, R.id.lv_report, 0, R.id.total));
        assertEquals("1", cell(run, R.id.lv_report, 0, R.id.checkCount));
        assertEquals("1", cell(run, R.id.lv_report, 0, R.id.miss));
        // Clicking a shift opens its checks in the assessment details screen.
        list(run, R.id.lv_report).performItemClick(null, 0, 0);
        run.expect(AssessmentDetailsActivity.class);
        awaitRows(run, R.id.assessment_details_list, 2);
        run.click(R.id.assessment_details_back);
        // Filtering by east leaves only the night line.
        pickDepartment(run, R.id.tv_area, "东区");
        run.expect(TaskShiftsActivity.class);
        awaitRows(run, R.id.lv_report, 1);
        assertEquals("夜巡线", cell(run, R.id.lv_report, 0, R.id.linename));
    }

    /** #110-#112: a device's alarm listed, handled with a remark, its details, the state filter. */
    @Test
    public void alarms() throws Exception {
        // The patrolman read comes first, so the alarm is credited to him and shows his name in
        // the details.
        upload("read", "card", "P001", "time", today + S);
        upload("alarm", "station", "3号楼", "time", today + 2 * S);
        AppRun run = records(R.id.cv_warningRecord);
        run.expect(WarningRecordActivity.class);
        awaitRows(run, R.id.lv_event, 1);
        assertEquals("12345678", cell(run, R.id.lv_event, 0, R.id.tv_number));
        assertEquals("未处理", cell(run, R.id.lv_event, 0, R.id.tv_state));
        // The row's btn_task_delete button opens the handling form, where the remark is typed.
        row(run, R.id.lv_event, 0).findViewById(R.id.btn_task_delete).performClick();
        run.type(R.id.et_remark, "已派人查看");
        run.click(R.id.btn_confirm);
        // Handling succeeds; the list then shows the alarm as handled.
        run.expectToast("处理完成");
        run.await("handled", () -> list(run, R.id.lv_event).getAdapter().getCount() == 1
                && "已处理".equals(cell(run, R.id.lv_event, 0, R.id.tv_state)));
        // The row's btn_confirm button opens the alarm's details.
        row(run, R.id.lv_event, 0).findViewById(R.id.btn_confirm).performClick();
        run.expect(WarningRecordDetails.class);
        run.assertText(R.id.patrolmanName, "李巡");
        // The handler shown is the admin who handled the alarm.
        run.assertText(R.id.lookUserName, "张三");
        run.assertText(R.id.remark, "已派人查看");
        run.click(R.id.back);
        run.expect(WarningRecordActivity.class);
        run.click(R.id.lookFilter);
        // Entry 2 of the state filter leaves the list empty, so it excludes the handled alarm.
        pickPopup(run, 2);
        awaitRows(run, R.id.lv_event, 0);
    }

    /** #113-#116: a hazard report with its picture, processed, then deleted. */
    @Test
    public void dangers() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG built in memory and sent Base64-encoded, as a device sends a picture.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        upload("danger", "mediaType", 0, "contentType", "image/png", "file", Base64.getEncoder().encodeToString(png.toByteArray()),
                "time", today + S);
        AppRun run = records(R.id.cv_abnormalRecord);
        run.expect(AbnormalRecordActivity.class);
        awaitRows(run, R.id.list, 1);
        // mediaType 0 is listed as a picture.
        assertEquals("图片", cell(run, R.id.list, 0, R.id.tv_type));
        assertEquals("未处理", cell(run, R.id.list, 0, R.id.tv_state));
        list(run, R.id.list).performItemClick(null, 0, 0);
        run.expect(AbnormalRecordDetails.class);
        // Waits until the preview holds a bitmap that is 8 wide, the uploaded picture decoded.
        run.await("picture", () -> ((ImageView) run.view(R.id.previewImage)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) run.view(R.id.previewImage)).getDrawable()).getBitmap().getWidth() == 8);
        run.click(R.id.processButton);
        run.type(R.id.contentView, "已整改");
        run.click(R.id.confirmButton);
        run.expectToast("处理完成");
        // After processing, the details screen closes and the list is refreshed by hand to pick up
        // the new state.
        run.expect(AbnormalRecordActivity.class);
        ((RefreshLayout) run.view(R.id.refresh_layout)).autoRefresh();
        run.await("processed", () -> list(run, R.id.list).getAdapter().getCount() == 1
                && "已处理".equals(cell(run, R.id.list, 0, R.id.tv_state)));
        list(run, R.id.list).performItemClick(null, 0, 0);
        run.expect(AbnormalRecordDetails.class);
        run.assertText(R.id.nicknameView, "张三");
        run.assertText(R.id.remarkView, "已整改");
        // A processed report hides the process button (GONE).
        assertEquals(View.GONE, run.view(R.id.processButton).getVisibility());
        run.click(R.id.deleteButton);
        run.click(R.id.confirmButton);
        run.expectToast("删除成功");
        run.expect(AbnormalRecordActivity.class);
        // Deleting removes both the report and its stored file.
        assertTrue(backend.store.table("dangers").of(customer).isEmpty());
        assertTrue(backend.store.table("files").of(customer).isEmpty());
    }

    /** #117: what the other areas logged, by time and operator. */
    @Test
    public void operationLog() {
        // The admin's own entry, another user's entry today, and one a second before midnight.
        insert("optLogs", "userId", admin.get("id"), "userName", "张三", "optContent", "修改名称", "createTime", today + S);
        insert("optLogs", "userId", 99L, "userName", "王五", "optContent", "添加线路：夜巡线", "createTime", today + 2 * S);
        insert("optLogs", "userId", 99L, "userName", "王五", "optContent", "删除线路：旧线", "createTime", today - S);
        AppRun run = records(R.id.cv_operateLog);
        run.expect(OperateLogActivity.class);
        // Only today's two entries are listed.
        awaitRows(run, R.id.lv_comm, 2);
        run.click(R.id.tv_search);
        // Searching by the operator name leaves only that user's entry for today.
        run.type(R.id.dialog_et_id, "王五");
        run.click(R.id.dialog_bt_save);
        run.await("王五's entry", () -> list(run, R.id.lv_comm).getAdapter().getCount() == 1
                && "添加线路：夜巡线".equals(cell(run, R.id.lv_comm, 0, R.id.content)));
    }

    /** #118, #119: the device's falls and tests. */
    @Test
    public void fallsAndTests() throws Exception {
        // A fall and a card test, each its own record type.
        upload("fall", "time", today + S);
        upload("test", "card", "C001", "testType", "读卡测试", "time", today + 2 * S);
        AppRun run = records(R.id.cv_fallRecord);
        run.expect(FallRecordActivity.class);
        awaitRows(run, R.id.lv_event, 1);
        assertEquals("一号巡检器", cell(run, R.id.lv_event, 0, R.id.device_name));
        assertEquals("12345678", cell(run, R.id.lv_event, 0, R.id.device_number));
        run.click(R.id.back);
        // Back returns to the main screen, where the test card is opened next.
        run.expect(MainActivity.class);
        run.click(R.id.cv_testRecord);
        run.expect(TestRecordActivity.class);
        awaitRows(run, R.id.lv_device_logs, 1);
        assertEquals("C001", cell(run, R.id.lv_device_logs, 0, R.id.tv_node_number));
        assertEquals("读卡测试", cell(run, R.id.lv_device_logs, 0, R.id.tv_type));
    }

    /**
     * Reads resolve the open check of their checkpoint in its window: by the fixed window early, on time, late; a check
     * of a line the device is not on counts only for its own patrolman (set by his card); none read in time is missed.
     */
    @Test
    public void readsResolvePlanChecks() throws Exception {
        // Four fixed shifts at gate, one minute each, with windows from 20 s to 40 s after their
        // start.
        Map<String, Object> early = shift(today, today + 60 * S, true, gate).get(0);
        Map<String, Object> onTime = shift(today + 60 * S, today + 120 * S, true, gate).get(0);
        Map<String, Object> late = shift(today + 120 * S, today + 180 * S, true, gate).get(0);
        Map<String, Object> missed = shift(today + 180 * S, today + 240 * S, true, gate).get(0);
        // A line the device is not assigned to.
        Map<String, Object> otherLine = insert("lines", "name", "白班线", "areaId", east.get("id"), "remark", "");
        // A copy of the early check moved to the other line and given patrolman 77, so it belongs
        // to neither the device's line nor its patrolman.
        Map<String, Object> theirs = new java.util.LinkedHashMap<>(early);
        theirs.putAll(Store.map("lineId", otherLine.get("id"), "patrolmanId", 77L));
        theirs = backend.store.table("planChecks").insert(theirs);
        // A copy on the other line that keeps the seeded patrolman; the device's read counts for
        // it through him.
        Map<String, Object> his = new java.util.LinkedHashMap<>(early);
        his.put("lineId", otherLine.get("id"));
        his = backend.store.table("planChecks").insert(his);
        // The card read at 5 s sets the device's patrolman; it is not a checkpoint log.
        upload("read", "card", "P001", "time", today + 5 * S);
        // 10 s lies in the early shift but before its window of 20 s to 40 s, so it counts as
        // early.
        upload("read", "card", "C001", "time", today + 10 * S);
        // 90 s lies in the second shift's window of 80 s to 100 s, so it counts as on time.
        upload("read", "card", "C001", "time", today + 90 * S);
        // 170 s lies in the third shift after its window of 140 s to 160 s, so it counts as late.
        upload("read", "card", "C001", "time", today + 170 * S);
        // 250 s comes after the fourth shift ended at 240 s, so that check stays unresolved.
        upload("read", "card", "C001", "time", today + 250 * S);
        assertEquals(li.get("id"), device.get("patrolmanId"));
        // The four C001 reads are logged; the patrolman card read is not.
        assertEquals(4, backend.store.table("checkpointLogs").of(customer).size());
        assertEquals(1, early.get("arriveType"));
        assertEquals(today + 10 * S, early.get("arriveTime"));
        assertEquals(0, onTime.get("arriveType"));
        assertEquals(2, late.get("arriveType"));
        assertEquals(-1, missed.get("arriveType"));
        // The copy owned by patrolman 77 stays unresolved; the copy of the seeded patrolman counts
        // as early.
        assertEquals(-1, theirs.get("arriveType"));
        assertEquals(1, his.get("arriveType"));
        AppRun run = records(R.id.cv_assessmentRecord);
        run.expect(AssessmentRecordActivity.class);
        awaitRows(run, R.id.recordList, 6);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            states.add(cell(run, R.id.recordList, i, R.id.tv_state));
        }
        // Six checks: four shifts plus two copies, with the two unresolved ones, missed and
        // theirs, shown as overdue.
        assertEquals(List.of("早到", "逾期", "早到", "正常", "迟到", "逾期"), states);
    }

    /** #106: only overdue checks can be revoked: no dialog for one in progress; one that a late upload resolved is refused. */
    @Test
    public void revokeOnlyOverdue() throws Exception {
        Map<String, Object> overdue = shift(today, today + 60 * S, false, gate).get(0);
        // A shift running until a millisecond before the next midnight, which is still in
        // progress.
        shift(today + 60 * S, today + 24 * 3600 * S - 1, false, north);
        AppRun run = records(R.id.cv_assessmentRecord);
        run.expect(AssessmentRecordActivity.class);
        awaitRows(run, R.id.recordList, 2);
        assertEquals("进行中", cell(run, R.id.recordList, 1, R.id.tv_state));
        ListView list = list(run, R.id.recordList);
        Dialog before = ShadowDialog.getLatestDialog();
        // A long press on the in-progress row opens no dialog: the latest dialog is unchanged.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        run.step();
        assertEquals(before, ShadowDialog.getLatestDialog());
        // A read at 30 s, sent after the list loaded, resolves the overdue check on the server
        // only.
        upload("read", "card", "C001", "time", today + 30 * S);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        run.type(R.id.editReason, "设备故障");
        run.click(R.id.btnOk);
        // The revoke of the now resolved check is refused with the server error toast.
        run.expectToast(run.app.getString(R.string.server_error));
        // The check stays resolved and gets no reason.
        assertEquals(0, overdue.get("arriveType"));
        assertNull(overdue.get("cancelReason"));
    }

    /** Paging: ten rows a page until the last, then the end-of-list notice. */
    @Test
    public void pagingToTheEnd() {
        // Twenty-three reads a second apart; with no patrolman, they only fill pages.
        for (int i = 0; i < 23; i++) {
            insert("checkpointLogs", "checkpointId", gate.get("id"), "deviceId", device.get("id"), "patrolmanId", null,
                    "areaId", east.get("id"), "createTime", today + i * S);
        }
        AppRun run = records(R.id.cv_patrolRecord);
        run.expect(PatrolRecordActivity.class);
        awaitRows(run, R.id.lv_device_logs, 10);
        RefreshLayout refresh = run.view(R.id.swl_refresh);
        // Pages grow from 10 to 20 to 23; the next pull shows the no-more toast.
        loadMore(run, refresh);
        awaitRows(run, R.id.lv_device_logs, 20);
        loadMore(run, refresh);
        awaitRows(run, R.id.lv_device_logs, 23);
        loadMore(run, refresh);
        run.expectToast(run.app.getString(R.string.no_more));
        assertEquals(23, list(run, R.id.lv_device_logs).getAdapter().getCount());
    }

    /** The query screens refuse a start after the end and a range over 90 days. */
    @Test
    public void queryRangeChecks() {
        AppRun run = records(R.id.cv_patrolRecord);
        run.expect(PatrolRecordActivity.class);
        run.click(R.id.tv_query);
        run.expect(PatrolQueryActivity.class);
        // The end date the screen fills in; the start is typed relative to it.
        String end = run.text(R.id.patrolEndDate);
        // A start one day after the end is refused.
        run.type(R.id.patrolStartDate, DateUtils.addDays(end, 1));
        run.click(R.id.query);
        run.expectToast("开始时间不能大于结束时间");
        // A start 90 days before the end covers 91 days inclusive and is refused.
        run.type(R.id.patrolStartDate, DateUtils.addDays(end, -90));
        run.click(R.id.query);
        run.expectToast("查询范围不能大于90天");
        // A start 89 days before the end covers exactly 90 days and is accepted.
        run.type(R.id.patrolStartDate, DateUtils.addDays(end, -89));
        run.click(R.id.query);
        run.expect(PatrolDetailsActivity.class);
    }

    /**
     * A delete of a report that another admin removed meanwhile is refused and the screen stays; an admin without the
     * delete and process codes sees neither button, and without 310000 gets no patrol records.
     */
    @Test
    public void refusedDeleteAndPermissions() throws Exception {
        // A one-byte file with no content type is enough for a report.
        upload("danger", "mediaType", 0, "file", Base64.getEncoder().encodeToString(new byte[]{1}), "time", today + S);
        AppRun run = records(R.id.cv_abnormalRecord);
        run.expect(AbnormalRecordActivity.class);
        awaitRows(run, R.id.list, 1);
        list(run, R.id.list).performItemClick(null, 0, 0);
        run.expect(AbnormalRecordDetails.class);
        // The report is removed from the store while its details are open.
        backend.store.table("dangers").removeWhere(d -> true);
        run.click(R.id.deleteButton);
        run.click(R.id.confirmButton);
        run.expectToast(run.app.getString(R.string.error));
        // The delete fails with the error toast and the details screen stays.
        run.expect(AbnormalRecordDetails.class);

        // A role with only the two privilege ids listed; the user below gets only it.
        Map<String, Object> role = insert("roles", "name", "查看", "description", "", "privilegeIds", List.of("300000", "3160000"));
        insert("users", "username", "13900000000", "nickname", "赵六", "password", Backend.passwordForm("654321"),
                "areaId", admin.get("areaId"), "superAdmin", false, "firstLogin", false, "roleIds", List.of(role.get("id")),
                "imeis", new ArrayList<>(List.of(AppRun.DEVICE_ID)));
        // A second report for the new user to see, as the first one is gone.
        upload("danger", "mediaType", 0, "file", Base64.getEncoder().encodeToString(new byte[]{1}), "time", today + S);
        // Sessions are revoked before the second login.
        backend.revokeSessions();
        run = AppRun.start(backend);
        run.login("13900000000", "654321");
        run.click(R.id.third_tab);
        run.click(R.id.cv_patrolRecord);
        // Patrol records are refused with the insufficient-authority toast.
        run.expectToast(run.app.getString(R.string.authorityInsufficient));
        run.click(R.id.cv_abnormalRecord);
        run.expect(AbnormalRecordActivity.class);
        awaitRows(run, R.id.list, 1);
        list(run, R.id.list).performItemClick(null, 0, 0);
        run.expect(AbnormalRecordDetails.class);
        // Delete and process are hidden but keep their space (INVISIBLE).
        assertEquals(View.INVISIBLE, run.view(R.id.deleteButton).getVisibility());
        assertEquals(View.INVISIBLE, run.view(R.id.processButton).getVisibility());
    }
}
