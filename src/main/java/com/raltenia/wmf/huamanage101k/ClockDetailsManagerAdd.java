/*
 * An Android screen that builds one schedule entry (a time, an alert type and a set of weekdays)
 * and posts it as JSON to the server under the clock group passed in through the intent's "map"
 * extra. onCreate reads that map, then initViews binds the widgets and initEvents wires the
 * listeners. The time picker and type popup fill selectedTime and selectedType, and the save
 * button checks the fields and calls addClockDetail, which sends the request on a background
 * thread. Results come back as messages to handler, which shows toasts and either closes the
 * screen or restarts at the login screen.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Selections from the type popup are handled by the anonymous listener set in initEvents, not by
 * this class's own onItemSelected.
 */
public class ClockDetailsManagerAdd extends BaseActivity implements OnPopupItemListener{

    /**
     * The shared Bean instance supplies the token put into the Authorization header of the
     * request.
     */
    private Bean bean = Bean.getInstance();
    /**
     * Replaced in onCreate by the map from the intent; its "id" entry becomes the clock group
     * segment of the request URL.
     */
    private Map<String,Object> dataMap = new HashMap<>();

    private TextView backButton;
    private TextView saveButton;
    private TextView typeText;
    private PopupListWindow typePopup;
    private TextView timeText;
    private CheckBox monCheck;
    private CheckBox tueCheck;
    private CheckBox wedCheck;
    private CheckBox thuCheck;
    private CheckBox friCheck;
    private CheckBox satCheck;
    private CheckBox sunCheck;
    /**
     * Holds the id of the chosen popup item, such as "80", and is sent as the "type" field; it
     * stays null until an item is picked.
     */
    private String selectedType;
    /**
     * Holds the string form of DateUtils.parseTime applied to the picked "HH:mm" text, and is sent
     * as the "time" field.
     */
    private String selectedTime;


    /*
    * 初始化页面显示的内容
    *
    * */
    private void initViews(){
        // These lookups must come after setContentView in onCreate, or findViewById has no layout
        // to search.
        backButton = (TextView)findViewById(R.id.backButton);
        saveButton = (TextView)findViewById(R.id.saveButton);
        TextView titleText = (TextView)findViewById(R.id.titleText);
        typeText = (TextView)findViewById(R.id.typeText);
        timeText = (TextView)findViewById(R.id.timeText);
        monCheck = (CheckBox)findViewById(R.id.monCheck);
        tueCheck = (CheckBox)findViewById(R.id.tueCheck);
        wedCheck = (CheckBox)findViewById(R.id.wedCheck);
        thuCheck = (CheckBox)findViewById(R.id.thuCheck);
        friCheck = (CheckBox)findViewById(R.id.friCheck);
        satCheck = (CheckBox)findViewById(R.id.satCheck);
        sunCheck = (CheckBox)findViewById(R.id.sunCheck);
    }
    /*
    * 初始化点击事件
    * */
    private void initEvents(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // 设置启动效果
                overridePendingTransition(R.anim.activitystop_zoom_in, R.anim.activitystop_zoom_out);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks go by the visible text, which the picker and popup listeners fill in
                // the same callback that sets selectedTime and selectedType.
                if(timeText.length() <= 0){
                    ToastUtils.showShortToast(ClockDetailsManagerAdd.this,"请选择时间");
                    return;
                }
                if(typeText.length() <= 0){
                    ToastUtils.showShortToast(ClockDetailsManagerAdd.this,"请选择类型");
                    return;
                }
                //添加作息
                addClockDetail();
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //打开时间选择器
                new TimePickerDialog(ClockDetailsManagerAdd.this,new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Pads each part to two digits, so hour 7 and minute 5 become "07:05",
                        // matching the "HH:mm" pattern passed to parseTime.
                        String h = hour < 10 ? ("0"+hour):(""+hour);
                        String m = minute < 10 ? ("0"+minute):(""+minute);
                        timeText.setText(h + ":" + m);
                        selectedTime = ""+ DateUtils.parseTime(timeText.getText().toString(),"HH:mm");
                    }
                },0,0,true).show();
            }
        });
        //创建类型选择窗口
        typePopup = new PopupListWindow(ClockDetailsManagerAdd.this,ClockDetailsManagerAdd.this);
        // Each item pairs an "id", later sent as the type, with a "name" that is shown in
        // typeText.
        Map<String,Object> item1 = new HashMap<>();///FF：灯光  00：声音 80：震动 88：声音+震动
        item1.put("id","FF");
        item1.put("name","灯光");
        typePopup.addItem(item1);

        Map<String,Object> item2 = new HashMap<>();
        item2.put("id","00");
        item2.put("name","声音");
        typePopup.addItem(item2);

        Map<String,Object> item3 = new HashMap<>();
        item3.put("id","80");
        item3.put("name","震动");
        typePopup.addItem(item3);

        Map<String,Object> item4 = new HashMap<>();
        item4.put("id","88");
        item4.put("name","声音+震动");
        typePopup.addItem(item4);

        typePopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(final Map<String, Object> item) {
                // The label and the id are set together, and the popup is closed once a choice is
                // made.
                typeText.setText(item.get("name").toString());
                selectedType = item.get("id").toString();
                typePopup.dismiss();
            }
        });
        typeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup width is matched to the text field on each open, so the dropdown lines
                // up under it.
                typePopup.setWidth(typeText.getWidth());
                typePopup.setFocusable(true);
                typePopup.setTouchable(true);
                typePopup.showAsDropDown(typeText);
            }
        });
    }


    /**
     * 添加作息
     */
    private void addClockDetail() {
        //开启线程
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // For a group id of 12, the URL ends in "/api/v1/clockGroups/12/clockDetails".
                    String url = Bean.ServerURL + "/api/v1/clockGroups/" + dataMap.get("id") + "/clockDetails";
                    Map<String,String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    //post参数
                    JSONObject param = new JSONObject();
                    param.put("type",selectedType);
                    param.put("time",selectedTime);
                    // Every weekday key is always sent, true or false; with only Monday and Friday
                    // checked, mon and fri are true and the other five are false.
                    if(monCheck.isChecked()){
                        param.put("mon",true);
                    }else{
                        param.put("mon",false);
                    }
                    if(tueCheck.isChecked()){
                        param.put("tue",true);
                    }else{
                        param.put("tue",false);
                    }
                    if(wedCheck.isChecked()){
                        param.put("wed",true);
                    }else{
                        param.put("wed",false);
                    }
                    if(thuCheck.isChecked()){
                        param.put("thu",true);
                    }else{
                        param.put("thu",false);
                    }
                    if(friCheck.isChecked()){
                        param.put("fri",true);
                    }else{
                        param.put("fri",false);
                    }
                    if(satCheck.isChecked()){
                        param.put("sat",true);
                    }else{
                        param.put("sat",false);
                    }
                    if(sunCheck.isChecked()){
                        param.put("sun",true);
                    }else{
                        param.put("sun",false);
                    }

                    LogUtils.logDebug(param.toString());
                    // The UI is never touched here; each outcome is turned into a message for
                    // handler, which was created on the main thread when the activity was built,
                    // so the toasts and finish calls run there.
                    HttpUtils.postJson(url, param.toString(), header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2,getResources().getString(R.string.error_internal)).sendToTarget();
                            LogUtils.logDebug("异常："+e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回："+response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getInt and getString throw if a key is missing, and the catch
                                // below turns that into the same what=2 error message as a network
                                // failure.
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if(code == 200){
                                    handler.obtainMessage(3, "添加成功").sendToTarget();
                                    LogUtils.logDebug("添加闹钟成功");
                                }else if(code == 401){
                                    handler.obtainMessage(2,getResources().getString(R.string.error_internal)).sendToTarget();
                                    DeviceHelper.refreshToken(ClockDetailsManagerAdd.this);
                                }else if(code == 402){//账号被其他人登陆
                                    // what=402 tells handler to clear the screens and open
                                    // LoginActivity.
                                    handler.obtainMessage(402,getResources().getString(R.string.error_repeat_login)).sendToTarget();
                                }else{
                                    LogUtils.logDebug("添加闹钟异常 code："+code);
                                    handler.obtainMessage(2,getResources().getString(R.string.error_internal)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("添加闹钟返回异常："+e.getMessage());
                                handler.obtainMessage(2,getResources().getString(R.string.error_internal)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    // This catch covers failures while building the JSON or starting the request,
                    // and reports them like any other error.
                    LogUtils.logInfo("添加闹钟Exception:"+e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.error_internal)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /*
  * 监听响应
  * */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                String errorMsg = (String) msg.obj;
                ToastUtils.showShortToast(ClockDetailsManagerAdd.this,errorMsg);
            }
            if (msg.what == 3) {
                String infoMsg = (String) msg.obj;
                // On success the screen closes with the same zoom animation as the back button.
                ToastUtils.showShortToast(ClockDetailsManagerAdd.this,infoMsg);
                //关闭当前界面
                finish();
                // 设置启动效果
                overridePendingTransition(R.anim.activitystop_zoom_in, R.anim.activitystop_zoom_out);
            }
            if (msg.what == 402) {
                String errorMsg = (String) msg.obj;
                ToastUtils.showShortToast(ClockDetailsManagerAdd.this,errorMsg);
                //关闭所有界面
                finishAffinity();
                //跳转到登录界面
                Intent intent = new Intent(ClockDetailsManagerAdd.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Left empty; item choices are handled by the listener given to typePopup.setListener.
     */
    @Override
    public void onItemSelected(Map<String, Object> item) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_details_manage_add);
        //设置全透状态栏
        DeviceHelper.setStatusBarTransparent(this);
        //接收传递的参数
        dataMap = (Map<String,Object>)getIntent().getSerializableExtra("map");
        //控制初始化
        initViews();
        //控件事件初始化
        initEvents();
    }

    /**
     * onResume, onPause and onDestroy only call the base class and add no behavior of their own.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
