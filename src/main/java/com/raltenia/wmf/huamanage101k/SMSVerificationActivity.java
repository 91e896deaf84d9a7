/*
 * Second login step that signs a user in with a code sent by SMS. The username arrives in the
 * "loginName" extra, and onCreate does not request a code itself. Tapping resend runs
 * requestSmsCode, which posts to sendSms on a new thread; on success it starts a 90-second
 * countdown and stamps the static CodeCountDownTimer.lastSendTime, which later resend taps check.
 * Submitting a six-character code runs submitLogin, which stores the returned session data in the
 * Bean singleton and the refresh token in shared preferences. Both requests report back through
 * messages 1, 2 and 3 posted to messageHandler.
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
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SMS verification activity.
 */
public class SMSVerificationActivity extends BaseActivity {

    private TextView loginLink;
    private TextView deviceVerifyLink;
    private EditText userNameInput;
    private EditText codeInput;
    private TextView resendView;
    private Button submitButton;
    /**
     * Set in initViews; submitLogin writes the refresh token through prefsEditor.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Shared singleton: both requests read its token, submitLogin reads its device number, and a
     * successful login overwrites its token, user name, permissions and flags.
     */
    private Bean session = Bean.getInstance();
    private ProgressDialog progressDialog;
    /**
     * Message codes: 1 shows a progress dialog with obj as text, 2 closes it and toasts obj, 3
     * closes it, opens MainActivity and finishes this screen. A no-argument Handler binds to the
     * Looper of the thread that builds it, which is the thread that constructs the activity, so
     * the request threads hand their UI work back through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(SMSVerificationActivity.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
                Intent intent = new Intent(SMSVerificationActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                finish();
            }
        }

    };
    /**
     * Set only after a successful send; onDestroy cancels it so it stops driving resendView once
     * the screen is gone.
     */
    private CountDownTimer countDownTimer;

    /**
     * Cancelling and nulling lets showProgress always build a fresh dialog; when nothing is
     * showing this does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * 获取安全码
     */
    private void requestSmsCode() {
        // The request is built and sent off the UI thread; message 1 puts up the progress dialog
        // before anything else runs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    messageHandler.obtainMessage(1, "正在获取验证码...").sendToTarget();
                    // Sent as form fields: the typed username and the token already held in the
                    // session.
                    String url = Bean.ServerURL + "/api/v1/sendSms";
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", userNameInput.getText().toString());
                    params.put("token", session.getToken());
                    HttpUtils.post(url, params, null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jObject = new JSONObject(response);
                                // The response must carry code, errorMsg and data even on failure;
                                // if any key is missing, getInt or getString throws, and the catch
                                // below reports the unknown-exception text.
                                int code = jObject.getInt("code");
                                String error = jObject.getString("errorMsg");
                                String data = jObject.getString("data");
                                if (code == 200) {
                                    messageHandler.obtainMessage(2, "验证码已发送至当前手机").sendToTarget();
                                    // Counts down 90 000 ms on resendView, ticking every 1000 ms,
                                    // so the visible countdown matches the 90-second rule in the
                                    // resend listener.
                                    countDownTimer = new CodeCountDownTimer(resendView, 90 * 1000, 1000);
                                    countDownTimer.start();
                                    // Recorded only on a 200 reply, so a failed send leaves the
                                    // previous time in place and does not block an immediate
                                    // retry.
                                    CodeCountDownTimer.lastSendTime = DateUtils.currentTimeMillis();
                                    LogUtils.logDebug("获取验证码成功");
                                } else {
                                    LogUtils.logDebug("获取验证码异常 code：" + code);
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取验证码返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building or sending the request. The progress dialog
                    // from message 1 is then closed by message 2.
                    LogUtils.logInfo("获取验证码Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void bindListeners() {
        loginLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to LoginActivity using the reverse slide animation, then finishes this
                // screen so back does not return here.
                Intent intent = new Intent(SMSVerificationActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
                finish();
            }
        });

        deviceVerifyLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SMSVerificationActivity.this, DeviceVerificationActivity.class);
                // Hands the username on under "loginName", the same extra name that onCreate reads
                // here.
                intent.putExtra("loginName", userNameInput.getText().toString());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                finish();
            }
        });

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new code is allowed only 90 000 ms after the last successful send recorded in
                // CodeCountDownTimer.lastSendTime.
                long time = 90 * 1000L;
                if (DateUtils.currentTimeMillis() - CodeCountDownTimer.lastSendTime >= time) {
                    requestSmsCode();
                } else {
                    // Shows the whole seconds still left; for example, a send 30 500 ms ago gives
                    // (90 000 − 30 500) / 1000 = 59 after integer division.
                    ToastUtils.showShortToast(SMSVerificationActivity.this,
                            "请" + (time - (DateUtils.currentTimeMillis() - CodeCountDownTimer.lastSendTime)) / 1000L + "秒后再获取验证码");
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a code of exactly six characters is submitted; any other length, including
                // empty, just shows the prompt toast.
                if (codeInput.length() == 6) {
                    submitLogin();
                } else {
                    ToastUtils.showShortToast(SMSVerificationActivity.this, "请输入验证码");
                }
            }
        });
    }

    private void initViews() {
        loginLink = (TextView) findViewById(R.id.user_login_link);
        deviceVerifyLink = (TextView) findViewById(R.id.device_verify_link);
        userNameInput = (EditText) findViewById(R.id.user_name_field);
        codeInput = (EditText) findViewById(R.id.auth_code_field);
        resendView = (TextView) findViewById(R.id.resend_view);
        submitButton = (Button) findViewById(R.id.submit_button);
        // Private preferences file that holds the refresh token written after a successful login.
        prefs = getSharedPreferences("HUAMANAGE101K_Data", MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * 安全码验证用户登录
     */
    private void submitLogin() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    messageHandler.obtainMessage(1, "正在提交...").sendToTarget();
                    // Sent as a JSON body carrying the code, the typed username, the session token
                    // and device details; imei comes from the session's device number.
                    String url = Bean.ServerURL + "/api/v1/login_android_sms";
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("brand", DeviceHelper.getBrand());
                    jsonObject.put("code", codeInput.getText().toString());
                    jsonObject.put("imei", session.getDeviceNumber());
                    jsonObject.put("language", DeviceHelper.getLanguage2());
                    jsonObject.put("model", DeviceHelper.getModel());
                    jsonObject.put("system", "android " + DeviceHelper.getOsVersion());
                    jsonObject.put("token", session.getToken());
                    jsonObject.put("username", userNameInput.getText().toString());
                    jsonObject.put("version", DeviceHelper.getVersionName(SMSVerificationActivity.this));

                    HttpUtils.postJson(url, jsonObject.toString(), null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jObject = new JSONObject(response);
                                int code = jObject.getInt("code");
                                String error = jObject.getString("errorMsg");
                                String data = jObject.getString("data");
                                // On 200, data must be a JSON object with nickname, token,
                                // refreshToken, superAdmin, firstLogin and perms; a missing key
                                // throws and ends in the generic error toast before the session is
                                // changed.
                                if (code == 200) {
                                    JSONObject jObject2 = new JSONObject(data);
                                    String nickName = jObject2.getString("nickname");
                                    String token = jObject2.getString("token");
                                    String refreshToken = jObject2.getString("refreshToken");
                                    boolean isSuperAdmin = jObject2.getBoolean("superAdmin");
                                    boolean isNewUser = jObject2.getBoolean("firstLogin");
                                    String perms = jObject2.getString("perms");
                                    List<String> list = new ArrayList<>();
                                    // perms is parsed as a JSON array, and each element becomes
                                    // its string form; for example, ["a",1] gives the list "a",
                                    // "1".
                                    JSONArray jArray = new JSONArray(perms);
                                    for (int i = 0; i < jArray.length(); i++) {
                                        String string = jArray.get(i).toString();
                                        list.add(string);
                                    }
                                    session.setSuperAdmin(isSuperAdmin);
                                    session.setFirstLogin(isNewUser);
                                    session.setListAuthority(list);
                                    session.setToken(token);
                                    session.setUserName(nickName);
                                    // commit writes synchronously, so the refresh token is on disk
                                    // before message 3 opens MainActivity.
                                    prefsEditor.putString("RefreshToken", refreshToken);
                                    prefsEditor.commit();
                                    // Sent only after the session and preferences are updated, so
                                    // MainActivity starts with the new token and permissions.
                                    messageHandler.sendEmptyMessage(3);
                                    LogUtils.logDebug("提交成功");
                                } else if (code == 502) {
                                    // 502 means the code has expired; the user is asked to request
                                    // a new one instead of seeing the generic error.
                                    messageHandler.obtainMessage(2, "验证码已过期，请重新获取").sendToTarget();
                                } else {
                                    LogUtils.logDebug("提交异常 code：" + code);
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("提交返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("提交Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.unknown_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showProgress(String message) {
        // Closes any earlier dialog first, so at most one dialog is referenced and shown.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close the dialog; the key listener returns false, so key events
        // keep their default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_verification);

        DeviceHelper.setStatusBarTransparent(this);

        initViews();

        Intent intent = getIntent();
        // Pre-fills the username passed by the previous screen; both requests send whatever the
        // field holds at that moment.
        userNameInput.setText(intent.getStringExtra("loginName"));

        // Listeners are bound after initViews because every listener uses the view fields it
        // assigns.
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown, drops queued messages so none opens a dialog or starts
        // MainActivity after destruction, then closes any dialog still showing.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        messageHandler.removeCallbacksAndMessages(null);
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
