/*
 * Drives the app's clock-group, alarm, talk-group and talk-device screens under Robolectric
 * against an in-process Backend, then checks both what the lists show and what the backend store
 * holds. Each test seeds rows straight into backend.store, logs in as the admin through AppRun,
 * opens a management tile and walks dialogs, pickers and popup lists, waiting for row counts
 * before reading rows. Helpers stack: open logs in and enters a screen, openClocks and
 * openTalkGroup descend one level further, and row renders one adapter view for inspection.
 * Several tests read backend edits back from the very maps the seeding helpers returned.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.DeviceApi;
import backend.Store;

/** Clock groups and talk groups: #64-#77, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    /**
     * Created anew for every test, so rows seeded or changed by one test never reach another.
     */
    private Backend backend;
    /**
     * The admin account's map; customerId, areaId, superAdmin and roleIds are read from it or
     * changed in it.
     */
    private Map<String, Object> admin;
    private long customerId;

    @Before
    public void startBackend() throws Exception {
        // Started before each test so AppRun.admin below has a running backend to register the
        // admin with.
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        // Every row seeded through insert or device is tagged with this id, so it belongs to the
        // customer the app logs in as.
        customerId = (Long) admin.get("customerId");
    }

    @After
    public void stopBackend() {
        // Pairs with startBackend, so each test's backend is shut down even when an assertion
        // fails.
        backend.stop();
    }

    /** Logs in and opens a tile of the management menu. */
    private AppRun open(int tile, Class<? extends Activity> screen) {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        // The management tiles live on the second tab, so it must be selected before a tile id can
        // be clicked.
        run.click(R.id.second_tab);
        run.click(tile);
        // Fails early if the tile led somewhere else, before any caller reads views of the wrong
        // screen.
        run.expect(screen);
        return run;
    }

    private ListView list(AppRun run, int id) {
        return run.view(id);
    }

    private void awaitRows(AppRun run, int list, int count) {
        // Rows appear only after the backend answers, so the adapter count is polled through
        // run.await rather than read once; for example awaitRows(run, id, 0) waits for a list to
        // empty after a delete.
        run.await(count + " rows", () -> list(run, list).getAdapter().getCount() == count);
    }

    private View row(AppRun run, int list, int position) {
        ListView view = list(run, list);
        // A null convertView makes the adapter build a fresh row for this position, so the text
        // read from it matches the adapter's data even when the ListView has not laid that row
        // out.
        return view.getAdapter().getView(position, null, view);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void clickIn(AppRun run, View row, int id) {
        row.findViewById(id).performClick();
        // Lets the work posted by the click run before the caller checks toasts, dialogs or
        // screens.
        run.step();
    }

    private Map<String, Object> insert(String table, Object... pairs) {
        Map<String, Object> row = Store.map(pairs);
        // Put after Store.map so every seeded row carries the test's customer, whatever the pairs
        // said.
        row.put("customerId", customerId);
        return backend.store.table(table).insert(row);
    }

    private Map<String, Object> device(String code, int model, Object talkGroupId) {
        // Each device is named from its code, so code "2001" gets the name "巡检机2001" asserted in
        // listTalkDevices.
        Map<String, Object> device = DeviceApi.newDevice(backend.store, customerId, code, "巡检机" + code, (Long) admin.get("areaId"));
        device.put("model", model);
        // A null talkGroupId leaves the device in no talk group, which is what makes it free to be
        // offered for adding.
        device.put("talkGroupId", talkGroupId);
        return device;
    }

    private Map<String, Object> clock(Object groupId, String time, String type, boolean mon, boolean wed, boolean sun) {
        // Alarm rows carry no customerId and link to their group only through clockGroupId; tue,
        // thu, fri and sat are always false here, so only mon, wed and sun can be set.
        return backend.store.table("clockDetails").insert(Store.map("clockGroupId", groupId,
                "time", DateUtils.parseTime(time, "HH:mm"), "type", type, "mon", mon, "tue", false, "wed", wed,
                "thu", false, "fri", false, "sat", false, "sun", sun));
    }

    /** #64: the clock groups with their clock counts. */
    @Test
    public void listClockGroups() {
        Object id = insert("clockGroups", "name", "早班").get("id");
        // Two alarms on the first group and none on the second give the expected counts "2" and
        // "0".
        clock(id, "06:00", "FF", true, false, false);
        clock(id, "07:00", "00", true, false, false);
        insert("clockGroups", "name", "晚班");
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        awaitRows(run, R.id.list_view_doc_close, 2);
        assertEquals("早班", text(row(run, R.id.list_view_doc_close, 0), R.id.name));
        assertEquals("2", text(row(run, R.id.list_view_doc_close, 0), R.id.number));
        assertEquals("0", text(row(run, R.id.list_view_doc_close, 1), R.id.number));
    }

    /** #65: a group added in the dialog is stored and listed. */
    @Test
    public void addClockGroup() {
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        run.click(R.id.button_add_clock);
        run.assertText(R.id.tv_title, "添加闹铃组");
        run.type(R.id.et, "早班");
        run.click(R.id.btn_comit);
        run.expectToast("添加成功");
        awaitRows(run, R.id.list_view_doc_close, 1);
        assertEquals("早班", text(row(run, R.id.list_view_doc_close, 0), R.id.name));
        assertEquals("早班", backend.store.table("clockGroups").of(customerId).get(0).get("name"));
    }

    /** #66: renaming a group; a refused rename leaves the old name shown. */
    @Test
    public void renameClockGroup() {
        Map<String, Object> group = insert("clockGroups", "name", "早班");
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        awaitRows(run, R.id.list_view_doc_close, 1);
        // Kept so the test can tell when the app has replaced the token that expireTokens makes
        // the backend refuse.
        String token = Bean.getInstance().getToken();
        backend.expireTokens();
        clickIn(run, row(run, R.id.list_view_doc_close, 0), R.id.action_one);
        run.type(R.id.et, "晚班");
        run.click(R.id.btn_comit);
        // The first rename goes out with the expired token and is refused.
        run.expectToast("请求失败");
        // Waits until the app holds a new token; only then can the retried rename succeed.
        run.await("renewed token", () -> !token.equals(Bean.getInstance().getToken()));
        // The refused rename must leave the row's old name in place.
        assertEquals("早班", text(row(run, R.id.list_view_doc_close, 0), R.id.name));
        clickIn(run, row(run, R.id.list_view_doc_close, 0), R.id.action_one);
        // The reopened dialog is filled with the stored name, which shows the refused rename
        // changed nothing.
        run.assertText(R.id.et, "早班");
        run.type(R.id.et, "晚班");
        run.click(R.id.btn_comit);
        run.expectToast("修改成功");
        run.await("the renamed row", () -> text(row(run, R.id.list_view_doc_close, 0), R.id.name).equals("晚班"));
        // The seeded map itself now holds the new name.
        assertEquals("晚班", group.get("name"));
    }

    /** #67: deleting a group drops its clocks and clears it on its devices. */
    @Test
    public void deleteClockGroup() {
        Object id = insert("clockGroups", "name", "早班").get("id");
        clock(id, "06:00", "FF", true, false, false);
        Map<String, Object> device = device("1001", 1, null);
        // Ties the device to the group, so the delete must clear this field.
        device.put("clockGroupId", id);
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        awaitRows(run, R.id.list_view_doc_close, 1);
        clickIn(run, row(run, R.id.list_view_doc_close, 0), R.id.action);
        run.assertText(R.id.et, "您确定要删除该闹铃组吗？");
        run.click(R.id.btn_sure);
        run.expectToast("删除成功");
        awaitRows(run, R.id.list_view_doc_close, 0);
        assertTrue(backend.store.table("clockGroups").of(customerId).isEmpty());
        // Reads every alarm of every customer, since alarm rows carry no customerId to filter on.
        assertTrue(backend.store.table("clockDetails").where(c -> true).isEmpty());
        assertNull(device.get("clockGroupId"));
    }

    private AppRun openClocks(String group) {
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        awaitRows(run, R.id.list_view_doc_close, 1);
        // Checks the single listed group is the seeded one before its clock button opens that
        // group's alarms.
        assertEquals(group, text(row(run, R.id.list_view_doc_close, 0), R.id.name));
        clickIn(run, row(run, R.id.list_view_doc_close, 0), R.id.clock);
        run.expect(ClockDetailsManager.class);
        return run;
    }

    /** #68: a group's clocks by time of day, with their type and weekdays. */
    @Test
    public void listClocks() {
        Object id = insert("clockGroups", "name", "早班").get("id");
        // Seeded out of time order: 22:00 first, then 06:30, so the list must sort them by time of
        // day.
        clock(id, "22:00", "88", true, true, true);
        clock(id, "06:30", "80", false, false, false);
        AppRun run = openClocks("早班");
        awaitRows(run, R.id.listview, 2);
        View first = row(run, R.id.listview, 0);
        // The 06:30 alarm has no weekdays set, so its weekday text is empty.
        assertEquals(Arrays.asList("06:30", "振动", ""),
                Arrays.asList(text(first, R.id.time), text(first, R.id.tips), text(first, R.id.week)));
        View second = row(run, R.id.listview, 1);
        // mon, wed and sun set give the weekday text "一三日".
        assertEquals(Arrays.asList("22:00", "声音+振动", "一三日"),
                Arrays.asList(text(second, R.id.time), text(second, R.id.tips), text(second, R.id.week)));
    }

    private void pickTime(AppRun run, int hour, int minute) {
        run.click(R.id.timeText);
        // The time field opens a TimePickerDialog, found as the latest dialog the shadow recorded.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button hands the picked time back to the form; step lets that update run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.step();
    }

    private void pickType(AppRun run, int position) {
        run.click(R.id.typeText);
        // The type choices are a ListView inside the latest popup window the app showed.
        ListView types = shadowOf(run.app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        // The position doubles as the item id; no view is passed.
        types.performItemClick(null, position, position);
        run.step();
    }

    /** #69: an alarm with time, type and weekdays, added and then listed. */
    @Test
    public void addClock() {
        Map<String, Object> group = insert("clockGroups", "name", "早班");
        AppRun run = openClocks("早班");
        run.click(R.id.add_button);
        run.expect(ClockDetailsManagerAdd.class);
        pickTime(run, 7, 5);
        // Hour 7 and minute 5 show as "07:05", each field padded to two digits.
        run.assertText(R.id.timeText, "07:05");
        // Type position 3 is later expected to be stored as "88" and listed as "声音+振动".
        pickType(run, 3);
        run.assertText(R.id.typeText, "声音+震动");
        ((CheckBox) run.view(R.id.tueCheck)).setChecked(true);
        ((CheckBox) run.view(R.id.satCheck)).setChecked(true);
        run.click(R.id.saveButton);
        run.expectToast("添加成功");
        run.expect(ClockDetailsManager.class);
        awaitRows(run, R.id.listview, 1);
        View row = row(run, R.id.listview, 0);
        assertEquals(Arrays.asList("07:05", "声音+振动", "二六"),
                Arrays.asList(text(row, R.id.time), text(row, R.id.tips), text(row, R.id.week)));
        // The only alarm row, since none were seeded.
        Map<String, Object> stored = backend.store.table("clockDetails").where(c -> true).get(0);
        assertEquals(group.get("id"), stored.get("clockGroupId"));
        assertEquals(DateUtils.parseTime("07:05", "HH:mm"), stored.get("time"));
        assertEquals("88", stored.get("type"));
    }

    /** #70: deleting an alarm. */
    @Test
    public void deleteClock() {
        Object id = insert("clockGroups", "name", "早班").get("id");
        clock(id, "06:00", "FF", true, false, false);
        clock(id, "07:00", "00", true, false, false);
        AppRun run = openClocks("早班");
        awaitRows(run, R.id.listview, 2);
        // Row 0 is the 06:00 alarm, so the 07:00 alarm is the one left.
        clickIn(run, row(run, R.id.listview, 0), R.id.action);
        run.assertText(R.id.message, "您确定要删除该闹铃吗？");
        run.click(R.id.confirm_button);
        run.expectToast("删除成功");
        awaitRows(run, R.id.listview, 1);
        assertEquals("07:00", text(row(run, R.id.listview, 0), R.id.time));
        assertEquals(1, backend.store.table("clockDetails").where(c -> true).size());
    }

    /** #71: the talk groups with their device counts. */
    @Test
    public void listTalkGroups() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        // One device joins the first group and none the second, giving counts 1 and 0.
        device("2001", 201, id);
        insert("talkGroups", "name", "二号楼");
        AppRun run = open(R.id.talk_layout, TalkManager.class);
        awaitRows(run, R.id.listview, 2);
        assertEquals("一号楼", text(row(run, R.id.listview, 0), R.id.name));
        assertEquals("设备数：1", text(row(run, R.id.listview, 0), R.id.number));
        assertEquals("设备数：0", text(row(run, R.id.listview, 1), R.id.number));
    }

    /** #72: a talk group added in the dialog. */
    @Test
    public void addTalkGroup() {
        AppRun run = open(R.id.talk_layout, TalkManager.class);
        run.click(R.id.add_button);
        run.assertText(R.id.title_text, "添加对讲组");
        run.type(R.id.info_text, "一号楼");
        run.click(R.id.save_button);
        run.expectToast("添加成功");
        awaitRows(run, R.id.listview, 1);
        assertEquals("一号楼", text(row(run, R.id.listview, 0), R.id.name));
        assertEquals("一号楼", backend.store.table("talkGroups").of(customerId).get(0).get("name"));
    }

    /** #73: renaming a talk group. */
    @Test
    public void renameTalkGroup() {
        Map<String, Object> group = insert("talkGroups", "name", "一号楼");
        AppRun run = open(R.id.talk_layout, TalkManager.class);
        awaitRows(run, R.id.listview, 1);
        clickIn(run, row(run, R.id.listview, 0), R.id.btn_edit);
        run.assertText(R.id.title_text, "修改对讲组");
        run.type(R.id.info_text, "二号楼");
        run.click(R.id.save_button);
        run.expectToast("修改成功");
        awaitRows(run, R.id.listview, 1);
        assertEquals("二号楼", text(row(run, R.id.listview, 0), R.id.name));
        assertEquals("二号楼", group.get("name"));
    }

    /** #74: deleting a talk group frees its devices. */
    @Test
    public void deleteTalkGroup() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        Map<String, Object> device = device("2001", 201, id);
        // Set so the test can see the delete turn talking off again for the freed device.
        device.put("openTalk", true);
        AppRun run = open(R.id.talk_layout, TalkManager.class);
        awaitRows(run, R.id.listview, 1);
        clickIn(run, row(run, R.id.listview, 0), R.id.btn_delete);
        run.assertText(R.id.info_text, "您确定要删除该对讲组吗？");
        run.click(R.id.confirm_button);
        run.expectToast("删除成功");
        awaitRows(run, R.id.listview, 0);
        assertTrue(backend.store.table("talkGroups").of(customerId).isEmpty());
        assertNull(device.get("talkGroupId"));
        assertFalse((Boolean) device.get("openTalk"));
    }

    /**
     * groups is the row count to wait for before tapping row 0, since some tests seed two talk
     * groups.
     */
    private AppRun openTalkGroup(String group, int groups) {
        AppRun run = open(R.id.talk_layout, TalkManager.class);
        awaitRows(run, R.id.listview, groups);
        clickIn(run, row(run, R.id.listview, 0), R.id.btn_detail);
        run.expect(TalkDetailsManager.class);
        run.assertText(R.id.title_bar_title, group);
        return run;
    }

    /** #75: the devices of a talk group with code and department. */
    @Test
    public void listTalkDevices() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        device("2001", 201, id);
        // A device in no group must not be listed, which leaves one row.
        device("2002", 201, null);
        AppRun run = openTalkGroup("一号楼", 1);
        awaitRows(run, R.id.device_manager_list_view, 1);
        View row = row(run, R.id.device_manager_list_view, 0);
        assertEquals(Arrays.asList("巡检机2001", "编号：2001", "示例物业"),
                Arrays.asList(text(row, R.id.name), text(row, R.id.code), text(row, R.id.department)));
    }

    /** #76: adding a free device to a talk group. */
    @Test
    public void addTalkDevice() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        Map<String, Object> device = device("2001", 201, null);
        AppRun run = openTalkGroup("一号楼", 1);
        run.click(R.id.title_bar_add);
        run.expect(TalkDetailsManagerAdd.class);
        awaitRows(run, R.id.activity_talk_details_manager_add_list, 1);
        // Selects the single offered device; confirm then adds the selection.
        row(run, R.id.activity_talk_details_manager_add_list, 0).performClick();
        run.click(R.id.confirm);
        run.expectToast("添加成功");
        run.expect(TalkDetailsManager.class);
        awaitRows(run, R.id.device_manager_list_view, 1);
        assertEquals(id, device.get("talkGroupId"));
        // Adding a device also turns openTalk on.
        assertTrue((Boolean) device.get("openTalk"));
    }

    /** #77: removing a device from a talk group. */
    @Test
    public void removeTalkDevice() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        Map<String, Object> device = device("2001", 201, id);
        device.put("openTalk", true);
        AppRun run = openTalkGroup("一号楼", 1);
        awaitRows(run, R.id.device_manager_list_view, 1);
        clickIn(run, row(run, R.id.device_manager_list_view, 0), R.id.btn_delete);
        run.assertText(R.id.dialog_confirm_msg, "您确定要删除该设备吗？");
        run.click(R.id.dialog_confirm_affirm);
        run.expectToast("删除成功");
        awaitRows(run, R.id.device_manager_list_view, 0);
        assertNull(device.get("talkGroupId"));
        assertFalse((Boolean) device.get("openTalk"));
    }

    private void loadMore(AppRun run, int id) {
        RefreshLayout layout = run.view(id);
        // Waits for the layout to be idle before asking it for the next page.
        run.await("refresh layout at rest", () -> layout.getState() == RefreshState.None);
        layout.autoLoadMore();
        run.step();
    }

    /** Paging to the end on the clock groups, the talk groups and a talk group's devices. */
    @Test
    public void pagingToTheEnd() {
        Object talk = null;
        // Twelve of each group; talk ends as the id of the last talk group.
        for (int i = 1; i <= 12; i++) {
            insert("clockGroups", "name", "闹铃组" + i);
            talk = insert("talkGroups", "name", "对讲组" + i).get("id");
        }
        for (int i = 1; i <= 11; i++) {
            // All eleven devices join the last talk group, with codes "301" through "3011".
            device("30" + i, 201, talk);
        }
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        // The first page shows 10 of the 12 groups; one more load brings the remaining 2.
        awaitRows(run, R.id.list_view_doc_close, 10);
        loadMore(run, R.id.refresh_layout);
        awaitRows(run, R.id.list_view_doc_close, 12);
        assertEquals("闹铃组12", text(row(run, R.id.list_view_doc_close, 11), R.id.name));
        loadMore(run, R.id.refresh_layout);
        // Past the last page the clock screen shows the lastList text and adds no rows.
        run.expectToast(run.app.getString(R.string.lastList));
        assertEquals(12, list(run, R.id.list_view_doc_close).getAdapter().getCount());

        run.click(R.id.button_back);
        run.click(R.id.talk_layout);
        run.expect(TalkManager.class);
        awaitRows(run, R.id.listview, 10);
        loadMore(run, R.id.refreshLayout);
        awaitRows(run, R.id.listview, 12);
        // Row 11 is the last talk group, the one holding the eleven devices.
        clickIn(run, row(run, R.id.listview, 11), R.id.btn_detail);
        run.expect(TalkDetailsManager.class);
        awaitRows(run, R.id.device_manager_list_view, 10);
        loadMore(run, R.id.device_manager_refresh);
        awaitRows(run, R.id.device_manager_list_view, 11);
        loadMore(run, R.id.device_manager_refresh);
        // The device screen ends with the list_no_more text rather than lastList.
        run.expectToast(run.app.getString(R.string.list_no_more));
    }

    /** The name dialogs refuse an empty name and stay open; nothing is stored. */
    @Test
    public void missingNameIsRefused() {
        AppRun run = open(R.id.clock_layout, ClockManager.class);
        run.click(R.id.button_add_clock);
        run.click(R.id.btn_comit);
        run.expectToast("输入不能为空");
        // The refused dialog must still be showing, so the name can be typed again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Cancelling closes the dialog, and back returns to the tile menu.
        run.click(R.id.btn_cancel_dialog);
        run.click(R.id.button_back);
        run.click(R.id.talk_layout);
        run.expect(TalkManager.class);
        run.click(R.id.add_button);
        run.click(R.id.save_button);
        run.expectToast("输入不能为空");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Checked across all customers, so no group of any customer was stored.
        assertTrue(backend.store.table("clockGroups").where(g -> true).isEmpty());
        assertTrue(backend.store.table("talkGroups").where(g -> true).isEmpty());
    }

    /** The alarm form wants a time, then a type; weekdays may stay empty, and are all sent as false. */
    @Test
    public void alarmFormChecks() {
        insert("clockGroups", "name", "早班");
        AppRun run = openClocks("早班");
        run.click(R.id.add_button);
        run.expect(ClockDetailsManagerAdd.class);
        // With nothing picked, the time is demanded first.
        run.click(R.id.saveButton);
        run.expectToast("请选择时间");
        pickTime(run, 23, 59);
        // With a time but no type, the type is demanded next.
        run.click(R.id.saveButton);
        run.expectToast("请选择类型");
        pickType(run, 0);
        run.click(R.id.saveButton);
        // Weekdays left unchecked do not stop saving.
        run.expectToast("添加成功");
        run.expect(ClockDetailsManager.class);
        awaitRows(run, R.id.listview, 1);
        View row = row(run, R.id.listview, 0);
        assertEquals(Arrays.asList("23:59", "灯光", ""),
                Arrays.asList(text(row, R.id.time), text(row, R.id.tips), text(row, R.id.week)));
        Map<String, Object> stored = backend.store.table("clockDetails").where(c -> true).get(0);
        // Each of the seven weekday fields must be stored as false.
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            assertEquals(false, stored.get(day));
        }
    }

    /** Only model-201 devices of the customer in no talk group are offered; with none, confirm refuses. */
    @Test
    public void onlyFreeTalkDevicesAreOffered() {
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        Object other = insert("talkGroups", "name", "二号楼").get("id");
        // Already in the opened group, so listed there but not offered.
        device("2001", 201, id);
        // In another group, so not offered.
        device("2002", 201, other);
        // Free but model 1, so not offered.
        device("2003", 1, null);
        // The only device that is free, model 201 and of this customer.
        device("2004", 201, null);
        // Free and model 201 but under another customer, so not offered.
        Map<String, Object> stranger = DeviceApi.newDevice(backend.store, customerId + 1, "2005", "外单位", null);
        stranger.put("model", 201);
        AppRun run = openTalkGroup("一号楼", 2);
        awaitRows(run, R.id.device_manager_list_view, 1);
        run.click(R.id.title_bar_add);
        run.expect(TalkDetailsManagerAdd.class);
        awaitRows(run, R.id.activity_talk_details_manager_add_list, 1);
        assertEquals("2004", text(row(run, R.id.activity_talk_details_manager_add_list, 0), R.id.terminal_id));

        // Moves the offered device into another group behind the app's back, so the reopened add
        // screen must offer nothing.
        backend.store.table("devices").where(d -> "2004".equals(d.get("code"))).get(0).put("talkGroupId", other);
        run.click(R.id.common_back);
        run.expect(TalkDetailsManager.class);
        run.click(R.id.title_bar_add);
        run.expect(TalkDetailsManagerAdd.class);
        awaitRows(run, R.id.activity_talk_details_manager_add_list, 0);
        // With nothing selected, confirm is refused with a toast.
        run.click(R.id.confirm);
        run.expectToast("未选择巡检点");
    }

    /** Without 250000 the clock tile refuses; with 280000 alone the talk screens hide add, edit and delete. */
    @Test
    public void permissionCodes() {
        // A role holding only privilege 280000, in a mutable list.
        Map<String, Object> role = insert("roles", "name", "对讲", "description", "",
                "privilegeIds", new ArrayList<>(List.of("280000")));
        // The admin stops being a super admin, so only the added role's privileges count.
        admin.put("superAdmin", false);
        ((List<Object>) admin.get("roleIds")).add(role.get("id"));
        Object id = insert("talkGroups", "name", "一号楼").get("id");
        device("2001", 201, id);
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(R.id.clock_layout);
        // The clock tile refuses with the authorityInsufficient toast and does not open.
        run.expectToast(run.app.getString(R.string.authorityInsufficient));
        run.click(R.id.talk_layout);
        run.expect(TalkManager.class);
        // The talk screens open, but add is hidden.
        assertEquals(View.INVISIBLE, run.view(R.id.add_button).getVisibility());
        awaitRows(run, R.id.listview, 1);
        View row = row(run, R.id.listview, 0);
        // Edit and delete on each group row are hidden as well.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.btn_delete).getVisibility());
        clickIn(run, row, R.id.btn_detail);
        run.expect(TalkDetailsManager.class);
        // The device screen hides add too.
        assertEquals(View.INVISIBLE, run.view(R.id.title_bar_add).getVisibility());
        awaitRows(run, R.id.device_manager_list_view, 1);
        // The delete button on a device row is also hidden.
        assertEquals(View.INVISIBLE, row(run, R.id.device_manager_list_view, 0).findViewById(R.id.btn_delete).getVisibility());
    }
}
