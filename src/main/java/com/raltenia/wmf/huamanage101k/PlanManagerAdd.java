/*
 * Runs the screen for creating or editing one patrol plan. The form writes into a single PlanDto,
 * and the mode read in onCreate decides whether Save sends it as a new plan or as a change to an
 * existing one. Each server call runs on a worker thread and posts coded messages to the
 * main-thread Handler, which shows or closes the spinner, shows toasts and moves between screens.
 * To pick a line, the screen fetches all lines, opens DepartmentActivity with them and waits for a
 * "Department" broadcast. That broadcast sets the line and refreshes the patrolman dropdown for
 * it. bindViews must run before bindListeners, and plan is assigned only after both.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.PlanDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnPopupItemListener, but the two popups built in bindListeners each get their own
 * listener object; the activity's own onItemSelected near the end has an empty body.
 */
public class PlanManagerAdd extends BaseActivity implements OnPopupItemListener {
    /**
     * Shared singleton; all four requests in this class read its token for the Authorization
     * header.
     */
    private Bean bean = Bean.getInstance();
    /**
     * Holds at most one spinner: showProgress closes the previous dialog before replacing this
     * field, and dismissProgress nulls it after cancelling a showing dialog.
     */
    private ProgressDialog progressDialog;

    private TextView backButton;
    private TextView titleText;
    private TextView saveButton;
    private TextView startDateText;
    private TextView endDateText;
    private TextView lineText;
    private TextView typeText;
    private TextView startTimeText;
    private TextView endTimeText;
    private EditText nameInput;
    /**
     * Numeric inputs read with Integer.parseInt on Save. Patrol and rest are read only for the
     * week type, interval and plan count only for the day type, and error time only while
     * fixedTimeCheck is ticked.
     */
    private EditText patrolDurationInput;
    private EditText restDurationInput;
    private EditText intervalInput;
    private EditText planNumInput;
    private EditText errorTimeInput;
    /**
     * Each weekday box mirrors its state into the matching boolean on plan through a listener set
     * in bindListeners.
     */
    private CheckBox monCheck;
    private CheckBox tueCheck;
    private CheckBox wedCheck;
    private CheckBox thuCheck;
    private CheckBox friCheck;
    private CheckBox satCheck;
    private CheckBox sunCheck;
    /**
     * Ticking this sets plan's fixedTime flag and shows fixedTimeLayout; unticking hides the
     * layout with INVISIBLE, so its space stays reserved.
     */
    private CheckBox fixedTimeCheck;
    /**
     * weekLayout and dayLayout are switched with GONE, so only the section for the chosen plan
     * type takes space.
     */
    private LinearLayout weekLayout;
    private LinearLayout dayLayout;
    private LinearLayout fixedTimeLayout;
    /**
     * Fixed two-entry dropdown for the plan type, built once in bindListeners.
     */
    private PopupListWindow typePopup;
    private TextView patrolmanText;
    /**
     * Rebuilt on each loadPatrolmen success. Its first entry always has a null id, and choosing
     * that entry clears the patrolman on plan.
     */
    private PopupListWindow patrolmanPopup;

    //线路列表
    private List<Map<String, Object>> departments = new ArrayList<>();

    /**
     * The one object that the form edits and the requests serialise. It stays null until onCreate
     * assigns it, which happens only when the "type" extra is "add" or "modify".
     */
    private PlanDto plan;
    /**
     * Copied from the "type" intent extra. Save posts for "add", puts for "modify", and sends
     * nothing for any other value.
     */
    private String mode;

    /**
     * Created while the activity is constructed on the main thread, so messages sent from worker
     * threads are handled on that thread. Codes: 1 opens the spinner with the text in obj, 2
     * closes it and toasts obj, 3 opens the line picker, 5 toasts, closes this screen and slides
     * back, 402 toasts, closes every activity in the task and opens login.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // obj is always a String here; showProgress closes any spinner already open before
                // creating the new one.
                showProgress((String)msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd.this,(String) msg.obj);
            }
            if (msg.what == 3) {
                // Sent only after departments has been refilled, so the picker receives the full
                // line list. The "activity" extra matches the value the department receiver checks
                // for.
                dismissProgress();
                Intent intent = new Intent(PlanManagerAdd.this, DepartmentActivity.class);
                intent.putExtra("setLine", true);
                intent.putExtra("activity", "PlanManagerAdd");
                intent.putExtra("listDepartment", (Serializable)departments);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
            if (msg.what == 4) {
                dismissProgress();
                Intent intent = new Intent(PlanManagerAdd.this, DepartmentActivity.class);
                intent.putExtra("setLine", true);
                intent.putExtra("activity", "PlanManagerAdd");
                intent.putExtra("listDepartment", (Serializable)departments);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }

            if (msg.what == 5) {
                // Used only after a successful add or modify; finishing here returns to the
                // previous screen with the right-slide animation.
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd.this, (String)msg.obj);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd.this, (String)msg.obj);
                // finishAffinity closes this screen and every activity below it in the task before
                // login opens, so back from login does not reach this form.
                finishAffinity();
                Intent intent = new Intent(PlanManagerAdd.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Fetches every line and, on success, opens the line picker with them through message 3. Each
     * tap on the line label runs it again and shows a spinner first. A failure, a bad code or an
     * unparsable reply ends with message 2. A 401 also asks DeviceHelper to refresh the token, but
     * the request is not repeated, so the user has to tap again.
     */
    private void loadLines() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.get_data))
                            .sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/line";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                    .sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                // The value is discarded, but getString throws when the key is
                                // missing, so a reply without errorMsg or data falls into the
                                // catch and shows the failure toast.
                                jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // Cleared first so that repeated taps replace the list instead
                                    // of appending duplicates.
                                    departments.clear();

                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject userJsonObject = jsonArray.getJSONObject(i);
                                        // Ids are kept as the server's string form. The receiver
                                        // later parses the id it is sent back with Long.parseLong.
                                        String id = userJsonObject.getString("id");
                                        String name = userJsonObject.getString("name");

                                        Map<String, Object> department = new HashMap<>();
                                        department.put("id", id);
                                        // Every entry gets the same pid value "0".
                                        department.put("pid", "0");
                                        department.put("name", name);
                                        departments.add(department);
                                    }
                                    handler.sendEmptyMessage(3);
                                    LogUtils.logDebug("获取线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                }else {
                                    LogUtils.logDebug("获取线路异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取线路返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Refills the patrolman dropdown for the line in plan.getLineId(). With line id 12 the URL is
     * ServerURL + "/api/v1/lines/12/patrolmans/". It sends no message 1, so it opens no spinner
     * itself. It is called from onCreate in modify mode and from the department receiver after a
     * line is chosen, and both set the line id first.
     */
    private void loadPatrolmen() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/lines/" + plan.getLineId() + "/patrolmans/";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                    .sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // Old entries go first, then an entry with a null id and the
                                    // label shown for every patrolman. Choosing that entry clears
                                    // the patrolman filter on plan.
                                    patrolmanPopup.clearItems();
                                    Map<String, Object> patrolman1 = new HashMap<>();
                                    patrolman1.put("id", null);
                                    patrolman1.put("name", "所有");
                                    patrolmanPopup.addItem(patrolman1);

                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject userJsonObject = jsonArray.getJSONObject(i);
                                        // The id is stored as a Long. The dropdown listener turns
                                        // it back into a long with toString and parseLong.
                                        long id = userJsonObject.getLong("id");
                                        String name = userJsonObject.getString("name");

                                        Map<String, Object> patrolman = new HashMap<>();
                                        patrolman.put("id", id);
                                        // org.json's getString turns a JSON null into the text
                                        // "null". This check shows such a patrolman with an empty
                                        // label instead.
                                        if ("null".equals(name)) {
                                            patrolman.put("name", "");
                                        } else {
                                            patrolman.put("name", name);
                                        }
                                        patrolmanPopup.addItem(patrolman);
                                    }
                                    // Called directly here instead of through the handler. It
                                    // closes whatever spinner is open at the time, such as one
                                    // left by an earlier request.
                                    dismissProgress();
                                    LogUtils.logDebug("获取巡检员成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                }else {
                                    LogUtils.logDebug("获取巡检员异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取巡检员返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取巡检员Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Sends plan to the server as a new plan via POST. Message 5 then closes the screen on code
     * 200, and every other outcome mirrors loadLines. It reads plan only after Save has validated
     * the inputs and copied them in.
     */
    private void addPlan() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.get_data))
                            .sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/plans";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json = new JSONObject();
                    // Every field is sent whatever the plan type is. Fields that do not belong to
                    // the chosen type carry whatever value plan holds for them, whether a default
                    // or one copied in by an earlier save.
                    json.put("endDate", plan.getEndDate());
                    json.put("endTime", plan.getEndTime());
                    json.put("errorTime", plan.getErrorTime());
                    json.put("fixedOrder", plan.isFixedOrder());
                    json.put("fixedTime", plan.isFixedTime());
                    json.put("fri", plan.isFri());
                    json.put("interval", plan.getInterval());
                    json.put("lineId", plan.getLineId());
                    // The id is a reference type. When it is null, JSONObject.put removes the key,
                    // so the body has no patrolmanId and no JSON null.
                    json.put("patrolmanId", plan.getPatrolmanId());
                    json.put("mon", plan.isMon());
                    json.put("name", plan.getName());
                    json.put("patrol", plan.getPatrol());
                    json.put("planNum", plan.getPlanNum());
                    json.put("planType", plan.getPlanType());
                    json.put("rest", plan.getRest());
                    json.put("sat", plan.isSat());
                    json.put("startDate", plan.getStartDate());
                    json.put("startTime", plan.getStartTime());
                    json.put("sun", plan.isSun());
                    json.put("thu", plan.isThu());
                    json.put("tue", plan.isTue());
                    json.put("wed", plan.isWed());
                    LogUtils.logDebug(json.toString());
                    // The body is the JSON text built above, which is also logged at debug level
                    // just before.
                    HttpUtils.postJson(url, json.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                    .sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                // Read only to make sure the key is there; a reply without it
                                // lands in the catch below.
                                jsonObject.getString("data");
                                if (code == 200) {
                                    // The success text goes in obj so that message 5 can toast it
                                    // before the screen closes.
                                    handler.obtainMessage(5, "添加成功")
                                            .sendToTarget();
                                    LogUtils.logDebug("添加计划成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd.this);
                                }else  if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                }else {
                                    LogUtils.logDebug("添加计划异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加计划返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加计划Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels and forgets the dialog only while it is showing. A dialog already closed some other
     * way stays in the field until showProgress replaces it.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    /**
     * Attaches every click, check and picker listener and builds both dropdowns. The views must
     * already be bound. The listeners read plan only when an event fires, so plan may be assigned
     * after this runs.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: name, line, type-specific numbers, then error time.
                // The first empty one shows its toast and stops the save.
                if (nameInput.length() <= 0) {
                    ToastUtils.showShortToast(PlanManagerAdd.this, "名称不能为空");
                    return;
                }
                // Tests the label's text and not plan's line id. The label is filled by the
                // department receiver, or in modify mode from the plan's line name.
                if (lineText.length() <= 0) {
                    ToastUtils.showShortToast(PlanManagerAdd.this, "请选择线路");
                    return;
                }
                // The branch is chosen by the label shown in typeText, not by plan's planType. A
                // label matching neither type skips both number checks.
                if ("按星期".equals(typeText.getText().toString())) {
                    if (patrolDurationInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd.this, "请输入巡检时长");
                        return;
                    }
                    if (restDurationInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd.this, "请输入休息时长");
                        return;
                    }
                    // These values are already stored on plan when a later check returns early,
                    // and they stay there until the next save.
                    plan.setPatrol(Integer.parseInt(patrolDurationInput.getText().toString()));
                    plan.setRest(Integer.parseInt(restDurationInput.getText().toString()));
                }
                if ("按天".equals(typeText.getText().toString())) {
                    if (intervalInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd.this, "请输入天数间隔");
                        return;
                    }
                    if (planNumInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd.this, "请输入巡检次数");
                        return;
                    }
                    plan.setInterval(Integer.parseInt(intervalInput.getText().toString()));
                    plan.setPlanNum(Integer.parseInt(planNumInput.getText().toString()));
                }
                // The error time is needed only for fixed-time plans. When the box is unticked,
                // plan keeps whatever error time it already had.
                if (fixedTimeCheck.isChecked()) {
                    if (errorTimeInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd.this, "请输入误差时长");
                        return;
                    }
                    plan.setErrorTime(Integer.parseInt(errorTimeInput.getText().toString()));
                }
                // The name is copied only once every check has passed, just before the request
                // starts.
                plan.setName(nameInput.getText().toString());
                if ("add".equals(mode)) {
                    addPlan();
                } else if ("modify".equals(mode)) {
                    modifyPlan();
                }
            }
        });
        // Keeps plan's flag and the error-time section in step with the box. This also fires when
        // onCreate changes the box's state in modify mode.
        fixedTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setFixedTime(true);
                    fixedTimeLayout.setVisibility(View.VISIBLE);
                } else {
                    plan.setFixedTime(false);
                    fixedTimeLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Each weekday listener copies isChecked into plan. setChecked in onCreate fires these
        // only when it changes a box's state, which gives the same value plan already holds.
        monCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setMon(true);
                } else {
                    plan.setMon(false);
                }
            }
        });
        tueCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setTue(true);
                } else {
                    plan.setTue(false);
                }
            }
        });
        wedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setWed(true);
                } else {
                    plan.setWed(false);
                }
            }
        });
        thuCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setThu(true);
                } else {
                    plan.setThu(false);
                }
            }
        });
        friCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setFri(true);
                } else {
                    plan.setFri(false);
                }
            }
        });
        satCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setSat(true);
                } else {
                    plan.setSat(false);
                }
            }
        });
        sunCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    plan.setSun(true);
                } else {
                    plan.setSun(false);
                }
            }
        });
        // Each tap makes a fresh request. The picker opens only after the lines arrive.
        lineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLines();
            }
        });
        // The picker opens on today's date whatever date is shown. A chosen date later than the
        // date in endDateText is rejected with a toast, leaving the old start date in place.
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(PlanManagerAdd.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                String months = "";
                                // DatePicker months are zero-based: month index 2 becomes "03",
                                // and day 7 becomes "07". This builds zero-padded yyyy-MM-dd text
                                // for both the label and parsing.
                                if (month + 1 < 10) {
                                    months = "0" + (month + 1);
                                } else {
                                    months = (month + 1) + "";
                                }
                                String days = "";
                                if (dayOfMonth < 10) {
                                    days = "0" + dayOfMonth;
                                } else {
                                    days = dayOfMonth + "";
                                }
                                long curDate = DateUtils.parseTime(year + "-" + months + "-" + days, "yyyy-MM-dd");
                                long endDate = DateUtils.parseTime(endDateText.getText().toString(), "yyyy-MM-dd");
                                // Only strictly later dates are rejected, so a start date equal to
                                // the end date is accepted.
                                if (curDate > endDate) {
                                    ToastUtils.showShortToast(PlanManagerAdd.this, "开始时间不能大于结束时间");
                                    return;
                                }
                                // The label and plan are updated together, so the text that later
                                // comparisons parse matches what is sent.
                                startDateText.setText(year + "-" + months + "-" + days);
                                plan.setStartDate(DateUtils.parseTime(year + "-" + months + "-" + days, "yyyy-MM-dd"));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                //设置选择时间范围
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L);
                // Allowed range runs from now to 365 days ahead. 365*24*60*60 = 31,536,000 fits in
                // an int, and the trailing 1000L makes the product 31,536,000,000 ms as a long.
                // The same limits apply to both date pickers.
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });
        // Mirror of the start-date picker: it compares against the date in startDateText and
        // rejects an end date earlier than that.
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(PlanManagerAdd.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                String months = "";
                                if (month + 1 < 10) {
                                    months = "0" + (month + 1);
                                } else {
                                    months = (month + 1) + "";
                                }
                                String days = "";
                                if (dayOfMonth < 10) {
                                    days = "0" + dayOfMonth;
                                } else {
                                    days = dayOfMonth + "";
                                }
                                long curDate = DateUtils.parseTime(year + "-" + months + "-" + days, "yyyy-MM-dd");
                                long startDate = DateUtils.parseTime(startDateText.getText().toString(), "yyyy-MM-dd");
                                // Equal dates pass here too, so a plan may start and end on the
                                // same day.
                                if (startDate > curDate) {
                                    ToastUtils.showShortToast(PlanManagerAdd.this,"开始时间不能大于结束时间");
                                    return;
                                }
                                endDateText.setText(year + "-" + months + "-" + days);
                                plan.setEndDate(DateUtils.parseTime(year + "-" + months + "-" + days, "yyyy-MM-dd"));
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                //设置选择时间范围
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L);
                datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });
        // 24-hour picker that always opens at 00:00, not at the time shown. No check compares the
        // start time against the end time.
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(PlanManagerAdd.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourOfDays = "";
                        // Pads single digits, so hour 9 and minute 5 become "09:05", the form that
                        // parseTime reads with "HH:mm".
                        if (hourOfDay < 10) {
                            hourOfDays = "0" + hourOfDay;
                        } else {
                            hourOfDays = hourOfDay + "";
                        }
                        String minutes = "";
                        if (minute < 10) {
                            minutes = "0" + minute;
                        } else {
                            minutes = minute + "";
                        }
                        startTimeText.setText(hourOfDays + ":" + minutes);
                        // plan gets the value DateUtils.parseTime returns for the padded text, the
                        // same parsing onCreate uses for the initial labels.
                        plan.setStartTime(DateUtils.parseTime(hourOfDays + ":" + minutes, "HH:mm"));
                    }
                }, 0, 0, true);
                timePickerDialog.show();
            }
        });
        // Same as the start-time picker, writing to endTimeText and plan's end time.
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(PlanManagerAdd.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hourOfDays = "";
                        if (hourOfDay < 10) {
                            hourOfDays = "0" + hourOfDay;
                        } else {
                            hourOfDays = hourOfDay + "";
                        }
                        String minutes = "";
                        if (minute < 10) {
                            minutes = "0" + minute;
                        } else {
                            minutes = minute + "";
                        }
                        endTimeText.setText(hourOfDays + ":" + minutes);
                        plan.setEndTime(DateUtils.parseTime(hourOfDays + ":" + minutes, "HH:mm"));
                    }
                }, 0, 0, true);
                timePickerDialog.show();
            }
        });

        // The entry ids "0" and "1" are strings. The selection listener parses them into plan's
        // planType: 0 for the week-based label, 1 for the day-based one.
        typePopup = new PopupListWindow(this, this);
        Map<String, Object> map1 = new HashMap<>();
        map1.put("id", "0");
        map1.put("name", "按星期");
        typePopup.addItem(map1);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("id", "1");
        map2.put("name", "按天");
        typePopup.addItem(map2);
        typePopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> content) {
                // planType comes from the entry id, while visibility and later validation follow
                // the name text. Both come from the same entry, so they stay in step.
                plan.setPlanType(Integer.parseInt(content.get("id").toString()));
                typeText.setText(content.get("name").toString());
                if ("按星期".equals(content.get("name").toString())) {
                    weekLayout.setVisibility(View.VISIBLE);
                    dayLayout.setVisibility(View.GONE);
                } else if ("按天".equals(content.get("name").toString())) {
                    weekLayout.setVisibility(View.GONE);
                    dayLayout.setVisibility(View.VISIBLE);
                }
                typePopup.dismiss();
            }
        });
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown is sized to the label's width at tap time, then opened below it.
                typePopup.setWidth(typeText.getWidth());
                typePopup.setFocusable(true);
                typePopup.setTouchable(true);
                typePopup.showAsDropDown(typeText);
            }
        });

        // Starts empty. Until loadPatrolmen succeeds, tapping the label opens a dropdown with no
        // entries.
        patrolmanPopup = new PopupListWindow(this, this);
        patrolmanPopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> content) {
                // A null id clears the patrolman on plan. Otherwise the stored Long is turned back
                // into a long through its string form.
                plan.setPatrolmanId(content.get("id") == null ? null : Long.parseLong(content.get("id").toString()));
                plan.setPatrolmanName(content.get("name") == null ? "" : content.get("name").toString());
                patrolmanText.setText(content.get("name").toString());
                patrolmanPopup.dismiss();
            }
        });
        patrolmanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patrolmanPopup.setWidth(patrolmanText.getWidth());
                patrolmanPopup.setFocusable(true);
                patrolmanPopup.setTouchable(true);
                patrolmanPopup.showAsDropDown(patrolmanText);
            }
        });

    }

    /**
     * Finds every view the form uses. It must run before bindListeners and before onCreate reads
     * any label.
     */
    private void bindViews() {
        backButton = (TextView) findViewById(R.id.back_button);
        saveButton = (TextView)findViewById(R.id.save_button);
        titleText = (TextView)findViewById(R.id.title_text);
        startDateText = (TextView)findViewById(R.id.start_date_text);
        endDateText = (TextView)findViewById(R.id.end_date_text);
        lineText = (TextView)findViewById(R.id.line_text);
        patrolmanText = (TextView)findViewById(R.id.patrolman_text);
        typeText = (TextView)findViewById(R.id.type_text);
        startTimeText = (TextView)findViewById(R.id.start_time_text);
        endTimeText = (TextView)findViewById(R.id.end_time_text);
        nameInput = (EditText)findViewById(R.id.name_input);
        patrolDurationInput = (EditText)findViewById(R.id.patrol_duration_input);
        restDurationInput = (EditText)findViewById(R.id.rest_duration_input);
        intervalInput = (EditText)findViewById(R.id.interval_input);
        planNumInput = (EditText)findViewById(R.id.plan_num_input);
        errorTimeInput = (EditText)findViewById(R.id.error_time_input);
        monCheck = (CheckBox)findViewById(R.id.mon_check);
        tueCheck = (CheckBox)findViewById(R.id.tue_check);
        wedCheck = (CheckBox)findViewById(R.id.wed_check);
        thuCheck = (CheckBox)findViewById(R.id.thu_check);
        friCheck = (CheckBox)findViewById(R.id.fri_check);
        satCheck = (CheckBox)findViewById(R.id.sat_check);
        sunCheck = (CheckBox)findViewById(R.id.sun_check);
        fixedTimeCheck = (CheckBox)findViewById(R.id.fixed_time_check);
        weekLayout = (LinearLayout)findViewById(R.id.week_layout);
        dayLayout = (LinearLayout)findViewById(R.id.day_layout);
        fixedTimeLayout = (LinearLayout)findViewById(R.id.fixed_time_layout);

        // Defaults to today through 30 days ahead, both as yyyy-MM-dd text. In add mode onCreate
        // parses these labels into plan. In modify mode it overwrites them.
        startDateText.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
        endDateText.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), 30));
    }

    /**
     * Same body as addPlan plus the plan's id, sent with PUT to the same "/api/v1/plans" URL. On
     * code 200, message 5 closes the screen with the update text.
     */
    private void modifyPlan() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.get_data))
                            .sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/plans";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json = new JSONObject();
                    // The id comes from the PlanDto passed in the intent, so modify mode must have
                    // received one.
                    json.put("id", plan.getId());
                    json.put("endDate", plan.getEndDate());
                    json.put("endTime", plan.getEndTime());
                    json.put("errorTime", plan.getErrorTime());
                    json.put("fixedOrder", plan.isFixedOrder());
                    json.put("fixedTime", plan.isFixedTime());
                    json.put("fri", plan.isFri());
                    json.put("interval", plan.getInterval());
                    json.put("lineId", plan.getLineId());
                    json.put("patrolmanId", plan.getPatrolmanId());
                    json.put("mon", plan.isMon());
                    json.put("name", plan.getName());
                    json.put("patrol", plan.getPatrol());
                    json.put("planNum", plan.getPlanNum());
                    json.put("planType", plan.getPlanType());
                    json.put("rest", plan.getRest());
                    json.put("sat", plan.isSat());
                    json.put("startDate", plan.getStartDate());
                    json.put("startTime", plan.getStartTime());
                    json.put("sun", plan.isSun());
                    json.put("thu", plan.isThu());
                    json.put("tue", plan.isTue());
                    json.put("wed", plan.isWed());
                    LogUtils.logDebug(json.toString());
                    HttpUtils.putJson(url, json.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                    .sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");
                                if (code == 200) {
                                    // The update text goes in obj for message 5 to toast before
                                    // finishing.
                                    handler.obtainMessage(5, "修改成功")
                                            .sendToTarget();
                                    LogUtils.logDebug("修改计划成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                }else {
                                    LogUtils.logDebug("修改计划异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("修改计划返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("修改计划Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Listens for the "Department" action from the line picker. onDestroy unregisters it.
     */
    private void registerDepartmentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        // On Android 13 and later the receiver is registered as not exported, so only broadcasts
        // from inside this app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, intentFilter);
        }
    }

    @Override
    public void onItemSelected(Map<String, Object> content) {

    }

    /**
     * Accepts only "Department" broadcasts whose "activity" extra names this screen. It reads the
     * line id from "id" and the label from "value".
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("Department".equals(intent.getAction())) {
                if ("PlanManagerAdd".equals(intent.getStringExtra("activity"))) {
                    long lineId;
                    try {
                        // Long.parseLong throws NumberFormatException for both null and
                        // non-numeric text. Such a broadcast is logged and ignored, and the
                        // current line stays as it was.
                        lineId = Long.parseLong(intent.getStringExtra("id"));
                    } catch (NumberFormatException e) {
                        LogUtils.logDebug("线路id异常：" + e.getMessage());
                        return;
                    }
                    // The line is stored before loadPatrolmen runs, because that method builds its
                    // URL from plan's line id.
                    lineText.setText(intent.getStringExtra("value"));
                    plan.setLineId(lineId);
                    loadPatrolmen();
                    // A new line clears any earlier patrolman choice, so plan never keeps a
                    // patrolman picked for another line.
                    patrolmanText.setText("所有");
                    plan.setPatrolmanId(null);
                    plan.setPatrolmanName(null);
                }
            }
        }
    };

    /**
     * Each call closes any earlier dialog, then builds a new one and replaces the field. The key
     * listener returns false, so keys, including back, keep their default dialog handling. Touches
     * outside the dialog do not close it.
     */
    private void showProgress(String msg) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Builds the screen, then fills plan from the intent. Views are bound and listeners attached
     * first. The department receiver is registered before plan exists, and it touches plan only
     * when a broadcast arrives.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_manager_add);
        DeviceHelper.setStatusBarTransparent(this);
        bindViews();
        bindListeners();

        registerDepartmentReceiver();

        Intent intent = getIntent();
        // The "type" extra selects add or modify. Any other value leaves plan null and the title
        // unchanged.
        mode = intent.getStringExtra("type");
        if ("add".equals(mode)) {
            titleText.setText("添加计划");
            // A new plan starts with Monday to Friday set, Saturday and Sunday left at the PlanDto
            // defaults, and planType 0.
            plan = new PlanDto();
            plan.setStartDate(DateUtils.parseTime(startDateText.getText().toString(), "yyyy-MM-dd"));
            plan.setEndDate(DateUtils.parseTime(endDateText.getText().toString(), "yyyy-MM-dd"));
            // The initial times come from whatever text the layout gives these labels, parsed as
            // "HH:mm".
            plan.setStartTime(DateUtils.parseTime(startTimeText.getText().toString(), "HH:mm"));
            plan.setEndTime(DateUtils.parseTime(endTimeText.getText().toString(), "HH:mm"));
            plan.setMon(true);
            plan.setTue(true);
            plan.setWed(true);
            plan.setThu(true);
            plan.setFri(true);
            plan.setPlanType(0);
            LogUtils.logDebug(plan.toString());
        } else if ("modify".equals(mode)) {
            titleText.setText("修改计划");
            // The plan passed by the caller becomes the object this screen edits and sends back
            // with its id in modifyPlan.
            plan = (PlanDto)intent.getSerializableExtra("PlanDto");
            nameInput.setText(plan.getName());
            startDateText.setText(DateUtils.formatTime(plan.getStartDate(), "yyyy-MM-dd"));
            endDateText.setText(DateUtils.formatTime(plan.getEndDate(), "yyyy-MM-dd"));
            startTimeText.setText(DateUtils.formatTime(plan.getStartTime(), "HH:mm"));
            endTimeText.setText(DateUtils.formatTime(plan.getEndTime(), "HH:mm"));
            lineText.setText(plan.getLineName());
            // When the plan has no patrolman name, the label keeps its layout text.
            if (plan.getPatrolmanName() != null) {
                patrolmanText.setText(plan.getPatrolmanName());
            }
            // Loads the patrolmen for the plan's existing line so the dropdown can be used without
            // choosing the line again.
            loadPatrolmen();

            if (plan.getPlanType() == 0) {
                weekLayout.setVisibility(View.VISIBLE);
                dayLayout.setVisibility(View.GONE);
                typeText.setText("按星期");
                // Each setChecked call that changes a box's state fires the listener bound
                // earlier, which writes the same value back into plan.
                if (plan.isMon()) {
                    monCheck.setChecked(true);
                } else {
                    monCheck.setChecked(false);
                }
                if (plan.isTue()) {
                    tueCheck.setChecked(true);
                } else {
                    tueCheck.setChecked(false);
                }
                if (plan.isWed()) {
                    wedCheck.setChecked(true);
                } else {
                    wedCheck.setChecked(false);
                }
                if (plan.isThu()) {
                    thuCheck.setChecked(true);
                } else {
                    thuCheck.setChecked(false);
                }
                if (plan.isFri()) {
                    friCheck.setChecked(true);
                } else {
                    friCheck.setChecked(false);
                }
                if (plan.isSat()) {
                    satCheck.setChecked(true);
                } else {
                    satCheck.setChecked(false);
                }
                if (plan.isSun()) {
                    sunCheck.setChecked(true);
                } else {
                    sunCheck.setChecked(false);
                }
                patrolDurationInput.setText(plan.getPatrol() + "");
                restDurationInput.setText(plan.getRest() + "");
            } else if (plan.getPlanType() == 1) {
                weekLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.VISIBLE);
                typeText.setText("按天");
                intervalInput.setText(plan.getInterval() + "");
                planNumInput.setText(plan.getPlanNum() + "");
            }
            // Ticking the box also makes its listener set fixedTime and show the error-time
            // section. Unticking hides that section.
            if (plan.isFixedTime()) {
                fixedTimeCheck.setChecked(true);
                errorTimeInput.setText(plan.getErrorTime() + "");
            } else {
                fixedTimeCheck.setChecked(false);
            }
            LogUtils.logDebug(plan.toString());
        }
    }

    /**
     * The receiver is unregistered first. Removing all pending handler messages stops a late reply
     * from toasting, finishing this screen or opening other screens after destruction, and an open
     * spinner is then closed.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(departmentReceiver);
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
