/*
 * Paged picker that lists checkpoints, devices, patrolmen or lines, chosen by the "Type" extra,
 * and returns the tapped row by broadcast. loadData fetches one page of 15 rows on a new thread,
 * and messageHandler appends those rows to items, which backs the adapter. Search and
 * pull-to-refresh reset pageNum to 1, clear items and reload; load-more raises pageNum until it
 * reaches totalPages. loadGeneration tags each request so a reset made while a page is still
 * loading keeps that page's rows out of the new list. Tapping a row broadcasts "SelectData" with
 * its id, name and type and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dropdown.MapListAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择页面
 */
public class SelectActivity extends AppCompatActivity {

    private TextView backButton;
    private TextView titleView;
    private EditText searchInput;
    private Button searchButton;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * Built over items in bindListeners; every change to items is followed by
     * notifyDataSetChanged.
     */
    private MapListAdapter adapter;
    private List<Map<String, Object>> items = new ArrayList<>();
    private Bean session = Bean.getInstance();
    private ProgressDialog progressDialog;
    /**
     * One-based page to request next. Load-more raises it, search and refresh reset it to 1, and a
     * failed load steps it back, never below 1.
     */
    private long pageNum = 1L;
    /**
     * Taken from "totalPage" in the last successful reply; starting at 1 means a load-more before
     * any reply shows the no-more-data toast.
     */
    private long totalPages = 1L;
    // Bumped by every page-1 load; rows of an older one are dropped.
    private int loadGeneration;
    /**
     * Read from the "Type" extra; it selects the endpoint and title and goes back in the
     * broadcast. Null or unknown values make loadData send nothing.
     */
    private String type = "";
    /**
     * Message codes: 1 shows progress, 2 closes it, steps back a page that failed to load and
     * toasts obj, 3 closes it, adds the rows in obj unless a newer page-1 load has started and
     * refreshes the list, 402 clears the task and returns to LoginActivity.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                // Undoes the load-more increment so the same page is requested again: with pageNum
                // raised from 2 to 3 and that load failing, pageNum returns to 2, and the next
                // load-more asks for 3 again.
                if (pageNum > 1) {
                    pageNum--;
                }
                ToastUtils.showShortToast(SelectActivity.this, (String) msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // Example: page 2 is loading under generation 1 when search is pressed; the reset
                // raises loadGeneration to 2, so the late page-2 rows arrive with arg1 1 and are
                // dropped.
                if (msg.arg1 == loadGeneration) {
                    items.addAll((List<Map<String, Object>>) msg.obj);
                }
                // Runs even when rows are dropped, so the list still reflects items.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            // 402 is treated as lost authorization: every activity in the task is closed before
            // LoginActivity starts.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(SelectActivity.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(SelectActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }

    };

    /**
     * 获取点位、人员、设备等信息并填充
     */
    private void loadData() {
        // Loads one page of 15 rows for the current type and search text; message 3 appends them
        // to items.
        if (pageNum == 1) loadGeneration++;
        // Captured before the thread starts, so the reply carries the generation current when it
        // was requested, not when it arrives.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = "";
                    final String title;
                    // An exact, case-sensitive match on type picks both the endpoint and the title
                    // shown in titleView.
                    if ("Node".equals(type)) {
                        title = "选择点位";
                        url = Bean.ServerURL + "/api/v1/checkpoints";
                    } else if ("Device".equals(type)) {
                        title = "选择设备";
                        url = Bean.ServerURL + "/api/v1/devices";
                    } else if ("User".equals(type)) {
                        title = "选择人员";
                        url = Bean.ServerURL + "/api/v1/patrolmans";
                    } else if ("Line".equals(type)) {
                        title = "选择线路";
                        url = Bean.ServerURL + "/api/v1/lines";
                    } else {
                        return;
                    }
                    // Views are changed on the UI thread only.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            titleView.setText(title);
                        }
                    });
                    Map<String, Object> params = new HashMap<>();
                    // pageNum is read when the thread runs, so it must not change between the
                    // caller's update and this line.
                    params.put("pageNum", pageNum);
                    params.put("pageSize", 15);
                    params.put("search", searchInput.getText().toString());
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> headers = new HashMap<>();
                    // The session token is sent as the whole Authorization header value, with no
                    // prefix.
                    headers.put("Authorization", session.getToken());

                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug(type + " onFailure：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug(result);
                            try {
                                JSONObject jObject = new JSONObject(result);
                                int code = jObject.getInt("code");
                                String error = jObject.getString("errorMsg");
                                String dataString = jObject.getString("data");
                                if (code == 200) {
                                    JSONObject jObject2 = new JSONObject(dataString);
                                    // Updated before the rows are posted, so the load-more check
                                    // compares against the page count from this reply.
                                    totalPages = jObject2.getInt("totalPage");
                                    String rows = jObject2.getString("rows");
                                    JSONArray jArray = new JSONArray(rows);
                                    List<Map<String, Object>> pageRows = new ArrayList<>();
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jObject3 = jArray.getJSONObject(i);
                                        long itemId = 0L;
                                        String itemName = "";
                                        // A missing or null id or name becomes 0 or "", so each
                                        // row holds both keys and onItemClick's long cast and
                                        // toString do not meet a null.
                                        if (!jObject3.isNull("id")) {
                                            itemId = jObject3.getLong("id");
                                        }
                                        if (!jObject3.isNull("name")) {
                                            itemName = jObject3.getString("name");
                                        }
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", itemId);
                                        map.put("name", itemName);
                                        pageRows.add(map);
                                    }
                                    // arg1 carries the generation captured for this request; the
                                    // handler compares it with loadGeneration.
                                    messageHandler.obtainMessage(3, gen, 0, pageRows).sendToTarget();
                                } else if (code == 401) {
                                    // 401 shows the generic error and asks DeviceHelper to refresh
                                    // the token; this page is not retried automatically.
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(SelectActivity.this);
                                } else if (code == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.authorization_failed_tips)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取" + type + "异常 code：" + code);
                                    // Other codes show the server's own text, for example errorMsg
                                    // "busy" with code 500 shows "busy code:500".
                                    messageHandler.obtainMessage(2, error + " code:" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                // Malformed JSON or a missing code, errorMsg, data, totalPage or
                                // rows key ends here, and message 2 steps pageNum back.
                                LogUtils.logInfo("获取" + type + "返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building or sending the request; message 2 rolls back
                    // the page as for a failed reply.
                    LogUtils.logInfo("获取" + type + " Exception：" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Cancels and nulls the dialog so showProgress always creates a new one; does nothing when
     * none is showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new search starts from page 1 with an empty list; loadData then raises
                // loadGeneration so rows from any load still in flight are dropped.
                pageNum = 1L;
                items.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });

        // Must exist before any message 3 arrives; onCreate calls bindListeners before loadData
        // for that reason.
        adapter = new MapListAdapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent();
                intent.setAction("SelectData");
                // The cast works because each row stores id as a Long, defaulting to 0.
                intent.putExtra("id", (long) items.get(position).get("id"));
                intent.putExtra("name", items.get(position).get("name").toString());
                intent.putExtra("type", type);
                // The broadcast carries action "SelectData" with id, name and the picker type, so
                // one receiver can tell which kind of item was chosen.
                sendBroadcast(intent);
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });

        // Load-more fires on its own when the list scrolls to the bottom, without a pull.
        refreshLayout.setEnableAutoLoadMore(true);
        //下拉刷新样式
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //加载更多样式
        ClassicsAbstract<ClassicsFooter> footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((com.scwang.smart.refresh.layout.api.RefreshFooter) footer);
        //下拉刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.logDebug("下拉刷新成功");
                // Ends the pull animations at once; messages 2 and 3 end them again when the load
                // finishes.
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
                pageNum = 1L;
                items.clear();
                adapter.notifyDataSetChanged();
                loadData();
            }
        });
        //上拉加载更多监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
                // Example: with pageNum 2 and totalPages 3 the next page is 3; once pageNum
                // reaches 3, further load-more only shows the no-more-data toast.
                if (pageNum < totalPages) {
                    pageNum++;
                    loadData();
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(SelectActivity.this,
                            "没有更多数据了");
                }
            }
        });
    }

    /**
     * Looks up every view the listeners and handler use; it must run right after setContentView.
     */
    private void initViews() {
        titleView = (TextView) findViewById(R.id.title_text);
        backButton = (TextView) findViewById(R.id.user_login_link);
        listView = (ListView) findViewById(R.id.select_listview);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        searchInput = (EditText) findViewById(R.id.me_location_number);
        searchButton = (Button) findViewById(R.id.search);
    }

    /**
     * Closes any earlier dialog first, so repeated message 1 posts leave a single dialog showing.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close the dialog; the key listener returns false, so keys keep
        // their default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        DeviceHelper.setStatusBarTransparent(this);

        initViews();

        bindListeners();

        Intent intent = getIntent();
        // type is set before the first loadData, which reads it to choose the endpoint.
        type = intent.getStringExtra("Type");
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so none touches the list, adapter or dialog after destruction,
        // then closes any dialog still showing.
        messageHandler.removeCallbacksAndMessages(null);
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
