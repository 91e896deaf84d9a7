/*
 * Screen for creating or editing an admin account. The intent's type extra picks add or modify
 * mode, and in modify mode its map extra prefills the name, phone, department and authority
 * fields. Tapping the department or authority field fetches a list from the server on a worker
 * thread, and the handler then opens a picker screen with it. The picker's choice comes back as a
 * broadcast, which departmentReceiver writes into the text views and into departmentId or
 * authorityIds. Submit validates the form and sends a POST (add) or PUT (modify) to the users
 * endpoint. Every network outcome reaches the UI as a numbered message to the handler.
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

public class AdminAccountAdd extends BaseActivity {
    //bean
    private Bean bean = Bean.getInstance();

    //管理部门
    private List<Map<String, Object>> departments = new ArrayList<>();
    /**
     * Area id sent as areaId on submit. It is filled from the map extra in modify mode and
     * replaced by each accepted department broadcast, so in add mode it stays null until a
     * department is picked.
     */
    private String departmentId;
    //权限
    private List<Map<String, Object>> authorities = new ArrayList<>();
    /**
     * Selected roles as a list of maps. It comes from the map extra's authorityId entry in modify
     * mode, is handed to the authority picker as the current selection, and is serialized into
     * roleDtos by CryptoUtils.listToJson on submit.
     */
    private List<Map<String, Object>> authorityIds = new ArrayList<>();
    //数据
    private Map<String, Object> account = new HashMap<>();
    /**
     * Mode from the intent, "add" or "modify". Any other value, including null, leaves the title
     * unset and makes submit do nothing once validation passes.
     */
    private String type;

    //view
    private ProgressDialog progressDialog;
    private EditText nameEdit;
    private EditText phoneEdit;
    /**
     * departmentText and authorityText double as buttons that start the fetches, and submit treats
     * non-empty text in them as proof that a choice was made.
     */
    private TextView departmentText;
    private TextView authorityText;
    private TextView submitButton;
    private TextView backButton;
    private TextView titleText;

    /**
     * Views must be bound before the listeners are attached to them. The receiver is registered
     * here so that onDestroy can unregister it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_account_add_layout);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindClickListeners();
        registerReceivers();

        type = getIntent().getStringExtra("type");
        // In add mode account may be null, and it is never read there. In modify mode the map must
        // hold name, phone, authority, department and departmentId, each non-null because toString
        // is called on it, plus id for submit; authorityId is cast to the list type unchecked.
        account = (Map<String, Object>) getIntent().getSerializableExtra("map");
        if ("add".equals(type)) {
            titleText.setText("添加管理员");
        } else if ("modify".equals(type)) {
            titleText.setText("修改管理员");
            nameEdit.setText(account.get("name").toString());
            phoneEdit.setText(account.get("phone").toString());
            authorityText.setText(account.get("authority").toString());
            departmentText.setText(account.get("department").toString());
            departmentId = account.get("departmentId").toString();
            authorityIds = (List<Map<String, Object>>) account.get("authorityId");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Built during construction on the main thread, so the no-arg Handler binds to the main Looper
     * and every branch runs on the UI thread even though messages come from worker and HTTP
     * callback threads. Codes: 0 shows progress with msg.obj as text, 1 and 2 open the pickers, 3
     * toasts an error, 4 toasts success and closes, 402 toasts and restarts at login.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showProgress((String) msg.obj);
            }

            if (msg.what == 1) {
                dismissProgress();
                Intent intent = new Intent(AdminAccountAdd.this, DepartmentActivity.class);
                // departmentReceiver accepts a Department broadcast only when its activity extra
                // equals this same tag.
                intent.putExtra("activity", "AdminAccountAdd");
                // The list itself is cast to Serializable, so its runtime type must be
                // serializable; here it is the ArrayList of HashMaps that loadDepartments fills.
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
            }

            if (msg.what == 2) {
                dismissProgress();
                Intent intent = new Intent(AdminAccountAdd.this, AuthorityActivity.class);
                // The current selection travels with the full role list, so the picker receives
                // both.
                intent.putExtra("listAuthorityId", (Serializable) authorityIds);
                intent.putExtra("listAuthority", (Serializable) authorities);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_left_out);
            }

            if (msg.what == 3) {
                dismissProgress();
                ToastUtils.showShortToast(AdminAccountAdd.this, (String) msg.obj);
            }

            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(AdminAccountAdd.this, (String) msg.obj);
                // Success closes this screen with the reverse of the slide used to open the
                // pickers.
                finish();
                overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_right_out);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(AdminAccountAdd.this, (String) msg.obj);
                // finishAffinity finishes this activity and those below it with the same affinity
                // before login starts, so none of them stays behind login in the task.
                finishAffinity();
                Intent intent = new Intent(AdminAccountAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Sends a PUT of the form on a new thread, carrying the account id taken from the map extra.
     * It runs only after the submit listener's checks pass. Code 200 maps to message 4, 401 to an
     * error toast plus DeviceHelper.refreshToken, 402 to the login redirect, and any other code to
     * message 3.
     */
    private void submitUpdate(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Progress is posted before the request starts. Each path after it sends
                    // message 3, 4 or 402, and each of those dismisses the dialog.
                    handler.obtainMessage(0, getResources().getString(R.string.progressdialog_waiting_message)).sendToTarget();
                    final String url = Bean.ServerURL + "/api/v1/users";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject object = new JSONObject();
                    object.put("id", id);
                    object.put("roleDtos", CryptoUtils.listToJson(authorityIds));
                    object.put("areaId", departmentId);
                    // username carries the phone number and nickname carries the name field, the
                    // same way submitAdd builds its body.
                    object.put("username", phoneEdit.getText().toString());
                    object.put("nickname", nameEdit.getText().toString());
                    LogUtils.logDebug(object.toString());
                    HttpUtils.putJson(url, object.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                // Both lookups need their key present: if errorMsg or data is
                                // missing, getString throws and the catch reports the connection
                                // error even when code is 200.
                                object.getString("errorMsg");
                                object.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(4, "修改成功").sendToTarget();
                                    LogUtils.logDebug("修改管理员成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccountAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("修改管理员异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_exception)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改管理员异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("修改管理员返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("修改管理员Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same flow as submitUpdate, but it POSTs a body without an id.
     */
    private void submitAdd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.progressdialog_waiting_message)).sendToTarget();
                    final String url = Bean.ServerURL + "/api/v1/users";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject object = new JSONObject();
                    object.put("roleDtos", CryptoUtils.listToJson(authorityIds));
                    object.put("areaId", departmentId);
                    object.put("username", phoneEdit.getText().toString());
                    object.put("nickname", nameEdit.getText().toString());
                    LogUtils.logDebug("JSONObject:" + object.toString());
                    HttpUtils.postJson(url, object.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                object.getString("errorMsg");
                                object.getString("data");
                                if (code == 200) {
                                    handler.obtainMessage(4, "添加成功").sendToTarget();
                                    LogUtils.logDebug("添加管理员成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccountAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("添加管理员异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_exception)).sendToTarget();
                                } else if (code == 100001) {
                                    handler.obtainMessage(3, "手机号码已存在").sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加管理员异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加管理员返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加管理员Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches every area with a GET and no query parameters, and flattens them into departments.
     * Message 1 is posted only after the loop ends, so the picker never gets a partial list.
     * Non-200 codes and exceptions follow the same mapping as the submit methods.
     */
    private void loadDepartments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.progressdialog_waiting_message)).sendToTarget();
                    final String url = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                object.getString("errorMsg");
                                // data is read as a string and parsed again as an array below; if
                                // it is not an array, the JSONArray constructor throws and the
                                // catch reports the connection error.
                                String data = object.getString("data");
                                if (code == 200) {
                                    // Clearing first keeps repeated taps from appending the same
                                    // areas twice.
                                    departments.clear();
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        // This local shadows the departmentId field, so parsing
                                        // never changes the current selection.
                                        String departmentId = obj.getString("id");
                                        // A null or absent parentId becomes "0". For example,
                                        // {"id":"7","parentId":null,"name":"North"} gives id 7,
                                        // pid 0, name North, while parentId 3 gives pid 3.
                                        String parentId = "0";
                                        if (!obj.isNull("parentId")) {
                                            parentId = obj.getString("parentId");
                                        }
                                        String departmentName = obj.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", departmentId);
                                        map.put("pid", parentId);
                                        map.put("name", departmentName);
                                        departments.add(map);
                                    }
                                    handler.sendEmptyMessage(1);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccountAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_exception)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the role list and posts message 2 once it is built. Each role becomes a map with its
     * id, its name and a constant pid, so the picker gets a flat list. Errors use the same code
     * mapping as loadDepartments.
     */
    private void loadAuthorities() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.progressdialog_waiting_message)).sendToTarget();
                    final String url = Bean.ServerURL + "/api/v1/roles";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                object.getString("errorMsg");
                                String data = object.getString("data");
                                if (code == 200) {
                                    // Cleared before refilling so repeated opens do not duplicate
                                    // roles.
                                    authorities.clear();
                                    JSONArray array = new JSONArray(data);
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        String id = obj.getString("id");
                                        String name = obj.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", "0");//此处为永远的0
                                        map.put("name", name);
                                        authorities.add(map);
                                    }
                                    LogUtils.logDebug("获取权限成功");
                                    handler.sendEmptyMessage(2);
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccountAdd.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("获取权限异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.account_exception)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取权限异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取权限返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取权限Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Unregisters the receiver registered in onCreate. It then drops queued handler messages so a
     * pending result cannot open a picker or toast after teardown, and closes any showing dialog
     * so its window is not leaked.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(departmentReceiver);
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.layoutHeader_textView_back);
        submitButton = (TextView) findViewById(R.id.layoutHeader_textView_submit);
        titleText = (TextView) findViewById(R.id.layoutHeader_textView_title);
        phoneEdit = (EditText) findViewById(R.id.activity_admin_account_add_phone);
        nameEdit = (EditText) findViewById(R.id.activity_admin_account_add_name);
        departmentText = (TextView) findViewById(R.id.activity_admin_account_add_department);
        authorityText = (TextView) findViewById(R.id.activity_admin_account_add_authority);
    }

    /**
     * Submit checks run in order and stop at the first failure, each with its own toast: empty
     * name, empty phone, phone rejected by DeviceHelper.isPhoneNumber, no department text, no
     * authority text. Only the shown text is checked, not departmentId or authorityIds.
     */
    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_slide_left_in, R.anim.activity_slide_right_out);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (nameEdit.length() <= 0) {
                    ToastUtils.showShortToast(AdminAccountAdd.this, "名称不能为空");
                    return;
                }
                if (phoneEdit.length() <= 0) {
                    ToastUtils.showShortToast(AdminAccountAdd.this, "手机号不能为空");
                    return;
                }
                if (!DeviceHelper.isPhoneNumber(phoneEdit.getText().toString())) {
                    ToastUtils.showShortToast(AdminAccountAdd.this, "请输入正确的手机号");
                    return;
                }
                if (departmentText.getText().length() <= 0) {
                    ToastUtils.showShortToast(AdminAccountAdd.this, "请选择部门");
                    return;
                }
                if (authorityText.getText().length() <= 0) {
                    ToastUtils.showShortToast(AdminAccountAdd.this, "请选择权限");
                    return;
                }
                if ("add".equals(type)) {
                    submitAdd();
                } else if ("modify".equals(type)) {
                    // account is read only in modify mode, where onCreate filled it from the
                    // intent.
                    submitUpdate(account.get("id").toString());
                }
            }
        });

        departmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a fresh fetch; nothing is cached between taps.
                loadDepartments();
            }
        });

        authorityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAuthorities();
            }
        });

    }

    /**
     * One receiver takes both picker results and tells them apart by action in onReceive.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        intentFilter.addAction("AuthorityBean");
        // From API 33 the export flag can be passed. NOT_EXPORTED limits delivery to broadcasts
        // from this app; before, the app's own signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, intentFilter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private void showProgress(String message) {
        // Each call dismisses any dialog still showing, then builds a new one into the field.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false consumes no key, so the dialog's default key handling still applies,
        // including back cancelling it; only touches outside are blocked.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * The field is cleared only while the dialog is showing, and with no dialog this does nothing.
     * That is why every result message and onDestroy can call it unconditionally.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and can write the text
     * views directly.
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The id extra becomes departmentId and the value extra becomes the shown name.
            if (intent.getAction().equals("Department") &&
                    "AdminAccountAdd".equals(intent.getStringExtra("activity"))) {
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("value");
                departmentText.setText(name);
                departmentId = id;
            }

            // Authority picks come only from this app (see registerReceivers). The "id" extra
            // replaces authorityIds whole.
            if (intent.getAction().equals("AuthorityBean")) {
                String value = intent.getStringExtra("value");
                authorityText.setText(value);
                authorityIds = (List<Map<String, Object>>) intent.getSerializableExtra("id");
            }
        }
    };
}
