/*
 * Shows per-checkpoint patrol counts for the query parameters passed in the Intent's "Map" extra,
 * loaded once when the screen is created. loadDetails sends that map unchanged as the request
 * parameters on a new thread, parses the reply into dataList, and reports through messageHandler
 * with the same codes as the daily screen: 1 spinner, 2 toast, 3 refresh, 402 back to login. There
 * is no date navigation and no request numbering, since only one load is started.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.adapter.NodeTotalAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 巡检统计详情页
 */
public class PatrolStatisticsDetailsActivity extends BaseActivity{
    private TextView backButton;
    private ListView listView;
    private NodeTotalAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * Shared with the adapter. It is never cleared in this screen, so the single load fills an
     * empty list.
     */
    private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
    private Bean bean = Bean.getInstance();
    /**
     * Keeps the query map received from the Intent.
     */
    private Map<String, Object> selectedItem;

    /**
     * 按传入的查询参数获取巡检统计
     */
    private void loadDetails(final Map<String, Object> obj) {
        // The same report endpoint as the daily screen, but the caller's map decides the query
        // instead of a selected day.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 显示等待对话框
                    messageHandler.obtainMessage(1, getResources().getString(R.string.data_loading)).sendToTarget();
                    // 请求URL
                    String apiUrl = Bean.ServerURL + "/api/v1/checkpointLogs/report";
                    // 设置请求头
                    Map<String, String> headers = new HashMap<>();
                    // The raw token from the Bean singleton, with no prefix.
                    headers.put("Authorization", bean.getToken());
                    // 执行http请求
                    HttpUtils.get(apiUrl, obj, headers, new StringCallback()
                    {
                        @Override
                        public void onFailure(Call request, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // Transport failure closes the spinner and shows the busy text.
                            messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 解析返回值
                                JSONObject response_json = new JSONObject(response);
                                // A missing code, errorMsg or data key throws and falls into the
                                // catch below.
                                int code = response_json.getInt("code");
                                String msg = response_json.getString("errorMsg");
                                String data = response_json.getString("data");
                                // 根据code判断返回
                                if (code == 200) {
                                    // 循环返回数据，获取每条巡检统计日志的数据
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        // Null fields default to "" and 0 so a single row with
                                        // gaps does not abort the parse.
                                        String checkpointName = obj.isNull("checkpointName") ? "" : obj.getString("checkpointName");
                                        String checkpointCard = obj.isNull("checkpointCard") ? "" : obj.getString("checkpointCard");
                                        int total = obj.isNull("total") ? 0 : obj.getInt("total");
                                        // 赋值统计日志到每条map中
                                        Map<String, Object> tempMap = new HashMap<String, Object>();
                                        // A count of 3 is shown as "3次"; the keys match what
                                        // NodeTotalAdapter gets on the daily screen.
                                        tempMap.put("total", total + "次");
                                        tempMap.put("nodeCard", checkpointCard.toString());
                                        tempMap.put("nodeName", checkpointName.toString());
                                        // Rows go straight into dataList while parsing; message 3
                                        // then only has to redraw.
                                        dataList.add(tempMap);
                                    }
                                    // 通知handler刷新界面
                                    messageHandler.sendEmptyMessage(3);
                                } else if (code == 401) {
                                    // 返回失败，显示提示信息
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                                    // 通知刷新token接口
                                    DeviceHelper.refreshToken(PatrolStatisticsDetailsActivity.this);
                                } else if (code == 402) {
                                    // 用户登录信息失效，提示用户重新登录
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.login_failure)).sendToTarget();
                                } else {
                                    // 返回失败，显示提示信息
                                    LogUtils.logDebug("获取巡检统计异常 code：" + code);
                                    // Other codes show the server's errorMsg text.
                                    messageHandler.obtainMessage(2, msg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检统计返回异常：" + e.getMessage());
                                // Any parse error shows the busy text, and the rows already added
                                // stay in the list.
                                messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检统计Exception:" + e.getMessage());
                    // Catches failures raised before HttpUtils.get hands off to its callback.
                    messageHandler.obtainMessage(2, getResources().getString(R.string.system_doBusy)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created on the main thread with the activity, so it handles messages on the UI thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 1) {
                // Only opens the spinner; this screen has no date buttons to update.
                showProgressDialog((String) msg.obj);

            }
            if (msg.what == 2)
            {
                // Error path: close the spinner, then show the text.
                dismissProgressDialog();
                ToastUtils.showShortToast(PatrolStatisticsDetailsActivity.this, (String)msg.obj);
            }
            if (msg.what == 3){
                // The data is already in dataList, so this branch only closes the spinner and
                // redraws.
                dismissProgressDialog();
                adapter.notifyDataSetChanged();
            }
            // 用户当前登录信息失效，退出程序，从登录页重新登录
            if(msg.what == 402)
            {
                dismissProgressDialog();
                ToastUtils.showShortToast(PatrolStatisticsDetailsActivity.this, (String)msg.obj);
                // Clears the task's activities so the user must log in again from a fresh login
                // screen.
                finishAffinity();
                Intent relaunchIntent = new Intent(PatrolStatisticsDetailsActivity.this, LoginActivity.class);
                startActivity(relaunchIntent);
            }
        }
    };

    /**
     * 关闭等待对话框
     */
    private void dismissProgressDialog() {
        // Cancels and forgets the dialog only if it is still showing.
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
                PatrolStatisticsDetailsActivity.this.finish();
                // Same slide-out animation as the daily statistics screen.
                overridePendingTransition(R.anim.left_in_activity, R.anim.right_out_activity);
            }
        });
        // 生成listview适配器
        adapter = new NodeTotalAdapter(this, dataList);
        // The adapter keeps the dataList instance, so rows added to it appear after
        // notifyDataSetChanged.
        listView.setAdapter(adapter);
        // 点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Row taps have no action.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // Both views must be bound before initListeners runs.
        backButton = (TextView)this.findViewById(R.id.patrolStatisticsDetails_back);
        listView = (ListView)this.findViewById(R.id.patrolStatisticsDetails_listView);
    }

    /**
     * 显示进度对话框
     * @param msg
     */
    private void showProgressDialog(String msg) {
        // Builds a fresh dialog each call and stores it in progressDialog, which
        // dismissProgressDialog later cancels.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Outside touches do not close the spinner.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Keys are not consumed, so Back keeps the dialog's default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initListeners creates the adapter, so it must run before loadDetails can post message 3.
        super.onCreate(savedInstanceState);
        // 加载布局
        setContentView(R.layout.patrol_statistics_details);
        // 沉浸状态栏页面布局
        DeviceHelper.setStatusBarTransparent(this);
        // 初始化各控件
        initViews();
        // 初始化监听器
        initListeners();
        // 按传入的查询参数获取巡检统计
        Map<String, Object> obj = (Map<String, Object>)this.getIntent().getSerializableExtra("Map");
        // The extra is read with getSerializableExtra and cast to a map without a check.
        selectedItem = obj;
        loadDetails(obj);
    }

    @Override
    protected void onDestroy() {
        // Removes pending messages so nothing touches this screen after it is gone, and closes any
        // visible spinner.
        messageHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Pausing and resuming do nothing beyond the superclass.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
