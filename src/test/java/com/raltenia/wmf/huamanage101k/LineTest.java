/*
 * Robolectric tests that drive the line and checkpoint management screens against an in-process
 * Backend and check both what the screens show and what ends up in its store. Each test first
 * seeds rows straight into backend.store through the area, checkpoint, line, device and planCheck
 * helpers. It then logs in through AppRun, opens a tile on the second tab and works list rows,
 * dialogs and tree pickers. The screen helpers read the shared `run` field, so they only work
 * after open() or a test has started the app. Waiting helpers poll through run.await until adapter
 * counts settle and no ProgressDialog is showing, so assertions never read a list that is still
 * loading.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.DeviceApi;
import backend.Store;

/** Lines and checkpoints: #29-#43, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LineTest {
    /**
     * Recreated before every test and stopped after it, so store rows seeded or written in one
     * test never reach another.
     */
    private Backend backend;
    /**
     * The admin account AppRun logs in with; its customerId scopes every seeded row and its areaId
     * is the parent of each seeded area.
     */
    private Map<String, Object> admin;
    /**
     * Stays null until open() or a test calls AppRun.start, and every screen helper below
     * dereferences it.
     */
    private AppRun run;
    /**
     * Department that most seeded checkpoints, lines and all devices belong to, created fresh for
     * each test.
     */
    private Long east;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        // The admin must be read before the first area is created, because area() copies the
        // admin's customerId and areaId into the row.
        admin = AppRun.admin(backend);
        east = area("东区");
    }

    @After
    public void stopBackend() {
        // Runs even when a test fails, so the backend from a failed test does not linger into the
        // next one.
        backend.stop();
    }

    // ---- store preconditions ----

    private Long area(String name) {
        // Writes the row directly, bypassing the app, under the admin's area as parent, and
        // returns the id the store assigned; that parent link is why the department picker can
        // list the new area by name.
        return (Long) backend.store.table("areas").insert(Store.map("customerId", admin.get("customerId"),
                "parentId", admin.get("areaId"), "name", name, "description", "")).get("id");
    }

    /**
     * Numbers checkpoints in creation order within the customer, so listCheckpoints can expect a
     * number of 1 for the first one.
     */
    private Long checkpoint(String name, String card, Long areaId) {
        // Counts existing rows before inserting, so with two checkpoints already stored the next
        // one gets orderNum 3.
        int orderNum = backend.store.table("checkpoints").of((Long) admin.get("customerId")).size() + 1;
        return (Long) backend.store.table("checkpoints").insert(Store.map("customerId", admin.get("customerId"),
                "name", name, "areaId", areaId, "card", card, "remark", "", "orderNum", orderNum)).get("id");
    }

    /**
     * Inserts the line and then one node per checkpoint id, numbered in argument order rather than
     * by id, so line(name, east, b, a) puts b at orderNum 1 and a at orderNum 2.
     */
    private Long line(String name, Long areaId, Long... checkpointIds) {
        Long id = (Long) backend.store.table("lines").insert(Store.map("customerId", admin.get("customerId"),
                "name", name, "areaId", areaId, "remark", "")).get("id");
        // Every node starts with interval 0; tests that need another interval edit the node row
        // afterwards.
        for (int i = 0; i < checkpointIds.length; i++) {
            backend.store.table("nodes").insert(Store.map("lineId", id, "checkpointId", checkpointIds[i],
                    "orderNum", i + 1, "interval", 0));
        }
        return id;
    }

    /**
     * Every device lands in east, whatever department its lines belong to; the given line ids are
     * appended to its lineIds list.
     */
    private Map<String, Object> device(String code, String name, Long... lineIds) {
        // Later assertions read lineIds from this same returned map to see which lines the device
        // holds after the app has acted.
        Map<String, Object> device = DeviceApi.newDevice(backend.store, (Long) admin.get("customerId"), code, name, east);
        lineIds(device).addAll(Arrays.asList(lineIds));
        return device;
    }

    /**
     * The cast is unchecked because the map's values are typed as Object; callers only compare,
     * add to or test the list for emptiness.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> lineIds(Map<String, Object> device) {
        return (List<Object>) device.get("lineIds");
    }

    /**
     * The check's window is the hour ending at endTime: endTime = now + 1h gives a window from now
     * to now + 1h, which is unfinished, while now - 1h gives a finished one; the delete tests
     * expect only the unfinished kind to be removed.
     */
    private Map<String, Object> planCheck(Long lineId, Long checkpointId, long endTime) {
        return backend.store.table("planChecks").insert(Store.map("customerId", admin.get("customerId"),
                "lineId", lineId, "checkpointId", checkpointId, "startTime", endTime - 3600_000L, "endTime", endTime,
                "arriveType", -1));
    }

    /**
     * Reads the store rather than the screen; calling lineId.equals keeps nodes with no lineId
     * from failing, but lineId itself must not be null.
     */
    private List<Map<String, Object>> nodesOf(Long lineId) {
        return backend.store.table("nodes").where(n -> lineId.equals(n.get("lineId")));
    }

    // ---- driving the screens ----

    /** Logs in, opens the management tab and the tile, and waits for the screen. */
    private <T extends Activity> T open(int tile, Class<T> screen) {
        // Each call starts a fresh app run and replaces `run`, so a test opens one screen this way
        // and navigates from there.
        run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(tile);
        // Fails unless the tile actually leads to the expected activity, and returns that
        // activity.
        return run.expect(screen);
    }

    /** Waits until the list shows this many rows. */
    private ListView rows(int listId, int count) {
        ListView list = run.view(listId);
        // Requiring that no progress dialog is showing keeps a reload that has not yet replaced
        // stale rows with the same count from passing too early; a count of 0 also works for lists
        // that should stay empty.
        run.await(count + " rows", () -> list.getAdapter().getCount() == count && !busy());
        return list;
    }

    private boolean busy() {
        // Only the most recent dialog counts, so an older progress dialog that is still showing
        // behind a newer dialog is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing();
    }

    private View row(ListView list, int i) {
        // Builds a fresh row view from the adapter with no recycled view, instead of reading the
        // on-screen child, so rows outside the visible area can be read and their buttons clicked
        // too.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void clickRow(ListView list, int i, int button) {
        row(list, i).findViewById(button).performClick();
        // Lets the work posted by the click run before the caller looks at the result.
        run.step();
    }

    private List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads every adapter position, not only the visible ones, and keeps adapter order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails the test at once when the latest dialog has already closed, rather than letting
        // later clicks land on a closed dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // The dialog object stays usable after the step, which is how searchLines reads its
        // department field after a picker round trip.
        run.step();
    }

    /** In a tree picker (DepartmentActivity, AuthorityActivity): the row with this title. */
    private int node(String title) {
        ListView list = run.view(R.id.listView);
        List<String> titles = column(list, R.id.text);
        // Checks membership first so a miss reports the titles actually shown instead of returning
        // -1 to the caller.
        assertTrue(titles + " has " + title, titles.contains(title));
        return titles.indexOf(title);
    }

    private void pickDepartment(String name) {
        run.expect(DepartmentActivity.class);
        ListView list = run.view(R.id.listView);
        int i = node(name);
        // Passes the row index as both position and id, then steps so the picker can close and
        // return to the calling screen.
        list.performItemClick(row(list, i), i, i);
        run.step();
    }

    private void toggleDevice(String name) {
        run.expect(AuthorityActivity.class);
        ListView list = run.view(R.id.listView);
        // Only flips the checkbox; nothing is submitted until the caller clicks confirmText, so
        // several toggles can be made on one visit.
        row(list, node(name)).findViewById(R.id.checkbox).performClick();
    }

    private void loadMore(int refreshId) {
        RefreshLayout layout = run.view(refreshId);
        // The condition calls autoLoadMore on each poll, so the wait retries until the layout
        // accepts the load-more trigger.
        run.await("load more", layout::autoLoadMore);
    }

    // ---- lines ----

    /** #29: a row shows the line's name, department, devices and number of checkpoints. */
    @Test
    public void listLines() {
        // Two checkpoints on the line, so the row's count reads 2.
        Long line = line("夜巡线", east, checkpoint("大门", "C001", east), checkpoint("后门", "C002", east));
        // Linking a device to the line is what makes its name appear in the row's device column.
        device("10000001", "一号机", line);
        open(R.id.line_layout, LineManager.class);
        View row = row(rows(R.id.listView, 1), 0);
        assertEquals("夜巡线", text(row, R.id.line));
        assertEquals("东区", text(row, R.id.department));
        assertEquals("一号机", text(row, R.id.device));
        assertEquals("巡检点：2", text(row, R.id.checkpoint));
    }

    /** #30: keyword and department narrow the list; pulling down clears both; a keyword with '&' reaches the server whole. */
    @Test
    public void searchLines() {
        // Four lines, two per department; the keyword "夜" alone would match three of them, so only
        // a keyword sent whole, '&' included, narrows the list to the single line containing
        // "夜&日".
        Long west = area("西区");
        line("夜巡线", east);
        line("日巡线", east);
        line("夜巡线二", west);
        line("夜&日线", west);
        open(R.id.line_layout, LineManager.class);
        rows(R.id.listView, 4);
        run.click(R.id.txtSearch);
        Dialog search = dialog();
        ((TextView) search.findViewById(R.id.editKeyword)).setText("夜&日");
        click(search, R.id.ok);
        assertEquals("夜&日线", text(row(rows(R.id.listView, 1), 0), R.id.line));
        ((RefreshLayout) run.view(R.id.refresh_layout)).autoRefresh();
        rows(R.id.listView, 4);
        run.click(R.id.txtSearch);
        search = dialog();
        ((TextView) search.findViewById(R.id.editKeyword)).setText("夜");
        // The keyword is typed but not yet confirmed; picking the department reloads the list on
        // return with only the department applied.
        click(search, R.id.department);
        pickDepartment("东区");
        run.expect(LineManager.class);
        // East holds 夜巡线 and 日巡线, so the reload shows 2 rows; confirming with the keyword then
        // leaves only 夜巡线.
        rows(R.id.listView, 2); // back on the list, it reloads with the department already set
        assertEquals("东区", ((TextView) search.findViewById(R.id.department)).getText().toString());
        click(search, R.id.ok);
        rows(R.id.listView, 1);
        assertEquals(Arrays.asList("夜巡线"), column(run.view(R.id.listView), R.id.line));

        ((RefreshLayout) run.view(R.id.refresh_layout)).autoRefresh();
        rows(R.id.listView, 4);
    }

    /** #31: a new line with department, devices and remark is listed and owns the chosen device. */
    @Test
    public void addLine() {
        // Two devices, only one of them chosen, so the save must link the line to that device
        // alone.
        Map<String, Object> one = device("10000001", "一号机");
        Map<String, Object> two = device("10000002", "二号机");
        open(R.id.line_layout, LineManager.class);
        run.click(R.id.txtAdd);
        run.expect(LineManagerAdd.class);
        run.assertText(R.id.title, "添加线路");
        run.type(R.id.name_edittext, "夜巡线");
        // The department is picked before the devices because the device picker refuses to open
        // without one, as formChecks shows.
        run.click(R.id.Department);
        pickDepartment("东区");
        run.expect(LineManagerAdd.class);
        run.click(R.id.Authority);
        toggleDevice("一号机 (10000001)");
        // Confirming closes the device picker and returns the chosen device, shown as name and
        // code, to the form.
        run.click(R.id.confirmText);
        run.expect(LineManagerAdd.class);
        run.assertText(R.id.Authority, "一号机 (10000001)");
        run.type(R.id.remark, "每晚两次");
        run.click(R.id.save);
        run.expectToast("添加成功");
        run.expect(LineManager.class);

        View row = row(rows(R.id.listView, 1), 0);
        assertEquals("夜巡线", text(row, R.id.line));
        assertEquals("一号机", text(row, R.id.device));
        // This customer holds only the one line just added, so index 0 is that line.
        Map<String, Object> line = backend.store.table("lines").of((Long) admin.get("customerId")).get(0);
        assertEquals("每晚两次", line.get("remark"));
        assertEquals(Arrays.asList(line.get("id")), lineIds(one));
        assertTrue(lineIds(two).isEmpty());
        // Exactly one log entry for the add, so a save that logged twice would also fail.
        assertTrue(backend.store.table("optLogs").where(l -> "添加线路：夜巡线".equals(l.get("optContent"))).size() == 1);
    }

    /** #32: editing keeps the department and remark, renames the line and swaps its devices. */
    @Test
    public void editLine() {
        Long line = line("夜巡线", east);
        // The remark is set directly in the store, so the test can show that a save with an
        // untouched remark keeps it.
        backend.store.table("lines").get(line).put("remark", "夜间加巡两次");
        Map<String, Object> one = device("10000001", "一号机", line);
        Map<String, Object> two = device("10000002", "二号机");
        open(R.id.line_layout, LineManager.class);
        clickRow(rows(R.id.listView, 1), 0, R.id.action_one);
        run.expect(LineManagerAdd.class);
        run.assertText(R.id.title, "修改线路");
        run.assertText(R.id.name_edittext, "夜巡线");
        run.assertText(R.id.Department, "东区");
        // On edit the department field is shown but disabled, so the line keeps its department.
        assertFalse(run.view(R.id.Department).isEnabled());
        run.type(R.id.name_edittext, "夜巡线甲");
        run.click(R.id.Authority);
        // Toggling both devices unchecks the linked one and checks the other, which swaps the line
        // between them.
        toggleDevice("一号机 (10000001)");
        toggleDevice("二号机 (10000002)");
        run.click(R.id.confirmText);
        run.expect(LineManagerAdd.class);
        run.click(R.id.save);
        run.expectToast("修改成功");
        run.expect(LineManager.class);

        View row = row(rows(R.id.listView, 1), 0);
        assertEquals("夜巡线甲", text(row, R.id.line));
        assertEquals("二号机", text(row, R.id.device));
        assertTrue(lineIds(one).isEmpty());
        assertEquals(Arrays.asList(line), lineIds(two));
        assertEquals("夜间加巡两次", backend.store.table("lines").get(line).get("remark"));
    }

    /** #33: a confirmed delete removes the line, its nodes, its plans and their unfinished checks. */
    @Test
    public void deleteLine() {
        // The checkpoint sits on two lines and the device holds both, so the delete must only
        // touch what belongs to the deleted line.
        Long gate = checkpoint("大门", "C001", east);
        Long line = line("夜巡线", east, gate);
        Long keep = line("日巡线", east, gate);
        Map<String, Object> dev = device("10000001", "一号机", line, keep);
        // A plan on the line plus a child plan pointing to it by parentId; both must be gone after
        // the delete.
        Long plan = (Long) backend.store.table("plans").insert(Store.map("customerId", admin.get("customerId"),
                "name", "夜巡", "lineId", line)).get("id");
        backend.store.table("plans").insert(Store.map("customerId", admin.get("customerId"), "parentId", plan,
                "lineId", line));
        // One check whose window ends in an hour and one that ended an hour ago: only the first
        // counts as unfinished. The local name open does not hide the open(...) method, because
        // Java keeps variable and method names apart.
        Map<String, Object> open = planCheck(line, gate, System.currentTimeMillis() + 3600_000L);
        Map<String, Object> done = planCheck(line, gate, System.currentTimeMillis() - 3600_000L);
        open(R.id.line_layout, LineManager.class);
        // Row 0 is expected to be 夜巡线, the line holding the plans and checks, while 日巡线 must
        // survive.
        clickRow(rows(R.id.listView, 2), 0, R.id.action);
        click(dialog(), R.id.ok);
        run.expectToast("删除成功");

        assertEquals(Arrays.asList("日巡线"), column(rows(R.id.listView, 1), R.id.line));
        assertNull(backend.store.table("lines").get(line));
        assertTrue(nodesOf(line).isEmpty());
        assertEquals(1, nodesOf(keep).size());
        // No plans were seeded for the other line, so an empty table proves both the plan and its
        // child were removed.
        assertTrue(backend.store.table("plans").where(p -> true).isEmpty());
        assertNull(backend.store.table("planChecks").get((Long) open.get("id")));
        assertNotNull(backend.store.table("planChecks").get((Long) done.get("id")));
        // The deleted line is taken off the device, and the remaining line stays.
        assertEquals(Arrays.asList(keep), lineIds(dev));
    }

    // ---- a line's checkpoints ----

    private ListView openNodes(int count) {
        // Always opens row 0's checkpoints, so callers seed exactly one line.
        open(R.id.line_layout, LineManager.class);
        clickRow(rows(R.id.listView, 1), 0, R.id.checkpoint);
        run.expect(LineNodeManager.class);
        return rows(R.id.list_view, count);
    }

    /** #34: the line's checkpoints in their order, with card, number and interval. */
    @Test
    public void lineCheckpointsInOrder() {
        Long a = checkpoint("大门", "C001", east);
        Long b = checkpoint("后门", "C002", east);
        // Nodes are added as b then a, so a list ordered by node order rather than by checkpoint
        // id shows 后门 first.
        Long line = line("夜巡线", east, b, a);
        // Assumes the first node returned is b's, the one numbered 1, so the interval 5 shows on
        // the first row.
        nodesOf(line).get(0).put("interval", 5);
        ListView list = openNodes(2);
        assertEquals(Arrays.asList("后门", "大门"), column(list, R.id.name));
        assertEquals(Arrays.asList("C002", "C001"), column(list, R.id.card));
        assertEquals(Arrays.asList("1", "2"), column(list, R.id.number));
        assertEquals(Arrays.asList("5", "0"), column(list, R.id.time));
    }

    /** #35: the department's checkpoints not yet on the line are offered; the checked one is appended. */
    @Test
    public void addCheckpointsToLine() {
        // a is already on the line and the west checkpoint belongs to another department, so
        // exactly the two other east checkpoints should be offered.
        Long a = checkpoint("大门", "C001", east);
        checkpoint("后门", "C002", east);
        checkpoint("车库", "C003", east);
        checkpoint("西门", "C004", area("西区"));
        line("夜巡线", east, a);
        openNodes(1);
        run.click(R.id.save);
        run.expect(LineNodeManagerAdd.class);
        ListView offered = rows(R.id.line_list, 2);
        assertEquals(Arrays.asList("后门", "车库"), column(offered, R.id.name));
        // Selecting the second offered row (车库) leaves 后门 unselected, so only 车库 is appended.
        row(offered, 1).performClick();
        run.click(R.id.submit);
        run.expectToast("添加成功");
        run.expect(LineNodeManager.class);
        ListView list = rows(R.id.list_view, 2);
        assertEquals(Arrays.asList("大门", "车库"), column(list, R.id.name));
        // The appended checkpoint takes the next number after the existing one.
        assertEquals(Arrays.asList("1", "2"), column(list, R.id.number));
    }

    /** #36: removing a checkpoint closes up the order and drops its unfinished plan checks on the line. */
    @Test
    public void removeCheckpointFromLine() {
        Long a = checkpoint("大门", "C001", east);
        Long b = checkpoint("后门", "C002", east);
        Long c = checkpoint("车库", "C003", east);
        // Three checkpoints; removing the middle one must renumber 车库 from 3 to 2.
        Long line = line("夜巡线", east, a, b, c);
        // An unfinished check and a finished check on the removed checkpoint, plus an unfinished
        // check on another checkpoint of the same line; only the first may go.
        Map<String, Object> open = planCheck(line, b, System.currentTimeMillis() + 3600_000L);
        Map<String, Object> done = planCheck(line, b, System.currentTimeMillis() - 3600_000L);
        Map<String, Object> other = planCheck(line, a, System.currentTimeMillis() + 3600_000L);
        clickRow(openNodes(3), 1, R.id.action);
        click(dialog(), R.id.confirm_cancel_service);
        run.expectToast("移除成功");
        ListView list = rows(R.id.list_view, 2);
        assertEquals(Arrays.asList("大门", "车库"), column(list, R.id.name));
        assertEquals(Arrays.asList("1", "2"), column(list, R.id.number));
        assertNull(backend.store.table("planChecks").get((Long) open.get("id")));
        assertNotNull(backend.store.table("planChecks").get((Long) done.get("id")));
        assertNotNull(backend.store.table("planChecks").get((Long) other.get("id")));
    }

    /** #37: up swaps a checkpoint with the one before it, down with the one after it. */
    @Test
    public void moveCheckpointOnLine() {
        line("夜巡线", east, checkpoint("大门", "C001", east), checkpoint("后门", "C002", east),
                checkpoint("车库", "C003", east));
        // Row 2 (车库) moves up, swapping with 后门 to give 大门, 车库, 后门.
        clickRow(openNodes(3), 2, R.id.action_two);
        run.expectToast("移动点位成功");
        assertEquals(Arrays.asList("大门", "车库", "后门"), column(rows(R.id.list_view, 3), R.id.name));
        // Clears the earlier toast so the next expectToast can only be satisfied by the second
        // move.
        ShadowToast.reset();
        // Row 0 (大门) moves down, swapping with 车库 to give 车库, 大门, 后门, and the numbers stay 1 to 3.
        clickRow(run.view(R.id.list_view), 0, R.id.action_three);
        run.expectToast("移动点位成功");
        ListView list = rows(R.id.list_view, 3);
        assertEquals(Arrays.asList("车库", "大门", "后门"), column(list, R.id.name));
        assertEquals(Arrays.asList("1", "2", "3"), column(list, R.id.number));
    }

    /** #38: the interval dialog sets a checkpoint's interval in minutes. */
    @Test
    public void setCheckpointInterval() {
        line("夜巡线", east, checkpoint("大门", "C001", east), checkpoint("后门", "C002", east));
        // Sets the interval on the second row only, so the first must keep its 0.
        clickRow(openNodes(2), 1, R.id.action_four);
        Dialog dialog = dialog();
        assertEquals("间隔时长(分)", ((TextView) dialog.findViewById(R.id.node_menu)).getText().toString());
        ((TextView) dialog.findViewById(R.id.dialog_content)).setText("15");
        click(dialog, R.id.btn_confirm_node);
        run.expectToast("设置成功");
        assertEquals(Arrays.asList("0", "15"), column(rows(R.id.list_view, 2), R.id.time));
    }

    // ---- checkpoints ----

    /** #39: a row shows the checkpoint's name, department, card, number and remark. */
    @Test
    public void listCheckpoints() {
        checkpoint("大门", "C001", east);
        // The one checkpoint just created, given a remark in the store because the helper always
        // stores an empty one.
        backend.store.table("checkpoints").where(p -> true).get(0).put("remark", "北侧");
        open(R.id.node_layout, NodeManager.class);
        View row = row(rows(R.id.list_view, 1), 0);
        assertEquals("大门", text(row, R.id.name));
        assertEquals("东区", text(row, R.id.department));
        // Checkpoint rows carry label prefixes, unlike the plain values in the line list.
        assertEquals("卡号：C001", text(row, R.id.card));
        assertEquals("序号：1", text(row, R.id.number));
        assertEquals("备注：北侧", text(row, R.id.remark));
    }

    /** #40: keyword (name or card) and department narrow the list. */
    @Test
    public void searchCheckpoints() {
        // 大门 and 大门西 both match the keyword "大门", but only 大门西 is in the west, so keyword plus
        // department leave one row.
        Long west = area("西区");
        checkpoint("大门", "C001", east);
        checkpoint("后门", "C002", east);
        checkpoint("大门西", "C003", west);
        open(R.id.node_layout, NodeManager.class);
        rows(R.id.list_view, 3);
        run.click(R.id.search_btn0);
        Dialog search = dialog();
        ((TextView) search.findViewById(R.id.edtSearch)).setText("大门");
        click(search, R.id.department);
        pickDepartment("西区");
        run.expect(NodeManager.class);
        // The reload on return already applies 西区 and shows 1 row, before the keyword is
        // confirmed.
        rows(R.id.list_view, 1);
        click(search, R.id.confirm_button);
        assertEquals(Arrays.asList("大门西"), column(rows(R.id.list_view, 1), R.id.name));

        run.click(R.id.search_btn0);
        search = dialog();
        ((TextView) search.findViewById(R.id.edtSearch)).setText("C002");
        click(search, R.id.department);
        pickDepartment("东区");
        run.expect(NodeManager.class);
        rows(R.id.list_view, 1); // reloaded with the last keyword and the new department
        click(search, R.id.confirm_button);
        assertEquals(Arrays.asList("后门"), column(rows(R.id.list_view, 1), R.id.name));
    }

    /** #41: a new checkpoint with name, card, department and remark is listed. */
    @Test
    public void addCheckpoint() {
        open(R.id.node_layout, NodeManager.class);
        run.click(R.id.add_btn);
        run.expect(NodeManagerAdd.class);
        run.assertText(R.id.layoutHeader_textView_title, "添加巡检点");
        run.type(R.id.node_manager_add_name, "大门");
        run.type(R.id.node_manager_add_card, "C001");
        run.click(R.id.node_manager_add_department);
        pickDepartment("东区");
        run.expect(NodeManagerAdd.class);
        run.assertText(R.id.node_manager_add_department, "东区");
        run.type(R.id.node_manager_add_remark, "北侧");
        // The header's submit saves the form, after which the list screen is expected again.
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("添加成功");
        run.expect(NodeManager.class);
        View row = row(rows(R.id.list_view, 1), 0);
        assertEquals("大门", text(row, R.id.name));
        assertEquals("东区", text(row, R.id.department));
        assertEquals("卡号：C001", text(row, R.id.card));
        assertEquals("备注：北侧", text(row, R.id.remark));
    }

    /** #42: editing shows the checkpoint's values and saves the changed ones. */
    @Test
    public void editCheckpoint() {
        // A second department to move the checkpoint into; the name is left unchanged.
        Long west = area("西区");
        checkpoint("大门", "C001", east);
        open(R.id.node_layout, NodeManager.class);
        clickRow(rows(R.id.list_view, 1), 0, R.id.btn_edit);
        run.expect(NodeManagerAdd.class);
        run.assertText(R.id.layoutHeader_textView_title, "修改巡检点");
        run.assertText(R.id.node_manager_add_name, "大门");
        run.assertText(R.id.node_manager_add_card, "C001");
        run.assertText(R.id.node_manager_add_department, "东区");
        run.type(R.id.node_manager_add_card, "C009");
        run.click(R.id.node_manager_add_department);
        pickDepartment("西区");
        run.expect(NodeManagerAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("修改成功");
        run.expect(NodeManager.class);
        View row = row(rows(R.id.list_view, 1), 0);
        assertEquals("卡号：C009", text(row, R.id.card));
        assertEquals("西区", text(row, R.id.department));
        // The edit is checked in the store too: the checkpoint's areaId must now be the west
        // area's id.
        assertEquals(west, backend.store.table("checkpoints").where(p -> true).get(0).get("areaId"));
    }

    /** #43: a confirmed delete removes the checkpoint and takes it off its lines. */
    @Test
    public void deleteCheckpoint() {
        Long a = checkpoint("大门", "C001", east);
        Long b = checkpoint("后门", "C002", east);
        // Deleting a, the first node, must leave b on the line, renumbered from 2 to 1.
        Long line = line("夜巡线", east, a, b);
        open(R.id.node_layout, NodeManager.class);
        clickRow(rows(R.id.list_view, 2), 0, R.id.btn_delete);
        click(dialog(), R.id.confirm_button);
        run.expectToast("删除成功");
        assertEquals(Arrays.asList("后门"), column(rows(R.id.list_view, 1), R.id.name));
        assertNull(backend.store.table("checkpoints").get(a));
        assertEquals(1, nodesOf(line).size());
        assertEquals(1, nodesOf(line).get(0).get("orderNum"));
    }

    // ---- rules and error paths ----

    /**
     * Lines and checkpoints page by ten to the end; a line's checkpoints and those offered for it come whole
     * (their replies are bare lists), so the node screens need no paging.
     */
    @Test
    public void pagingToTheEnd() {
        // 24 checkpoints, of which the first 12 go on 线路01 and the other 12 stay free to be
        // offered for it.
        Long[] points = new Long[24];
        for (int i = 0; i < points.length; i++) {
            points[i] = checkpoint("点" + (i + 1), "C" + (100 + i), east);
        }
        line("线路01", east, Arrays.copyOf(points, 12));
        // Adds 线路02 to 线路12, so there are 12 lines: one full page of ten and a second page of two.
        for (int i = 2; i <= 12; i++) {
            line(String.format("线路%02d", i), east);
        }
        open(R.id.line_layout, LineManager.class);
        rows(R.id.listView, 10);
        loadMore(R.id.refresh_layout);
        ListView lines = rows(R.id.listView, 12);
        assertEquals("线路12", text(row(lines, 11), R.id.line));
        loadMore(R.id.refresh_layout);
        // A third load finds nothing left, shows the end toast and leaves the count at 12.
        run.expectToast("没有更多数据了");
        assertEquals(12, lines.getAdapter().getCount());

        clickRow(lines, 0, R.id.checkpoint);
        run.expect(LineNodeManager.class);
        // All 12 of the line's checkpoints arrive at once, without any load-more.
        assertEquals("点12", text(row(rows(R.id.list_view, 12), 11), R.id.name));
        run.click(R.id.save);
        run.expect(LineNodeManagerAdd.class);
        ListView offered = rows(R.id.line_list, 12);
        // The offered list starts at 点13, because 点1 to 点12 are already on the line.
        assertEquals("点13", text(row(offered, 0), R.id.name));
        loadMore(R.id.refresh_layout);
        run.expectToast("已经到底了");
        assertEquals(12, offered.getAdapter().getCount());

        // Each screen has its own back control id, and the chain leads back to the main screen.
        run.click(R.id.back_button);
        run.expect(LineNodeManager.class);
        run.click(R.id.back);
        run.expect(LineManager.class);
        run.click(R.id.back);
        run.expect(MainActivity.class);
        run.click(R.id.node_layout);
        run.expect(NodeManager.class);
        // Checkpoints page by ten: 10, then 20, then the last 4 for 24.
        rows(R.id.list_view, 10);
        loadMore(R.id.listView_refresh);
        rows(R.id.list_view, 20);
        loadMore(R.id.listView_refresh);
        assertEquals("点24", text(row(rows(R.id.list_view, 24), 23), R.id.name));
        // The same end toast was already shown for the lines list, so it is cleared to make the
        // final expectToast prove this list reached its end as well.
        ShadowToast.reset();
        loadMore(R.id.listView_refresh);
        run.expectToast("没有更多数据了");
    }

    /** A load-more that fails (an expired token) is asked for again on the next pull, not skipped. */
    @Test
    public void failedLoadMoreIsAskedForAgain() {
        for (int i = 1; i <= 12; i++) {
            line(String.format("线路%02d", i), east);
        }
        open(R.id.line_layout, LineManager.class);
        rows(R.id.listView, 10);
        // The token is kept so the wait below can tell when the app has received a new one.
        String token = Bean.getInstance().getToken();
        backend.expireTokens();
        // This load-more fails against the expired token; the wait then holds until the app has
        // renewed the token.
        loadMore(R.id.refresh_layout);
        run.await("renewed token", () -> !token.equals(Bean.getInstance().getToken()));
        // The second load must still bring rows 11 and 12; had the failed page been counted as
        // loaded, it would ask for a later page and the list would stay at 10.
        loadMore(R.id.refresh_layout);
        assertEquals("线路12", text(row(rows(R.id.listView, 12), 11), R.id.line));
    }

    /** The fields each form checks before it sends anything. */
    @Test
    public void formChecks() {
        line("夜巡线", east);
        open(R.id.line_layout, LineManager.class);
        rows(R.id.listView, 1);
        run.click(R.id.txtAdd);
        run.expect(LineManagerAdd.class);
        // Each save is rejected in turn: empty name, device picker opened before a department,
        // then a name but no department.
        run.click(R.id.save);
        run.expectToast("名称不能为空");
        run.click(R.id.Authority);
        run.expectToast("请先选择部门");
        run.type(R.id.name_edittext, "日巡线");
        run.click(R.id.save);
        run.expectToast("请选择部门");
        run.click(R.id.tv_back);
        run.expect(LineManager.class);
        // The store still holds only the seeded line, so none of the refused saves reached the
        // backend.
        assertEquals(1, backend.store.table("lines").where(l -> true).size());

        clickRow(rows(R.id.listView, 1), 0, R.id.checkpoint);
        run.expect(LineNodeManager.class);
        run.click(R.id.save);
        run.expect(LineNodeManagerAdd.class);
        // The store holds no checkpoints, so nothing is offered and submit finds none selected.
        rows(R.id.line_list, 0);
        run.click(R.id.submit);
        run.expectToast("未选择巡检点");
        run.click(R.id.back_button);
        run.click(R.id.back);
        run.click(R.id.back);
        run.expect(MainActivity.class);

        run.click(R.id.node_layout);
        run.expect(NodeManager.class);
        run.click(R.id.add_btn);
        run.expect(NodeManagerAdd.class);
        // The checkpoint form checks name, then card, then department, each refused before
        // anything is sent.
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("名称不能为空");
        run.type(R.id.node_manager_add_name, "大门");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("卡号不能为空");
        run.type(R.id.node_manager_add_card, "C001");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("请选择部门");
        // No refused submit created a checkpoint.
        assertTrue(backend.store.table("checkpoints").where(p -> true).isEmpty());
    }

    /** A cancelled delete keeps the row; an empty interval is refused; a line gone meanwhile gives the error toast. */
    @Test
    public void deletesAskFirst() {
        Long a = checkpoint("大门", "C001", east);
        Long line = line("夜巡线", east, a);
        Long gone = line("日巡线", east);
        open(R.id.line_layout, LineManager.class);
        ListView lines = rows(R.id.listView, 2);
        clickRow(lines, 0, R.id.action);
        // Cancelling the confirmation must leave the line in the store.
        click(dialog(), R.id.cancel);
        assertNotNull(backend.store.table("lines").get(line));

        clickRow(lines, 0, R.id.checkpoint);
        run.expect(LineNodeManager.class);
        ListView nodes = rows(R.id.list_view, 1);
        clickRow(nodes, 0, R.id.action);
        // Cancels the checkpoint removal dialog; the node must stay on the line.
        click(dialog(), R.id.exit_cancel_dailog);
        clickRow(nodes, 0, R.id.action_four);
        // An empty interval is refused with a toast while the dialog stays open, so the next
        // dialog() call finds it still showing before cancelling.
        click(dialog(), R.id.btn_confirm_node);
        run.expectToast("输入不能为空");
        click(dialog(), R.id.btn_cancel_node);
        assertEquals(1, nodesOf(line).size());
        run.click(R.id.back);
        run.expect(LineManager.class);

        // Returning to the list reloads it, so the rows are awaited again before row 1 is clicked.
        lines = rows(R.id.listView, 2);
        // The line is removed behind the app's back, so deleting its still-listed row gets the
        // server error toast.
        backend.store.table("lines").remove(gone);
        clickRow(lines, 1, R.id.action);
        click(dialog(), R.id.ok);
        run.expectToast("服务器异常");
        run.click(R.id.back);
        run.expect(MainActivity.class);

        run.click(R.id.node_layout);
        run.expect(NodeManager.class);
        clickRow(rows(R.id.list_view, 1), 0, R.id.btn_delete);
        // Cancelling the checkpoint delete keeps both the checkpoint and its node on the line.
        click(dialog(), R.id.cancel_button);
        assertNotNull(backend.store.table("checkpoints").get(a));
        assertEquals(1, nodesOf(line).size());
    }

    /** An admin whose role lacks 210000/220000 gets the no-permission toast from both tiles. */
    @Test
    public void tilesNeedPermission() {
        // The new user's only role holds privilege 230000 alone, neither of the ids the test's
        // javadoc names for the two tiles.
        Long role = (Long) backend.store.table("roles").insert(Store.map("customerId", admin.get("customerId"),
                "name", "巡检组", "description", "", "privilegeIds", new ArrayList<>(Arrays.asList("230000")))).get("id");
        List<String> imeis = new ArrayList<>(Arrays.asList(AppRun.DEVICE_ID));
        // The user is not a super admin and not on first login, and its imeis list holds
        // AppRun.DEVICE_ID.
        backend.store.table("users").insert(Store.map("customerId", admin.get("customerId"), "username", "13900000000",
                "nickname", "李四", "password", Backend.passwordForm("654321"), "areaId", admin.get("areaId"),
                "superAdmin", false, "firstLogin", false, "roleIds", new ArrayList<>(Arrays.asList(role)), "imeis", imeis));
        run = AppRun.start(backend);
        run.login("13900000000", "654321");
        run.click(R.id.second_tab);
        run.click(R.id.line_layout);
        run.expectToast("权限不足，请联系管理员");
        ShadowToast.reset();
        run.click(R.id.node_layout);
        run.expectToast("权限不足，请联系管理员");
        // After both refusals the app stays on the main screen.
        run.expect(MainActivity.class);
    }
}
