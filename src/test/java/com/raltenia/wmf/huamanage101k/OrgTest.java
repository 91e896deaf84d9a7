/*
 * Covers the screens that manage roles, admin accounts, patrolmen and departments, together with
 * the tree and paged pickers they open. Each test seeds rows straight into backend.store, logs in
 * as the super admin, works the screens, and then checks toasts, the rows drawn on screen and the
 * stored rows. The private helpers fall into two groups. The insert helpers add rows scoped to the
 * admin's customer and, unless told otherwise, to the root area. The screen helpers render list
 * rows through the adapter, find tree nodes by title, fire clicks, long presses and load-more, and
 * call run.step() or poll with run.await so that posted work settles before the next check.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.tree.TreeNode;
import backend.Backend;
import backend.Store;

/** Roles, admin accounts, patrolmen, departments and the three pickers: #81-#97, #124-#126. */
@RunWith(RobolectricTestRunner.class)
public class OrgTest {
    private Backend backend;
    private Map<String, Object> admin;
    /**
     * The admin's customer; every seeded row carries it, and rows() filters by it.
     */
    private long customerId;
    /**
     * The id of the root area: the parent of seeded departments and the default area of seeded
     * admins and patrolmen.
     */
    private Long rootId;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        customerId = (Long) admin.get("customerId");
        rootId = (Long) admin.get("areaId");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    // --- store preconditions ---

    private Map<String, Object> role(String name, String... codes) {
        // The codes go into an ArrayList because List.of returns an immutable list and the stored
        // row's list must stay changeable.
        return backend.store.table("roles").insert(Store.map("customerId", customerId, "name", name,
                "description", "", "privilegeIds", new ArrayList<>(List.of(codes))));
    }

    private Map<String, Object> user(String phone, String name, Object... roleIds) {
        // The password is stored in the form the backend checks. The test device's id is already
        // in imeis, so logging in as this user skips the new-phone check.
        return backend.store.table("users").insert(Store.map("customerId", customerId, "username", phone,
                "nickname", name, "password", Backend.passwordForm("123456"), "areaId", rootId, "superAdmin", false,
                "firstLogin", false, "roleIds", new ArrayList<>(List.of(roleIds)),
                "imeis", new ArrayList<>(List.of(AppRun.DEVICE_ID))));
    }

    private Map<String, Object> area(String name, Object parentId) {
        // parentId sets the node's place in the department tree; passing rootId makes a top-level
        // department.
        return backend.store.table("areas").insert(Store.map("customerId", customerId, "parentId", parentId,
                "name", name, "description", ""));
    }

    private Map<String, Object> patrolman(String name, String card) {
        // Seeded in the root area, so edit forms are expected to show the root's name as the
        // department.
        return backend.store.table("patrolmen").insert(Store.map("customerId", customerId, "name", name,
                "areaId", rootId, "card", card, "remark", ""));
    }

    private List<Map<String, Object>> rows(String table) {
        // Returns only this customer's rows, in insertion order as the index-based assertions
        // assume.
        return backend.store.table(table).of(customerId);
    }

    // --- driving the screens ---

    /** Logs in as the super admin and opens a tile of the management menu. */
    private AppRun open(int tile) {
        // A fresh app start, then a full log-in, the management tab, and finally the given tile.
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.second_tab);
        run.click(tile);
        return run;
    }

    /** Row i of a list, as its adapter draws it. */
    private static View row(ListView list, int i) {
        // Passing a null convertView makes the adapter build a new row from its current data; the
        // result is not the view on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickIn(AppRun run, View row, int id) {
        // Clicks a child of a freshly built row, relying on the listeners the adapter attached;
        // step() then runs the work the click posted.
        row.findViewById(id).performClick();
        run.step();
    }

    /** Waits until the list on screen holds n rows, and returns it. */
    private static ListView rowsShown(AppRun run, int id, int n) {
        ListView list = run.view(id);
        // Polls rather than reading once, because the list is filled only after the backend
        // answers.
        run.await(n + " rows", () -> list.getAdapter().getCount() == n);
        return list;
    }

    /** The position of the tree row with this title. */
    private static int node(ListView tree, String title) {
        // Scans the rows in order and returns the first whose title matches; a missing title fails
        // the test with that title in the message.
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            if (((TreeNode<?, ?>) tree.getAdapter().getItem(i)).getTitle().equals(title)) {
                return i;
            }
        }
        throw new AssertionError("no node " + title);
    }

    private static void tap(AppRun run, ListView list, int position) {
        // The position is passed as the item id as well.
        list.performItemClick(row(list, position), position, position);
        run.step();
    }

    private static void longPress(AppRun run, ListView list, int position) {
        // Calls the long-click listener directly; if none is set, this throws.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
        run.step();
    }

    /** In a tree picker (DepartmentActivity), taps the node with this title. */
    private static void pick(AppRun run, String title) {
        ListView tree = run.view(R.id.listView);
        tap(run, tree, node(tree, title));
    }

    /** In the multi-select tree picker (AuthorityActivity), ticks the node with this title. */
    private static void tick(AppRun run, String title) {
        ListView tree = run.view(R.id.listView);
        // Clicks only the checkbox in a fresh row. No step() follows, because the selection is
        // read once the picker is confirmed.
        row(tree, node(tree, title)).findViewById(R.id.checkbox).performClick();
    }

    private static void loadMore(AppRun run, int id) {
        RefreshLayout layout = (RefreshLayout) run.<View>view(id);
        // await retries until autoLoadMore returns true, that is, until the layout accepts the
        // load request.
        run.await("load more", layout::autoLoadMore);
    }

    // --- roles ---

    /** #81, #82, #125: a role gets privileges ticked in the tree picker, is saved and listed. */
    @Test
    public void addRole() {
        AppRun run = open(R.id.authority_layout);
        run.expect(AuthorityManager.class);
        run.click(R.id.add_button);
        run.expect(AuthorityManagerAdd.class);
        run.type(R.id.nameEdit, "巡检主管");
        run.click(R.id.authorityView);
        run.expect(AuthorityActivity.class);
        ListView tree = run.view(R.id.listView);
        // The parent row is tapped before the child is ticked, so the child's row must already be
        // present in the tree.
        tap(run, tree, node(tree, "组织管理"));
        tick(run, "巡检人员");
        run.click(R.id.confirmText);
        run.expect(AuthorityManagerAdd.class);
        // Ticking one node also ticks its three sub-privileges, and the field lists the parent as
        // well, giving five names in tree order.
        run.assertText(R.id.authorityView, "组织管理,巡检人员,添加巡检人员,修改巡检人员,删除巡检人员");
        run.click(R.id.saveButton);
        run.expectToast("添加成功");
        run.expect(AuthorityManager.class);
        assertEquals("巡检主管", text(row(rowsShown(run, R.id.authority_manage_listview, 1), 0), R.id.tv_name));
        // Worked codes: the parent 100000, the ticked 120000, and its children 121000 to 123000,
        // saved in that order.
        assertEquals(List.of("100000", "120000", "121000", "122000", "123000"), rows("roles").get(0).get("privilegeIds"));
    }

    /** #83: a role's name and privileges are changed; the picker starts with the saved ones ticked. */
    @Test
    public void editRole() {
        Map<String, Object> role = role("巡检主管", "100000", "120000");
        AppRun run = open(R.id.authority_layout);
        clickIn(run, row(rowsShown(run, R.id.authority_manage_listview, 1), 0), R.id.btn_edit);
        run.expect(AuthorityManagerAdd.class);
        // The field shows names for the saved codes 100000 and 120000, though not in the order
        // they were stored.
        run.assertText(R.id.authorityView, "巡检人员,组织管理");
        run.type(R.id.nameEdit, "值班主管");
        run.click(R.id.authorityView);
        run.expect(AuthorityActivity.class);
        ListView tree = run.view(R.id.listView);
        // The picker opens with the saved privileges already ticked.
        assertTrue(((TreeNode<?, ?>) tree.getAdapter().getItem(node(tree, "组织管理"))).isChecked());
        tick(run, "记录查看");
        run.click(R.id.confirmText);
        run.expect(AuthorityManagerAdd.class);
        run.click(R.id.saveButton);
        run.expectToast("修改成功");
        run.expect(AuthorityManager.class);
        assertEquals("值班主管", role.get("name"));
        // containsAll leaves room for other codes; 3160000 and 3161000 have seven digits, unlike
        // the other codes.
        assertTrue(((List<?>) role.get("privilegeIds")).containsAll(List.of("120000", "300000", "310000", "3160000", "3161000")));
    }

    /** #84: a role is deleted after the confirmation; its admins lose it. */
    @Test
    public void deleteRole() {
        Map<String, Object> role = role("巡检主管", "120000");
        Map<String, Object> user = user("13900000001", "李四", role.get("id"));
        AppRun run = open(R.id.authority_layout);
        clickIn(run, row(rowsShown(run, R.id.authority_manage_listview, 1), 0), R.id.btn_delete);
        run.click(R.id.yes);
        run.expectToast("删除成功");
        rowsShown(run, R.id.authority_manage_listview, 0);
        assertTrue(((List<?>) user.get("roleIds")).isEmpty());
    }

    /** Roles: the form's checks; the list is one plain array, so loading more only says there is no more. */
    @Test
    public void roleRules() {
        // Eleven roles, one more than the ten-row pages seen elsewhere; all of them appear in one
        // load.
        for (int i = 1; i <= 11; i++) {
            role("权限组" + i, "120000");
        }
        AppRun run = open(R.id.authority_layout);
        rowsShown(run, R.id.authority_manage_listview, 11);
        loadMore(run, R.id.authority_manage_smartrefreshlayout);
        // Loading more fetches nothing and only shows the no_more toast.
        run.expectToast(run.app.getString(R.string.no_more));
        run.click(R.id.add_button);
        run.expect(AuthorityManagerAdd.class);
        run.click(R.id.saveButton);
        // With both fields empty, the name is checked first; the privilege check follows once a
        // name is typed.
        run.expectToast("名称不能为空");
        run.type(R.id.nameEdit, "巡检主管");
        run.click(R.id.saveButton);
        run.expectToast("请选择权限");
        // Neither refused save added a row.
        assertEquals(11, rows("roles").size());
    }

    // --- admin accounts ---

    /** #85, #86, #124, #125: an admin is added with a department and roles from the two pickers, and listed. */
    @Test
    public void addAdmin() {
        area("一号楼", rootId);
        Map<String, Object> role = role("巡检主管", "120000");
        AppRun run = open(R.id.admin_layout);
        run.expect(AdminAccount.class);
        // The list already holds the super admin's own row, so an added admin becomes row 1.
        assertEquals(AppRun.ADMIN, text(row(rowsShown(run, R.id.listView, 1), 0), R.id.tv_phone));
        run.click(R.id.add);
        run.expect(AdminAccountAdd.class);
        run.type(R.id.activity_admin_account_add_name, "李四");
        run.type(R.id.activity_admin_account_add_phone, "13900000001");
        run.click(R.id.activity_admin_account_add_department);
        run.expect(DepartmentActivity.class);
        pick(run, "一号楼");
        run.expect(AdminAccountAdd.class);
        run.assertText(R.id.activity_admin_account_add_department, "一号楼");
        run.click(R.id.activity_admin_account_add_authority);
        run.expect(AuthorityActivity.class);
        tick(run, "巡检主管");
        run.click(R.id.confirmText);
        run.expect(AdminAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("添加成功");
        run.expect(AdminAccount.class);
        View added = row(rowsShown(run, R.id.listView, 2), 1);
        assertEquals("13900000001", text(added, R.id.tv_phone));
        assertEquals("一号楼", text(added, R.id.tv_department));
        assertEquals("巡检主管", text(added, R.id.tv_authority));
        // The stored row keeps the role's id, not its name.
        assertEquals(List.of(role.get("id")), rows("users").get(1).get("roleIds"));
    }

    /** #87: an admin's name and phone are changed. */
    @Test
    public void editAdmin() {
        Map<String, Object> user = user("13900000001", "李四", role("巡检主管", "120000").get("id"));
        AppRun run = open(R.id.admin_layout);
        clickIn(run, row(rowsShown(run, R.id.listView, 2), 1), R.id.btn_edit);
        run.expect(AdminAccountAdd.class);
        // The seeded user sits in the root area, so the form opens showing the root's name and the
        // role picked for it.
        run.assertText(R.id.activity_admin_account_add_department, "示例物业");
        run.assertText(R.id.activity_admin_account_add_authority, "巡检主管");
        run.type(R.id.activity_admin_account_add_name, "李四四");
        run.type(R.id.activity_admin_account_add_phone, "13900000002");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("修改成功");
        run.expect(AdminAccount.class);
        assertEquals("李四四", text(row(rowsShown(run, R.id.listView, 2), 1), R.id.tv_name));
        // The phone is saved as the username, so changing it changes the log-in name.
        assertEquals("13900000002", user.get("username"));
    }

    /** #88: an admin is deleted after the confirmation. */
    @Test
    public void deleteAdmin() {
        user("13900000001", "李四");
        AppRun run = open(R.id.admin_layout);
        clickIn(run, row(rowsShown(run, R.id.listView, 2), 1), R.id.btn_delete);
        run.click(R.id.okButton);
        run.expectToast("删除成功");
        rowsShown(run, R.id.listView, 1);
        // Only the super admin's row remains.
        assertEquals(1, rows("users").size());
    }

    /**
     * #89 and the permission codes: a new admin's password is reset; logging in as that admin, the menus
     * follow the codes of the admin's role (patrolmen yes, admins and departments no).
     */
    @Test
    public void resetPasswordThenRolesDecideTheMenus() {
        // This role grants patrolman adding (121000) but not editing or deleting, and no admin or
        // department codes; the menu checks below follow from it.
        Map<String, Object> role = role("巡检主管", "100000", "120000", "121000");
        user("13900000001", "李四", role.get("id"));
        AppRun run = open(R.id.admin_layout);
        clickIn(run, row(rowsShown(run, R.id.listView, 2), 1), R.id.btn_authority);
        run.type(R.id.newpwdEdit, "654321");
        // The two passwords differ, which gives status_different_pwd and changes nothing.
        run.type(R.id.rePwdEdit, "654320");
        run.click(R.id.okButton);
        run.expectToast(run.app.getString(R.string.status_different_pwd));
        run.type(R.id.rePwdEdit, "654321");
        run.click(R.id.okButton);
        run.expectToast("重置密码成功");

        // Removes the super admin's refresh token so the next start shows the form for the new
        // admin.
        run.app.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE).edit().remove("RefreshToken").commit();
        run = AppRun.start(backend);
        run.login("13900000001", "654321");
        run.click(R.id.second_tab);
        run.click(R.id.admin_layout);
        run.expectToast(run.app.getString(R.string.authorityInsufficient));
        run.click(R.id.department_layout);
        // Without the department code the tile does nothing: the main screen stays and no toast is
        // checked.
        assertTrue(run.current() instanceof MainActivity);
        // Seeded after log-in; the list is loaded when its screen opens.
        patrolman("王五", "0001");
        run.click(R.id.patrol_layout);
        run.expect(PatrolAccount.class);
        assertEquals(View.VISIBLE, run.view(R.id.add_button).getVisibility());
        View man = row(rowsShown(run, R.id.list, 1), 0);
        // Edit and delete are INVISIBLE rather than GONE, so the row keeps its layout.
        assertEquals(View.INVISIBLE, man.findViewById(R.id.btn_edit).getVisibility());
        assertEquals(View.INVISIBLE, man.findViewById(R.id.btn_delete).getVisibility());
    }

    /**
     * Admins: paging to the end; the form's checks; a phone that already has an account (100001);
     * the super admin is not deleted.
     */
    @Test
    public void adminRules() {
        for (int i = 1; i <= 10; i++) {
            // Phones 13900000001 to 13900000010; with the super admin that makes 11 users.
            user(String.format("139000000%02d", i), "管理员" + i);
        }
        AppRun run = open(R.id.admin_layout);
        rowsShown(run, R.id.listView, 10);
        loadMore(run, R.id.refreshLayout);
        // Worked paging: ten rows come on the first page, one load more brings row 11, and the
        // next load shows loading_end.
        rowsShown(run, R.id.listView, 11);
        loadMore(run, R.id.refreshLayout);
        run.expectToast(run.app.getString(R.string.loading_end));

        // Row 0 is the super admin, and deleting it is refused with inner_error.
        clickIn(run, row(run.view(R.id.listView), 0), R.id.btn_delete);
        run.click(R.id.okButton);
        run.expectToast(run.app.getString(R.string.inner_error));
        // Waits until the progress dialog has closed, so the count below is read after the request
        // is answered.
        run.await("delete answered", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(11, rows("users").size());

        run.click(R.id.add);
        run.expect(AdminAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("名称不能为空");
        run.type(R.id.activity_admin_account_add_name, "李四");
        // A seven-digit phone fails the format check.
        run.type(R.id.activity_admin_account_add_phone, "1390000");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("请输入正确的手机号");
        // The super admin's phone passes the format check but is already taken; that refusal only
        // comes after every local check passes.
        run.type(R.id.activity_admin_account_add_phone, AppRun.ADMIN);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("请选择部门");
        run.click(R.id.activity_admin_account_add_department);
        run.expect(DepartmentActivity.class);
        pick(run, "示例物业");
        run.expect(AdminAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("请选择权限");
        // The role is added while the form is open; the picker loads roles when it is opened.
        role("巡检主管", "120000");
        run.click(R.id.activity_admin_account_add_authority);
        run.expect(AuthorityActivity.class);
        tick(run, "巡检主管");
        run.click(R.id.confirmText);
        run.expect(AdminAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("手机号码已存在");
        // No refused submit added a row.
        assertEquals(11, rows("users").size());
    }

    // --- patrolmen ---

    /** #90, #91, #124: a patrolman is added with a department from the picker and listed. */
    @Test
    public void addPatrolman() {
        area("一号楼", rootId);
        AppRun run = open(R.id.patrol_layout);
        run.expect(PatrolAccount.class);
        run.click(R.id.add_button);
        run.expect(PatrolAccountAdd.class);
        run.type(R.id.node_manager_add_name, "王五");
        // Any card text is accepted here; the list shows it behind a label, as do the remarks.
        run.type(R.id.node_manager_add_card, "00A1B2C3");
        run.type(R.id.node_manager_add_remark, "夜班");
        run.click(R.id.node_manager_add_department);
        run.expect(DepartmentActivity.class);
        pick(run, "一号楼");
        run.expect(PatrolAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("添加成功");
        run.expect(PatrolAccount.class);
        View added = row(rowsShown(run, R.id.list, 1), 0);
        assertEquals("王五", text(added, R.id.name));
        assertEquals("一号楼", text(added, R.id.department));
        assertEquals("卡号：00A1B2C3", text(added, R.id.card));
        assertEquals("备注：夜班", text(added, R.id.remark));
    }

    /** #92: a patrolman's card is changed. */
    @Test
    public void editPatrolman() {
        Map<String, Object> man = patrolman("王五", "0001");
        AppRun run = open(R.id.patrol_layout);
        clickIn(run, row(rowsShown(run, R.id.list, 1), 0), R.id.btn_edit);
        run.expect(PatrolAccountAdd.class);
        // The edit form starts from the stored department, here the root.
        run.assertText(R.id.node_manager_add_department, "示例物业");
        run.type(R.id.node_manager_add_card, "0002");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("修改成功");
        run.expect(PatrolAccount.class);
        assertEquals("卡号：0002", text(row(rowsShown(run, R.id.list, 1), 0), R.id.card));
        // The stored row itself is changed, not a copy.
        assertEquals("0002", man.get("card"));
    }

    /** #93: a patrolman is deleted after the confirmation. */
    @Test
    public void deletePatrolman() {
        patrolman("王五", "0001");
        AppRun run = open(R.id.patrol_layout);
        clickIn(run, row(rowsShown(run, R.id.list, 1), 0), R.id.btn_delete);
        run.click(R.id.ok_button);
        run.expectToast("删除成功");
        rowsShown(run, R.id.list, 0);
        assertTrue(rows("patrolmen").isEmpty());
    }

    /** Patrolmen: one plain list (no more pages); the form's checks; a card already given to another patrolman. */
    @Test
    public void patrolmanRules() {
        for (int i = 1; i <= 11; i++) {
            // Cards 0001 to 0011, so 0001 is already taken when the form reuses it below.
            patrolman("巡检员" + i, String.format("%04d", i));
        }
        AppRun run = open(R.id.patrol_layout);
        rowsShown(run, R.id.list, 11);
        loadMore(run, R.id.refreshLayout);
        // All eleven show at once; loading more only shows the hua001027 string.
        run.expectToast(run.app.getString(R.string.hua001027));
        run.click(R.id.add_button);
        run.expect(PatrolAccountAdd.class);
        run.type(R.id.node_manager_add_name, "王五");
        run.click(R.id.layoutHeader_textView_submit);
        // The name is typed but the card is empty, so the card check refuses next; the department
        // check follows.
        run.expectToast("卡号不能为空");
        run.type(R.id.node_manager_add_card, "0001");
        run.click(R.id.layoutHeader_textView_submit);
        run.expectToast("请选择部门");
        run.click(R.id.node_manager_add_department);
        run.expect(DepartmentActivity.class);
        pick(run, "示例物业");
        run.expect(PatrolAccountAdd.class);
        run.click(R.id.layoutHeader_textView_submit);
        // The duplicate card is refused by the server and shown with the connection_exception
        // string.
        run.expectToast(run.app.getString(R.string.connection_exception));
        assertEquals(11, rows("patrolmen").size());
    }

    // --- departments ---

    /** #94, #95: the tree shows the root; a long press on it adds a sub-department. */
    @Test
    public void addDepartment() {
        AppRun run = open(R.id.department_layout);
        run.expect(DepartmentManager.class);
        // At first the tree holds only the root.
        ListView tree = rowsShown(run, R.id.lv_department, 1);
        longPress(run, tree, 0);
        // A long press opens a dialog naming the selected department.
        run.assertText(R.id.et_title, "所选部门：示例物业");
        run.click(R.id.btn_add);
        run.type(R.id.et_name, "一号楼");
        run.click(R.id.btn_yes);
        run.expectToast("添加成功");
        rowsShown(run, R.id.lv_department, 2);
        // The new department is drawn directly under the root.
        assertEquals(1, node(tree, "一号楼"));
        // Row 0 is the root; row 1 is the new department, and its parent is the root.
        assertEquals(rootId, rows("areas").get(1).get("parentId"));
    }

    /** #96: a department is renamed; its description is kept. */
    @Test
    public void editDepartment() {
        Map<String, Object> area = area("一号楼", rootId);
        // Sets a description straight on the stored row; the rename must keep it unchanged.
        area.put("description", "保留描述");
        AppRun run = open(R.id.department_layout);
        longPress(run, rowsShown(run, R.id.lv_department, 2), 1);
        run.click(R.id.btn_edit);
        run.assertText(R.id.et_name, "一号楼");
        run.type(R.id.et_name, "二号楼");
        run.click(R.id.btn_yes);
        run.expectToast("修改成功");
        ListView tree = run.view(R.id.lv_department);
        // Waits for the refreshed tree to show the new title.
        run.await("renamed", () -> ((TreeNode<?, ?>) tree.getAdapter().getItem(1)).getTitle().equals("二号楼"));
        assertEquals("二号楼", area.get("name"));
        assertEquals("保留描述", area.get("description"));
    }

    /** #97: an empty department is deleted after the confirmation. */
    @Test
    public void deleteDepartment() {
        area("一号楼", rootId);
        AppRun run = open(R.id.department_layout);
        longPress(run, rowsShown(run, R.id.lv_department, 2), 1);
        run.click(R.id.btn_delete);
        run.click(R.id.btn_yes);
        run.expectToast("删除成功");
        rowsShown(run, R.id.lv_department, 1);
    }

    /**
     * Departments: the root offers no delete; one with sub-departments is refused (110001); one still holding
     * a patrolman is refused too; a name is required.
     */
    @Test
    public void departmentRules() {
        // Tree: the root, the first building with one sub-unit, and the second building holding
        // one patrolman; four rows in all.
        Map<String, Object> east = area("一号楼", rootId);
        area("一单元", east.get("id"));
        Map<String, Object> west = area("二号楼", rootId);
        // Inserted without the helper because this patrolman belongs to the second building, not
        // the root.
        backend.store.table("patrolmen").insert(Store.map("customerId", customerId, "name", "王五",
                "areaId", west.get("id"), "card", "0001", "remark", ""));
        AppRun run = open(R.id.department_layout);
        ListView tree = rowsShown(run, R.id.lv_department, 4);
        longPress(run, tree, 0);
        // The root offers no delete; its button is GONE.
        assertEquals(View.GONE, run.view(R.id.btn_delete).getVisibility());
        run.click(R.id.btn_add);
        run.click(R.id.btn_yes);
        run.expectToast("名称不能为空");
        // Cancel closes the dialog before the next long press.
        run.click(R.id.btn_cancel);

        longPress(run, tree, node(tree, "一号楼"));
        run.click(R.id.btn_delete);
        run.click(R.id.btn_yes);
        run.expectToast("该部门下有子部门，不能删除");
        longPress(run, tree, node(tree, "二号楼"));
        run.click(R.id.btn_delete);
        run.click(R.id.btn_yes);
        // Deleting a department that still holds a patrolman is refused with unknownError.
        run.expectToast(run.app.getString(R.string.unknownError));
        // None of the four areas was removed.
        assertEquals(4, rows("areas").size());
    }

    // --- the searchable paged picker ---

    /** #126: SelectActivity (Type=User, from the patrol statistics query) pages, searches and returns a patrolman. */
    @Test
    public void selectPatrolman() {
        // Sixteen patrolmen: a first page of fifteen plus one more.
        for (int i = 1; i <= 16; i++) {
            patrolman("巡检员" + i, String.format("%04d", i));
        }
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        run.click(R.id.third_tab);
        run.click(R.id.cv_patrolStatistics);
        run.expect(PatrolStatisticsActivity.class);
        run.click(R.id.patrolStatistics_query);
        run.expect(PatrolStatisticsQueryActivity.class);
        run.click(R.id.PatrolStatisticsQueryActivity_User);
        run.expect(SelectActivity.class);
        rowsShown(run, R.id.select_listview, 15);
        run.assertText(R.id.title_text, "选择人员");
        loadMore(run, R.id.refreshLayout);
        rowsShown(run, R.id.select_listview, 16);
        loadMore(run, R.id.refreshLayout);
        // After the sixteenth row, loading more shows the no-more-data toast.
        run.expectToast("没有更多数据了");
        // The search matches patrolmen 1 and 10 to 16, which gives the eight rows awaited below.
        run.type(R.id.me_location_number, "巡检员1");
        run.click(R.id.search);
        ListView list = rowsShown(run, R.id.select_listview, 8);
        // Row 7 is the last match, patrolman 16, and it is returned to the query screen.
        tap(run, list, 7);
        run.expect(PatrolStatisticsQueryActivity.class);
        run.assertText(R.id.PatrolStatisticsQueryActivity_User, "巡检员16");
    }
}
