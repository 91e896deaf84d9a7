/*
 * Runs a form screen that either creates a new line record or edits an existing one, chosen by the
 * "type" extra, and sends it to the server. The name and remark come from text fields. The
 * department and devices are picked in other activities, which report back through the
 * "Department" and "AuthorityBean" broadcasts. Each network call runs on its own thread and
 * reports through numbered messages to the handler, which shows the spinner, opens the pickers,
 * shows toasts or closes the screen on the main thread. areaId, the two fetched lists and
 * selectedDeviceIds are shared between the receiver, the handler and the request threads.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 巡检线路管理 - 添加/修改线路页面
 */
public class LineManagerAdd extends BaseActivity {

    // ===== 控件 =====
    private TextView backButton, saveButton, titleView, departmentView, deviceView;
    /**
     * The text of these fields is read when the request body is built, so whatever is typed at the
     * moment of saving is sent.
     */
    private EditText nameEdit, remarkEdit;

    // ===== 数据 =====
    private Bean bean = Bean.getInstance();
    /**
     * Department id sent as areaId and used to fetch devices; set by the Department broadcast or,
     * when editing, from "departmentId". It stays null until one of these runs.
     */
    private String areaId;
    /**
     * Read from the "type" extra; any value other than "add" or "modify" leaves the default title,
     * and saving then does nothing after validation.
     */
    private String operationType; // "add" 或 "modify"
    /**
     * Rebuilt by each successful department load; each entry holds id, pid and name, and the whole
     * list is handed to DepartmentActivity.
     */
    private List<Map<String, Object>> departmentList = new ArrayList<>();
    /**
     * Rebuilt by each successful device load with id, pid and a combined name; cleared when the
     * department changes, because devices are fetched per department.
     */
    private List<Map<String, Object>> deviceList = new ArrayList<>();
    /**
     * Current device selection. It is replaced, not merged, by the AuthorityBean broadcast or by
     * the "deviceId" entry when editing, is passed to AuthorityActivity as the preselection, and
     * becomes "devices" in the save body.
     */
    private List<Map<String, Object>> selectedDeviceIds = new ArrayList<>();
    /**
     * Replaced in initForm by the "map" extra; only modify mode reads it, and it then needs id,
     * line, remark, devices_code, department, departmentId and deviceId.
     */
    private Map<String, Object> lineData = new HashMap<>();
    /**
     * At most one dialog is referenced here; showProgress sets it and dismissProgress clears it
     * only if it is still showing.
     */
    private ProgressDialog progressDialog;

    // ===== 消息处理器 =====
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the activity, so
        // worker threads post here and all view work happens on that thread. Codes: 0 show
        // spinner, 1 departments loaded, 2 devices loaded, 3 error, 4 saved, 402 login expired.
        @Override
        public void handleMessage(Message msg) {
            // obj must be the spinner text as a String.
            if (msg.what == 0) {
                showProgress((String) msg.obj);
            }
            // Departments are ready. The "activity" extra tags the request so the reply broadcast
            // can be matched to this screen, and the ArrayList is passed as a Serializable.
            if (msg.what == 1) {
                dismissProgress();
                Intent intent = new Intent(LineManagerAdd.this, DepartmentActivity.class);
                intent.putExtra("activity", "LineManagerAdd");
                intent.putExtra("listDepartment", (Serializable) departmentList);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
            // Devices are ready. The picker gets the full list and the current selection so that
            // it can show the existing choices.
            if (msg.what == 2) {
                dismissProgress();
                Intent intent = new Intent(LineManagerAdd.this, AuthorityActivity.class);
                intent.putExtra("listAuthorityId", (Serializable) selectedDeviceIds);
                intent.putExtra("listAuthority", (Serializable) deviceList);
                intent.putExtra("setDevice", true);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
            // The error toast leaves the screen open so the user can retry by clicking again.
            if (msg.what == 3) {
                dismissProgress();
                ToastUtils.showShortToast(LineManagerAdd.this, (String) msg.obj);
            }
            // The save succeeded. The toast is shown, then the screen closes with the same
            // transition as the back button.
            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(LineManagerAdd.this, (String) msg.obj);
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
            // The session has ended. finishAffinity closes this screen and the ones below it with
            // the same affinity, then the login screen starts.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(LineManagerAdd.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(LineManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    // ===== 广播接收器（用于接收部门和设备的选择结果）=====
    private BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        // Handles replies from both pickers. The receiver stays registered while this screen sits
        // behind a picker, so it gets the result directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 接收部门选择结果
            if (intent.getAction().equals("Department")) {
                // Only replies tagged "LineManagerAdd" are applied, so department picks made for
                // other screens are ignored.
                String activity = intent.getStringExtra("activity");
                if ("LineManagerAdd".equals(activity)) {
                    String id = intent.getStringExtra("id");
                    String value = intent.getStringExtra("value");

                    departmentView.setText(value);
                    // From here on, loading devices and saving both use this id.
                    areaId = id;

                    // 清空设备选择
                    deviceView.setText("");
                    // The old devices belong to the previous department. Clearing them forces a
                    // fresh load, and a save without re-picking sends an empty selection.
                    deviceList.clear();
                    selectedDeviceIds.clear();
                }
            }

            // 接收设备选择结果
            if (intent.getAction().equals("AuthorityBean")) {
                // The device reply is not tagged, so any AuthorityBean broadcast updates this
                // screen.
                String value = intent.getStringExtra("value");
                deviceView.setText(value);
                // Whatever list arrives under "id" replaces the selection as a whole.
                selectedDeviceIds = (List<Map<String, Object>>) intent.getSerializableExtra("id");
            }
        }
    };

    // ===== 生命周期方法 =====

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initViews looks up views in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_manager_add);

        DeviceHelper.setStatusBarTransparent(this);

        // Must come before bindClickListeners and initForm, which both use the view fields it
        // fills.
        initViews();
        bindClickListeners();
        // Registered here and unregistered in onDestroy, which pairs one register with one
        // unregister for the activity's lifetime.
        registerSelectionReceiver();

        // 初始化表单
        initForm();
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks drops messages already queued, so a pending reply no longer shows
        // a dialog or starts a screen while this one is being destroyed.
        unregisterReceiver(selectionReceiver);
        handler.removeCallbacksAndMessages(null);
        // Closes a dialog that is still showing before its window goes away.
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

    // ===== 初始化方法 =====

    /**
     * 初始化所有视图组件
     */
    private void initViews() {
        // departmentView and deviceView are plain TextViews that act as picker buttons; their text
        // is what the save checks look at.
        backButton = findViewById(R.id.tv_back);
        saveButton = findViewById(R.id.save);
        titleView = findViewById(R.id.title);

        nameEdit = findViewById(R.id.name_edittext);
        remarkEdit = findViewById(R.id.remark);

        departmentView = findViewById(R.id.Department);
        deviceView = findViewById(R.id.Authority);
    }

    /**
     * 绑定点击事件监听器
     */
    private void bindClickListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            // Leaves without saving; the request threads are not stopped.
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
        });

        // 保存按钮
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // length() counts characters, so only an empty name is refused; a name made only
                // of spaces passes.
                if (nameEdit.length() <= 0) {
                    ToastUtils.showShortToast(LineManagerAdd.this, "名称不能为空");
                    return;
                }

                // The department check reads the shown text, not areaId; in modify mode initForm
                // fills that text.
                if (departmentView.getText().length() <= 0) {
                    ToastUtils.showShortToast(LineManagerAdd.this, "请选择部门");
                    return;
                }

                // 根据操作类型调用不同的方法
                if ("add".equals(operationType)) {
                    // Devices are not required, so a line can be added with an empty selection.
                    addLine();
                } else if ("modify".equals(operationType)) {
                    // Editing sends the id of the record from the "map" extra, which must
                    // therefore hold "id".
                    modifyLine(lineData.get("id").toString());
                }
            }
        });

        // 选择部门
        departmentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The list is fetched again on every click rather than kept, so the picker always
                // gets current data.
                loadDepartments();
            }
        });

        // 选择设备
        deviceView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Gated on the shown department text, because loadDevices builds its query from
                // areaId.
                if (departmentView.length() > 0) {
                    loadDevices();
                } else {
                    ToastUtils.showShortToast(LineManagerAdd.this, "请先选择部门");
                }
            }
        });
    }

    /**
     * 初始化表单（根据操作类型填充数据）
     */
    private void initForm() {
        // Reads the mode and, for edits, the existing record from the launching intent.
        Intent intent = getIntent();
        operationType = intent.getStringExtra("type");
        lineData = (Map<String, Object>) intent.getSerializableExtra("map");

        if ("add".equals(operationType)) {
            // 添加模式
            titleView.setText("添加线路");
        } else if ("modify".equals(operationType)) {
            // 修改模式
            titleView.setText("修改线路");
            // Each toString call needs its key present; remark is cast instead, so a null remark
            // just leaves the field empty.
            nameEdit.setText(lineData.get("line").toString());
            remarkEdit.setText((String) lineData.get("remark"));
            deviceView.setText(lineData.get("devices_code").toString());
            departmentView.setText(lineData.get("department").toString());
            // Edits keep their original department: areaId comes from the record, and the
            // department view is disabled below so no pick can change it.
            areaId = lineData.get("departmentId").toString();
            // The record's device list becomes the starting selection that the device picker
            // shows.
            selectedDeviceIds = (List<Map<String, Object>>) lineData.get("deviceId");

            // 修改模式下不能修改部门
            departmentView.setEnabled(false);
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerSelectionReceiver() {
        IntentFilter filter = new IntentFilter();
        // One receiver serves both pickers; onReceive tells them apart by action.
        filter.addAction("Department");
        filter.addAction("AuthorityBean");
        // Only this app may send these: from API 33 by the export flag, before by the app's own
        // signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(selectionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(selectionReceiver, filter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    // ===== 网络请求方法 =====

    /**
     * 加载部门列表
     */
    private void loadDepartments() {
        // Runs off the main thread; message 0 is posted first so the spinner appears before the
        // request starts.
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    // The token comes from the Bean singleton and goes in the Authorization header
                    // of each request.
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // org.json getters throw when a key is missing, so a reply without
                                // code, errorMsg or data falls into the catch below as an error.
                                // errorMsg is read only for that check.
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");

                                if (code == 200) {
                                    // Cleared before filling so repeated loads don't pile up
                                    // duplicates.
                                    departmentList.clear();
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        String id = obj.getString("id");
                                        String pid = "0";
                                        // isNull is true for both a missing key and JSON null. For
                                        // example {"id":"7","parentId":null,"name":"A"} becomes id
                                        // "7", pid "0", name "A".
                                        if (!obj.isNull("parentId")) {
                                            pid = obj.getString("parentId");
                                        }
                                        String name = obj.getString("name");

                                        Map<String, Object> department = new HashMap<>();
                                        department.put("id", id);
                                        department.put("pid", pid);
                                        department.put("name", name);
                                        departmentList.add(department);
                                    }
                                    // Posted only after the whole array is parsed, so the picker
                                    // gets a complete list.
                                    handler.sendEmptyMessage(1);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) {
                                    // For 401 the code shows a generic error and asks DeviceHelper
                                    // to refresh the token; the request is not retried, so the
                                    // user must click again.
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(LineManagerAdd.this);
                                } else if (code == 402) {
                                    // For 402 the handler ends the session and opens the login
                                    // screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                // Covers malformed JSON and any missing field inside an entry; one
                                // bad entry fails the whole load.
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures before the callback runs, such as building the request.
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 加载设备列表
     */
    private void loadDevices() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.loading)).sendToTarget();
                    // Devices are listed for one department, given as the areaId query parameter.
                    String url = Bean.ServerURL + "/api/v1/area/devices?areaId=" + areaId;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");

                                if (code == 200) {
                                    // Same clearing rule as for departments.
                                    deviceList.clear();
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        String id = obj.getString("id");
                                        String pid = "0";
                                        // A missing or null parentId gives pid "0", as for
                                        // departments.
                                        if (!obj.isNull("parentId")) {
                                            pid = obj.getString("parentId");
                                        }
                                        String name = obj.getString("name");
                                        String deviceCode = obj.getString("code");

                                        Map<String, Object> device = new HashMap<>();
                                        device.put("id", id);
                                        device.put("pid", pid);
                                        // The shown name joins the name and the code: name "Pump"
                                        // with code "P01" gives "Pump (P01)".
                                        device.put("name", name + " (" + deviceCode + ")");
                                        deviceList.add(device);
                                    }
                                    // Opens the device picker once every entry is parsed.
                                    handler.sendEmptyMessage(2);
                                    LogUtils.logDebug("获取巡检器成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                    // The same 401 handling as for departments: an error toast and
                                    // a token refresh, with no retry.
                                    DeviceHelper.refreshToken(LineManagerAdd.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取巡检器异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检器返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检器Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 添加线路
     */
    private void addLine() {
        // Builds the new record from the current form state and posts it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/lines";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    JSONObject json = new JSONObject();
                    // The selection is turned into JSON by CryptoUtils.toJson and placed under
                    // "devices".
                    json.put("devices", CryptoUtils.toJson(selectedDeviceIds));
                    // areaId comes from the department pick; the save check makes sure a
                    // department is shown.
                    json.put("areaId", areaId);
                    json.put("name", nameEdit.getText().toString());
                    json.put("remark", remarkEdit.getText().toString());
                    LogUtils.logDebug(json.toString());

                    // POST to the lines endpoint creates the record; modifyLine uses PUT on the
                    // same URL.
                    HttpUtils.postJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                // data is read only to require its presence in the reply.
                                jsonObject.getString("data");

                                if (code == 200) {
                                    // Code 4 closes the screen after the toast.
                                    handler.obtainMessage(4, "添加成功").sendToTarget();
                                    LogUtils.logDebug("添加线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(LineManagerAdd.this);
                                } else if (code == 402) {
                                    // The session has ended: back to the login screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加线路异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加线路返回异常：" + e.getMessage());
                                // A reply that can't be parsed shows an error even if the server
                                // may have stored the line.
                                handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加线路Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 修改线路
     */
    private void modifyLine(String lineId) {
        // Same body as addLine plus the record id, sent with PUT so the server updates rather than
        // creates.
        new Thread(new Runnable() {
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/lines";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    JSONObject json = new JSONObject();
                    // lineId comes from the record passed in at launch, so only that record is
                    // changed.
                    json.put("id", lineId);
                    // Whatever selection is current replaces the stored devices, including an
                    // empty one after a department change.
                    json.put("devices", CryptoUtils.toJson(selectedDeviceIds));
                    json.put("areaId", areaId);
                    json.put("name", nameEdit.getText().toString());
                    json.put("remark", remarkEdit.getText().toString());
                    LogUtils.logDebug(json.toString());

                    // The reply is handled the same way as for an add; only the success text
                    // differs.
                    HttpUtils.putJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");

                                if (code == 200) {
                                    // Code 4 closes the screen, so the caller sees the change when
                                    // it resumes.
                                    handler.obtainMessage(4, "修改成功").sendToTarget();
                                    LogUtils.logDebug("修改线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                    // As with the other calls, a 401 refreshes the token without
                                    // retrying.
                                    DeviceHelper.refreshToken(LineManagerAdd.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改线路异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("修改线路返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures before the callback runs, such as JSON building or reading
                    // the fields.
                    LogUtils.logInfo("修改线路Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ===== 对话框管理方法 =====

    /**
     * 显示进度对话框
     */
    private void showProgress(String message) {
        // Any earlier dialog is closed before a new one replaces the reference.
        dismissProgress();
        // A new dialog is built each time, so the message always matches the current request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside are ignored. The key listener returns false, so keys, including back,
        // keep their default handling and may cancel the dialog while the request keeps running.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        // The spinner stays up until a result message or onDestroy dismisses it.
        progressDialog.show();
    }

    /**
     * 关闭进度对话框
     */
    private void dismissProgress() {
        // If the dialog was already cancelled by the back key, isShowing is false and the
        // reference stays until showProgress replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Clearing the reference makes a second call do nothing.
            progressDialog = null;
        }
    }
}
