/*
 * Screen for creating or editing a role. The launching intent's "type" extra chooses add or modify
 * mode, and in modify mode the "map" extra pre-fills the name, description, privilege text and
 * selected privilege ids. Tapping the privilege field fetches the privilege list on a worker
 * thread, and the handler then opens AuthorityActivity with the full list and the current
 * selection. The choice comes back as an "AuthorityBean" broadcast that updates the text and
 * selectedAuthorityIds. Saving POSTs (add) or PUTs (modify) the role to /api/v1/roles. Each HTTP
 * callback reaches the UI only through handler messages 0, 1, 3, 4 and 402.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorityManagerAdd extends BaseActivity {
    /**
     * Shared singleton whose token is put into the Authorization header of every request this
     * screen sends.
     */
    private Bean bean = Bean.getInstance();

    private ProgressDialog progressDialog;

    /**
     * Flat privilege list filled by loadPrivileges, each map holding "id", "pid" and "name". It is
     * cleared before each refill, so repeated taps on the privilege field do not duplicate
     * entries.
     */
    private List<Map<String, Object>> authorityList = new ArrayList<>();
    /**
     * Current selection, sent as "privileges" on save. It is set only from the edit item in
     * onCreate or from an "AuthorityBean" broadcast, so in add mode it stays null until a
     * broadcast arrives.
     */
    private List<Map<String, Object>> selectedAuthorityIds;
    private String actionType;//add:添加,modify:修改
    /**
     * Replaced in onCreate by the "map" extra, which becomes null when no map was passed. In
     * modify mode its "id" is the role id sent by updateRole.
     */
    private Map<String, Object> editItem = new HashMap<>();

    /**
     * Runs on a new thread: it posts message 0 to show the spinner, then GETs the privilege list.
     * A 200 response refills authorityList and sends message 1, which opens the picker. Other
     * codes and parse failures send 3 or 402, and both of those close the spinner.
     */
    private void loadPrivileges() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.Loading)).sendToTarget();
                    String sUrl = Bean.ServerURL + "/api/v1/privileges";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    // Any thrown exception, including a missing "code", "errorMsg" or "data" key,
                    // ends in the catch below. That path logs and shows the error toast.
                    HttpUtils.get(sUrl, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                int code = responseObject.getInt("code");
                                String errorMsg = responseObject.getString("errorMsg");
                                String data = responseObject.getString("data");
                                if (code == 200) {
                                    authorityList.clear();
                                    JSONArray dataArray = new JSONArray(data);
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        JSONObject dataObject = dataArray.getJSONObject(i);
                                        String id = dataObject.getString("id");
                                        // A top-level privilege may come with parentId either
                                        // missing or JSON null; isNull is true for both, so both
                                        // keep the default "0".
                                        String parentId = "0";
                                        if (!dataObject.isNull("parentId")) {
                                            parentId = dataObject.getString("parentId");
                                        }
                                        String name = dataObject.getString("name");
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("id", id);
                                        item.put("pid", parentId);
                                        item.put("name", name);
                                        authorityList.add(item);
                                    }
                                    LogUtils.logDebug("获取权限成功");
                                    // Message 1 carries no payload: the handler reads
                                    // authorityList and selectedAuthorityIds directly, so the list
                                    // must be complete before this send.
                                    handler.sendEmptyMessage(1);
                                } else if (code == 401) {
                                    // Shows the error and asks for a token refresh; the privilege
                                    // request is not repeated here.
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                    DeviceHelper.refreshToken(AuthorityManagerAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("获取权限异常 code：" + code);
                                    // 402 goes with the account-missing text, and the handler then
                                    // closes the task's screens and opens LoginActivity.
                                    handler.obtainMessage(402, getResources().getString(R.string.account_missing)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取权限异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取权限返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取权限Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts a new role as JSON with "privileges", "description" and "name". The two EditText
     * values are read on the worker thread at the moment of the request. A 200 response sends
     * message 4, which toasts and closes the screen.
     */
    private void addRole() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.Loading)).sendToTarget();
                    String sUrl = Bean.ServerURL + "/api/v1/roles";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject sendObject = new JSONObject();
                    sendObject.put("privileges", CryptoUtils.listToJson(selectedAuthorityIds));
                    sendObject.put("description", descriptionEdit.getText().toString());
                    sendObject.put("name", nameEdit.getText().toString());
                    LogUtils.logDebug("JSONObject:" + sendObject.toString());
                    HttpUtils.postJson(sUrl, sendObject.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                int code = responseObject.getInt("code");
                                String errorMsg = responseObject.getString("errorMsg");
                                String data = responseObject.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(4, "添加成功").sendToTarget();
                                    LogUtils.logDebug("添加权限组成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                    DeviceHelper.refreshToken(AuthorityManagerAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("添加权限组异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_missing)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加权限组异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加权限组返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加权限组Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The dialog is cancelled and its reference dropped only while it is showing. Every handler
     * branch that ends a request calls this before its toast.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Uses the view fields, so it must run after findViews, as onCreate orders it.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.activity_open_previous, R.anim.activity_close_next);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty name is reported first, then an empty privilege text. The privilege
                // check reads authorityView's text, which the broadcast and the modify-mode
                // prefill set together with selectedAuthorityIds.
                if (nameEdit.length() <= 0) {
                    ToastUtils.showShortToast(AuthorityManagerAdd.this, "名称不能为空");
                } else if (authorityView.getText().length() <= 0) {
                    ToastUtils.showShortToast(AuthorityManagerAdd.this, "请选择权限");
                } else {
                    // With any "type" value other than "add" or "modify", a valid form sends
                    // nothing.
                    if ("add".equals(actionType)) {
                        addRole();
                    } else if ("modify".equals(actionType)) {
                        // The id is converted with toString, so any stored type works, but a
                        // missing "id" key throws a NullPointerException here.
                        updateRole(editItem.get("id").toString());
                    }
                }
            }
        });

        authorityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap refetches the list; the picker opens only after the response arrives
                // and is turned into message 1.
                loadPrivileges();
            }
        });
    }

    private TextView backButton, saveButton, titleView;
    private EditText descriptionEdit, nameEdit;
    private TextView authorityView;

    private void findViews() {
        backButton = (TextView) findViewById(R.id.backButton);
        saveButton = (TextView) findViewById(R.id.saveButton);
        titleView = (TextView) findViewById(R.id.titleView);

        descriptionEdit = (EditText) findViewById(R.id.descriptionEdit);
        nameEdit = (EditText) findViewById(R.id.nameEdit);

        authorityView = (TextView) findViewById(R.id.authorityView);
    }

    /**
     * Same flow as addRole, but it sends a PUT to the same /api/v1/roles path, with the role id
     * carried in the body rather than in the URL. A 200 response toasts and closes via message 4.
     */
    private void updateRole(String roleId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.Loading)).sendToTarget();
                    String sUrl = Bean.ServerURL + "/api/v1/roles";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject sendObject = new JSONObject();
                    sendObject.put("id", roleId);
                    sendObject.put("privileges", CryptoUtils.listToJson(selectedAuthorityIds));
                    sendObject.put("description", descriptionEdit.getText().toString());
                    sendObject.put("name", nameEdit.getText().toString());
                    LogUtils.logDebug(sendObject.toString());
                    HttpUtils.putJson(sUrl, sendObject.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                int code = responseObject.getInt("code");
                                String errorMsg = responseObject.getString("errorMsg");
                                String data = responseObject.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(4, "修改成功").sendToTarget();
                                    LogUtils.logDebug("修改权限组成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                    DeviceHelper.refreshToken(AuthorityManagerAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("修改权限组异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_missing)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改权限组异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("修改权限组返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("修改权限组Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.err_server)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Not exported (before API 33, guarded by the app's own signature permission), so only
     * broadcasts from this app reach the receiver. "Department" broadcasts are delivered too, but
     * onReceive changes state only for "AuthorityBean".
     */
    private void registerAuthorityReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        intentFilter.addAction("AuthorityBean");
        // The flag form of registerReceiver exists only from API 33, so older versions take the
        // permission overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(authorityReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(authorityReceiver, intentFilter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Built without a Looper argument inside a field initializer, so it binds to the main thread
     * that constructs the activity. Worker threads and HTTP callbacks post here whenever they need
     * to touch views.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 shows the spinner with the msg.obj text, 1 opens the picker, 3
            // shows an error toast, 4 shows a success toast and closes, and 402 returns to login.
            // The ifs are independent, and each code matches only one of them.
            if (msg.what == 0) {
                showProgress((String) msg.obj);
            }

            if (msg.what == 1) {
                dismissProgress();

                Intent newIntent = new Intent(AuthorityManagerAdd.this, AuthorityActivity.class);
                // Both the full list and the current selection go to AuthorityActivity as
                // Serializable extras; the casts compile because extras need a Serializable.
                newIntent.putExtra("listAuthorityId", (Serializable) selectedAuthorityIds);
                newIntent.putExtra("listAuthority", (Serializable) authorityList);
                startActivity(newIntent);
                overridePendingTransition(R.anim.activity_open_next, R.anim.activity_close_previous);
            }

            if (msg.what == 3) {
                dismissProgress();
                ToastUtils.showShortToast(AuthorityManagerAdd.this, (String) msg.obj);
            }
            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(AuthorityManagerAdd.this, (String) msg.obj);
                // Closes with the same reversed animation pair as the back button, so saving and
                // going back look alike.
                finish();
                overridePendingTransition(R.anim.activity_open_previous, R.anim.activity_close_next);
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(AuthorityManagerAdd.this, (String) msg.obj);
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity before LoginActivity starts, so back cannot return to them.
                finishAffinity();
                Intent intent = new Intent(AuthorityManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    private BroadcastReceiver authorityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only intents carrying one of the two registered actions, so
            // getAction() is non-null here.
            if (intent.getAction().equals("AuthorityBean")) {
                // The "value" text and the "id" list arrive in the same intent, so the displayed
                // text and the selection sent on save are replaced together.
                String name_Str = intent.getStringExtra("value");
                authorityView.setText(name_Str);
                selectedAuthorityIds = (List<Map<String, Object>>) intent.getSerializableExtra("id");
            }
        }
    };

    private void showProgress(String message) {
        // A new dialog is made for every message 0 after any still showing is dismissed, and the
        // field always refers to the latest one.
        dismissProgress();
        progressDialog = new ProgressDialog(AuthorityManagerAdd.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        // Returning false leaves every key, back included, to the dialog's default handling; only
        // touches outside the dialog are blocked, by the line above.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate and drops handler messages already queued, so a
        // queued result does not start activities or show dialogs after destruction.
        unregisterReceiver(authorityReceiver);
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authority_management_add);

        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        setListeners();

        registerAuthorityReceiver();

        // In modify mode the "map" extra must hold "name", "remark", "authority" and
        // "authorityId". The first three go through toString, so a missing key throws here.
        Intent intent = getIntent();
        actionType = intent.getStringExtra("type");
        editItem = (Map<String, Object>) intent.getSerializableExtra("map");
        if ("add".equals(actionType)) {
            titleView.setText("添加权限组");
        } else if ("modify".equals(actionType)) {
            titleView.setText("修改权限组");
            nameEdit.setText(editItem.get("name").toString());
            descriptionEdit.setText(editItem.get("remark").toString());
            authorityView.setText(editItem.get("authority").toString());
            // The prefilled ids let a modify-mode save go through without reopening the picker.
            selectedAuthorityIds = (List<Map<String, Object>>) editItem.get("authorityId");
        }
    }
}
