/*
 * Shows a paged list of checkpoint patrol log records fetched from a server, with pull-to-refresh,
 * load-more, and export of the same filtered records as a spreadsheet file that is then opened.
 * onCreate reads a filter map from the launching Intent and requests page 1. Each request runs on
 * a new thread, and its HTTP callbacks report back through messageHandler using message codes 1
 * (show progress), 2 (error), 3 (a page of rows) and 402 (repeat login). currentPage and
 * totalPages are set by the success callback and decide whether load-more sends another request.
 * Export first checks the storage permission, then all-files access on API 30 and above, and then
 * asks for confirmation before downloading.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.raltenia.wmf.adapter.DeviceLogAdapter2;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.SnackbarUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.FileCallback;
import com.raltenia.wmf.utils.StringCallback;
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

public class PatrolDetailsActivity extends BaseActivity {
    private TextView backButton;
    private TextView exportButton;
    private ListView listView;
    /**
     * Backing list shared with the adapter, which wraps this same instance. Message 3 fills it and
     * the refresh listener clears it, so the adapter must be notified after each change.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    private DeviceLogAdapter2 adapter;
    private RefreshLayout refreshLayout;
    private Bean sessionBean = Bean.getInstance();
    /**
     * Both counters start at 1, so a load-more before any response arrives sees 1 < 1 as false and
     * only shows the no-more-data toast.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Taken from the Intent extra "Map" and reused for every page request and for export.
     * loadRecords writes pageNum and pageSize into this same map, so the map passed to export
     * carries the last paging values.
     */
    private Map<String, Object> filterParams;
    /**
     * Requested with request code 100, which onRequestPermissionsResult matches.
     */
    private String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ProgressDialog progressDialog;

    /**
     * Created on the activity's thread, so every message sent from the worker threads is handled
     * on the main thread, where the dialogs, toasts, list and refresh layout can be touched.
     */
    @SuppressLint("HandlerLeak") private Handler messageHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(PatrolDetailsActivity.this, (String) msg.obj);
                // Both finish calls are made because the same error path serves pull-to-refresh
                // and load-more. Passing false marks whichever spinner is active as failed.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // Rows of page 1 replace the list; later pages are appended.
                if (msg.arg1 == 1) {
                    records.clear();
                }
                records.addAll((List<Map<String, Object>>) msg.obj);
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(PatrolDetailsActivity.this, (String) msg.obj);
                // finishAffinity clears this activity and the ones below it in the task before the
                // login screen starts, so back cannot return to the list.
                PatrolDetailsActivity.this.finishAffinity();
                Intent intent = new Intent(PatrolDetailsActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs the export on a new thread. Message 1 shows the progress dialog, and the download is
     * written under the external storage root as checkpointLog.xlsx, in the same directory the
     * permission paths create.
     */
    private void exportExcel(final Map<String, Object> filterParams) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    messageHandler.obtainMessage(1, "正在导出，请稍等").sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/checkpointLogs/excel";
                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", sessionBean.getToken());
                    HttpUtils.getFile(url, headerMap, filterParams,
                        new FileCallback(Environment.getExternalStorageDirectory() + "/5IXUN/", "checkpointLog.xlsx") {
                            @Override public void onFailure(Call call, Exception e) {
                                messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                                LogUtils.logInfo("下载文件Failure:" + e.getMessage());
                            }

                            @Override public void onProgress(float progress, long total) {
                                LogUtils.logInfo("下载文件进度:" + progress + " " + total);
                            }

                            // Closes the progress dialog and shows the completion toast directly
                            // rather than through messageHandler, then passes the saved file to
                            // openFile.
                            @Override public void onSuccess(File file) {
                                LogUtils.logInfo("下载文件成功:" + file.getPath());
                                dismissProgress();
                                ToastUtils.showShortToast(PatrolDetailsActivity.this, "导出完成");
                                openFile(file, PatrolDetailsActivity.this);
                            }
                        });
                } catch (Exception e) {
                    messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                    LogUtils.logInfo("下载文件Exception:" + e.getMessage());

                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * pageNum and pageSize arrive as strings because they are sent as query values. pageNum is
     * also parsed back to an int to become currentPage and msg.arg1.
     */
    private void loadRecords(final Map<String, Object> filterParams, final String pageNum, final String pageSize) {
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.checking_number)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/checkpointLog";
                    // These writes change the shared filterParams map, so each call overwrites the
                    // paging values left by the previous one.
                    filterParams.put("pageNum", pageNum);
                    filterParams.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> headerMap = new HashMap<>();
                    headerMap.put("Authorization", sessionBean.getToken());
                    HttpUtils.get(url, filterParams, headerMap, new StringCallback() {
                        @Override public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                        }

                        @Override public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject responseObj = new JSONObject(response);
                                int code = responseObj.getInt("code");
                                String errorMsg = responseObj.getString("errorMsg");
                                // "data" is read as a string and parsed again below, so a missing
                                // code, errorMsg or data key throws into the catch and ends as
                                // message 2.
                                String dataStr = responseObj.getString("data");
                                if (code == 200) {
                                    JSONObject rowObj = new JSONObject(dataStr);
                                    rowObj.getInt("total");
                                    // totalPages and currentPage change only when a page arrives
                                    // successfully. For example, with currentPage 2 and totalPages
                                    // 5, load-more asks for page 3; if that fails, currentPage
                                    // stays 2 and the next load-more asks for page 3 again.
                                    totalPages = rowObj.getInt("totalPage");
                                    currentPage = Integer.parseInt(pageNum);

                                    String rows = rowObj.getString("rows");
                                    JSONArray array = new JSONArray(rows);
                                    List<Map<String, Object>> pageRecords = new ArrayList<>();
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        // createTime is split into separate time and date strings.
                                        // Each name field that is JSON null becomes an empty
                                        // string, so the adapter never receives a null for these
                                        // keys.
                                        long createTime = obj.getLong("createTime");
                                        String patrolmanName = obj.isNull("patrolmanName") ? "" : obj.getString("patrolmanName");
                                        String checkpointName = obj.isNull("checkpointName") ? "" : obj.getString("checkpointName");
                                        String deviceName = obj.isNull("deviceName") ? "" : obj.getString("deviceName");
                                        String checkpointCard = obj.isNull("checkpointCard") ? "" : obj.getString("checkpointCard");
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("time", DateUtils.formatTime(createTime, "HH:mm:ss"));
                                        data.put("date", DateUtils.formatTime(createTime, "yyyy-MM-dd"));
                                        data.put("name", patrolmanName);
                                        data.put("device", deviceName);
                                        // The row keys differ from the JSON names: checkpointCard
                                        // is stored as "lineName" and checkpointName as
                                        // "nodeName". The adapter reads these keys.
                                        data.put("lineName", checkpointCard);
                                        data.put("nodeName", checkpointName);
                                        pageRecords.add(data);
                                    }
                                    // Message 3 adds the whole page and notifies the adapter once.
                                    messageHandler.obtainMessage(3, Integer.parseInt(pageNum), 0, pageRecords).sendToTarget();
                                } else if (code == 401) {
                                    // The error is shown and DeviceHelper is asked to refresh the
                                    // token, but the page is not requested again here; the user
                                    // has to refresh or load more to retry.
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(PatrolDetailsActivity.this);
                                } else if (code == 402) {//重复登录
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.login_repeat)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取巡检记录异常 code：" + code);
                                    messageHandler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检记录返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检记录Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.http_requt_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The field is cleared after cancel, so repeated calls, as from the error path and then
     * onDestroy, do nothing the second time.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void checkStorageAccess() {
        // Below API 30 the WRITE_EXTERNAL_STORAGE grant already checked by the caller is enough,
        // so the flow goes straight to confirmation.
        if (Build.VERSION.SDK_INT < 30) {
            showConfirmDialog("您确定要导出吗？");
        } else {
            if (!Environment.isExternalStorageManager()) {
                new AlertDialog.Builder(this).setTitle("提示").setMessage("请开启文件访问权限，否则无法正常使用本应用！")
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            // Settings screens are tried from most to least specific: this app's
                            // all-files access page, then the general all-files list, then this
                            // app's details page with a toast explaining what to enable. Export
                            // does not resume afterwards; the user taps export again.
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
                                Toast.makeText(PatrolDetailsActivity.this, "请在权限设置中开启文件访问权限", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }).create().show();
            } else {
                // 尝试新建目录
                File dirFile = new File(Environment.getExternalStorageDirectory() + "/5IXUN/");
                // mkdir makes a single directory level, which is enough because its parent is the
                // storage root returned by getExternalStorageDirectory.
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                    LogUtils.logDebug("/5IXUN/" + "创建成功");
                }
                LogUtils.logDebug("Android 11以上，当前已有权限");
                showConfirmDialog("您确定要导出吗？");
            }
        }
    }

    /**
     * Must run after bindViews because every listener and the adapter use the view fields set
     * there.
     */
    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                PatrolDetailsActivity.this.finish();
                PatrolDetailsActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // 导出
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // If the permission is missing, an explanation snackbar and a toast are shown and
                // the permission is requested with code 100. The export itself is not started
                // until the user taps again.
                if (ContextCompat.checkSelfPermission(PatrolDetailsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                    checkStorageAccess();
                } else {
                    SnackbarUtils.show(PatrolDetailsActivity.this, v, "请允许《我爱巡》使用您的存储权限", "该权限用于数据导出，拒绝也不影响APP其他功能的正常使用，为了更好的体验此功能，请您授予此权限。");
                    ToastUtils.showShortToast(PatrolDetailsActivity.this, "权限被拒绝，请先获取权限");
                    ActivityCompat.requestPermissions(PatrolDetailsActivity.this, storagePermissions, 100);
                }
            }
        });

        adapter = new DeviceLogAdapter2(this, records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // With auto load-more enabled, scrolling to the bottom triggers onLoadMore without a pull
        // on the footer.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                // The page counter is reset before the request so a later load-more continues from
                // page 1. The list is cleared immediately, and the page-1 reply also replaces it
                // through message 3.
                currentPage = 1;
                records.clear();
                loadRecords(filterParams, currentPage + "", "10");
            }
        });
        //上拉加载更多
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // With currentPage 2 and totalPages 3, this asks for "3". With currentPage 3 and
                // totalPages 3, no request is sent and the footer finishes with the no-more-data
                // toast.
                if (currentPage < totalPages) {
                    loadRecords(filterParams, (currentPage + 1) + "", "10");
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(PatrolDetailsActivity.this, R.string.nomore_data);
                }
            }
        });
    }

    private void bindViews() {
        backButton = (TextView) findViewById(R.id.backButton);
        exportButton = (TextView) findViewById(R.id.exportButton);
        listView = (ListView) findViewById(R.id.listView);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
    }

    /**
     * Builds the custom confirm dialog from dialog_confirm. Only the confirm button starts
     * exportExcel, which uses filterParams as it stands at that moment, and touching outside does
     * not close the dialog.
     */
    private void showConfirmDialog(String tip) {
        final Dialog dialog = new Dialog(this, R.style.timer_dialog);
        dialog.setContentView(R.layout.dialog_confirm);
        final Button confirmButton = (Button) dialog.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button) dialog.findViewById(R.id.cancelButton);
        final TextView tipView = (TextView) dialog.findViewById(R.id.tipView);
        tipView.setText(tip);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exportExcel(filterParams);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * A new dialog is built on each call and replaces the field, which dismissProgress later
     * cancels. The key listener returns false, so key events, including back, get the dialog's
     * default handling.
     */
    private void showProgress(String msg) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);                              // 真正的文本信息
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); // 风格
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * 获取本地文件的MIME类型
     */
    public String getMimeType(File file) {
        // The extension is the text after the last dot, lowercased, so "checkpointLog.xlsx" gives
        // "xlsx". A name with no dot gives lastIndexOf -1, so the whole name is used. An extension
        // MimeTypeMap does not know yields null.
        String suffix = "";
        String fileName = file.getName();
        String prefix = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        suffix = prefix.toLowerCase();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getMimeTypeFromExtension(suffix);
        return type;
    }

    /**
     * 打开本地文件
     */
    public void openFile(File file, Context context) {
        Intent intent = new Intent();
        // NEW_TASK lets the viewer start even when the given context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 a content Uri from FileProvider is used, under the authority package
            // name plus ".provider", and the viewer gets temporary read permission. Older versions
            // use a plain file Uri with the type from getMimeType.
            Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, context.getContentResolver().getType(uri));
        } else {
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, getMimeType(file));
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShortToast(PatrolDetailsActivity.this, "文件已保存在：" + file.getAbsolutePath());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_details);
        DeviceHelper.setStatusBarTransparent(this);

        // bindViews runs before setupListeners because the listeners need the views. filterParams
        // is set before the first load, and the listeners read the field only when an event fires.
        // If the "Map" extra is absent, the map is null and the put inside loadRecords throws into
        // its catch, which reports the request error.
        bindViews();
        setupListeners();
        filterParams = (Map<String, Object>) getIntent().getSerializableExtra("Map");
        loadRecords(filterParams, "1", "10");
    }

    @Override protected void onDestroy() {
        // Removing pending messages keeps queued results from touching the list or dialogs after
        // destroy. dismissProgress then closes any dialog still attached to this window.
        messageHandler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Only request code 100 is handled. A single denied entry sets isDenied. An empty result
     * array, as when the request is interrupted, leaves isDenied false and takes the granted
     * branch.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isDenied = false;
        if (100 == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                LogUtils.logInfo("permissions:" + (permissions[i]) + " grantResults:" + grantResults[i]);
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                }
            }
            if (isDenied) {
                ToastUtils.showShortToast(PatrolDetailsActivity.this, "权限被拒绝，请先获取权限");
            } else {
                // 尝试新建目录
                File dirFile = new File(Environment.getExternalStorageDirectory() + "/5IXUN/");
                if (!dirFile.exists()) {
                    dirFile.mkdir();
                    LogUtils.logDebug("/5IXUN/" + "创建成功");
                }
                // The grant does not restart the export; the toast asks the user to tap export
                // again.
                ToastUtils.showShortToast(PatrolDetailsActivity.this, "权限已获取，请重试");
            }
            //依次点击 不再询问 禁止 被拒绝----------返回的都是 -1  PackageManager.PERMISSION_DENIED
            //同意----------------------------------返回的是 0  PackageManager.PERMISSION_GRANTED
            SnackbarUtils.dismissForActivity(PatrolDetailsActivity.this);
        }
    }

    @Override protected void onResume() {
        super.onResume();
    }
}
