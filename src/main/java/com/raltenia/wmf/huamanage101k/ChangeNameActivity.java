/*
 * Lets the user change their nickname. The field is prefilled with the current name from Bean, and
 * confirming posts it as JSON with the stored token in an Authorization header. Results return
 * through the handler: 1 shows a spinner, 2 hides it and toasts, 3 only hides it, and 4 forces a
 * fresh login. On a 200 reply the saved login name, password and refresh token are blanked before
 * message 4 clears the task and opens LoginActivity.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ChangeNameActivity extends BaseActivity {
    private TextView backButton; // 返回按钮
    private Button confirmButton; // 确认按钮
    private EditText nameInput; // 名称输入框
    private ProgressDialog progressDialog; // 进度对话框
    /**
     * Supplies both the token sent with the request and the name shown when the screen opens.
     */
    private Bean bean = Bean.getInstance(); // App全局信息
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(ChangeNameActivity.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
            }
            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(ChangeNameActivity.this, (String) msg.obj);
                // finishAffinity closes this activity and those beneath it in the task before
                // LoginActivity starts, so back cannot return to a logged-in screen.
                finishAffinity();
                Intent i = new Intent(ChangeNameActivity.this, LoginActivity.class);
                startActivity(i);
            }
        }
    };

    // 提交修改名称
    private void submitNameChange() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, "正在验证...").sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/changeNickname";
                    Map<String, String> head = new HashMap<>();
                    // The token is passed unchanged as the header value; an expired one yields a
                    // 401 reply.
                    head.put("Authorization", bean.getToken());
                    JSONObject json = new JSONObject();
                    json.put("nickname", nameInput.getText().toString());
                    HttpUtils.postJson(url, json.toString(), head, new HttpCallback.StringCallback() {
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
                                // isNull is true both for a missing key and a JSON null, so either
                                // case becomes an empty string instead of throwing.
                                String errorMsg = jsonObject.isNull("errorMsg") ? "" : jsonObject.getString("errorMsg");
                                String data = jsonObject.isNull("data") ? "" : jsonObject.getString("data"); // 直接获取json格式的字符串
                                if (code == 200) {
                                    editor.putString("LoginName", "");
                                    editor.putString("Password", "");
                                    editor.putString("RefreshToken", "");
                                    editor.commit();
                                    // Credentials are committed synchronously before message 4, so
                                    // the login screen opened by the handler finds them blank.
                                    handler.obtainMessage(4, "修改名称成功，请重新登录").sendToTarget();
                                    LogUtils.logDebug("修改名称成功，请重新登录");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.info_network_error)).sendToTarget();
                                    // Shows the generic error and asks DeviceHelper to refresh the
                                    // token. The name is not resubmitted until the user presses
                                    // confirm again.
                                    DeviceHelper.refreshToken(ChangeNameActivity.this);
                                } else if (code == 501) {
                                    handler.obtainMessage(2, "验证码错误").sendToTarget();
                                } else {
                                    LogUtils.logDebug("验证异常 code：" + code);
                                    // Other codes show the server's own text, e.g. errorMsg "busy"
                                    // and code 500 give "busy code:500". With no errorMsg the
                                    // toast reads " code:500".
                                    handler.obtainMessage(2, errorMsg + " code:" + code).sendToTarget();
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

    // 终止进度对话框
    private void dismissProgress() {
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
        // 确认按钮
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; an unchanged name is still sent to the server.
                if (nameInput.getText().length() <= 0) {
                    ToastUtils.showShortToast(ChangeNameActivity.this, "请输入名称");
                    return;
                }
                submitNameChange();
            }
        });
    }

    // 初始化
    private void initViews() {
        // 实例化各控件
        backButton = findViewById(R.id.back_button);
        confirmButton = findViewById(R.id.button_confirm);
        nameInput = findViewById(R.id.name_input);
        // Prefilling means a user who just presses confirm resubmits their current name.
        nameInput.setText(bean.getUserName());

        // Same preferences file as the cancellation screen, holding the saved login that is
        // cleared on success.
        preferences = this.getSharedPreferences("HUAMANAGE101K_Data", MODE_PRIVATE);
        editor = preferences.edit(); // 实例化编辑器
    }

    // 显示进度对话框
    private void showProgress(String msg) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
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
        setContentView(R.layout.activity_change_name);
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
        // Dropping queued messages first stops a late message 4 from finishing the task or opening
        // LoginActivity after this screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
