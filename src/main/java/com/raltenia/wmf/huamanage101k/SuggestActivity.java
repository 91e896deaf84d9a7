/*
 * Feedback form: the submit button requires at least 10 characters, then a worker thread posts
 * `{"content": text}` with the user's token from `Bean`. Results cross back to the UI thread as
 * `Handler` messages. Code 1 shows a spinner, 2 shows an error toast, 3 shows a thanks toast and
 * closes the screen, and 402 clears the task and opens login. `showProgress` and `dismissProgress`
 * share one `progressDialog` field, so at most one spinner exists at a time.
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
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestActivity extends BaseActivity {
    private EditText contentEdit;
    private ProgressDialog progressDialog;
    private TextView backButton;
    private TextView submitButton;
    private Bean bean = Bean.getInstance();

    /**
     * 自定义handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The checks are independent ifs, but each message carries one what value, so only one
            // branch runs.
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(SuggestActivity.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
                ToastUtils.showShortToast(SuggestActivity.this, (String) msg.obj);
                //返回到上一个页面
                finish();
                overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_right);
            }
            // `finishAffinity` closes this activity and those below it in the task before login
            // starts, leaving the user no way back into signed-in screens.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(SuggestActivity.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(SuggestActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 提交反馈信息
     */
    private void submitFeedback() {
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner is requested through the handler because this code runs off the
                    // UI thread.
                    handler.obtainMessage(1, "正在上传...").sendToTarget();
                    String urlPath = Bean.ServerURL + "/api/v1/feedbacks";
                    Map<String, String> map = new HashMap<>();
                    map.put("Authorization", bean.getToken());
                    //创建参数
                    JSONObject params = new JSONObject();
                    // The EditText is read on the worker thread at the moment the request is
                    // built, not when the button was pressed.
                    params.put("content", contentEdit.getText().toString());

                    HttpUtils.postJson(urlPath, params.toString(), map, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.text_error_info_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jb = new JSONObject(response);
                                int code = jb.getInt("code");
                                String errorMsg = jb.getString("errorMsg");
                                String data = jb.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(3, "感谢您的反馈,我们会尽快处理您的意见。").sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.text_error_info_server)).sendToTarget();
                                    DeviceHelper.refreshToken(SuggestActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.text_error_info_uid)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("意见反馈异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.text_error_info_server)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("意见反馈返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.text_error_info_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("意见反馈Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.text_error_info_server)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * 关闭正在显示的进度条
     */
    private void dismissProgress() {
        // Does nothing when no dialog exists. Clearing the field lets the next `showProgress`
        // build a fresh dialog.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            progressDialog = null;
        }
    }

    /**
     * 绑定事件
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //返回到上一个页面
                finish();
                overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_right);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // `length()` counts characters in the field, e.g. 9 characters shows the toast and
                // 10 submits.
                if (contentEdit.length() < 10) {
                    ToastUtils.showShortToast(SuggestActivity.this, "请输入至少10个文字内容");
                } else {
                    submitFeedback();
                }
            }
        });
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        backButton = findViewById(R.id.textViewBack);
        submitButton = findViewById(R.id.textViewSubmit);
        contentEdit = findViewById(R.id.editContent);
    }

    /**
     * 显示正在上传进度条
     */
    private void showProgress(String info) {
        // A dialog is built only when none exists, so repeated code-1 messages neither stack
        // dialogs nor change the text of an open one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(info);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // Returning false leaves every key to the dialog's default handling.
                    return false;
                }
            });
            progressDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggest);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped first so no toast or dialog is shown for a destroyed
        // activity, then any open spinner is closed.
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
