/*
 * Form for adding or editing a checkpoint; through its protected constructor it also serves other
 * records with the same fields. onCreate looks up the views, binds the clicks and registers the
 * "Department" receiver, then fills the form from the intent in modify mode. A tap on the
 * department field fetches the areas on a worker thread, and the handler opens DepartmentActivity
 * with them. That screen's broadcast, filtered by this class's simple name, writes the chosen name
 * and id back. Submit checks three required fields, then POSTs or PUTs the form, and the network
 * callbacks report back only through handler message codes.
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

/**
 * 巡检点管理 - 添加/修改巡检点页面. "type" is "add" or "modify"; in modify mode "map" is the row
 * NodeManager built (id, name, departmentId, department, card, remarks, number, time).
 * PatrolAccountAdd is the same form for patrolmen.
 */
public class NodeManagerAdd extends BaseActivity {
    /** What the form edits, and where it is saved. */
    private final String noun;
    /**
     * Appended to Bean.ServerURL for both POST and PUT, so an edit goes to the same path with the
     * id carried in the body.
     */
    private final String path;

    /**
     * Android creates activities through this no-argument constructor, which sets up the
     * checkpoint form.
     */
    public NodeManagerAdd() {
        this("巡检点", "/api/v1/checkpoints");
    }

    /**
     * A subclass passes its own noun and path. The noun goes into the title, the logs and nothing
     * else.
     */
    protected NodeManagerAdd(String noun, String path) {
        this.noun = noun;
        this.path = path;
    }

    //bean
    private Bean bean = Bean.getInstance();

    //部门
    private List<Map<String, Object>> departments = new ArrayList<>();
    /**
     * Set from the row in modify mode or from the "Department" broadcast. Sent as areaId.
     */
    private String departmentId;
    //数据
    private Map<String, Object> node = new HashMap<>();
    /**
     * Any value other than "add" or "modify" leaves the title unset and turns the submit button
     * into a no-op.
     */
    private String type;

    //view
    private ProgressDialog progressDialog;
    private EditText nameEdit;
    private EditText cardEdit;
    private EditText remarkEdit;
    private TextView departmentText;
    private TextView submitButton;
    private TextView backButton;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_node_manager_add);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindClickListeners();
        registerReceivers();

        type = getIntent().getStringExtra("type");
        // Replaces the empty map from the field initializer with the intent extra. In add mode
        // only the modify branches read node, so a missing extra does no harm there.
        node = (Map<String, Object>) getIntent().getSerializableExtra("map");
        if ("add".equals(type)) {
            titleText.setText("添加" + noun);
        } else if ("modify".equals(type)) {
            titleText.setText("修改" + noun);
            // String.valueOf turns a missing key into the text "null", which then shows in the
            // field.
            nameEdit.setText(String.valueOf(node.get("name")));
            cardEdit.setText(String.valueOf(node.get("card")));
            // The department name and id are filled only when the row has a departmentId.
            // Otherwise the department text stays empty and submit asks the user to choose one.
            if (node.get("departmentId") != null) {
                departmentText.setText(String.valueOf(node.get("department")));
                departmentId = node.get("departmentId").toString();
            }
            if (node.get("remarks") != null) {
                remarkEdit.setText(node.get("remarks").toString());
            }
        }
    }

    /**
     * Codes: 0 shows the spinner with msg.obj text, 1 opens the department picker, 3 only toasts,
     * 4 toasts and closes, and 402 toasts, clears the task and goes to login.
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
                Intent intent = new Intent(NodeManagerAdd.this, DepartmentActivity.class);
                // The tag is the runtime class's simple name, and departmentReceiver compares
                // against the same expression, so a subclass matches only its own picks.
                intent.putExtra("activity", NodeManagerAdd.this.getClass().getSimpleName());
                // The list is an ArrayList of HashMaps, so it can go into the intent as a
                // Serializable extra.
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open, R.anim.activity_main);
            }

            if (msg.what == 3) {
                dismissProgress();
                ToastUtils.showShortToast(NodeManagerAdd.this, (String) msg.obj);
            }

            if (msg.what == 4) {
                dismissProgress();
                ToastUtils.showShortToast(NodeManagerAdd.this, (String) msg.obj);
                // Only code 4 closes the form, and it is sent only after a save succeeds.
                finish();
                overridePendingTransition(R.anim.activity_back, R.anim.activity_close);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(NodeManagerAdd.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(NodeManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * POSTs (add) or PUTs (modify, with id) {name, card, areaId, remark} to the form's path.
     */
    private void submit(final String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(0, getResources().getString(R.string.progressdialog_waiting_message)).sendToTarget();
                    final String url = Bean.ServerURL + path;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject object = new JSONObject();
                    // The id is put only when editing, so the body for a new record has no id.
                    if (id != null) {
                        object.put("id", id);
                    }
                    // The field texts are read when the worker thread runs, not when submit is
                    // tapped.
                    object.put("name", nameEdit.getText().toString());
                    object.put("card", cardEdit.getText().toString());
                    // org.json drops a key that is put with a null value, so a null departmentId
                    // leaves areaId out of the body.
                    object.put("areaId", departmentId);
                    object.put("remark", remarkEdit.getText().toString());
                    LogUtils.logDebug(object.toString());
                    StringCallback callback = new StringCallback() {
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
                                if (code == 200) {
                                    // A null id means this was an add, which picks the toast text.
                                    handler.obtainMessage(4, id == null ? "添加成功" : "修改成功").sendToTarget();
                                    LogUtils.logDebug("保存" + noun + "成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    // A 401 shows the error and asks DeviceHelper to refresh the
                                    // token; the save is not retried, so the user has to submit
                                    // again.
                                    DeviceHelper.refreshToken(NodeManagerAdd.this);
                                } else if (code == 402) {
                                    // A 402 goes to the handler case that ends the session and
                                    // opens the login screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.account_exception)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("保存" + noun + "异常 code：" + code);
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("保存" + noun + "返回异常：" + e.getMessage());
                                handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    };
                    // A null id sends a POST to create the record; an id sends a PUT to update it.
                    if (id == null) {
                        HttpUtils.postJson(url, object.toString(), headers, callback);
                    } else {
                        HttpUtils.putJson(url, object.toString(), headers, callback);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("保存" + noun + "Exception:" + e.getMessage());
                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches the area list fresh on each tap. Message 1 then opens the picker with it.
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
                                if (code == 200) {
                                    // Clears the old list before refilling it, so repeated taps
                                    // don't pile up duplicate areas.
                                    departments.clear();
                                    JSONArray array = object.getJSONArray("data");
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        // A null parentId is stored as "0", so roots share pid "0".
                                        String parentId = "0";
                                        if (!obj.isNull("parentId")) {
                                            parentId = obj.getString("parentId");
                                        }
                                        Map<String, Object> map = new HashMap<>();
                                        // getString hands the ids over as text, which matches the
                                        // string keys that DepartmentActivity builds its tree
                                        // with.
                                        map.put("id", obj.getString("id"));
                                        map.put("pid", parentId);
                                        map.put("name", obj.getString("name"));
                                        departments.add(map);
                                    }
                                    // Sent only after the loop has finished, so the picker
                                    // receives the complete list.
                                    handler.sendEmptyMessage(1);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(3, getResources().getString(R.string.connection_exception)).sendToTarget();
                                    DeviceHelper.refreshToken(NodeManagerAdd.this);
                                } else if (code == 402) {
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

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, before queued messages are dropped and the
        // dialog is closed.
        unregisterReceiver(departmentReceiver);
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.layoutHeader_textView_back);
        submitButton = (TextView) findViewById(R.id.layoutHeader_textView_submit);
        titleText = (TextView) findViewById(R.id.layoutHeader_textView_title);
        nameEdit = (EditText) findViewById(R.id.node_manager_add_name);
        cardEdit = (EditText) findViewById(R.id.node_manager_add_card);
        departmentText = (TextView) findViewById(R.id.node_manager_add_department);
        remarkEdit = (EditText) findViewById(R.id.node_manager_add_remark);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_back, R.anim.activity_close);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order, and the first empty field shows its toast and stops the
                // submit. The department check looks at the shown text, not at departmentId.
                if (nameEdit.length() <= 0) {
                    ToastUtils.showShortToast(NodeManagerAdd.this, "名称不能为空");
                    return;
                }
                if (cardEdit.length() <= 0) {
                    ToastUtils.showShortToast(NodeManagerAdd.this, "卡号不能为空");
                    return;
                }
                if (departmentText.getText().length() <= 0) {
                    ToastUtils.showShortToast(NodeManagerAdd.this, "请选择部门");
                    return;
                }
                if ("add".equals(type)) {
                    submit(null);
                } else if ("modify".equals(type)) {
                    // Modify sends the row's id, which makes submit use PUT.
                    submit(node.get("id").toString());
                }
            }
        });

        departmentText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDepartments();
            }
        });
    }

    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        // From API 33 the export flag can be passed. NOT_EXPORTED limits delivery to broadcasts
        // from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, intentFilter);
        }
    }

    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog can't be dismissed by tapping outside it, and returning false below leaves
        // the back key to the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    private void dismissProgress() {
        // The dialog is cancelled and cleared only while it is showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Created along with the activity, so it exists before registerReceivers in onCreate passes it
     * to registerReceiver.
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "activity" check skips department picks meant for other screens.
            if (intent.getAction().equals("Department") &&
                    NodeManagerAdd.this.getClass().getSimpleName().equals(intent.getStringExtra("activity"))) {
                // The name and the id are updated together, so the shown department and the areaId
                // that submit sends stay in step.
                departmentText.setText(intent.getStringExtra("value"));
                departmentId = intent.getStringExtra("id");
            }
        }
    };
}
