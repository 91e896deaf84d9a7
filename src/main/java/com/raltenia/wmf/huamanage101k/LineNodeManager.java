/*
 * Shows the checkpoints of one line, whose "lineId" arrives in the intent's "map" extra, and lets
 * the user remove, reorder or time a node or open an add screen. Each server call runs on a new
 * thread through HttpUtils with the login token as Authorization, then reports back through the
 * handler with codes 1 (show progress), 2 (error toast), 3 (loaded rows) and 402 (back to login).
 * Every successful change clears the list and reloads page 1, and so does onResume, so the list is
 * rebuilt whenever the screen comes to the front. A generation counter tags each page-1 load so
 * rows from a superseded load are dropped.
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
import android.view.Gravity;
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
import com.raltenia.wmf.adapter.CardRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.NodeDto;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 线路点管理
 */
public class LineNodeManager extends BaseActivity {

    private TextView backButton, addButton;
    private ListView listView;
    /**
     * Rows shown by the adapter, each a map with keys id, checkpointId, name, card, number and
     * time. The same list object is given to the adapter and to the add screen's intent, so it is
     * cleared in place and never replaced.
     */
    private List<Map<String, Object>> nodeList = new ArrayList<>();
    /**
     * Null when no progress dialog is held; set by showProgress and cleared by dismissProgress.
     */
    private ProgressDialog progressDialog;
    private RefreshLayout refreshLayout;
    private CardRecordAdapter adapter;
    private Bean bean = Bean.getInstance();
    /**
     * Replaced in onCreate by the intent's "map" extra; its "lineId" value goes into every line
     * URL. If that key is absent, get returns null, toString throws inside the worker thread, and
     * the outer catch shows the network error toast.
     */
    private Map<String, Object> params = new HashMap<>();
    /**
     * One-based page most recently requested; reset to 1 before every full reload.
     */
    private long currentPage = 1;
    /**
     * Upper bound that the load-more listener compares currentPage against before asking for
     * another page.
     */
    private long totalPages = 1;
    /**
     * Incremented by every page-1 load; message 3 carries the value taken when its load started,
     * so the handler can tell whether its rows are still wanted.
     */
    private int loadGeneration;

    /**
     * Fetches one page of checkpoints, turns each into a row map and posts all rows as message 3.
     * The parameters are strings because they go straight into the query; the parameter
     * currentPage hides the field, so this method never changes the field.
     */
    private void loadCheckpoints(final String currentPage, final String pageSize) {
        // Example: load A starts page 1 with generation 1; a delete then starts load B, generation
        // 2. A's rows arrive with arg1 1, not 2, and are dropped, while B's are added. Later pages
        // keep the current generation.
        if ("1".equals(currentPage)) loadGeneration++;
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Views may only be touched on the main thread, so the worker asks the handler
                    // to show the progress dialog.
                    handler.obtainMessage(1, LineNodeManager.this.getResources().getString(R.string.wait)).sendToTarget();
                    // This is still the field params; the local map declared on the next line
                    // hides it only from its declaration on.
                    String url = Bean.ServerURL + "/api/v1/line/" + params.get("lineId").toString() + "/checkpoint";
                    Map<String, Object> params = new HashMap<>();
                    params.put("pageNum", currentPage);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + currentPage);
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    HttpUtils.get(url, params, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // Transport failure: message 2 closes the progress dialog, shows the
                            // toast and marks any pending refresh or load-more as failed.
                            handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Unknown JSON properties are ignored, so extra fields in the server
                            // reply don't make parsing fail.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                // The raw JsonResult type makes getData return Object, hence the
                                // casts below; a null data list throws in size() and lands in the
                                // catch, which shows the network error toast.
                                JsonResult jsonResult = objectMapper.readValue(response, new TypeReference<JsonResult<List<NodeDto>>>() {
                                });
                                if (jsonResult.getCode() == 200) {
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < ((List) jsonResult.getData()).size(); i++) {
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("id", ((NodeDto) ((List) jsonResult.getData()).get(i)).getId());
                                        item.put("checkpointId", ((NodeDto) ((List) jsonResult.getData()).get(i)).getCheckpointId());
                                        // A missing checkpoint name is stored as an empty string,
                                        // so every row has a String under "name".
                                        if (((NodeDto) ((List) jsonResult.getData()).get(i)).getCheckpointName() != null) {
                                            item.put("name", ((NodeDto) ((List) jsonResult.getData()).get(i)).getCheckpointName());
                                        } else {
                                            item.put("name", "");
                                        }
                                        item.put("card", ((NodeDto) ((List) jsonResult.getData()).get(i)).getCard());
                                        // The server's orderNum is stored under "number" and
                                        // interval under "time"; the action listeners read only
                                        // "id".
                                        item.put("number", ((NodeDto) ((List) jsonResult.getData()).get(i)).getOrderNum());
                                        item.put("time", ((NodeDto) ((List) jsonResult.getData()).get(i)).getInterval());
                                        rows.add(item);
                                    }
                                    // Message 3 is sent only for code 200 and carries all rows.
                                    // That message adds them and refreshes the adapter on the main
                                    // thread.
                                    handler.obtainMessage(3, gen, 0, rows).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {
                                    // On 401 the user sees the network error toast and
                                    // DeviceHelper is asked to refresh the token; this page is not
                                    // retried here.
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManager.this);
                                } else if (jsonResult.getCode() == 402) {
                                    // 402 goes to the handler branch that closes the task and
                                    // opens the login screen.
                                    handler.obtainMessage(402, LineNodeManager.this.getResources().getString(R.string.devicePermit)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取线路点位异常 code：" + jsonResult.getCode());
                                    // Any other code shows the server's own errorMsg, unlike the
                                    // other calls, which show the generic network text.
                                    handler.obtainMessage(2, jsonResult.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取线路点位返回异常：" + e.getMessage());
                                handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures before the request is handed to HttpUtils, such as a
                    // missing lineId or a null params map.
                    LogUtils.logInfo("获取线路点位Exception:" + e.getMessage());
                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Cancels and forgets the dialog only while it is showing, so a second call does nothing; a
     * dialog that exists but no longer shows stays in the field until showProgress replaces it.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Removes one node by id with DELETE; on code 200 it resets the page, clears the rows and
     * reloads page 1, and handles 401, 402 and other codes like loadCheckpoints, except that other
     * codes get the generic network text.
     */
    private void deleteNode(final String nodeId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, LineNodeManager.this.getResources().getString(R.string.wait)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/nodes/" + nodeId;
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    HttpUtils.delete(url, null, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // org.json getInt and getString throw when a key is missing, so a
                                // reply lacking code, errorMsg or data falls into the catch and
                                // shows the network error toast.
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // The dialog is closed before the reload; loadCheckpoints("1")
                                    // raises the generation, so rows of any earlier load still in
                                    // flight are dropped, and it shows a fresh progress dialog
                                    // itself.
                                    dismissProgress();
                                    currentPage = 1;
                                    nodeList.clear();
                                    ToastUtils.showShortToast(LineNodeManager.this, "移除成功");
                                    loadCheckpoints("1", "10");
                                    LogUtils.logDebug("移除点位成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, LineNodeManager.this.getResources().getString(R.string.devicePermit)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("移除点位异常 code：" + code);
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("移除点位返回异常：" + e.getMessage());
                                handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wires the buttons, the adapter's four row actions and the refresh layout; it must run after
     * initViews because it uses the views found there.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LineNodeManager.this.finish();
                // The slide-out-right animation is set after finish so the closing screen leaves
                // in that direction.
                LineNodeManager.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LineNodeManager.this, LineNodeManagerAdd.class);
                // Both extras are HashMap and ArrayList instances, so the Serializable casts hold;
                // the add screen gets the line parameters and the rows currently shown.
                i.putExtra("map", (Serializable) params);
                i.putExtra("nodeList", (Serializable) nodeList);
                LineNodeManager.this.startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        });
        // The adapter shares nodeList, so any change to the list shows after notifyDataSetChanged.
        adapter = new CardRecordAdapter(this, nodeList);
        listView.setAdapter(adapter);
        // A plain row tap does nothing; all row actions come through the adapter's listeners
        // below.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // The second action sends order "0" and the third sends "1" for the row's "id"; position
        // indexes nodeList directly, so it must match the adapter's row order.
        adapter.setSecondListener(new CardRecordAdapter.OnSecondActionListener() {
            @Override
            public void onAction(int position) {
                moveNode(nodeList.get(position).get("id").toString(), "0");
            }
        });
        adapter.setThirdListener(new CardRecordAdapter.OnThirdActionListener() {
            @Override
            public void onAction(int position) {
                moveNode(nodeList.get(position).get("id").toString(), "1");
            }
        });
        // Removing also drops the node's unfinished plans on the server, so the user must confirm
        // in a dialog first.
        adapter.setFirstListener(new CardRecordAdapter.OnFirstActionListener() {
            @Override
            public void onAction(int position) {
                showDeleteDialog("　　移除该巡检点的同时会删除该点未结束的计划(如果已存在)，您确定要移除吗？", nodeList.get(position).get("id").toString());
            }
        });
        // Opens a text dialog whose value is sent as the node's interval in minutes.
        adapter.setFourthListener(new CardRecordAdapter.OnFourthActionListener() {
            @Override
            public void onAction(int position) {
                showIntervalDialog("间隔时长(分)", nodeList.get(position).get("id").toString());
            }
        });
        // Pull-to-refresh and load-more are switched off here; the listeners below stay registered
        // all the same.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);
        refreshLayout.setOnRefreshListener(new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                // A refresh resets to page 1 and clears the rows before loading, so the new page
                // replaces rather than extends the list.
                currentPage = 1;
                nodeList.clear();
                loadCheckpoints("" + currentPage, "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: currentPage 1 and totalPages 3 request page "2", whose rows are
                // appended; when currentPage has reached totalPages the load-more ends at once
                // with a "no more" toast.
                if (currentPage < totalPages) {
                    currentPage++;
                    loadCheckpoints("" + currentPage, "10");
                } else {
                    LineNodeManager.this.refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(LineNodeManager.this, R.string.noMore);
                }
            }
        });
    }

    /**
     * Finds the views; the add button stays visible only for a super admin or a user whose
     * authority list contains "214100". INVISIBLE keeps its space in the layout.
     */
    private void initViews() {
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.save);
        listView = findViewById(R.id.list_view);
        refreshLayout = findViewById(R.id.refresh);
        if (Bean.getInstance().isSuperAdmin() || Bean.getInstance().getListAuthority().contains("214100")) {

        } else {
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends a PATCH with the "order" value for one node of this line, then on code 200 resets,
     * clears and reloads page 1 like deleteNode.
     */
    private void moveNode(final String nodeId, final String order) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, LineNodeManager.this.getResources().getString(R.string.wait)).sendToTarget();
                    // Uses the field params for lineId; the local params declared below holds only
                    // the request body.
                    String url = Bean.ServerURL + "/api/v1/lines/" + params.get("lineId").toString() + "/nodes/" + nodeId + "/orderNum";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    Map<String, Object> params = new HashMap<>();
                    params.put("order", order);
                    HttpUtils.patch(url, params, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    dismissProgress();
                                    currentPage = 1;
                                    nodeList.clear();
                                    ToastUtils.showShortToast(LineNodeManager.this, "移动点位成功");
                                    loadCheckpoints("1", "10");
                                    LogUtils.logDebug("移动点位成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, LineNodeManager.this.getResources().getString(R.string.devicePermit)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("移动点位异常 code：" + code);
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("移动点位返回异常：" + e.getMessage());
                                handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("移动点位Exception:" + e.getMessage());
                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends a PATCH with the interval text exactly as typed, then on code 200 resets, clears and
     * reloads page 1 like deleteNode.
     */
    private void setInterval(final String nodeId, final String interval) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, LineNodeManager.this.getResources().getString(R.string.wait)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/lines/" + params.get("lineId").toString() + "/nodes/" + nodeId + "/interval";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    Map<String, Object> params = new HashMap<>();
                    params.put("interval", interval);
                    HttpUtils.patch(url, params, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    dismissProgress();
                                    currentPage = 1;
                                    nodeList.clear();
                                    ToastUtils.showShortToast(LineNodeManager.this, "设置成功");
                                    loadCheckpoints("1", "10");
                                    LogUtils.logDebug("设置间隔时间成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineNodeManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, LineNodeManager.this.getResources().getString(R.string.devicePermit)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置间隔时间异常 code：" + code);
                                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置间隔时间返回异常：" + e.getMessage());
                                handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置间隔时间Exception:" + e.getMessage());
                    handler.obtainMessage(2, LineNodeManager.this.getResources().getString(R.string.networkException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Confirm starts the removal and closes the dialog; cancel only closes it. An outside tap does
     * not close it.
     */
    private void showDeleteDialog(final String contentText, final String nodeId) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_cancel_callofservice);
        TextView content = dialog.findViewById(R.id.dialog_content);
        Button confirm = dialog.findViewById(R.id.confirm_cancel_service);
        Button cancel = dialog.findViewById(R.id.exit_cancel_dailog);
        // The long warning text is left-aligned and vertically centred in the dialog.
        content.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        content.setText(contentText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNode(nodeId);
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

    /**
     * Only emptiness is checked: on empty input a toast appears and the dialog stays open; any
     * other text is passed to setInterval unchanged.
     */
    private void showIntervalDialog(final String titleText, final String nodeId) {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        dialog.setContentView(R.layout.dialog_node_manager);
        TextView title = dialog.findViewById(R.id.node_menu);
        final EditText content = dialog.findViewById(R.id.dialog_content);
        Button confirm = dialog.findViewById(R.id.btn_confirm_node);
        Button cancel = dialog.findViewById(R.id.btn_cancel_node);
        title.setText(titleText);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (content.length() > 0) {
                    setInterval(nodeId, content.getText().toString());
                    dialog.dismiss();
                } else {
                    ToastUtils.showShortToast(LineNodeManager.this, "输入不能为空");
                }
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

    /**
     * Shows a spinner dialog (style 0) with the given text; the key listener returns false,
     * leaving every key, back included, to the dialog's default handling.
     */
    private void showProgress(String message) {
        // Any earlier dialog is closed before a new one overwrites the field.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(0);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so every branch below may touch views. The four codes are checked independently.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                LineNodeManager.this.showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                LineNodeManager.this.dismissProgress();
                ToastUtils.showShortToast(LineNodeManager.this, (String) msg.obj);
                // Both finish calls run, so whichever of refresh or load-more is pending is ended
                // as failed.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                // The progress dialog is closed even when the rows are dropped, because the newer
                // load shows its own.
                LineNodeManager.this.dismissProgress();
                // Rows of a page-1 load that a newer one has replaced are dropped.
                if (msg.arg1 == loadGeneration) {
                    nodeList.addAll((List<Map<String, Object>>) msg.obj);
                }
                // The adapter is notified even when rows were dropped, since the caller may
                // already have cleared the list.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 402) {
                LineNodeManager.this.dismissProgress();
                ToastUtils.showShortToast(LineNodeManager.this, (String) msg.obj);
                // finishAffinity closes this activity and those below it in the task before the
                // login screen opens.
                finishAffinity();
                Intent i = new Intent(LineNodeManager.this, LoginActivity.class);
                LineNodeManager.this.startActivity(i);
            }

        }
    };

    /**
     * params must be set before onResume's first load, and initViews must run before
     * bindListeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_node_main_layout);
        DeviceHelper.setStatusBarTransparent(this);
        // If the extra is absent, params becomes null and every line request fails in its worker,
        // showing the network error toast.
        params = (Map<String, Object>) getIntent().getSerializableExtra("map");
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are removed so no dialog or toast is started after destruction, and any
        // open progress dialog is closed.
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
        // Runs after onCreate and every time the screen returns, for example from the add screen;
        // clearing first keeps the reloaded page from doubling the rows.
        currentPage = 1;
        nodeList.clear();
        loadCheckpoints("1", "10");
        super.onResume();
    }
}
