/*
 * Runs the first step of password recovery: it checks the phone number, gets an image captcha,
 * asks the server to text a code, then checks that code and opens FindPwd2Activity with it. Each
 * network call starts on its own thread and reports through handler by what code: 1 shows a
 * progress dialog with the given text, 2 closes it and toasts the text, 3 only closes it, and 4
 * closes it and shows the captcha dialog. The calls must run in the order fetchCaptcha,
 * showCaptchaDialog, sendSmsCode, because the SMS request sends the captchaKey that fetchCaptcha
 * stored. A successful send stamps CodeCountDownTimer.remainingMillis, which blocks the next
 * request for 90 seconds.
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
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.ImageUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.util.HashMap;

import okhttp3.Call;

import org.json.JSONObject;

// 找回密码第一步
public class FindPwd1Activity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy so FindPwd3Activity can finish this screen when the
     * flow ends; it is null until onCreate runs and again after this instance is destroyed.
     */
    public static FindPwd1Activity instance = null;

    private TextView backButton;
    private EditText phoneEdit, codeEdit;
    private TextView sendCodeView;
    private Button nextButton;
    private CountDownTimer countDownTimer;
    /**
     * Both come from the last successful captcha reply and are overwritten by each new fetch; the
     * key goes back with the typed captcha in sendSmsCode, and the image is loaded into the
     * dialog.
     */
    private String captchaKey, captchaImg;
    private ProgressDialog progressDialog;
    /**
     * The dialog and its image view are kept as fields so that a new fetch while the dialog is
     * open can reload the image in place instead of building a second dialog.
     */
    private Dialog captchaDialog;
    private ImageView captchaImage;

    // 确保 Bean 单例已初始化
    {
        Bean.getInstance();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen was left shows nothing.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Each message carries a single what value, so at most one of these separate ifs runs
            // per message.
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(FindPwd1Activity.this,(String) msg.obj);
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd1);
        // Each onCreate replaces the earlier reference, so the static field points to the newest
        // instance.
        instance = this;

        DeviceHelper.setStatusBarTransparent(this);

        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.textView_backButton);
        sendCodeView = (TextView) findViewById(R.id.textView_send_code);
        nextButton = (Button) findViewById(R.id.button_next);
        phoneEdit = (EditText) findViewById(R.id.editText_phone);
        codeEdit = (EditText) findViewById(R.id.editText_code);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_out_from_top, R.anim.anim_out_to_top);
            }
        });

        sendCodeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The send and next buttons apply the same phone check before any request is made.
                boolean isPhoneNumber = DeviceHelper.isPhoneNumber(phoneEdit.getText().toString());
                if (!isPhoneNumber) {
                    ToastUtils.showShortToast(FindPwd1Activity.this, "请输入正确的手机号码");
                    return;
                }

                // 距上次发送不足90秒时提示等待
                if (DateUtils.currentTimeMillis()
                        - CodeCountDownTimer.remainingMillis >= 90000L) {
                    // remainingMillis holds the clock time of the last successful send, stamped in
                    // sendSmsCode, so the difference is the time elapsed; at 90000 ms or more the
                    // captcha flow starts again.
                    fetchCaptcha();
                } else {
                    // The wait is 90000 minus the elapsed time, cut to whole seconds: a send 30500
                    // ms ago gives 59500 / 1000 = 59, so the toast asks for 59 seconds.
                    ToastUtils.showShortToast(FindPwd1Activity.this,
                            "请" + (90000L - (DateUtils.currentTimeMillis() - CodeCountDownTimer.remainingMillis)) / 1000L
                                    + "秒后再获取验证码");
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isPhoneNumber = DeviceHelper.isPhoneNumber(phoneEdit.getText().toString());
                if (!isPhoneNumber) {
                    ToastUtils.showShortToast(FindPwd1Activity.this, "请输入正确的手机号码");
                    return;
                }

                // Only the length of the raw text is checked here; the server decides whether the
                // six characters are correct.
                if (codeEdit.getText().length() != 6) {
                    ToastUtils.showShortToast(FindPwd1Activity.this, "请输入6位的验证码");
                    return;
                }

                validateSmsCode();
            }
        });
    }

    /**
     * Shows the loading dialog through code 1, then GETs a captcha. On code 200 the data string is
     * parsed as its own JSON object for captchaKey and captchaImg, and code 4 opens or refreshes
     * the dialog. Any other code toasts the server's errorMsg with the code appended, while a
     * parse error or network failure toasts the generic HTTP error text.
     */
    private void fetchCaptcha() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在加载...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/resetPwd/captcha";

                    HttpUtils.get(url, null, null, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                // getString throws when errorMsg or data is missing, even with
                                // code 200, so such a reply goes to the catch below and shows the
                                // generic error.
                                String errorMsg = json.getString("errorMsg");
                                String dataJson = json.getString("data");

                                if (code == 200) {
                                    LogUtils.logDebug("获取验证码成功");
                                    json = new JSONObject(dataJson);
                                    captchaKey = json.getString("captchaKey");
                                    captchaImg = json.getString("captchaImg");
                                    // Both fields are written before message 4 is sent, so
                                    // showCaptchaDialog loads the new image.
                                    handler.sendEmptyMessage(4);
                                } else {
                                    LogUtils.logDebug(errorMsg + " code：" + code);
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取验证码返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Catches failures raised on this thread while starting the request, as
                    // distinct from errors handled in the callbacks above.
                    LogUtils.logInfo("获取验证码Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends username and code as a parameter map through HttpUtils.post, unlike the JSON body used
     * by sendSmsCode. On code 200 the reply's data string goes on as the token, together with the
     * phone number and the six-digit code, because FindPwd2Activity sends all three with the new
     * password.
     */
    private void validateSmsCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在验证...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/resetPwd/validSmsCode";
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("username", phoneEdit.getText().toString());
                    params.put("code", codeEdit.getText().toString());

                    HttpUtils.post(url, params, null, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String errorMsg = json.getString("errorMsg");
                                String data = json.getString("data");

                                if (code == 200) {
                                    dismissProgress();
                                    // The extra keys userName, token and smsCode must match the
                                    // ones FindPwd2Activity.onCreate reads.
                                    Intent intent = new Intent(FindPwd1Activity.this, FindPwd2Activity.class);
                                    intent.putExtra("userName", phoneEdit.getText().toString());
                                    intent.putExtra("token", data);
                                    intent.putExtra("smsCode", codeEdit.getText().toString());
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_in_from_right, R.anim.anim_in_to_left);
                                    LogUtils.logDebug("验证成功");
                                } else {
                                    LogUtils.logDebug(errorMsg + " code：" + code);
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the phone number, the stored captchaKey and the typed captchaCode as one JSON body. On
     * code 200 it toasts through code 2, starts a 90-second timer on sendCodeView with one-second
     * ticks, and stamps the send time that the send button compares against. The timer is kept in
     * countDownTimer so that onDestroy can cancel it.
     */
    private void sendSmsCode(final String captchaCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在验证...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/resetPwd/sendSmsCodeEx";
                    JSONObject json = new JSONObject();
                    json.put("username", phoneEdit.getText().toString());
                    json.put("captchaKey", captchaKey);
                    json.put("captchaCode", captchaCode);
                    HttpUtils.postJson(url, json.toString(), null, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                String errorMsg = json.getString("errorMsg");
                                // The value is read only so that a reply without data throws and
                                // is reported as a failure.
                                json.getString("data");

                                if (code == 200) {
                                    handler.obtainMessage(2, "验证码已发送至当前手机").sendToTarget();
                                    countDownTimer = new CodeCountDownTimer(sendCodeView, 90000L, 1000L);
                                    countDownTimer.start();

                                    // The stamp is static, so the 90-second limit also applies to
                                    // a new instance of this screen in the same process.
                                    CodeCountDownTimer.remainingMillis = DateUtils.currentTimeMillis();
                                    LogUtils.logDebug("获取验证码成功");
                                } else {
                                    LogUtils.logDebug(errorMsg + " code：" + code);
                                    handler.obtainMessage(2, errorMsg + " code：" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on message 4 after each successful fetch. If the dialog is already open, for example
     * after the image was tapped, only the image is reloaded with the new captchaImg. Otherwise a
     * new dialog is built and wired to the current captchaImage.
     */
    private void showCaptchaDialog() {
        if (captchaDialog != null && captchaDialog.isShowing()) {
            ImageUtils.loadImage(captchaImage, captchaImg, R.mipmap.img_default);
            return;
        }

        captchaDialog = new Dialog(this, R.style.MyDialog);
        captchaDialog.setContentView(R.layout.dialog_ocr_code);

        final EditText captchaEdit = (EditText) captchaDialog.findViewById(R.id.editText_ocrCode);
        captchaImage = (ImageView) captchaDialog.findViewById(R.id.image_ocrCode);
        Button okButton = (Button) captchaDialog.findViewById(R.id.button_ok);
        Button cancelButton = (Button) captchaDialog.findViewById(R.id.button_cancel);

        ImageUtils.loadImage(captchaImage, captchaImg, R.mipmap.img_default);

        captchaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reply arrives while this dialog is still showing, so it takes the
                // early-return branch above and only swaps the image.
                fetchCaptcha();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes as soon as the request starts; a wrong captcha comes back as a
                // code 2 toast, and the send button must be tapped again to get a new captcha.
                sendSmsCode(captchaEdit.getText().toString().trim());
                captchaDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaDialog.dismiss();
            }
        });

        // Touches outside the dialog do not close it, so only the buttons or the Back key do.
        captchaDialog.setCanceledOnTouchOutside(false);
        captchaDialog.show();
    }

    /**
     * Nulls the field after cancelling so the next showProgress starts fresh; it does nothing when
     * no dialog is showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        // Any earlier dialog is closed first, so a second request replaces the spinner instead of
        // stacking another window.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); // 用户不能通过点击对话框之外的地方取消对话框
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false consumes no key, so Back still reaches the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so it stops updating sendCodeView, drops queued handler messages, and
        // closes any progress dialog before the window goes away.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
        // The field is cleared only if it still points here, because a newer instance's onCreate
        // may already have replaced it.
        if (instance == this) {
            instance = null;
        }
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
