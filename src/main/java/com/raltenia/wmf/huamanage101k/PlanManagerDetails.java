/*
 * Shows one plan, passed in the launching Intent, and lists its child time ranges fetched from the
 * server. onCreate fills the header views from the PlanDto. onResume clears the shared row list
 * and requests page 1 on a background thread. The HTTP callback turns the JSON into row maps keyed
 * startTime and endTime, formatted by plan type, and posts them with a load generation to the
 * main-thread handler. The handler appends them to the list behind TimeRangeAdapter. bindViews
 * must run before initListeners, and initListeners creates the adapter that handler message 3
 * refreshes.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.TimeRangeAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PlanDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

public class PlanManagerDetails extends BaseActivity {
    private TextView backButton;
    private ProgressDialog progressDialog;
    private TextView nameView, typeView, lineView, patrolmanView, daysView;
    private LinearLayout weekLayout;
    private PlanDto plan;
    private RefreshLayout refreshLayout;
    private ListView listView;
    private TimeRangeAdapter adapter;
    /**
     * Rows shown by the adapter, which holds this same instance, so the field must not be
     * reassigned. It is changed only by onResume's clear and the handler's addAll, both on the
     * main thread.
     */
    private List<Map<String, Object>> list = new ArrayList<>();
    /**
     * Increased for every page-1 request. The handler drops rows whose msg.arg1 differs. For
     * example, two quick resumes start generations 1 and 2, and a late reply tagged 1 is not
     * added.
     */
    private int loadGeneration;
    private Bean bean = Bean.getInstance();
    /**
     * Weekday labels joined by commas, built once in onCreate starting from this empty string.
     */
    private String days = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_manager_details);
        DeviceHelper.setStatusBarTransparent(this);
        // Views must be found first, because initListeners uses backButton, listView and
        // refreshLayout.
        bindViews();
        initListeners();



        Intent intent = getIntent();
        // Every later use, including loadChildren, dereferences plan, so the extra "PlanDto" must
        // be present. If it were null, the toString call on the next line would throw.
        plan = (PlanDto) intent.getSerializableExtra("PlanDto");
        LogUtils.logDebug(plan.toString());
        nameView.setText(plan.getName());
        // Plan types 0 to 3 choose the type label and whether the week row shows. Any other value
        // leaves both as the layout defines them.
        if (plan.getPlanType() == 0) {
            typeView.setText("按星期");
            weekLayout.setVisibility(View.VISIBLE);
        } else if (plan.getPlanType() == 1) {
            typeView.setText("按天");
            weekLayout.setVisibility(View.GONE);
        } else if (plan.getPlanType() == 2) {
            typeView.setText("按月");
            weekLayout.setVisibility(View.GONE);
        } else if (plan.getPlanType() == 3) {
            typeView.setText("每天");
            weekLayout.setVisibility(View.VISIBLE);
        }
        lineView.setText(plan.getLineName());
        patrolmanView.setText(plan.getPatrolmanName());
        if (plan.isMon()) {
            days += "周一,";
        }
        if (plan.isTue()) {
            days += "周二,";
        }
        if (plan.isWed()) {
            days += "周三,";
        }
        if (plan.isThu()) {
            days += "周四,";
        }
        if (plan.isFri()) {
            days += "周五,";
        }
        if (plan.isSat()) {
            days += "周六,";
        }
        if (plan.isSun()) {
            days += "周日,";
        }
        // Drops the trailing comma. For example, Mon and Wed give "周一,周三," and the view shows
        // "周一,周三". With no day flags set, days stays empty and daysView keeps its layout text.
        if (days.length() > 1) {
            daysView.setText(days.substring(0, days.length() - 1));
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there. The loader thread
     * only posts codes: 1 shows the loading dialog, 2 shows an error toast, 3 adds the rows in
     * msg.obj unless a newer page-1 load has started and redraws the list, and 402 ends the
     * session.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissDialog();
                ToastUtils.showShortToast(PlanManagerDetails.this, (String) msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissDialog();
                if (msg.arg1 == loadGeneration) {
                    list.addAll((List<Map<String, Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 402) {
                dismissDialog();
                ToastUtils.showShortToast(PlanManagerDetails.this, (String) msg.obj);
                // Closes this task's activities before opening LoginActivity, so back cannot
                // return to this screen.
                finishAffinity();
                Intent intent = new Intent(PlanManagerDetails.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    private void loadChildren(final String pageNum, final String pageSize) {
        // Only page 1 starts a new generation. Later pages keep the current one, so their rows
        // append to the same set.
        if ("1".equals(pageNum)) loadGeneration++;
        // Captured on the calling thread, so the reply carries the generation that was current
        // when the request was made.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is shown through the handler because this runs on the worker
                    // thread, not the main thread.
                    handler.obtainMessage(1, getResources().getString(R.string.loadding)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/plans/" + plan.getId() + "/children";
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("pageNum", pageNum);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", bean.getToken());
                    // The callbacks only post messages, so all view work happens in handleMessage
                    // on the main thread, whatever thread HttpUtils calls back on.
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.requestError)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            ObjectMapper mapper = new ObjectMapper();
                            // Fields the server sends that PlanDto lacks are ignored instead of
                            // failing the parse.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<List<PlanDto>> planListResult = mapper.readValue(result, new TypeReference<JsonResult<List<PlanDto>>>() {
                                });
                                // Code 200 builds rows. 401 shows an error and asks DeviceHelper
                                // to refresh the token. 402 ends the session. Any other code shows
                                // the server's errorMsg.
                                if (planListResult.getCode() == 200) {
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < planListResult.getData().size(); i++) {
                                        Map<String, Object> map = new HashMap<>();
                                        // Types 0 and 3 format the child's startTime/endTime as
                                        // HH:mm:ss. Types 1 and 2 format startDate/endDate as
                                        // MM-dd HH:mm. For any other type the row map stays empty
                                        // but is still added.
                                        if (plan.getPlanType() == 0) {
                                            map.put("startTime", DateUtils.formatTime(planListResult.getData().get(i).getStartTime(), "HH:mm:ss"));
                                            map.put("endTime", DateUtils.formatTime(planListResult.getData().get(i).getEndTime(), "HH:mm:ss"));
                                        } else if (plan.getPlanType() == 1) {
                                            map.put("startTime", DateUtils.formatTime(planListResult.getData().get(i).getStartDate(), "MM-dd HH:mm"));
                                            map.put("endTime", DateUtils.formatTime(planListResult.getData().get(i).getEndDate(), "MM-dd HH:mm"));
                                        } else if (plan.getPlanType() == 2) {
                                            map.put("startTime", DateUtils.formatTime(planListResult.getData().get(i).getStartDate(), "MM-dd HH:mm"));
                                            map.put("endTime", DateUtils.formatTime(planListResult.getData().get(i).getEndDate(), "MM-dd HH:mm"));
                                        } else if (plan.getPlanType() == 3) {
                                           map.put("startTime", DateUtils.formatTime(planListResult.getData().get(i).getStartTime(), "HH:mm:ss"));
                                            map.put("endTime", DateUtils.formatTime(planListResult.getData().get(i).getEndTime(), "HH:mm:ss"));
                                        }
                                        rows.add(map);
                                    }
                                    // arg1 carries the generation captured before the thread
                                    // started, for the handler's check.
                                    handler.obtainMessage(3, gen, 0, rows).sendToTarget();
                                } else if (planListResult.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.requestError)).sendToTarget();
                                    DeviceHelper.refreshToken(PlanManagerDetails.this);
                                } else if (planListResult.getCode() == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.tokenout)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取计划详情异常 code：" + planListResult.getCode());
                                    handler.obtainMessage(2, planListResult.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取计划详情返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.requestError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取计划详情Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.requestError)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Nulling the field makes repeated calls no-ops and lets showProgressDialog create a fresh
     * dialog.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }


    @Override
    protected void onDestroy() {
        // Drops queued messages so none reach views or dialogs after destruction.
        handler.removeCallbacksAndMessages(null);
        dismissDialog();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Every return to the screen refetches from page 1. Clearing here, together with the
        // generation bump in loadChildren, keeps rows from an earlier load out of the list.
        list.clear();
        loadChildren("1", "10");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.image_in, R.anim.image_out);
            }
        });
        // The adapter wraps the same list object that the handler and onResume change.
        adapter = new TimeRangeAdapter(PlanManagerDetails.this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Both gestures are off, so the listeners below, which only log, do not fire from user
        // pulls.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setEnableAutoLoadMore(true);
        //设置 Header 为 传统经典 样式
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //设置 Footer 为 传统经典 样式
        ClassicsFooter footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(footer);
        //刷新监听
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
            }
        });
        //加载更多监听
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                LogUtils.logDebug("上拉加载更多成功");
            }
        });

    }

    private void bindViews() {
        backButton = findViewById(R.id.button_back);
        listView = findViewById(R.id.list_listview);
        refreshLayout = findViewById(R.id.refreshLayout);
        nameView = findViewById(R.id.text_name);
        typeView = findViewById(R.id.text_type);
        lineView = findViewById(R.id.text_line);
        patrolmanView = findViewById(R.id.text_patrolman);
        daysView = findViewById(R.id.text_endtime);
        weekLayout = findViewById(R.id.layout_week);
    }

    /**
     * Each call closes any earlier dialog, then makes a new one and replaces the field. It can't
     * be closed by touching outside. onKey returns false, so keys, including back, still get the
     * dialog's default handling.
     */
    private void showProgressDialog(String msg) {
        dismissDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false); //点击去外部不会使progressdialog消失
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }
}
