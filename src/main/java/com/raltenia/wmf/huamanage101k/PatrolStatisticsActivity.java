/*
 * Shows a per-checkpoint count of patrol visits for one day, starting with today, and lets the
 * user step a day back or forward or pick a date. Each date change updates selectedDate and the
 * date label, clears dataList and calls loadStatistics. loadStatistics runs the HTTP request on a
 * new thread and reports back only through messageHandler: 1 shows the spinner, 2 shows a toast, 3
 * delivers parsed rows and 402 sends the user back to login. Each request carries a sequence
 * number, so rows from an older request that arrive late are dropped on the UI thread.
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

import com.raltenia.wmf.adapter.NodeTotalAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/** 巡检统计主页
 * 默认统计今天的巡检情况，可按天前后切换或选择日期查询
 */
public class PatrolStatisticsActivity extends BaseActivity{
    private TextView backButton, queryButton, previousDayButton, dateTextView, nextDayButton;
    private ListView listView;
    private NodeTotalAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Backs the list view through the adapter. It is cleared by each date handler and filled only
     * by the message-3 branch on the UI thread.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private int requestSeq; // 最近一次请求的序号，仅在UI线程修改
    private Bean bean = Bean.getInstance();
    private String selectedDate = DateUtils.getCurrentDate("yyyy-MM-dd"); // 当前查询的巡检日期，默认值为今天yyyy-MM-dd

    /**
     * 获取选中日期的巡检统计
     */
    private void loadStatistics() {
        // Incremented on the UI thread before the worker starts, so each call gets a larger id
        // than every earlier one, and the id travels back with its rows.
        final int requestId = ++requestSeq;
        // The network call runs off the UI thread; views are never touched here, only messages are
        // posted to messageHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 显示等待对话框
                    messageHandler.obtainMessage(1, getResources().getString(R.string.data_loading)).sendToTarget();
                    // 请求URL
                    String apiUrl = Bean.ServerURL + "/api/v1/checkpointLogs/report";
                    // 请求参数
                    Map<String, Object> requestParamMap = new HashMap<String, Object>();
                    // Bounds the query to the whole selected day, from its first second to
                    // 23:59:59. The numbers from DateUtils.parseTime are turned into strings by
                    // concatenating with "".
                    requestParamMap.put("startTime", (DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + ""));
                    requestParamMap.put("endTime", (DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + ""));
                    // 设置请求头
                    Map<String, String> headers = new HashMap<>();
                    // The token is sent as-is from the shared Bean singleton, with no prefix
                    // added.
                    headers.put("Authorization", bean.getToken());
                    // 执行http请求
                    HttpUtils.get(apiUrl, requestParamMap, headers, new StringCallback()
                    {
                        @Override
                        public void onFailure(Call request, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // Transport failure: code 2 closes the spinner and shows the generic
                            // busy text.
                            messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 解析返回值
                                JSONObject response_json = new JSONObject(response);
                                // getInt and getString throw if a key is missing, so a reply
                                // without "errorMsg" fails even when code is 200; the catch below
                                // turns that into the busy toast.
                                int code = response_json.getInt("code");
                                String msg = response_json.getString("errorMsg");
                                String data = response_json.getString("data");
                                // 根据code判断返回
                                if (code == 200) {
                                    // A list local to this response, so parsing never touches
                                    // dataList from a non-UI thread.
                                    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                                    // 循环返回数据，获取每条巡检统计日志的数据
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        // Null fields become "" or 0 instead of failing the whole
                                        // row.
                                        String checkpointName = obj.isNull("checkpointName") ? "" : obj.getString("checkpointName");
                                        String checkpointCard = obj.isNull("checkpointCard") ? "" : obj.getString("checkpointCard");
                                        int total = obj.isNull("total") ? 0 : obj.getInt("total");
                                        // 赋值统计日志到每条map中
                                        Map<String, Object> tempMap = new HashMap<String, Object>();
                                        // A count of 7 is stored as "7次"; total, nodeCard and
                                        // nodeName are the three keys each row map gets before it
                                        // is handed to NodeTotalAdapter.
                                        tempMap.put("total", total + "次");
                                        tempMap.put("nodeCard", checkpointCard.toString());
                                        tempMap.put("nodeName", checkpointName.toString());
                                        // Rows are collected here and added to dataList on the UI
                                        // thread only if this is still the newest request. Every
                                        // caller clears dataList before loadStatistics.
                                        rows.add(tempMap);
                                    }
                                    // 通知handler刷新界面
                                    messageHandler.obtainMessage(3, requestId, 0, rows).sendToTarget();
                                } else if (code == 401) {
                                    // 返回失败，显示提示信息
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                                    // 通知刷新token接口
                                    DeviceHelper.refreshToken(PatrolStatisticsActivity.this);
                                } else if (code == 402) {
                                    // 用户登录信息失效，提示用户重新登录
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.login_failure)).sendToTarget();
                                } else {
                                    // 返回失败，显示提示信息
                                    LogUtils.logDebug("获取巡检统计异常 code：" + code);
                                    // Any other code shows the server's own errorMsg text.
                                    messageHandler.obtainMessage(2, msg).sendToTarget();
                                }
                            } catch (Exception e) {
                                // Malformed JSON or a wrong type in any row drops the whole result
                                // and shows the busy toast.
                                LogUtils.logDebug("获取巡检统计返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building the request or calling HttpUtils.get, before
                    // any callback runs.
                    LogUtils.logInfo("获取巡检统计Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper and every branch below runs on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            // Code 1 arrives at the start of every load, so the next-day button state is refreshed
            // each time the date changes.
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
                // 选中日期已到今天则隐藏下一天按钮，否则显示
                if (DateUtils.parseTime(selectedDate, "yyyy-MM-dd") >= DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"), "yyyy-MM-dd")) {
                    nextDayButton.setVisibility(View.INVISIBLE);
                } else {
                    nextDayButton.setVisibility(View.VISIBLE);
                }
            }
            // Code 2 is the shared error path: close the spinner and show the text in msg.obj.
            if (msg.what == 2)
            {
                dismissProgressDialog();
                ToastUtils.showShortToast(PatrolStatisticsActivity.this, (String)msg.obj);
            }
            // Stale replies are ignored. After two quick taps, requests 1 and 2 are in flight; if
            // the rows for 1 come last, arg1 is 1 while requestSeq is 2, so they are skipped and
            // the spinner is left for request 2 to close.
            if (msg.what == 3 && msg.arg1 == requestSeq){
                dismissProgressDialog();
                // Appends to a list the caller already cleared, so the rows replace the previous
                // day's.
                dataList.addAll((List<Map<String, Object>>) msg.obj);
                adapter.notifyDataSetChanged();
            }
            // 用户当前登录信息失效，退出程序，从登录页重新登录
            if(msg.what == 402)
            {
                dismissProgressDialog();
                ToastUtils.showShortToast(PatrolStatisticsActivity.this, (String)msg.obj);
                // Closes this activity and those below it in the task before opening the login
                // screen, so Back cannot return to a screen whose session has ended.
                finishAffinity();
                Intent relaunchIntent = new Intent(PatrolStatisticsActivity.this, LoginActivity.class);
                startActivity(relaunchIntent);
            }
        }
    };

    /**
     * 关闭等待对话框
     */
    private void dismissProgressDialog() {
        // The reference is set to null only after a visible dialog is cancelled.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 初始化监听器
     */
    private void initListeners() {
        // 返回上级
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 关闭页面
                PatrolStatisticsActivity.this.finish();
                // Plays the slide-out animation for the closing screen.
                overridePendingTransition(R.anim.left_in_activity, R.anim.right_out_activity);
            }
        });
        // 查询
        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开巡检查询页
                Intent intent = new Intent(PatrolStatisticsActivity.this, PatrolStatisticsQueryActivity.class);
                startActivity(intent);
                // Opens the query screen; selectedDate and the list here stay as they are.
                overridePendingTransition(R.anim.bottom_in_activity, R.anim.bar_out_activity);
            }
        });
        // 查询向前一天
        previousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label takes characters 5–6 (month) and 8–9 (day) of the yyyy-MM-dd string,
                // then adds the relative-day text for that date.
                selectedDate = DateUtils.addDays(selectedDate, -1);
                // 显示选中的时间
                dateTextView.setText(selectedDate.substring(5, 7) + "—" + selectedDate.substring(8, 10) + " " + DateUtils.getRelativeDayLabel(getApplicationContext(),selectedDate));
                // 清空统计list值
                dataList.clear();
                // 获取巡检数据
                loadStatistics();
            }
        });
        // 选择日期查询
        dateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current date, not on selectedDate.
                final Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(PatrolStatisticsActivity.this, new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                        // DatePicker months are zero-based, so 1 is added before formatting.
                        m += 1;
                        // Pads to two digits so selectedDate stays yyyy-MM-dd: month 3 becomes
                        // "03", day 12 stays "12".
                        String mStr = m < 10 ? "0" + m : m + "";
                        String dStr = d < 10 ? "0" + d : d + "";
                        selectedDate = y + "-" + mStr + "-" + dStr;
                        // 显示选中的时间
                        dateTextView.setText(mStr + "—" + dStr + " " + DateUtils.getRelativeDayLabel(getApplicationContext(),selectedDate));
                        // 清空统计list值
                        dataList.clear();
                        // 获取巡检数据
                        loadStatistics();
                    }
                }, year, month, day);
                //设置日期范围 结束日期不能超过当前日期
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                // Today is set as the maximum, so a future date cannot be picked here either.
                datePickerDialog.show();
            }
        });
        // 查询向后一天
        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable while the button is visible, that is, while the selected day is
                // before today.
                selectedDate = DateUtils.addDays(selectedDate, 1);
                // 显示选中的时间
                dateTextView.setText(selectedDate.substring(5, 7) + "—" + selectedDate.substring(8, 10) + " " + DateUtils.getRelativeDayLabel(getApplicationContext(),selectedDate));
                // 清空统计list值
                dataList.clear();
                // 获取巡检数据
                loadStatistics();
            }
        });
        // 生成listview适配器
        adapter = new NodeTotalAdapter(this, dataList);
        // The adapter keeps this same dataList instance, so clearing it or adding to it, then
        // calling notifyDataSetChanged, is how the list is refreshed.
        listView.setAdapter(adapter);
        // 点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Tapping a row does nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // All six views must be bound before initListeners sets their listeners.
        backButton = (TextView)this.findViewById(R.id.patrolStatistics_back);
        listView = (ListView)this.findViewById(R.id.patrolStatistics_listView);
        queryButton = (TextView)this.findViewById(R.id.patrolStatistics_query);
        previousDayButton = (TextView)this.findViewById(R.id.patrolStatistics_lastDay);
        dateTextView = (TextView)this.findViewById(R.id.patrolStatistics_date);
        nextDayButton = (TextView)this.findViewById(R.id.patrolStatistics_nextDay);
        // 显示当前选中时间
        dateTextView.setText(DateUtils.getCurrentDate("MM—dd ") + getResources().getString(R.string.patrolBar_today));
    }

    /**
     * 显示进度对话框
     * @param msg
     */
    private void showProgressDialog(String msg) {
        // Any dialog still shown is closed first; a new dialog is then built and replaces the
        // previous reference.
        dismissProgressDialog();
        // The dialog is always built new, so the message and settings from an earlier one are not
        // reused.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close the spinner.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false does not consume the key, so keys such as Back get the dialog's
                // default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views before listeners, and the adapter (made in initListeners) before
        // loadStatistics, because a code-3 message calls adapter.notifyDataSetChanged.
        super.onCreate(savedInstanceState);
        // 加载布局
        setContentView(R.layout.patrol_statistics);
        // 沉浸状态栏页面布局
        DeviceHelper.setStatusBarTransparent(this);
        // 初始化各控件
        initViews();
        // 初始化监听器
        initListeners();
        // 获取今天的巡检统计
        loadStatistics();
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so no branch runs on views or dialogs after destroy. A dialog
        // still showing is closed so its window is not leaked.
        messageHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Nothing extra is done when paused or resumed.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
