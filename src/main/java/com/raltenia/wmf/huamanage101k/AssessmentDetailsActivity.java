/*
 * Shows a paged list of inspection check records fetched with the query map from the launching
 * intent, and lets the user export them to an Excel file or cancel an overdue record. Each network
 * call runs on its own thread and reports back through the handler by message code: 1 shows a
 * progress dialog, 2 shows an error and ends any refresh, 3 delivers one page of rows, and 402
 * sends the user to login. Pull-to-refresh and load-more drive loadRecords through the shared
 * pageNum and totalPages fields. records is the same list the adapter draws.
 */
package com.raltenia.wmf.huamanage101k;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.raltenia.wmf.adapter.InspectionRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.SnackbarUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentDetailsActivity extends BaseActivity {

    private TextView backButton;
    private TextView exportButton;
    private ListView listView;
    private RefreshLayout refreshLayout;

    /**
     * Created in bindListeners over records. It must exist before the first message 3 arrives,
     * because that message calls notifyDataSetChanged on it.
     */
    private InspectionRecordAdapter adapter;
    private Bean bean = Bean.getInstance();
    private ProgressDialog progressDialog;
    /**
     * The adapter holds this same list, so every change here must be followed by
     * adapter.notifyDataSetChanged before it shows on screen.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    /**
     * Last page that loaded successfully. It changes only in message 3 or on a reset to 1, so a
     * failed load-more asks for the same next page again.
     */
    private int pageNum = 1;
    /**
     * Taken from totalPage in the latest successful response. Because it starts at 1, a load-more
     * before any response only reports that all data is loaded.
     */
    private int totalPages = 1;
    /**
     * Filter map read from the intent extra named Map and reused for every page load and for
     * export.
     */
    private Map<String, Object> queryParams;

    //需要申请的权限
    private String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Created during activity construction on the main thread, so it handles messages there and
     * worker threads post to it instead of touching views. msg.obj is a String for codes 1, 2 and
     * 402 and a row list for code 3.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            // Failure path: finishing both load-more and refresh with false ends whichever gesture
            // started the request in a failed state.
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(AssessmentDetailsActivity.this, (String) msg.obj);

                //刷新结束
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            //刷新UI
            if (msg.what == 3) {
                dismissProgress();
                // Rows of page 1 replace the list; later pages are appended.
                if (msg.arg1 == 1) {
                    records.clear();
                }
                // arg1 carries the page number of the request, so pageNum only advances once that
                // page's rows have arrived.
                pageNum = msg.arg1;
                records.addAll((List<Map<String, Object>>) msg.obj);
                adapter.notifyDataSetChanged();

                //刷新结束
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);

            }
            // The session was taken by another login: finishAffinity closes this task's activities
            // before the login screen is started.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(AssessmentDetailsActivity.this, (String) msg.obj);
                finishAffinity();
                Intent mainIntent = new Intent(AssessmentDetailsActivity.this, LoginActivity.class);
                startActivity(mainIntent);
            }
        }
    };

    /**
     * 导出Excel
     *
     * @param params 导出的参数
     */
    private void exportExcel(final Map<String, Object> params) {
        // Posts message 1, then asks HttpUtils to POST the params and save the reply as
        // planCheck.xlsx in the export folder under external storage. Every export uses that same
        // file name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在导出，请稍等").sendToTarget();

                    String URL = Bean.ServerURL + "/api/v1/planChecks/excel";

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.postFile(URL, headers, params, new HttpCallback.FileCallback(Environment.getExternalStorageDirectory() + "/5IXUN/", "planCheck.xlsx") {

                        @Override
                        public void onSuccess(File file) {
                            //下载文件成功
                            LogUtils.logInfo("下载文件成功:" + file.getPath());
                            // On success the progress dialog is closed, a toast is shown and the
                            // saved file is handed to openFile for viewing.
                            dismissProgress();
                            ToastUtils.showShortToast(AssessmentDetailsActivity.this, "导出完成");

                            openFile(file, AssessmentDetailsActivity.this);
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {
                            // A download failure becomes message 2, so the handler closes the
                            // progress dialog and shows the fixed server-error text.
                            handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();

                            LogUtils.logInfo("下载文件Failure:" + e.getMessage());
                            //下载文件失败
                        }

                        @Override
                        public void onProgress(float progress, long total) {
                            // Progress is only logged; the spinner dialog shows no percentage.
                            LogUtils.logInfo("下载文件进度:" + progress + " " + total);
                        }
                    });
                } catch (Exception e) {
                    // Catches anything thrown before the request is handed to HttpUtils and
                    // reports it the same way as a failed download.
                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();

                    LogUtils.logInfo("下载文件Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取巡检考核记录
     */
    private void loadRecords(final Map<String, Object> params, final String pageNum, final String pageSize) {
        // Fetches one page. pageNum and pageSize go into params as strings, a GET is sent with the
        // token header, and each row becomes a map with id, state, device, node, line, startTime
        // and endTime for the adapter. A null params map throws at put and ends in message 2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.str_Getting_data)).sendToTarget();

                    String URL = Bean.ServerURL + "/api/v1/planCheck";

                    // These puts change the caller's map itself, so queryParams keeps the last
                    // requested page and size, and a later export sends those keys too.
                    params.put("pageNum", pageNum);
                    params.put("pageSize", pageSize);

                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(URL, params, headers, new HttpCallback.StringCallback() {

                        @Override
                        public void onSuccess(String data) {
                            LogUtils.logDebug("返回：" + data);

                            try {
                                JSONObject jsonObject = new JSONObject(data);

                                // Expected reply: code, errorMsg and data, where data is a JSON
                                // string holding total, totalPage and rows. If any of these keys
                                // is missing the getter throws and the catch below sends message
                                // 2.
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String dada = jsonObject.getString("data");
                                if (code == 200) {
                                    //成功
                                    JSONObject jsonObject1 = new JSONObject(dada);
                                    int total = jsonObject1.getInt("total");
                                    // totalPages is written before message 3 is sent, so the next
                                    // load-more check already sees the new page count.
                                    totalPages = jsonObject1.getInt("totalPage");
                                    String rows = jsonObject1.getString("rows");

                                    JSONArray jsonArray = new JSONArray(rows);
                                    final List<Map<String, Object>> pageRows = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject arr = jsonArray.getJSONObject(i);
                                        long id = arr.getLong("id");
                                        long startTime = arr.getLong("startTime");
                                        long endTime = arr.getLong("endTime");
                                        // Nullable text fields become empty strings. id,
                                        // startTime, endTime and arriveType are read with getLong
                                        // or getInt, which throw if a key is missing and so fail
                                        // the whole page.
                                        String arriveTime = arr.isNull("arriveTime") ? "" : arr.getString("arriveTime");
                                        String lineName = arr.isNull("lineName") ? "" : arr.getString("lineName");
                                        String patrolmanName = arr.isNull("patrolmanName") ? "" : arr.getString("patrolmanName");
                                        String checkpointName = arr.isNull("checkpointName") ? "" : arr.getString("checkpointName");
                                        String checkpointCard = arr.isNull("checkpointCard") ? "" : arr.getString("checkpointCard");
                                        int arriveType = arr.getInt("arriveType");

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", "" + id);

                                        // For arriveType -1 the state comes from the current time
                                        // against the window. With startTime 09:00 and endTime
                                        // 10:00, now 08:59 gives Not started, 09:30 gives Working
                                        // and 10:01 gives Overdue.
                                        if (arriveType == -1) {
                                            long nowTime = DateUtils.currentTimeMillis();
                                            if (nowTime < startTime) {
                                                map.put("state", getResources().getString(R.string.str_Not_started));
                                            }
                                            // Both ends of the window count as Working, so now
                                            // equal to endTime is not yet Overdue.
                                            if ((DateUtils.currentTimeMillis() >= startTime) && (DateUtils.currentTimeMillis() <= endTime)) {
                                                map.put("state", getResources().getString(R.string.str_Working));
                                            }
                                            if (DateUtils.currentTimeMillis() > endTime) {
                                                map.put("state", getResources().getString(R.string.str_Overdue));
                                            }
                                        } else {
                                            // Codes 0, 1, 2 and 4 map to fixed states. Any other
                                            // value leaves the row without a state key, so a long
                                            // press never treats it as Overdue.
                                            if (arriveType == 0) {
                                                map.put("state", getResources().getString(R.string.str_Normal));
                                            } else if (arriveType == 1) {
                                                map.put("state", getResources().getString(R.string.str_Absenteeism));
                                            } else if (arriveType == 2) {
                                                map.put("state", getResources().getString(R.string.str_Except));
                                            } else if (arriveType == 4) {
                                                map.put("state", getResources().getString(R.string.str_Missed));
                                            }
                                        }

                                        // isNull above already turns a JSON null into an empty
                                        // string; this also blanks a name that arrives as the
                                        // literal text null.
                                        if ("null".equals(patrolmanName)) {
                                            map.put("device", "");
                                        } else {
                                            map.put("device", patrolmanName);
                                        }

                                        map.put("node", checkpointName);
                                        map.put("line", lineName);
                                        // Times are epoch milliseconds, formatted to the minute
                                        // for display.
                                        map.put("startTime", DateUtils.formatTime(startTime, "yyyy-MM-dd HH:mm"));
                                        map.put("endTime", DateUtils.formatTime(endTime, "yyyy-MM-dd HH:mm"));
                                        // Rows are collected here and handed to message 3, which
                                        // adds them and tells the adapter.
                                        pageRows.add(map);
                                    }

                                    // The page string is parsed back to an int so the handler can
                                    // tell whether to replace the list (page 1) or append to it.
                                    handler.obtainMessage(3, Integer.parseInt(pageNum), 0, pageRows).sendToTarget();
                                } else if (code == 401) {
                                    // Code 401 shows the error and starts a token refresh; this
                                    // request is not sent again.
                                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AssessmentDetailsActivity.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("获取考核记录异常 code：" + code);
                                    // Code 402 is forwarded as the handler code of the same
                                    // number, which forces a new login.
                                    handler.obtainMessage(402, getResources().getString(R.string.str_other_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取考核记录异常 code：" + code);
                                    // Other codes show the server's own errorMsg, unlike the fixed
                                    // text used on the other failure paths.
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取考核记录返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // A transport failure goes through message 2, just like an unreadable
                            // reply.
                            handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                        }
                    });

                } catch (Exception e) {
                    LogUtils.logInfo("获取考核记录Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 撤销考核记录
     */
    private void cancelRecord(final String recordId, final String cause) {
        // Sends a JSON body in which ids is an array holding the one record id as a number and
        // reason is the user's text. Long.valueOf throws for a non-numeric id, and the outer catch
        // turns that into message 2.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.str_Getting_data)).sendToTarget();

                    String URL = Bean.ServerURL + "/api/v1/planChecks/cancel";

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    JSONObject jsonObject = new JSONObject();
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.put(Long.valueOf(recordId));

                    jsonObject.put("ids", jsonArray);
                    jsonObject.put("reason", cause);

                    LogUtils.logDebug(jsonObject.toString());

                    HttpUtils.postJson(URL, jsonObject.toString(), headers, new HttpCallback.StringCallback() {

                        @Override
                        public void onSuccess(String data) {
                            LogUtils.logDebug("返回：" + data);

                            try {
                                JSONObject jsonObject = new JSONObject(data);

                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String dada = jsonObject.getString("data");
                                // On success the progress dialog is closed here directly, then
                                // page 1 is reloaded with the same queryParams so the list is
                                // rebuilt from the server.
                                if (code == 200) {
                                    //成功
                                    LogUtils.logDebug("撤销完成");
                                    dismissProgress();
                                    ToastUtils.showShortToast(AssessmentDetailsActivity.this, "撤销完成");
                                    // pageNum and records are reset before the reload, so message
                                    // 3 starts from an empty list.
                                    pageNum = 1;
                                    records.clear();
                                    loadRecords(queryParams, "" + pageNum, "10");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AssessmentDetailsActivity.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("撤销异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.str_other_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("撤销异常 code：" + code);
                                    // Unlike loadRecords, other codes show the fixed server-error
                                    // text and not errorMsg.
                                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("撤销返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                            LogUtils.logDebug("撤销异常：" + e.getMessage());
                        }
                    });

                } catch (Exception e) {
                    LogUtils.logInfo("撤销Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.str_Server_returned_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 隐藏
     */
    private void dismissProgress() {
        // The reference is cleared after cancel, so a second call does nothing and the next
        // showProgressDialog builds a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Runs only after WRITE_EXTERNAL_STORAGE is granted. On Android 11 (R) and above the export
     * also needs all-files access. Without it a dialog leads to settings; with it the export
     * folder is created if missing and the confirm dialog opens.
     */
    private void requestStorageAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //判读版本是否在R以上
            if (!Environment.isExternalStorageManager()) {
                //没有文件访问权限，提示用户去设置中开启
                final AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("请开启文件访问权限，否则无法正常使用本应用！")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Tries the per-app all-files settings page first, then the
                                // general all-files list, then the app details page, each one only
                                // when the previous screen cannot be found.
                                try {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    try {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e1) {
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        startActivity(intent);
                                        Toast.makeText(AssessmentDetailsActivity.this, "请在权限设置中开启文件访问权限", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                        .create();
                dialog.show();
            } else {
                //创建文件夹
                File file = new File(android.os.Environment.getExternalStorageDirectory() + "/5IXUN/");
                if (!file.exists()) {
                    // The export download writes into this folder.
                    file.mkdir();
                    LogUtils.logDebug("/5IXUN/创建成功");
                }

                LogUtils.logDebug("Android 11以上，当前已有权限");
                String message = "您确定要导出吗？";
                showExportDialog(message);
            }
        } else {
            //Android 11以下，直接确认导出
            String message = "您确定要导出吗？";
            // Below Android 11 the runtime permission checked by the caller is enough, so the
            // confirm dialog opens directly.
            showExportDialog(message);
        }
    }

    /**
     * Wires the views that findViews looked up, so it must run after findViews. It also creates
     * the adapter, which must exist before any message 3 arrives.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);

            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //检测是否有读写文件的权限
                int resultStorage = ContextCompat.checkSelfPermission(AssessmentDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // With the permission, the flow continues in requestStorageAccess. Without it, a
                // rationale snackbar and a toast are shown and request code 100 is sent, which
                // onRequestPermissionsResult handles.
                if (resultStorage == PackageManager.PERMISSION_GRANTED) {
                    //当前有权限了
                    requestStorageAccess();
                } else {
                    //没有权限，说明为何需要此权限并申请
                    SnackbarUtils.show(AssessmentDetailsActivity.this, view, "请允许《我爱巡》使用您的存储权限", "该权限用于数据导出，拒绝也不影响APP其他功能的正常使用，为了更好的体验此功能，请您授予此权限。");
                    ToastUtils.showShortToast(AssessmentDetailsActivity.this, "权限被拒绝，请先获取权限");
                    ActivityCompat.requestPermissions(AssessmentDetailsActivity.this, storagePermissions, 100);
                }
            }
        });

        adapter = new InspectionRecordAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String state = getResources().getString(R.string.str_Overdue);
                // Only rows whose state text equals the Overdue string can be cancelled. Both
                // sides come from the same string resource, so the match holds in any language.
                if (state.equals(records.get(i).get("state"))) {
                    // Super admins always get the cancel dialog. Other users need the authority
                    // code 390100 in their list; without it the long press does nothing.
                    if (bean.isSuperAdmin()) {
                        showCancelDialog(records.get(i).get("id").toString());
                    } else {
                        if (bean.getListAuthority().contains("390100")) {
                            showCancelDialog(records.get(i).get("id").toString());
                        }
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                // The page counter is reset and the list cleared before the request goes out.
                // Message 3 then puts page 1 into an empty list.
                pageNum = 1;
                records.clear();
                adapter.notifyDataSetChanged();
                loadRecords(queryParams, "" + pageNum, "10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: after page 2 of 3 has loaded, pageNum is 2 and page 3 is requested.
                // Once page 3 arrives pageNum equals totalPages, and the next pull only finishes
                // the footer and shows the loaded-all toast.
                if (pageNum < totalPages) {
                    loadRecords(queryParams, "" + (pageNum + 1), "10");
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToastRes(AssessmentDetailsActivity.this, R.string.str_Data_load_completed);
                }
            }
        });
    }

    private void findViews() {
        backButton = findViewById(R.id.assessment_details_back);
        exportButton = findViewById(R.id.assessment_details_export);
        listView = findViewById(R.id.assessment_details_list);
        // Cast to the library's RefreshLayout interface, which is what the listeners in
        // bindListeners use.
        refreshLayout = (RefreshLayout) findViewById(R.id.assessment_details_refresh);
    }

    /**
     * Shows the text passed in. Only OK starts exportExcel with queryParams, and touching outside
     * does not close the dialog.
     */
    private void showExportDialog(String cause) {
        final Dialog dialog = new Dialog(this, R.style.dialog);
        //给Dialog设置内容，一般是自定义的view
        dialog.setContentView(R.layout.dialog_log_account);

        Button ok = dialog.findViewById(R.id.dialog_ok);
        Button cancel = dialog.findViewById(R.id.dialog_cancel);
        TextView content = dialog.findViewById(R.id.dialog_content);
        content.setText(cause);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The export runs on its own thread, so closing the dialog right after is not
                // delayed.
                exportExcel(queryParams);

                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //点击Dialog以外的地方不关闭Dialog
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showProgressDialog(String message) {
        // Builds a new spinner dialog on each call and keeps it in progressDialog so
        // dismissProgress can close it later.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Both branches return false, so no key is consumed and Back keeps the dialog's
                // default handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return false;
                } else {
                    return false;
                }
            }
        });
        progressDialog.show();
    }

    private void showCancelDialog(final String recordId) {
        // Asks for a reason for the given record id. OK with empty text shows a toast and keeps
        // the dialog open; otherwise cancelRecord runs and the dialog closes.
        final Dialog dialog = new Dialog(this, R.style.dialog);
        //给Dialog设置内容，一般是自定义的view
        dialog.setContentView(R.layout.dialog_call_calculation);

        final EditText editText = dialog.findViewById(R.id.dialog_content);
        Button ok = dialog.findViewById(R.id.dialog_ok);
        Button cancel = dialog.findViewById(R.id.dialog_cancel);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editText.length() > 0) {
                    cancelRecord(recordId, editText.getText().toString());

                    dialog.dismiss();
                } else {
                    ToastUtils.showShortToast(AssessmentDetailsActivity.this, "请输入撤销的原因");
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        //点击Dialog以外的地方不关闭Dialog
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 根据文件后缀名获得对应的MIME类型。
     *
     * @param file
     */
    public String getMimeType(File file) {
        String type = "";
        // The extension is the lower-cased text after the last dot, so planCheck.xlsx gives xlsx.
        // A name without a dot gives the whole name, because lastIndexOf returns -1 and the start
        // becomes 0.
        String fName = file.getName();

        /* 获取文件的后缀名*/
        String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();

        /* 在MIME和文件类型的匹配表中找到对应的MIME类型。*/
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        // MimeTypeMap returns null for an extension it does not know, so the result can be null
        // rather than the initial empty string.
        return type;
    }

    /**
     * 调用系统接口打开文件
     *
     * @param file
     * @param cxt
     */
    public void openFile(File file, Context cxt) {
        Intent intent = new Intent();
        // FLAG_ACTIVITY_NEW_TASK lets the viewer be started from any Context passed in, not only
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // 设置intent的Action属性,MIME设置
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= 24) {
            Uri fileUri = FileProvider.getUriForFile(cxt, cxt.getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, cxt.getContentResolver().getType(fileUri));
        } else {
            // Older versions pass the plain file URI with a type looked up from the extension.
            intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
        }
        // 跳转
        try {
            // If no app can open the file, the toast at least tells the user where it was saved.
            cxt.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast(this, "文件已保存在：" + file.getAbsolutePath());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: views are found, then listeners and the adapter are set up, then the
        // first page is requested with the intent's map.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_details);

        DeviceHelper.setStatusBarTransparent(this);
        findViews();

        bindListeners();

        Intent intent = getIntent();
        // The extra named Map is cast unchecked. If it is missing, queryParams is null and the
        // first load ends in message 2.
        queryParams = (Map<String, Object>) intent.getSerializableExtra("Map");
        loadRecords(queryParams, "1", "10");
    }

    @Override
    protected void onDestroy() {
        // Drops messages already queued so they are not handled after this point, then closes the
        // progress dialog before the window goes away.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles request code 100 from the export button; any denied entry sets passIndex to 1.
        // When every entry is granted, the export folder is created and the user is asked to tap
        // export again, since the export is not started here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 系统调用Activity的requestPermissions方法后的回调，判断用户是否同意授权，在这里可以做相应的处理
        int passIndex = 0;
        if (100 == requestCode) {
            passIndex = 0;
            // An empty grantResults array leaves passIndex at 0 and takes the granted branch.
            for (int i = 0; i < grantResults.length; i++) {
                LogUtils.logInfo("permissions:" + permissions[i] + " grantResults:" + grantResults[i]);
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    passIndex = 1;
                }
            }
            if (passIndex != 0) {
                ToastUtils.showShortToast(this, "权限被拒绝，请先获取权限");
            } else {
                //创建文件夹
                File file = new File(android.os.Environment.getExternalStorageDirectory() + "/5IXUN/");
                if (!file.exists()) {
                    file.mkdir();
                    LogUtils.logDebug("/5IXUN/创建成功");
                }
                ToastUtils.showShortToast(this, "权限已获取，请重试");
            }

            // The rationale snackbar shown before the request is removed whatever the outcome.
            SnackbarUtils.dismissForActivity(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
