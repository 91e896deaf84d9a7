/*
 * Collects the filters for a patrol statistics query (a date and time range, an area, a
 * checkpoint, a device and a patrolman), checks the range and opens
 * PatrolStatisticsDetailsActivity with the chosen values. onCreate binds the views, attaches click
 * handlers, fetches the area list on a background thread and registers a broadcast receiver. Area,
 * checkpoint, device and patrolman choices are made on other screens, and their answers come back
 * as "Department" and "SelectData" broadcasts that the receiver writes into the filter fields. A
 * filter left at "all" is left out of the query map entirely.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;

import com.raltenia.wmf.bean.Bean;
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

public class PatrolStatisticsQueryActivity extends BaseActivity implements OnPopupItemListener {

    /**
     * Shared singleton; this screen uses it only for the auth token sent with the area request.
     */
    private Bean mBean = Bean.getInstance();

    /**
     * Each of these three starts as the sentinel "all" and is replaced by the decimal id from a
     * "SelectData" broadcast; only a non-"all" value becomes a query parameter.
     */
    private String node = "all";
    private String device = "all";
    private String user = "all";

    private TextView backView;
    private TextView startDate;
    private TextView endDate;
    private TextView startTime;
    private TextView endTime;
    private Button queryButton;

    private TextView nodeText;
    private TextView deviceText;
    private TextView userText;
    private TextView departmentText;

    /**
     * Filled by getData with maps holding "id", "pid" and "name" strings, and handed to
     * DepartmentActivity. It stays empty until the area request succeeds, so tapping the
     * department field earlier passes an empty list.
     */
    private List<Map<String, Object>> departmentList = new ArrayList<Map<String, Object>>();
    /**
     * Same "all" sentinel as the fields above; set from the id in a "Department" broadcast and
     * sent as "areaId".
     */
    private String area_id = "all";

    /**
     * Requests the area list from the server's /api/v1/areas endpoint and rebuilds departmentList
     * from the JSON array under "data". Failures are only logged, so departmentList keeps its
     * previous contents.
     */
    private void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String urlApi = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> params = new HashMap<String, String>();
                    // The token goes into the map passed to HttpUtils.get under the
                    // "Authorization" key.
                    params.put("Authorization", mBean.getToken());
                    HttpUtils.get(urlApi, null, params, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.getInt("code");
                                // The value is discarded, but getString throws if "errorMsg" is
                                // missing, which sends the response to the catch below. "data"
                                // likewise must be present even when code is not 200.
                                json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200) {
                                    // Cleared only after a 200 code, so a rejected response leaves
                                    // the old list in place rather than an empty one.
                                    departmentList.clear();
                                    JSONArray list = new JSONArray(data);
                                    for (int i = 0; i < list.length(); i++) {
                                        JSONObject object = list.getJSONObject(i);
                                        String id = object.getString("id");
                                        // isNull is true both for a JSON null and for an absent
                                        // key, so either case records the area with pid "0".
                                        String pid = "0";
                                        if (!object.isNull("parentId")) {
                                            pid = object.getString("parentId");
                                        }
                                        String name = object.getString("name");
                                        Map<String, Object> department = new HashMap<String, Object>();
                                        department.put("id", id);
                                        department.put("pid", pid);
                                        department.put("name", name);
                                        departmentList.add(department);
                                    }
                                    LogUtils.logDebug("获取部门成功");
                                } else {
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Wires every clickable view. It must run after findViews, because each handler dereferences
     * the view fields that findViews assigns.
     */
    private void addListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PatrolStatisticsQueryActivity.this.finish();
                PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.shrink_to_left, R.anim.shrink_to_right);
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Date and time texts are joined into one "yyyy-MM-dd HH:mm" string. The pickers
                // below always write in exactly this shape, so both halves must keep it.
                long sTime = DateUtils.parseTime(startDate.getText().toString() + " " + startTime.getText().toString(), "yyyy-MM-dd HH:mm");
                long eTime = DateUtils.parseTime(endDate.getText().toString() + " " + endTime.getText().toString(), "yyyy-MM-dd HH:mm");
                // Equal start and end times are rejected as well, so the range must be at least
                // one minute long.
                if (sTime >= eTime) {
                    ToastUtils.showShortToast(PatrolStatisticsQueryActivity.this, "开始时间不能大于结束时间");
                } else if (eTime - sTime > 90 * 24 * 3600 * 1000L) {
                    ToastUtils.showShortToast(PatrolStatisticsQueryActivity.this, "查询范围不能大于90天");
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Times are sent as epoch milliseconds in decimal strings.
                    map.put("startTime", sTime + "");
                    map.put("endTime", eTime + "");

                    // The optional filters are added only when chosen, so the details screen can
                    // tell "no filter" from an id by the key being absent.
                    if (!"all".equals(area_id)) {
                        map.put("areaId", area_id);
                    }
                    if (!"all".equals(node)) {
                        map.put("checkpointId", node);
                    }
                    if (!"all".equals(device)) {
                        map.put("deviceId", device);
                    }
                    if (!"all".equals(user)) {
                        map.put("patrolmanId", user);
                    }
                    Intent intent = new Intent(PatrolStatisticsQueryActivity.this, PatrolStatisticsDetailsActivity.class);
                    // HashMap is Serializable, so the map travels as a serializable extra under
                    // the key "Map".
                    intent.putExtra("Map", map);
                    startActivity(intent);
                    PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                }

            }
        });

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always opens on today, not on the date already shown in the field.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dateDia = new DatePickerDialog(PatrolStatisticsQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        String month = "";
                        // DatePicker months are zero-based, hence the +1. Month and day are then
                        // zero-padded, e.g. monthOfYear 2 and dayOfMonth 5 become "03" and "05",
                        // matching the "yyyy-MM-dd" part of the parse pattern.
                        monthOfYear += 1;
                        if (monthOfYear < 10) {
                            month = "0" + monthOfYear;
                        } else {
                            month += monthOfYear;
                        }
                        String day = "";
                        if (dayOfMonth < 10) {
                            day = "0" + dayOfMonth;
                        } else {
                            day += dayOfMonth;
                        }
                        startDate.setText(year + "-" + month + "-" + day);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DatePicker datePicker = dateDia.getDatePicker();
                // Selection is limited to one year ahead and ten years back. 365 * 10 * 24 * 3600
                // = 315,360,000 still fits an int, and the trailing 1000l makes the final product
                // a long.
                datePicker.setMaxDate(System.currentTimeMillis() + 365 * 24 * 3600 * 1000l);
                datePicker.setMinDate(System.currentTimeMillis() - 365 * 10 * 24 * 3600 * 1000l);
                dateDia.show();
            }
        });
        // Same picker and padding as the start date, with the result written to the end date
        // field.
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog dateDia = new DatePickerDialog(PatrolStatisticsQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        String month = "";
                        monthOfYear += 1;
                        if (monthOfYear < 10) {
                            month = "0" + monthOfYear;
                        } else {
                            month += monthOfYear;
                        }
                        String day = "";
                        if (dayOfMonth < 10) {
                            day = "0" + dayOfMonth;
                        } else {
                            day += dayOfMonth;
                        }
                        endDate.setText(year + "-" + month + "-" + day);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                DatePicker datePicker = dateDia.getDatePicker();
                datePicker.setMaxDate(System.currentTimeMillis() + 365 * 24 * 3600 * 1000l);
                datePicker.setMinDate(System.currentTimeMillis() - 365 * 10 * 24 * 3600 * 1000l);
                dateDia.show();
            }
        });
        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens in 24-hour mode at 00:00 regardless of the current text. Hour and minute
                // are zero-padded to "HH:mm", e.g. 9 and 5 give "09:05".
                TimePickerDialog timeDia = new TimePickerDialog(PatrolStatisticsQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        String hour = "";
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour += hourOfDay;
                        }
                        String minutes = "";
                        if (minute < 10) {
                            minutes = "0" + minute;
                        } else {
                            minutes += minute;
                        }
                        startTime.setText(hour + ":" + minutes);
                    }
                }, 0, 0, true);
                timeDia.show();
            }
        });
        // Same as the start time picker, but writes to the end time field.
        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timeDia = new TimePickerDialog(PatrolStatisticsQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay,
                                          int minute) {
                        String hour = "";
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour += hourOfDay;
                        }
                        String minutes = "";
                        if (minute < 10) {
                            minutes = "0" + minute;
                        } else {
                            minutes += minute;
                        }
                        endTime.setText(hour + ":" + minutes);
                    }
                }, 0, 0, true);
                timeDia.show();
            }
        });

        departmentText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "activity" tag is handed to DepartmentActivity. The receiver accepts a
                // "Department" broadcast only when this same tag comes back with it.
                Intent intent = new Intent(PatrolStatisticsQueryActivity.this, DepartmentActivity.class);
                intent.putExtra("activity", "PatrolStatisticsQueryActivity");
                // The cast is needed to call the Serializable overload of putExtra. ArrayList and
                // HashMap are both Serializable, and the values stored in the maps are Strings.
                intent.putExtra("listDepartment", (Serializable) departmentList);
                startActivity(intent);
                PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        });

        nodeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // SelectActivity is told which list to offer through "Type". The reply arrives as
                // a "SelectData" broadcast, whose lowercase "type" extra carries one of these
                // three values.
                Intent intent = new Intent(PatrolStatisticsQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type", "Node");
                startActivity(intent);
                PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        });
        deviceText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatrolStatisticsQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type", "Device");
                startActivity(intent);
                PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        });
        userText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatrolStatisticsQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type", "User");
                startActivity(intent);
                PatrolStatisticsQueryActivity.this.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
            }
        });


    }

    /**
     * Binds the view fields and defaults the date range to yesterday through today. The time
     * fields are not set here.
     */
    private void findViews() {
        backView = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_Back);
        startDate = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_StartDate);
        endDate = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_EndDate);
        startTime = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_StartTime);
        endTime = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_EndTime);
        userText = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_User);
        queryButton = (Button) findViewById(R.id.PatrolStatisticsQueryActivity_query);

        nodeText = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_Node);
        deviceText = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_Device);

        departmentText = (TextView) findViewById(R.id.PatrolStatisticsQueryActivity_Department);

        startDate.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), -1));
        endDate.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
    }

    /**
     * Carries choices back from DepartmentActivity and SelectActivity. It updates both the visible
     * label and the id field that the query button reads.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Department")) {
                // A "Department" broadcast aimed at another screen is ignored, so only a reply
                // tagged for this activity changes area_id.
                if ("PatrolStatisticsQueryActivity".equals(intent.getStringExtra("activity"))) {
                    //数据由DepartmentActivity传过来
                    String id = intent.getStringExtra("id");
                    String value = intent.getStringExtra("value");
                    departmentText.setText(value);
                    area_id = id;
                }
            }
            if (intent.getAction().equals("SelectData")) {
                // 接收SelectActivity传过来的值
                long id = intent.getLongExtra("id", 0);
                String name = intent.getStringExtra("name");
                String type = intent.getStringExtra("type");
                // A type other than the three known values changes nothing.
                if ("Node".equals(type)) {
                    node = id + "";
                    nodeText.setText(name);
                }
                if ("Device".equals(type)) {
                    device = id + "";
                    deviceText.setText(name);
                }
                if ("User".equals(type)) {
                    user = id + "";
                    userText.setText(name);
                }
            }
        }


    };

    /**
     * Required by OnPopupItemListener; no popup item selection is handled here.
     */
    @Override
    public void onItemSelected(Map<String, Object> obj) {

    }

    /**
     * The order matters: views are bound before listeners use them, and the receiver is registered
     * on every create so that onDestroy always has a registration to remove.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patrol_statistics_query);
        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        addListeners();
        getData();
        registerDataReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerDataReceiver in onCreate. Leaving it out would keep the receiver, and
        // through it this activity, registered after destruction.
        unregisterReceiver(receiver);// 注销监听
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

    /**
     * Listens for both reply actions with one filter. Registration lasts from onCreate until
     * onDestroy, so replies are received even while a selection screen is in front.
     */
    private void registerDataReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("Department");
        filter.addAction("SelectData");
        registerReceiver(receiver, filter);// 开启广播，开始准备接收数据
    }
}
