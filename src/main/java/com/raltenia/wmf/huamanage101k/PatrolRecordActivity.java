/*
 * Shows one day's patrol checkpoint log as a paged list that grows as the user pulls up.
 * loadRecords fetches a page on a worker thread and turns the JSON rows into maps. Results go to
 * the main-thread handler as message codes: 1 shows progress, 2 shows an error, 3 appends rows and
 * 402 forces a new login. Picking a day or pulling down resets pageIndex to 1 and clears records
 * before loading again. loadGeneration tags each first-page load so that replies from an older day
 * or refresh are dropped.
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
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.adapter.DeviceLogAdapter2;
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

public class PatrolRecordActivity extends BaseActivity {
    private TextView backButton;  // 返回按钮
    private TextView detailText;  // 详情文本
    /**
     * Toggles the detail text between one and five visible lines; it starts collapsed.
     */
    private boolean expanded = false;
    private TextView queryButton;  // 查询按钮
    private TextView prevDayButton;  // 上一天按钮
    private TextView dateView;  // 日期显示
    private TextView nextDayButton;  // 下一天按钮
    private ListView listView;  // 列表视图
    private RefreshLayout refreshLayout;  // 刷新布局

    private DeviceLogAdapter2 adapter;  // 设备日志适配器
    /**
     * The adapter holds this same list; it is cleared by the listeners and filled by message 3,
     * all on the main thread.
     */
    private List<Map<String,Object>> records = new ArrayList<>();  // 记录列表
    private Bean appBean = Bean.getInstance();  // 应用全局实例
    /**
     * Must stay in yyyy-MM-dd form, because the listeners cut the month and day out of it by fixed
     * character positions.
     */
    private String currentDate = DateUtils.getCurrentDate("yyyy-MM-dd");  // 当前日期
    /**
     * Set to 1 by the listeners and otherwise only by message 3, so it always names the last page
     * whose rows were actually appended.
     */
    private int pageIndex = 1;  // 页码
    /**
     * Written from the HTTP callback and read by the load-more listener; starting at 1 means a
     * load-more before any reply shows the no-more toast.
     */
    private int totalPages = 1;  // 总页数
    /**
     * Changed only on the main thread, when a page-1 load starts.
     */
    private int loadGeneration;  // 最近一次加载第一页的序号
    private ProgressDialog progressDialog;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1-显示进度条
            if(msg.what == 1){
                // 处理显示进度条的消息 刷新界面
                showProgress((String) msg.obj);
                // 所选日期不早于今天时隐藏下一天按钮
                if(DateUtils.parseTime(currentDate,"yyyy-MM-dd") >=
                        DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"),"yyyy-MM-dd")) {
                    nextDayButton.setVisibility(View.INVISIBLE);
                } else {
                    nextDayButton.setVisibility(View.VISIBLE);
                }
            }

            // 2-提示并取消下拉刷新
            if(msg.what == 2){
                // 处理显示消息的消息 刷新界面
                dismissProgress();
                ToastUtils.showShortToast(PatrolRecordActivity.this, (String) msg.obj);
                // Both the footer and the header are stopped, because the message does not say
                // which gesture started the load.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            // 3-隐藏进度条并刷新列表，早于最近一次第一页加载的结果被丢弃
            if(msg.what == 3 && msg.arg1 == loadGeneration){
                // 处理隐藏进度条的消息 刷新界面
                dismissProgress();
                // Advanced only on success, so a failed load-more leaves pageIndex unchanged and
                // the next pull asks for the same page again.
                pageIndex = msg.arg2;
                // Rows are appended; page 1 relies on the listener having cleared records before
                // it called loadRecords.
                records.addAll((List<Map<String,Object>>) msg.obj);
                // 刷新列表
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            // 402-token过期重新登录
            if(msg.what == 402) {
                // 处理需要重新登录的消息
                dismissProgress();
                ToastUtils.showShortToast(PatrolRecordActivity.this, (String) msg.obj);
                // Closes this activity and those below it in the task before opening login, so
                // back cannot return to the expired session.
                finishAffinity();
                Intent intent = new Intent(PatrolRecordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    private void loadRecords(String pageIndex, String pageSize) {
        // Only page "1" starts a new generation; later pages reuse the current one. For example, a
        // page-2 request tagged 3 whose reply arrives after a new day's page 1 (tagged 4) fails
        // the check and is dropped.
        final int generation = "1".equals(pageIndex) ? ++loadGeneration : loadGeneration;
        // The thread only builds and starts the request; every outcome reaches the UI through
        // handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 显示进度条
                    handler.obtainMessage(1,
                            getResources().getString(R.string.logging)).sendToTarget();

                    // 请求地址
                    String url = Bean.ServerURL + "/api/v1/checkpointLog";
                    // 设置请求参数
                    Map<String, Object> params = new HashMap<>();
                    // 开始时间
                    long startTime = DateUtils.parseTime(currentDate+" 00:00:00","yyyy-MM-dd HH:mm:ss");
                    params.put("startTime", startTime+"");
                    // 结束时间
                    long endTime = DateUtils.parseTime(currentDate+" 23:59:59","yyyy-MM-dd HH:mm:ss");
                    params.put("endTime", endTime+"");
                    // 页码
                    params.put("pageNum", pageIndex);
                    // 每页条数
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageIndex);
                    // 创建一个空的Map对象，用于存储HTTP请求头信息
                    Map<String, String> headers = new HashMap<>();
                    // 设置'Authorization'头信息为应用程序的token
                    headers.put("Authorization", appBean.getToken());

                    // 发送请求
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // 发送请求失败，弹出错误提示并取消下拉刷新
                            handler.obtainMessage(2,
                                    getResources().getString(R.string.err_connect_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 解析返回的数据
                                JSONObject jsonObject = new JSONObject(response);
                                // getInt and getString throw when a key is absent, so a reply
                                // lacking code, errorMsg or data lands in the catch below and
                                // shows the connection error.
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // 获取巡检记录列表
                                    JSONObject contentObject = new JSONObject(data);
                                    contentObject.getInt("total");
                                    // Set from the callback before message 3 is sent, so the
                                    // load-more check reads the latest page count.
                                    totalPages = contentObject.getInt("totalPage");
                                    String content = contentObject.getString("rows");
                                    JSONArray dataArray = new JSONArray(content);
                                    List<Map<String,Object>> pageRecords = new ArrayList<>();
                                    // Each row becomes a map with the keys time, date, name,
                                    // device, lineName and nodeName, which the adapter reads.
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        // 获取已经执行的详情
                                        JSONObject objArrayJSONObject = dataArray.getJSONObject(i);
                                        // createTime is required: if one row lacks it, the whole
                                        // page fails into the catch and no rows are shown.
                                        long createTime = objArrayJSONObject.getLong("createTime");
                                        String patrolmanName = "";
                                        // isNull is true both for a missing key and for a JSON
                                        // null, so either case leaves an empty string.
                                        if (!objArrayJSONObject.isNull("patrolmanName")){
                                            // 巡更人员
                                            patrolmanName  = objArrayJSONObject.getString("patrolmanName");
                                        }
                                        String checkpointName = "";
                                        if (!objArrayJSONObject.isNull("checkpointName")){
                                            // 巡更点
                                            checkpointName  = objArrayJSONObject.getString("checkpointName");
                                        }
                                        String deviceName = "";
                                        if (!objArrayJSONObject.isNull("deviceName")){
                                            // 设备名称
                                            deviceName  = objArrayJSONObject.getString("deviceName");
                                        }
                                        String lineName = "";
                                        // The lineName entry is filled from the row's
                                        // checkpointCard field.
                                        if (!objArrayJSONObject.isNull("checkpointCard")){
                                            lineName = objArrayJSONObject.getString("checkpointCard");
                                        }

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("time", DateUtils.formatTime(createTime, "HH:mm:ss"));
                                        map.put("date", DateUtils.formatTime(createTime, "yyyy-MM-dd"));
                                        map.put("name", patrolmanName);
                                        map.put("device", deviceName);
                                        map.put("lineName", lineName);
                                        map.put("nodeName", checkpointName);
                                        pageRecords.add(map);
                                    }
                                    // 关闭进度
                                    handler.obtainMessage(3, generation, Integer.parseInt(pageIndex), pageRecords).sendToTarget();
                                } else {
                                    // On 401 the user sees the connection error and refreshToken
                                    // is called; nothing here retries the load.
                                    if(code == 401){
                                        // 刷新当前Token
                                        handler.obtainMessage(2,
                                                getResources().getString(R.string.err_connect_server)).sendToTarget();
                                        DeviceHelper.refreshToken(PatrolRecordActivity.this);
                                    } else if (code == 402) {
                                        // 未授权 token不正确
                                        handler.obtainMessage(402,
                                                getResources().getString(R.string.token_401)).sendToTarget();

                                    } else {
                                        // 请求异常，弹出错误提示并取消下拉刷新
                                        LogUtils.logDebug("获取巡检记录异常 code："+code);
                                        // Other codes show the server's own errorMsg.
                                        handler.obtainMessage(2,  errorMsg).sendToTarget();
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检记录返回异常：" + e.getMessage());
                                // Any parse failure in the reply, such as a bad data string or a
                                // missing field, also ends the pull-down or pull-up gesture.
                                handler.obtainMessage(2,
                                        getResources().getString(R.string.err_connect_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检记录Exception:"+ e.getMessage());
                    handler.obtainMessage(2,
                            getResources().getString(R.string.err_connect_server)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void dismissProgress() {
        // Does nothing when no dialog is showing; clearing the field after cancel makes later
        // calls no-ops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be found before listeners are set, and the adapter, created in initListeners,
        // must exist before message 3 calls notifyDataSetChanged.
        setContentView(R.layout.activity_patrol_record);
        // 设置状态栏透明
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        initListeners();
        // The first load is page 1 of today with 10 rows per page, which starts generation 1.
        loadRecords("1","10");
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
            }
        });

        detailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag first means the first tap expands the text.
                expanded = !expanded;
                if (expanded) {
                    detailText.setMaxLines(5);
                } else {
                    detailText.setMaxLines(1);
                }
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query screen opens on top; this activity stays alive under it.
                Intent intent = new Intent(PatrolRecordActivity.this,PatrolQueryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        });

       prevDayButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // Characters 5–6 of the date string hold the month and 8–9 the day, so the label
               // reads month—day followed by a relative-day word.
               currentDate = DateUtils.addDays(currentDate, -1);
               String displayDate = currentDate.substring(5,7) + "—" + currentDate.substring(8,10) +
                       " " + DateUtils.getRelativeDayLabel(getApplicationContext(), currentDate);
               dateView.setText(displayDate);
               // The page is reset and the list cleared before loading, so the page-1 reply
               // appends to an empty list. The cleared list is not drawn until message 3 arrives.
               pageIndex = 1;
               records.clear();
               loadRecords(pageIndex+"","10");
           }
       });

        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 获取当前日期
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePickerDialog = new DatePickerDialog(PatrolRecordActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // monthOfYear counts from 0, so 1 is added before zero-padding;
                                // for example monthOfYear 2 and dayOfMonth 5 give "03" and "05".
                                String tempMonth = (monthOfYear+1) < 10?("0"+(monthOfYear+1)):((monthOfYear+1)+"");
                                String tempDay = dayOfMonth < 10?("0"+dayOfMonth):(dayOfMonth+"");
                                currentDate = year + "-" + tempMonth + "-" + tempDay;
                                String displayDate = tempMonth + "—" + tempDay +
                                        " " + DateUtils.getRelativeDayLabel(getApplicationContext(), currentDate);
                                dateView.setText(displayDate);
                                pageIndex = 1;
                                records.clear();
                                loadRecords(pageIndex+"","10");
                            }
                        },year,month,day);
                // 最大日期为当前日期
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going forward past today is blocked only by message 1 hiding this button once
                // currentDate reaches today.
                currentDate = DateUtils.addDays(currentDate, 1);
                String displayDate = currentDate.substring(5,7) + "—" + currentDate.substring(8,10) +
                        " " + DateUtils.getRelativeDayLabel(getApplicationContext(), currentDate);
                dateView.setText(displayDate);
                pageIndex = 1;
                records.clear();
                loadRecords(pageIndex+"","10");
            }
        });

        // The adapter holds the same records list that message 3 fills and the listeners clear.
        // It only redraws when message 3 calls notifyDataSetChanged.
        adapter = new DeviceLogAdapter2(this, records);
        listView.setAdapter(adapter);
        // Tapping a row does nothing.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Lets the footer start loading on its own when the list is scrolled to the bottom.
        refreshLayout.setEnableAutoLoadMore(true);
        // 设置头部视图
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // 设置底部视图
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((com.scwang.smart.refresh.layout.api.RefreshFooter) classicsFooter);
        // 设置监听器
        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                // 刷新
                LogUtils.logDebug("下拉刷新成功");
                // 重新加载第一页
                pageIndex = 1;
                records.clear();
                loadRecords(pageIndex+"","10");
            }
        });
        // 上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // 加载更多
                if(pageIndex < totalPages){
                    loadRecords((pageIndex+1)+"","10");
                } else {
                    // This is the activity's field, not the lowercase parameter; the footer is
                    // ended as a success.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(PatrolRecordActivity.this, R.string.no_more);
                }
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        detailText  = findViewById(R.id.tv_detail);
        listView = findViewById(R.id.lv_device_logs);
        refreshLayout = (RefreshLayout) findViewById(R.id.swl_refresh);
        queryButton = findViewById(R.id.tv_query);
        prevDayButton = findViewById(R.id.tv_prev_day);
        dateView = findViewById(R.id.tv_date);
        nextDayButton = findViewById(R.id.tv_next_day);

        // 设置显示
        String displayDate = DateUtils.getCurrentDate("MM—dd ") +
                getResources().getString(R.string.pat_today);
        dateView.setText(displayDate);
    }

    private void showProgress(String message) {
        // A new dialog is created for every load, after any earlier one is closed, and the field
        // always points to the newest one.
        dismissProgress();
        // Each load gets a fresh dialog after any earlier one is closed, so the field points to
        // the newest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Outside touches are ignored, so the dialog only closes through dismissProgress or its
        // own key handling.
        progressDialog.setCanceledOnTouchOutside(false); // 不允许点击外部关闭
        // Returning false leaves every key, including back, to the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 不拦截按键
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops messages already queued, so none of them touches views after destruction; the
        // dialog is then closed.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
