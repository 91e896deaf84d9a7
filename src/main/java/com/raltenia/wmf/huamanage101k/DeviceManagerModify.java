/*
 * Shows a screen for editing a patrol device: onCreate fills the fields from the "map" intent
 * extra, and save sends the edited values to the server as a JSON PUT. Network calls run on new
 * threads and report back only by posting codes to the handler, which does the UI work on the main
 * thread: 0 shows the spinner, 1 opens the department picker, 2 shows an error, 3 closes after
 * success, 4 sets the patrolman name and 402 sends the user to login. Picking a department goes
 * through DepartmentActivity, which answers with a "Department" broadcast; the receiver stores the
 * new area id, clears the patrolman and reloads the patrolman dropdown for that area.
 * departmentId, modeId and patrolmanId are filled by onCreate, the popups and the receiver, and
 * are read together by updateDevice.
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

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：修改巡检器界面
 */
public class DeviceManagerModify extends BaseActivity implements OnPopupItemListener {

    /**
     * codeEdit is filled and greyed out only in modify mode, and updateDevice never sends its
     * text; nameEdit and remarkEdit are sent.
     */
    private EditText codeEdit,nameEdit, remarkEdit;

    /**
     * departmentView's text doubles as the save check that a department has been chosen, since
     * departmentId itself is never checked.
     */
    private TextView backButton,saveButton,titleView,departmentView,modeView,patrolmanView;

    /**
     * Holds at most one live dialog: showProgress cancels any earlier one first, and hideProgress
     * sets this back to null.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared Bean instance whose token goes into the Authorization header of every request made
     * here.
     */
    private Bean bean = Bean.getInstance();

    /**
     * 部门列表
     */
    private List<Map<String, Object>> departments = new ArrayList<>();
    /**
     * All three ids are kept as strings and stay null until set. org.json's put with a null value
     * removes the key, so an unset id is left out of the saved JSON.
     */
    private String departmentId, modeId, patrolmanId;
    /**
     * Replaced in onCreate by the "map" extra; updateDevice reads its "id" entry to name the
     * device being changed.
     */
    private Map<String, Object> deviceMap = new HashMap<>();// 传递过来的值
    /**
     * departmentPopup lists the patrolmen of the chosen area and is refilled by loadPatrolmen;
     * modePopup holds the three fixed modes.
     */
    private PopupListWindow departmentPopup, modePopup;

    /**
     * 消息处理器
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler () {
        // Each code is tested separately rather than with else-if, so only one branch runs only
        // because the codes differ.
        public void handleMessage(Message msg) {
           // Code 0 is sent first by every worker thread, so the spinner appears before the
           // request starts.
           if (msg.what == 0){
               showProgress((String)msg.obj);
           }
           //选择部门
            if (msg.what == 1) {
                //关闭进度条
                hideProgress();
                //启动DepartmentActivity,选择部门。
                Intent intent = new Intent(DeviceManagerModify.this,DepartmentActivity.class);
                // This tag comes back on the picker's broadcast, and the receiver below ignores
                // any "Department" broadcast that does not carry it.
                intent.putExtra("activity", "DeviceManagerAdd");
                // departments is an ArrayList of HashMaps, so the cast to Serializable holds and
                // the whole list travels in the intent.
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
            // Code 2 is the shared failure path: the spinner is closed and the message is shown,
            // but the screen stays open so the user can retry.
            if (msg.what == 2){
                //关闭进度条
                hideProgress();
                ToastUtils.showShortToast(DeviceManagerModify.this, (String) msg.obj);
            }
            // Code 3 is sent only after the update returned code 200; the toast is shown before
            // finish so it outlives the screen.
            if (msg.what == 3){
                //关闭进度条
                hideProgress();
                ToastUtils.showShortToast(DeviceManagerModify.this, (String) msg.obj);
                //关闭Activity
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
            // Sent by loadPatrolmen when the loaded list contains the device's current
            // patrolmanId, so the stored id gets a visible name.
            if (msg.what == 4){
               //设置巡检人员
                patrolmanView.setText((String) msg.obj);
            }
            // Code 402 means the session is no longer valid: finishAffinity closes this screen and
            // the activities beneath it in its task before the login screen starts.
            if (msg.what == 402){
                hideProgress();
                ToastUtils.showShortToast(DeviceManagerModify.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(DeviceManagerModify.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 获取部门
     */
    private void loadDepartments() {
        // 开启线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception thrown before the callback is registered lands in the outer catch
                // and becomes a code 2 error.
                try {
                    handler.obtainMessage(0,getResources().getString(R.string.loading)).sendToTarget();
                    // 获取到部门数据
                    String url = Bean.ServerURL +"/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    // Null params means the URL is used as built, and only the auth header is
                    // added.
                    HttpUtils.get(url,null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 获得返回的字符串
                                JSONObject json = new JSONObject(response);
                                // "code" is the status field inside the response body, and the
                                // branches below switch on it rather than on the HTTP status.
                                int code = json.getInt("code");
                                // The value is thrown away, but getString throws when the key is
                                // missing, so a body without "errorMsg" ends in the catch and
                                // shows an error.
                                json.getString("errorMsg");
                                // "data" is read as a string and parsed again as a JSONArray, so a
                                // body without an array there also ends in the catch.
                                String data = json.getString("data");
                                if (code == 200){
                                    // 更新部门
                                    departments.clear();
                                    JSONArray jsonArray = new JSONArray(data);
                                    for(int i = 0; i < jsonArray.length(); i++ ){
                                        // 遍历 jsonarray 数组，把每一个对象转成 json 对象
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        String id = jsonObject.getString("id");// 部门id
                                        // isNull is true for both a missing key and a JSON null,
                                        // so root areas get the parent id "0" either way.
                                        String parentId = "0";// 父Id
                                        if (!jsonObject.isNull("parentId")){
                                            parentId = jsonObject.getString("parentId");
                                        }
                                        String name = jsonObject.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("pid", parentId);
                                        map.put("name", name);
                                        departments.add(map);
                                    }
                                    // The picker opens only after the whole list is built, because
                                    // the handler serializes departments into the intent.
                                    handler.sendEmptyMessage(1);
                                    LogUtils.logDebug("获取部门成功");
                                }else if(code == 401){
                                    // On 401 the user sees an error and the token is refreshed,
                                    // but the request is not repeated; the user has to tap again.
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManagerModify.this);
                                }else if (code == 402){
                                    // Code 402 leads to the login redirect in the handler.
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // 异常
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 获取巡检人员数据
     */
    private void loadPatrolmen(final String areaId){
        // 开启线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the loading spinner on the main thread before the request.
                    handler.obtainMessage(0,getResources().getString(R.string.loading)).sendToTarget();
                    // 获取巡检人员列表
                    String url = Bean.ServerURL + "/api/v1/areas/" + areaId + "/patrolmans/";
                    // An empty params map, unlike the null passed in loadDepartments, still adds
                    // no query parameters here.
                    HashMap<String, Object> params = new HashMap<>();
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 获得返回的字符串
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200){
                                    //获取成功
                                    departmentPopup.clearItems();
                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        // 得到数据
                                        long pid = object.getLong("id");
                                        String name = object.getString("name");
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", pid);
                                        // Android's org.json returns a JSON null as the text
                                        // "null", which is shown as a blank entry in the dropdown.
                                        if ("null".equals(name)) {
                                            map.put("name", "");
                                        } else {
                                            map.put("name", name);
                                        }
                                        // Compares the stored id as text, so id 15 matches "15".
                                        // After a department change patrolmanId is "", which never
                                        // matches, so the field stays blank until the user picks
                                        // someone.
                                        if (patrolmanId != null && patrolmanId.equals(pid+"")){
                                            handler.obtainMessage(4, name).sendToTarget();
                                        }
                                        departmentPopup.addItem(map);
                                    }
                                     hideProgress();//结束加载
                                }else if(code == 401){
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManagerModify.this);
                                }else if (code == 402){
                                   handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取巡检员异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检员数据返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检员Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 关闭指定的进度条
     */
    private void hideProgress() {
        // The null and isShowing checks make extra calls harmless, which matters because several
        // paths close the spinner.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            // Clearing the field lets the next showProgress start from a fresh dialog.
            progressDialog = null;
        }
    }

    /**
     * 绑定监听事件
     */
    private void bindListeners() {
        // 返回按钮
        this.backButton.setOnClickListener(new View.OnClickListener() {
            // Leaves without saving; nothing entered so far is kept.
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
        });
        // 保存按钮
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //检测数据是否完整
                if (nameEdit.length() <= 0 || departmentView.getText().length() <= 0){
                    ToastUtils.showShortToast(DeviceManagerModify.this,"名称不能为空");
                    return;
                }
                //更新数据
                updateDevice();
            }
        });
        // 部门按钮
        this.departmentView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 开始获取部门列表
                loadDepartments();
            }
        });
        // modePopup gets its own listener below, so the activity's empty onItemSelected is not
        // what handles mode picks.
        modePopup = new PopupListWindow(this, this);
        Map<String, Object> map1 = new HashMap<>();
        // These ids "0", "1" and "2" are the ones onCreate derives from the mode text, and
        // updateDevice sends them as addCheckpoint.
        map1.put("id", "0");
        map1.put("name", "正常模式");
        modePopup.addItem(map1);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("id", "1");
        map2.put("name", "采点模式");
        modePopup.addItem(map2);
        Map<String, Object> map3 = new HashMap<>();
        map3.put("id", "2");
        map3.put("name", "人员纽模式");
        modePopup.addItem(map3);
        modePopup.setListener(new OnPopupItemListener() {
            public void onItemSelected(Map<String, Object> item) {
                // A pick updates both the visible text and modeId, keeping them in step for the
                // save.
                modeView.setText(item.get("name").toString());
                modeId = item.get("id").toString();
                modePopup.dismiss();
            }
        });
        modeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The popup takes the width of its field so the dropdown lines up beneath it.
                modePopup.setWidth(modeView.getWidth());
                modePopup.setFocusable(true);
                modePopup.setTouchable(true);
                modePopup.showAsDropDown(modeView);
            }
        });

        // 巡检人员按钮
        departmentPopup = new PopupListWindow(this, this);
        departmentPopup.setListener(new OnPopupItemListener() {
            public void onItemSelected(Map<String, Object> item) {
                patrolmanId = item.get("id").toString();
                patrolmanView.setText(item.get("name").toString());
                departmentPopup.dismiss();
            }
        });
        patrolmanView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                departmentPopup.setWidth(patrolmanView.getWidth());
                departmentPopup.setFocusable(true);
                departmentPopup.setTouchable(true);
                departmentPopup.showAsDropDown(patrolmanView);
            }
        });
    }


    /**
     * 查找视图组件
     */
    private void findViews() {
        // These lookups must run before bindListeners and before onCreate fills the fields,
        // because both use these views.
        this.backButton = (TextView) findViewById(R.id.back_button);
        this.saveButton = (TextView) findViewById(R.id.save_button);
        this.titleView = (TextView) findViewById(R.id.text_head);
        this.codeEdit = (EditText) findViewById(R.id.project_code);
        this.nameEdit = (EditText) findViewById(R.id.project_name);
        this.remarkEdit = (EditText) findViewById(R.id.project_remark);
        this.departmentView = (TextView) findViewById(R.id.project_department);
        this.modeView = (TextView) findViewById(R.id.project_mode);
        this.patrolmanView = (TextView) findViewById(R.id.project_patrolman);

    }

    /**
     * 修改巡检器数据
     */
    private void updateDevice() {
        // 开启线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in the other loaders, the spinner is shown first through code 0.
                    handler.obtainMessage(0,getResources().getString(R.string.loading)).sendToTarget();
                    // 修改巡检器信息,传入的有巡检器 Id,
                    String url = Bean.ServerURL + "/api/v1/devices";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    //创建json数据。
                    JSONObject data = new JSONObject();
                    // deviceMap must have an "id"; without one, toString throws, the outer catch
                    // runs and an error is shown without any request.
                    data.put("id", deviceMap.get("id").toString());// 巡检器id
                    data.put("areaId", departmentId);// 更改部门
                    // The mode is sent under "addCheckpoint" as one of "0", "1" or "2".
                    data.put("addCheckpoint", modeId);
                    data.put("name", nameEdit.getText().toString());
                    data.put("remark", remarkEdit.getText().toString());
                    data.put("patrolmanId", patrolmanId);
                    LogUtils.logDebug(data.toString());
                    // The body is sent as a JSON string by PUT to the devices path, and the device
                    // is picked by the "id" inside the body.
                    HttpUtils.putJson(url, data.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // 获得返回的字符串
                                JSONObject object = new JSONObject(response);
                                int code = object.getInt("code");
                                object.getString("errorMsg");
                                // "data" is read only so a body without it fails into the catch;
                                // its value is not used.
                                object.getString("data");
                                if (code == 200){
                                    // Only this branch closes the screen; every other outcome
                                    // leaves the form as it is.
                                    handler.obtainMessage(3, "修改成功").sendToTarget();
                                    LogUtils.logDebug("修改巡检器成功");
                                }else if(code == 401){
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManagerModify.this);
                                }else if (code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改巡检器异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("修改巡检器返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("修改巡检器Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Required by OnPopupItemListener, but both popups get their own listeners, so this stays
     * empty.
     */
    @Override
    public void onItemSelected(Map<String, Object> item) {

    }

    /** 注册部门选择完成后的广播 */
    private void registerDepartmentReceiver() {
        // Matches the action DepartmentActivity broadcasts once a department is chosen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("Department");
        // From API 33, RECEIVER_NOT_EXPORTED is passed so this runtime receiver takes broadcasts
        // only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, filter);
        }
    }

    /**
     * 部门广播接收方法
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Department")) {
                // The "activity" tag must equal the one sent in the handler; broadcasts meant for
                // other screens are ignored.
                if ("DeviceManagerAdd".equals(intent.getStringExtra("activity"))) {
                    final String id = intent.getStringExtra("id");
                    String name = intent.getStringExtra("value");
                    departmentView.setText(name);
                    // The broadcast's id becomes the areaId sent on save.
                    departmentId = id;
                    //修改部门，人员信息需要随着部门信息改变而改变
                    patrolmanView.setText("");
                    // Set to "" rather than null, so a save before a new pick sends an empty
                    // patrolmanId instead of leaving it out.
                    patrolmanId = "";
                    // Reloads the dropdown for the new area; the old patrolman list was tied to
                    // the previous department.
                    loadPatrolmen(departmentId);
                }
            }
        }
    };
    /**
     * 销毁广播
     */
    @Override
    protected void onDestroy() {
        // 销毁广播
        unregisterReceiver(departmentReceiver);
        // This runs after the receiver is unregistered. Clearing the queue stops late replies from
        // showing dialogs or starting activities after the screen is gone.
        handler.removeCallbacksAndMessages(null);
        // Closes any open spinner so its window is not left attached to a destroyed activity.
        hideProgress();
        super.onDestroy();
    }

    /** 显示对话框 */
    private void showProgress(String message) {
        // Closes any earlier dialog first, so a second request cannot stack spinners.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog don't close it, so the user can't reach the form while a
        // request runs.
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

    /**
     * 生命周期函数：初始化
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 父类方法
        super.onCreate(savedInstanceState);

        // 设置当前视图
        setContentView(R.layout.activity_device_modify);

        // 状态栏透明
        DeviceHelper.setStatusBarTransparent(this);

        // 查找视图组件
        findViews();

        // 绑定监听方法
        bindListeners();

        // 注册部门广播
        registerDepartmentReceiver();

        // 根据 type 判断是添加还是修改
        String type = getIntent().getStringExtra("type");

        // The extra is cast to a Map without a check; its entries are read as Objects and turned
        // into text with toString.
        deviceMap = (Map<String, Object>) getIntent().getSerializableExtra("map");

        // In add mode only the title changes; every field stays empty.
        if ("add".equals(type)) {
            //启动界面
            titleView.setText("添加巡检器");
        } else if ("modify".equals(type)) {
            titleView.setText("修改巡检器");
            if (deviceMap.get("name") != null) {
                nameEdit.setText(deviceMap.get("name").toString());// 巡检器名称
            }
            if (deviceMap.get("code") != null) {
                codeEdit.setText(deviceMap.get("code").toString());// 巡检器code
                codeEdit.setTextColor(getResources().getColor(R.color.grey_text));
            }
            if (deviceMap.get("remark") != null) {
                remarkEdit.setText(deviceMap.get("remark").toString());// 巡检器备注
            }
            // Modify mode needs a "mode" entry. modeId is derived from its display text, and text
            // matching none of the three choices leaves modeId null.
            String mode = deviceMap.get("mode").toString();
            modeView.setText(mode);
            //通过 模式文字 获取 模式编号
            if (mode.equals("正常模式")){
                modeId = "0";
            }else if (mode.equals("采点模式")){
                modeId = "1";
            }else if (mode.equals("人员钮模式")){
                modeId = "2";
            }

            if (deviceMap.get("remark") != null) {
                remarkEdit.setText(deviceMap.get("remark").toString());// 巡检器备注
            }
            // patrolmanId is set before loadPatrolmen starts below, so the loaded list can be
            // matched against it to show the name.
            if (deviceMap.get("patrolmanId") != null) {// 巡检人员Id
                patrolmanId = deviceMap.get("patrolmanId").toString();
            }
            if (deviceMap.get("department") != null) {// 部门名称
                departmentView.setText(deviceMap.get("department").toString());

            }
            // A known department both sets the id sent on save and starts loading its patrolmen,
            // which also fills in the current patrolman's name.
            if (deviceMap.get("departmentId") != null) {// 部门Id
                departmentId = deviceMap.get("departmentId").toString();
                // 加载巡检人员
                loadPatrolmen(deviceMap.get("departmentId").toString());
            }
        }
    }

    /**
     * Only passes through to the base class; this screen has no pause-time work.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only passes through to the base class; nothing is reloaded on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
