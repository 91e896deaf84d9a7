/*
 * Lets the user delete their account with an SMS code. The phone number is checked first, a code
 * is requested from the server, and after a confirmation dialog the phone, code and reason are
 * posted to the cancel endpoint. Each request starts its own thread, and results reach the UI
 * through the handler: 1 shows a spinner, 2 hides it and toasts, and 3 hides it, toasts and closes
 * the screen. On success the saved login name, password and refresh token are blanked. initViews
 * must run before setupListeners because the listeners and callbacks use the view and editor
 * fields it fills.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CodeCountDownTimer;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

public class CancellationActivity extends BaseActivity {
    private TextView backButton; // 返回按钮
    private TextView sendCodeView; // 发送验证码按钮
    private Button confirmButton; // 确认按钮
    private EditText phoneInput; // 手机号输入框
    private EditText codeInput; // 验证码输入框
    private EditText reasonInput; // 注销原因输入框
    private ProgressDialog progressDialog; // 进度对话框
    /**
     * Created only after the server confirms a code was sent, and cancelled in onDestroy so it
     * stops ticking on sendCodeView.
     */
    private CountDownTimer countDownTimer;
    private SharedPreferences preferences;
    /**
     * Created once in initViews and reused by the submit callback to blank the stored credentials.
     */
    private SharedPreferences.Editor editor;

    // 获取App全局信息
    {
        // Runs on every construction, before the constructor body; its result is discarded.
        Bean.getInstance();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // showProgress does nothing while a spinner is already showing, so a second
                // message 1 does not change the text on screen.
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(CancellationActivity.this, (String) msg.obj);
            }
            // Sent only after a successful cancellation; it leaves with the same slide animation
            // as the back button.
            if (msg.what == 3) {
                dismissProgress();
                Toast.makeText(getApplicationContext(),(String) msg.obj, Toast.LENGTH_LONG).show();
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        }
    };

    // 提交注销
    private void submitCancellation() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Posted before the request is built so the spinner is up while the server is
                    // contacted.
                    handler.obtainMessage(1, "正在验证...").sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/cancelAccount/doCancel";
                    JSONObject json = new JSONObject();
                    json.put("username", phoneInput.getText().toString());
                    json.put("smsCode", codeInput.getText().toString());
                    json.put("reason", reasonInput.getText().toString());
                    // No headers are passed (null), so this call carries no Authorization value.
                    HttpUtils.postJson(url, json.toString(), null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                // getInt and getString throw when a key is absent. That sends even
                                // a 200 reply lacking errorMsg or data to the catch block, which
                                // shows the network-error toast.
                                final int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data"); // 直接获取json格式的字符串
                                // The credentials are cleared and committed synchronously before
                                // message 3 closes the screen, so the blank values are already
                                // stored when it closes.
                                if (code == 200) {
                                    editor.putString("LoginName", "");
                                    editor.putString("Password", "");
                                    editor.putString("RefreshToken", "");
                                    editor.commit();
                                    handler.obtainMessage(3, "注销成功").sendToTarget();
                                    LogUtils.logDebug("注销成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                    DeviceHelper.refreshToken(CancellationActivity.this);
                                } else if (code == 501) {
                                    handler.obtainMessage(2, "验证码错误").sendToTarget();
                                } else {
                                    LogUtils.logDebug("验证异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 请求验证码
    private void requestSmsCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在获取验证码...").sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/cancelAccount/sendSmsCode";
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("username", phoneInput.getText().toString());
                    // Sends the phone number as a parameter map through HttpUtils.post, not as a
                    // JSON body.
                    HttpUtils.post(url, param, null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                final int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(2, "验证码已发送至当前手机").sendToTarget();
                                    // On success a 90-second CodeCountDownTimer is attached to
                                    // sendCodeView, and the static lastSendTime is stamped. The
                                    // click handler's 60-second gate reads that static, so the
                                    // limit also applies to a newly opened copy of this screen in
                                    // the same process.
                                    countDownTimer = new CodeCountDownTimer(sendCodeView, 90000L, 1000L);
                                    countDownTimer.start();
                                    CodeCountDownTimer.lastSendTime = DateUtils.currentTimeMillis();
                                    LogUtils.logDebug("获取验证码成功");
                                } else if (code == 100001) {
                                    handler.obtainMessage(2, "手机号已存在").sendToTarget();
                                } else if (code == 301) {
                                    handler.obtainMessage(2, "原密码错误").sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                    DeviceHelper.refreshToken(CancellationActivity.this);
                                } else if (code == 400) {
                                    handler.obtainMessage(2, "获取验证码频繁，请稍后再试").sendToTarget();
                                } else if (code == 502) {
                                    handler.obtainMessage(2, "验证码已过期，请重新获取").sendToTarget();
                                } else if (code == 501) {
                                    handler.obtainMessage(2, "参数错误").sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取验证码异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取验证码返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取验证码Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 终止进度对话框
    private void dismissProgress() {
        // The reference is cleared only when the dialog was showing. A hidden dialog keeps its
        // reference, and showProgress replaces it on the next call.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    // 绑定各事件监听器
    private void setupListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
            }
        });

        // 发送验证码按钮
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A number rejected by DeviceHelper.isPhoneNumber stops here, before the rate
                // check or any request.
                if (!DeviceHelper.isPhoneNumber(phoneInput.getText().toString())) {
                    ToastUtils.showShortToast(CancellationActivity.this, "请输入正确的手机号码");
                    return;
                }
                // Example: if the last send was 45,000 ms ago, 60000 - 45000 = 15000, and 15000 /
                // 1000 gives "请15秒后再获取验证码". Integer division truncates, so 14,500 ms left shows
                // 14.
                if (DateUtils.currentTimeMillis() - CodeCountDownTimer.lastSendTime >= 60000L) {
                    requestSmsCode();
                } else {
                    ToastUtils.showShortToast(CancellationActivity.this, "请" + ((60000L - (DateUtils.currentTimeMillis() - CodeCountDownTimer.lastSendTime)) / 1000L) + "秒后再获取验证码");
                }
            }
        });

        // 确认按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!DeviceHelper.isPhoneNumber(phoneInput.getText().toString())) {
                    ToastUtils.showShortToast(CancellationActivity.this, "请输入正确的手机号码");
                    return;
                }
                // The code must be exactly six characters. The reason only has to be non-empty,
                // and whitespace counts.
                if (codeInput.getText().length() != 6) {
                    ToastUtils.showShortToast(CancellationActivity.this, "请输入6位的验证码");
                    return;
                }
                if (reasonInput.getText().length() <= 0) {
                    ToastUtils.showShortToast(CancellationActivity.this, "请输入注销的原因");
                    return;
                }
                // Submission happens only from the dialog's OK button, never directly from this
                // click.
                showConfirmDialog("您确定要注销该账号吗？");
            }
        });
    }

    // 初始化
    private void initViews() {
        // 实例化各控件
        backButton = findViewById(R.id.back_button);
        sendCodeView = findViewById(R.id.text_send_code);
        confirmButton = findViewById(R.id.button_confirm);
        phoneInput = findViewById(R.id.phone_input);
        codeInput = findViewById(R.id.code_input);
        reasonInput = findViewById(R.id.reason_input);

        // Same preferences file that ChangeNameActivity clears, so both screens blank the same
        // saved login.
        preferences = this.getSharedPreferences("HUAMANAGE101K_Data", MODE_PRIVATE);
        editor = preferences.edit(); // 实例化编辑器
    }

    // 提示确认框
    private void showConfirmDialog(String info) {
        // 创建Dialog并设置样式主题
        final Dialog b = new Dialog(this, R.style.Dialog);
        // 设置自定义布局
        b.setContentView(R.layout.dialog_message);
        TextView dialogInfo = b.findViewById(R.id.dialog_info);
        Button btnOK = b.findViewById(R.id.button_ok);
        Button btnCancel = b.findViewById(R.id.button_cancel);
        dialogInfo.setText(info);
        // 确定
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the background submit, then closes the dialog; progress is shown
                // separately through handler message 1.
                submitCancellation();
                b.dismiss();
            }
        });
        // 取消
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                b.dismiss();
            }
        });
        // Touches outside the dialog do not dismiss it, so only the two buttons or the back key
        // close it.
        b.setCanceledOnTouchOutside(false);
        b.show();
    }

    // 显示进度对话框
    private void showProgress(String msg) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            // Returning false leaves every key to the dialog's default handling, so the back key
            // can still cancel the spinner.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    return false;
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancellation);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        setupListeners();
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
        // Teardown order: stop the timer first, then drop pending messages so a queued message 3
        // cannot toast or finish after destruction. Finally close the spinner so its window is not
        // left attached.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
