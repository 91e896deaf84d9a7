/*
 * Shows assessment statistics rows fetched from the server, one row per patrol line or per
 * patrolman, depending on the "type" value in the launching intent's "Map" extra. onCreate binds
 * the views, wires the listeners, reads the params map and calls loadStatistics. loadStatistics
 * builds the URL and Authorization header on a background thread and issues the request. Parsed
 * results become row maps appended to dataList, the list shared with the adapter. UI work is
 * funneled through handler messages 1 (show spinner), 2 (hide and toast), 3 (hide and refresh) and
 * 402 (back to login). Tapping a count cell in a row opens AssessmentDetailsActivity with the same
 * time range, the row's line or patrolman id, and an arriveType code for that cell.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.PatrolStatAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PlanCheckCountDto;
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

/*
* 考核明细
* */
public class AssessmentStatisticsDetailsActivity extends BaseActivity{

    /*控件对象*/
    private TextView backButton;
    private ListView listView;
    /**
     * Created in initListeners over dataList. onCreate runs initListeners before loadStatistics,
     * so the adapter exists before message 3 calls notifyDataSetChanged on it.
     */
    private PatrolStatAdapter adapter; //考核统计数据适配器
    /**
     * Assigned in onCreate from the intent extra. The keys startTime, endTime and type are read
     * with toString() and no null check, so a missing key throws NullPointerException.
     */
    private Map<String, Object> params; //查询参数
    private ProgressDialog progressDialog;
    /**
     * The same list instance is handed to the adapter, so rows added in onSuccess appear once
     * notifyDataSetChanged runs. Each row is a map whose keys are filled in onSuccess.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>(); //列表数据
    /**
     * Shared singleton; supplies the token used as the Authorization header.
     */
    private Bean bean = Bean.getInstance();

    /*控件事件处理*/
    private void initListeners() {

        //返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳出Activity
                finish();
                // Plays the left-in/right-out slide as this screen closes.
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        //列表控件
        adapter = new PatrolStatAdapter(this, dataList);
        listView.setAdapter(adapter);
        // A tap on the whole row does nothing; navigation happens only through the adapter's
        // per-cell listeners below.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Each of the five adapter listeners builds the same query map and opens the same screen,
        // differing only in the arriveType value and the debug tag. This one logs "arrive" and
        // sends "0".
        adapter.setLineListener(new PatrolStatAdapter.OnLineClickListener() {
            @Override
            public void onLineClick(int position) {
                LogUtils.logDebug("arrive");
                // Example: with type "line" and a row whose lineId is 12, m becomes startTime,
                // endTime, lineId "12" and arriveType "0". If type is neither "line" nor "user",
                // no id key is added.
                Map<String, Object> m = new HashMap<>();
                m.put("startTime", params.get("startTime").toString());
                m.put("endTime", params.get("endTime").toString());
                if("line".equals(params.get("type").toString())){
                    // lineId is -1 when the server sent null (see onSuccess), so "-1" is forwarded
                    // in that case.
                    m.put("lineId", dataList.get(position).get("lineId").toString());
                }else if("user".equals(params.get("type").toString())){
                    m.put("patrolmanId", dataList.get(position).get("patrolmanId").toString());
                }
                m.put("arriveType", "0"); //0 到位 -1 漏检 1 早到 2晚到
                // The map goes under the "Map" key, the same key onCreate here reads; the
                // Serializable cast selects the matching putExtra overload.
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) m);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        });
        // Logs "miss" and sends arriveType "-1"; the other fields match the listener above.
        adapter.setUserListener(new PatrolStatAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(int position) {
                LogUtils.logDebug("miss");
                Map<String, Object> m = new HashMap<>();
                m.put("startTime", params.get("startTime").toString());
                m.put("endTime", params.get("endTime").toString());
                if("line".equals(params.get("type").toString())){
                    m.put("lineId", dataList.get(position).get("lineId").toString());
                }else if("user".equals(params.get("type").toString())){
                    m.put("patrolmanId", dataList.get(position).get("patrolmanId").toString());
                }
                m.put("arriveType", "-1"); //0 到位 -1 漏检 1 早到 2晚到
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) m);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        });
        // Logs "early" and sends arriveType "1".
        adapter.setCancelListener(new PatrolStatAdapter.OnCancelClickListener() {
            @Override
            public void onCancelClick(int position) {
                LogUtils.logDebug("early");
                Map<String, Object> m = new HashMap<>();
                m.put("startTime", params.get("startTime").toString());
                m.put("endTime", params.get("endTime").toString());
                if("line".equals(params.get("type").toString())){
                    m.put("lineId", dataList.get(position).get("lineId").toString());
                }else if("user".equals(params.get("type").toString())){
                    m.put("patrolmanId", dataList.get(position).get("patrolmanId").toString());
                }
                m.put("arriveType", "1"); //0 到位 -1 漏检 1 早到 2晚到
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) m);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        });
        // Logs "late" and sends arriveType "2".
        adapter.setArriveListener(new PatrolStatAdapter.OnArriveClickListener() {
            @Override
            public void onArriveClick(int position) {
                LogUtils.logDebug("late");
                Map<String, Object> m = new HashMap<>();
                m.put("startTime", params.get("startTime").toString());
                m.put("endTime", params.get("endTime").toString());
                if("line".equals(params.get("type").toString())){
                    m.put("lineId", dataList.get(position).get("lineId").toString());
                }else if("user".equals(params.get("type").toString())){
                    m.put("patrolmanId", dataList.get(position).get("patrolmanId").toString());
                }
                m.put("arriveType", "2"); //0 到位 -1 漏检 1 早到 2晚到
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) m);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        });
        // Logs "cancel" and sends arriveType "4"; the other fields match the listeners above.
        adapter.setLateListener(new PatrolStatAdapter.OnLateClickListener() {
            @Override
            public void onLateClick(int position) {
                LogUtils.logDebug("cancel");
                Map<String, Object> m = new HashMap<>();
                m.put("startTime", params.get("startTime").toString());
                m.put("endTime", params.get("endTime").toString());
                if("line".equals(params.get("type").toString())){
                    m.put("lineId", dataList.get(position).get("lineId").toString());
                }else if("user".equals(params.get("type").toString())){
                    m.put("patrolmanId", dataList.get(position).get("patrolmanId").toString());
                }
                m.put("arriveType", "4"); //0 到位 -1 漏检 1 早到 2晚到
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) m);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back_out);
            }
        });
    }

    /*控件绑定*/
    private void bindViews() {
        // Must run before initListeners, which attaches listeners and the adapter to these views.
        backButton = (TextView) findViewById(R.id.btn_back);
        listView = (ListView) findViewById(R.id.lv_patrolStatDetails);
    }

    /**
     * Creates a new dialog on each call and replaces the field. Because the key listener returns
     * false, key events are not consumed and reach the dialog's default handling.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(this);
        //设置进度条消息
        progressDialog.setMessage(message);
        //点击外部不消失
        progressDialog.setCanceledOnTouchOutside(false);
        //不拦截按键事件
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        //设置进度条样式
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);//圆形
        progressDialog.show();
    }

    /**
     * Idempotent: the null and isShowing checks plus nulling the field mean repeated calls from
     * messages 2, 3, 402 and onDestroy do nothing after the first.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /*读取考核统计数据*/
    private void loadStatistics(final Map<String, Object> params) {
        // Request setup runs off the main thread. Every UI change is posted to handler instead of
        // touching views from here.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //显示加载框
                    handler.obtainMessage(1, getResources().getString(R.string.loadingData)).sendToTarget();

                    //获取查询地址
                    String url = "";
                    // If type is neither "line" nor "user", url stays an empty string and is
                    // passed to HttpUtils.get as is.
                    if("line".equals(params.get("type").toString())){
                        url = Bean.ServerURL + "/api/v1/planCheck/line_report";
                    }else if("user".equals(params.get("type").toString())){
                        url = Bean.ServerURL + "/api/v1/planCheck/patrolman_report";
                    }
                    //设置Head头
                    Map<String, String> header = new HashMap<>();
                    // The raw token from the Bean singleton is the header value.
                    header.put("Authorization", bean.getToken());
                    //异步访问
                    HttpUtils.get(url, params, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            //异常
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // A transport failure uses the generic loadingFailed text and hides
                            // the spinner through message 2.
                            handler.obtainMessage(2, getResources().getString(R.string.loadingFailed)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            //返回考核统计数据成功
                            LogUtils.logDebug("返回：" + result);
                            //处理数据
                            ObjectMapper mapper = new ObjectMapper();
                            // Extra fields in the server JSON are ignored instead of failing the
                            // parse.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                // The anonymous TypeReference keeps the generic type, so data is
                                // read as a list of PlanCheckCountDto rather than plain maps.
                                JsonResult<List<PlanCheckCountDto>> json = mapper.readValue(result, new TypeReference<JsonResult<List<PlanCheckCountDto>>>() {
                                });
                                // 200 fills the list; 401 reports failure and refreshes the token;
                                // 402 sends the user to login; any other code shows the server's
                                // errorMsg.
                                switch (json.getCode()){
                                    case 200:
                                        //成功
                                        for(int i=0; i<json.getData().size(); i++){
                                            Map<String, Object> m = new HashMap<>();
                                            // The query type is copied into every row so the
                                            // adapter can tell line rows from patrolman rows.
                                            m.put("type", params.get("type").toString());
                                            m.put("count", json.getData().get(i).getCount());//巡检次数
                                            m.put("lineName", json.getData().get(i).getLineName());//线路名称
                                            // A null id becomes -1. For example, a DTO with lineId
                                            // null yields a row lineId of -1, which a cell tap
                                            // later sends as "-1".
                                            m.put("lineId", json.getData().get(i).getLineId()==null ? -1 : json.getData().get(i).getLineId());//线路id
                                            m.put("patrolmanName", json.getData().get(i).getPatrolmanName());//巡检员姓名
                                            m.put("patrolmanId", json.getData().get(i).getPatrolmanId()==null ? -1 : json.getData().get(i).getPatrolmanId());//巡检员id
                                            m.put("notArriveCount", json.getData().get(i).getNotArriveCount());//未到巡检次数
                                            m.put("arriveCount", json.getData().get(i).getArriveCount());//到位巡检次数
                                            m.put("earlyCount", json.getData().get(i).getEarlyCount());//早到巡检次数
                                            m.put("lateCount", json.getData().get(i).getLateCount());//晚到巡检次数
                                            m.put("noOrderCount", json.getData().get(i).getNoOrderCount());//窜检巡检次数
                                            m.put("cancelCount", json.getData().get(i).getCancelCount());//取消巡检次数
                                            m.put("progress", json.getData().get(i).getProgress());//完成进度
                                            // Rows are appended to the existing list.
                                            // loadStatistics is called once, from onCreate, so the
                                            // list starts empty.
                                            dataList.add(m);
                                        }
                                        // Sent only after every row is added, so the adapter
                                        // refreshes once with the full set.
                                        handler.sendEmptyMessage(3);
                                        break;
                                    case 401:
                                        //token异常
                                        handler.obtainMessage(2, getResources().getString(R.string.loadingFailed)).sendToTarget();
                                        // Failure is posted first, then the token is refreshed.
                                        // The statistics are not requested again here.
                                        DeviceHelper.refreshToken(AssessmentStatisticsDetailsActivity.this);
                                        break;
                                    case 402:
                                        //token异常，重新登录
                                        LogUtils.logDebug("获取考核统计异常 code：" + json.getCode());
                                        // Uses 402 as its own message code, so the handler can
                                        // tell re-login apart from an ordinary failure.
                                        handler.obtainMessage(402, getResources().getString(R.string.loginTimeout)).sendToTarget();
                                        break;
                                    default:
                                        //异常
                                        LogUtils.logDebug("获取考核统计异常 code：" + json.getCode());
                                        handler.obtainMessage(2, json.getErrorMsg()).sendToTarget();
                                        break;
                                }

                            }catch(Exception ex){
                                //异常
                                LogUtils.logDebug("获取考核统计返回异常：" + ex.getMessage());
                                // Parse errors or exceptions while building rows all end in the
                                // generic failure message.
                                handler.obtainMessage(2, getResources().getString(R.string.loadingFailed)).sendToTarget();
                                ex.printStackTrace();
                            }
                        }
                    });
                }catch (Exception ex){
                    // Catches errors thrown while setting up the request, for example a missing
                    // type key in params.
                    LogUtils.logInfo("获取考核统计Exception:" + ex.getMessage());
                    //异常
                    handler.obtainMessage(2, getResources().getString(R.string.loadingFailed)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Built during instance initialization on the main thread, so handleMessage runs on the main
     * looper, where showing dialogs and refreshing the adapter is allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // The checks are separate ifs, but each message has one what value, so only one branch
            // runs.
            if(msg.what == 1){
                //显示加载框
                showProgress((String) msg.obj);
            }

            if(msg.what == 2){
                //隐藏加载框
                dismissProgress();
                //提示失败信息
                ToastUtils.showShortToast(AssessmentStatisticsDetailsActivity.this, (String) msg.obj);
            }

            if(msg.what == 3){
                //隐藏加载框
                dismissProgress();
                //刷新
                adapter.notifyDataSetChanged();
            }

            // finishAffinity closes this task's activities before LoginActivity starts, so back
            // does not return to this screen.
            if(msg.what == 402){
                //隐藏加载框
                dismissProgress();
                //重新登录
                ToastUtils.showShortToast(AssessmentStatisticsDetailsActivity.this, (String) msg.obj);
                // 关闭所有activity
                finishAffinity();
                Intent intent = new Intent(AssessmentStatisticsDetailsActivity.this, LoginActivity.class);
                startActivity(intent);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_statistics_details);

        //沉浸式状态栏
        DeviceHelper.setStatusBarTransparent(this);

        //控件绑定
        bindViews();

        //控件事件处理
        initListeners();

        //接收参数
        Intent intent = getIntent();
        // Unchecked cast of the extra. If the extra is absent, params is null and the toString()
        // on the next line throws.
        params = (Map<String, Object>) intent.getSerializableExtra("Map");
        LogUtils.logDebug(params.toString());

        //读取考核统计数据
        loadStatistics(params);
    }

    @Override
    protected void onDestroy() {
        // Pending messages are dropped before the spinner is dismissed, so no queued message 1 can
        // reopen a dialog after destruction.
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
