/*
 * Robolectric tests of the main screen, the dashboard report, the menus and the settings pages.
 * Each test starts its own Backend, takes the admin account it seeds, writes rows straight into
 * its store, then drives the app through AppRun and checks views, dialogs, toasts and the activity
 * that opens. Times come from day(), which gives the local midnight of a day and also feeds the
 * expected chart labels through monthDay(), so seeded checks and labels use the same calendar. The
 * report loads after login, so report tests first call awaitReport(). The tile loops call back()
 * after each click so that the next click starts from MainActivity.
 */
package com.raltenia.wmf.huamanage101k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Store;

/** Main screen, dashboard, menus and settings: #11, #23-#28, #121-#123, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * Milliseconds in 24 hours: 24 × 3,600,000 = 86,400,000; seedWeek uses it to end the open
     * check one day after now.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * Only the set of arriveTypes these tiles open is compared, so their order does not matter to
     * countTilesOpenTheirChecks.
     */
    private static final int[] STATUS_TILES = {R.id.arriveLayout, R.id.cancelLayout, R.id.earlyLayout, R.id.lateLayout, R.id.missLayout};
    /**
     * The order must match the screens list in dashboardTilesOpenTheirManagers, which pairs them
     * by index.
     */
    private static final int[] HOME_TILES = {R.id.nodeLayout, R.id.lineLayout, R.id.planLayout, R.id.patrolAccountLayout,
            R.id.deviceLayout, R.id.patrolRecordLayout};
    /**
     * Eleven tiles of the second tab; menusOpenEachScreenForASuperAdmin pairs them with the first
     * eleven screens of its list before switching tabs.
     */
    private static final int[] MENU_TILES = {R.id.line_layout, R.id.node_layout, R.id.plan_layout, R.id.device_layout,
            R.id.email_layout, R.id.authority_layout, R.id.clock_layout, R.id.department_layout, R.id.patrol_layout,
            R.id.talk_layout, R.id.admin_layout};
    /**
     * Ten cards of the third tab, paired with the last ten screens of that list.
     */
    private static final int[] RECORD_CARDS = {R.id.cv_assessmentStatistics, R.id.cv_assessmentRecord, R.id.cv_patrolStatistics,
            R.id.cv_patrolRecord, R.id.cv_warningRecord, R.id.cv_taskShifts, R.id.cv_fallRecord, R.id.cv_abnormalRecord,
            R.id.cv_testRecord, R.id.cv_operateLog};

    private Backend backend;
    private Map<String, Object> admin;
    private long customerId;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend().start(0);
        admin = AppRun.admin(backend);
        // The map is changed in place; with false the login shows no disclaimer, and
        // mainScreenDisclaimerAndTabs sets it back to true before logging in to get one.
        admin.put("firstLogin", false);
        customerId = (Long) admin.get("customerId");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** 00:00 of the day n days from today. */
    private static long day(int n) {
        // The time fields are zeroed before the day is added, so the result is always a midnight;
        // the add also rolls over month and year ends, e.g. n = -1 on the first of a month gives
        // the last day of the month before.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTimeInMillis();
    }

    private static String monthDay(long time) {
        // Uses the default time zone, the same one day() uses, so a midnight always formats as its
        // own day.
        return new SimpleDateFormat("MM-dd").format(time);
    }

    /** Plan checks of one customer starting at 09:00 of a day, each an hour long. */
    private void checks(long customer, long day, int arriveType, int count) {
        // Each check runs 09:00 to 10:00 of the given day with no arrival time; only customerId,
        // the day and arriveType vary between callers.
        for (int i = 0; i < count; i++) {
            backend.store.table("planChecks").insert(Store.map("customerId", customer, "jobId", 1L, "planId", 1L,
                    "lineId", 1L, "checkpointId", 1L, "patrolmanId", 1L, "areaId", admin.get("areaId"), "orderNum", i,
                    "startTime", day + 9 * 3600_000L, "endTime", day + 10 * 3600_000L, "arriveTime", null,
                    "arriveType", arriveType));
        }
    }

    /** Yesterday: 3 arrived, 1 missed, 1 early, 1 late, 2 cancelled, 1 still open; three days ago 1 arrived, 1 missed. */
    private void seedWeek() {
        // arriveType codes as the summary above lists them: 0 arrived, -1 missed, 1 early, 2 late,
        // 4 cancelled.
        checks(customerId, day(-1), 0, 3);
        checks(customerId, day(-1), -1, 1);
        checks(customerId, day(-1), 1, 1);
        checks(customerId, day(-1), 2, 1);
        checks(customerId, day(-1), 4, 2);
        // Starts at 23:00 yesterday but ends a day after now, so its window is not over: it adds
        // to yesterday's nine checks yet must not count as missed.
        backend.store.table("planChecks").insert(Store.map("customerId", customerId, "startTime", day(-1) + 23 * 3600_000L,
                "endTime", System.currentTimeMillis() + DAY, "arriveType", -1));
        // Three days ago: one arrived and one missed, a completion of 50%.
        checks(customerId, day(-3), 0, 1);
        checks(customerId, day(-3), -1, 1);
    }

    private AppRun logIn() {
        AppRun run = AppRun.start(backend);
        run.login(AppRun.ADMIN, AppRun.PASSWORD);
        return run;
    }

    private LineChart awaitReport(AppRun run) {
        LineChart chart = run.view(R.id.lineChart);
        // Both the chart data and the pie's centre text must be filled, because the report arrives
        // asynchronously after login.
        run.await("day report", () -> chart.getData() != null && !centre(run).isEmpty());
        return chart;
    }

    /** The pie's centre text (the day it shows); the chart stand-in keeps it unexposed. */
    private String centre(AppRun run) {
        // Reads the private field centerText by reflection, since the chart class gives no getter
        // for it.
        return ReflectionHelpers.getField(run.view(R.id.pieChart), "centerText").toString();
    }

    private List<Entry> entries(LineChart chart) {
        // The first data set holds one entry per day of the window, oldest first.
        return ((LineData) chart.getData()).getDataSetByIndex(0).getValues();
    }

    private List<String> counts(AppRun run) {
        // Order arrive, miss, early, late, cancel; the expected lists in the tests follow it.
        return Arrays.asList(run.text(R.id.arriveText), run.text(R.id.missText), run.text(R.id.earlyText),
                run.text(R.id.lateText), run.text(R.id.cancelText));
    }

    private void back(AppRun run) {
        // Finishing and then stepping the looper lets the finish run before MainActivity is
        // expected back.
        run.current().finish();
        run.step();
        run.expect(MainActivity.class);
    }

    /** #11: the first log-in shows the disclaimer dialog until closed, later ones do not; the four tabs switch pages. */
    @Test
    public void mainScreenDisclaimerAndTabs() {
        admin.put("firstLogin", true);
        AppRun run = logIn();
        Dialog disclaimer = null;
        // Scans every dialog shown so far and keeps the one holding the disclaimer's close button.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.text_dialog_close) != null) {
                disclaimer = dialog;
            }
        }
        assertNotNull(disclaimer);
        assertTrue(disclaimer.isShowing());
        // Only the end of the URL is compared, so the backend's host and port do not matter.
        assertTrue(shadowOf((WebView) disclaimer.findViewById(R.id.webview_dialog_content)).getLastLoadedUrl().endsWith("/app/resources/disclaimer.html"));
        disclaimer.findViewById(R.id.text_dialog_close).performClick();
        assertFalse(disclaimer.isShowing());

        ViewPager pager = run.view(R.id.view_pager);
        // Clicked in this order the pager goes to 1, 2, 3 and back to 0, which also checks the way
        // back to the first page.
        int[] tabs = {R.id.second_tab, R.id.third_tab, R.id.fourth_tab, R.id.first_tab};
        int[] pages = {1, 2, 3, 0};
        for (int i = 0; i < tabs.length; i++) {
            run.click(tabs[i]);
            assertEquals(pages[i], pager.getCurrentItem());
        }
        run.assertText(R.id.tv_role, "超级管理员");

        // Counts the dialogs shown so far, so that only those of the second start are checked.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The second start reaches MainActivity without a login and must show no dialog holding
        // the disclaimer's close button.
        run = AppRun.start(backend);
        run.expect(MainActivity.class);
        for (Dialog dialog : ShadowDialog.getShownDialogs().subList(dialogs, ShadowDialog.getShownDialogs().size())) {
            assertNull(dialog.findViewById(R.id.text_dialog_close));
        }
    }

    /** #23: the seven days up to yesterday: the trend of completion and yesterday's breakdown. */
    @Test
    public void dashboardShowsTheLastSevenDays() {
        seedWeek();
        AppRun run = logIn();
        LineChart chart = awaitReport(run);
        assertEquals(monthDay(day(-1)), centre(run));
        // Yesterday's tiles: 3 arrived, 1 missed (the open check is left out), 1 early, 1 late, 2
        // cancelled.
        assertEquals(Arrays.asList("3", "1", "1", "1", "2"), counts(run));
        List<Float> slices = new ArrayList<>();
        for (Entry slice : ((PieChart) run.view(R.id.pieChart)).getData().getDataSetByIndex(0).getValues()) {
            slices.add(slice.getY());
        }
        // The pie slices carry the same five numbers in the same order as the tiles.
        assertEquals(Arrays.asList(3f, 1f, 1f, 1f, 2f), slices);
        List<Entry> entries = entries(chart);
        // Entry i stands for day(i - 7): index 6 is yesterday, index 4 three days ago, index 5 a
        // day with no checks.
        assertEquals(7, entries.size());
        // 77.8 matches 7 of yesterday's 9 checks, with the open one counted in the 9 and the
        // missed one not among the 7.
        assertEquals(77.8f, entries.get(6).getY(), 0.01f); // the open check is not done yet
        assertEquals(50f, entries.get(4).getY(), 0.01f);
        assertEquals(0f, entries.get(5).getY(), 0.01f);
        assertEquals(monthDay(day(-7)), chart.getXAxis().getValueFormatter().getAxisLabel(0, chart.getXAxis()));
        // The limit line is the mean over all seven days, empty days included as 0: (77.8 + 50) /
        // 7 ≈ 18.26.
        assertEquals((77.8f + 50f) / 7, chart.getAxisLeft().getLimitLines().get(0).getLimit(), 0.01f);
    }

    /** #23 rules: a week with no checks of the customer's (other customers' and days outside the window do not count). */
    @Test
    public void dayReportCountsOnlyTheCustomersChecksOfEachDay() {
        // A second customer, whose checks must stay out of this customer's report.
        Map<String, Object> other = backend.seed("13900000001:123456:别家物业");
        // Three kinds of checks that must not count: another customer's yesterday, this customer's
        // today (the window ends yesterday), and eight days ago (before day(-7)).
        checks((Long) other.get("customerId"), day(-1), -1, 4);
        checks(customerId, day(0), -1, 2);
        checks(customerId, day(-8), 0, 5);
        AppRun run = logIn();
        LineChart chart = awaitReport(run);
        // Every one of the seven days must read 0, since no check of this customer falls inside
        // the window.
        for (Entry entry : entries(chart)) {
            assertEquals(0f, entry.getY(), 0f);
        }
        assertEquals(Arrays.asList("0", "0", "0", "0", "0"), counts(run));
        assertEquals(monthDay(day(-1)), centre(run));
    }

    /** #24: another end date reloads the seven days ending on it; days after today cannot be picked. */
    @Test
    public void pickedDateEndsTheWindow() {
        seedWeek();
        // Five arrived checks eight days ago: outside the default window, but the last day once
        // day(-8) is picked.
        checks(customerId, day(-8), 0, 5);
        AppRun run = logIn();
        awaitReport(run);
        run.click(R.id.dateLayout);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's upper limit is not later than now, so days after today cannot be chosen.
        assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(day(-8));
        // Calendar months start at 0, as DatePicker.updateDate expects them.
        picker.updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.expectToast(new SimpleDateFormat("yyyy-MM-dd").format(day(-8)));
        run.await("picked day", () -> centre(run).equals(monthDay(day(-8))));
        assertEquals(Arrays.asList("5", "0", "0", "0", "0"), counts(run));
        LineChart chart = run.view(R.id.lineChart);
        // The window now runs from day(-14) to day(-8), seven days ending on the picked one.
        assertEquals(monthDay(day(-14)), chart.getXAxis().getValueFormatter().getAxisLabel(0, chart.getXAxis()));
        // Five of five checks arrived on the picked day, so its point is 100.
        assertEquals(100f, entries(chart).get(6).getY(), 0.01f);
    }

    /** #25: selecting a day on the chart shows that day's breakdown. */
    @Test
    public void selectingADayShowsItsBreakdown() {
        seedWeek();
        AppRun run = logIn();
        LineChart chart = awaitReport(run);
        // x = 4 is three days ago in the window; the second argument true fires the chart's
        // selection listener as a tap would.
        chart.highlightValue(new Highlight(4, 50f, 0), true);
        assertEquals(monthDay(day(-3)), centre(run));
        // Three days ago: 1 arrived, 1 missed, nothing else.
        assertEquals(Arrays.asList("1", "1", "0", "0", "0"), counts(run));
    }

    /** #26: each count tile opens the plan checks of its day and of the status whose count it shows. */
    @Test
    public void countTilesOpenTheirChecks() {
        seedWeek();
        AppRun run = logIn();
        awaitReport(run);
        List<Object> types = new ArrayList<>();
        for (int tile : STATUS_TILES) {
            // The count is read from the tile's first child before the click leaves the main
            // screen.
            String count = ((TextView) ((ViewGroup) run.view(tile)).getChildAt(0)).getText().toString();
            run.click(tile);
            AssessmentDetailsActivity details = run.expect(AssessmentDetailsActivity.class);
            // The filter passes every value as a string; the day runs from yesterday's midnight up
            // to today's.
            Map<?, ?> filter = (Map<?, ?>) details.getIntent().getSerializableExtra("Map");
            assertEquals(String.valueOf(day(-1)), filter.get("startTime"));
            assertEquals(String.valueOf(day(0)), filter.get("endTime"));
            int type = Integer.parseInt((String) filter.get("arriveType"));
            types.add(type);
            long now = System.currentTimeMillis();
            // This arriveType's checks of yesterday, read straight from the store to compare with
            // both the tile and the list.
            List<Map<String, Object>> ofType = backend.store.table("planChecks").where(p -> p.get("customerId").equals(customerId)
                    && (Long) p.get("startTime") >= day(-1) && (Long) p.get("startTime") < day(0)
                    && (Integer) p.get("arriveType") == type);
            // the tile counts the missed ones (window over); the list shows every not-arrived check of the day
            long expected = ofType.stream().filter(p -> type != -1 || (Long) p.get("endTime") < now).count();
            assertEquals("tile of arriveType " + type, String.valueOf(expected), count);
            ListView list = run.view(R.id.assessment_details_list);
            run.await("checks of arriveType " + type, () -> list.getAdapter().getCount() == ofType.size());
            back(run);
        }
        // The five tiles must open five different arriveTypes, one tile each.
        assertEquals(new HashSet<>(Arrays.asList(0, -1, 1, 2, 4)), new HashSet<>(types));
    }

    /** #27: the totals of the customer's checkpoints, lines, top-level plans, patrolmen and devices. */
    @Test
    public void totalsCountTheCustomersEntities() {
        Object area = admin.get("areaId");
        Map<String, Object> other = backend.seed("13900000001:123456:别家物业");
        // Both customers get the same rows, so any count that takes in the other customer would
        // come out doubled.
        for (Object customer : new Object[]{customerId, other.get("customerId")}) {
            for (int i = 0; i < 2; i++) {
                backend.store.table("checkpoints").insert(Store.map("customerId", customer, "name", "点" + i, "areaId", area));
                backend.store.table("patrolmen").insert(Store.map("customerId", customer, "name", "人" + i, "areaId", area));
            }
            backend.store.table("patrolmen").insert(Store.map("customerId", customer, "name", "人2", "areaId", area));
            backend.store.table("lines").insert(Store.map("customerId", customer, "name", "夜巡线", "areaId", area));
            // Of the three plans only two have a null parentId; the child plan must not be
            // counted, so the expected plan total is 2.
            Map<String, Object> plan = backend.store.table("plans").insert(Store.map("customerId", customer, "parentId", null, "name", "计划"));
            backend.store.table("plans").insert(Store.map("customerId", customer, "parentId", plan.get("id"), "name", "班次"));
            backend.store.table("plans").insert(Store.map("customerId", customer, "parentId", null, "name", "计划2"));
            // The customer id is appended to the code, so the two devices have different codes.
            backend.store.table("devices").insert(Store.map("customerId", customer, "code", "1234567" + customer, "name", "机"));
        }
        AppRun run = logIn();
        // The totals load asynchronously; a device count other than "0" means they have arrived.
        run.await("totals", () -> !run.text(R.id.deviceNumberText).equals("0"));
        // Expected: 2 checkpoints, 1 line, 2 top-level plans, 3 patrolmen, 1 device.
        assertEquals(Arrays.asList("2", "1", "2", "3", "1"), Arrays.asList(run.text(R.id.nodeNumberText),
                run.text(R.id.routeNumberText), run.text(R.id.planNumberText), run.text(R.id.userNumberText),
                run.text(R.id.deviceNumberText)));
    }

    /** #28: the dashboard tiles open their managers and the patrol records. */
    @Test
    public void dashboardTilesOpenTheirManagers() {
        AppRun run = logIn();
        // The screens follow HOME_TILES index by index.
        List<Class<? extends Activity>> screens = Arrays.asList(NodeManager.class, LineManager.class, PlanManager.class,
                PatrolAccount.class, DeviceManager.class, PatrolRecordActivity.class);
        for (int i = 0; i < HOME_TILES.length; i++) {
            run.click(HOME_TILES[i]);
            run.expect(screens.get(i));
            back(run);
        }
    }

    /** The home and records menus open each screen for a super admin. */
    @Test
    public void menusOpenEachScreenForASuperAdmin() {
        AppRun run = logIn();
        List<Class<? extends Activity>> screens = Arrays.asList(LineManager.class, NodeManager.class, PlanManager.class,
                DeviceManager.class, EmailManager.class, AuthorityManager.class, ClockManager.class, DepartmentManager.class,
                PatrolAccount.class, TalkManager.class, AdminAccount.class, AssessmentStatisticsActivity.class,
                AssessmentRecordActivity.class, PatrolStatisticsActivity.class, PatrolRecordActivity.class,
                WarningRecordActivity.class, TaskShiftsActivity.class, FallRecordActivity.class, AbnormalRecordActivity.class,
                TestRecordActivity.class, OperateLogActivity.class);
        // The loop starts on the second tab and switches to the third once i reaches
        // MENU_TILES.length (11), where the record cards begin.
        run.click(R.id.second_tab);
        for (int i = 0; i < screens.size(); i++) {
            if (i == MENU_TILES.length) {
                run.click(R.id.third_tab);
            }
            run.click(i < MENU_TILES.length ? MENU_TILES[i] : RECORD_CARDS[i - MENU_TILES.length]);
            run.expect(screens.get(i));
            back(run);
        }
    }

    /** An admin whose role holds 210000 and 390000: those open, every other tile and card shows the no-permission toast. */
    @Test
    public void adminWithoutTheCodeGetsTheNoPermissionToast() {
        // A role with only these two privilege codes; the loop expects only the line tiles and the
        // assessment-record card to open.
        Map<String, Object> role = backend.store.table("roles").insert(Store.map("customerId", customerId, "name", "线路员",
                "description", "", "privilegeIds", new ArrayList<>(Arrays.asList("210000", "390000"))));
        // A second, non-super user of the same customer, signed in below with its own password.
        backend.store.table("users").insert(Store.map("customerId", customerId, "username", "13900000000", "nickname", "李四",
                "password", Backend.passwordForm("654321"), "areaId", admin.get("areaId"), "superAdmin", false,
                "firstLogin", false, "roleIds", new ArrayList<>(Arrays.asList(role.get("id"))),
                "imeis", new ArrayList<>(Arrays.asList(AppRun.DEVICE_ID))));
        AppRun run = AppRun.start(backend);
        run.login("13900000000", "654321");
        String refused = run.app.getString(R.string.authorityInsufficient);
        int[][] menus = {HOME_TILES, MENU_TILES, RECORD_CARDS};
        int[] tabs = {R.id.first_tab, R.id.second_tab, R.id.third_tab};
        for (int m = 0; m < menus.length; m++) {
            run.click(tabs[m]);
            for (int tile : menus[m]) {
                // The line tile appears twice, once on the home page and once in the menu.
                if (tile == R.id.lineLayout || tile == R.id.line_layout) {
                    run.click(tile);
                    run.expect(LineManager.class);
                    back(run);
                } else if (tile == R.id.cv_assessmentRecord) {
                    run.click(tile);
                    run.expect(AssessmentRecordActivity.class);
                    back(run);
                } else {
                    // The toast count before and after proves that the click shows exactly one new
                    // toast; the tile's resource name labels a failure.
                    int toasts = ShadowToast.shownToastCount();
                    run.click(tile);
                    assertEquals(run.app.getResources().getResourceEntryName(tile), toasts + 1, ShadowToast.shownToastCount());
                    assertEquals(refused, ShadowToast.getTextOfLatestToast());
                    // A refused tile opens nothing and leaves MainActivity in front.
                    assertTrue(run.current() instanceof MainActivity);
                }
            }
        }
        run.click(R.id.fourth_tab);
        run.assertText(R.id.tv_role, "子管理员");
    }

    /** #121: the disclaimer page from the settings, with its remote page and local text; back closes it. */
    @Test
    public void disclaimerPage() {
        AppRun run = logIn();
        run.click(R.id.fourth_tab);
        run.click(R.id.sz_zbag);
        DisclaimerActivity page = run.expect(DisclaimerActivity.class);
        // Like the dialog, the page loads the disclaimer from the backend, checked by the end of
        // the URL.
        assertTrue(shadowOf((WebView) run.view(R.id.web_view)).getLastLoadedUrl().endsWith("/app/resources/disclaimer.html"));
        assertTrue(run.text(R.id.text_disclaimerText).startsWith("免责声明"));
        run.click(R.id.back_view);
        // The back view finishes the page.
        assertTrue(page.isFinishing());
        run.expect(MainActivity.class);
    }

    /** #122: about us shows the name and version and links to the agreement and the privacy policy. */
    @Test
    public void aboutUsPage() {
        AppRun run = logIn();
        run.click(R.id.fourth_tab);
        run.click(R.id.cv_zhgl);
        run.expect(AboutUsActivity.class);
        // The version text is the app name followed by " V" and the version.
        assertTrue(run.text(R.id.text_version).startsWith(run.app.getString(R.string.app_name) + " V"));
        run.click(R.id.text_agreement);
        run.expect(AgreementActivity.class);
        // Finishing and stepping returns to AboutUsActivity before the privacy link is tried.
        run.current().finish();
        run.step();
        run.expect(AboutUsActivity.class);
        run.click(R.id.text_privacy);
        run.expect(PrivacyActivity.class);
        run.current().finish();
        run.step();
        run.click(R.id.back_view);
        run.expect(MainActivity.class);
    }

    /** #123: sharing to a WeChat chat or to Moments: without the WeChat app it says so and closes the popup. */
    @Test
    public void shareWithoutWeChatSaysSo() {
        AppRun run = logIn();
        run.click(R.id.fourth_tab);
        // Each target reopens the popup, since the previous click closes it.
        for (int item : new int[]{R.id.tv_wechat, R.id.tv_cricle_of_friends}) {
            run.click(R.id.tv_volume);
            View popup = null;
            // The popup is the window root that holds the target item and is still attached.
            for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
                if (root.findViewById(item) != null && root.isAttachedToWindow()) {
                    popup = root;
                }
            }
            assertNotNull("share popup", popup);
            // Opening the popup dims the activity window to alpha 0.5; closing it must bring it
            // back to 1.0.
            assertEquals(0.5f, run.current().getWindow().getAttributes().alpha, 0f);
            popup.findViewById(item).performClick();
            run.step();
            // The test environment has no WeChat client installed, so both targets show this
            // toast.
            run.expectToast("您的设备未安装微信客户端");
            assertFalse(popup.isAttachedToWindow());
            assertEquals(1.0f, run.current().getWindow().getAttributes().alpha, 0f);
        }
    }
}
