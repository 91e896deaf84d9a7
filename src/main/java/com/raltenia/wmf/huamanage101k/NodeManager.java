/*
 * Shows a paged list of checkpoints fetched from the server, lets the user filter it by area and
 * keyword, and opens screens to add or edit a checkpoint or deletes one after confirmation. Each
 * network call starts on a new thread, and its results and errors are posted as messages to
 * messageHandler, which changes views and the shared checkpointList on the main thread. Loading
 * page 1 replaces the list and loading later pages extends it, so every page-1 request clears
 * checkpointList first. loadGeneration and currentPage together decide which response rows are
 * kept. The area picker is another activity, and its choice comes back through a "Department"
 * broadcast.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.CardRecordAdapter2;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.CheckpointDto;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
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

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the paging state, the current filters and the row list, which are shared by the UI
 * listeners, the network callbacks and messageHandler.
 */
public class NodeManager extends BaseActivity {

    private TextView backButton;
    private TextView addButton;
    private TextView searchButton;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * Filled by loadDepartments with maps holding "id", "pid" and "name". It is then passed whole
     * to the area picker as a Serializable extra.
     */
    private List<Map<String, Object>> departmentList = new ArrayList<Map<String, Object>>();
    /**
     * Handed to nodeAdapter once in initListeners. The code only changes it in place with clear
     * and addAll and never reassigns the field, so each later notifyDataSetChanged shows what the
     * list holds at that moment.
     */
    private List<Map<String, Object>> checkpointList = new ArrayList<Map<String, Object>>();
    private ProgressDialog progressDialog;
    private CardRecordAdapter2 nodeAdapter;
    private TextView departmentText;
    /**
     * Null means no area filter, and the areaId parameter is then left out of the request. It is
     * set only by the broadcast receiver and cleared by pull-to-refresh.
     */
    private String departmentId;//部门ID
    private String departmentName;
    private String searchKeyword;//搜索关键字
    private Bean bean = Bean.getInstance();
    /**
     * Holds the last page whose rows were accepted by message 3, or 1 after a reset. onLoadMore
     * asks for currentPage + 1.
     */
    private long currentPage = 1;//当前页码
    /**
     * Taken from every successful checkpoint response, including one whose rows are later dropped
     * as stale.
     */
    private long totalPages = 1;//总页数
    // Bumped by every page-1 load; rows of an older one are dropped.
    private int loadGeneration;

    //Handler 子线程的请求返回
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        // Runs on the main thread. Worker threads and HTTP callbacks post here: 1 shows the
        // progress dialog with obj as its text, 2 shows obj as a failure toast, 3 adds the rows in
        // obj unless a newer page-1 load has started and redraws the list, 4 opens the department
        // picker, and 402 sends the user back to login.
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                //显示加载界面
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                //显示失败信息Toast
                dismissProgressDialog();
                ToastUtils.showShortToast(NodeManager.this, (String) msg.obj);
                // Both loaders are stopped, because a failure may come from a pull-down refresh or
                // from a load-more.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                //加入数据后刷新
                dismissProgressDialog();
                // Example: onResume starts load 5 and the user then searches, which starts load 6.
                // If load 5's reply arrives late, arg1 = 5 ≠ 6, so its rows are ignored and
                // currentPage stays where it was.
                if (msg.arg1 == loadGeneration) {
                    checkpointList.addAll((List<Map<String, Object>>) msg.obj);
                    currentPage = msg.arg2;
                }
                // The redraw and the finish calls run even for stale rows, so the list still shows
                // the clear done by the newer request and the loaders stop spinning.
                nodeAdapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 4) {
                //显示部门列表
                dismissProgressDialog();
                Intent intent = new Intent(NodeManager.this,DepartmentActivity.class);
                intent.putExtra("activity", "NodeManager");
                // ArrayList and HashMap both implement Serializable, so the whole list can go in
                // the extra. The "activity" tag is what the broadcast receiver later checks to
                // accept the reply.
                intent.putExtra("listDepartment", (Serializable) departmentList);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open,R.anim.activity_main);
            }
            //token错误
            if (msg.what == 402) {
                //显示失败信息Toast
                dismissProgressDialog();
                ToastUtils.showShortToast(NodeManager.this, (String) msg.obj);

                // Closes this activity and the ones below it in the task before opening login, so
                // Back cannot return to a screen whose token was rejected.
                finishAffinity();
                Intent intent = new Intent(NodeManager.this, LoginActivity.class);
                startActivity(intent);

            }
        }
    };

    //获取网络数据 获取点位列表
    private void loadCheckpoints(String pageNum, String pageSize, String areaId, String search) {
        // Only page-1 requests start a new generation. A load-more keeps the current one, so a
        // page-2 reply that lands after a new search has gen lower than loadGeneration and is
        // dropped.
        if ("1".equals(pageNum)) loadGeneration++;
        // Captured before the thread starts, so the reply is compared against the generation that
        // existed when the request was made.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog appears once the main thread handles message 1, not right away.
                    // Every exit path then posts 2, 3, 4 or 402, which dismisses it again.
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/checkpoints";

                    Map<String, Object> paramsMap = new HashMap<>();
                    paramsMap.put("pageNum", pageNum);
                    paramsMap.put("pageSize", pageSize);
                    // A null filter is left out of the query. An empty string, which the search
                    // dialog can produce, is still sent as the search value.
                    if (areaId != null) {
                        paramsMap.put("areaId", areaId);//地区id
                    }

                    if (search != null) {
                        paramsMap.put("search", search);//关键字
                    }
                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> headers = new HashMap<>();
                    // The stored token is sent as the whole Authorization value, with no scheme
                    // prefix.
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(url, paramsMap, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            //解析返回数据
                            LogUtils.logDebug(response);
                            // A new mapper is built for each response. Turning off
                            // FAIL_ON_UNKNOWN_PROPERTIES lets replies carry fields that
                            // CheckpointDto does not declare.
                            ObjectMapper objectMapper = new ObjectMapper();
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            JsonResult<PageBean<CheckpointDto>> jsonResult = null;
                            try {
                                jsonResult = objectMapper.readValue(response, new TypeReference<JsonResult<PageBean<CheckpointDto>>>() {
                                });
                                // If the body parses but its data or rows are null, the
                                // NullPointerException is not an IOException. It is not caught by
                                // this try and is not caught by the outer one either, because the
                                // callback runs after that try has returned.
                                if (jsonResult.getCode() == 200) {

                                    totalPages = jsonResult.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<>();

                                    // Rows are appended by message 3, not replaced, so paging can
                                    // build one long list. Every caller that asks for page 1 clears
                                    // checkpointList first; without that, rows would repeat.
                                    for (int i = 0; i < jsonResult.getData().getRows().size(); i++) {
                                        // Each DTO becomes a map whose keys are the ones the
                                        // adapter and NodeManagerAdd read. The area becomes
                                        // "departmentId"/"department", and the order number
                                        // becomes "number".
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", jsonResult.getData().getRows().get(i).getId());
                                        map.put("name", jsonResult.getData().getRows().get(i).getName());

                                        map.put("departmentId", jsonResult.getData().getRows().get(i).getAreaId());
                                        map.put("department", jsonResult.getData().getRows().get(i).getAreaName());

                                        map.put("card", jsonResult.getData().getRows().get(i).getCard());

                                        map.put("remarks", jsonResult.getData().getRows().get(i).getRemark());
                                        map.put("number", jsonResult.getData().getRows().get(i).getOrderNum());
                                        map.put("time", jsonResult.getData().getRows().get(i).getCreateTime());
                                        rows.add(map);
                                    }

                                    // arg1 carries the generation and arg2 the page number.
                                    // Example: pageNum "3" becomes arg2 = 3, which message 3
                                    // stores in currentPage only if the generation still matches.
                                    messageHandler.obtainMessage(3, gen, Integer.parseInt(pageNum), rows).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                    // The toast is shown and a token refresh is started, but the
                                    // list is not requested again here. The user has to refresh or
                                    // search once more.
                                    DeviceHelper.refreshToken(NodeManager.this);
                                } else if (jsonResult.getCode() == 402) {
                                    //token错误
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.errer402)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取点位异常 code：" + jsonResult.getCode());
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, jsonResult.getErrorMsg()).sendToTarget();
                                }
                            } catch (IOException e) {
                                LogUtils.logInfo("获取点位Exception:" + e.getMessage());
                                //显示失败信息Toast
                                messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ex) {
                    LogUtils.logInfo("获取点位Exception:" + ex.getMessage());
                    //显示失败信息Toast
                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    //获取网络数据 获取部门列表
    private void loadDepartments() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/areas";


                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            //解析返回数据
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                // The value is not used, but getString throws if "errorMsg" or
                                // "data" is missing or null, and the catch below then shows the
                                // failure toast.
                                jsonObject.getString("errorMsg");
                                String dataStr = jsonObject.getString("data");

                                if (code == 200) {
                                    // Cleared before the rows are rebuilt, so opening the picker
                                    // again does not double the areas.
                                    departmentList.clear();
                                    JSONArray jsonArray = new JSONArray(dataStr);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObj = jsonArray.getJSONObject(i);

                                        String id = jsonObj.getString("id");//id
                                        // isNull is true both for a missing key and for JSON null,
                                        // so both count as a root area with pid "0".
                                        String parentId = "0";
                                        if (!jsonObj.isNull("parentId")) {
                                            parentId = jsonObj.getString("parentId");//父节点id
                                        }
                                        String name = jsonObj.getString("name");//名称


                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", parentId);
                                        map.put("name", name);
                                        departmentList.add(map);
                                    }
                                    // Message 4 opens the picker only after the list has been
                                    // fully rebuilt, because the handler puts departmentList into
                                    // the intent.
                                    messageHandler.sendEmptyMessage(4);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) {
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                    DeviceHelper.refreshToken(NodeManager.this);
                                } else if (code == 402) {
                                    //token错误
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.errer402)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                //显示失败信息Toast
                                messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                e.printStackTrace();
                            }


                        }
                    });


                } catch (Exception ex) {
                    LogUtils.logInfo("获取部门Exception:" + ex.getMessage());
                    //显示失败信息Toast
                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                    ex.printStackTrace();
                }
            }

        }).start();
    }

    //dismiss dialog
    private void dismissProgressDialog() {
        // After a cancel the field is set to null, so repeated calls from messages 2, 3, 4 and 402
        // do nothing once the dialog is gone.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //删除点位
    private void deleteCheckpoint(String id) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    // The id is taken from the row map's "id" entry and appended to the path as it
                    // is.
                    String url = Bean.ServerURL + "/api/v1/checkpoints/" + id;

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.delete(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            //解析返回数据
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");

                                if (code == 200) {
                                    // On success the list is reset and page 1 is requested again
                                    // with the current area and keyword, so paging starts over
                                    // without the deleted row.
                                    dismissProgressDialog();
                                    //重新加载列表
                                    currentPage = 1;//当前页码
                                    checkpointList.clear();
                                    nodeAdapter.notifyDataSetChanged();
                                    ToastUtils.showShortToast(NodeManager.this, "删除成功");
                                    // Every request in this class uses a page size of "10".
                                    loadCheckpoints("1", "10", departmentId, searchKeyword);
                                    LogUtils.logDebug("删除点位成功");
                                } else if (code == 401) {
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                    DeviceHelper.refreshToken(NodeManager.this);
                                } else if (code == 402) {
                                    //token错误
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.errer402)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除点位异常 code：" + code);
                                    //显示失败信息Toast
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("删除点位返回异常：" + e.getMessage());
                                //显示失败信息Toast
                                messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                                e.printStackTrace();
                            }


                        }
                    });


                } catch (Exception ex) {
                    LogUtils.logInfo("删除点位Exception:" + ex.getMessage());
                    //显示失败信息Toast
                    messageHandler.obtainMessage(2, getResources().getString(R.string.waringtitle)).sendToTarget();
                    ex.printStackTrace();
                }
            }

        }).start();
    }

    //添加点击监听器
    private void initListeners() {
        // 添加返回按钮点击监听器
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NodeManager.this.finish();
                overridePendingTransition(R.anim.activity_back, R.anim.activity_close);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NodeManager.this, NodeManagerAdd.class);
                // "add" opens NodeManagerAdd empty, while "modify" below also passes the selected
                // row's map.
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open,R.anim.activity_main);
            }
        });


        //添加搜索按钮监听器
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSearchDialog();
            }
        });


        //点位信息适配器
        nodeAdapter = new CardRecordAdapter2(NodeManager.this, checkpointList);
        listView.setAdapter(nodeAdapter);

        //列表点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        //编辑、删除功能 适配器监听
        nodeAdapter.setEditListener(new CardRecordAdapter2.EditListener() {
            @Override
            public void onEdit(int position) {
                Intent intent = new Intent(NodeManager.this, NodeManagerAdd.class);
                intent.putExtra("type", "modify");
                // The map is the live row from checkpointList, cast to Serializable; HashMap
                // implements it.
                intent.putExtra("map", (Serializable) checkpointList.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open,R.anim.activity_main);
            }
        });
        nodeAdapter.setDeleteListener(new CardRecordAdapter2.DeleteListener() {
            @Override
            public void onDelete(int position) {

                // The id is turned into a string with toString, so a null "id" in the row would
                // throw here.
                showDeleteConfirmDialog("您确定要删除该点位吗？", checkpointList.get(position).get("id").toString());

            }
        });

        // 添加拖拽刷新插入
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));//设置头布局

        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);//设置 尾布局

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
                // Pull-down drops both filters and shows the unfiltered list. onResume, search and
                // delete keep them.
                departmentId = null;//部门Id
                searchKeyword = null;//搜索关键字
                currentPage = 1;//当前页码
                checkpointList.clear();
                nodeAdapter.notifyDataSetChanged();
                loadCheckpoints("1", "10", departmentId, searchKeyword);
            }
        });
        //上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Load more only while currentPage < totalPages. For example, with totalPages = 3,
                // two pulls load pages 2 and 3, and a third pull shows no_more_data. currentPage
                // is raised only once the requested page has loaded.
                if (currentPage < totalPages) {
                    // Example: currentPage = 2 becomes the string "3". The current area and
                    // keyword go along, so later pages match the first one.
                    loadCheckpoints((currentPage + 1) + "", "10", departmentId, searchKeyword);
                } else {
                    // The loader is stopped with success, but nothing is requested.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToastRes(NodeManager.this, R.string.no_more_data);
                }

            }
        });

    }

    //添加控件
    private void initViews() {
        backButton = (TextView) findViewById(R.id.back_button);
        addButton = (TextView) findViewById(R.id.add_btn);
        searchButton = (TextView) findViewById(R.id.search_btn0);
        listView = (ListView) findViewById(R.id.list_view);
        refreshLayout = (RefreshLayout) findViewById(R.id.listView_refresh);

        // The add button stays visible only for a super admin or a user whose authority list
        // contains that code. INVISIBLE keeps the button's layout space.
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("221000")) {
            addButton.setVisibility(View.INVISIBLE);//添加编辑控件是否可见
        }
    }

    //注册部门监听广播
    private void registerDepartmentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Department");
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity does.
        registerReceiver(departmentReceiver, filter);
    }

    //删除对话框
    private void showDeleteConfirmDialog(String message, String id) {
        // 创建Dialog对象
        final Dialog dialog = new Dialog(NodeManager.this, R.style.dialogTheme);
        // 设置Dialog的布局
        dialog.setContentView(R.layout.delete_dialog);
        // 获取Dialog中的控件
        TextView textMessage = (TextView) dialog.findViewById(R.id.text_message);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirm_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        // 设置消息内容
        textMessage.setText(message);
        // 添加确定按钮点击监听器
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes at once, and the request's own progress dialog and toast
                // report the result.
                deleteCheckpoint(id);
                dialog.dismiss();

            }
        });

        // 添加取消按钮点击监听器
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // 设置不可取消
        dialog.setCanceledOnTouchOutside(false);
        // 显示Dialog
        dialog.show();
    }

    //部门广播接收的
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Department")) {
                // Broadcasts with the action but another "activity" tag are ignored, so picks made
                // for other screens do not change this filter.
                if ("NodeManager".equals(intent.getStringExtra("activity"))) {
                    // 获取广播消息
                    String id = intent.getStringExtra("id");
                    String value = intent.getStringExtra("value");
                    LogUtils.logDebug("接收部门ID：" + id + " 部门：" + value);
                    // 更新TextView文本
                    if (departmentText != null) {
                        departmentText.setText(value);
                        departmentId = id;
                        departmentName = value;
                    }
                }
            }
        }
    };

    //显示进度框
    private void showProgressDialog(String message) {
        // A dialog still showing is dismissed before a new one replaces the reference.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); // 设置点击窗口外部是否关闭窗口
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning false leaves every key, Back included, to the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

    // 添加搜索对话框
    private void showSearchDialog() {
        final Dialog dialog = new Dialog(NodeManager.this, R.style.dialogTheme);
        dialog.setContentView(R.layout.dialog_search);
        EditText name = dialog.findViewById(R.id.edtSearch);
        // The field is reset to the new dialog's view each time it opens, so the receiver always
        // writes to the latest one.
        departmentText = dialog.findViewById(R.id.department);
        // Shows the area picked earlier, so reopening the dialog keeps the filter in sight. The
        // keyword box starts empty.
        if (departmentId != null) {
            departmentText.setText(departmentName);
        }
        Button btnCancel = dialog.findViewById(R.id.cancel_button);
        Button btnOk = dialog.findViewById(R.id.confirm_button);
        departmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //获取部门列表
                loadDepartments();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击确定按钮的操作
                searchKeyword = name.getText().toString();
                currentPage = 1;//当前页码
                checkpointList.clear();
                nodeAdapter.notifyDataSetChanged();
                loadCheckpoints("1", "10", departmentId, searchKeyword);
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 点击取消按钮的操作
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    // 添加生命周期回调方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before initViews looks them up, and initListeners uses those views.
        // Both run before onResume, which relies on nodeAdapter.
        setContentView(R.layout.activity_node_manager);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        initListeners();
        registerDepartmentReceiver();
    }


    @Override
    protected void onDestroy() {
        // 在 Activity 销毁时注销广播接收器
        unregisterReceiver(departmentReceiver);
        // Pending messages are removed so that no queued result touches views or starts activities
        // after the screen is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
        // A progress dialog still showing is dismissed along with the activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Every return to this screen, for example after NodeManagerAdd or the area picker closes,
        // reloads page 1 with the current filters. The first onResume after onCreate does the
        // initial load.
        currentPage = 1;//当前页码
        checkpointList.clear();
        nodeAdapter.notifyDataSetChanged();
        loadCheckpoints("1", "10", departmentId, searchKeyword);
        super.onResume();
    }
}
