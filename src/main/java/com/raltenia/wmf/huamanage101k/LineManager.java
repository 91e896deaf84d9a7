/*
 * Shows a paged, filterable list of patrol lines fetched from the server, and lets the user delete
 * a line or open screens to add, edit or manage a line's nodes. Each network call runs on a new
 * worker thread and reports back through integer message codes to the main-thread handler, which
 * alone drives the spinner, the refresh layout and redraws of the list. The fields lineList (the
 * adapter's backing list), currentPage, totalPages, loadGeneration and the two filters
 * departmentId and searchKeyword are shared by the loaders, the handler and the UI listeners.
 * onCreate must run initViews before initListeners, and onResume reloads page 1 every time the
 * screen comes to the front.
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
import com.raltenia.wmf.adapter.LinePatrolAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.DeviceDto;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.LineDto;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineManager extends BaseActivity {

    /**
     * These are TextViews used as tappable buttons; they are bound in initViews and wired in
     * initListeners.
     */
    private TextView backButton;
    private TextView addButton;
    private TextView searchButton;

    private ListView listView;
    /**
     * Created in initListeners over lineList, so lineList must stay the same list object and only
     * be cleared or appended to.
     */
    private LinePatrolAdapter adapter;

    /**
     * Uses the fully qualified name for the refresh layout interface; its finishRefresh and
     * finishLoadMore calls end the pull animations after each load.
     */
    private com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout;
    /**
     * Holds at most one spinner; showProgress and dismissProgress replace and null it, so a null
     * value means nothing is showing.
     */
    private ProgressDialog progressDialog;

    /**
     * Each entry is one line as a String-keyed map built in loadLines; the same maps are handed to
     * other screens as Serializable extras.
     */
    private List<Map<String, Object>> lineList = new ArrayList<>();

    private Bean bean = Bean.getInstance();

    /**
     * currentPage only advances when the handler accepts a page; totalPages is overwritten by each
     * successful response. Load-more asks for currentPage + 1 while it is below totalPages: with
     * currentPage 2 and totalPages 3 it requests page "3", and at 3 of 3 it stops and shows the
     * no-more-data toast.
     */
    private long currentPage = 1, totalPages = 1;
    /**
     * Bumped by every page-1 load so that replies from an older search or refresh can be
     * recognised and dropped by the handler.
     */
    private int loadGeneration;

    private List<Map<String, Object>> departmentList = new ArrayList<>();
    private TextView departmentText;
    /**
     * Current filters; null means no filter. departmentId is set by the broadcast receiver, and
     * searchKeyword by the search dialog; a pull refresh clears both.
     */
    private String departmentId, searchKeyword;

    /**
     * Requests one page of lines and posts code 3 with the parsed rows, or code 2 or 402 on
     * failure. page must be a decimal string because it is parsed back with Integer.parseInt for
     * the reply. Null areaId or keywords leave that query parameter out entirely.
     */
    private void loadLines(final String page, final String pageSize, final String areaId, final String keywords) {
        // Only a new first page starts a new generation; load-more pages reuse the current one. If
        // a page-1 load takes generation 5 and the user refreshes before its page 2 answers, the
        // refresh makes it 6 and page 2's rows, tagged 5, are ignored.
        if ("1".equals(page)) loadGeneration++;
        // Captured before the thread starts so the reply carries the generation that was current
        // when it was asked for.
        final int gen = loadGeneration;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posts code 1 first so the spinner is visible while the request runs; the
                    // string is read on the worker thread.
                    handler.obtainMessage(1, getResources().getString(R.string.loading_progress)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/lines";
                    Map<String, Object> params = new HashMap<>();
                    params.put("pageNum", page);
                    params.put("pageSize", pageSize);
                    if (areaId != null)
                        params.put("areaId", areaId);
                    if (keywords != null)
                        params.put("search", keywords);

                    LogUtils.logInfo("当前页码：" + page);
                    Map<String, String> headers = new HashMap<>();
                    // The token from the shared Bean singleton is sent as the Authorization header
                    // value with no prefix added.
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);

                            ObjectMapper objectMapper = new ObjectMapper();
                            // Without this, any field the server adds beyond those LineDto,
                            // PageBean or JsonResult declare would throw and send the user the
                            // generic server error.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<PageBean<LineDto>> rs = objectMapper.readValue(response, new TypeReference<JsonResult<PageBean<LineDto>>>() {
                                });
                                // Codes are read from the JSON body, not the HTTP status: 200 is
                                // data, 401 shows an error and asks DeviceHelper to refresh the
                                // token, and 402 sends code 402, which returns to login.
                                if (rs.getCode() == 200) {
                                    // Written from the callback thread before the handler sees the
                                    // rows, so load-more checks use the latest total.
                                    totalPages = rs.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < rs.getData().getRows().size(); i++) {
                                        String device_code = "", devices = "";
                                        List<Map<String, Object>> listDevice = new ArrayList<>();
                                        List<DeviceDto> deviceDtos = rs.getData().getRows().get(i).getDevices();
                                        for (int j = 0; j < deviceDtos.size(); j++) {
                                            // Each name is prepended, so the joined text lists
                                            // devices in reverse order. With devices A then B,
                                            // devices becomes "A," then "B,A," and after the
                                            // trailing comma is removed "B,A".
                                            devices = deviceDtos.get(j).getName() + "," + devices;
                                            // Same reverse join with codes in parentheses: devices
                                            // A with code a1 and B with code b1 give "B (b1),A
                                            // (a1)" once the final comma is cut.
                                            device_code = deviceDtos.get(j).getName() + " (" + deviceDtos.get(j).getCode() + ")," + device_code;
                                            Map<String, Object> map = new HashMap<>();
                                            // Only the device id is kept in each entry of the
                                            // deviceId list.
                                            map.put("id", deviceDtos.get(j).getId());

                                            listDevice.add(map);
                                        }

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", rs.getData().getRows().get(i).getId());
                                        // The row id is stored twice; the delete action reads it
                                        // back through the "lineId" key.
                                        map.put("lineId", rs.getData().getRows().get(i).getId());
                                        map.put("line", rs.getData().getRows().get(i).getName());
                                        map.put("remark", rs.getData().getRows().get(i).getRemark());
                                        // The line's area is stored under department keys.
                                        map.put("departmentId", rs.getData().getRows().get(i).getAreaId());
                                        map.put("department", rs.getData().getRows().get(i).getAreaName());
                                        map.put("deviceId", listDevice);
                                        map.put("checkpointCount", rs.getData().getRows().get(i).getCheckpointCount());
                                        // strip the trailing comma
                                        if (devices.length() > 0) {
                                            map.put("device", devices.substring(0, devices.length() - 1));
                                        } else {
                                            map.put("device", "");
                                        }

                                        if (device_code.length() > 0) {
                                            map.put("devices_code", device_code.substring(0, device_code.length() - 1));
                                        } else {
                                            map.put("devices_code", "");
                                        }

                                        rows.add(map);
                                    }

                                    // arg1 carries the generation and arg2 the page number, which
                                    // becomes currentPage if the handler accepts the rows.
                                    handler.obtainMessage(3, gen, Integer.parseInt(page), rows).sendToTarget();
                                } else if (rs.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineManager.this);
                                } else if (rs.getCode() == 402) {
                                    // The message text comes from token_417, but the code sent is
                                    // 402.
                                    handler.obtainMessage(402, getResources().getString(R.string.token_417)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取线路异常 code：" + rs.getCode());
                                    // Unlike the other error branches, the server's own errorMsg
                                    // is shown.
                                    handler.obtainMessage(2, rs.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取线路返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();

                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    LogUtils.logInfo("获取线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();

                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Fetches the area list, rebuilds departmentList from it and posts code 4, which opens the
     * picker screen with that list. The picker's choice comes back through departmentReceiver, not
     * through this method.
     */
    private void loadDepartments() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading_progress)).sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    // No query parameters are sent; the areas endpoint is called with only the
                    // auth header.
                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);

                            try {
                                // Parsed with org.json instead of Jackson; getInt and getString
                                // throw if code, errorMsg or data is missing, which lands in the
                                // catch below.
                                JSONObject jsonObject = new JSONObject(response);
                                int statusCode = jsonObject.getInt("code");
                                String msg = jsonObject.getString("errorMsg");
                                String rowsString = jsonObject.getString("data");

                                if (statusCode == 200) {
                                    // Cleared only on a 200 reply, so a failed request leaves the
                                    // previous list intact.
                                    departmentList.clear();
                                    JSONArray rowsArray = new JSONArray(rowsString);
                                    for (int i = 0; i < rowsArray.length(); i++) {
                                        JSONObject jsonObjRow = rowsArray.getJSONObject(i);
                                        String id = jsonObjRow.getString("id");
                                        // A null or absent parentId is stored as "0".
                                        String pid = "0";
                                        if (!jsonObjRow.isNull("parentId")) {
                                            pid = jsonObjRow.getString("parentId");
                                        }
                                        String name = jsonObjRow.getString("name");

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", pid);
                                        map.put("name", name);
                                        departmentList.add(map);
                                    }

                                    handler.sendEmptyMessage(4);
                                    LogUtils.logDebug("获取部门成功");

                                } else if (statusCode == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineManager.this);
                                } else if (statusCode == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.token_417)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + statusCode);
                                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();

                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Safe to call when nothing is showing; it also nulls the field so the next showProgress
     * starts fresh.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Deletes one line by id, then on success reloads the first page with the current filters.
     * lineId is placed straight into the URL path.
     */
    private void deleteLine(final String lineId) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading_progress)).sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/lines/" + lineId;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.delete(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();

                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int statusCode = jsonObject.getInt("code");
                                String msg = jsonObject.getString("errorMsg");
                                String rowsString = jsonObject.getString("data");

                                if (statusCode == 200) {
                                    // Closes the spinner here because the success path sends no
                                    // handler message; the reload that follows posts its own code
                                    // 1.
                                    dismissProgress();
                                    // Resets paging before the reload so the list restarts from
                                    // page 1, and the new page-1 call also starts a new
                                    // generation.
                                    currentPage = 1;
                                    lineList.clear();
                                    ToastUtils.showShortToast(LineManager.this, "删除成功");
                                    loadLines("1", "10", departmentId, searchKeyword);
                                    LogUtils.logDebug("删除线路成功");
                                } else if (statusCode == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                                    DeviceHelper.refreshToken(LineManager.this);
                                } else if (statusCode == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.token_417)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除线路异常 code：" + statusCode);
                                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("删除线路返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();

                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.ServerException)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Message codes: 1 shows the spinner with msg.obj as its text. 2 closes it and toasts msg.obj
     * as an error. 3 closes it, adds the rows in msg.obj unless a newer page-1 load has started,
     * and redraws the list. 4 opens the department picker. 402 ends every
     * screen of the task and returns to login. msg.obj must be a String for 1, 2 and 402. The
     * handler is created with the activity, so these run on the main thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Checks msg.what with separate if blocks rather than else-if; each block matches one
        // distinct code, so only one runs per message.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }

            if (msg.what == 2) {
                dismissProgress();

                ToastUtils.showShortToast(LineManager.this, (String) msg.obj);
                // Both finish calls are made because the failing load may have come from either a
                // pull refresh or a load-more, and passing false marks the gesture as failed.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // Rows from a superseded generation are dropped without changing currentPage, so
                // stale pages never mix into a newer search.
                if (msg.arg1 == loadGeneration) {
                    lineList.addAll((List<Map<String, Object>>) msg.obj);
                    currentPage = msg.arg2;
                }

                // Redraws even when rows were dropped, since the caller may have already cleared
                // lineList when it started the newer load.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if (msg.what == 4) {
                dismissProgress();
                Intent intent = new Intent(LineManager.this, DepartmentActivity.class);
                intent.putExtra("activity", "LineManager");
                // The list is cast to Serializable, which works because ArrayList of HashMap
                // entries with String values is serializable.
                intent.putExtra("listDepartment", (Serializable) departmentList);
                startActivity(intent);
                LineManager.this.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(LineManager.this, (String) msg.obj);
                // finishAffinity closes this screen and the others below it in the task before the
                // login screen opens, so Back does not return here.
                finishAffinity();
                Intent intent = new Intent(LineManager.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Wires every button, the adapter's three row actions and the refresh layout; it uses the
     * views bound in initViews, so it must run after it.
     */
    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                LineManager.this.overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LineManager.this, LineManagerAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        // The adapter is built over the live lineList, so appends and clears show up after
        // notifyDataSetChanged.
        adapter = new LinePatrolAdapter(this, lineList);
        listView.setAdapter(adapter);
        // Tapping a row does nothing; the row actions are reached through the adapter's listeners
        // below.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // The second action opens the edit screen with the row's whole map; position indexes
        // lineList directly, so it assumes the list has not changed since the row was drawn.
        adapter.setSecondListener(new LinePatrolAdapter.OnSecondActionListener() {
            @Override
            public void onAction(int position) {
                Intent intent = new Intent(LineManager.this, LineManagerAdd.class);
                intent.putExtra("type", "modify");
                intent.putExtra("map", (Serializable) lineList.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        adapter.setFirstListener(new LinePatrolAdapter.OnFirstActionListener() {
            @Override
            public void onAction(int position) {
                // The first action asks for confirmation before deleting; the dialog text warns
                // that the line's points, plans and unfinished tasks go with it.
                showDeleteDialog("　　删除线路的同时会删除线路下的点和计划以及未结束的任务(考核数据)，您确定要删除该线路吗？", lineList.get(position).get("lineId").toString());
            }
        });

        // The third action opens the node screen for the chosen line.
        adapter.setThirdListener(new LinePatrolAdapter.OnThirdActionListener() {
            @Override
            public void onAction(int position) {
                Intent intent = new Intent(LineManager.this, LineNodeManager.class);
                intent.putExtra("map", (Serializable) lineList.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });

        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);

        refreshLayout.setOnRefreshListener(new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");

                // A pull refresh drops both filters, so it always shows the unfiltered list from
                // page 1.
                departmentId = null;
                searchKeyword = null;
                currentPage = 1;
                lineList.clear();
                loadLines("1", "10", departmentId, searchKeyword);
            }
        });

        refreshLayout.setOnLoadMoreListener(new com.scwang.smart.refresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(com.scwang.smart.refresh.layout.api.RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");

                // When there is no next page, the footer is finished at once with success, since
                // no request is made.
                if (currentPage < totalPages) {
                    loadLines((currentPage + 1) + "", "10", departmentId, searchKeyword);
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(LineManager.this, R.string.no_more_data);
                }
            }
        });
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.txtAdd);
        searchButton = findViewById(R.id.txtSearch);

        listView = findViewById(R.id.listView);
        refreshLayout = findViewById(R.id.refresh_layout);

        // The add button stays visible for super admins; other users need the listed authority
        // code. It is only made invisible, so it keeps its place in the layout.
        if (!Bean.getInstance().isSuperAdmin()) {
            if (!Bean.getInstance().getListAuthority().contains("211000")) {
                addButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Receives the area chosen in DepartmentActivity. The extra "activity" must be "LineManager"
     * so that picks meant for other screens are ignored.
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // getAction is dereferenced without a null check; the filter only registers the
            // "Department" action.
            if (action.equals("Department")) {
                String toActivity = intent.getStringExtra("activity");
                if ("LineManager".equals(toActivity)) {
                    String strID = intent.getStringExtra("id");
                    String strValue = intent.getStringExtra("value");

                    LogUtils.logDebug("接收部门ID：" + strID + " 部门：" + strValue);
                    // departmentText exists only once the search dialog has been opened; if not,
                    // the pick is ignored and departmentId is left unchanged.
                    if (departmentText != null) {
                        departmentText.setText(strValue);
                        departmentId = strID;
                    }
                }
            }
        }
    };

    private void registerDepartmentReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Department");
        registerReceiver(departmentReceiver, filter);
    }

    /**
     * Shows a confirm dialog that calls deleteLine with the given id only when OK is pressed.
     * Tapping outside does not close it.
     */
    private void showDeleteDialog(String msg, final String lineId) {
        final Dialog dialog = new Dialog(this, R.style.WhiteDialogStyle);
        dialog.setContentView(R.layout.dialog_confirm);
        TextView messageText = dialog.findViewById(R.id.text);
        Button okButton = dialog.findViewById(R.id.ok);
        Button cancelButton = dialog.findViewById(R.id.cancel);

        messageText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        messageText.setText(msg);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteLine(lineId);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Called only from handler code 1.
     */
    private void showProgress(String msg) {
        // Any earlier dialog is closed before a new one replaces the field.
        dismissProgress();
        progressDialog = new ProgressDialog(LineManager.this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false consumes no keys, so Back still reaches the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Opens the search dialog and points departmentText at its area field, so the receiver writes
     * picks into this dialog. Tapping the area field loads the areas and opens the picker.
     */
    private void showSearchDialog() {
        final Dialog dialog = new Dialog(this, R.style.WhiteDialogStyle);
        dialog.setContentView(R.layout.input_search_line);

        EditText editText = dialog.findViewById(R.id.editKeyword);
        departmentText = dialog.findViewById(R.id.department);

        Button okButton = dialog.findViewById(R.id.ok);
        Button cancelButton = dialog.findViewById(R.id.cancel);

        departmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDepartments();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty area field clears any earlier departmentId, so a cleared field means no
                // area filter.
                if (departmentText.getText().length() <= 0)
                    departmentId = null;

                // An empty field still gives an empty string, not null, so the search parameter is
                // sent whenever a search has been run.
                searchKeyword = editText.getText().toString();
                // Resets paging and the list before loading so results from the new filters start
                // from page 1.
                currentPage = 1;
                lineList.clear();
                loadLines("1", "10", departmentId, searchKeyword);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.line_list);

        DeviceHelper.setStatusBarTransparent(LineManager.this);

        initViews();
        initListeners();

        // The receiver is registered once here and unregistered in onDestroy, matching the
        // activity's lifetime.
        registerDepartmentReceiver();
    }

    @Override
    protected void onResume() {
        // onResume runs on first start and again whenever another screen closes, such as the add,
        // edit or picker screens, so the list reloads from page 1 with whatever departmentId and
        // searchKeyword hold at that moment.
        currentPage = 1;
        lineList.clear();
        loadLines("1", "10", departmentId, searchKeyword);

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(departmentReceiver);

        // Removes queued handler messages so none that are still waiting run against views of a
        // destroyed activity; the spinner is then closed so the window is not left open.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
