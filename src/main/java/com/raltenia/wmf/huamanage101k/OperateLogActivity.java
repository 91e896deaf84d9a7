/*
 * Shows a paged list of operation log entries from the server, filtered by a start time, an end
 * time and an operator search keyword. The first load, a pull-down refresh, a new time and a
 * search all clear the list and call loadLogs for page 1, while pull-up asks for the next page as
 * long as currentPage is below totalPages. loadLogs runs the request on a new thread and reports
 * back through the handler with message codes 1 (show progress), 2 (error), 3 (a page of rows) and
 * 402 (login invalid). The list rows are only appended inside handleMessage, and a generation
 * counter bumped on each page-1 load lets it drop pages that belong to an earlier query.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.DatimePicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DatimeWheelLayout;
import com.raltenia.wmf.adapter.NoticeAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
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
 * 功能：操作记录
 */

public class OperateLogActivity extends BaseActivity {

    private TextView backButton;
    private TextView searchButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * Backing list handed to the adapter; listeners empty it before a page-1 load and
     * handleMessage appends each accepted page, then notifies the adapter.
     */
    private List<Map<String, Object>> logItems = new ArrayList<>();
    private NoticeAdapter adapter;

    private ProgressDialog progressDialog;

    private Bean bean = Bean.getInstance();

    /**
     * Number of the last page appended to logItems; it is taken from the page carried in message
     * 3, and every action that starts a new query resets it to 1.
     */
    private int currentPage = 1;
    /**
     * Page count from the last successful reply's totalPage field; load-more stops requesting once
     * currentPage reaches it.
     */
    private int totalPages = 1;
    /**
     * Incremented for each page-1 load; every reply carries the value current when its request
     * started, and rows are appended only if it still matches.
     */
    private int loadGeneration = 0;
    /**
     * Operator filter sent as the search parameter; it stays empty until the search dialog sets
     * it, and is then kept across refreshes and time changes.
     */
    private String searchKeyword = "";

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                dismissProgressDialog();
                ToastUtils.showShortToast(OperateLogActivity.this, (String) msg.obj);
                // The message does not say which gesture started the request, so both a pending
                // load-more and a pending refresh are finished as unsuccessful.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgressDialog();
                // Stale reply check: if a refresh (generation 2) starts while page 2 of generation
                // 1 is still loading, the late reply has arg1 = 1, so its rows are dropped and
                // currentPage keeps the new query's value. The adapter is notified and the layout
                // finished either way.
                if (msg.arg1 == loadGeneration) {
                    // arg2 is the page number that was requested, so currentPage only advances
                    // once that page's rows actually land.
                    currentPage = msg.arg2;
                    logItems.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if (msg.what == 402) {
                ToastUtils.showShortToast(OperateLogActivity.this, (String) msg.obj);
                dismissProgressDialog();
                // Finishes this activity and those below it in the task with the same affinity
                // before opening the login screen, so back does not return to pages that need the
                // invalid login.
                finishAffinity();
                Intent intent = new Intent(OperateLogActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate_log);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
        // First load asks for page 1 with 10 rows, which also raises loadGeneration from 0 to 1.
        loadLogs("1", "10");
    }

    private void initViews() {
        backButton = findViewById(R.id.tv_back);
        searchButton = findViewById(R.id.tv_search);
        listView = findViewById(R.id.lv_comm);
        refreshLayout = findViewById(R.id.refresh_comm);
        startTimeView = findViewById(R.id.tv_start_time);
        endTimeView = findViewById(R.id.tv_end_time);
        // Default window: the start is the current date at 00:00 and the end is the date
        // DateUtils.addDays returns for an offset of 1, also at 00:00. loadLogs parses both texts
        // with the pattern yyyy-MM-dd HH:mm, so any text put here must keep that shape.
        startTimeView.setText(DateUtils.getCurrentDate("yyyy-MM-dd") + " 00:00");
        endTimeView.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), 1) + " 00:00");
    }

    private void bindListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called right after finish so the slide animation applies to this closing
                // transition.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap builds a fresh picker; choosing a value rewrites the start text and
                // restarts the query from page 1 with an emptied list.
                DatimePicker picker = new DatimePicker(OperateLogActivity.this);
                DatimeWheelLayout layout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        // Whatever formatDateTime produces is later parsed by loadLogs with
                        // yyyy-MM-dd HH:mm, so the two formats must agree.
                        startTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));
                        currentPage = 1;
                        logItems.clear();
                        loadLogs(currentPage + "", "10");
                    }
                });
                layout.setDateMode(0);
                layout.setTimeMode(0);
                layout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                layout.setDefaultValue(DatimeEntity.now()); // 设置默认选中当前时间
                layout.setDateLabel("年", "月", "日");
                layout.setTimeLabel("时", "分", "秒");
                layout.setIndicatorColor(getResources().getColor(R.color.primary));
                layout.setSelectedTextColor(getResources().getColor(R.color.primary));
                picker.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the start picker but writes the end time; picking likewise restarts from
                // page 1.
                DatimePicker picker = new DatimePicker(OperateLogActivity.this);
                DatimeWheelLayout layout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        endTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));
                        currentPage = 1;
                        logItems.clear();
                        loadLogs(currentPage + "", "10");
                    }
                });
                layout.setDateMode(0);
                layout.setTimeMode(0);
                layout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                layout.setDefaultValue(DatimeEntity.now()); // 设置默认选中当前时间
                layout.setDateLabel("年", "月", "日");
                layout.setTimeLabel("时", "分", "秒");
                layout.setIndicatorColor(getResources().getColor(R.color.primary));
                layout.setSelectedTextColor(getResources().getColor(R.color.primary));
                picker.show();
            }
        });

        // The adapter shares logItems, so changing that list and then calling notifyDataSetChanged
        // is how the list view updates.
        adapter = new NoticeAdapter(this, logItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsAbstract<ClassicsFooter> footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((RefreshFooter) footer);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
                // Resets to page 1 and empties the list; loadLogs then bumps the generation, so a
                // page still in flight from before is discarded when it arrives.
                currentPage = 1;
                logItems.clear();
                loadLogs(currentPage + "", "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // With totalPages 3: at currentPage 2 page 3 is requested; at currentPage 3 no
                // request is made, the footer is finished as successful and a no-more toast is
                // shown.
                if (currentPage < totalPages) {
                    loadLogs((currentPage + 1) + "", "10");
                } else {
                    OperateLogActivity.this.refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(OperateLogActivity.this, R.string.xml_noMore);
                }
            }
        });
    }


    /**
     * Fetches one page of logs for the current time window and keyword, and posts the outcome to
     * the handler. page and size are decimal strings, and page must parse as an int because it is
     * echoed back in message 3.
     */
    private void loadLogs(String page, String size) {
        // Only page 1 starts a new query; later pages keep the generation so their rows append to
        // the same list.
        if ("1".equals(page)) {
            loadGeneration++;
        }
        // Captured before the thread starts so the reply is tagged with the query it belongs to,
        // even if another page-1 load bumps the counter meanwhile.
        final int generation = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Code 1 shows the spinner; showProgressDialog replaces any dialog already
                    // showing.
                    handler.obtainMessage(1, getResources().getString(R.string.xml_loadingLog)).sendToTarget();
                    String URL = Bean.ServerURL + "/api/v1/optLogs";
                    Map<String, Object> params = new HashMap<>();
                    // Both times come from the texts currently displayed, so the request always
                    // uses whatever the pickers last wrote.
                    params.put("startTime", DateUtils.parseTime(startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    params.put("endTime", DateUtils.parseTime(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    params.put("pageNum", page);
                    params.put("pageSize", size);
                    params.put("search", searchKeyword);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    // Every callback outcome ends in one handler message: 3 with rows, 2 with an
                    // error text, or 402. Code 401 also posts 2 and then calls
                    // DeviceHelper.refreshToken, and this request is not repeated.
                    HttpUtils.get(URL, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.xml_serverException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String s) {
                            LogUtils.logDebug("返回：" + s);
                            try {
                                JSONObject json = new JSONObject(s);
                                int code = json.getInt("code");
                                // errorMsg and data are read before code is checked, so a reply
                                // lacking either key falls to the catch block as a server
                                // exception even when code is 200.
                                String errorMsg = json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200) {
                                    JSONObject json1 = new JSONObject(data);
                                    json1.getInt("total");
                                    // Stored before the rows are parsed, so load-more uses the
                                    // newest page count the server reported.
                                    totalPages = json1.getInt("totalPage");
                                    String rows = json1.getString("rows");
                                    JSONArray array = new JSONArray(rows);
                                    List<Map<String, Object>> pageItems = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject object = array.getJSONObject(i);
                                        // Null fields become 0 or an empty string, so a sparse row
                                        // still yields an item with the keys time, content and
                                        // name.
                                        long createTime = object.isNull("createTime") ? 0 : object.getLong("createTime");
                                        String optContent = object.isNull("optContent") ? "" : object.getString("optContent");
                                        String userName = object.isNull("userName") ? "" : object.getString("userName");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("time", DateUtils.formatTime(createTime, "yyyy-MM-dd HH:mm:ss"));
                                        map.put("content", optContent);
                                        map.put("name", userName);
                                        pageItems.add(map);
                                    }
                                    // arg1 carries the generation and arg2 the page number, which
                                    // handleMessage uses for the stale check and for currentPage.
                                    handler.obtainMessage(3, generation, Integer.parseInt(page), pageItems).sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.xml_serverException)).sendToTarget();
                                    DeviceHelper.refreshToken(OperateLogActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.xml_loginInvalid)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取测试记录异常 code：" + code);
                                    // For any other code the server's own errorMsg is shown as the
                                    // toast text.
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取测试记录返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.xml_serverException)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Covers exceptions raised while building or issuing the request, before any
                    // callback runs, and reports them as a server exception.
                    LogUtils.logInfo("获取测试记录Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.xml_serverException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Lets the user set the operator keyword; only the save button changes the query.
     */
    private void showSearchDialog() {
        Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_search);
        EditText editText = dialog.findViewById(R.id.dialog_et_id);
        Button button_save = dialog.findViewById(R.id.dialog_bt_save);
        Button button_cancel = dialog.findViewById(R.id.dialog_bt_cancel);
        editText.setHint("操作人");
        button_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                // The text is trimmed, so an entry of only spaces sends an empty search value;
                // saving restarts from page 1 with an emptied list.
                searchKeyword = editText.getText().toString().trim();
                currentPage = 1;
                logItems.clear();
                loadLogs(currentPage + "", "10");
                dialog.dismiss();
            }
        });
        // Cancel only hides the keyboard and closes the dialog, leaving the keyword and the list
        // unchanged.
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                dialog.dismiss();
            }
        });
        // Touching outside does not close the dialog, so it ends only through one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    private void showProgressDialog(String message) {
        // Any spinner still showing is dismissed before a new one is made, so overlapping loads
        // leave a single dialog held by progressDialog.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);   //加载dialog
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Returning false leaves key events, such as back, to the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }


    private void dismissProgressDialog() {
        // Only a showing dialog is cancelled and the field cleared; a null or hidden one is left
        // alone, so repeated calls do nothing extra.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped first, so a late reply cannot show a toast, open a dialog
        // or touch the list after destroy. The spinner is then dismissed so it is not left
        // attached to a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
