/*
 * Runs the second step of password recovery: it takes the phone number, token and SMS code that
 * FindPwd1Activity passed, has the user type a new password twice, and posts them all to the reset
 * endpoint, opening FindPwd3Activity on success. As in step one, the request runs on a worker
 * thread and reports through handler, where code 1 shows a progress dialog with the given text, 2
 * closes it and toasts the text, and 3 only closes it.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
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
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import okhttp3.Call;

import org.json.JSONObject;

// 找回密码第二步
public class FindPwd2Activity extends BaseActivity {

    /**
     * Kept so that FindPwd3Activity can finish this screen; it is set in onCreate and cleared in
     * onDestroy only while it still points here.
     */
    public static FindPwd2Activity instance = null;

    private TextView backButton;
    private EditText newPasswordEdit, confirmPasswordEdit;
    private Button submitButton;
    private ProgressDialog progressDialog;
    /**
     * userName, token and smsCode come from the intent once and stay fixed, while newPassword and
     * confirmPassword are rewritten on each submit tap and read by submitReset on its worker
     * thread.
     */
    private String userName, token, smsCode, newPassword, confirmPassword;

    // 确保 Bean 单例已初始化
    {
        Bean.getInstance();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(FindPwd2Activity.this,(String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findpwd2);
        instance = this;

        DeviceHelper.setStatusBarTransparent(this);

        // Any missing extra reads as null, and org.json's put drops a key whose value is null, so
        // the reset request would go out without that field.
        Intent data = getIntent();
        userName = data.getStringExtra("userName");
        token = data.getStringExtra("token");
        smsCode = data.getStringExtra("smsCode");
        LogUtils.logDebug("userName:" + userName);

        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.textView_backButton);
        submitButton = (Button) findViewById(R.id.button_next);
        newPasswordEdit = (EditText) findViewById(R.id.editText_newPassword);
        confirmPasswordEdit = (EditText) findViewById(R.id.editText_confirmPassword);
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_out_from_top, R.anim.anim_out_to_top);
            }
        });

        // 点击提交按钮
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means leading and trailing spaces never become part of the password,
                // and an entry of only spaces counts as empty.
                newPassword = newPasswordEdit.getText().toString().trim();
                confirmPassword = confirmPasswordEdit.getText().toString().trim();

                // The only checks are that both fields are non-empty and equal; any length or
                // strength rule is left to the server.
                if (newPassword.length() > 0 && confirmPassword.length() > 0) {
                    if (newPassword.equals(confirmPassword)) {
                        submitReset();
                    } else {
                        ToastUtils.showShortToast(getApplicationContext(),
                                R.string.toast_notMatchPassword);
                    }
                } else {
                    ToastUtils.showShortToast(getApplicationContext(),
                            R.string.toast_unFullPassword);
                }
            }
        });
    }

    /**
     * Sends username, token, smsCode and the new password after CryptoUtils.encode as one JSON
     * body. Only code 200 counts as success; any other code shows the generic HTTP error string,
     * not the server's errorMsg.
     */
    private void submitReset() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在提交...").sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/resetPwd/doResetPwd";
                    JSONObject params = new JSONObject();
                    params.put("username", userName);
                    params.put("token", token);
                    params.put("smsCode", smsCode);
                    params.put("newPwd", CryptoUtils.encode(newPassword));
                    HttpUtils.postJson(url, params.toString(), null, new StringCallback() {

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
                                // Both values are read only so that a reply missing either field
                                // throws and ends in the catch below.
                                json.getString("errorMsg");
                                json.getString("data");

                                if (code == 200) {
                                    dismissProgress();
                                    // No extras are passed, because the last step needs no data.
                                    Intent intent = new Intent(FindPwd2Activity.this, FindPwd3Activity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_in_from_right, R.anim.anim_in_to_left);
                                    LogUtils.logDebug("提交成功");
                                } else {
                                    LogUtils.logDebug("提交异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("提交返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("提交Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.toast_httpError)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Closes any earlier dialog first, so there is only one spinner at a time; the key listener
     * returns false so Back keeps its default behaviour.
     */
    private void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); // 用户不能通过点击对话框之外的地方取消对话框
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Drops queued messages so that no toast or dialog is shown for a screen that is going
        // away.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
        // The field is cleared only if it still points here, because a newer instance may have
        // replaced it.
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
