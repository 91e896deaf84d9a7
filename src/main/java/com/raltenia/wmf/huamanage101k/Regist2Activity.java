/*
 * Runs the second step of sign-up: it takes the user name, token and SMS code handed over by the
 * previous screen, collects company, contact, password, device codes and a remark, and posts them
 * to the server before moving on to Regist3Activity. Device codes are added one at a time through
 * a dialog; each one is checked on a worker thread with the server and, once accepted, goes into
 * deviceCodes. Worker threads never touch the views directly but post to handler, which shows or
 * closes the spinner, shows toasts and appends accepted codes to the input field. The static
 * instance lets the final step close this screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 注册
 */

public class Regist2Activity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer instance is never cleared by an older one; Regist3Activity reads it to finish this
     * screen.
     */
    public static Regist2Activity instance = null;

    // 上一页面传递的参数
    private String userName;
    /**
     * Forwarded unchanged in both the validation request and the final submission.
     */
    private String token;
    /**
     * Sent only with the final submission, not with device-code validation.
     */
    private String smsCode;

    private TextView backButton;    // 返回按钮
    private Button submitButton;    // 提交按钮
    private Button addDeviceButton; //添加巡检器按钮
    private EditText customerNameInput; // 企业名称输入（即：客户名称）
    private EditText nicknameInput; // 联系人输入（即：用户名）
    private EditText passwordInput; // 密码输入
    /**
     * Display only: what is submitted is built from deviceCodes, although the empty check on
     * submit looks at this field's text.
     */
    private EditText deviceCodesInput; // 设备号输入
    private EditText remarkInput; // 备注输入

    {
        Bean.getInstance(); // 获取全局数据单例
    }

    /**
     * Filled only from the validation callback after a 200 reply; this list, not the text field,
     * is what submitRegist joins and sends.
     */
    private List<String> deviceCodes = new ArrayList<>(); // 设备号列表，显示在输入框

    private ProgressDialog progressDialog = null;   // 加载框


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.regist_2);

        // 获取上一页面传递值
        Intent intent = getIntent();
        userName = intent.getStringExtra("userName");
        token = intent.getStringExtra("token");
        smsCode = intent.getStringExtra("smsCode");
        LogUtils.logDebug("userName:" + userName);

        instance = this;    // 当前活动实例

        DeviceHelper.setStatusBarTransparent(this); // 背景全屏、状态栏透明
        initViews();
        bindListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages first, so a late worker reply cannot open a spinner or toast on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Reverse slide animation, mirroring the forward transition into this screen.
                overridePendingTransition(R.anim.out_to_right, R.anim.in_from_left);
            }
        });

        // 提交按钮
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //1. 企业名称不能为空
                if (customerNameInput.length() == 0) {
                    ToastUtils.showShortToast(Regist2Activity.this, "企业名称不能为空");
                    return;
                }

                //2. 联系人不能为空
                if (nicknameInput.length() == 0) {
                    ToastUtils.showShortToast(Regist2Activity.this, "联系人不能为空");
                    return;
                }

                //3. 密码至少6位
                if (passwordInput.length() < 6) {
                    // The length check counts characters, so "12345" (5) is rejected and "123456"
                    // passes.
                    ToastUtils.showShortToast(Regist2Activity.this, "密码必须大于或等于6位");
                    return;
                }

                //4. 设备号不能为空
                if (deviceCodesInput.length() == 0) {
                    // Only text in the field is checked; the field is normally filled by handler
                    // message 3 after a code is validated.
                    ToastUtils.showShortToast(Regist2Activity.this, "巡检器设备号不能为空");
                    return;
                }

                // 提交注册申请
                submitRegist();
            }
        });


        // 添加按钮
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDeviceDialog(); // 显示添加设备号对话框
            }
        });
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        backButton = findViewById(R.id.text_button_back);
        submitButton = findViewById(R.id.button_regist_next2);
        addDeviceButton = findViewById(R.id.button_add_device_code);

        customerNameInput = findViewById(R.id.edit_text_customerName);
        nicknameInput = findViewById(R.id.edit_text_nickname);
        passwordInput = findViewById(R.id.edit_text_password);
        deviceCodesInput = findViewById(R.id.edit_text_device_number);
        remarkInput = findViewById(R.id.edit_text_remark);
    }

    /**
     * 提交注册
     */
    private void submitRegist() {
        // 子线程请求服务器
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 巡检器设备号列表转字符串
                    String deviceCodesStr = "";
                    // Joins each code with a trailing comma, e.g. ["A1","B2"] becomes "A1,B2,",
                    // and the substring at the deviceCodes put cuts the last comma to give
                    // "A1,B2"; with an empty list substring(0, -1) throws and the outer catch
                    // shows the common error toast.
                    for (int i = 0; i < deviceCodes.size(); i++) {
                        deviceCodesStr += deviceCodes.get(i) + ",";
                    }

                    // 正在提交，加载框
                    handler.obtainMessage(1, "正在提交...").sendToTarget();


                    // 服务器接口信息
                    String mServerIP = Bean.ServerURL; // 服务器地址
                    // Endpoint is appended to the base address held in Bean.ServerURL.
                    String URL = mServerIP + "/api/v1/regist/doRegist";

                    // 生成参数
                    JSONObject json = new JSONObject();

                    json.put("username", userName);
                    json.put("token", token);
                    json.put("smsCode", smsCode);
                    json.put("customerName", customerNameInput.getText().toString());
                    json.put("nickname", nicknameInput.getText().toString());
                    // The password is passed through CryptoUtils.encrypt before it is placed in
                    // the request body.
                    json.put("password", CryptoUtils.encrypt(passwordInput.getText().toString()));  // 密文
                    json.put("deviceCodes", deviceCodesStr.substring(0, deviceCodesStr.length() - 1));
                    json.put("remark", remarkInput.getText().toString());

                    // 只记录参数名，不记录令牌、验证码和密码
                    LogUtils.logDebug("JSONObject keys:" + json.names());


                    // Posted as a JSON body, while validateDeviceCode sends a parameter map
                    // through HttpUtils.post.
                    HttpUtils.postJson(URL, json.toString(), null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());

                            // 提交异常
                            handler.obtainMessage(2,getResources().getString(R.string.common_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String resultData) {
                            LogUtils.logDebug("返回：" + resultData);

                            //解析服务器返回数据
                            try {
                                // The reply must carry code, errorMsg and data; if any key is
                                // missing, getInt or getString throws and the catch shows the
                                // common error even when the code would have been 200.
                                JSONObject jsonObject = new JSONObject(resultData);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");

                                // 提交成功，跳转第3步
                                if (code == 200) {
                                    // On success the spinner is closed here directly instead of
                                    // through the handler, then Regist3Activity is started while
                                    // this screen stays in the back stack.
                                    dismissProgressDialog();

                                    // 跳转新页面
                                    Intent intent = new Intent(Regist2Activity.this, Regist3Activity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

                                    LogUtils.logDebug("提交成功");
                                    return;
                                }

                                // 提交异常
                                LogUtils.logDebug("提交异常 code：" + code);

                                // Any code other than 200 falls through to the generic error
                                // toast; errorMsg and data are read but not shown.
                                handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();

                            } catch (Exception e) {
                                LogUtils.logDebug("提交返回异常：" + e.getMessage());
                                // 提交异常
                                handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Catches failures while building the request, such as the empty-list
                    // substring error, and reports them the same way as a network failure.
                    LogUtils.logInfo("提交Exception:" + e.getMessage());
                    // 提交异常
                    handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 添加设备号
     */
    private void showAddDeviceDialog() {
        // 显示弹窗
        final Dialog dialog = new Dialog(this, R.style.KyDialog);
        dialog.setContentView(R.layout.regist_dialog_add_device);

        // The dialog layout reuses these view ids for its code input and confirm button.
        final EditText deviceCodeInput = dialog.findViewById(R.id.edit_text_customerName);
        Button confirmButton = dialog.findViewById(R.id.button_get_sms_code);
        Button cancelButton = dialog.findViewById(R.id.button_cancel);

        // 确定
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 判断是否重复
                boolean isSameDevice = false;
                // Exact string comparison against every stored code; trailing spaces make a
                // different code.
                for (int i = 0; i < deviceCodes.size(); i++) {
                    LogUtils.logDebug(deviceCodes.get(i));
                    if (deviceCodeInput.getText().toString().equals(deviceCodes.get(i).toString())) {
                        isSameDevice = true;
                    }
                }

                // 重复
                if (isSameDevice) {
                    ToastUtils.showShortToast(Regist2Activity.this, "当前巡检器设备号已添加");
                } else {
                    // 验证设备号是否有效
                    validateDeviceCode(deviceCodeInput.getText().toString());
                }

                // The dialog closes on confirm whether the code was a duplicate or sent for
                // validation.
                dialog.dismiss();   // 关闭对话框
            }
        });

        // 取消
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Only the cancel or confirm button can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 验证设备号是否有效
     */
    private void validateDeviceCode(final String deviceCode) {
        // 子线程请求服务器
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // 正在验证，加载框
                    handler.obtainMessage(1, "正在验证巡检器设备号...").sendToTarget();


                    // 服务器接口信息
                    String mServerIP = Bean.ServerURL; // 服务器地址
                    // Posts user name, token and the entered code; the reply decides whether the
                    // code joins the list.
                    String URL = mServerIP + "/api/v1/regist/validDeviceCode";

                    // 生成参数
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", userName);
                    params.put("token", token);
                    params.put("code", deviceCode);


                    HttpUtils.post(URL, params, null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());

                            // 验证异常
                            handler.obtainMessage(2,getResources().getString(R.string.common_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String resultData) {
                            LogUtils.logDebug("返回：" + resultData);

                            //解析服务器返回数据
                            try {
                                JSONObject jsonObject = new JSONObject(resultData);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");

                                // 验证成功
                                if (code == 200) {
                                    // A code is added only on a 200 reply, and only if it is not
                                    // already in the list.
                                    if (deviceCodes.contains(deviceCode)) {
                                        // Guards against the same code being confirmed twice
                                        // before the first reply arrives, since the dialog check
                                        // only sees codes already added.
                                        handler.obtainMessage(2, "当前巡检器设备号已添加").sendToTarget();
                                        return;
                                    }
                                    deviceCodes.add(deviceCode);
                                    // 添加巡检器到视图，同时添加到列表
                                    handler.obtainMessage(3, deviceCode).sendToTarget();

                                    LogUtils.logDebug("验证成功");
                                    return;
                                }

                                // 无效巡检器设备号
                                if (code == 501) {
                                    // 501 means the server rejected the code; any other non-200
                                    // code gets the generic error text.
                                    handler.obtainMessage(2, "巡检器设备号错误").sendToTarget();
                                    return;
                                }

                                // 验证异常
                                LogUtils.logDebug("验证异常 code：" + code);
                                handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                // 验证异常
                                handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    // 验证异常
                    handler.obtainMessage(2, getResources().getString(R.string.common_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /****************************************************************************************
     * 子线程消息 *
     ****************************************************************************************/
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // Message protocol: what 1 opens the spinner with obj as text, 2 closes it and toasts obj,
        // 3 closes it and appends obj plus a space to the device code field, e.g. "A1 B2 ".
        @Override
        public void handleMessage(Message msg) {
            //弹出加载框
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            //服务器数据返回异常
            if (msg.what == 2) {
                dismissProgressDialog();
                ToastUtils.showShortToast(Regist2Activity.this, (String) msg.obj);
            }

            // 设备号验证通过
            if (msg.what == 3) {
                dismissProgressDialog();

                // 显示到输入框
                deviceCodesInput.setText(deviceCodesInput.getText().toString() + msg.obj.toString() + " ");
            }

        }
    };

    /**
     * 显示加载框
     *
     * @param content 提示文字
     */
    private void showProgressDialog(String content) {
        // Each call closes any open spinner, then creates a new dialog and replaces the field.
        dismissProgressDialog();
        // A fresh dialog per call, so the text always matches the latest request.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(content);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // 不拦截任何按键
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves key handling, including Back, to the dialog's default
                // behaviour, so the spinner can still be cancelled that way.
                return false;
            }
        });

        progressDialog.show();
    }

    /**
     * 关闭加载框
     */
    private void dismissProgressDialog() {
        // A dialog that exists but is no longer showing is left in the field; the next
        // showProgressDialog replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }
}
