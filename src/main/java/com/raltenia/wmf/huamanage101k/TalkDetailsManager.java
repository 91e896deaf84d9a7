/*
 * Shows the devices of one talk group, passed in as the "map" extra, as a paged list with
 * pull-to-refresh, load-more, delete-with-confirmation and a button that opens the add screen.
 * Each network call starts on a new thread through HttpUtils, and its results travel as messages
 * to messageHandler, which alone updates deviceList, currentPage, the progress dialog and the
 * refresh layout. Message codes are 1 (show progress), 2 (error toast and end refresh), 3 (a page
 * of rows) and 402 (leave for login). onCreate must set talkGroup before initViews and build the
 * adapter in setListeners before onResume, which reloads page one every time the screen is shown.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.DepartmentListAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.bean.TalkDetailDto;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkDetailsManager extends BaseActivity {


    private TextView backButton, addButton;

    private TextView titleView;

    private ListView  deviceListView;

    /**
     * Built in setListeners over deviceList, so the adapter and this activity share one list
     * instance and every change needs notifyDataSetChanged.
     */
    private DepartmentListAdapter deviceAdapter;
    /**
     * Holds the rows of every page loaded so far; only main-thread code changes it, while
     * background threads build separate row lists and hand them over by message.
     */
    private List<Map<String, Object>> deviceList = new ArrayList<>();

    private Bean bean = Bean.getInstance();

    /**
     * Replaced in onCreate by the intent extra; its "id" goes into every request path or parameter
     * and its "name" becomes the title.
     */
    private Map<String, Object> talkGroup = new HashMap<>();

    private ProgressDialog progressDialog;

    private RefreshLayout refreshLayout;
    /**
     * The last page whose rows were applied to the list; the handler sets it from msg.arg1, and
     * refresh, resume and a successful delete reset it to 1.
     */
    private long currentPage = 1;

    /**
     * Written from the load callback before the rows are posted; starting at 1 means a load-more
     * before any response reports no more pages.
     */
    private long totalPages = 1;

    /**
     * Loads one page of the group's devices; pageNum must parse as an int because it later becomes
     * msg.arg1, e.g. "3" gives arg1 = 3 and the handler appends those rows and sets currentPage to
     * 3.
     */
    private void loadDevices(String pageNum, String pageSize) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Posted through the handler because showProgress creates a dialog, which has
                    // to run on the handler's thread rather than this worker thread.
                    messageHandler.obtainMessage(1, getResources().getString(R.string.list_load_devices)).sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/talkGroup/listDevices";
                    LogUtils.logInfo(url);

                    Map<String, Object> paramsMap = new HashMap<>();
                    // A group without an "id" throws here, which the outer catch turns into the
                    // network error toast.
                    paramsMap.put("talkGroupId", talkGroup.get("id").toString());
                    paramsMap.put("pageNum", pageNum);
                    paramsMap.put("pageSize", pageSize);

                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> headersMap = new HashMap<String, String>();
                    headersMap.put("Authorization", bean.getToken());
                    // The callbacks only log and post messages; all view changes wait for
                    // messageHandler.
                    HttpUtils.get(url, paramsMap, headersMap, new StringCallback() {
                        @Override
                        public void onFailure(Call call, final Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());

                            messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);

                            ObjectMapper objectMapper = new ObjectMapper();
                            // Lets the response carry fields TalkDetailDto does not declare
                            // without failing the whole parse.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {

                                TypeReference<JsonResult<PageBean<TalkDetailDto>>> jsonResultTypeReference = new TypeReference<JsonResult<PageBean<TalkDetailDto>>>() {
                                };

                                JsonResult<PageBean<TalkDetailDto>> jsonResult = objectMapper.readValue(response, jsonResultTypeReference);

                                // 401 shows the error and asks DeviceHelper for a new token
                                // without retrying this page; 402 ends the session in the handler;
                                // any other code toasts the server's errorMsg.
                                if (jsonResult.getCode() == 200) {

                                    // Updated before the rows reach the handler, so a load-more
                                    // arriving after this sees the new page count.
                                    totalPages = jsonResult.getData().getTotalPage();

                                    // The handler appends the rows, and page one replaces
                                    // deviceList.
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < jsonResult.getData().getRows().size(); i++) {
                                        Map<String, Object> deviceMap = new HashMap<>();
                                        deviceMap.put("id", jsonResult.getData().getRows().get(i).getId());
                                        deviceMap.put("name", jsonResult.getData().getRows().get(i).getName());
                                        deviceMap.put("code", jsonResult.getData().getRows().get(i).getCode());
                                        // A missing area name becomes "" so the adapter always
                                        // gets a string under "department".
                                        deviceMap.put("department", jsonResult.getData().getRows().get(i).getAreaName() == null ? "" : jsonResult.getData().getRows().get(i).getAreaName());

                                        rows.add(deviceMap);
                                    }
                                    // arg1 carries the requested page so the handler can tell page
                                    // one, which replaces the list, from later pages, which
                                    // append.
                                    messageHandler.obtainMessage(3, Integer.parseInt(pageNum), 0, rows).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {

                                    messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                                    DeviceHelper.refreshToken(TalkDetailsManager.this);
                                } else if (jsonResult.getCode() == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.session_no_update_power)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取对讲设备异常 code：" + jsonResult.getCode());
                                    messageHandler.obtainMessage(2, jsonResult.getErrorMsg()).sendToTarget();
                                }


                            } catch (Exception e) {
                                // Reached when the body is not the expected JSON or data or rows
                                // is null; the user sees the same network error toast.
                                LogUtils.logDebug("获取对讲设备返回异常：" + e.getMessage());

                                messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });


                } catch (Exception ex) {
                    LogUtils.logInfo("获取对讲设备Exception:" + ex.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a JSON array holding the one device id to the group's removeDevices path, then on
     * success reloads from page one.
     */
    private void removeDevice(String deviceId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/talkGroup/" + talkGroup.get("id").toString() + "/removeDevices";

                    Map<String, String> headersMap = new HashMap<String, String>();
                    headersMap.put("Authorization", bean.getToken());

                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(deviceId);

                    HttpUtils.postJson(url, jsonArray.toString(), headersMap, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());

                            messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            JSONObject jsonObject = null;
                            try {
                                jsonObject = new JSONObject(response);

                                int code = jsonObject.getInt("code");
                                // Both getString calls throw if the key is absent, so a reply
                                // lacking errorMsg or data goes to the catch branch even when code
                                // is 200.
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");

                                if (code == 200) {
                                    // Page one is requested next, and its handler message clears
                                    // the list, so rows of the removed device do not linger.
                                    currentPage = 1;

                                    ToastUtils.showShortToast(TalkDetailsManager.this, "删除成功");

                                    loadDevices("1", "10");

                                    LogUtils.logDebug("删除设备成功");
                                } else if (code == 401) {

                                    messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                                    DeviceHelper.refreshToken(TalkDetailsManager.this);
                                } else if (code == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.session_no_update_power)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除设备异常 code：" + code);
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("删除设备返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (Exception ex) {
                    LogUtils.logInfo("删除设备Exception:" + ex.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.list_error_net)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Must run before onResume, because onResume calls notifyDataSetChanged on the adapter created
     * here.
     */
    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回
                finish();
                overridePendingTransition(com.raltenia.wmf.huamanage101k.R.anim.close_enter, com.raltenia.wmf.huamanage101k.R.anim.close_exit);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TalkDetailsManager.this, TalkDetailsManagerAdd.class);
                // The add screen gets the group and only the rows loaded so far, not every device
                // in the group.
                intent.putExtra("map", (Serializable) talkGroup);
                intent.putExtra("deviceList", (Serializable) deviceList);
                startActivity(intent);
                overridePendingTransition(com.raltenia.wmf.huamanage101k.R.anim.open_enter, com.raltenia.wmf.huamanage101k.R.anim.open_exit);
            }
        });

        deviceAdapter = new DepartmentListAdapter(this, deviceList);
        deviceListView.setAdapter(deviceAdapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        deviceAdapter.setDeleteListener(new DepartmentListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                // position indexes deviceList, the same list the adapter draws, so it maps
                // straight to the tapped row's id.
                showConfirmDialog("您确定要删除该设备吗？", deviceList.get(position).get("id").toString());
            }
        });

        // Load-more fires when the list is scrolled to its end, without waiting for a pull.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(footer);

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {

                LogUtils.logDebug("下拉刷新成功");


                // A pull resets to page one; the list shows empty until page one arrives.
                currentPage = 1;
                deviceList.clear();
                deviceAdapter.notifyDataSetChanged();
                // Page one's message clears the list again in the handler before adding rows.
                loadDevices(currentPage + "", "10");
            }
        });

        //上拉加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {

                LogUtils.logDebug("上拉加载更多成功");


                // With currentPage 2 and totalPages 3 this asks for page 3; with currentPage 3 it
                // stops with the no-more toast. currentPage only moves when the page arrives, so
                // two pulls before that ask for the same page.
                if (currentPage < totalPages) {
                    //加载下一页
                    loadDevices((currentPage + 1) + "", "10");
                } else {
                    //没有更多
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(TalkDetailsManager.this, com.raltenia.wmf.huamanage101k.R.string.list_no_more);
                }
            }
        });
    }

    private void initViews() {

        backButton = findViewById(com.raltenia.wmf.huamanage101k.R.id.title_bar_back);
        addButton = findViewById(com.raltenia.wmf.huamanage101k.R.id.title_bar_add);
        titleView = findViewById(com.raltenia.wmf.huamanage101k.R.id.title_bar_title);
        deviceListView = findViewById(com.raltenia.wmf.huamanage101k.R.id.device_manager_list_view);
        refreshLayout = (RefreshLayout) findViewById(com.raltenia.wmf.huamanage101k.R.id.device_manager_refresh);

        // Reads the group passed to onCreate, so talkGroup must be assigned before this runs and
        // must carry a "name".
        titleView.setText(talkGroup.get("name").toString());

        if (!Bean.getInstance().isSuperAdmin()) {
            if (!Bean.getInstance().getListAuthority().contains("280400")) {
                //不是超级管理员且没有 280400 权限时隐藏添加按钮
                addButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    /**
     * Builds a confirmation dialog each time; confirm starts the delete and closes it, and
     * touching outside does not close it.
     */
    private void showConfirmDialog(String msg, String deviceId) {
        final Dialog dialog = new Dialog(this, R.style.MyDialogStyle);
        dialog.setContentView(R.layout.layout_dialog_confirm);

        // The confirm layout must contain these three ids, since a missing view would throw when
        // its text or listener is set.
        TextView message = (TextView) dialog.findViewById(R.id.dialog_confirm_msg);
        Button confirm = (Button) dialog.findViewById(R.id.dialog_confirm_affirm);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_confirm_cancel);

        message.setText(msg);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                removeDevice(deviceId);

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showProgress(String msg) {
        // Each call cancels any dialog still showing, then builds a new one kept in the field.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key, Back included, to the dialog's default handling, so
        // Back can still cancel it.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * A dialog that is set but no longer showing stays in the field until showProgress replaces
     * it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }


    /**
     * Created while the activity is being built on the main thread, so handleMessage runs there
     * and may touch views and deviceList.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }

            // Ends both the refresh and the load-more as failed, because the message does not say
            // which of them started the load.
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(TalkDetailsManager.this, (String) msg.obj);

                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // Page one replaces the list, so a refresh or resume never stacks a second copy of
                // the first rows.
                if (msg.arg1 == 1) {
                    deviceList.clear();
                }
                deviceList.addAll((List<Map<String, Object>>) msg.obj);
                // currentPage follows the page that actually arrived, which load-more uses to pick
                // the next page.
                currentPage = msg.arg1;

                deviceAdapter.notifyDataSetChanged();

                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            // Clears every activity in the task and opens the login screen, so the user cannot go
            // back to this one.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(TalkDetailsManager.this, (String) msg.obj);

                finishAffinity();

                Intent intent = new Intent(TalkDetailsManager.this, LoginActivity.class);
                startActivity(intent);
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_details);

        DeviceHelper.setStatusBarTransparent(this);

        // Unchecked cast; the caller must pass a serializable Map with "id" and "name" under the
        // "map" key.
        talkGroup = (Map<String, Object>) getIntent().getSerializableExtra("map");

        initViews();

        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops messages still queued so none of them runs against this activity's views after it
        // is destroyed.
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

        // Runs after onCreate and again on every return, for example from the add screen, so the
        // list always restarts at page one.
        currentPage = 1;
        deviceList.clear();
        deviceAdapter.notifyDataSetChanged();
        loadDevices("1", "10");

        super.onResume();
    }
}
