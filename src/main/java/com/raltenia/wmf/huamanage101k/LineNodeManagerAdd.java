/*
 * Lists the checkpoints of one area page by page, hides those already on a line, and lets the user
 * tick the rest and add them to that line. Worker threads fetch pages or post the chosen ids, then
 * report back through message codes to a main-thread Handler, which alone updates the progress
 * dialog, the list and the refresh layout. The rows in checkpoints are shared by the adapter, the
 * check-box listener, the handler and the submit thread. Every resume reloads from page 1. A
 * generation counter lets the handler drop page-1 replies that a newer page-1 load has replaced.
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
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.CheckableCardAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.CheckpointDto;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineNodeManagerAdd extends BaseActivity {
    private TextView backButton,submitButton;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * currentPage is the last page requested; load-more advances it only while it is below
     * totalPages, and refresh and resume reset it to 1.
     */
    private long currentPage = 1, totalPages = 1;
    /**
     * Counts page-1 loads; each request captures the value when it starts, so any later refresh or
     * resume makes the replies of earlier page-1 loads stale, while load-more requests reuse the
     * current value and are kept.
     */
    private int loadGeneration;
    private CheckableCardAdapter adapter;
    /**
     * Each row holds id, name, card and a Boolean state for its check box; the list object is
     * shared with the adapter, so it is cleared and appended in place rather than replaced.
     */
    private List<Map<String, Object>> checkpoints = new ArrayList<>();
    /**
     * Nodes already on the line, passed in by the caller; their checkpointId values decide which
     * checkpoints are left out of the list.
     */
    private List<Map<String, Object>> nodeList;
    private ProgressDialog progressDialog;
    private Bean bean = Bean.getInstance();
    /**
     * Replaced in onCreate by the intent's map; departmentId selects the area to list and lineId
     * the line that receives the new nodes.
     */
    private Map<String, Object> params = new HashMap<>();

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) showProgress((String) msg.obj);
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(LineNodeManagerAdd.this, (String) msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // Rows of a page-1 load that a newer one has replaced are dropped.
                if (msg.arg1 == loadGeneration) {
                    // For example, a resume starts generation 3 and a quick pull-to-refresh starts
                    // 4; when the reply of 3 arrives, arg1 3 differs from 4 and its rows are
                    // skipped, though the adapter is still notified and both spinners still stop.
                    checkpoints.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(LineNodeManagerAdd.this, (String) msg.obj);
                finish();
                overridePendingTransition(R.anim.ease_in, R.anim.ease_out);
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(LineNodeManagerAdd.this, (String) msg.obj);
                // finishAffinity closes this activity and those below it in the task before login
                // starts, so back does not lead into the old session.
                finishAffinity();
                Intent intent = new Intent(LineNodeManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    //加载点位
    private void loadCheckpoints(final String pageCurrent, final String pageSize) {
        // Only page-1 requests bump the counter; a later page carries the value of the page-1 load
        // it extends.
        if ("1".equals(pageCurrent)) loadGeneration++;
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted from the worker thread so the dialog itself is created on the
                    // handler's thread.
                    handler.obtainMessage(1, getResources().getString(R.string.connection_server)).sendToTarget();
                    // The department id serves as the area id, both in the path and in the areaId
                    // query parameter.
                    String reqUrl = Bean.ServerURL + "/api/v1/areas" + "/" + params.get("departmentId") + "/checkpoints"+"/";
                    Map<String, Object> o = new HashMap<>();
                    o.put("pageNum", pageCurrent);
                    o.put("pageSize", pageSize);
                    o.put("areaId", params.get("departmentId").toString());
                    LogUtils.logInfo("当前页码：" + pageCurrent);
                    Map<String, String> headers = new HashMap<>();
                    // The token is read from the Bean singleton on each request.
                    headers.put("Authorization",bean.getToken());
                    HttpUtils.get(reqUrl, o, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String body) {
                            LogUtils.logDebug(body);
                            //解析返回的信息。
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<List<CheckpointDto>> retRes = mapper.readValue(body, new TypeReference<JsonResult<List<CheckpointDto>>>() {});
                                if (retRes.getCode() == 200) {
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < retRes.getData().size(); i++) {
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("id", retRes.getData().get(i).getId());
                                        // A missing name becomes an empty string so every row
                                        // carries a non-null name; every row starts unchecked.
                                        if (retRes.getData().get(i).getName() != null) {
                                            data.put("name", retRes.getData().get(i).getName());
                                        } else {
                                            data.put("name", "");
                                        }
                                        data.put("card", retRes.getData().get(i).getCard());
                                        data.put("state", false);
                                        LogUtils.logInfo("当前点位：" + retRes.getData().get(i).getId());
                                        //不能添加已经存在的点位
                                        boolean exist = false;
                                        // Ids are compared as strings, so id 5 matches a
                                        // checkpointId of 5 stored as either number or text. With
                                        // existing checkpointIds 3 and 8 and a page of ids 3, 5
                                        // and 8, only the row for 5 is passed on.
                                        for (int j = 0; j < nodeList.size(); j++) {
                                            LogUtils.logInfo("存在点位：" + nodeList.get(j).get("checkpointId").toString());
                                            if(nodeList.get(j).get("checkpointId").toString().equals(retRes.getData().get(i).getId()+"")){
                                                exist = true;
                                            }
                                        }
                                        if(!exist){
                                            rows.add(data);
                                        }
                                    }
                                    // arg1 carries the generation captured at the start, for the
                                    // staleness check in the handler.
                                    handler.obtainMessage(3, gen, 0, rows).sendToTarget();
                                } else if (retRes.getCode() == 401) {
                                    // The error shows first, then DeviceHelper.refreshToken is
                                    // called with this activity; the page is not requested again
                                    // here.
                                    handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManagerAdd.this);
                                } else if (retRes.getCode() == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.unauthorized_tip)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取点位异常 code：" + retRes.getCode());
                                    // For any other code the server's own errorMsg is shown as the
                                    // toast.
                                    handler.obtainMessage(2, retRes.getErrorMsg()).sendToTarget();
                                }
                            } catch (IOException e) {
                                LogUtils.logInfo("获取点位Exception:" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取点位Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //添加节点
    private void submitLineNodes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.connection_server)).sendToTarget();
                    // The line to extend is taken from lineId in the params passed by the caller.
                    String reqUrl = Bean.ServerURL + "/api/v1/lines/"+params.get("lineId")+"/nodes";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization",bean.getToken());
                    JSONArray jsonArray = new JSONArray();
                    // Only checked rows are sent: with rows 7 checked, 9 unchecked and 12 checked,
                    // the body is [7,12].
                    for(int i = 0;i<checkpoints.size();i++){
                        JSONObject object = new JSONObject();
                        object.put("",checkpoints.get(i).get("id"));
                        if((Boolean)checkpoints.get(i).get("state")){
                            jsonArray.put(checkpoints.get(i).get("id"));
                        }
                    }
                    LogUtils.logDebug(jsonArray.toString());
                    HttpUtils.postJson(reqUrl,jsonArray.toString(),headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String body) {
                            LogUtils.logDebug("返回：" + body);
                            try {
                                // getInt and getString throw when a key is absent, so a reply
                                // lacking code, errorMsg or data ends in the catch below and is
                                // reported as an error.
                                JSONObject jsonObject = new JSONObject(body);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String strData = jsonObject.getString("data");
                                if (code == 200) {
                                    // Message 4 shows the text and finishes the activity,
                                    // returning to the caller.
                                    handler.obtainMessage(4,"添加成功").sendToTarget();
                                    LogUtils.logDebug("添加线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManagerAdd.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.unauthorized_tip)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加线路异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加线路返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.obtain_checkpoint_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Cancels and drops the reference, so repeated calls do nothing and showProgress never leaves
     * an older dialog on screen.
     */
    private void dismissProgress(){
        if (progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog =null;
        }
    }

    private boolean hasCheckedRow(){
        for (Map<String, Object> row : checkpoints) {
            // Boolean.TRUE.equals treats a missing state as unchecked instead of failing on
            // unboxing.
            if (Boolean.TRUE.equals(row.get("state"))) return true;
        }
        return false;
    }

    /**
     * Must run after bindViews, since every step here uses the view fields it fills.
     */
    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.ease_in,R.anim.ease_out);
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits only when at least one row is checked.
                if(hasCheckedRow()){
                    submitLineNodes();
                }else{
                    ToastUtils.showShortToast(LineNodeManagerAdd.this,"未选择巡检点");
                }
            }
        });
        // Built over the shared checkpoints list, so rows appended by the handler appear after
        // notifyDataSetChanged.
        adapter = new CheckableCardAdapter(this, checkpoints);
        listView.setAdapter(adapter);
        adapter.setListener(new CheckableCardAdapter.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged2(int position, boolean isChecked) {
                // Stores the tick in the row map, where hasCheckedRow and submitLineNodes read it;
                // position indexes checkpoints directly.
                checkpoints.get(position).put("state",isChecked);
            }
        });
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(footer);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                currentPage = 1;
                // Clearing first, together with the generation bump in loadCheckpoints, keeps rows
                // of earlier loads out of the new list.
                checkpoints.clear();
                loadCheckpoints(currentPage+"", "10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                if (currentPage < totalPages) {
                    currentPage++;
                    loadCheckpoints(currentPage+"", "10");
                } else {
                    // With no further page, load-more ends at once as successful and a toast tells
                    // the user the end is reached.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(LineNodeManagerAdd.this, R.string.reach_the_bottom);
                }
            }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.back_button);
        submitButton = findViewById(R.id.submit);
        listView = findViewById(R.id.line_list);
        refreshLayout = findViewById(R.id.refresh_layout);
    }

    private void showProgress(String content){
        dismissProgress();
        progressDialog =new ProgressDialog(this);
        progressDialog.setMessage(content);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves the dialog's default key handling, back included, in
                // effect.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_node_manager_add);
        DeviceHelper.setStatusBarTransparent(this);
        Intent intent = getIntent();
        // Both extras are read here, before onResume starts the first load, which needs
        // departmentId and nodeList.
        params = (Map<String, Object>) intent.getSerializableExtra("map");
        nodeList = (List<Map<String, Object>>) intent.getSerializableExtra("nodeList");
        bindViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so none reach the dialog or views after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each resume rebuilds the list from page 1, including the first start after onCreate.
        currentPage = 1;
        checkpoints.clear();
        loadCheckpoints(1+"", "10");
        super.onResume();
    }
}
