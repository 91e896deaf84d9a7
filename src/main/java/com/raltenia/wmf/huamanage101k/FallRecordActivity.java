/*
 * Shows a paged list of fall records between a start time and an end time that the user can edit.
 * Startup, a time pick, pull-to-refresh and load-more all call loadFalls. loadFalls runs the HTTP
 * request on a new thread, turns each FallDto into a map with time, deviceName and deviceNumber,
 * and posts the result as a message to handler, which updates the dialog, fallList and the refresh
 * layout. pageNum, totalPage and loadGeneration are shared across these paths: a page-1 load
 * starts a new generation, and a reply stamped with an older generation is dropped rather than
 * appended.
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
import com.github.gzuliyujiang.wheelpicker.DatimePicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DatimeWheelLayout;
import com.raltenia.wmf.adapter.DeviceLogAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.FallDto;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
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

/**
 * 跌倒记录
 */
public class FallRecordActivity extends BaseActivity {

    private TextView backButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private ListView listView;
    private RefreshLayout refreshLayout;

    private DeviceLogAdapter adapter;
    private List<Map<String, Object>> fallList = new ArrayList<>();
    /**
     * Shared singleton that supplies the token for the Authorization header.
     */
    private Bean appBean = Bean.getInstance();

    /**
     * The highest page that has been appended so far. It starts at 1 and is updated only by a
     * code-3 message from the current generation.
     */
    private long pageNum = 1;
    /**
     * Overwritten from every successful reply. Starting at 1 means load-more asks for nothing
     * until a reply reports more than one page.
     */
    private long totalPage = 1;
    /**
     * Bumped on each page-1 load, so replies from before a reset can be told apart from current
     * ones.
     */
    private int loadGeneration = 0;
    private ProgressDialog progressDialog;

    /**
     * 1 显示进度框，2 提示错误，3 刷新列表，402 重新登录。
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(FallRecordActivity.this, (String) msg.obj);
                // Both indicators are finished because this handler can't tell whether a pull, a
                // load-more or a plain load started the request.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // Only current-generation rows are appended. For example, a refresh moves the
                // generation from 1 to 2 while a page-2 request from generation 1 is still in
                // flight; that reply arrives with arg1 1, so it is ignored and pageNum keeps its
                // reset value.
                if (msg.arg1 == loadGeneration) {
                    pageNum = msg.arg2;
                    fallList.addAll((List<Map<String, Object>>) msg.obj);
                }
                // Runs even for a dropped reply, so the spinner and the refresh indicators still
                // stop.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(FallRecordActivity.this, (String) msg.obj);
                // Closes every activity in this task before the login screen starts, so back can't
                // return to a screen from the old session.
                finishAffinity();
                Intent intent = new Intent(FallRecordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fall_record);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
        // The first load asks for page 1 with 10 rows, which also raises loadGeneration to 1.
        loadFalls("1", "10");
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        startTimeView = findViewById(R.id.startTime);
        endTimeView = findViewById(R.id.endTime);
        listView = findViewById(R.id.lv_event);
        refreshLayout = findViewById(R.id.refreshLayout);

        // 默认今天 00:00 至明天 00:00，loadFalls 按 "yyyy-MM-dd HH:mm" 解析
        startTimeView.setText(DateUtils.getCurrentDate("yyyy-MM-dd") + " 00:00");
        // The default end is tomorrow at 00:00, so the default range covers all of the current
        // day.
        endTimeView.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), 1) + " 00:00");
    }

    /**
     * 时间选择器，选中后写入 textView 并从第一页重新加载。
     */
    private void showTimePicker(final TextView textView) {
        DatimePicker picker = new DatimePicker(FallRecordActivity.this);
        DatimeWheelLayout view = picker.getWheelLayout();
        picker.setOnDatimePickedListener(new OnDatimePickedListener() {
            @Override
            public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                // loadFalls parses this text with the pattern "yyyy-MM-dd HH:mm", so whatever is
                // written here has to be readable with that pattern.
                textView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));
                // Resets to page 1 and empties the list first, because loadFalls only appends.
                pageNum = 1;
                fallList.clear();
                loadFalls(pageNum + "", "10");
            }
        });
        view.setDateMode(0);
        view.setTimeMode(0);
        view.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
        view.setDefaultValue(DatimeEntity.now());
        view.setDateLabel("年", "月", "日");
        view.setTimeLabel("时", "分", "秒");
        view.setIndicatorColor(getResources().getColor(R.color.color_primary));
        view.setSelectedTextColor(getResources().getColor(R.color.color_primary));
        picker.show();
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.out_to_left, R.anim.out_to_right);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(startTimeView);
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(endTimeView);
            }
        });

        adapter = new DeviceLogAdapter(FallRecordActivity.this, fallList);
        listView.setAdapter(adapter);

        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                pageNum = 1;
                fallList.clear();
                loadFalls(pageNum + "", "10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Fetches the next page only while fewer pages are loaded than the server
                // reported. For example, pageNum 3 with totalPage 3 ends the gesture and shows the
                // all-loaded toast instead.
                if (pageNum < totalPage) {
                    loadFalls((pageNum + 1) + "", "10");
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showToast(FallRecordActivity.this, R.string.data_all_loaded);
                }
            }
        });
    }

    /**
     * 请求一页跌倒记录并追加到 fallList，重新加载前调用方先清空列表。
     */
    private void loadFalls(String pageNum, String pageSize) {
        // Only a page-1 request opens a new generation. Later pages reuse the current one, so
        // their replies are still accepted.
        if ("1".equals(pageNum)) {
            loadGeneration++;
        }
        // Captured when the call is made, so the reply carries the generation that was current at
        // request time, not at arrival.
        final int generation = loadGeneration;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Code 1 puts the loading spinner up on the handler's thread.
                    handler.obtainMessage(1, getResources().getString(R.string.data_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/falls";
                    Map<String, Object> params = new HashMap<>();
                    // The time texts are parsed inside the try, so any exception from parsing
                    // lands in the outer catch and shows as a connection error.
                    params.put("startTime", DateUtils.parseTime(startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    params.put("endTime", DateUtils.parseTime(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    params.put("pageNum", pageNum);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", appBean.getToken());
                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String s) {
                            LogUtils.logDebug("返回：" + s);
                            ObjectMapper mapper = new ObjectMapper();
                            // Fields in the reply that FallDto doesn't declare are skipped instead
                            // of failing the whole parse.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<PageBean<FallDto>> jsonResult = mapper.readValue(s,
                                        new TypeReference<JsonResult<PageBean<FallDto>>>() {
                                        });
                                if (jsonResult.getCode() == 200) {
                                    // Recorded before the rows are delivered, so a later load-more
                                    // compares against this reply's page count.
                                    totalPage = jsonResult.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (FallDto fallDto : jsonResult.getData().getRows()) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("time", DateUtils.formatTime(fallDto.getCreateTime(), "MM-dd HH:mm:ss"));
                                        // A null device name or card becomes an empty string, so
                                        // the adapter never receives a null for these keys.
                                        map.put("deviceName", fallDto.getDeviceName() == null ? "" : fallDto.getDeviceName());
                                        map.put("deviceNumber", fallDto.getDeviceCard() == null ? "" : fallDto.getDeviceCard());
                                        rows.add(map);
                                    }
                                    // arg1 carries the generation and arg2 carries the page number
                                    // parsed back to an int; the handler copies arg2 into pageNum
                                    // only when the generations match.
                                    handler.obtainMessage(3, generation, Integer.parseInt(pageNum), rows).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                    // A 401 shows the error and asks DeviceHelper to refresh the
                                    // token; this page is not retried, so the user has to reload.
                                    DeviceHelper.refreshToken(FallRecordActivity.this);
                                } else if (jsonResult.getCode() == 402) {
                                    // A 402 is routed to the handler case that ends the session
                                    // and opens the login screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.user_other_device)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取跌倒记录异常 code：" + jsonResult.getCode());
                                    // Any other code shows the server's own errorMsg text.
                                    handler.obtainMessage(2, jsonResult.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取跌倒记录返回异常：" + e.getMessage());
                                // A reply that can't be parsed, or one whose data is null, ends
                                // here and shows the connection error.
                                handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取跌倒记录Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    private void dismissProgress() {
        // The dialog is cancelled and cleared only while it is showing; a hidden dialog is left as
        // it is.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void showProgressDialog(String text) {
        // Closes any dialog that is already up, so a second load never stacks two spinners.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(text);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key, back included, to the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Drops the messages already queued, so none of them touch views after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
