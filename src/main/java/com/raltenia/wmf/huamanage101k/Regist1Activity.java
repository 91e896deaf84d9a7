/*
 * First step of sign-up: the user enters a phone number, solves an image captcha to get an SMS
 * code sent, then submits the six-digit code. Clicking the send-code view calls fetchCaptcha,
 * whose reply stores captchaKey and captchaImage and opens the captcha dialog; its OK button calls
 * sendSmsCode, which sends the key plus the typed answer and, on success, starts the countdown and
 * records the send time. The next button calls validateSmsCode, and a 200 reply opens
 * Regist2Activity with the phone, the returned token and the SMS code. Each request starts on a
 * new thread and reports back through handler messages: 1 shows a spinner, 2 hides it and toasts,
 * 3 hides it, and 4 hides it and shows the captcha dialog.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CodeCountDownTimer;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.ImageUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

// 注册界面模块1
public class Regist1Activity extends BaseActivity {

    /**
     * Key from the last captcha reply; sendSmsCode sends it back with the user's answer, so it
     * must come from the same fetch as the image shown.
     */
    private String captchaKey;
    /**
     * Image value from the captcha reply, handed as is to ImageUtils.loadImage.
     */
    private String captchaImage;

    /**
     * Countdown on sendCodeView, created anew on each successful SMS send and cancelled in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    /**
     * Kept so a captcha refetch can reload the image in the open dialog instead of stacking a
     * second dialog.
     */
    private Dialog captchaDialog;
    /**
     * Image view inside captchaDialog, set only when the dialog is built.
     */
    private ImageView captchaView;
    /**
     * At most one spinner at a time; showProgress closes any old one first, and dismissProgress
     * nulls the field after closing.
     */
    private ProgressDialog progressDialog;

    /*UI*/
    private TextView backButton;
    private TextView sendCodeView;
    private Button nextButton;
    private EditText phoneInput;
    private EditText smsCodeInput;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left shows nothing.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // The what checks are independent ifs, but each message carries one code, so only one
            // branch runs per message.
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(Regist1Activity.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
            }
            if (msg.what == 4) {
                dismissProgress();
                showCaptchaDialog();
            }
        }
    };

    // 关闭弹出窗
    private void dismissProgress() {
        // A dialog that exists but is no longer showing is left as is, and showProgress still
        // replaces it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    // 获取验证码图片
    private void fetchCaptcha() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner goes up before the request, so the user sees progress while the
                    // reply is pending.
                    handler.obtainMessage(1, "正在加载...").sendToTarget();         // UI线程去更新,显示正文
                    String url = Bean.ServerURL + "/api/v1/regist/captcha";
                    HttpUtils.get(url, null, null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {       // 网络连接失败
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // Connection failures show the generic network error string, not the
                            // exception text.
                            handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {           // 返回
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject row = new JSONObject(json);
                                // getInt and getString throw if a key is missing, so a reply
                                // lacking code, errorMsg or data lands in the catch below and
                                // shows the network error.
                                int code = row.getInt("code");
                                String errorMsg = row.getString("errorMsg");
                                String data = row.getString("data");
                                if (code == 200) {                                          // 链接服务成功
                                    LogUtils.logDebug("获取验证码成功");
                                    // data holds a nested object in string form and is parsed a
                                    // second time to read the two captcha fields.
                                    JSONObject row1 = new JSONObject(data);
                                    captchaKey = row1.getString("captchaKey");
                                    captchaImage = row1.getString("captchaImg");
                                    // Both fields are stored before message 4 is sent, so
                                    // showCaptchaDialog always loads the newest image.
                                    handler.sendEmptyMessage(4);
                                } else {
                                    LogUtils.logDebug("" + errorMsg + " code：" + code);
                                    // Server errors are toasted with their message and code, e.g.
                                    // "xxx code：500".
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取验证码返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取验证码Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // 设置按键监听
    private void setListeners() {
        // 返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Slide-in-left and slide-out-right animate the return to the previous screen.
                Regist1Activity.this.overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
            }
        });
        // 发送验证码
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A captcha is only requested once the number passes DeviceHelper.isPhoneNumber.
                if (DeviceHelper.isPhoneNumber(phoneInput.getText().toString())) {
                    // CodeCountDownTimer.remainingMillis holds the time of the last successful
                    // send, and being static it is shared by every instance of this screen; a new
                    // captcha is allowed only after 60 000 ms have passed since then.
                    if (DateUtils.currentTimeMillis() - CodeCountDownTimer.remainingMillis >= 60 * 1000) {
                        fetchCaptcha();
                    } else {
                        // Remaining wait in whole seconds, truncated: 45 000 ms after the send,
                        // (60 000 − 45 000) / 1000 gives "请15秒后再获取验证码".
                        ToastUtils.showShortToast(Regist1Activity.this, "请" + ((60 * 1000 - (DateUtils.currentTimeMillis() - CodeCountDownTimer.remainingMillis)) / 1000 + "秒后再获取验证码"));
                    }
                } else {
                    ToastUtils.showShortToast(Regist1Activity.this, "请输入正确的手机号码");
                }
            }
        });
        // 下一步按钮
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone number is checked again here, since it may have been edited after the
                // code was sent.
                if (!DeviceHelper.isPhoneNumber(phoneInput.getText().toString())) {
                    ToastUtils.showShortToast(Regist1Activity.this, "请输入正确的手机号码");
                    return;
                }
                // Exactly six characters are required: "12345" and "1234567" are both rejected.
                if (smsCodeInput.getText().length() != 6) {
                    ToastUtils.showShortToast(Regist1Activity.this, "请输入6位的验证码");
                    return;
                }
                validateSmsCode();
            }
        });
    }

    // 获取视图控件
    private void findViews() {
        backButton = (TextView) findViewById(R.id.backButton);
        sendCodeView = (TextView) findViewById(R.id.sendCodeView);
        nextButton = (Button) findViewById(R.id.nextButton);
        phoneInput = (EditText) findViewById(R.id.phoneInput);
        smsCodeInput = (EditText) findViewById(R.id.smsCodeInput);
    }


    // 显示图形验证码对话框
    private void showCaptchaDialog() {
        // Tapping the captcha image calls fetchCaptcha, whose reply lands here while the dialog is
        // open, so only the image is reloaded.
        if (captchaDialog != null && captchaDialog.isShowing()) {         // 对话框是否显示,显示了刷新验证码
            ImageUtils.loadImage(captchaView, captchaImage, R.mipmap.loginbackimage);
        } else {
            captchaDialog = new Dialog(this, R.style.dialog);
            captchaDialog.setContentView(R.layout.captcha_dlg);
            // UI
            final EditText codeInput = captchaDialog.findViewById(R.id.codeInput);
            // Stored in the field so the refresh branch above can reach this view later.
            captchaView = captchaDialog.findViewById(R.id.captchaView);
            Button okButton = captchaDialog.findViewById(R.id.okButton);
            Button cancelButton = captchaDialog.findViewById(R.id.cancelButton);
            // 按钮
            ImageUtils.loadImage(captchaView, captchaImage, R.mipmap.loginbackimage);
            captchaView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchCaptcha();
                }
            });
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The answer is trimmed but not checked, so an empty answer is still sent; the
                    // dialog closes right away whatever the outcome.
                    sendSmsCode(codeInput.getText().toString().trim());
                    captchaDialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    captchaDialog.dismiss();
                }
            });
            // Outside taps don't close the dialog, so it is left only through OK, cancel or the
            // key handling of the dialog.
            captchaDialog.setCanceledOnTouchOutside(false);
            captchaDialog.show();
        }
    }

    // 显示进度对话框
    private void showProgress(String message) {
        // Closing the old spinner first keeps progressDialog pointing at the only one on screen.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false leaves every key to the dialog's default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    // 发送短信验证码
    private void sendSmsCode(final String captchaCode) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // sendSmsCode shows the same "正在验证..." spinner text as validateSmsCode.
                    handler.obtainMessage(1, "正在验证...").sendToTarget();
                    // The JSON body pairs the phone as username with the captchaKey of the last
                    // fetch and the user's answer.
                    String url = Bean.ServerURL + "/api/v1/regist/sendSmsCodeEx";
                    JSONObject json = new JSONObject();
                    json.put("username", phoneInput.getText().toString());
                    json.put("captchaKey", captchaKey);
                    json.put("captchaCode", captchaCode);
                    HttpUtils.postJson(url, json.toString(), null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            LogUtils.logDebug("返回：" + json);
                            try {
                                JSONObject row = new JSONObject(json);
                                int code = row.getInt("code");
                                String errorMsg = row.getString("errorMsg");
                                // The value is discarded, but the call still throws if data is
                                // missing, sending the reply to the catch.
                                row.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(2, "验证码已发送至当前手机").sendToTarget();
                                    // 90 seconds in 1-second ticks, shown on sendCodeView.
                                    countDownTimer = new CodeCountDownTimer(sendCodeView, 90 * 1000, 1000); // 90秒倒计时
                                    countDownTimer.start();
                                    // Only a successful send records the time, so a rejected
                                    // captcha answer doesn't start the 60-second wait checked in
                                    // the send-code click.
                                    CodeCountDownTimer.remainingMillis = DateUtils.currentTimeMillis();
                                    LogUtils.logDebug("获取验证码成功");
                                } else {
                                    LogUtils.logDebug("" + errorMsg + " code：" + code);
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    // 验证短信验证码
    private void validateSmsCode() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在验证...").sendToTarget();
                    // Unlike sendSmsCode, the phone and code go through HttpUtils.post as a map
                    // rather than a JSON body.
                    String url = Bean.ServerURL + "/api/v1/regist/validSmsCode";
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", phoneInput.getText().toString());
                    params.put("code", smsCodeInput.getText().toString());
                    HttpUtils.post(url, params, null, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String json) {
                            try {
                                JSONObject row = new JSONObject(json);
                                int code = row.getInt("code");
                                String errorMsg = row.getString("errorMsg");
                                // On success data holds the token that is passed to the next
                                // screen.
                                String token = row.getString("data");
                                if (code == 200) {                                          // 链接服务成功
                                    // Closes the spinner from message 1 directly instead of
                                    // through the handler, just before leaving the screen.
                                    dismissProgress();
                                    Intent intent = new Intent(Regist1Activity.this, Regist2Activity.class);
                                    // Regist2Activity receives the phone under userName, the
                                    // token, and the SMS code under smsCode.
                                    intent.putExtra("userName", phoneInput.getText().toString());
                                    intent.putExtra("token", token);
                                    intent.putExtra("smsCode", smsCodeInput.getText().toString());
                                    startActivity(intent);
                                    // Slide-in-right and slide-out-left animate the move forward,
                                    // the reverse of the back button.
                                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                                    LogUtils.logDebug("验证成功");
                                } else {
                                    LogUtils.logDebug("" + errorMsg + " code：" + code);
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.net_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private Bean bean = Bean.getInstance();                                                         // 应用变量
    /**
     * Static reference to the latest created instance, set in onCreate and cleared in onDestroy.
     */
    public static Regist1Activity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {                                            // 创建activity的时候调用
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist1);
        // Each new instance replaces the previous reference.
        instance = this;
        DeviceHelper.setStatusBarTransparent(this);

        // Views must be found before setListeners, which attaches click handlers to these fields.
        findViews();            // 找到控件
        setListeners();         // 设置监听
    }

    @Override
    protected void onDestroy() {                                                                // 销毁activity的时候调用
        // Stopping the timer ends its ticks, so it no longer updates sendCodeView after the screen
        // is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Drops queued messages so none reach a screen that is being destroyed.
        handler.removeCallbacksAndMessages(null);
        // Closes any spinner still up so it doesn't outlive the activity.
        dismissProgress();
        super.onDestroy();
        // Cleared only if it still points here, so a newer instance's reference is kept.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected void onPause() {                                                                  // 处于暂停状态的activity
        // Only calls the superclass; nothing here is saved or paused.
        super.onPause();
    }

    @Override
    protected void onResume() {                                                                 // 恢复activity的时候调用
        // Only calls the superclass; nothing here is reloaded on return.
        super.onResume();

    }
}
