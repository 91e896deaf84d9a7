/*
 * Lets a user sign in on a new device by sending a username and a device code to the server's
 * Android device login endpoint. The submit button checks that a device code was typed.
 * submitLogin then builds and posts a JSON body from a worker thread. The worker thread and the
 * HTTP callbacks change the UI only by sending messageHandler codes: 1 shows the spinner, 2
 * dismisses it with a toast, and 3 dismisses it and opens MainActivity. On success the shared Bean
 * singleton gets the new token, name and permissions, and the refresh token is saved in
 * preferences.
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
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceVerificationActivity extends BaseActivity {

    private EditText usernameInput, deviceCodeInput;
    private Button submitButton;
    private TextView loginLink;

    /**
     * Shared singleton: its token and device number go into the request, and on code 200 its
     * token, name and permissions are replaced.
     */
    private Bean bean = Bean.getInstance();
    // 首选项
    private SharedPreferences preferences;
    /**
     * Created once in initViews and reused from the HTTP success callback to store the refresh
     * token.
     */
    private SharedPreferences.Editor preferencesEditor;
    // 进度提示框
    private ProgressDialog progressDialog = null;

    // 界面更新
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler(){
        // The Handler is built while the activity is constructed on the main thread, so it runs
        // there; background code sends messages here instead of touching views.
        public void handleMessage(Message message) {
            if (message.what == 1) {
                showProgressDialog((String)message.obj);
            }

            if (message.what == 2) {
                dismissProgressDialog();
                ToastUtils.showToast(DeviceVerificationActivity.this, (String)message.obj);
            }

            // Code 3 is only sent after Bean and preferences hold the new login, so MainActivity
            // starts with the new token.
            if (message.what == 3) {
                dismissProgressDialog();

                Intent intent = new Intent(DeviceVerificationActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
                finish();
            }
        }
    };

    // 取消进度提示框
    private void dismissProgressDialog() {
        // Setting the field to null after cancelling makes repeat calls do nothing and lets
        // showProgressDialog build a fresh dialog.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void setListeners() {
        loginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceVerificationActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(2130771987, 2130771992);
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the device code is required; an empty username is still sent as an empty
                // string.
                if (deviceCodeInput.length() > 0) {
                    submitLogin();
                } else {
                    ToastUtils.showToast(DeviceVerificationActivity.this, "请输入设备号");
                }
            }
        });
    }

    // 初始化界面视图
    private void initViews() {
        loginLink = (TextView)findViewById(R.id.back_view);
        usernameInput = (EditText)findViewById(R.id.username_input);
        deviceCodeInput = (EditText)findViewById(R.id.device_code_input);
        submitButton = (Button)findViewById(R.id.submit_button);

        // 打开首选项
        preferences = getSharedPreferences("HUAMANAGE101K_Data", MODE_PRIVATE);
        preferencesEditor = preferences.edit();
    }

    // 新增设备提交登录
    private void submitLogin() {
        // 启动线程
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The spinner request is queued first, so it appears before the network call
                    // starts.
                    messageHandler.obtainMessage(1, "正在提交...").sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/login_android_device";

                    JSONObject json = new JSONObject();
                    json.put("brand", DeviceHelper.getBrand());
                    json.put("code", deviceCodeInput.getText().toString());
                    json.put("imei", bean.getDeviceNumber());
                    json.put("language", DeviceHelper.getLanguage2());
                    json.put("model", DeviceHelper.getModel());
                    json.put("system", "android " + DeviceHelper.getOsVersion());
                    json.put("token", bean.getToken());
                    json.put("username", usernameInput.getText().toString());
                    json.put("version", DeviceHelper.getVersionName(DeviceVerificationActivity.this));

                    // 日志中不输出令牌和设备号
                    JSONObject loggedJson = new JSONObject(json.toString());
                    loggedJson.remove("token");
                    loggedJson.remove("code");
                    LogUtils.logDebug("JSONObject:" + loggedJson.toString());

                    // Every branch of both callbacks ends by sending message 2 or 3, and both of
                    // those dismiss the spinner.
                    HttpUtils.postJson(url, json.toString(), null, new HttpCallback.StringCallback(){
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.err_unknown)).sendToTarget();
                        }

                        public void onSuccess(String response) {
                            // 返回内容含令牌，只记录长度
                            LogUtils.logDebug("返回：" + (response == null ? 0 : response.length()));

                            try {
                                // If the body is not a JSON object, or lacks code, errorMsg or
                                // data, an exception is thrown into the catch below, which shows
                                // err_unknown.
                                JSONObject jsonOut = new JSONObject(response);
                                int code = jsonOut.getInt("code");
                                String errorMsg = jsonOut.getString("errorMsg");
                                // data is kept as text and only parsed as an object when code is
                                // 200.
                                String data = jsonOut.getString("data");

                                if (code == 200) {
                                    JSONObject jsonData = new JSONObject(data);
                                    String nickName = jsonData.getString("nickname");
                                    String token = jsonData.getString("token");
                                    String refreshToken = jsonData.getString("refreshToken");
                                    boolean superAdmin = jsonData.getBoolean("superAdmin");
                                    boolean firstLogin = jsonData.getBoolean("firstLogin");
                                    String perms = jsonData.getString("perms");

                                    // perms is itself a JSON array in text form; for example
                                    // ["a","b"] becomes the list a, b, with each element converted
                                    // through toString.
                                    List<String> list = new ArrayList<String>();
                                    //将字符串转为jsonarray
                                    JSONArray jsonArray = new JSONArray(perms);
                                    //解析jsonarray
                                    for(int i=0;i<jsonArray.length();i++){
                                        //解析获得元素
                                        list.add(jsonArray.get(i).toString());
                                    }

                                    bean.setSuperAdmin(superAdmin);
                                    bean.setFirstLogin(firstLogin);
                                    bean.setListAuthority(list);
                                    bean.setToken(token);
                                    bean.setUserName(nickName);
                                    preferencesEditor.putString("RefreshToken", refreshToken);
                                    // commit writes synchronously, so the refresh token is stored
                                    // before message 3 triggers the screen change.
                                    preferencesEditor.commit();

                                    messageHandler.sendEmptyMessage(3);
                                    LogUtils.logDebug("提交成功");
                                } else if (code == 502) {
                                    // 502 is the one status given a specific message, the
                                    // wrong-device-code toast.
                                    messageHandler.obtainMessage(2, "设备号错误").sendToTarget();
                                } else {
                                    LogUtils.logDebug("提交异常 code：" + code);
                                    // Any other status shows err_unknown with the status appended;
                                    // for example 404 gives the err_unknown text followed by "
                                    // code:404".
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.err_unknown) +
                                            " code:" + code).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("提交返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.err_unknown)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures while building or posting the request, such as a JSON put
                    // or postJson throwing, so the spinner is still dismissed.
                    LogUtils.logInfo("提交Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.err_unknown)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start(); // 线程启动
    }

    // 显示进度提示框
    private void showProgressDialog(String message) {
        // Each call cancels any dialog still showing, then builds a new one kept in the field.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touching outside does not close the dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key to the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_verification);
        DeviceHelper.setStatusBarTransparent(DeviceVerificationActivity.this);
        initViews();

        Intent intent = getIntent();
        // Pre-fills the username from the loginName extra; a missing extra leaves the field empty.
        usernameInput.setText(intent.getStringExtra("loginName"));

        setListeners();
    }

    protected void onDestroy() {
        // Drops queued messages so that a pending code 3 cannot start MainActivity after this
        // screen is gone, then closes any open dialog.
        messageHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }
}
