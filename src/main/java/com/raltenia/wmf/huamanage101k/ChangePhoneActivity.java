/*
 * Lets a signed-in user move the account to a new mobile number in two server steps. Tapping the
 * send-code view checks the number format and a one-minute gap, then requestSmsCode posts the
 * encrypted password and new number and, on success, starts a 90-second countdown. Tapping submit
 * checks the four inputs locally, then validateSmsCode asks the server to confirm the code, and
 * its success message makes the handler call submitChangeMobile, which posts every field plus the
 * saved refresh token. Each request runs on its own thread and reaches the screen only through the
 * handler's numbered messages; a successful change clears the saved login data and opens
 * LoginActivity.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CodeCountDownTimer;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 修改手机号
 */
public class ChangePhoneActivity extends BaseActivity {
    /**
     * The input fields are read directly from the worker threads while each request body is built,
     * so the text present when the thread runs is what gets sent.
     */
    private EditText mobileInput;// 手机号
    private EditText passwordInput;// 密码
    private EditText smsCodeInput;// 验证码
    private EditText nicknameInput;
    /**
     * Clickable text that starts a code request; it is also passed to CodeCountDownTimer for the
     * countdown.
     */
    private TextView sendCodeView;

    private TextView backButton;
    private Button submitButton;

    /**
     * Set only after a code is sent successfully and null before that, which is why onDestroy
     * checks it before cancelling.
     */
    private CountDownTimer countDownTimer;

    /**
     * Null whenever no dialog is owned: dismissProgress resets it after cancelling, so the next
     * showProgress builds a fresh dialog with its own message.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Singleton that supplies the access token for the Authorization header and the user name used
     * to prefill the nickname.
     */
    private Bean bean = Bean.getInstance();
    /**
     * Opened in initViews on the app's private data file; the editor is kept so the saved login
     * fields can be blanked after a successful change.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;

    /**
     * 提交修改手机号
     */
    private void submitChangeMobile() {
        // Runs only from handler message 4, after the server has accepted the code; the request is
        // built and sent off the main thread, and every outcome comes back as a handler message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If validateSmsCode's dialog is still up, showProgress keeps it, so its text
                    // stays as it was.
                    handler.obtainMessage(1, "正在验证...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/doChangeMobile";
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    // The password goes out encrypted by CryptoUtils; the other fields are sent as
                    // typed.
                    data.put("password", CryptoUtils.encrypt(passwordInput.getText().toString()));
                    data.put("newMobile", mobileInput.getText().toString());
                    data.put("smsCode", smsCodeInput.getText().toString());
                    data.put("nickname", nicknameInput.getText().toString());
                    // The refresh token goes in the body, while the access token goes in the
                    // Authorization header. It is the saved one, which every log-in path stores.
                    data.put("refreshToken", preferences.getString("RefreshToken", ""));

                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());

                    HttpUtils.post(url, data, header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject object = new JSONObject(json);
                                int errorCode = object.getInt("code");
                                // isNull is true both for a missing key and for JSON null, so
                                // reason becomes empty and the fallback toast for, say, code 999
                                // reads only " code:999".
                                String reason = object.isNull("errorMsg") ? "" : object.getString("errorMsg");
                                // getString throws when "data" is absent, so such a reply lands in
                                // the catch below and shows the network-failure text.
                                object.getString("data");

                                if (errorCode == 200) { // 修改手机号成功
                                    // Blanks the saved login name, password and refresh token;
                                    // commit writes synchronously, so the file is updated before
                                    // message 5 moves to the login screen.
                                    preferencesEditor.putString("LoginName", "");
                                    preferencesEditor.putString("Password", "");
                                    preferencesEditor.putString("RefreshToken", "");
                                    preferencesEditor.commit();

                                    handler.obtainMessage(5, "修改手机号成功，请重新登录").sendToTarget();
                                    LogUtils.logDebug("修改手机号成功，请重新登录");

                                } else if(errorCode == 401) {// access_token 失效
                                    // A 401 only reports failure and asks DeviceHelper to renew
                                    // the token; nothing is retried here, so the user has to
                                    // submit again.
                                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                    DeviceHelper.refreshToken(ChangePhoneActivity.this);

                                } else if(errorCode == 501) {
                                    // Here 501 is shown as a wrong code, while requestSmsCode
                                    // shows the same number as a parameter error.
                                    handler.obtainMessage(2, "验证码错误").sendToTarget();

                                }else { // 其他错误
                                    LogUtils.logDebug("验证异常 code：" + errorCode);
                                    handler.obtainMessage(2, reason + " code:" + errorCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building or dispatching the request on this thread,
                    // such as in encryption, and reports them as a network failure.
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 请求验证码
     */
    private void requestSmsCode() {
        // Started only from the send-code click after the format and one-minute checks pass; the
        // reply codes tell a wrong original password (301) apart from a number already in use
        // (100001).
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在获取验证码...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/sendChangeMobileSmsCode";

                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("password", CryptoUtils.encrypt(passwordInput.getText().toString()));
                    data.put("newMobile", mobileInput.getText().toString());

                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());

                    HttpUtils.post(url, data, header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject object = new JSONObject(json);
                                int errorCode = object.getInt("code");
                                String reason = object.isNull("errorMsg") ? "" : object.getString("errorMsg");
                                object.getString("data");

                                if (errorCode == 200) { // 验证码发送成功
                                    handler.obtainMessage(2, "验证码已发送至当前手机").sendToTarget();

                                    // Counts down 90000 ms in 1000 ms ticks on sendCodeView.
                                    countDownTimer = new CodeCountDownTimer(sendCodeView, 90000, 1000);
                                    countDownTimer.start();
                                    // Stamps the current time into the static
                                    // CodeCountDownTimer.remainingMillis; the click handler
                                    // measures its one-minute gap from this stamp, and being
                                    // static it outlives this screen within the process.
                                    CodeCountDownTimer.remainingMillis = DateUtils.currentTimeMillis();

                                    LogUtils.logDebug("获取验证码成功");

                                } else if(errorCode == 100001) {// 手机号已存在
                                    handler.obtainMessage(2, "手机号已存在").sendToTarget();

                                } else if(errorCode == 301) {// 密码错误
                                    handler.obtainMessage(2, "原密码错误").sendToTarget();

                                }else if(errorCode == 401) {// access_token 失效
                                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                    // Same handling as in submitChangeMobile: report failure,
                                    // renew the token and wait for the user to tap again.
                                    DeviceHelper.refreshToken(ChangePhoneActivity.this);

                                } else if(errorCode == 400) {// 频繁获取验证码
                                    handler.obtainMessage(2, "获取验证码频繁，请稍后再试").sendToTarget();

                                } else if(errorCode == 502) {// 验证码过期
                                    handler.obtainMessage(2, "验证码已过期，请重新获取").sendToTarget();

                                } else if(errorCode == 501) {// 参数错误
                                    handler.obtainMessage(2, "参数错误").sendToTarget();

                                }else { // 其他错误
                                    LogUtils.logDebug(reason + " code：" + errorCode);
                                    // Unlisted codes show the server's text followed by the
                                    // number.
                                    handler.obtainMessage(2, reason + " code：" + errorCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取验证码返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取验证码Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 验证手机短信验证码是否正确
     */
    private void validateSmsCode() {
        // Called from the submit button once the local checks pass; it sends the new number and
        // code as a GET, and a 200 reply sends empty message 4 so the handler starts
        // submitChangeMobile on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在验证...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/validChangeSmsCode";
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("newMobile", mobileInput.getText().toString());
                    data.put("smsCode", smsCodeInput.getText().toString());

                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());

                    HttpUtils.get(url, data, header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject object = new JSONObject(json);
                                int errorCode = object.getInt("code");
                                String reason = object.isNull("errorMsg") ? "" : object.getString("errorMsg");
                                object.getString("data");

                                if (errorCode == 200) { // 验证码验证成功
                                    LogUtils.logDebug("验证成功");

                                    // No dismiss here: message 4 goes straight to
                                    // submitChangeMobile, whose message 1 finds the dialog still
                                    // showing and keeps it.
                                    handler.sendEmptyMessage(4);

                                } else if(errorCode == 401) {// access_token 失效
                                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                    DeviceHelper.refreshToken(ChangePhoneActivity.this);

                                } else { // 其他错误
                                    LogUtils.logDebug("验证异常 code：" + errorCode);
                                    // Any other reply, including a rejected code, shows the
                                    // server's text with the number.
                                    handler.obtainMessage(2, reason + " code:" + errorCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.network_failed)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Created while the activity is built, so it runs on the main looper and all message handling,
     * including starting submitChangeMobile, happens on the UI thread. Codes: 1 shows the spinner
     * with the text, 2 closes it and toasts, 3 only closes it, 4 starts the change request, 5
     * closes, toasts and leaves for login.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left shows nothing.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (msg.what == 1) showProgress((String) msg.obj);
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(ChangePhoneActivity.this, (String) msg.obj);
            }
            if (msg.what == 3) dismissProgress();
            if (msg.what == 4) submitChangeMobile();
            if (msg.what == 5) {
                dismissProgress();
                ToastUtils.showShortToast(ChangePhoneActivity.this, (String) msg.obj);
                // finishAffinity closes this activity and the ones below it in the same task
                // before LoginActivity is started.
                finishAffinity();

                Intent intent = new Intent(ChangePhoneActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    // 销毁提示框
    private void dismissProgress() {
        // Does nothing when no dialog is showing, so every error path and onDestroy can call it
        // without checking; nulling the field lets showProgress build a new one.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 绑定事件监听
     */
    private void bindListeners() {
        // 返回
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // overridePendingTransition must follow finish to replace the default closing
                // animation.
                overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
            }
        });

        // 获取验证码
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DeviceHelper.isPhoneNumber(mobileInput.getText().toString())) {
                    // Example: a code sent 45500 ms ago fails this check, and the toast below
                    // computes (60000 - 45500) / 1000 = 14 by integer division, asking the user to
                    // wait 14 seconds.
                    if ((DateUtils.currentTimeMillis() - CodeCountDownTimer.remainingMillis) >= 60000) { // 间隔1分钟才可以获取
                        requestSmsCode();

                    } else {
                        ToastUtils.showShortToast(ChangePhoneActivity.this, "请" + (60000 - (DateUtils.currentTimeMillis() - CodeCountDownTimer.remainingMillis)) / 1000 + "秒后再获取验证码");
                    }
                } else {
                    ToastUtils.showShortToast(ChangePhoneActivity.this, "请输入正确的手机号码");
                }
            }
        });

        // 提交
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in this order and only the first failure is shown; the server is
                // contacted only when all four pass.
                if (passwordInput.getText().length() < 6) { // 不能低于6位
                    ToastUtils.showShortToast(ChangePhoneActivity.this, "请输入不低于6位的密码");

                } else if (!DeviceHelper.isPhoneNumber(mobileInput.getText().toString())) {// 不符合手机号格式
                    ToastUtils.showShortToast(ChangePhoneActivity.this, "请输入正确的手机号码");

                } else if (smsCodeInput.getText().length() != 6) { // 不等于6位
                    ToastUtils.showShortToast(ChangePhoneActivity.this, "请输入6位的验证码");

                } else if (nicknameInput.getText().length() <= 0) { // 不能为空
                    ToastUtils.showShortToast(ChangePhoneActivity.this, "请输入名称");

                }else {
                    validateSmsCode();
                }
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        backButton = (TextView) findViewById(R.id.back);
        sendCodeView = (TextView) findViewById(R.id.send_code_view);
        submitButton = (Button) findViewById(R.id.submit_button);

        mobileInput = (EditText) findViewById(R.id.mobile_input);
        smsCodeInput = (EditText) findViewById(R.id.sms_code_input);
        passwordInput = (EditText) findViewById(R.id.password_input);
        nicknameInput = (EditText) findViewById(R.id.nickname_input);
        // Prefilled with the current user name from the Bean singleton, so an untouched field
        // sends that name back.
        nicknameInput.setText(bean.getUserName());

        // Must run before any request, since submitChangeMobile reads the refresh token and clears
        // fields through these.
        preferences = getSharedPreferences("HUAMANAGE101K_Data", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    // 显示提示框
    private void showProgress(String msg) {
        // A new dialog is built only when none is showing; while one is up, later calls leave its
        // message unchanged.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(ChangePhoneActivity.this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);

            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                    // Returning false leaves key events, including Back, to the dialog's default
                    // handling; a dialog cancelled that way stays referenced but not showing,
                    // which the check above treats as absent.
                    return false;
                }
            });

            progressDialog.show();
        }
    }

    /*************************************************************************************
     *                                 系统 API
     * ***********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        DeviceHelper.setStatusBarTransparent(this);

        // initViews must run first because bindListeners uses the views it looks up.
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown, drops queued handler messages and closes the dialog; replies that
        // arrive later still post messages, which the handler's finishing check discards.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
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
        super.onResume();
    }
}
