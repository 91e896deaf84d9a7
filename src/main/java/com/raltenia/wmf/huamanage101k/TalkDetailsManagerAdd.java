/*
 * Lets the user choose devices that are not yet in a talk group and add them to it. onCreate reads
 * the group map and the list of devices already in the group from the launching intent. Each
 * onResume fetches candidates from the server on a worker thread, drops any whose id matches an
 * existing device, and hands the rows to uiHandler, which refills the list shared with
 * CheckableListAdapter. Checking a row writes a "state" flag into that row's map, and the confirm
 * button posts the ids of the flagged rows. Dialogs, toasts, list updates and navigation after a
 * request are driven by uiHandler messages.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.CheckableListAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.TalkDetailDto;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalkDetailsManagerAdd extends BaseActivity {
    /**
     * Rows shown by the adapter, each a map with id, name, code and a Boolean "state". The adapter
     * holds this very instance, and submitDevices reads it on a worker thread.
     */
    private List<Map<String, Object>> candidateDevices = new ArrayList<>();
    /**
     * Devices already in the group, taken from the "deviceList" extra. They are used only to
     * filter the fetched candidates by id.
     */
    private List<Map<String, Object>> existingDevices;
    
    // UI组件
    private TextView backButton, confirmButton;
    private ListView deviceListView;
    private CheckableListAdapter deviceAdapter;
    private ProgressDialog progressDialog;

    // 数据
    private Bean userBean = Bean.getInstance();
    /**
     * Replaced in onCreate by the "map" extra. Its "id" entry feeds the query parameter of the
     * load request and the path of the add request.
     */
    private Map<String, Object> talkGroupMap = new HashMap<>();

    /**
     * Message codes: 1 shows the spinner with obj as its text, 2 closes it and toasts obj, 3
     * closes it and refills the list with the rows in obj, 4 closes it, toasts and leaves the
     * screen, 402 toasts and sends the user back to login.
     */
    @SuppressLint("HandlerLeak")
    private Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The message codes are distinct, so at most one of these independent if blocks runs
            // for a given message.
            if(msg.what == 1){ // 显示ProgressDialog
                showProgressDialog((String)msg.obj);
            }
            if(msg.what == 2){
                dismissProgressDialog();
                ToastUtils.showShortToast(TalkDetailsManagerAdd.this, (String)msg.obj);
            }
            if(msg.what == 3){
                dismissProgressDialog();
                candidateDevices.clear();
                // The cast is unchecked. obj is the rows list built in loadUnboundDevices' success
                // path.
                candidateDevices.addAll((List<Map<String, Object>>) msg.obj);
                deviceAdapter.notifyDataSetChanged();
            }
            if(msg.what == 4){
                dismissProgressDialog();
                ToastUtils.showShortToast(TalkDetailsManagerAdd.this,(String)msg.obj);
                finish();
                overridePendingTransition(R.anim.dialog_anim_out_rtl, R.anim.dialog_anim_out_ltr);
            }
            if(msg.what == 402){
                dismissProgressDialog();
                ToastUtils.showShortToast(TalkDetailsManagerAdd.this,(String)msg.obj);
                // finishAffinity closes this activity and the ones beneath it in the task before
                // login starts, so back cannot return to a screen that needs the deactivated
                // session.
                finishAffinity();
                Intent intent = new Intent(TalkDetailsManagerAdd.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_details_manager_add);
        DeviceHelper.setStatusBarTransparent(this);
        
        Intent intent = getIntent();
        // Both extras are cast without checks. The loaders read "id" from the map and iterate the
        // device list, so both must be present and well formed.
        talkGroupMap = (Map<String, Object>) intent.getSerializableExtra("map");
        existingDevices = (List<Map<String, Object>>) intent.getSerializableExtra("deviceList");
        
        initViews();
        setupListeners();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the first one after onCreate. Each reload rebuilds the
        // rows with state false, so checks made before leaving the screen are lost.
        loadUnboundDevices();
        super.onResume();
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.common_back);
        confirmButton = (TextView) findViewById(R.id.confirm);
        deviceListView = (ListView) findViewById(R.id.activity_talk_details_manager_add_list);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.dialog_anim_out_rtl, R.anim.dialog_anim_out_ltr);
            }
        });
        
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks only that the list is non-empty, not that a row is checked. Filtering by
                // "state" happens in submitDevices.
                if(candidateDevices.size() > 0){
                    submitDevices();
                } else {
                    ToastUtils.showShortToast(TalkDetailsManagerAdd.this, "未选择巡检点");
                }
            }
        });
        
        // 设置列表适配器
        deviceAdapter = new CheckableListAdapter(this, candidateDevices);
        deviceListView.setAdapter(deviceAdapter);
        deviceAdapter.setOnItemCheckListener(new CheckableListAdapter.OnItemCheckListener() {
            @Override
            public void onItemChecked(int position, boolean isChecked) {
                // position indexes candidateDevices directly, so the flag lands in the same map
                // that submitDevices later tests.
                candidateDevices.get(position).put("state", isChecked);
            }
        });
    }

    private void loadUnboundDevices(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The spinner is requested through the handler because this code runs off the
                    // main thread. Every later path sends a message that dismisses it.
                    uiHandler.obtainMessage(1,getResources().getString(
                            R.string.msg_load_data)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/talkGroup/listNotInTalkGroupK5Devices";
                    Map<String,String> paramsToken = new HashMap<>();
                    paramsToken.put("Authorization",userBean.getToken());
                    Map<String, Object> params = new HashMap<>();
                    // If the group map has no "id", toString throws here. The outer catch turns
                    // that into the failure toast before any request is sent.
                    params.put("talkGroupId",talkGroupMap.get("id").toString());
                    HttpUtils.get(url, params, paramsToken,new StringCallback() {
                        @Override
                        public void onFailure(Call call,Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            uiHandler.obtainMessage(2,getResources().getString(
                                    R.string.msg_request_failed)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug(result);
                            //解析result
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Fields in the response that TalkDetailDto does not declare are
                            // ignored instead of failing the parse.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<List<TalkDetailDto>> jsonResult = objectMapper.readValue(result,new TypeReference<JsonResult<List<TalkDetailDto>>>(){});
                                if(jsonResult.getCode()==200){
                                    // The handler clears and refills the list in place because
                                    // the adapter holds this same instance; assigning a new list
                                    // would leave the adapter showing the old one.
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for(int i = 0;i<jsonResult.getData().size();i++){
                                        Map map = new HashMap();
                                        map.put("id", jsonResult.getData().get(i).getId());
                                        // A null name becomes an empty string, so every row
                                        // carries a String under "name".
                                        if (jsonResult.getData().get(i).getName() != null){
                                            map.put("name", jsonResult.getData().get(i).getName());
                                        } else {
                                            map.put("name", "");
                                        }
                                        map.put("code", jsonResult.getData().get(i).getCode());
                                        map.put("state",false);
                                        LogUtils.logInfo("当前设备："+jsonResult.getData().get(i).getId());
                                        boolean weishu = false;
                                        // Ids are compared as text because the stored ids are of
                                        // unknown type and ""+getId() stringifies the DTO id. For
                                        // example, existing id 17 (stored as 17 or "17") against
                                        // DTO id 17 gives "17".equals("17"), and that candidate is
                                        // left out. The loop does not break, so every existing
                                        // entry is scanned.
                                        for(int j = 0;j<existingDevices.size();j++){
                                            LogUtils.logInfo("存在设备："+existingDevices.get(j).get("id").toString());
                                            if(existingDevices.get(j).get("id").toString().equals(""+jsonResult.getData().get(i).getId())){
                                                weishu = true;
                                            }
                                        }
                                        if(!weishu){
                                            rows.add(map);
                                        }
                                    }
                                    // Rows go to the handler instead of into candidateDevices
                                    // here, so the shared list is only changed on the main thread.
                                    uiHandler.obtainMessage(3, rows).sendToTarget();
                                }else{
                                    // On 401 the user gets the failure toast and refreshToken is
                                    // called. No retry happens here, so the list reloads only on
                                    // the next onResume.
                                    if(jsonResult.getCode()==401){
                                        uiHandler.obtainMessage(2,getResources().getString(
                                                R.string.msg_request_failed)).sendToTarget();
                                        DeviceHelper.refreshToken(TalkDetailsManagerAdd.this);
                                    }else if(jsonResult.getCode()==402){
                                        //直接退出登录
                                        uiHandler.obtainMessage(402,getResources().getString(
                                                R.string.msg_request_deactivate)).sendToTarget();
                                    }else{
                                        LogUtils.logDebug("获取设备异常 code："+jsonResult.getCode());
                                        // On other codes the server's errorMsg is shown as the
                                        // toast text.
                                        uiHandler.obtainMessage(2,jsonResult.getErrorMsg()).sendToTarget();
                                    }
                                }
                            } catch (IOException e) {
                                LogUtils.logInfo("获取设备Exception:"+e.getMessage());
                                uiHandler.obtainMessage(2,getResources().getString(R.string.msg_request_failed)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){
                    LogUtils.logInfo("获取设备Exception:"+e.getMessage());
                    uiHandler.obtainMessage(2,getResources().getString(R.string.msg_request_failed)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void submitDevices(){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        uiHandler.obtainMessage(1,getResources().getString(
                                R.string.msg_load_data)).sendToTarget();
                        // The group id is concatenated into the path. Appending a null map entry
                        // produces the text "null".
                        String url = Bean.ServerURL + "/api/v1/talkGroup/" + talkGroupMap.get("id") + "/addDevices";
                        Map<String,String> paramsToken = new HashMap<>();
                        paramsToken.put("Authorization",userBean.getToken());

                        JSONArray array = new JSONArray();
                        // Collects the bare ids of checked rows into a JSON array. For example,
                        // rows with ids 5, 8 and 9 and states false, true, true produce [8,9].
                        for(int i = 0;i<candidateDevices.size();i++){
                            JSONObject object = new JSONObject();
                            object.put("",candidateDevices.get(i).get("id"));
                            // The unboxing cast needs a Boolean in "state". Rows built by
                            // loadUnboundDevices start at false, so this holds for every loaded
                            // row.
                            if((boolean)candidateDevices.get(i).get("state")){
                                array.put(candidateDevices.get(i).get("id"));
                            }
                        }
                        LogUtils.logDebug(array.toString());
                        HttpUtils.postJson(url, array.toString(), paramsToken, new StringCallback() {
                            @Override
                            public void onFailure(Call call,Exception e) {
                                LogUtils.logDebug("异常："+e.getMessage());
                                uiHandler.obtainMessage(2,getResources().getString(
                                        R.string.msg_request_failed)).sendToTarget();
                            }

                            @Override
                            public void onSuccess(String result) {
                                LogUtils.logDebug("返回："+result);
                                //解析result
                                try {
                                    // getInt and getString throw if "code", "errorMsg" or "data"
                                    // is absent. The catch then reports failure, even for a reply
                                    // whose code is 200.
                                    JSONObject object = new JSONObject(result);
                                    int code = object.getInt("code");
                                    String errorMsg = object.getString("errorMsg");
                                    String data = object.getString("data");
                                    if(code==200){
                                        // Message 4 closes the dialog, toasts and finishes,
                                        // returning to the previous screen.
                                        uiHandler.obtainMessage(4, "添加成功").sendToTarget();
                                        LogUtils.logDebug("添加设备成功");
                                    }else{
                                        if(code==401){
                                            uiHandler.obtainMessage(2,getResources().getString(
                                                    R.string.msg_request_failed)).sendToTarget();
                                            // As in the load path, the add is not retried after
                                            // refreshToken. The user must press confirm again.
                                            DeviceHelper.refreshToken(TalkDetailsManagerAdd.this);
                                        }else if(code==402){
                                            //直接退出登录
                                            uiHandler.obtainMessage(402,getResources().getString(
                                                    R.string.msg_request_deactivate)).sendToTarget();
                                        }else{
                                            LogUtils.logDebug("添加设备异常 code："+code);
                                            uiHandler.obtainMessage(2,getResources().getString(
                                                    R.string.msg_request_failed)).sendToTarget();
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.logDebug("添加设备返回异常："+e.getMessage());
                                    uiHandler.obtainMessage(2,getResources().getString(
                                            R.string.msg_request_failed)).sendToTarget();
                                    e.printStackTrace();
                                }
                            }
                        });
                    }catch (Exception e){
                        LogUtils.logInfo("添加线路Exception:"+e.getMessage());
                        uiHandler.obtainMessage(2,getResources().getString(R.string.msg_request_failed)).sendToTarget();
                        e.printStackTrace();
                    }
                }
            }).start();
    }

    private void dismissProgressDialog(){
        // A dialog that exists but is no longer showing keeps its reference until the next
        // showProgressDialog replaces it.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String msg){
        // Closing any current dialog first means back-to-back message 1s replace the spinner
        // instead of stacking dialogs.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside do not close the spinner. The key listener returns false, so keys, back
        // included, still get the dialog's default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
    protected void onDestroy() {
        // Drops queued handler messages so a reply already posted does not show a dialog, toast or
        // finish on a destroyed activity. Messages sent after this point are still delivered.
        uiHandler.removeCallbacksAndMessages(null);
        dismissProgressDialog();
        super.onDestroy();
    }
}
