/*
 * Shows a paged list of task shifts for a chosen time range, optionally narrowed by area and line,
 * fetched from the planJobs endpoint into a pull-to-refresh list. Filter changes from the two time
 * pickers, the Department broadcast and pull to refresh all reset to page 1 and call loadShifts,
 * while pull-up asks for the next page. Each load starts its own thread and reports back through
 * the handler with a message code, and the handler updates the list, the progress dialog and
 * navigation on the main thread. shiftRequest tags every page-1 load so that pages from a
 * superseded filter set are not appended. Tapping a row opens AssessmentDetailsActivity with that
 * row's times and the current filters.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.DatimePicker;
import com.github.gzuliyujiang.wheelpicker.annotation.DateMode;
import com.github.gzuliyujiang.wheelpicker.annotation.TimeMode;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DatimeWheelLayout;
import com.raltenia.wmf.adapter.CheckReportAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides onCreate and onDestroy, the only lifecycle overrides are onPause and onResume, and they
 * only call the superclass.
 */
public class TaskShiftsActivity extends BaseActivity {

    private TextView backButton;
    private TextView areaView;
    private TextView lineView;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView remarkText;
    private ListView listView;
    private RefreshLayout refreshLayout;

    /**
     * Backing list of the adapter: bindListeners passes this same instance to CheckReportAdapter,
     * so rows are changed only through this list, followed by adapter.notifyDataSetChanged(). Each
     * entry holds lineName, areaName, formatted startTime and endTime, and the counts total,
     * check, miss, early, late and cancel.
     */
    private List<Map<String, Object>> shiftRows = new ArrayList<>();
    private CheckReportAdapter adapter;

    /**
     * Area entries whose id, pid and name are all strings, from the last successful loadAreas
     * reply. The list is cleared and refilled on each such reply and sent to DepartmentActivity as
     * the listDepartment extra.
     */
    private List<Map<String, Object>> departments = new ArrayList<>();
    /**
     * Line entries from loadLines with the same keys. pid is always "0", so the list has no
     * hierarchy.
     */
    private List<Map<String, Object>> lines = new ArrayList<>();

    private Bean bean = Bean.getInstance();
    private ProgressDialog progressDialog;

    /**
     * Area and line ids set from the Department broadcast. 0 means none is chosen, and both
     * loadShifts and the row click then leave that parameter out.
     */
    private long areaId = 0;
    private long lineId = 0;

    /**
     * Number of the last page appended to shiftRows. The handler copies it from a message's arg2,
     * and every reset path sets it back to 1.
     */
    private int pageNum = 1;
    /**
     * Page count from the most recent successful planJobs reply, starting at 1. onLoadMore stops
     * sending requests once pageNum reaches it.
     */
    private int totalPage = 1;
    /**
     * Generation counter for page-1 loads. loadShifts bumps it for every "1" request, and the
     * handler appends a page only when the page's tag equals the current value.
     */
    private int shiftRequest = 0;

    /**
     * Whether the remark text shows up to five lines instead of one. Each tap on the remark flips
     * it.
     */
    private boolean expanded;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so these
     * branches run on the main thread. Worker threads post codes: 1 shows the loading dialog with
     * msg.obj as its text, 2 shows msg.obj as a toast and marks refresh and load-more as failed, 3
     * delivers a page, 4 and 5 open the area and line pickers, and 402 ends the session.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                String message = (String) msg.obj;
                ToastUtils.showShortToast(TaskShiftsActivity.this, message);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // A page is kept only if its tag in arg1 still matches shiftRequest. Example: the
                // first load is tagged 1, and the user then picks an area, which bumps the counter
                // to 2. A late reply tagged 1 is dropped, while load-more replies sent after the
                // pick carry tag 2 and are appended.
                if (msg.arg1 == shiftRequest) {
                    pageNum = msg.arg2;
                    shiftRows.addAll((List<Map<String, Object>>) msg.obj);
                }
                // This also runs for dropped pages, so the dialog closes and the header and footer
                // stop spinning either way.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 4) {
                dismissProgress();
                // Reached only after loadAreas has refilled departments. The activity tag routes
                // the chosen value back to the area branch of departmentReceiver.
                Intent intent = new Intent(TaskShiftsActivity.this, DepartmentActivity.class);
                intent.putExtra("activity", "TaskShiftsActivity_Area");
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
            if (msg.what == 5) {
                dismissProgress();
                Intent intent = new Intent(TaskShiftsActivity.this, DepartmentActivity.class);
                // The Line tag is what departmentReceiver matches on to update the line filter
                // rather than the area filter.
                intent.putExtra("setLine", true);
                intent.putExtra("activity", "TaskShiftsActivity_Line");
                intent.putExtra("listDepartment", (Serializable) lines);
                startActivity(intent);
                overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
            // Session no longer valid: close all screens and return to login
            if (msg.what == 402) {
                dismissProgress();
                String message = (String) msg.obj;
                ToastUtils.showShortToast(TaskShiftsActivity.this, message);
                // Closes this activity and those beneath it in the task before the login screen
                // starts, so back does not return to a screen with a dead session.
                finishAffinity();
                Intent intent = new Intent(TaskShiftsActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // value is the display text and id is the numeric id as a string. Long.valueOf throws
            // NumberFormatException if id is not a number.
            if (intent.getAction().equals("Department")) {
                if("TaskShiftsActivity_Area".equals(intent.getStringExtra("activity"))) {
                    areaView.setText(intent.getStringExtra("value"));
                    areaId = Long.valueOf(intent.getStringExtra("id"));
                } else if("TaskShiftsActivity_Line".equals(intent.getStringExtra("activity"))) {
                    lineView.setText(intent.getStringExtra("value"));
                    lineId = Long.valueOf(intent.getStringExtra("id"));
                }
                // Every Department broadcast reloads, whichever tag it carries: loaded rows are
                // dropped, the list is shown empty, and a new page-1 generation starts with the
                // current filters.
                pageNum = 1;
                shiftRows.clear();
                adapter.notifyDataSetChanged();
                loadShifts(pageNum + "", "10");
            }
        }
    };

    /**
     * The pageNum parameter shadows the field. The request and the log line use the value passed
     * in, not the field. Only one "page loaded" path exists: on the 200 code path, responses to the
     * latest page-1 request and to the load-mores after it append to shiftRows, on the main thread.
     */
    private void loadShifts(final String pageNum, final String pageSize) {
        // Page-1 requests start a new generation, and later pages reuse the current one so they
        // stay valid for the same filter set. The increment happens here, on the calling thread,
        // before the worker thread starts, so the handler already sees the new value.
        final int request = "1".equals(pageNum) ? ++shiftRequest : shiftRequest;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted through the handler because this code runs off the main thread.
                    handler.obtainMessage(1, getResources().getString(R.string.is_loading)).sendToTarget();
                    String URL = Bean.ServerURL + "/api/v1/planJobs";
                    Map<String, Object> mapBody = new HashMap<>();
                    // The range is read from the two text views when this thread runs, not when
                    // loadShifts is called. It is parsed with the same pattern initViews uses to
                    // fill them and sent as the string form of the parsed value.
                    mapBody.put("startTime", "" + DateUtils.parseTime(startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    mapBody.put("endTime", "" + DateUtils.parseTime(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    // Zero ids are left out, so the request then carries no area or line filter.
                    if (areaId != 0) {
                        mapBody.put("areaId", areaId);
                    }
                    if (lineId != 0) {
                        mapBody.put("lineId", lineId);
                    }
                    mapBody.put("pageNum", pageNum);
                    mapBody.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Authorization", bean.getToken());
                    HttpUtils.get(URL, mapBody, mapHeaders, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                // errorMsg and data are read before the code is checked. With
                                // org.json a missing key throws, and the reply then takes the
                                // catch path with the generic error.
                                String errorMsg = json.getString("errorMsg");
                                String strData = json.getString("data");
                                if (code == 200) {
                                    JSONObject dt = new JSONObject(strData);
                                    // Stored from every 200 reply, before the handler compares the
                                    // request tag.
                                    totalPage = dt.getInt("totalPage");

                                    String rows = dt.getString("rows");
                                    List<Map<String, Object>> pageRows = new ArrayList<>();
                                    JSONArray array = new JSONArray(rows);
                                    for (int i = 0; i < array.length(); i++){
                                        JSONObject data = array.getJSONObject(i);
                                        // Each field falls back when it is null or absent
                                        // (org.json isNull covers both): names become empty text,
                                        // and times and counts become 0. A sparse row therefore
                                        // still yields a complete map.
                                        String lineName = "";
                                        if(!data.isNull("lineName")){
                                            lineName = data.getString("lineName");
                                        }
                                        String areaName = "";
                                        if(!data.isNull("areaName")){
                                            areaName = data.getString("areaName");
                                        }
                                        long startTime = 0;
                                        if(!data.isNull("startTime")){
                                            startTime = data.getLong("startTime");
                                        }
                                        long endTime = 0;
                                        if(!data.isNull("endTime")){
                                            endTime = data.getLong("endTime");
                                        }
                                        int count = 0;
                                        if(!data.isNull("count")){
                                            count = data.getInt("count");
                                        }
                                        int arriveCount = 0;
                                        if(!data.isNull("arriveCount")){
                                            arriveCount = data.getInt("arriveCount");
                                        }
                                        int notArriveCount = 0;
                                        if(!data.isNull("notArriveCount")){
                                            notArriveCount = data.getInt("notArriveCount");
                                        }
                                        int earlyCount = 0;
                                        if(!data.isNull("earlyCount")){
                                            earlyCount = data.getInt("earlyCount");
                                        }
                                        int lateCount = 0;
                                        if(!data.isNull("lateCount")){
                                            lateCount = data.getInt("lateCount");
                                        }
                                        int cancelCount = 0;
                                        if(!data.isNull("cancelCount")){
                                            cancelCount = data.getInt("cancelCount");
                                        }
                                        // Server keys are renamed for the adapter: count becomes
                                        // total, arriveCount check, notArriveCount miss,
                                        // earlyCount early, lateCount late and cancelCount cancel.
                                        // Times are stored as text in yyyy-MM-dd HH:mm:ss form.
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("lineName", lineName);
                                        map.put("areaName", areaName);
                                        map.put("startTime", DateUtils.formatTime(startTime, "yyyy-MM-dd HH:mm:ss"));
                                        map.put("endTime", DateUtils.formatTime(endTime, "yyyy-MM-dd HH:mm:ss"));
                                        map.put("total", count);
                                        map.put("check", arriveCount);
                                        map.put("miss", notArriveCount);
                                        map.put("early", earlyCount);
                                        map.put("late", lateCount);
                                        map.put("cancel", cancelCount);
                                        pageRows.add(map);
                                    }
                                    // arg1 carries the generation tag and arg2 the page number.
                                    // The handler copies arg2 into the pageNum field only if the
                                    // tag still matches. A non-numeric pageNum would throw here
                                    // and be reported by the catch.
                                    handler.obtainMessage(3, request, Integer.parseInt(pageNum), pageRows).sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TaskShiftsActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.interface_error)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取任务班次异常 code：" + code);
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取任务班次返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取任务班次Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the area list each time areaView is tapped and, on success, opens the picker through
     * message 4. No list is cached between taps.
     */
    private void loadAreas() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.is_loading)).sendToTarget();
                    String URL = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Authorization", bean.getToken());
                    HttpUtils.get(URL, null, mapHeaders, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                // The value is unused, but the call still throws if errorMsg is
                                // missing, which sends the reply to the generic-error path.
                                json.getString("errorMsg");
                                String strData = json.getString("data");
                                if (code == 200) {
                                    // Cleared only on a 200 reply, so a failed fetch leaves the
                                    // previous entries in place.
                                    departments.clear();
                                    JSONArray array = new JSONArray(strData);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject data = array.getJSONObject(i);
                                        String id = data.getString("id");
                                        // Areas without a parentId get pid "0".
                                        String pid = "0";
                                        if (!data.isNull("parentId")) {
                                            pid = data.getString("parentId");
                                        }
                                        String name = data.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", pid);
                                        map.put("name", name);
                                        departments.add(map);
                                    }
                                    handler.sendEmptyMessage(4);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TaskShiftsActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.interface_error)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Follows the same flow as loadAreas, for lines, and ends in message 5 instead of 4.
     */
    private void loadLines() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.is_loading)).sendToTarget();
                    String URL = Bean.ServerURL + "/api/v1/line";
                    Map<String, String> mapHeaders = new HashMap<>();
                    mapHeaders.put("Authorization", bean.getToken());
                    HttpUtils.get(URL, null, mapHeaders, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                json.getString("errorMsg");
                                String strData = json.getString("data");
                                if (code == 200) {
                                    // As with areas, the old entries are replaced only when the
                                    // reply succeeds.
                                    lines.clear();
                                    JSONArray array = new JSONArray(strData);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject data = array.getJSONObject(i);
                                        String id = data.getString("id");
                                        String name = data.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", "0");
                                        map.put("name", name);
                                        lines.add(map);
                                    }
                                    handler.sendEmptyMessage(5);
                                    LogUtils.logDebug("获取线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TaskShiftsActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.interface_error)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取线路异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取线路返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.other_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The field is cleared only when a dialog was showing. A dialog that was already closed, for
     * example by back, stays referenced until showProgress replaces it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Must run after initViews, because every listener is attached to a view found there. It must
     * also finish before any load result arrives, because it creates the adapter that the handler
     * notifies.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.open_main, R.anim.close_next);
            }
        });

        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the remark flips between one line and five lines.
                expanded = !expanded;
                if (expanded) {
                    remarkText.setMaxLines(5);
                } else {
                    remarkText.setMaxLines(1);
                }
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatimePicker picker = new DatimePicker(TaskShiftsActivity.this);
                DatimeWheelLayout wheelLayout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        // The picked start time becomes the text that loadShifts parses. Like
                        // every filter change, the list then resets to page 1 and reloads.
                        startTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));

                        pageNum = 1;
                        shiftRows.clear();
                        adapter.notifyDataSetChanged();
                        loadShifts(pageNum + "", "10");
                    }
                });
                wheelLayout.setDateMode(DateMode.YEAR_MONTH_DAY);
                wheelLayout.setTimeMode(TimeMode.HOUR_24_NO_SECOND);
                // Only minutes are picked, seconds are not. The wheel defaults to the current
                // moment and is bounded by the given yearOnFuture values.
                wheelLayout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                wheelLayout.setDefaultValue(DatimeEntity.now());
                wheelLayout.setDateLabel("年", "月", "日");
                wheelLayout.setTimeLabel("时", "分", "秒");
                wheelLayout.setIndicatorColor(getResources().getColor(R.color.app_main_color));
                wheelLayout.setSelectedTextColor(getResources().getColor(R.color.app_main_color));
                picker.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatimePicker picker = new DatimePicker(TaskShiftsActivity.this);
                DatimeWheelLayout wheelLayout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        // Works the same as the start picker, for the end of the range.
                        endTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));

                        pageNum = 1;
                        shiftRows.clear();
                        adapter.notifyDataSetChanged();
                        loadShifts(pageNum + "", "10");
                    }
                });
                wheelLayout.setDateMode(DateMode.YEAR_MONTH_DAY);
                wheelLayout.setTimeMode(TimeMode.HOUR_24_NO_SECOND);
                wheelLayout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                wheelLayout.setDefaultValue(DatimeEntity.now());
                wheelLayout.setDateLabel("年", "月", "日");
                wheelLayout.setTimeLabel("时", "分", "秒");
                wheelLayout.setIndicatorColor(getResources().getColor(R.color.app_main_color));
                wheelLayout.setSelectedTextColor(getResources().getColor(R.color.app_main_color));
                picker.show();
            }
        });

        areaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping fetches the areas first, and the picker opens from the handler once they
                // arrive.
                loadAreas();
            }
        });

        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLines();
            }
        });

        // The adapter receives shiftRows itself, so later changes to that list appear after
        // notifyDataSetChanged.
        adapter = new CheckReportAdapter(this, shiftRows);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Map<String, Object> queryParams = new HashMap<>();
                // The row's start and end text is converted back to time values and passed on as
                // strings. Area and line come from the screen's current filters, not from the row,
                // and are included only when set.
                queryParams.put("startTime", DateUtils.parseTime(shiftRows.get(position).get("startTime").toString(), "yyyy-MM-dd HH:mm") + "");
                queryParams.put("endTime", DateUtils.parseTime(shiftRows.get(position).get("endTime").toString(), "yyyy-MM-dd HH:mm") + "");
                if (lineId != 0) {
                    queryParams.put("lineId", lineId + "");
                }
                if (areaId != 0) {
                    queryParams.put("areaId", areaId + "");
                }
                Intent intent = new Intent(TaskShiftsActivity.this, AssessmentDetailsActivity.class);
                // Sent under the Map extra as a HashMap, which is Serializable.
                intent.putExtra("Map", (HashMap) queryParams);
                startActivity(intent);
                TaskShiftsActivity.this.overridePendingTransition(R.anim.open_next, R.anim.close_main);
            }
        });

        // With auto load-more on, reaching the end of the list triggers onLoadMore without a
        // manual pull-up.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(footer);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
                // Pull to refresh drops all loaded rows and starts a new page-1 generation.
                pageNum = 1;
                shiftRows.clear();
                adapter.notifyDataSetChanged();
                loadShifts(pageNum + "", "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // pageNum only advances once the next page has loaded. At the last page no request
                // is sent.
                if (pageNum < totalPage) {
                    // Example: with pageNum 2 and totalPage 3 this asks for page 3. Once that page
                    // lands, pageNum is 3, so the next pull-up only ends the footer and shows the
                    // end-of-list toast.
                    loadShifts((pageNum + 1) + "", "10");
                } else {
                    TaskShiftsActivity.this.refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(TaskShiftsActivity.this, R.string.load_end);
                }
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        remarkText = findViewById(R.id.tv_remark);
        listView = findViewById(R.id.lv_report);
        refreshLayout = findViewById(R.id.refreshLayout);
        startTimeView = findViewById(R.id.tv_start_time);
        endTimeView = findViewById(R.id.tv_end_time);
        areaView = findViewById(R.id.tv_area);
        lineView = findViewById(R.id.tv_line);
        // The default range runs from the current day at 00:00 to the next day at 00:00, in the
        // yyyy-MM-dd HH:mm form that loadShifts parses.
        startTimeView.setText(DateUtils.getCurrentDate("yyyy-MM-dd") + " 00:00");
        endTimeView.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), 1) + " 00:00");
    }

    private void registerDepartmentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        // Stays registered for the activity's whole life and is paired with unregisterReceiver in
        // onDestroy. It must be registered before a picker can report a choice back.
        registerReceiver(departmentReceiver, intentFilter);
    }

    /**
     * Each call closes a dialog still showing and replaces the progressDialog field with a new
     * dialog. Touches outside do not cancel it.
     */
    private void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(TaskShiftsActivity.this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key, including back, to the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_shifts);
        DeviceHelper.setStatusBarTransparent(this);

        // Order matters: views first, then listeners and the adapter, then the receiver, then the
        // first load. That load is a page-1 request, so it becomes generation 1.
        initViews();
        bindListeners();
        registerDepartmentReceiver();

        loadShifts("1", "10");
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered first so no more filter changes start loads.
        unregisterReceiver(departmentReceiver);
        // Drops queued handler messages so a pending result does not touch the list or open
        // screens after destroy.
        handler.removeCallbacksAndMessages(null);
        // Closes any open dialog so it is not left on the finished activity's window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
