/*
 * Shows one day's device test records as a paged list; the day starts as today and changes with
 * the previous and next buttons or a date picker capped at today. Each load runs loadRecords on a
 * new thread, which asks the server for one page of the day's records between local 00:00:00 and
 * 23:59:59 and appends the parsed rows to records, the same list the adapter holds. Results reach
 * the views only through handler messages. Changing the day or pulling to refresh raises
 * loadGeneration and clears records before reloading page 1, so late replies to older requests are
 * dropped. Loading more asks for pageIndex + 1 while it is below totalPages.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.adapter.DeviceRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.raltenia.wmf.utils.ToastUtils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 测试记录，按天查看
 */
public class TestRecordActivity extends BaseActivity {
    private TextView backButton;  // 返回按钮
    private TextView prevDayButton;  // 上一天按钮
    private TextView dateView;  // 日期显示
    private TextView nextDayButton;  // 下一天按钮
    private ListView listView;  // 列表视图
    private RefreshLayout refreshLayout;  // 刷新布局

    /**
     * Built in initListeners over the records list itself, so rows added to records appear once
     * message 3 calls notifyDataSetChanged.
     */
    private DeviceRecordAdapter adapter;
    /**
     * Each row map holds time (HH:mm:ss of createTime), deviceNumber, nodeNumber and type; it is
     * cleared only together with a loadGeneration bump.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    private Bean appBean = Bean.getInstance();
    /**
     * Kept in yyyy-MM-dd form, because loadRecords, changeDate and the next-day check parse it or
     * cut it at fixed offsets.
     */
    private String currentDate = DateUtils.getCurrentDate("yyyy-MM-dd");  // 当前日期
    /**
     * Last page that loaded successfully: onSuccess sets it from the page it asked for, and a new
     * day or a refresh resets it to 1.
     */
    private int pageIndex = 1;  // 页码
    /**
     * Taken from the reply's totalPage; it stays 1 until a first page loads, so a load-more before
     * then reports no more.
     */
    private int totalPages = 1;  // 总页数
    private ProgressDialog progressDialog;
    private volatile int loadGeneration = 0;  // 列表清空次数，用于丢弃之前请求的返回

    /**
     * 1 显示进度框，2 提示错误，3 刷新列表，402 重新登录。
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
                // 所选日期不早于今天时隐藏下一天按钮
                if (DateUtils.parseTime(currentDate, "yyyy-MM-dd") >=
                        DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"), "yyyy-MM-dd")) {
                    // Both sides are local midnight, so when currentDate equals today the values
                    // are equal and the button hides, keeping the day from passing today.
                    nextDayButton.setVisibility(View.INVISIBLE);
                } else {
                    nextDayButton.setVisibility(View.VISIBLE);
                }
            }

            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(TestRecordActivity.this, (String) msg.obj);
                // Ends whichever refresh or load-more animation is running, marked failed; records
                // is left unchanged.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // records was already filled by onSuccess; this makes the list view redraw from
                // it.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(TestRecordActivity.this, (String) msg.obj);
                // Closes this and every activity below it in the task before login opens, so back
                // does not return here.
                finishAffinity();
                Intent intent = new Intent(TestRecordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 请求 currentDate 当天的一页测试记录并追加到 records。
     */
    private void loadRecords(String pageIndex, String pageSize) {
        // Captured before the thread starts; changeDate and onRefresh raise loadGeneration, and
        // onSuccess drops a reply whose captured value no longer matches.
        final int generation = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sent from the worker thread; handleMessage runs on the thread that built
                    // handler, where dialogs and views may be touched.
                    handler.obtainMessage(1,
                            getResources().getString(R.string.data_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/deviceTests";
                    Map<String, Object> params = new HashMap<>();
                    // Day bounds as epoch millis in the device's time zone, e.g. 2024-03-05 gives
                    // 2024-03-05 00:00:00 through 23:59:59 local time, sent as decimal text.
                    long startTime = DateUtils.parseTime(currentDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss");
                    params.put("startTime", startTime + "");
                    long endTime = DateUtils.parseTime(currentDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
                    params.put("endTime", endTime + "");
                    // pageIndex here is the String parameter, not the field, which moves only
                    // after a reply succeeds.
                    params.put("pageNum", pageIndex);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageIndex);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", appBean.getToken());

                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // records and pageIndex keep their values, so a later load-more asks
                            // for the same page again.
                            handler.obtainMessage(2,
                                    getResources().getString(R.string.err_connect_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            // If the list was cleared since this request started, the old day's
                            // rows would mix into the new day's list, so the reply is ignored.
                            if (generation != loadGeneration) {
                                return;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                // Read before the code check, so a reply without errorMsg fails
                                // even on code 200 and ends in the catch below.
                                String errorMsg = jsonObject.getString("errorMsg");
                                // Read as text and parsed again below, so data may come as a
                                // nested object or as a string holding one.
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    JSONObject contentObject = new JSONObject(data);
                                    totalPages = contentObject.getInt("totalPage");
                                    // Set only after totalPage parsed, so a failed reply leaves
                                    // the last good page for the next load-more.
                                    TestRecordActivity.this.pageIndex = Integer.parseInt(pageIndex);
                                    JSONArray dataArray = contentObject.getJSONArray("rows");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject row = dataArray.getJSONObject(i);
                                        // createTime is epoch millis; only the local time of day
                                        // is shown, since the date is the page's day.
                                        long createTime = row.getLong("createTime");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("time", DateUtils.formatTime(createTime, "HH:mm:ss"));
                                        // 设备编号、巡检点卡号、测试类型，缺失时显示空
                                        map.put("deviceNumber", row.isNull("deviceCode") ? "" : row.getString("deviceCode"));
                                        map.put("nodeNumber", row.isNull("card") ? "" : row.getString("card"));
                                        map.put("type", row.isNull("type") ? "" : row.getString("type"));
                                        records.add(map);
                                    }
                                    // One message per page, sent after every row is added.
                                    handler.sendEmptyMessage(3);
                                } else if (code == 401) {
                                    handler.obtainMessage(2,
                                            getResources().getString(R.string.err_connect_server)).sendToTarget();
                                    // The user sees a connection error while the token is renewed
                                    // in the background; this page is not requested again, so
                                    // another pull is needed.
                                    DeviceHelper.refreshToken(TestRecordActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402,
                                            getResources().getString(R.string.token_401)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取测试记录异常 code：" + code);
                                    // Other codes show the server's own errorMsg text.
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取测试记录返回异常：" + e.getMessage());
                                // Any JSON error, such as a missing key or bad text, ends here and
                                // is shown as a connection error.
                                handler.obtainMessage(2,
                                        getResources().getString(R.string.err_connect_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取测试记录Exception:" + e.getMessage());
                    // Catches errors while building the request, such as a currentDate that
                    // DateUtils cannot parse.
                    handler.obtainMessage(2,
                            getResources().getString(R.string.err_connect_server)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void dismissProgress() {
        // Only a dialog that is showing is cancelled and its reference dropped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_record);
        DeviceHelper.setStatusBarTransparent(this);
        // Views must exist before initListeners attaches listeners and builds the adapter, and the
        // adapter must exist before the first message 3.
        initViews();
        initListeners();
        // First page of ten for today, the date currentDate starts with.
        loadRecords("1", "10");
    }

    /**
     * 切换到 date（yyyy-MM-dd）并从第一页重新加载。
     */
    private void changeDate(String date) {
        currentDate = date;
        // Month—day plus a relative label, e.g. 2024-03-05 seen on 2024-03-06 gives 03—05 昨天.
        String displayDate = currentDate.substring(5, 7) + "—" + currentDate.substring(8, 10) +
                " " + DateUtils.getRelativeDayLabel(getApplicationContext(), currentDate);
        dateView.setText(displayDate);
        pageIndex = 1;
        // Raised before clearing, so a reply still in flight for the old day finds a different
        // generation and adds nothing.
        loadGeneration++;
        records.clear();
        loadRecords(pageIndex + "", "10");
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        prevDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // addDays steps across month and year ends, e.g. 2024-03-01 gives 2024-02-29.
                changeDate(DateUtils.addDays(currentDate, -1));
            }
        });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today, not on currentDate.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(TestRecordActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // DatePicker months run 0 to 11, so 1 is added before zero
                                // padding, e.g. 2024 with monthOfYear 2 and day 5 gives
                                // 2024-03-05.
                                String tempMonth = (monthOfYear + 1) < 10 ? ("0" + (monthOfYear + 1)) : ((monthOfYear + 1) + "");
                                String tempDay = dayOfMonth < 10 ? ("0" + dayOfMonth) : (dayOfMonth + "");
                                changeDate(year + "-" + tempMonth + "-" + tempDay);
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // 最大日期为当前日期
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while the button shows, which message 1 allows only when
                // currentDate is before today.
                changeDate(DateUtils.addDays(currentDate, 1));
            }
        });

        // The adapter keeps this very list, which is why records is cleared and filled in place
        // and never replaced.
        adapter = new DeviceRecordAdapter(this, records);
        listView.setAdapter(adapter);

        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
                // Same reset as changeDate, but the day stays the same.
                pageIndex = 1;
                loadGeneration++;
                records.clear();
                loadRecords(pageIndex + "", "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // e.g. pageIndex 2 of totalPages 3 asks for page 3; at 3 of 3 the footer closes
                // and a toast says there is no more.
                if (pageIndex < totalPages) {
                    loadRecords((pageIndex + 1) + "", "10");
                } else {
                    // Must be ended here, since no request will send message 2 or 3 to close the
                    // footer.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(TestRecordActivity.this, R.string.no_more);
                }
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        listView = findViewById(R.id.lv_device_logs);
        refreshLayout = (RefreshLayout) findViewById(R.id.swl_refresh);
        prevDayButton = findViewById(R.id.tv_prev_day);
        dateView = findViewById(R.id.tv_date);
        nextDayButton = findViewById(R.id.tv_next_day);

        // Initial label uses pat_today; changeDate later builds labels with getRelativeDayLabel
        // instead.
        String displayDate = DateUtils.getCurrentDate("MM—dd ") +
                getResources().getString(R.string.pat_today);
        dateView.setText(displayDate);
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close it; returning false from onKey leaves key handling, back
        // included, to the dialog's default.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so none reaches the views or opens a dialog after destruction.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
