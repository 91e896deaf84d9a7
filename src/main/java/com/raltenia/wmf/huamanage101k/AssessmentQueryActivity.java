/*
 * Builds a search form for assessment records and hands the chosen filters to
 * AssessmentDetailsActivity as a string map. At creation it fills default dates, wires click
 * handlers, fetches the area list from the server and registers a broadcast receiver. Area, line,
 * checkpoint and patrolman choices are made on other screens, which reply through "Department" and
 * "SelectData" broadcasts; the receiver copies the returned ids into fields and the names into
 * labels. Each filter field starts as "all" and is left out of the request map while it still
 * holds that value. The receiver registered in onCreate is released in onDestroy.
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
import app.dropdown.PopupListWindow;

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

/**
 * Implements OnPopupItemListener so the activity can be passed as the listener to the
 * PopupListWindow constructor; the popup's actual selections are handled by a separate anonymous
 * listener set in bindListeners.
 */
public class AssessmentQueryActivity extends BaseActivity implements OnPopupItemListener{

    private TextView backView, startTimeText, endTimeText, startDateText, endDateText, lineText,
            userText, arriveTypeText, nodeText, areaText;
    private Button queryButton;
    /**
     * Shared singleton; only its token is read here, for the Authorization header of the area
     * request.
     */
    private Bean bean = Bean.getInstance();
    private PopupListWindow optionPopup;

    /**
     * "all" is the sentinel for "no filter"; the query click handler skips any field still equal
     * to it.
     */
    private String lineId = "all", checkpointId = "all";
    private String arriveType = "all";
    private String patrolmanId = "all";
    /**
     * Filled by loadAreas with maps holding the keys id, pid and name, then passed whole to
     * DepartmentActivity.
     */
    private List<Map<String,Object>> areaList = new ArrayList<Map<String, Object>>();//部门列表
    /**
     * Overwritten by the "Department" broadcast with the id chosen on the department screen.
     */
    private String areaId = "all";//搜索到的areaId

    /**
     * Runs the area request from a new thread and rebuilds areaList only when the body's code is
     * 200. Failures are only logged, so the list can stay empty and DepartmentActivity then
     * receives an empty list.
     */
    private void loadAreas(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String url = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    // The token goes in as the raw header value, with no prefix added.
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try{
                                JSONObject jsonObject = new JSONObject(result);
                                int code = jsonObject.getInt("code");
                                // getString throws if "errorMsg" or "data" is absent, even when
                                // code is 200; the catch below logs that and leaves areaList
                                // unchanged.
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if(code==200){
                                    // Cleared before refilling so a repeated load replaces entries
                                    // instead of appending duplicates.
                                    areaList.clear();
                                    JSONArray cArray = new JSONArray(data);
                                    for(int i=0;i<cArray.length();i++){
                                        JSONObject tempObj = cArray.getJSONObject(i);
                                        String itemId = tempObj.getString("id");
                                        // pid falls back to "0" when parentId is missing or JSON
                                        // null, because isNull is true in both cases;
                                        // {"id":"7","parentId":null,"name":"A"} becomes id "7",
                                        // pid "0", name "A".
                                        String itemPid = "0";
                                        if(!tempObj.isNull("parentId")){
                                            itemPid = tempObj.getString("parentId");
                                        }
                                        String itemName = tempObj.getString("name");
                                        Map<String,Object> tempMap = new HashMap<>();
                                        tempMap.put("id", itemId);
                                        tempMap.put("pid", itemPid);
                                        tempMap.put("name", itemName);
                                        areaList.add(tempMap);
                                    }

                                    LogUtils.logDebug("获取部门成功");
                                }else{
                                    LogUtils.logDebug("获取部门异常 code：" + code);
                                }
                            }catch (Exception e){
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception ex){
                    LogUtils.logInfo("获取部门Exception:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    private void bindListeners(){
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish comes first, then the transition override, so the closing screen slides
                // out to the right.
                finish();
                overridePendingTransition(R.anim.my_left_in, R.anim.my_right_out);
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {
            // Two checks run before any request is built. Start must be strictly earlier than end,
            // so equal times are rejected too. The span must not exceed 7776000000 ms (90 ×
            // 86400000). A start at 00:00 and an end 90 days later at 00:00 passes, because the
            // test is strictly greater; one minute later is 60000 ms over and is rejected.
            @Override
            public void onClick(View view) {
                //1 判断时间是否小于开始时间 2 判断时间是否大于3坏月
                if (DateUtils.parseTime(startDateText.getText().toString()+" "+startTimeText.getText().toString(),"yyyy-MM-dd HH:mm")
                        >=DateUtils.parseTime(endDateText.getText().toString()+" "+endTimeText.getText().toString(),"yyyy-MM-dd HH:mm")) {
                    ToastUtils.showShortToast(AssessmentQueryActivity.this, "开始时间不能大于结束时间");
                    return;
                }
                //90天=7776000000
                if ((DateUtils.parseTime(endDateText.getText().toString()+" "+endTimeText.getText().toString(),"yyyy-MM-dd HH:mm")
                        -DateUtils.parseTime(startDateText.getText().toString()+" "+startTimeText.getText().toString(),"yyyy-MM-dd HH:mm"))>7776000000l) {
                    ToastUtils.showShortToast(AssessmentQueryActivity.this, "查询范围不能大于90天");
                    return;
                }
                // The start and end texts are parsed again here with the same "yyyy-MM-dd HH:mm"
                // pattern, so any text the pickers produce must match that pattern.
                HashMap<String,String> params = new HashMap<String,String>();
                params.put("startTime", DateUtils.parseTime(startDateText.getText().toString()+" "+startTimeText.getText().toString(),"yyyy-MM-dd HH:mm")+"");
                // The end bound is sent 1000 higher than the parsed value, so a parsed 60000 is
                // sent as "61000", one second past the chosen minute.
                params.put("endTime", (DateUtils.parseTime(endDateText.getText().toString()+" "+endTimeText.getText().toString(),"yyyy-MM-dd HH:mm")+1000)+"");
                if(!"all".equals(areaId)){
                    params.put("areaId", areaId);
                }
                if(!"all".equals(lineId)){
                    params.put("lineId", lineId);
                }
                if(!"all".equals(checkpointId)){
                    params.put("checkpointId", checkpointId);
                }
                // arriveType holds the popup item's id as text ("0", "-1", "1", "2" or "4"), so
                // every choice except the first entry adds the parameter.
                if(!"all".equals(arriveType)){
                    params.put("arriveType", arriveType);
                }
                if(!"all".equals(patrolmanId)){
                    params.put("patrolmanId", patrolmanId);
                }

                Intent intent = new Intent(AssessmentQueryActivity.this, AssessmentDetailsActivity.class);
                // The HashMap travels as a Serializable extra under the key "Map".
                intent.putExtra("Map",params);
                startActivity(intent);
                overridePendingTransition(R.anim.my_right_in, R.anim.my_left_out);
            }
        });

        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on the current date, not on the date already shown in the
                // label.
                Calendar c = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(AssessmentQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        // DatePicker months are zero-based, so one is added before zero-padding;
                        // month 2 and day 5 produce "-03-05", matching the yyyy-MM-dd pattern.
                        month = month+1;
                        String monthStr = month<10?("0"+month):(month+"");
                        String dayOfMonthStr = dayOfMonth<10?("0"+dayOfMonth):(dayOfMonth+"");
                        startDateText.setText(year+"-"+monthStr+"-"+dayOfMonthStr);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                long curMardate = System.currentTimeMillis();
                // Selectable dates run from 315360000000 ms (3650 × 86400000) before now to
                // 31536000000 ms (365 × 86400000) after now.
                dialog.getDatePicker().setMaxDate(curMardate + 31536000000L);
                dialog.getDatePicker().setMinDate(curMardate - 315360000000L);
                dialog.show();
            }
        });

        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar c = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(AssessmentQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                        // Same conversion as the start picker; start and end are chosen
                        // independently, and their order is checked only when the query is
                        // clicked.
                        month = month+1;
                        String monthStr = month<10?("0"+month):(month+"");
                        String dayOfMonthStr = dayOfMonth<10?("0"+dayOfMonth):(dayOfMonth+"");
                        endDateText.setText(year+"-"+monthStr+"-"+dayOfMonthStr);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                long curMardate = System.currentTimeMillis();
                // Same bounds as the start date picker.
                dialog.getDatePicker().setMaxDate(curMardate + 31536000000L);
                dialog.getDatePicker().setMinDate(curMardate - 315360000000L);
                dialog.show();
            }
        });

        startTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens at 00:00 in 24-hour mode whatever the label shows.
                new TimePickerDialog(AssessmentQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Both parts are padded to two digits, so 9 and 5 give "09:05", which the
                        // HH:mm parse expects.
                        String hourOfDayStr = hourOfDay<10?("0"+hourOfDay):(hourOfDay+"");
                        String minuteStr = minute<10?("0"+minute):(minute+"");
                        startTimeText.setText(hourOfDayStr+":"+minuteStr);
                    }

                }, 0, 0, true).show();
            }
        });

        endTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new TimePickerDialog(AssessmentQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // Same formatting as the start time; the chosen value only changes the
                        // label text that the query handler parses.
                        String hourOfDayStr = hourOfDay<10?("0"+hourOfDay):(hourOfDay+"");
                        String minuteStr = minute<10?("0"+minute):(minute+"");
                        endTimeText.setText(hourOfDayStr+":"+minuteStr);
                    }

                }, 0, 0, true).show();
            }
        });

        areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "activity" extra is the tag that the "Department" branch of the receiver
                // checks, so replies meant for other screens are ignored.
                Intent intent = new Intent(AssessmentQueryActivity.this, DepartmentActivity.class);
                intent.putExtra("activity", "AssessmentQueryActivity");
                // The cast only changes the static type; the list object itself is passed.
                intent.putExtra("listDepartment", (Serializable)areaList);
                startActivity(intent);
                overridePendingTransition(R.anim.my_right_in, R.anim.my_left_out);
            }
        });

        lineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SelectActivity is expected to answer with a "SelectData" broadcast whose "type"
                // is "Line"; the receiver uses that type to pick the field to update.
                Intent intent = new Intent(AssessmentQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type","Line");
                startActivity(intent);
                overridePendingTransition(R.anim.my_right_in, R.anim.my_left_out);
            }
        });

        nodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssessmentQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type","Node");
                startActivity(intent);
                overridePendingTransition(R.anim.my_right_in, R.anim.my_left_out);
            }
        });

        //为弹出窗口选择添加数据
        optionPopup = new PopupListWindow(this, this);
        // Six fixed entries. The first has the String id "all"; the others have Integer ids 0, -1,
        // 1, 2 and 4, with labels from string resources.
        for(int i=0;i<6;i++){
            Map<String,Object> item = new HashMap<String, Object>();
            if(i==0){
                item.put("id", "all");
                item.put("name", getResources().getString(R.string.popupWindow_all_text));
            }else if(i==1){
                item.put("id", 0);
                item.put("name", getResources().getString(R.string.statistics_item_text_10));
            }else if(i==2){
                item.put("id", -1);
                item.put("name", getResources().getString(R.string.statistics_item_text_4));
            }else if(i==3){
                item.put("id", 1);
                item.put("name", getResources().getString(R.string.statistics_item_text_8));
            }else if(i==4){
                item.put("id", 2);
                item.put("name", getResources().getString(R.string.statistics_item_text_9));
            }else if(i==5){
                item.put("id", 4);
                item.put("name", getResources().getString(R.string.arriveType_manual));
            }

            optionPopup.addItem(item);
        }
        optionPopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> item) {
                // toString turns the Integer ids into "0", "-1" and so on; picking the first entry
                // restores "all" and removes the filter.
                arriveType = item.get("id").toString();
                arriveTypeText.setText(item.get("name").toString());
                optionPopup.dismiss();
            }
        });
        //状态按钮点击事件
        arriveTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup width is set from the label on each click, so it matches the label's
                // laid-out width at that moment.
                optionPopup.setWidth(arriveTypeText.getWidth());
                optionPopup.setFocusable(true);
                optionPopup.setTouchable(true);
                optionPopup.showAsDropDown(arriveTypeText);
            }
        });

        userText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssessmentQueryActivity.this, SelectActivity.class);
                intent.putExtra("Type","User");
                startActivity(intent);
                overridePendingTransition(R.anim.my_right_in, R.anim.my_left_out);
            }
        });
    }

    //查找页面控件
    private void bindViews() {
        // The casts assume these ids exist in activity_assessment_query as TextView or Button; a
        // missing id leaves the field null, and bindListeners then fails.
        backView = (TextView)findViewById(R.id.backView);
        startTimeText = (TextView)findViewById(R.id.startTime);
        endTimeText = (TextView)findViewById(R.id.endTime);
        startDateText = (TextView)findViewById(R.id.startDate);
        endDateText = (TextView)findViewById(R.id.endDate);
        lineText = (TextView)findViewById(R.id.lineText);
        userText = (TextView)findViewById(R.id.userText);
        arriveTypeText = (TextView)findViewById(R.id.arriveTypeText);
        queryButton = (Button)findViewById(R.id.queryBtn);
        nodeText = (TextView)findViewById(R.id.nodeText);
        areaText = (TextView)findViewById(R.id.areaText);

        // Defaults the date range to yesterday through today; the time labels keep whatever the
        // layout gives them.
        startDateText.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"),-1));
        endDateText.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
    }

    /**
     * Left empty because the popup's own listener, set in bindListeners, does the work.
     */
    @Override
    public void onItemSelected(Map<String, Object> item) {
        //不处理，在窗口中处理了
    }

    //注册数据广播
    private void registerDataReceiver(){
        //注册数据更新广播
        IntentFilter updateFilter = new IntentFilter();
        // One receiver serves both actions and tells them apart by checking the action in
        // onReceive.
        updateFilter.addAction("Department");
        updateFilter.addAction("SelectData");
        // Registered against this activity and balanced by unregisterReceiver in onDestroy;
        // registering twice without that pairing would make the unregister unbalanced.
        registerReceiver(dataReceiver, updateFilter);
    }

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("Department")) {
                String activity = "AssessmentQueryActivity";
                // A reply only applies when its "activity" extra names this screen; the id comes
                // from the "id" extra and the label from "value".
                if(activity.equals(intent.getStringExtra("activity"))){
                    //数据传递到当前页面才进行处理
                    String id = intent.getStringExtra("id");
                    String name = intent.getStringExtra("value");
                    areaText.setText(name);
                    areaId = id;
                }
            }

            if (intent.getAction().equals("SelectData")) {
                // The id arrives as a long and is stored as decimal text, so 42 becomes "42"; if
                // the extra is absent it reads as 0 and is stored as "0".
                long id = intent.getLongExtra("id", 0);
                String name = intent.getStringExtra("name");
                String type = intent.getStringExtra("type");
                // "type" picks which filter is updated; any other type value changes nothing.
                if("Node".equals(type)){
                    checkpointId=id+"";
                    nodeText.setText(name);
                }

                if("Line".equals(type)){
                    lineId=id+"";
                    lineText.setText(name);
                }

                if("User".equals(type)){
                    patrolmanId=id+"";
                    userText.setText(name);
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before bindViews looks up views, and bindViews
        // must fill the fields before bindListeners uses them. loadAreas returns at once because
        // its work runs on another thread.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_query);
        DeviceHelper.setStatusBarTransparent(this);
        bindViews();
        bindListeners();
        loadAreas();
        registerDataReceiver();
    }
    @Override
    protected void onDestroy() {
        //注销广播
        unregisterReceiver(dataReceiver);
        // Unregisters before the superclass teardown, matching the registration made in onCreate.
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        // Adds nothing beyond the superclass; onResume below does the same.
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
