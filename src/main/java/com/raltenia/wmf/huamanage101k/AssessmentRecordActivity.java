/*
 * Shows one day's patrol-plan check records in a paged, pull-to-refresh list, filtered by
 * arrival-type checkboxes. A change of date or filter, a refresh, or a cancel clears the list and
 * calls loadRecords for page 1. loadRecords queries the server on a worker thread, turns each row
 * into a map of display strings and posts the page to the handler. The handler appends the rows,
 * updates pageNum and ends the refresh or load animation; load-more asks for the next page while
 * pageNum is below totalPages. Long-pressing an overdue record, for a super admin or a holder of
 * authority 390100, opens a reason dialog that sends a cancel request and reloads page 1 on
 * success. Message codes 1, 2, 3 and 402 are how the background work reports to the handler.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.adapter.InspectionRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentRecordActivity extends BaseActivity {

    /**
     * Singleton read for the Authorization token, the super-admin flag and the authority list
     * checked on long press.
     */
    private Bean bean;

    private TextView backView;
    private TextView remarkText;    //备注信息

    private TextView queryView; //查询

    private TextView prevDayView;   //前一天
    private TextView dateText;  //日期
    private TextView nextDayView;   //后一天

    private CheckBox checkNormal;
    private CheckBox checkOverdue;
    private CheckBox checkEarly;
    private CheckBox checkLate;
    private CheckBox checkArrived;

    private boolean remarkExpanded; //备注扩展展开
    /**
     * Backing list shared with recordAdapter as the same object; it is cleared before each page-1
     * load, but the adapter is only notified when handler message 3 appends rows.
     */
    private List<Map<String,Object>> records;
    private InspectionRecordAdapter recordAdapter;
    private ListView recordList;

    private RefreshLayout refreshLayout;//刷新加载布局

    /**
     * Always in yyyy-MM-dd form and starting at today; the substring(5,7) and substring(8,10)
     * label code and every parseTime call rely on that layout.
     */
    private String currentDate; //当前日期

    /**
     * Number of the last page whose rows are in records; set from arg2 of message 3 and reset to 1
     * before each reload.
     */
    private int pageNum;    //当前页码
    /**
     * Overwritten by the totalPage field of each successful response; load-more stops once pageNum
     * reaches it.
     */
    private int totalPages; //总页数
    /**
     * Raised by each page-1 load; message 3 carries the generation of its request and is applied
     * only if it still matches. Example: Monday's page 1 starts as generation 3, the user moves to
     * Tuesday (generation 4), and Monday's late reply, tagged 3, is ignored. Load-more requests
     * reuse the current value, so a page-2 reply that arrives after a newer page-1 request is
     * dropped as well.
     */
    private int loadGeneration;

    /**
     * Replaced by each showLoading call and set to null once dismissLoading cancels a showing
     * dialog.
     */
    private ProgressDialog loadingDialog;  //正在加载中动画

    /**
     * Both counters start at 1, so a load-more before any response finds 1 < 1 false and reports
     * the end of the list.
     */
    public AssessmentRecordActivity(){
        this.bean = Bean.getInstance();
        records = new ArrayList<Map<String, Object>>();
        currentDate = DateUtils.getCurrentDate("yyyy-MM-dd");
        pageNum = 1;
        totalPages = 1;
    }
    /**
     * Created while the activity is constructed, so it handles messages on the main thread. Codes:
     * 1 shows the loading dialog, 2 shows an error toast and ends both animations as failed, 3
     * appends a page of rows, and 402 sends the user back to the login screen.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                showLoading((String)msg.obj);
                // Both dates are reduced to midnight millis; when the shown day is today or later
                // the next-day arrow is hidden, so stepping forward never goes past today.
                long currentDate1 = DateUtils.parseTime(currentDate,"yyyy-MM-dd");
                long currentDate2 = DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"),"yyyy-MM-dd");
                if(currentDate1 >= currentDate2){
                    nextDayView.setVisibility(View.INVISIBLE);
                }else{
                    nextDayView.setVisibility(View.VISIBLE);
                }
            }
            // obj holds the message text, either a string resource or the server's errorMsg.
            if(msg.what == 2){
                dismissLoading();
                ToastUtils.showShortToast(AssessmentRecordActivity.this,(String)msg.obj);
                refreshLayout.finishLoadMore(false); //结束上拉加载更多
                refreshLayout.finishRefresh(false); //结束下拉刷新
            }
            // Carries the rows of a page; those of a load older than the latest first-page load are
            // dropped.
            if(msg.what == 3 && msg.arg1 == loadGeneration){
                dismissLoading();
                // The page number comes with the rows, so pageNum advances only when a page has
                // actually arrived.
                pageNum = msg.arg2;
                // obj is the pageRecords list built in loadRecords; rows are appended, so a page-1
                // load relies on the caller having cleared records.
                records.addAll((List<Map<String,Object>>)msg.obj);
                recordAdapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true); //结束上拉加载更多
                refreshLayout.finishRefresh(true); //结束下拉刷新
            }
            // finishAffinity closes this activity and those below it in the task before
            // LoginActivity is started.
            if(msg.what == 402){
                dismissLoading();
                ToastUtils.showShortToast(AssessmentRecordActivity.this,(String)msg.obj);
                finishAffinity();
                Intent intent = new Intent(AssessmentRecordActivity.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Posts {"ids":[id],"reason":reason} to the cancel endpoint from a new thread. On code 200 it
     * resets to page 1 and reloads. On 401 it reports an error and calls
     * DeviceHelper.refreshToken; 402 goes through the login redirect, and any other outcome shows
     * server_error. An id that is not a valid long throws before the request and is reported
     * through the outer catch.
     */
    private void cancelRecord(final String id,final String reason){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    handler.obtainMessage(1,getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL+"/api/v1/planChecks/cancel";
                    Map<String,String> headers = new HashMap<String, String>(); //请求头
                    headers.put("Authorization",bean.getToken());
                    JSONObject body = new JSONObject();
                    JSONArray bodyArray = new JSONArray();
                    // The id in records was built as planId+"", so it parses back to the same
                    // long.
                    bodyArray.put(Long.valueOf(id));
                    body.put("ids",bodyArray);
                    body.put("reason",reason);
                    LogUtils.logDebug(body.toString());
                    HttpUtils.postJson(url, body.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                            LogUtils.logDebug("撤销异常："+e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回："+response);
                            try{
                                JSONObject respJson = new JSONObject(response);
                                int code = respJson.getInt("code");
                                // Both keys must be present, even on success; a missing key throws
                                // and is reported as server_error through the catch below.
                                String errorMsg = respJson.getString("errorMsg");
                                String data = respJson.getString("data");
                                if(code == 200){
                                    LogUtils.logDebug("撤销完成");
                                    // The dialog is closed here and the reload's message 1 opens a
                                    // new one.
                                    dismissLoading();
                                    ToastUtils.showShortToast(AssessmentRecordActivity.this,"撤销完成");
                                    // pageNum is reset and records cleared before
                                    // loadRecords("1"), which also raises loadGeneration and so
                                    // discards any load still in flight.
                                    pageNum = 1;
                                    records.clear();
                                    loadRecords(pageNum+"","10");  //刷新巡更记录
                                }else{
                                    if(code == 401){
                                        handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                                        DeviceHelper.refreshToken(AssessmentRecordActivity.this);
                                    }else if(code == 402){
                                        LogUtils.logDebug("撤销异常 code："+code);
                                        handler.obtainMessage(402,getResources().getString(R.string.exception_402)).sendToTarget();
                                    }else{
                                        LogUtils.logDebug("撤销异常 code："+code);
                                        handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                                    }
                                }
                            }catch (Exception e){
                                LogUtils.logDebug("撤销返回异常："+e.getMessage());
                                handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });

                }catch (Exception e){
                    LogUtils.logInfo("撤销Exception:"+e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches one page of records for currentDate with the checked arrival types, on a new thread.
     * The response's data field must hold total, totalPage and rows; each row becomes a map with
     * id, state, device, node, line, startTime and endTime strings. The list is handed to the
     * handler as message 3, and the records field is never touched here.
     */
    private void loadRecords(final String pageNum,final String pageSize){
        // Computed on the calling thread before the worker starts, so page-1 requests get
        // generations in the order they were made.
        final int generation = "1".equals(pageNum) ? ++loadGeneration : loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    //发送提示信息
                    handler.obtainMessage(1,getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL+"/api/v1/planCheck";
                    Map<String,Object> params = new HashMap<String, Object>();  //请求参数
                    params.put("startTime",DateUtils.parseTime(currentDate+" 00:00:00","yyyy-MM-dd HH:mm:ss")+"");
                    // Adding 1000 ms to 23:59:59 gives the next day's 00:00:00, so the range spans
                    // the whole of currentDate.
                    params.put("endTime",(DateUtils.parseTime(currentDate+" 23:59:59","yyyy-MM-dd HH:mm:ss")+1000)+"");
                    // Checkbox codes: normal 0, overdue -1, early 1, late 2, arrived 4. These are
                    // the same arriveType values mapped to states below; with none checked the
                    // list is sent empty.
                    List<String> arriveTypeList = new ArrayList<>();
                    if(checkNormal.isChecked()){
                        arriveTypeList.add("0");
                    }
                    if(checkOverdue.isChecked()){
                        arriveTypeList.add("-1");
                    }
                    if(checkEarly.isChecked()){
                        arriveTypeList.add("1");
                    }
                    if(checkLate.isChecked()){
                        arriveTypeList.add("2");
                    }
                    if(checkArrived.isChecked()){
                        arriveTypeList.add("4");
                    }
                    params.put("arriveType",arriveTypeList);    //巡更类型
                    params.put("pageNum",pageNum);
                    params.put("pageSize",pageSize);
                    LogUtils.logInfo("当前页码："+pageNum);
                    Map<String,String> headers = new HashMap<String, String>(); //请求头
                    headers.put("Authorization",bean.getToken());
                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回："+response);
                            try{
                                JSONObject respJson = new JSONObject(response);

                                int code = respJson.getInt("code"); //状态码
                                String errorMsg = respJson.getString("errorMsg");   //错误信息
                                String data = respJson.getString("data");   //接口返回数据
                                if(code == 200){

                                    JSONObject pageObject = new JSONObject(data);
                                    int total = pageObject.getInt("total");
                                    // totalPages is replaced here, before the rows reach the
                                    // handler.
                                    totalPages = pageObject.getInt("totalPage");
                                    String rows = pageObject.getString("rows");
                                    JSONArray jsonArray = new JSONArray(rows);    //巡更记录数组（JSON）
                                    List<Map<String,Object>> pageRecords = new ArrayList<Map<String, Object>>();
                                    for(int i=0;i<jsonArray.length();i++){
                                        JSONObject plan = jsonArray.getJSONObject(i);
                                        long planId = plan.getLong("id");   //巡更计划Id
                                        long startTime = plan.getLong("startTime"); //开始时间
                                        long endTime = plan.getLong("endTime"); //结束时间
                                        // isNull covers both a missing key and a JSON null, so
                                        // these strings are never null.
                                        String arriveTime = plan.isNull("arriveTime")?"":plan.getString("arriveTime");  //巡更时间
                                        String lineName = plan.isNull("lineName")?"":plan.getString("lineName");    //巡更线路名称
                                        String patrolName = plan.isNull("patrolmanName")?"":plan.getString("patrolmanName");    //巡更人员名称
                                        String checkpointName = plan.isNull("checkpointName")?"":plan.getString("checkpointName");    //巡更节点名称
                                        String checkpointCard = plan.isNull("checkpointCard")?"":plan.getString("checkpointCard");  //巡更点卡号
                                        int arriveType = plan.getInt("arriveType");  //巡更类型
                                        Map<String, Object> record = new HashMap<String, Object>(); //当前巡更记录
                                        record.put("id",planId+""); //计划Id
                                        // An unarrived plan's state depends on the clock: before
                                        // startTime gives inspectStatus_3, inside [startTime,
                                        // endTime] gives _4, and after endTime gives _5. Example:
                                        // window 08:00–09:00 and now 09:30 gives _5, the state the
                                        // long-press cancel looks for.
                                        if(arriveType == -1){
                                            if(DateUtils.currentTimeMillis() < startTime){
                                                record.put("state",getResources().getString(R.string.inspectStatus_3));
                                            }
                                            if(DateUtils.currentTimeMillis() >= startTime && DateUtils.currentTimeMillis() <= endTime){
                                                record.put("state",getResources().getString(R.string.inspectStatus_4));
                                            }
                                            if(DateUtils.currentTimeMillis() > endTime){
                                                record.put("state",getResources().getString(R.string.inspectStatus_5));
                                            }
                                        }else{
                                            // Arrived plans map 0, 1, 2 and 4 to _0, _1, _2 and
                                            // _6; any other arriveType leaves the record without a
                                            // state key.
                                            if(arriveType == 0){
                                                record.put("state",getResources().getString(R.string.inspectStatus_0));
                                            }else if(arriveType == 1){
                                                record.put("state",getResources().getString(R.string.inspectStatus_1));
                                            }else if(arriveType == 2){
                                                record.put("state",getResources().getString(R.string.inspectStatus_2));
                                            }else if(arriveType == 4) {
                                                record.put("state",getResources().getString(R.string.inspectStatus_6));
                                            }
                                        }
                                        // isNull only catches JSON null; a name that is the
                                        // literal text "null" is blanked here as well.
                                        if("null".equals(patrolName)){
                                            record.put("device","");    //巡更记录设备
                                        }else{
                                            record.put("device",patrolName);    //巡更记录设备
                                        }
                                        record.put("node",checkpointName);  //巡更记录节点
                                        record.put("line",lineName);    //巡更记录线路
                                        // Times are shown as yyyy-MM-dd HH:mm; the raw millis are
                                        // not kept in the record.
                                        record.put("startTime", DateUtils.formatTime(startTime,"yyyy-MM-dd HH:mm"));  //巡更记录开始时间
                                        record.put("endTime",DateUtils.formatTime(endTime,"yyyy-MM-dd HH:mm"));  //巡更记录结束时间
                                        pageRecords.add(record);
                                    }
                                    handler.obtainMessage(3,generation,Integer.parseInt(pageNum),pageRecords).sendToTarget();    //发送刷新数据信息，需放在最后result记录添加集合后
                                }else{
                                    // 401 reports an error and then calls
                                    // DeviceHelper.refreshToken; unlike cancelRecord, other
                                    // failure codes show the server's errorMsg.
                                    if(code == 401){
                                        handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                                        DeviceHelper.refreshToken(AssessmentRecordActivity.this);
                                    }else if(code == 402){
                                        LogUtils.logDebug("获取考核记录异常 code："+code);
                                        handler.obtainMessage(402,getResources().getString(R.string.exception_402)).sendToTarget();
                                    }else{
                                        LogUtils.logDebug("获取考核记录异常 code："+code);
                                        handler.obtainMessage(2,errorMsg).sendToTarget();
                                    }
                                }
                            }catch (Exception e){
                                LogUtils.logDebug("获取考核记录返回异常："+e.getMessage());
                                handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });

                }catch (Exception e){
                    LogUtils.logInfo("获取考核记录Exception:"+e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.server_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 显示正在加载中动画
     * @param msg
     */
    private void showLoading(String msg){
        // A new dialog is created on every call, after dismissLoading closes the one held here.
        dismissLoading();
        // Not cancellable by an outside touch, but it keeps the dialog's other default behaviour.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(msg);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setCanceledOnTouchOutside(false);  //禁止点外部取消加载框
        // Returning false passes every key on to the dialog's default handling, so Back is not
        // blocked here.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        loadingDialog.show();
    }

    /**
     * 关闭正在加载中动画
     */
    private void dismissLoading(){
        // The reference is cleared only when the dialog was showing; a dialog that is no longer
        // showing stays referenced until the next showLoading.
        if(loadingDialog != null){
            if(loadingDialog.isShowing()){
                loadingDialog.cancel();
                loadingDialog = null;
            }
        }
    }

    /**
     * Needs the views found by initViews and creates recordAdapter, which message 3 uses. It must
     * therefore run after initViews and before the first loadRecords.
     */
    private void bindListeners(){

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.left_in,R.anim.right_out);
            }
        });

        remarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the remark between one line and up to five.
                remarkExpanded = !remarkExpanded;
                if(remarkExpanded){
                    remarkText.setMaxLines(5);
                }else{
                    remarkText.setMaxLines(1);
                }
            }
        });

        queryView.setOnClickListener(new View.OnClickListener() { //查询
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AssessmentRecordActivity.this,AssessmentQueryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_left_to_right,R.anim.out_left_to_right);
            }
        });

        prevDayView.setOnClickListener(new View.OnClickListener() { //前一天
            @Override
            public void onClick(View view) {
                // DateUtils.addDays works on the yyyy-MM-dd string; the label takes MM and dd from
                // positions 5–7 and 8–10, plus a relative-day word.
                currentDate = DateUtils.addDays(currentDate,-1);    //当前日期-1天
                dateText.setText(currentDate.substring(5,7)+"—"+currentDate.substring(8,10)+" "+DateUtils.getRelativeDayLabel(getApplicationContext(),currentDate));
                // Same reset as every reload: page 1, empty list, then a page-1 load with a page
                // size of 10.
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {    //日期
            @Override
            public void onClick(View view) {
                // The picker opens on today's date, not on currentDate.
                Calendar c = Calendar.getInstance();
                DatePickerDialog dialog = new DatePickerDialog(AssessmentRecordActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                        String selMonth;
                        String selDay;
                        // monthOfYear is zero-based, so March arrives as 2 and becomes "03".
                        if(monthOfYear+1 < 10){
                            selMonth = "0"+(monthOfYear+1);
                        }else{
                            selMonth = (monthOfYear+1)+"";
                        }
                        // Single-digit days are padded too: 7 becomes "07", keeping the yyyy-MM-dd
                        // layout the rest of the code slices.
                        if(dayOfMonth < 10){
                            selDay = "0"+dayOfMonth;
                        }else{
                            selDay = dayOfMonth+"";
                        }

                        currentDate = year+"-"+selMonth+"-"+selDay;

                        dateText.setText(selMonth+"—"+selDay+" "+DateUtils.getRelativeDayLabel(getApplicationContext(),currentDate));
                        pageNum = 1;
                        records.clear();
                        loadRecords(pageNum+"","10");  //刷新巡更记录
                    }
                },c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));

                // Days after today cannot be picked, matching the hidden next-day arrow.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());    //设置当前日期为最大日期
                dialog.show();
            }
        });

        nextDayView.setOnClickListener(new View.OnClickListener() { //后一天
            @Override
            public void onClick(View view) {
                // This arrow is visible only when currentDate is before today, so this step never
                // lands after today.
                currentDate = DateUtils.addDays(currentDate,1);    //当前日期+1天
                dateText.setText(currentDate.substring(5,7)+"—"+currentDate.substring(8,10)+" "+DateUtils.getRelativeDayLabel(getApplicationContext(),currentDate));
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        // Each filter box only reloads; loadRecords reads every box's checked state when it builds
        // the request.
        checkNormal.setOnClickListener(new View.OnClickListener() { //正常
            @Override
            public void onClick(View view) {
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        checkOverdue.setOnClickListener(new View.OnClickListener() {    //逾期
            @Override
            public void onClick(View view) {
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        checkEarly.setOnClickListener(new View.OnClickListener() {  //早到
            @Override
            public void onClick(View view) {
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        checkLate.setOnClickListener(new View.OnClickListener() {   //迟到
            @Override
            public void onClick(View view) {
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        checkArrived.setOnClickListener(new View.OnClickListener() {    //已巡更
            @Override
            public void onClick(View view) {
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });

        // The adapter wraps the same records list the handler appends to.
        recordAdapter = new InspectionRecordAdapter(this,records);
        recordList.setAdapter(recordAdapter);
        recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        // Only records in state inspectStatus_5 (unarrived and past endTime) can be cancelled. A
        // super admin always gets the dialog; other users need "390100" in their authority list.
        recordList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                String status = getResources().getString(R.string.inspectStatus_5); //逾期状态
                if(status.equals(records.get(i).get("state"))){
                    if(bean.isSuperAdmin()){    //超级管理员
                        showCancelDialog(records.get(i).get("id").toString());
                    }else{
                        if(bean.getListAuthority().contains("390100")){
                            showCancelDialog(records.get(i).get("id").toString());
                        }
                    }
                }
                return false;   //return false 同时触发onItemClick
            }
        });

        //启用刷新功能
        refreshLayout.setEnableAutoLoadMore(true);
        //设置刷新头
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //设置加载更多底部
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        // Scale is one of the library's spinner styles for the footer.
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((com.scwang.smart.refresh.layout.api.RefreshFooter) classicsFooter);
        //刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                pageNum = 1;
                records.clear();
                loadRecords(pageNum+"","10");  //刷新巡更记录
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: with totalPages 3 and pageNum 2, page "3" is requested; once pageNum is
                // 3 the footer finishes at once and the end-of-list toast shows.
                if(pageNum < totalPages){
                    // The page number is raised only when the next page has arrived.
                    loadRecords((pageNum+1)+"","10");
                }else{
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(AssessmentRecordActivity.this,R.string.str_toast_loadMore);    //列表结尾
                }
            }
        });
    }

    /**
     * Looks up every view the other methods use. The date label starts as today, and the next-day
     * arrow starts hidden because today is the latest allowed day.
     */
    private void initViews(){
        backView = findViewById(R.id.tvBack);
        remarkText = findViewById(R.id.tvRemark);
        queryView = findViewById(R.id.tvQuery);
        prevDayView = findViewById(R.id.tvPrevDay);
        dateText = findViewById(R.id.tvDate);
        nextDayView = findViewById(R.id.tvNextDay);
        checkNormal = findViewById(R.id.checkNormal);
        checkOverdue = findViewById(R.id.checkOverdue);
        checkEarly = findViewById(R.id.checkEarly);
        checkLate = findViewById(R.id.checkLate);
        checkArrived = findViewById(R.id.checkArrived);
        recordList = findViewById(R.id.recordList);
        refreshLayout = findViewById(R.id.refreshLayout);

        //显示日期
        dateText.setText(DateUtils.getCurrentDate("MM—dd ")+getResources().getString(R.string.today));
        nextDayView.setVisibility(View.INVISIBLE);
    }

    /**
     * Asks for a cancel reason in a dialog that an outside touch does not close. OK calls
     * cancelRecord only when the field is non-empty, then dismisses; otherwise it prompts for a
     * reason and stays open.
     */
    private void showCancelDialog(final String id){
        final Dialog dialog = new Dialog(this,R.style.dlgTransparent);
        dialog.setContentView(R.layout.dlg_cancel_reason);
        final EditText input = dialog.findViewById(R.id.editReason);
        Button okButton = dialog.findViewById(R.id.btnOk);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // length() counts characters, so a reason made only of spaces is accepted.
                if(input.length() > 0){
                    cancelRecord(id,input.getText().toString()); //取消
                    dialog.dismiss();
                }else{
                    ToastUtils.showShortToast(AssessmentRecordActivity.this,"请输入撤销的原因");
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);    //点击外部不消失
        dialog.show();
    }
    /**
     * Order matters: the views are found, then the listeners and adapter are set up, and only then
     * is the first page loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_record);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
        // pageNum is 1 here, so this first load takes generation 1.
        loadRecords(pageNum+"","10");  //首次加载巡更记录
    }

    /**
     * Queued messages are removed first so none runs handler code on a destroyed activity; then
     * any showing dialog is closed.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        dismissLoading();
        super.onDestroy();
    }

    /**
     * Only defers to the superclass.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only defers to the superclass; nothing is reloaded on resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
