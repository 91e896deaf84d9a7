/*
 * Robolectric tests of the device list and of the screens and dialogs that register, edit and set
 * up devices. Each test starts its own Backend, creates devices with DeviceApi.newDevice and other
 * rows with insert() straight in the store, opens DeviceManager through open(), and then acts on
 * list rows through row(), rowButton() and menu(). Checks go to toasts, to the row maps the list
 * adapter holds, and to the maps returned when the rows were made. upload() posts JSON to the
 * backend's device endpoint the way a device would. Every helper steps the main looper after a
 * click so the app handles it before the next check.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.DeviceApi;
import backend.Store;

/** Devices: #51-#63 (list, filter, registration confirmed by a card read, edit and the settings of each model). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Backend backend;
    private Map<String, Object> admin;
    private long customerId;
    private Long rootArea;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        customerId = (Long) admin.get("customerId");
        // The admin's department; devices and new departments are placed under it.
        rootArea = (Long) admin.get("areaId");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private Map<String, Object> device(String code, String name, int model) {
        // The model is written onto the returned map after creation; tests add fields such as ele
        // or remark the same way.
        Map<String, Object> device = DeviceApi.newDevice(backend.store, customerId, code, name, rootArea);
        device.put("model", model);
        return device;
    }

    private Map<String, Object> insert(String table, Object... pairs) {
        // Puts customerId first, so each row made here belongs to the admin's customer; the pairs
        // that follow must alternate key and value.
        List<Object> row = new ArrayList<>(Arrays.asList("customerId", customerId));
        row.addAll(Arrays.asList(pairs));
        return backend.store.table(table).insert(Store.map(row.toArray()));
    }

    /** Logs in as the admin and opens the device list from the management tab. */
    private DeviceManager open(AppRun run) {
        // Needs a run that has not logged in yet, since it starts with the login.
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(R.id.device_layout);
        return run.expect(DeviceManager.class);
    }

    private ListView list(AppRun run) {
        return run.current().findViewById(R.id.device_list_view);
    }

    /** The list row of the named device, once it shows key = value (value null: any). */
    private int row(AppRun run, String name, String key, String value) {
        // A one-element array lets the lambda pass the found index back out.
        int[] found = {-1};
        run.await(name + " " + key + "=" + value, () -> {
            ListView list = list(run);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
                // Values are compared through String.valueOf, so numbers such as 65535 match their
                // text; with value null any row of that name matches, and the first match wins.
                if (name.equals(item.get("name")) && (value == null || value.equals(String.valueOf(item.get(key))))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private void rowButton(AppRun run, String name, int button) {
        int i = row(run, name, "name", null);
        // Builds a fresh row view through the adapter and clicks its button, which does not depend
        // on the ListView having laid out its children.
        list(run).getAdapter().getView(i, null, list(run)).findViewById(button).performClick();
        run.step();
    }

    /** Opens the row's settings menu and chooses an entry; returns the dialog that opens, if any. */
    private Dialog menu(AppRun run, String name, String entry) {
        rowButton(run, name, R.id.action_more);
        Dialog menu = ShadowDialog.getLatestDialog();
        // Entries are the Buttons inside linearLayout2, matched by their text.
        LinearLayout items = menu.findViewById(R.id.linearLayout2);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (items.getChildAt(i) instanceof Button && entry.equals(((Button) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                run.step();
                // If the entry opens no dialog this is whatever dialog was latest; callers that
                // expect a screen or a toast ignore it.
                return ShadowDialog.getLatestDialog();
            }
        }
        // Failing here names the entry that the menu lacks.
        throw new AssertionError("no menu entry " + entry);
    }

    private void click(AppRun run, Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        run.step();
    }

    private void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Clicks a field that opens a drop-down list and picks the named entry. */
    private void pick(AppRun run, View field, String name) {
        // The click opens a drop-down popup; its list rows are maps matched on "name".
        field.performClick();
        run.step();
        PopupWindow popup = shadowOf(run.app).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) {
                // No view is passed; position and id are both i.
                list.performItemClick(null, i, i);
                run.step();
                return;
            }
        }
        fail("no entry " + name);
    }

    /** In the tree picker that the app opened: taps the named node (DepartmentActivity) or ticks it (AuthorityActivity). */
    private void tree(AppRun run, String name) {
        // Waits because the picker activity starts asynchronously; its class decides whether a
        // node is tapped or ticked.
        run.await("picker", () -> run.current() instanceof DepartmentActivity || run.current() instanceof AuthorityActivity);
        ListView list = run.current().findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((app.tree.TreeNode) list.getAdapter().getItem(i)).getTitle())) {
                if (run.current() instanceof DepartmentActivity) {
                    // A tap picks the department; in the authority tree the caller still has to
                    // confirm after the checkbox is ticked.
                    list.performItemClick(null, i, i);
                } else {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.checkbox).performClick();
                }
                run.step();
                return;
            }
        }
        fail("no node " + name);
    }

    /** What a device uploads, as it reaches the stand-in. */
    private void upload(String json) throws Exception {
        // The loopback address and backend.port() reach the backend running in this JVM.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/api/v1/device/upload").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response makes the upload finish before the caller checks the store.
        http.getInputStream().readAllBytes();
    }

    /** The tile needs code 240000 and the add button 241000 (a role without them, via the store). */
    @Test
    public void permissions() {
        // A role holding only "200000", so the device tile must be refused.
        Map<String, Object> role = insert("roles", "name", "巡检员", "description", "", "privilegeIds",
                new ArrayList<>(List.of("200000")));
        insert("users", "username", "13900000000", "nickname", "李四", "password", Backend.passwordForm("123456"),
                "areaId", rootArea, "superAdmin", false, "firstLogin", false,
                "roleIds", new ArrayList<>(List.of(role.get("id"))), "imeis", new ArrayList<>(List.of(AppRun.DEVICE_ID)));
        AppRun run = AppRun.start(backend);
        run.login("13900000000", "123456");
        run.click(R.id.second_tab);
        run.click(R.id.device_layout);
        run.expectToast(run.app.getString(R.string.authorityInsufficient));
        assertTrue(run.current() instanceof MainActivity);

        ((List<String>) role.get("privilegeIds")).add("240000");
        // Dropping the stored refresh token makes the next start log in again instead of keeping
        // the old session.
        run.app.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE).edit().remove("RefreshToken").commit();
        run = AppRun.start(backend);
        run.login("13900000000", "123456");
        run.click(R.id.second_tab);
        run.click(R.id.device_layout);
        run.expect(DeviceManager.class);
        assertEquals(View.INVISIBLE, run.view(R.id.add).getVisibility());
    }

    /** #51: ten a page, loading more to the end; a row expands to its details. */
    @Test
    public void listPagesAndExpands() {
        // Twelve devices, codes 30000001 to 30000012 through %02d, each with ele 4.0, which the
        // list must show as 90%.
        for (int i = 1; i <= 12; i++) {
            device(String.format("300000%02d", i), "巡检器" + i, 2).put("ele", 4.0);
        }
        AppRun run = AppRun.start(backend);
        open(run);
        row(run, "巡检器10", "battery", "90%");
        // The first page holds 10 rows.
        assertEquals(10, list(run).getAdapter().getCount());
        SmartRefreshLayout refresh = run.current().findViewById(R.id.refresh_layout);
        // Loading more fetches the last 2 devices, 12 rows in all.
        refresh.autoLoadMore();
        row(run, "巡检器12", "type", "实时带屏");
        assertEquals(12, list(run).getAdapter().getCount());
        // Triggers the next load only after the footer has gone back to its idle state.
        run.await("the load-more footer to settle", () -> refresh.getState() == RefreshState.None);
        refresh.autoLoadMore();
        // With nothing left, the toast shows the text of that string resource.
        run.expectToast(run.app.getString(2131558532));

        // Clicking the first row expands it; a fresh view of it shows the details and the collapse
        // label.
        list(run).performItemClick(null, 0, 0);
        run.step();
        View view = list(run).getAdapter().getView(0, null, list(run));
        assertEquals(View.VISIBLE, view.findViewById(R.id.detail).getVisibility());
        assertEquals("折叠∧", ((TextView) view.findViewById(R.id.expand)).getText().toString());
    }

    /** #52: keyword (name or number) and department, which takes in the departments below it. */
    @Test
    public void filterByKeywordAndDepartment() {
        // The second department sits under the first; devices go to the root, to the child and to
        // the parent.
        Map<String, Object> guards = insert("areas", "parentId", rootArea, "name", "保安部", "description", "");
        Map<String, Object> gate = insert("areas", "parentId", guards.get("id"), "name", "东门岗", "description", "");
        device("40000001", "大堂机", 1);
        device("40000002", "东门机", 1).put("areaId", gate.get("id"));
        device("40000003", "西门机", 1).put("areaId", guards.get("id"));
        AppRun run = AppRun.start(backend);
        open(run);
        row(run, "大堂机", "name", null);

        run.click(R.id.filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        // The keyword matches the names of the two devices other than the first.
        type(filter, R.id.input, "门");
        click(run, filter, R.id.buttonSubmit);
        run.await("two rows", () -> list(run).getAdapter().getCount() == 2);

        run.click(R.id.filter);
        filter = ShadowDialog.getLatestDialog();
        // The device number matches only one device.
        type(filter, R.id.input, "40000002");
        click(run, filter, R.id.buttonSubmit);
        run.await("one row", () -> list(run).getAdapter().getCount() == 1);
        row(run, "东门机", "department", "东门岗");

        run.click(R.id.filter);
        filter = ShadowDialog.getLatestDialog();
        click(run, filter, R.id.department);
        tree(run, "保安部");
        run.expect(DeviceManager.class);
        assertEquals("保安部", ((TextView) filter.findViewById(R.id.department)).getText().toString());
        click(run, filter, R.id.buttonSubmit);
        // Picking the parent department lists its own device and the one of its child department:
        // 2 rows.
        run.await("the department's two rows", () -> list(run).getAdapter().getCount() == 2);
        row(run, "西门机", "department", "保安部");
    }

    /** #53: a new device number, validated and applied for, is confirmed by a card read on the device, of its model. */
    @Test
    public void registerDeviceConfirmedByCardRead() throws Exception {
        AppRun run = AppRun.start(backend);
        open(run);
        run.click(R.id.add);
        run.expect(DeviceManagerAdd.class);
        // An eight-digit number, not used by any device.
        run.type(R.id.device_code_input, "20240001");
        run.click(R.id.validAddBtn);
        run.expectToast("设备号有效");
        run.type(R.id.name_input, "东门巡检器");
        run.click(R.id.add_department);
        tree(run, "示例物业");
        run.expect(DeviceManagerAdd.class);
        run.assertText(R.id.add_department, "示例物业");
        run.click(R.id.add_confirm);
        // Confirming only records an application with status 0; no device exists yet.
        run.await("the pending application", () -> !backend.store.table("deviceRegists").of(customerId).isEmpty());
        Map<String, Object> regist = backend.store.table("deviceRegists").of(customerId).get(0);
        assertEquals(0, regist.get("status"));
        assertTrue(backend.store.table("devices").where(d -> "20240001".equals(d.get("code"))).isEmpty());

        // A card read from a device with this number and model 3 confirms the application.
        upload("{\"type\":\"read\",\"deviceCode\":\"20240001\",\"card\":\"00001234\",\"model\":3}");
        // The application turns to status 2 and the device is created with the model that the
        // upload reported.
        assertEquals(2, regist.get("status"));
        assertEquals(3, backend.store.table("devices").where(d -> "20240001".equals(d.get("code"))).get(0).get("model"));
        run.expectToast("添加设备成功");
        run.expect(DeviceManager.class);
        row(run, "东门巡检器", "code", "20240001");
    }

    /** #53: the number's length, name and department are checked; a used number is refused. */
    @Test
    public void registrationRefusals() {
        device("12345678", "旧机", 1);
        AppRun run = AppRun.start(backend);
        open(run);
        run.click(R.id.add);
        run.expect(DeviceManagerAdd.class);
        // Seven digits fail the length check before any request is made.
        run.type(R.id.device_code_input, "1234567");
        run.click(R.id.add_confirm);
        run.expectToast("请输入正确的设备编号");
        run.click(R.id.validAddBtn);
        run.expectToast("设备号验证无效");
        // Clears the recorded toasts, so the same text expected next must come from the second
        // validation.
        ShadowToast.reset();
        // This number is already taken by the device made at the start.
        run.type(R.id.device_code_input, "12345678");
        run.click(R.id.validAddBtn);
        run.expectToast("设备号验证无效");
        // The checks come in order: name, then department, then whether the number is free.
        run.click(R.id.add_confirm);
        run.expectToast("请输入名称");
        run.type(R.id.name_input, "新机");
        run.click(R.id.add_confirm);
        run.expectToast("请选择部门");
        run.click(R.id.add_department);
        tree(run, "示例物业");
        run.expect(DeviceManagerAdd.class);
        run.click(R.id.add_confirm);
        run.expectToast("设备号无效或已被使用");
        // No application is stored, and the screen stays open.
        assertTrue(backend.store.table("deviceRegists").of(customerId).isEmpty());
        assertTrue(run.current() instanceof DeviceManagerAdd);
    }

    /** #54: name, remark, department, mode and patrolman are edited and listed back. */
    @Test
    public void editDevice() {
        Map<String, Object> guards = insert("areas", "parentId", rootArea, "name", "保安部", "description", "");
        // A patrolman in the new department, to be chosen for the device.
        insert("patrolmen", "name", "王五", "areaId", guards.get("id"), "card", "00000555", "remark", "");
        device("50000001", "一号机", 2);
        AppRun run = AppRun.start(backend);
        open(run);
        rowButton(run, "一号机", R.id.action_one);
        run.expect(DeviceManagerModify.class);
        run.assertText(R.id.project_code, "50000001");
        run.type(R.id.project_name, "东区一号机");
        run.type(R.id.project_remark, "夜班用");
        run.click(R.id.project_department);
        tree(run, "保安部");
        run.expect(DeviceManagerModify.class);
        // The mode and the patrolman are picked from drop-down lists.
        pick(run, run.view(R.id.project_mode), "采点模式");
        pick(run, run.view(R.id.project_patrolman), "王五");
        run.click(R.id.save_button);
        run.expectToast("修改成功");
        run.expect(DeviceManager.class);
        // Waits until the saved row lists the chosen patrolman, then checks the other edited
        // fields.
        int i = row(run, "东区一号机", "user", "王五");
        Map<?, ?> item = (Map<?, ?>) list(run).getAdapter().getItem(i);
        assertEquals("保安部", item.get("department"));
        assertEquals("采点模式", item.get("mode"));
        assertEquals("夜班用", item.get("remark"));
    }

    /** #55: the row's mode button switches between normal, collect-checkpoint and person-button mode. */
    @Test
    public void switchMode() {
        // The remark is checked at the end: switching modes must leave it as it was.
        device("55000001", "一号机", 1).put("remark", "大堂");
        AppRun run = AppRun.start(backend);
        open(run);
        rowButton(run, "一号机", R.id.mode);
        click(run, ShadowDialog.getLatestDialog(), R.id.person_mode);
        run.expectToast("修改成功");
        row(run, "一号机", "mode", "人员钮模式");
        rowButton(run, "一号机", R.id.mode);
        click(run, ShadowDialog.getLatestDialog(), R.id.normal_mode);
        row(run, "一号机", "mode", "正常模式");
        row(run, "一号机", "remark", "大堂");
    }

    /** #56: lines are assigned in the line picker and kept on the device. */
    @Test
    public void assignLines() {
        Map<String, Object> north = insert("lines", "name", "北线", "areaId", rootArea, "remark", "");
        insert("lines", "name", "南线", "areaId", rootArea, "remark", "");
        Map<String, Object> device = device("56000001", "一号机", 2);
        AppRun run = AppRun.start(backend);
        open(run);
        // This entry opens a tree picker instead of a dialog; confirmText saves the ticked lines.
        menu(run, "一号机", "设定线路");
        tree(run, "北线");
        run.click(R.id.confirmText);
        run.expectToast("设置线路成功");
        run.expect(DeviceManager.class);
        // Only the ticked line is kept on the device.
        assertEquals(List.of(north.get("id")), device.get("lineIds"));
    }

    /** #57: the prompt sound of a screen model; the GPS model refuses it. */
    @Test
    public void setSound() {
        // A model-2 device offers the sound setting; the model-3 device must refuse it with a
        // toast.
        device("57000001", "一号机", 2);
        device("57000002", "二号机", 3);
        AppRun run = AppRun.start(backend);
        open(run);
        Dialog dialog = menu(run, "一号机", "设定声音");
        // Submitting with no sound chosen shows the prompt and saves nothing.
        click(run, dialog, R.id.select);
        run.expectToast("请选择声音");
        pick(run, dialog.findViewById(R.id.item1), "振动");
        click(run, dialog, R.id.select);
        run.expectToast("设置声音成功");
        row(run, "一号机", "voice", "振动(语音款：语音+震动)");

        menu(run, "二号机", "设定声音");
        run.expectToast("该设备不支持声音设置");
    }

    /** #58: sound type, default and controlled volume and the control hours of the volume model. */
    @Test
    public void setVolumeSchedule() {
        // The model-4 dialog also holds two volume bars and the hours during which the controlled
        // volume applies.
        Map<String, Object> device = device("58000001", "一号机", 4);
        AppRun run = AppRun.start(backend);
        open(run);
        Dialog dialog = menu(run, "一号机", "设定声音");
        click(run, dialog, R.id.select);
        run.expectToast("请选择声音类型");
        pick(run, dialog.findViewById(R.id.title1), "蜂鸣+振动");
        ((SeekBar) dialog.findViewById(R.id.former_volume)).setProgress(7);
        ((SeekBar) dialog.findViewById(R.id.control_volume)).setProgress(2);
        type(dialog, R.id.begin_time, "22:00");
        type(dialog, R.id.finish_time, "06:00");
        click(run, dialog, R.id.select);
        run.expectToast("设置声音成功");
        row(run, "一号机", "voice", "蜂鸣+振动(语音款：震动)");
        assertEquals(7, device.get("defaultValue"));
        assertEquals(2, device.get("controlValue"));
        // The start hour is stored as DateUtils.parseTime gives it for "22:00".
        assertEquals(com.raltenia.wmf.utils.DateUtils.parseTime("22:00", "HH:mm"), device.get("controlStartTime"));
    }

    /** #59: names are synced to the device on its next upload. */
    @Test
    public void syncNames() {
        // A model-201 device; confirming sets its syncNames flag in the store.
        Map<String, Object> device = device("59000001", "K5机", 201);
        AppRun run = AppRun.start(backend);
        open(run);
        click(run, menu(run, "K5机", "同步名称"), R.id.buttonSubmit);
        run.expectToast("同步名称成功");
        assertEquals(true, device.get("syncNames"));
    }

    /** #60: an alarm-clock group is chosen and listed on the device. */
    @Test
    public void assignClockGroup() {
        insert("clockGroups", "name", "早班");
        insert("clockGroups", "name", "夜班");
        device("60000001", "一号机", 0);
        AppRun run = AppRun.start(backend);
        open(run);
        menu(run, "一号机", "设定闹铃");
        // Waits for a showing dialog with the select button, as the dialog appears only after the
        // clock groups have loaded.
        run.await("the clock dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.select) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(run, dialog, R.id.select);
        run.expectToast("请选择闹铃");
        pick(run, dialog.findViewById(R.id.item1), "夜班");
        click(run, dialog, R.id.select);
        run.expectToast("设置闹铃成功");
        row(run, "一号机", "clock", "夜班");
    }

    /** #61: Wi-Fi and GPS of the smart inspector: shown back, and the dialog's checks. */
    @Test
    public void wifiAndGps() {
        // A model-201 device takes its battery from k5Ele, shown as 80%.
        device("61000001", "K5机", 201).put("k5Ele", 80);
        AppRun run = AppRun.start(backend);
        open(run);
        row(run, "K5机", "battery", "80%");
        menu(run, "K5机", "设置WIFI和GPS");
        run.await("the Wi-Fi dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.wifi_name) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.wifi_name, "Office");
        // A seven-character password is refused; eight characters pass.
        type(dialog, R.id.wifi_password, "1234567");
        click(run, dialog, R.id.buttonSubmit);
        run.expectToast("请输入有效的WIFI名称和密码");
        type(dialog, R.id.wifi_password, "12345678");
        ((CheckBox) dialog.findViewById(R.id.open_gps)).setChecked(true);
        // 29 seconds is below the allowed range of 30 to 3600.
        type(dialog, R.id.et_custom_model, "29");
        click(run, dialog, R.id.buttonSubmit);
        run.expectToast("GPS间隔时间范围：30-3600秒");
        type(dialog, R.id.et_custom_model, "120");
        // A start later than the end is refused; the hours cannot run past midnight.
        type(dialog, R.id.start_time, "18:00");
        type(dialog, R.id.end_time, "08:00");
        click(run, dialog, R.id.buttonSubmit);
        run.expectToast("开始时间必须早于结束时间");
        type(dialog, R.id.start_time, "07:30");
        type(dialog, R.id.end_time, "19:00");
        click(run, dialog, R.id.buttonSubmit);
        run.expectToast("设置WIFI和GPS成功");

        menu(run, "K5机", "设置WIFI和GPS");
        // Waits for a new dialog instance, so the values read below come back from the saved
        // settings.
        run.await("the Wi-Fi dialog again", () -> ShadowDialog.getLatestDialog() != dialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.wifi_name) != null);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Office", ((TextView) again.findViewById(R.id.wifi_name)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.open_gps)).isChecked());
        assertEquals("120", ((TextView) again.findViewById(R.id.et_custom_model)).getText().toString());
        assertEquals("07:30", ((TextView) again.findViewById(R.id.start_time)).getText().toString());
        assertEquals("19:00", ((TextView) again.findViewById(R.id.end_time)).getText().toString());
    }

    /** #62: fingerprint download is opened after a confirmation. */
    @Test
    public void fingerprintDownload() {
        // A model-102 device whose fingerprint download starts off and is switched on after
        // confirming.
        device("62000001", "指纹机", 102);
        AppRun run = AppRun.start(backend);
        open(run);
        row(run, "指纹机", "fingerprint", "否");
        click(run, menu(run, "指纹机", "开启指纹下载"), R.id.buttonSubmit);
        run.expectToast("开启指纹下载成功");
        row(run, "指纹机", "fingerprint", "是");
    }

    /** #63: fingerprint verification mode, default or 0-1440 minutes. */
    @Test
    public void fingerprintMode() {
        device("63000001", "指纹机", 103);
        AppRun run = AppRun.start(backend);
        open(run);
        Dialog dialog = menu(run, "指纹机", "验证指纹模式");
        // The dialog starts with 15 in the field.
        assertEquals("15", ((TextView) dialog.findViewById(R.id.et_custom_model)).getText().toString());
        // Empty, above 1440 and non-numeric input each put their own message in tv_error, and the
        // dialog stays open.
        type(dialog, R.id.et_custom_model, "");
        click(run, dialog, R.id.buttonSubmit);
        assertEquals("请输入时间间隔", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        type(dialog, R.id.et_custom_model, "1441");
        click(run, dialog, R.id.buttonSubmit);
        assertEquals("时间间隔必须在0-1440之间", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        type(dialog, R.id.et_custom_model, "abc");
        click(run, dialog, R.id.buttonSubmit);
        assertEquals("请输入有效的数字", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.et_custom_model, "30");
        click(run, dialog, R.id.buttonSubmit);
        run.expectToast("验证指纹模式成功");
        row(run, "指纹机", "fingerprintModel", "30");

        dialog = menu(run, "指纹机", "验证指纹模式");
        ((CheckBox) dialog.findViewById(R.id.cb_default)).setChecked(true);
        click(run, dialog, R.id.buttonSubmit);
        row(run, "指纹机", "fingerprintModel", "65535");
        assertFalse(dialog.isShowing());
    }
}
