/*
 * Shows a dashboard of patrol statistics. It fetches a range of daily reports and a set of entity
 * totals over HTTP on worker threads, and passes the results to messageHandler, which fills a
 * completion-rate line chart, a status pie chart and several count texts. onCreateView finds the
 * views and then calls setupListeners, which wires every click, styles both charts and starts the
 * two first loads. dayReports is state shared by all of these: the report callback replaces it,
 * and the line chart's axis formatter and selection listener index into it by entry x, so each
 * entry's x must equal its position in the list. selectedDate is the day the pie shows, and the
 * five status clicks open a details screen for that day, while the management tiles open their
 * screens only for a super admin or when the user's authority list holds the matching code.
 */
package app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.huamanage101k.AssessmentDetailsActivity;
import com.raltenia.wmf.huamanage101k.DeviceManager;
import com.raltenia.wmf.huamanage101k.LineManager;
import com.raltenia.wmf.huamanage101k.LoginActivity;
import com.raltenia.wmf.huamanage101k.NodeManager;
import com.raltenia.wmf.huamanage101k.PatrolAccount;
import com.raltenia.wmf.huamanage101k.PatrolRecordActivity;
import com.raltenia.wmf.huamanage101k.PlanManager;
import com.raltenia.wmf.huamanage101k.R;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dashboard statistics fragment.
 */
public class HomeFragment extends Fragment {

    /**
     * Session singleton read on every request for the Authorization token, and on every tile click
     * for the super-admin flag and the authority list.
     */
    private Bean bean = Bean.getInstance();

    // 数据报表选择日期
    private LinearLayout dateLayout;
    /**
     * The five status layouts pair with the texts below them. Each text shows that status's count
     * for selectedDate, and each layout's click opens the details screen filtered by its own
     * arriveType value.
     */
    private LinearLayout arriveLayout;
    private TextView arriveText;
    private LinearLayout missLayout;
    private TextView missText;
    private LinearLayout earlyLayout;
    private TextView earlyText;
    private LinearLayout lateLayout;
    private TextView lateText;
    private LinearLayout cancelLayout;
    private TextView cancelText;

    /**
     * Management tiles. Each one opens its manager screen after the permission check in
     * setupListeners, and otherwise shows the insufficient-authority toast.
     */
    private LinearLayout nodeLayout;
    private LinearLayout lineLayout;
    private LinearLayout planLayout;
    private LinearLayout patrolAccountLayout;
    private LinearLayout deviceLayout;

    /**
     * Totals from the base-count request, filled when message 4 arrives. They keep their layout
     * text until that reply comes, and they stay that way if the request fails.
     */
    private TextView nodeNumberText;
    private TextView routeNumberText;
    private TextView planNumberText;
    private TextView userNumberText;
    private TextView deviceNumberText;

    // 巡更记录
    private TextView patrolRecordLayout;

    /**
     * Both charts are styled once in setupListeners and then refilled in place on each report
     * load, rather than rebuilt.
     */
    private LineChart lineChart;
    private PieChart pieChart;

    /**
     * One map per day, in server order, with the keys time (yyyy-MM-dd), rate, arrive, miss,
     * early, late and cancel, all stored as strings. A day's position in this list is the x value
     * of its line-chart entry, and the axis labels and the selection listener both depend on that.
     */
    private List<Map<String, String>> dayReports = new ArrayList<>();

    /**
     * Set to the last day when message 3 binds a report, and to the tapped day when a line point
     * is selected. The five status clicks build their time window from it, so it stays null until
     * the first non-empty report is shown.
     */
    private String selectedDate; // 折线图选中的日期

    // 弹窗
    private ProgressDialog progressDialog;

    /**
     * Each call closes a dialog still shown, creates a new one and replaces the stored reference.
     * Taps outside do not close it. The key listener returns false, so key events still get their
     * default handling.
     */
    private void showProgress(String msg) {
        // Closing the previous dialog first keeps at most one spinner on screen when several loads
        // overlap.
        dismissProgress();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot close the spinner by tapping outside it. Only message 2, 3 or 402 closes
        // it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Cancels the dialog and clears the reference only when it is showing. A dialog that exists
     * but is not showing keeps its reference until the next showProgress replaces it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment. Worker
     * threads therefore post their results here with sendToTarget, and the view updates run on
     * that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 shows the spinner with the text in obj, 2 closes it and toasts the
            // text in obj, 3 binds the day report, 4 fills the totals, and 402 ends the session.
            if (msg.what == 1) showProgress((String) msg.obj);
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(context, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
                // An empty report clears the line chart so that it shows its no-data text. It also
                // leaves the pie, the status texts and selectedDate as they were.
                if (dayReports.isEmpty()) {
                    lineChart.clear();
                    return;
                }
                // obj holds the line entries built in the same loop that filled dayReports, so
                // entry i matches day i.
                bindLineChart(lineChart, (List<Entry>) msg.obj);
                List<PieEntry> entries = new ArrayList<>();
                // An empty range clears the line chart above. By default the last day in the list
                // fills the pie and the five status numbers. The slice order arrive, miss, early,
                // late, cancel must match the order setPieData colours by index.
                entries.add(new PieEntry(Float.valueOf(dayReports.get(dayReports.size() - 1).get("arrive")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get(dayReports.size() - 1).get("miss")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get(dayReports.size() - 1).get("early")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get(dayReports.size() - 1).get("late")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get(dayReports.size() - 1).get("cancel")), 0));
                // substring(5) drops the leading "yyyy-" from the stored date, so the hole shows
                // just "MM-dd".
                pieChart.setCenterText(dayReports.get(dayReports.size() - 1).get("time").substring(5));
                selectedDate = dayReports.get(dayReports.size() - 1).get("time").trim();
                bindPieChart(pieChart, entries);
                // The status texts show raw counts, while the pie shows the same counts as
                // percentages of their sum.
                arriveText.setText(dayReports.get(dayReports.size() - 1).get("arrive").trim());
                missText.setText(dayReports.get(dayReports.size() - 1).get("miss").trim());
                earlyText.setText(dayReports.get(dayReports.size() - 1).get("early").trim());
                lateText.setText(dayReports.get(dayReports.size() - 1).get("late").trim());
                cancelText.setText(dayReports.get(dayReports.size() - 1).get("cancel").trim());
            }
            if (msg.what == 4) {
                // obj is the map built in loadBaseCount. Its keys must match the five put there,
                // or a text is set to null.
                nodeNumberText.setText(((Map<String, String>) msg.obj).get("NodeNumber"));
                routeNumberText.setText(((Map<String, String>) msg.obj).get("RouteNumber"));
                planNumberText.setText(((Map<String, String>) msg.obj).get("PlanNumber"));
                userNumberText.setText(((Map<String, String>) msg.obj).get("UserNumber"));
                deviceNumberText.setText(((Map<String, String>) msg.obj).get("DeviceNumber"));
            }
            // Code 402 from the day-report request. Finishing the whole task stack before opening
            // LoginActivity means Back cannot return to a screen of the session that was ended.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(context, "您的账号已在另外一台设备登录，请注意账号安全。");
                ((Activity) context).finishAffinity();
                Intent it = new Intent(context, LoginActivity.class);
                startActivity(it);
            }
        }
    };

    /**
     * The host context. It is stored at the start of setupListeners, and the handler and the
     * network callbacks read it later. Several click handlers cast it to Activity, so the fragment
     * must be attached to an Activity.
     */
    private Context context;

    private void setupListeners(Context context) {
        // Must be stored before the first loads below start, because their failure callbacks and
        // the handler read this field.
        this.context = context;
        dateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePickerDialog reports months as 0 to 11, so one is added to get the
                        // calendar month.
                        int month = monthOfYear + 1;
                        // Pads to two digits so the string matches yyyy-MM-dd. For example, month
                        // 3 becomes "03" and day 9 becomes "09", while 11 stays "11".
                        String selectMonth = month < 10 ? "0" + month : month + "";
                        String selectDay = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
                        ToastUtils.showShortToast(context, year + "-" + selectMonth + "-" + selectDay);
                        // Loads seven days that end on the picked day: six days before it, through
                        // the day itself. The first load in setupListeners instead covers the
                        // seven days that end yesterday.
                        loadDayReport(DateUtils.addDays(year + "-" + selectMonth + "-" + selectDay, -6), year + "-" + selectMonth + "-" + selectDay);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // Days after today cannot be picked, so the range never reaches into the future.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                dialog.show();
            }
        });
        // Styling must come before the loads at the end of this method, because the data methods
        // reuse the axis and listener setup that the styling applies.
        stylePieChart();
        styleLineChart(lineChart);
        // The five status listeners differ only in the arriveType value they send: 0 for arrive,
        // -1 for cancel, 1 for early, 2 for late and 4 for miss. Each one covers the whole of
        // selectedDate.
        arriveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dicParam = new HashMap<>();
                // The window opens at 00:00:00 of the selected day.
                long startTime = DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("startTime", startTime + "");   // 开始时间
                long endTime = DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                // Unlike the day-report request, which sends the 23:59:59 value as it is, this
                // request adds 1000 to the parsed end of the day before sending it.
                dicParam.put("endTime", endTime + 1000 + "");    // 结束时间
                dicParam.put("arriveType", "0");   // 抵达状态
                Intent intent = new Intent(context, AssessmentDetailsActivity.class);
                // HashMap is Serializable, so the map travels as a single extra under the key
                // "Map".
                intent.putExtra("Map", (Serializable) dicParam);
                startActivity(intent);
                // 进入动画
                ((Activity) context).overridePendingTransition(2130771988, 2130771991);
            }
        });
        // Same window as the arrive click, with arriveType "-1".
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dicParam = new HashMap<>();
                long startTime = DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("startTime", startTime + "");   // 开始时间
                long endTime = DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("endTime", endTime + 1000 + "");    // 结束时间
                dicParam.put("arriveType", "-1");   // 抵达状态
                Intent intent = new Intent(context, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) dicParam);
                startActivity(intent);
                // 进入动画
                ((Activity) context).overridePendingTransition(2130771988, 2130771991);
            }
        });
        // Same window as the arrive click, with arriveType "1".
        earlyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dicParam = new HashMap<>();
                long startTime = DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("startTime", startTime + "");   // 开始时间
                long endTime = DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("endTime", endTime + 1000 + "");    // 结束时间
                dicParam.put("arriveType", "1");   // 抵达状态
                Intent intent = new Intent(context, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) dicParam);
                startActivity(intent);
                // 进入动画
                ((Activity) context).overridePendingTransition(2130771988, 2130771991);
            }
        });
        // Same window as the arrive click, with arriveType "2".
        lateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dicParam = new HashMap<>();
                long startTime = DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("startTime", startTime + "");   // 开始时间
                long endTime = DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("endTime", endTime + 1000 + "");    // 结束时间
                dicParam.put("arriveType", "2");   // 抵达状态
                Intent intent = new Intent(context, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) dicParam);
                startActivity(intent);
                // 进入动画
                ((Activity) context).overridePendingTransition(2130771988, 2130771991);
            }
        });
        // Same window as the arrive click, with arriveType "4".
        missLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, String> dicParam = new HashMap<>();
                long startTime = DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("startTime", startTime + "");   // 开始时间
                long endTime = DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                dicParam.put("endTime", endTime + 1000 + "");    // 结束时间
                dicParam.put("arriveType", "4");   // 抵达状态
                Intent intent = new Intent(context, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) dicParam);
                startActivity(intent);
                // 进入动画
                ((Activity) context).overridePendingTransition(2130771988, 2130771991);
            }
        });

        // A super admin always gets through. Anyone else needs the code "310000" in the authority
        // list, or sees the insufficient-authority toast. The tiles below follow the same pattern,
        // each with its own code.
        patrolRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PatrolRecordActivity.class);
                    startActivity(intent);
                    // 进入动画
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("310000")) {
                    Intent intent = new Intent(context, PatrolRecordActivity.class);
                    startActivity(intent);
                    // 进入动画
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        // Opens NodeManager for a super admin or when the authority list holds "220000".
        nodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, NodeManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("220000")) {
                    Intent intent = new Intent(context, NodeManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        // Opens LineManager for a super admin or when the authority list holds "210000".
        lineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, LineManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("210000")) {
                    Intent intent = new Intent(context, LineManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        // Opens PlanManager for a super admin or when the authority list holds "230000".
        planLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PlanManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("230000")) {
                    Intent intent = new Intent(context, PlanManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        // Opens PatrolAccount for a super admin or when the authority list holds "120000".
        patrolAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, PatrolAccount.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("120000")) {
                    Intent intent = new Intent(context, PatrolAccount.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });

        // Opens DeviceManager for a super admin or when the authority list holds "240000".
        deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bean.isSuperAdmin()) {
                    Intent intent = new Intent(context, DeviceManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else if (bean.getListAuthority().contains("240000")) {
                    Intent intent = new Intent(context, DeviceManager.class);
                    startActivity(intent);
                    ((Activity) context).overridePendingTransition(2130771988, 2130771991);
                } else {
                    ToastUtils.showShortToast(context, R.string.authorityInsufficient);
                }
            }
        });
        // 初始化查询日报表
        loadDayReport(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), -7),
                DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), -1));
        // 初始化查询基数
        loadBaseCount();
    }

    /**
     * Applies the fixed look of the line chart and returns the same chart. Data is added later,
     * through setLineData.
     */
    private LineChart styleLineChart(LineChart lineChart) {
        lineChart.getDescription().setEnabled(false);

        // Shown when the chart has no data. That happens before the first report arrives and after
        // an empty report clears the chart.
        lineChart.setNoDataText(getResources().getString(R.string.chart_no_data));
        lineChart.setNoDataTextColor(Color.RED);

        lineChart.setDrawGridBackground(false);

        // 缩放
        lineChart.setScaleEnabled(false);

        // Only the left axis is drawn. The limit line for the average is attached to it in
        // setLineData.
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setEnabled(true);

        com.github.mikephil.charting.components.Legend legend = lineChart.getLegend();
        // The legend is disabled, so the colour and alignment settings that follow take effect
        // only if it is turned back on.
        legend.setEnabled(false);
        // 1.左边描述的内容颜色
        legend.setTextColor(Color.WHITE);
        // 1.1左边描述位置
        legend.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.LEFT);

        // The negative left offset pulls the plot toward the left edge, and the larger top and
        // right offsets leave room for point values and the average label.
        lineChart.setExtraOffsets(-10, 30, 30, 20);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        // 2.1横轴刻度颜色
        xAxis.setTextColor(Color.WHITE);
        // 2.1.1横轴刻度大小
        xAxis.setTextSize(12f);
        xAxis.setDrawGridLines(false);
        // 2.1.3横轴刻度线颜色
        xAxis.setGridColor(Color.parseColor("#30FFFFFF"));
        xAxis.setYOffset(15f);

        // The same left axis object as leftAxis above, now configured further.
        YAxis leftAxis_left = lineChart.getAxisLeft();
        leftAxis_left.setDrawAxisLine(false);
        leftAxis_left.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis_left.setDrawGridLines(false);
        leftAxis_left.setTextColor(Color.parseColor("#AFFFFFFF"));
        // 2.4纵轴刻度大小
        leftAxis_left.setTextSize(12f);
        leftAxis_left.setXOffset(15f);
        // 2.5.1纵轴最小刻度数字
        leftAxis_left.setAxisMinimum(0f);
        // 2.5.2纵轴最大刻度数字
        leftAxis_left.setAxisMaximum(100f);
        // Fixing the axis from 0 to 100 keeps the scale the same from load to load, which suits
        // rates given as percentages.
        lineChart.invalidate();

        return lineChart;
    }

    /**
     * Applies the fixed look of the pie chart. The slices and their colours are set later, through
     * setPieData.
     */
    private void stylePieChart() {
        // Slices show their share of the total of the five counts. For example, counts 6, 2, 1, 1
        // and 0 give 60% for arrive, 20% for miss and 10% each for early and late.
        pieChart.setUsePercentValues(true);

        pieChart.getDescription().setEnabled(false);

        pieChart.setNoDataText(getResources().getString(R.string.chart_no_data));
        pieChart.setNoDataTextColor(Color.RED);

        pieChart.setExtraOffsets(5, 10, 5, 5);

        pieChart.setDragDecelerationFrictionCoef(0.95f);

        pieChart.setCenterTextSize(16f);
        pieChart.setCenterTextColor(Color.BLACK);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setTransparentCircleAlpha(110);

        // The hole at 46 sits inside a translucent ring out to 50, and the hole holds the MM-dd
        // centre text.
        pieChart.setHoleRadius(46f);
        pieChart.setTransparentCircleRadius(50f);

        pieChart.setDrawCenterText(true);

        pieChart.setRotationAngle(0f);
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        // Tap highlighting starts off and is turned on in setPieData once the first data set
        // exists.
        pieChart.setHighlightPerTapEnabled(false);

        // Sets the animation before any data exists. Later updates in setPieData do not call it
        // again.
        pieChart.animateY(1400, com.github.mikephil.charting.animation.Easing.EaseInOutQuad);

        com.github.mikephil.charting.components.Legend l = pieChart.getLegend();
        // The legend is hidden. The colours are explained by the five status rows rather than by a
        // legend.
        l.setEnabled(false);
        l.setTextColor(Color.BLACK);
        l.setVerticalAlignment(com.github.mikephil.charting.components.Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(com.github.mikephil.charting.components.Legend.LegendHorizontalAlignment.CENTER);
        pieChart.invalidate();
    }

    /**
     * Sets the formatters and the selection listener, then hands the entries to setLineData. The
     * listener is set again on every load, and it reads dayReports at the time of each tap, so it
     * always sees the latest days.
     */
    private void bindLineChart(final LineChart lineChart, final List<Entry> entries) {
        lineChart.getXAxis().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getAxisLabel(float v, com.github.mikephil.charting.components.AxisBase axisBase) {
                // v is an entry x, which is a day index. For example, v = 2 shows the third day's
                // date as "MM-dd".
                return dayReports.get((int) v).get("time").substring(5);
            }
        });
        lineChart.getAxisLeft().setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getAxisLabel(float v, com.github.mikephil.charting.components.AxisBase axisBase) {
                // The left axis shows whole percents. For example, 50.0 becomes "50%".
                return (int) v + "%";
            }
        });
        // 选中折线图的日期时，切换饼图的数据
        lineChart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {
                // Tapping a point moves the pie, the hole text, the five status counts and
                // selectedDate to that day, using e.getX() as the index into dayReports.
                List<PieEntry> entries = new ArrayList<>();
                entries.add(new PieEntry(Float.valueOf(dayReports.get((int) e.getX()).get("arrive")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get((int) e.getX()).get("miss")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get((int) e.getX()).get("early")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get((int) e.getX()).get("late")), 0));
                entries.add(new PieEntry(Float.valueOf(dayReports.get((int) e.getX()).get("cancel")), 0));

                pieChart.setCenterText(dayReports.get((int) e.getX()).get("time").substring(5));
                selectedDate = dayReports.get((int) e.getX()).get("time").trim();
                bindPieChart(pieChart, entries);

                arriveText.setText(dayReports.get((int) e.getX()).get("arrive").trim());
                missText.setText(dayReports.get((int) e.getX()).get("miss").trim());
                earlyText.setText(dayReports.get((int) e.getX()).get("early").trim());
                lateText.setText(dayReports.get((int) e.getX()).get("late").trim());
                cancelText.setText(dayReports.get((int) e.getX()).get("cancel").trim());
            }

            @Override
            public void onNothingSelected() {
            }
        });
        lineChart.invalidate();

        setLineData(lineChart, entries);
    }

    /**
     * Replaces any earlier pie selection listener with one that does nothing, then passes the
     * entries to setPieData.
     */
    private void bindPieChart(final PieChart pieChart, List<PieEntry> entries) {
        pieChart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {
            }

            @Override
            public void onNothingSelected() {
            }
        });
        pieChart.invalidate();

        // Passes the field rather than the parameter. Every call in this class passes the field
        // anyway.
        setPieData(this.pieChart, entries);
    }

    /**
     * The first call creates the data set and its styling. Later calls keep that data set and only
     * swap its values, so the styling set up in the else branch persists.
     */
    private void setLineData(LineChart lineChart, List<Entry> entries) {
        com.github.mikephil.charting.data.ChartData data = lineChart.getData();
        // Once the chart has a data set, only its values and the average line are replaced.
        if (data != null && ((LineData) lineChart.getData()).getDataSetCount() > 0) {
            ((LineDataSet) ((LineData) lineChart.getData()).getDataSetByIndex(0)).setValues(entries);
            // 设置平均线
            float avg = 0;
            // The average line sits at the mean of the y values. For example, rates 80, 90 and 100
            // put it at 90.
            for (int i = 0; i < entries.size(); i++) {
                avg += entries.get(i).getY();
            }
            // The divisor is the number of entries, which is never zero here because message 3
            // returns early when the report is empty.
            LimitLine limitLine = new LimitLine(avg / entries.size(), getResources().getString(R.string.average_value));
            limitLine.setTextColor(Color.parseColor("#98FB98"));
            limitLine.setLineColor(Color.parseColor("#8FFFFFFF"));
            limitLine.enableDashedLine(10f, 10f, 0);
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            com.github.mikephil.charting.components.AxisBase leftAxis_left = lineChart.getAxisLeft();
            // Removing the old limit lines first leaves exactly one average line, rather than one
            // line for every load.
            leftAxis_left.removeAllLimitLines();
            leftAxis_left.addLimitLine(limitLine);

            ((LineData) lineChart.getData()).notifyDataChanged();
            // Both notify calls are needed after replacing values in place, so that the chart
            // recomputes its bounds before the next draw.
            lineChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(entries, getResources().getString(R.string.completion_rate));

            // Labels each point with its raw value plus "%". For example, 87.5 shows as "87.5%".
            set1.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return (value) + "%";
                }
            });

            // White line and circles, with the highlight also white, drawn against the white axis
            // text styled earlier.
            set1.setColor(Color.parseColor("#FFFFFF"));
            set1.setMode(LineDataSet.Mode.LINEAR);
            // 设置曲线宽度
            set1.setLineWidth(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setValueTextColor(Color.WHITE);
            // false:实心；true:空心
            set1.setDrawCircles(true);
            // Circles without holes, of radius 6, mark each day.
            set1.setCircleRadius(6f);

            // 设置平均线
            float avg = 0;
            // Same average and limit line as the update branch, built here for the first data set.
            for (int i = 0; i < entries.size(); i++) {
                avg += entries.get(i).getY();
            }
            LimitLine limitLine = new LimitLine(avg / entries.size(), getResources().getString(R.string.average_value));
            limitLine.setTextColor(Color.parseColor("#98FB98"));
            limitLine.setLineColor(Color.parseColor("#8FFFFFFF"));
            limitLine.enableDashedLine(10f, 10f, 0);
            limitLine.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT_TOP);
            com.github.mikephil.charting.components.AxisBase leftAxis_left = lineChart.getAxisLeft();
            leftAxis_left.removeAllLimitLines();
            leftAxis_left.addLimitLine(limitLine);

            // 数据点的中心颜色
            set1.setCircleHoleColor(Color.WHITE);
            // 高亮线
            set1.setDrawValues(true);
            // A tapped point gets only a vertical highlight line, and that tap drives the
            // selection listener in bindLineChart.
            set1.setHighlightEnabled(true);
            set1.setDrawHighlightIndicators(true);
            set1.setDrawHorizontalHighlightIndicator(false);
            // 选中的点高亮线的颜色
            set1.setHighLightColor(Color.parseColor("#FFFFFF"));

            // 创建 a data object with the datasets
            LineData data_ = new LineData(set1);
            // setData is used only on the first load. Later loads take the update branch above.
            lineChart.setData(data_);
            lineChart.invalidate();
        }
    }

    /**
     * 外勤率、巡更报表
     */
    private void loadDayReport(final String startTime, final String endTime) {
        // Runs on a new thread. It shows the spinner through message 1, requests the daily report,
        // and reports the result as message 2, 3 or 402.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queued to the handler, so the spinner appears on the handler's thread and
                    // not on this worker.
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/planCheck/dayReport";
                    Map<String, Object> stringMap = new HashMap<String, Object>();
                    // The request spans from 00:00:00 of startTime through 23:59:59 of endTime,
                    // and both values are sent as strings.
                    long sTime = DateUtils.parseTime(startTime + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                    stringMap.put("startTime", sTime + "");   // 开始时间
                    long eTime = DateUtils.parseTime(endTime + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                    stringMap.put("endTime", eTime + "");    // 结束时间
                    Map<String, String> tokenOfHeader = new HashMap<String, String>();
                    // Every request carries the session token from Bean as the Authorization
                    // header.
                    tokenOfHeader.put("Authorization", bean.getToken());
                    HttpUtils.get(url, stringMap, tokenOfHeader, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // A transport failure ends in message 2, which closes the spinner and
                            // shows the inner-error text.
                            messageHandler.obtainMessage(2, context.getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String data) {
                            LogUtils.logDebug("返回：" + data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                // code, errorMsg and data must all be present. A missing field
                                // throws JSONException, which the catch below turns into message
                                // 2.
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("errorMsg");
                                String dataResult = jsonObject.getString("data");
                                // 请求返回正常
                                if (code == 200) {
                                    // When the code is 200, data holds a JSON array of day
                                    // objects.
                                    JSONArray objects = new JSONArray(dataResult);
                                    // The days are parsed into a new list that replaces the old
                                    // days once all are read, in server order.
                                    List<Map<String, String>> reports = new ArrayList<>();
                                    List<Entry> entries = new ArrayList<>();
                                    for (int i = 0; i < objects.length(); i++) {
                                        JSONObject job = objects.getJSONObject(i);
                                        // Every count field is required, and any missing one fails
                                        // the whole parse. Only progress may be null, in which
                                        // case it reads as 0.
                                        long date = job.getLong("date");
                                        int total = job.getInt("total");
                                        int arrived = job.getInt("arrived");
                                        int missed = job.getInt("missed");
                                        int early = job.getInt("early");
                                        int late = job.getInt("late");
                                        int cancel = job.getInt("cancel");
                                        float progress = Float.parseFloat(job.isNull("progress") ? "0" : job.getString("progress"));
                                        float rate = progress;

                                        Map<String, String> map = new HashMap<>();
                                        // The date is stored as yyyy-MM-dd, the form that the date
                                        // handlers and substring(5) expect.
                                        map.put("time", DateUtils.formatTime(date, "yyyy-MM-dd"));
                                        map.put("rate", rate + "");
                                        LogUtils.logDebug("rate:" + rate);
                                        // The entry's y is the server's progress, and its x is the
                                        // loop index, which becomes the day's position in
                                        // dayReports.
                                        entries.add(new Entry(i, rate));
                                        progress = (float) (total - missed) / total * 100;
                                        LogUtils.logDebug("progress:" + progress);
                                        // Counts are kept as strings, and message 3 and the line
                                        // listener parse them back with Float.valueOf.
                                        map.put("arrive", arrived + "");
                                        map.put("miss", missed + "");
                                        map.put("early", early + "");
                                        map.put("late", late + "");
                                        map.put("cancel", cancel + "");
                                        reports.add(map);
                                    }
                                    // This callback runs on the main thread, so the days are
                                    // replaced and the charts bound in one go, with nothing between.
                                    dayReports.clear();
                                    dayReports.addAll(reports);
                                    // Message 3 takes counts from dayReports and the line from
                                    // entries. Both were filled in the same loop, so they match in
                                    // size and order.
                                    messageHandler.handleMessage(messageHandler.obtainMessage(3, entries));
                                } else {
                                    // For 401, the error toast is queued, and
                                    // DeviceHelper.refreshToken is called with the host context.
                                    if(code == 401) {
                                        messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                        DeviceHelper.refreshToken(context);
                                    } else if (code == 402) { // 异地登录
                                        // Code 402 routes to the handler case that finishes the
                                        // task stack and opens the login screen.
                                        LogUtils.logDebug("获取部门异常 code：" + code);
                                        messageHandler.obtainMessage(402, getResources().getString(R.string.inner_error)).sendToTarget();
                                    } else {
                                        // Any other code shows the server's errorMsg text as the
                                        // toast.
                                        messageHandler.obtainMessage(2, msg).sendToTarget();
                                    }
                                }
                            } catch (Exception e) {
                                // Parse errors, including a missing field or a count that is not a
                                // number, end in the generic inner-error toast.
                                LogUtils.logDebug("获取数据返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures that happen while the request is being set up on this
                    // worker thread.
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    LogUtils.logInfo("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 查询基数
     */
    private void loadBaseCount() {
        // Requests the entity totals on a new thread, without a spinner. An error still sends
        // message 2, which closes any spinner the report load left open.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/baseCountInfo";
                    Map<String, Object> stringParam = new HashMap<>();
                    Map<String, String> tokenOfHeader = new HashMap<String, String>();
                    tokenOfHeader.put("Authorization", bean.getToken());
                    // The request sends no query parameters, only the token header.
                    HttpUtils.get(url, stringParam, tokenOfHeader, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, context.getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String data) {
                            LogUtils.logDebug("返回：" + data);
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("errorMsg");
                                String dataResult = jsonObject.getString("data");
                                // 请求返回正常
                                if (code == 200) {
                                    // When the code is 200, data holds a single object with the
                                    // five totals, each read with getString.
                                    JSONObject objects = new JSONObject(dataResult);
                                    String checkpointTotal = objects.getString("checkpointTotal");
                                    String lineTotal = objects.getString("lineTotal");
                                    String planTotal = objects.getString("planTotal");
                                    String patrolmanTotal = objects.getString("patrolmanTotal");
                                    String deviceTotal = objects.getString("deviceTotal");

                                    Map<String, String> map = new HashMap<>();
                                    map.put("NodeNumber", checkpointTotal);
                                    map.put("RouteNumber", lineTotal);
                                    map.put("PlanNumber", planTotal);
                                    map.put("UserNumber", patrolmanTotal);
                                    map.put("DeviceNumber", deviceTotal);

                                    // The totals reach the text views only through message 4 on
                                    // the handler's thread.
                                    messageHandler.obtainMessage(4, map).sendToTarget();
                                } else {
                                    // Unlike loadDayReport, every code other than 200 here just
                                    // shows errorMsg, with no special handling for 401 or 402.
                                    messageHandler.obtainMessage(2, msg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取数据返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    LogUtils.logInfo("Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Expects exactly five entries in the order arrive, miss, early, late and cancel. The first
     * call builds the data set, with slice colours by index, and later calls only swap the values
     * and label colours.
     */
    public void setPieData(PieChart pieChart, List<PieEntry> entries) {
        if (pieChart.getData() == null || pieChart.getData().getDataSetCount() <= 0) {
            // The first call creates the data set. The slice colours set here persist, and later
            // calls change only the values and the label colours.
            PieDataSet dataSet = new PieDataSet(entries, getResources().getString(R.string.patrol_status));
            dataSet.setSliceSpace(1f);
            dataSet.setSelectionShift(5f);
            // Colour i fills slice i, so this order must match the entry order built in message 3
            // and in the line listener.
            int[] mDefaultColors = {
                    R.color.pie_arrive,
                    R.color.pie_miss,
                    R.color.pie_early,
                    R.color.pie_late,
                    R.color.pie_cancel
            };

            ArrayList<Integer> colors = new ArrayList<Integer>();

            // Looks up each colour resource to turn it into an actual colour value.
            for (int c : mDefaultColors)
                colors.add(getResources().getColor(c));

            dataSet.setColors(colors);

            PieData data = new PieData(dataSet);
            // Formats slice labels as percentages, matching setUsePercentValues in stylePieChart.
            data.setValueFormatter(new com.github.mikephil.charting.formatter.PercentFormatter(this.pieChart));
            data.setValueTextSize(11f);

            // 新值过来后，饼图动态显示颜色
            ArrayList<Integer> colors_ = new ArrayList<Integer>();
            // A zero slice takes the pie_value_zero label colour, and the others take text_white.
            // For example, counts 6, 2, 1, 1 and 0 give four white labels and one zero-coloured
            // label for cancel.
            if (entries.get(0).getY() == 0)
                colors_.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors_.add(getResources().getColor(R.color.text_white));
            if (entries.get(1).getY() == 0)
                colors_.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors_.add(getResources().getColor(R.color.text_white));
            if (entries.get(2).getY() == 0)
                colors_.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors_.add(getResources().getColor(R.color.text_white));
            if (entries.get(3).getY() == 0)
                colors_.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors_.add(getResources().getColor(R.color.text_white));
            if (entries.get(4).getY() == 0)
                colors_.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors_.add(getResources().getColor(R.color.text_white));
            data.setValueTextColors(colors_);

            pieChart.setData(data);
            // Clears any highlight left from earlier, then allows tap highlighting from now on.
            pieChart.highlightValues(null);

            pieChart.setHighlightPerTapEnabled(true);
            pieChart.invalidate();
        } else {
            ((PieDataSet) pieChart.getData().getDataSetByIndex(0)).setValues(entries);

            // 新值过来后，饼图动态显示颜色
            ArrayList<Integer> colors = new ArrayList<Integer>();
            // The label colours are recomputed for each new day, because a slice that was zero may
            // now be non-zero, or the other way round.
            if (entries.get(0).getY() == 0)
                colors.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors.add(getResources().getColor(R.color.text_white));
            if (entries.get(1).getY() == 0)
                colors.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors.add(getResources().getColor(R.color.text_white));
            if (entries.get(2).getY() == 0)
                colors.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors.add(getResources().getColor(R.color.text_white));
            if (entries.get(3).getY() == 0)
                colors.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors.add(getResources().getColor(R.color.text_white));
            if (entries.get(4).getY() == 0)
                colors.add(getResources().getColor(R.color.pie_value_zero));
            else
                colors.add(getResources().getColor(R.color.text_white));
            ((PieData) pieChart.getData()).setValueTextColors(colors);

            // Sets the same data object again and notifies both the data and the chart, so that
            // the new values and label colours are drawn.
            pieChart.setData(pieChart.getData());
            pieChart.getData().notifyDataChanged();
            pieChart.notifyDataSetChanged();
        }
    }

    /**
     * Inflates the layout, binds every view field, then calls setupListeners, which also starts
     * the two loads.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_home, container, false);

        // Every field must be bound before setupListeners, because that method attaches listeners
        // to these views and styles the charts right away.
        dateLayout = root.findViewById(R.id.dateLayout);
        arriveLayout = root.findViewById(R.id.arriveLayout);
        cancelLayout = root.findViewById(R.id.cancelLayout);
        earlyLayout = root.findViewById(R.id.earlyLayout);
        lateLayout = root.findViewById(R.id.lateLayout);
        missLayout = root.findViewById(R.id.missLayout);
        nodeLayout = root.findViewById(R.id.nodeLayout);
        lineLayout = root.findViewById(R.id.lineLayout);
        planLayout = root.findViewById(R.id.planLayout);
        patrolAccountLayout = root.findViewById(R.id.patrolAccountLayout);
        deviceLayout = root.findViewById(R.id.deviceLayout);
        nodeNumberText = root.findViewById(R.id.nodeNumberText);
        routeNumberText = root.findViewById(R.id.routeNumberText);
        planNumberText = root.findViewById(R.id.planNumberText);
        userNumberText = root.findViewById(R.id.userNumberText);
        deviceNumberText = root.findViewById(R.id.deviceNumberText);
        arriveText = root.findViewById(R.id.arriveText);
        missText = root.findViewById(R.id.missText);
        earlyText = root.findViewById(R.id.earlyText);
        lateText = root.findViewById(R.id.lateText);
        cancelText = root.findViewById(R.id.cancelText);
        patrolRecordLayout = root.findViewById(R.id.patrolRecordLayout);
        lineChart = root.findViewById(R.id.lineChart);
        pieChart = root.findViewById(R.id.pieChart);

        // Uses the root view's context as the shared context. The click handlers cast it to
        // Activity, so it must be the hosting Activity.
        setupListeners(root.getContext());
        return root;
    }

    /**
     * The lifecycle hooks only call the base class. The data loads start from onCreateView and the
     * date picker, not from onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
