/*
 * Edits a daily inspection plan (planType 3) kept in one PlanDto and sends it to /api/v1/plans,
 * using POST when adding and PUT when modifying. Background threads make the HTTP calls and report
 * back through the handler's message codes. Those messages show or close the progress dialog, open
 * DepartmentActivity, close the page or return to login. A chosen line comes back as a
 * "Department" broadcast, whose receiver stores the line id and reloads the patrolman popup for
 * that line. Date, time, checkbox and popup listeners write straight into plan, and the save
 * button checks the form before savePlan turns plan into JSON.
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
import com.raltenia.wmf.bean.PlanTime;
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
 * 每天计划（planType 3）的添加与修改。"type" 为 add 或 modify，modify 时 "PlanDto" 为要修改的计划。
 * 巡检时段存放在 plan 的 planTimes 中，保存时与 PlanManagerAdd 使用同一接口。
 */
public class PlanManagerAdd2 extends BaseActivity implements OnPopupItemListener {
    /**
     * Shared singleton that supplies the Authorization token for every request in this activity.
     */
    private Bean bean = Bean.getInstance();
    private ProgressDialog progressDialog;

    private TextView backButton;
    private TextView titleText;
    private TextView saveButton;
    private TextView startDateText;
    private TextView endDateText;
    private TextView lineText;
    private TextView patrolmanText;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView addTimeButton;
    private EditText nameInput;
    private EditText errorTimeInput;
    private CheckBox fixedTimeCheck;
    private LinearLayout fixedTimeLayout;
    private LinearLayout timeListLayout;
    private PopupListWindow patrolmanPopup;

    //线路列表
    private List<Map<String, Object>> departments = new ArrayList<>();

    /**
     * The single model that every listener edits and savePlan sends. It is assigned in onCreate
     * after bindListeners has run, so listeners may only read it once they fire.
     */
    private PlanDto plan;
    /**
     * Holds the "type" extra. "add" leads to POST, and any other value that reaches savePlan leads
     * to PUT; the save button calls savePlan only for "add" or "modify".
     */
    private String mode;

    /**
     * 1 显示进度框，2 关闭进度框并提示，3 打开线路选择，5 提示并关闭页面，402 重新登录。
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The checks are separate ifs, but each message carries one what value, so exactly one
            // branch runs. Codes 2, 3, 5 and 402 all close the progress dialog first.
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd2.this, (String) msg.obj);
            }
            if (msg.what == 3) {
                dismissProgress();
                Intent intent = new Intent(PlanManagerAdd2.this, DepartmentActivity.class);
                intent.putExtra("setLine", true);
                intent.putExtra("activity", "PlanManagerAdd2");
                // departments is filled by loadLines just before message 3 is sent, so the picker
                // receives the freshly fetched lines.
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
            if (msg.what == 5) {
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd2.this, (String) msg.obj);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(PlanManagerAdd2.this, (String) msg.obj);
                // finishAffinity closes this task's activity stack before LoginActivity starts, so
                // no signed-in page stays behind the login screen.
                finishAffinity();
                Intent intent = new Intent(PlanManagerAdd2.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * 获取线路列表，成功后打开线路选择。
     */
    private void loadLines() {
        // The request is started from a worker thread. Every result, including failures, reaches
        // the UI only as handler messages, apart from the departments list built in the callback.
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
                                // The value is discarded, but getString throws when errorMsg or
                                // data is absent, so such a response lands in the catch below and
                                // shows get_failed.
                                jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    // Clearing first means repeated taps on the line field do not
                                    // pile duplicate lines into the list handed to
                                    // DepartmentActivity.
                                    departments.clear();
                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject lineJsonObject = jsonArray.getJSONObject(i);
                                        Map<String, Object> department = new HashMap<>();
                                        department.put("id", lineJsonObject.getString("id"));
                                        // Every line gets pid "0", which presents the lines to
                                        // DepartmentActivity as one flat top level rather than a
                                        // tree.
                                        department.put("pid", "0");
                                        department.put("name", lineJsonObject.getString("name"));
                                        departments.add(department);
                                    }
                                    // Only a 200 with a parseable data array opens the picker.
                                    // Every other path shows get_failed, triggers a token refresh,
                                    // or returns to login.
                                    handler.sendEmptyMessage(3);
                                    LogUtils.logDebug("获取线路成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    // On 401 the user sees get_failed and the token is refreshed.
                                    // The line request is not retried, so the user has to tap the
                                    // line field again.
                                    DeviceHelper.refreshToken(PlanManagerAdd2.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                } else {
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
     * 获取当前线路的巡更人员，第一项为"所有"。
     */
    private void loadPatrolmen() {
        // Unlike loadLines, this sends no message 1 first. It relies on a dialog already shown, or
        // on none, and closes it directly on success.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds the URL from plan's current lineId. It is called only after a line is
                    // set, by the receiver or by modify mode in onCreate.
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
                                    // The popup is rebuilt from scratch on each load, so switching
                                    // lines replaces the old patrolmen instead of adding to them.
                                    patrolmanPopup.clearItems();
                                    // The first entry has a null id and the label 所有. Choosing it
                                    // later sets patrolmanId to null, which is the value the
                                    // receiver also resets to.
                                    Map<String, Object> patrolman1 = new HashMap<>();
                                    patrolman1.put("id", null);
                                    patrolman1.put("name", "所有");
                                    patrolmanPopup.addItem(patrolman1);

                                    JSONArray jsonArray = new JSONArray(data);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject userJsonObject = jsonArray.getJSONObject(i);
                                        String name = userJsonObject.getString("name");
                                        Map<String, Object> patrolman = new HashMap<>();
                                        patrolman.put("id", userJsonObject.getLong("id"));
                                        // A name that org.json hands back as the text "null" is
                                        // shown as an empty label instead.
                                        patrolman.put("name", "null".equals(name) ? "" : name);
                                        patrolmanPopup.addItem(patrolman);
                                    }
                                    dismissProgress();
                                    LogUtils.logDebug("获取巡检员成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd2.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                } else {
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
     * 与 PlanManagerAdd 相同的请求体，另带 "planTimes"。modify 时带 "id" 并用 PUT。
     */
    private void savePlan() {
        // Serialises plan on a worker thread and posts or puts it. Message 5 closes the page on
        // success, and message 2 keeps the form open on any failure.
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
                    // Only modify sends an id. In add mode the key is left out of the body
                    // entirely.
                    if ("modify".equals(mode)) {
                        json.put("id", plan.getId());
                    }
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
                    // Each PlanTime becomes an object holding only its startTime and endTime, as
                    // stored by the add-time button (parsed from "HH:mm" text).
                    JSONArray planTimes = new JSONArray();
                    for (PlanTime planTime : plan.getPlanTimes()) {
                        JSONObject time = new JSONObject();
                        time.put("startTime", planTime.getStartTime());
                        time.put("endTime", planTime.getEndTime());
                        planTimes.put(time);
                    }
                    json.put("planTimes", planTimes);
                    LogUtils.logDebug(json.toString());
                    HttpCallback.StringCallback callback = new HttpCallback.StringCallback() {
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
                                jsonObject.getString("data");
                                if (code == 200) {
                                    // The success toast depends on mode, and message 5 also
                                    // finishes the activity, so a successful save always leaves
                                    // the page.
                                    handler.obtainMessage(5, "add".equals(mode) ? "添加成功" : "修改成功")
                                            .sendToTarget();
                                    LogUtils.logDebug("保存计划成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerAdd2.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.id_on_another_device))
                                            .sendToTarget();
                                } else {
                                    LogUtils.logDebug("保存计划异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                            .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("保存计划返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    };
                    // POST creates the plan. PUT is used for modify, and it goes to the same URL
                    // because the id travels in the body.
                    if ("add".equals(mode)) {
                        HttpUtils.postJson(url, json.toString(), headers, callback);
                    } else {
                        HttpUtils.putJson(url, json.toString(), headers, callback);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("保存计划Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.get_failed))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Cancels only a dialog that is still showing, then drops the reference so showProgress builds
     * a new one next time.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgress(String msg) {
        // Any earlier dialog is closed first, so at most one progress dialog is on screen even
        // when requests overlap.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves key events, including back, to the dialog's default handling; the
        // listener consumes nothing.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * 按 plan 的 planTimes 重建时段列表，每行带删除按钮。
     */
    private void showPlanTimes() {
        // The whole list is redrawn from plan.getPlanTimes() on every change. This keeps the rows
        // in the same order as the list that savePlan sends.
        timeListLayout.removeAllViews();
        for (final PlanTime planTime : plan.getPlanTimes()) {
            // Passing the parent with attachToRoot false lets the row use the parent's layout
            // params, while addView below does the attaching.
            View row = getLayoutInflater().inflate(R.layout.item_plan_time, timeListLayout, false);
            TextView timeText = row.findViewById(R.id.time_text);
            TextView deleteButton = row.findViewById(R.id.delete_button);
            timeText.setText(DateUtils.formatTime(planTime.getStartTime(), "HH:mm") + " - "
                    + DateUtils.formatTime(planTime.getEndTime(), "HH:mm"));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the PlanTime captured for this row from plan's list, then redraws so
                    // the remaining rows and their delete handlers match the list again.
                    plan.getPlanTimes().remove(planTime);
                    showPlanTimes();
                }
            });
            timeListLayout.addView(row);
        }
    }

    /**
     * 日期选择，返回 "yyyy-MM-dd"。
     */
    private void pickDate(final boolean start) {
        // The dialog opens on today's date, whichever field was tapped.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(PlanManagerAdd2.this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months start at 0, so both parts are padded to two digits;
                        // month 2 and day 5 become "03" and "05".
                        String months = month + 1 < 10 ? "0" + (month + 1) : (month + 1) + "";
                        String days = dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "";
                        String date = year + "-" + months + "-" + days;
                        // Both the new date and the other field's text are parsed with the same
                        // pattern, so the comparison works on epoch milliseconds.
                        long curDate = DateUtils.parseTime(date, "yyyy-MM-dd");
                        if (start) {
                            // A start after the current end date is rejected with a toast, leaving
                            // both the text and plan unchanged. Equal dates are allowed.
                            if (curDate > DateUtils.parseTime(endDateText.getText().toString(), "yyyy-MM-dd")) {
                                ToastUtils.showShortToast(PlanManagerAdd2.this, "开始时间不能大于结束时间");
                                return;
                            }
                            startDateText.setText(date);
                            plan.setStartDate(curDate);
                        } else {
                            // The mirror check for the end field: an end earlier than the shown
                            // start is refused.
                            if (DateUtils.parseTime(startDateText.getText().toString(), "yyyy-MM-dd") > curDate) {
                                ToastUtils.showShortToast(PlanManagerAdd2.this, "开始时间不能大于结束时间");
                                return;
                            }
                            endDateText.setText(date);
                            plan.setEndDate(curDate);
                        }
                    }
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        //设置选择时间范围
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 365 * 24 * 60 * 60 * 1000L);
        // Selection is limited from now up to 365 days ahead. The maximum above adds
        // 365*24*60*60*1000L = 31,536,000,000 ms, and the trailing L keeps that product in long.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * 时间选择，结果以 "HH:mm" 写入 textView。
     */
    private void pickTime(final TextView textView) {
        // Opens at 00:00 in 24-hour mode. The result is written only to the given text view, and
        // plan is untouched until the add-time button reads it.
        TimePickerDialog timePickerDialog = new TimePickerDialog(PlanManagerAdd2.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Pads both parts to two digits, so hour 7 and minute 5 become "07:05", matching
                // the "HH:mm" pattern parsed later.
                String hourOfDays = hourOfDay < 10 ? "0" + hourOfDay : hourOfDay + "";
                String minutes = minute < 10 ? "0" + minute : minute + "";
                textView.setText(hourOfDays + ":" + minutes);
            }
        }, 0, 0, true);
        timePickerDialog.show();
    }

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
                // Checks run in order (name, line, at least one time slot, then error time when
                // fixed time is on), and the first failure stops the save with a toast.
                if (nameInput.length() <= 0) {
                    ToastUtils.showShortToast(PlanManagerAdd2.this, "名称不能为空");
                    return;
                }
                if (lineText.length() <= 0) {
                    ToastUtils.showShortToast(PlanManagerAdd2.this, "请选择线路");
                    return;
                }
                if (plan.getPlanTimes().size() <= 0) {
                    ToastUtils.showShortToast(PlanManagerAdd2.this, "请添加巡检时段");
                    return;
                }
                // errorTime is read only when fixed time is checked. Otherwise plan keeps whatever
                // errorTime it already had.
                if (fixedTimeCheck.isChecked()) {
                    if (errorTimeInput.length() <= 0) {
                        ToastUtils.showShortToast(PlanManagerAdd2.this, "请输入误差时长");
                        return;
                    }
                    plan.setErrorTime(Integer.parseInt(errorTimeInput.getText().toString()));
                }
                plan.setName(nameInput.getText().toString());
                // Only "add" or "modify" reaches savePlan, so any other type extra makes save do
                // nothing after validation.
                if ("add".equals(mode) || "modify".equals(mode)) {
                    savePlan();
                }
            }
        });
        fixedTimeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both plan's flag and the visibility of the error-time row follow the checkbox.
                // In modify mode, setChecked in onCreate fires this too.
                plan.setFixedTime(isChecked);
                fixedTimeLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        lineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLines();
            }
        });
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(startTimeText);
            }
        });
        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickTime(endTimeText);
            }
        });
        // 按当前选择的开始、结束时间添加一个时段
        addTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanTime planTime = new PlanTime();
                // Each tap appends a new slot built from the two time fields' current text.
                // Earlier slots are kept and the list is redrawn.
                planTime.setStartTime(DateUtils.parseTime(startTimeText.getText().toString(), "HH:mm"));
                planTime.setEndTime(DateUtils.parseTime(endTimeText.getText().toString(), "HH:mm"));
                plan.getPlanTimes().add(planTime);
                showPlanTimes();
            }
        });

        // The popup is created here rather than in bindViews, so loadPatrolmen must not run before
        // bindListeners; onCreate keeps that order.
        patrolmanPopup = new PopupListWindow(this, this);
        patrolmanPopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> content) {
                // The id is parsed from its string form into a Long, and the 所有 entry's null id
                // becomes a null patrolmanId.
                plan.setPatrolmanId(content.get("id") == null ? null : Long.parseLong(content.get("id").toString()));
                plan.setPatrolmanName(content.get("name") == null ? "" : content.get("name").toString());
                patrolmanText.setText(content.get("name").toString());
                patrolmanPopup.dismiss();
            }
        });
        patrolmanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dropdown is sized to the patrolman field's width and anchored below it.
                patrolmanPopup.setWidth(patrolmanText.getWidth());
                patrolmanPopup.setFocusable(true);
                patrolmanPopup.setTouchable(true);
                patrolmanPopup.showAsDropDown(patrolmanText);
            }
        });
    }

    /**
     * Looks up every view and seeds the date fields. It must run before the add branch of
     * onCreate, which reads these texts back into plan.
     */
    private void bindViews() {
        backButton = (TextView) findViewById(R.id.back_button);
        saveButton = (TextView) findViewById(R.id.save_button);
        titleText = (TextView) findViewById(R.id.title_text);
        startDateText = (TextView) findViewById(R.id.start_date_text);
        endDateText = (TextView) findViewById(R.id.end_date_text);
        lineText = (TextView) findViewById(R.id.line_text);
        patrolmanText = (TextView) findViewById(R.id.patrolman_text);
        startTimeText = (TextView) findViewById(R.id.start_time_text);
        endTimeText = (TextView) findViewById(R.id.end_time_text);
        addTimeButton = (TextView) findViewById(R.id.add_time_button);
        nameInput = (EditText) findViewById(R.id.name_input);
        errorTimeInput = (EditText) findViewById(R.id.error_time_input);
        fixedTimeCheck = (CheckBox) findViewById(R.id.fixed_time_check);
        fixedTimeLayout = (LinearLayout) findViewById(R.id.fixed_time_layout);
        timeListLayout = (LinearLayout) findViewById(R.id.time_list_layout);

        startDateText.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
        // The default range runs from today to 30 days later. Both strings use "yyyy-MM-dd" so
        // pickDate can parse them.
        endDateText.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), 30));
    }

    private void registerDepartmentReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("Department");
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(departmentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(departmentReceiver, intentFilter);
        }
    }

    /**
     * The body is empty. Patrolman choices are handled by the listener passed to setListener in
     * bindListeners.
     */
    @Override
    public void onItemSelected(Map<String, Object> content) {

    }

    /**
     * 接收 DepartmentActivity 选中的线路，只处理 activity 为 "PlanManagerAdd2" 的广播。
     */
    private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DepartmentActivity may serve several screens, so only broadcasts tagged
            // "PlanManagerAdd2" are taken.
            if ("Department".equals(intent.getAction())
                    && "PlanManagerAdd2".equals(intent.getStringExtra("activity"))) {
                long lineId;
                try {
                    // A missing or non-numeric id throws NumberFormatException, and the broadcast
                    // is then ignored with the line and patrolman left as they were.
                    lineId = Long.parseLong(intent.getStringExtra("id"));
                } catch (NumberFormatException e) {
                    LogUtils.logDebug("线路id异常：" + e.getMessage());
                    return;
                }
                lineText.setText(intent.getStringExtra("value"));
                plan.setLineId(lineId);
                // A new line invalidates the earlier patrolman choice. The popup is reloaded for
                // this line and the selection falls back to 所有 with a null id.
                loadPatrolmen();
                patrolmanText.setText("所有");
                plan.setPatrolmanId(null);
                plan.setPatrolmanName(null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before listeners, and the receiver is registered before plan is
        // assigned. A broadcast reaching it in between would find plan null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_manager_add2);
        DeviceHelper.setStatusBarTransparent(this);
        bindViews();
        bindListeners();

        registerDepartmentReceiver();

        Intent intent = getIntent();
        // The mode decides how plan is created. Add builds a fresh PlanDto, while modify takes the
        // serialized plan passed with the intent.
        mode = intent.getStringExtra("type");
        if ("add".equals(mode)) {
            titleText.setText("添加计划");
            plan = new PlanDto();
            // The add form's dates come from the default texts set in bindViews, converted to
            // epoch milliseconds.
            plan.setStartDate(DateUtils.parseTime(startDateText.getText().toString(), "yyyy-MM-dd"));
            plan.setEndDate(DateUtils.parseTime(endDateText.getText().toString(), "yyyy-MM-dd"));
            // 每天：一周七天都巡检
            plan.setMon(true);
            plan.setTue(true);
            plan.setWed(true);
            plan.setThu(true);
            plan.setFri(true);
            plan.setSat(true);
            plan.setSun(true);
            // All seven weekdays set to true together with planType 3 is what marks the plan as a
            // daily one.
            plan.setPlanType(3);
        } else if ("modify".equals(mode)) {
            titleText.setText("修改计划");
            plan = (PlanDto) intent.getSerializableExtra("PlanDto");
            // A missing slot list is replaced with an empty one, so showPlanTimes, the add button
            // and the save check can use the list directly.
            if (plan.getPlanTimes() == null) {
                plan.setPlanTimes(new ArrayList<PlanTime>());
            }
            nameInput.setText(plan.getName());
            startDateText.setText(DateUtils.formatTime(plan.getStartDate(), "yyyy-MM-dd"));
            endDateText.setText(DateUtils.formatTime(plan.getEndDate(), "yyyy-MM-dd"));
            lineText.setText(plan.getLineName());
            // Without a stored patrolman name, the field keeps its layout text.
            if (plan.getPatrolmanName() != null) {
                patrolmanText.setText(plan.getPatrolmanName());
            }
            // Fills the popup for the plan's existing line, so the patrolman can be changed
            // without picking the line again.
            loadPatrolmen();
            if (plan.isFixedTime()) {
                fixedTimeCheck.setChecked(true);
                errorTimeInput.setText(plan.getErrorTime() + "");
            }
            // Draws the slots carried by the passed plan, after the null list has been replaced.
            showPlanTimes();
        }
        LogUtils.logDebug(String.valueOf(plan));
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        unregisterReceiver(departmentReceiver);
        // Drops any messages the worker threads posted that have not run yet, so none of them acts
        // on this activity after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
