/*
 * Runs the screen for registering a new device: the user types a device code and a name, picks a
 * department, and then the device must confirm itself. Every server call runs on a new background
 * thread and reports back only by posting numbered messages to `handler`, which does all dialog,
 * toast and navigation work on the main thread. The department is picked in `DepartmentActivity`
 * and returned through a broadcast that fills `departmentView` and `areaId`. A successful add
 * request returns a registration id, which starts `pollDeviceStatus`. That method polls the server
 * every 10 seconds until the device is approved, five minutes pass, or the screen is destroyed.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.dropdown.OnPopupItemListener;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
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
 * Also implements `OnPopupItemListener`, though its callback is left empty, so the screen's state
 * changes only through clicks, the handler and the department broadcast.
 */
public class DeviceManagerAdd extends BaseActivity implements OnPopupItemListener {
    private TextView backButton, confirmButton, departmentView;
    private EditText deviceCodeInput, nameInput;
    private Button validateButton;
    /**
     * Shared singleton whose token is read fresh for each request's Authorization header, so a
     * token refreshed after a 401 applies to the next call.
     */
    private Bean bean = Bean.getInstance();
    private ProgressDialog progressDialog;
    /**
     * Null until the department broadcast arrives; `addDevice` sends whatever value it holds at
     * that moment.
     */
    private String areaId;//添加设备使用的
    /**
     * Filled by `loadDepartments` and passed whole to `DepartmentActivity`; each entry has the
     * String keys "id", "pid" and "name".
     */
    private List<Map<String, Object>> departmentList = new ArrayList<>();//存储部门
    private Map<String, String> rootDepartment = new HashMap<String,String>();

    /**
     * Written by the polling thread, by the status callback and by `onDestroy`; `volatile` makes
     * each write visible to the loop thread on its next check.
     */
    private volatile boolean stopPolling = false; // 标记轮询是否停止

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered here, before any click can open `DepartmentActivity`, so a
        // department chosen there always has a listener waiting.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_manage_101k_add);
        DeviceHelper.setStatusBarTransparent(this);
        bindViews();
        setClickListeners();
        registerDepartmentReceiver();
    }
    //处理加载对话框、提示及页面跳转
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        // Message codes: 0 shows the spinner; 1 opens the department picker; 2 shows an error
        // toast; 3 reports success and closes the screen; 4 starts device polling; 402 sends the
        // user back to login. The handler is created on the main thread, so every branch runs
        // there even when posted from a worker.
        @Override
        public void handleMessage(Message msg) {
            // `obj` must be a String; while a spinner is already showing, `showProgress` ignores
            // the new text.
            if (msg.what == 0){
                showProgress((String) msg.obj);
            }
            // Sent only after `departmentList` has been fully rebuilt, so the list passed to the
            // picker is complete.
            if (msg.what == 1){
                dismissProgress();
                // 启动部门选择页面
                Intent intent = new Intent(DeviceManagerAdd.this, DepartmentActivity.class);
                intent.putExtra("activity", "DeviceManagerAdd");
                // The "activity" extra is echoed back in the result broadcast, and the receiver
                // uses it to accept only replies meant for this screen.
                intent.putExtra("listDepartment", (Serializable) departmentList);
                startActivity(intent);
                // 设置activity跳转动画
                overridePendingTransition(R.anim.right_in, R.anim.ameba);
            }
            // Shared by every failure path, so the spinner from code 0 is always cleared before
            // the toast appears.
            if (msg.what == 2){
                dismissProgress();
                ToastUtils.showShortToast(DeviceManagerAdd.this, (String) msg.obj);
            }
            // Used only when polling reports status 2; the screen closes after the toast.
            if (msg.what == 3){
                dismissProgress();
                ToastUtils.showShortToast(DeviceManagerAdd.this, (String) msg.obj);
                // 关闭当前页面
                finish();
                // 设置activity跳转动画
                overridePendingTransition(R.anim.alpha_in, R.anim.scale_out);
            }
            // The current spinner is dismissed first; otherwise `showProgress` would see it still
            // showing and keep the old text. `obj` is the Long id from `addDevice`, unboxed into
            // `pollDeviceStatus`.
            if (msg.what == 4){
                dismissProgress();
                // This spinner stays up while polling runs and is cleared by the next code 2 or 3
                // message.
                showProgress("添加申请通过，请在5分钟内用设备感应巡更点");
                pollDeviceStatus((Long) msg.obj);
            }
            // Sent when the server returns code 402 in any of the four requests.
            if (msg.what == 402){
                dismissProgress();
                ToastUtils.showShortToast(DeviceManagerAdd.this, (String)msg.obj);
                // Clears this task's activity stack before opening login, so Back cannot return to
                // this screen.
                finishAffinity(); // 清除所有 Activity
                Intent intent = new Intent(DeviceManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };
    //绑定视图，按钮
    private void bindViews(){
        backButton = (TextView) findViewById(R.id.add_back);
        confirmButton = (TextView) findViewById(R.id.add_confirm);
        TextView titleView = (TextView) findViewById(R.id.add_title);
        validateButton = (Button) findViewById(R.id.validAddBtn);
        deviceCodeInput = (EditText) findViewById(R.id.device_code_input);
        nameInput = (EditText) findViewById(R.id.name_input);
        departmentView = (TextView) findViewById(R.id.add_department);
    }
    //设置按钮监听
    private void setClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceManagerAdd.this.finish();
                // 设置activity跳转动画
                DeviceManagerAdd.this.overridePendingTransition(R.anim.alpha_in, R.anim.scale_out);
            }
        });
        // 确认添加
        confirmButton.setOnClickListener(new View.OnClickListener() {
            // A device code passes only with exactly 8 or 15 characters; for example, a
            // 10-character entry shows a toast and sends nothing. The name must be non-empty, and
            // a department must have been picked, which is judged by `departmentView` text. These
            // checks run in order, and the first failure returns early.
            @Override
            public void onClick(View v) {
                // 检查设备编号
                if (deviceCodeInput.length() != 8 && deviceCodeInput.length() != 15) {
                    ToastUtils.showShortToast(DeviceManagerAdd.this, "请输入正确的设备编号");
                    return;
                }

                // 检查名称是否填写
                if (nameInput.length() <= 0) {
                    ToastUtils.showShortToast(DeviceManagerAdd.this, "请输入名称");
                    return;
                }

                // 检查是否选择部门
                if (departmentView.getText().length() <= 0) {
                    ToastUtils.showShortToast(DeviceManagerAdd.this, "请选择部门");
                    return;
                }
                //添加巡检器
                addDevice();
            }
        });
        //部门项目监听
        departmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click refetches the full area list rather than reusing an earlier result.
                loadDepartments();
            }
        });
        //设备验证监听
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current text as is, without the length check that confirm applies.
                validateDeviceCode();
            }
        });
    }

    // 获取部门
    private void loadDepartments() {
        // The thread only posts the spinner message and starts the request; the response is
        // handled in the callback. The outer catch covers exceptions thrown before or during the
        // `HttpUtils.get` call itself.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送加载对话框消息
                    handler.obtainMessage(0,getResources().getString(R.string.message_serveringt)).sendToTarget();
                    // 接口URL
                    String url = Bean.ServerURL + "/api/v1/areas";
                    // The token is sent as the raw header value, with no scheme prefix added here.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // Network failure shares the generic failure text, which also
                            // dismisses the spinner through code 2.
                            handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                            // 打印出错信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            // 打印出返回信息
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Responses are expected as JSON with "code", "errorMsg" and
                                // "data". A missing key makes `getInt` or `getString` throw, and
                                // the catch below turns that into a generic failure toast.
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // Cleared only on success, so a failed reload leaves the
                                    // previous list in place.
                                    departmentList.clear();
                                    // 解析部门数组
                                    JSONArray departments = new JSONArray(data);
                                    for (int i = 0; i < departments.length(); i++) {
                                        JSONObject departmentObj = departments.getJSONObject(i);
                                        String id = departmentObj.getString("id");
                                        // An area with a null or missing "parentId" gets pid "0";
                                        // for example {"id":"5","parentId":null} is stored with
                                        // pid "0".
                                        String pid = "0";
                                        if (!departmentObj.isNull("parentId")) {
                                            pid = departmentObj.getString("parentId");
                                        }
                                        String name = departmentObj.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", pid);
                                        map.put("name", name);
                                        departmentList.add(map);
                                    }
                                    // Posted after the loop, so code 1 reads a completed list.
                                    handler.sendEmptyMessage(1);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) { // token 过期
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                    // On an expired token the user sees the failure toast and a
                                    // refresh is started; the area request itself is not retried
                                    // here.
                                    DeviceHelper.refreshToken(DeviceManagerAdd.this);
                                } else if(code == 402) {
                                    // Code 402 goes to the handler branch that ends the session.
                                    handler.obtainMessage(402, getResources().getString(R.string.message_token_onvalid)).sendToTarget();

                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                // Covers malformed JSON, or a "data" value that is not an array of
                                // objects with "id" and "name".
                                handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:"+e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 验证设备号
    private void validateDeviceCode() {
        // Follows the same thread, spinner and response pattern as `loadDepartments`, adding the
        // "deviceCode" query parameter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送加载对话框消息
                    handler.obtainMessage(0,getResources().getString(R.string.message_serveringt)).sendToTarget();
                    // 接口URL
                    String url = Bean.ServerURL + "/api/v1/deviceRegist/validCode";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HashMap<String,Object> params = new HashMap<>();
                    // The EditText is read on the worker thread when the request is built.
                    params.put("deviceCode",deviceCodeInput.getText().toString());
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                            // 打印出错信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            // 打印出返回信息
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // On success, the toast shows the server's own "errorMsg"
                                    // text.
                                    handler.obtainMessage(2,errorMsg).sendToTarget();
                                    LogUtils.logDebug("设备号验证成功");
                                } else if (code == 301) { // 设备号无效
                                    // Code 301 gets its own toast text; other unknown codes fall
                                    // to the generic message below.
                                    handler.obtainMessage(2,"设备号验证无效").sendToTarget();
                                } else if (code == 401) { // token 过期
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManagerAdd.this);
                                } else if(code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.message_token_onvalid)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设备号验证异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设备号验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设备号验证Exception:"+e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 获取设备状态
    private void pollDeviceStatus(long id) {
        //记录开始时间
        long startTime = DateUtils.currentTimeMillis();
        // Reset before the thread starts, so a flag left true by an earlier run does not stop the
        // new loop at once.
        stopPolling = false;
        // Each pass checks the deadline, fires one status request without waiting for its answer,
        // and then sleeps 10000 ms, which gives about 30 requests in the window. The loop ends
        // only when `stopPolling` becomes true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopPolling) {
                    try {
                        //判断是否在五分钟内，超过五分钟停止运行，提示重新申请
                        long nowTime = DateUtils.currentTimeMillis();
                        // The limit is 5 * 60 * 1000 = 300,000 ms from `startTime`. After that the
                        // flag is set and a toast is posted, while the rest of this pass still
                        // runs.
                        if (nowTime - startTime > 5 * 60 * 1000) {
                            stopPolling = true;
                            handler.obtainMessage(2,"未检测到读卡操作，请重新申请").sendToTarget();
                        }
                        // 接口URL
                        String url = Bean.ServerURL + "/api/v1/deviceRegist/getStatus";
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", bean.getToken());
                        HashMap<String,Object> params = new HashMap<>();
                        // The registration id from the add response goes in as a Long query
                        // parameter.
                        params.put("id",id);
                        HttpUtils.get(url, params, headers, new StringCallback() {
                            @Override
                            public void onFailure(Call call, Exception e) {
                                handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                // 打印出错信息
                                LogUtils.logDebug("异常：" + e.getMessage());
                            }

                            @Override
                            public void onSuccess(String response) {
                                // 打印出返回信息
                                LogUtils.logDebug("返回：" + response);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    int code = jsonObject.getInt("code");
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    // Here "data" is read as an int status rather than a string. A
                                    // non-numeric value throws into the catch below, which only
                                    // logs it, so polling continues.
                                    int status = jsonObject.getInt("data");
                                    if (code == 200) {
                                        LogUtils.logDebug("获取设备状态成功");

                                        // Status 0 does nothing, so the loop simply polls again.
                                        // Status 1 shows the failure toast but does not set
                                        // `stopPolling`. Status 2 ends the loop and closes the
                                        // screen through code 3.
                                        switch(status) {
                                            case 0:
                                                break;
                                            case 1://不通过
                                                handler.obtainMessage(2,getResources().getString(R.string.login_failed_text)).sendToTarget();
                                                break;
                                            case 2://通过
                                                //停止查询，关闭设备页面，提示添加成功
                                                stopPolling = true;
                                                // `stopPolling` is set before the message is posted,
                                                // so the loop thread sees it after its current
                                                // sleep.
                                                handler.obtainMessage(3,"添加设备成功").sendToTarget();
                                                break;
                                        }


                                    }else if(code == 401) { //token 过期
                                        handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                        DeviceHelper.refreshToken(DeviceManagerAdd.this);
                                    } else if(code == 402) {
                                        handler.obtainMessage(402, getResources().getString(R.string.message_token_onvalid)).sendToTarget();
                                    } else {
                                        LogUtils.logDebug("设备状态异常 code：" + code);
                                    }
                                } catch (Exception e) {
                                    LogUtils.logDebug("设备状态返回异常：" + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        });
                        // 每隔10秒检查一次
                        Thread.sleep(10000);
                    } catch (Exception e) {
                        // The catch is inside the loop, so an exception, including an interrupted
                        // sleep, is logged and the next pass begins.
                        LogUtils.logInfo("设备状态Exception:"+e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // 添加设备
    private void addDevice() {
        // Posts the JSON body built from `areaId`, name and device code. On code 200 the returned
        // id is handed to code 4, which begins polling.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //发送加载对话框消息
                    handler.obtainMessage(0,getResources().getString(R.string.message_serveringt)).sendToTarget();
                    // 接口URL
                    String url = Bean.ServerURL + "/api/v1/deviceRegist/add";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    // `JSONObject.put` drops a key whose value is null, so "areaId" is omitted
                    // from the body if no department broadcast has set it.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("areaId", areaId);
                    jsonObject.put("name",nameInput.getText().toString());
                    jsonObject.put("deviceCode",deviceCodeInput.getText().toString());
                    LogUtils.logDebug(jsonObject.toString());
                    HttpUtils.postJson(url, jsonObject.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            // 打印出错信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            // 打印出返回信息
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");


                                if (code == 200) {
                                    // "data" must be a decimal integer such as "123"; anything
                                    // else makes `Long.valueOf` throw, and the catch shows the
                                    // generic failure toast.
                                    handler.obtainMessage(4,Long.valueOf(data)).sendToTarget();
                                    LogUtils.logDebug("添加巡检器成功");
                                } else if (code == 501) {
                                    // For code 501 the server's "errorMsg" is shown as is.
                                    handler.obtainMessage(2,errorMsg).sendToTarget();
                                } else if (code == 401) { // token 过期
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManagerAdd.this);
                                } else if(code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.message_token_onvalid)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加巡检器异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加巡检器返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加巡检器Exception:"+e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.login_failed_text)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //--------------------waitingDialog对话框----------------------
    // 显示对话框
    private void showProgress(String message) {
        //已经在运行的对话框就不再加载
        if (progressDialog == null || !progressDialog.isShowing()) {
            // A new dialog is built only when none is showing, so repeated code 0 messages during
            // one request do not stack spinners.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Touches outside the dialog do not dismiss it. The key listener returns false, so key
            // events such as Back are not consumed here and keep their default dialog handling.
            progressDialog.setCanceledOnTouchOutside(false);//触摸其他区域不关闭对话框
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return false;//不拦截按键
                }
            });
            progressDialog.show();
        }
    }
    // 取消对话框
    private void dismissProgress() {
        // Guarded so that the several branches calling this after an earlier dismiss are no-ops.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Setting this to null forces the next `showProgress` to build a fresh dialog rather
            // than reuse a cancelled one.
            progressDialog = null;
        }
    }
    //--------------------department返回input---------------------
    // 注册广播接收器
    private void registerDepartmentReceiver() {
        // Listens only for the "Department" action sent back by the picker.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Department");
        // From Android 13, `RECEIVER_NOT_EXPORTED` registers the receiver so that broadcasts from
        // other apps are not delivered to it; older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, filter);
        }
    }
    // 广播接收器，用于接收子activity返回的数据
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is assigned by a field initializer, which runs during construction, so
            // it is non-null by the time `onCreate` registers it.
            if (intent.getAction().equals("Department")) {
                String activity = intent.getStringExtra("activity");
                // 判断返回的数据是否来自指定的子activity
                if ("DeviceManagerAdd".equals(activity)) {
                    // 接收子activity返回的数据
                    String id = intent.getStringExtra("id");
                    String value = intent.getStringExtra("value");
                    // The label and `areaId` are set together; the confirm check tests the label,
                    // and `addDevice` sends the id.
                    departmentView.setText(value);
                    areaId = id;
                }
            }
        }
    };
    /**
     * Required by `OnPopupItemListener`; the body is empty, so a popup selection changes nothing
     * on this screen.
     */
    @Override
    public void onItemSelected(Map<String, Object> item) {

    }
    //---------------------销毁--------------------
    @Override
    protected void onDestroy() {
        // 在 Activity 销毁时注销广播接收器
        unregisterReceiver(departmentReceiver);
        // Lets a running poll loop exit after its current sleep instead of continuing to query the
        // server after the screen is gone.
        stopPolling = true;
        // Drops queued messages so no toast, dialog or navigation runs after destruction.
        handler.removeCallbacksAndMessages(null);
        // Closes any spinner still attached to this window before the activity goes away.
        dismissProgress();
        super.onDestroy();
    }

    /**
     * `onPause` and `onResume` only delegate to the base class and add no behavior.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
