/*
 * Shows a paged list of alarm records limited by a start and end time and a handled or unhandled
 * filter, and lets the user file a handling remark on a row or open its details. Every time
 * change, filter change, pull-to-refresh and accepted remark resets pageNum to 1, clears alarmList
 * and calls loadAlarms for page 1. Load-more asks for the next page while pages remain. loadAlarms
 * runs the HTTP GET on a new thread and reports back through handler, which shows the spinner,
 * errors, results or the forced return to login. loadGeneration tags each page-1 load so that rows
 * from an older query are dropped.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.gzuliyujiang.wheelpicker.DatimePicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DatimeWheelLayout;
import com.raltenia.wmf.adapter.PendingTaskAdapter;
import com.raltenia.wmf.bean.AlarmDto;
import com.raltenia.wmf.bean.Bean;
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

import org.json.JSONObject;

/**
 * 报警记录
 */
public class WarningRecordActivity extends BaseActivity implements OnPopupItemListener {

    private TextView backButton;
    private TextView startTimeView;
    private TextView endTimeView;
    private TextView lookFilterView;
    private ListView listView;
    private RefreshLayout refreshLayout;

    private PendingTaskAdapter adapter;
    /**
     * Rows shown by adapter, which is built over this same list, so the list is cleared and
     * appended in place and never reassigned. Each row holds id, number, name, time, state and the
     * whole AlarmDto.
     */
    private List<Map<String, Object>> alarmList = new ArrayList<>();
    private Bean appBean = Bean.getInstance();
    private PopupListWindow lookFilterPopup;

    /**
     * Number of the last page whose rows were appended; it is reset to 1 on every new query and
     * set from the request's page string when that page's reply is accepted.
     */
    private long pageNum = 1;
    /**
     * Page count sent with the latest accepted page; load-more stops asking once pageNum reaches
     * it.
     */
    private long totalPage = 1;
    /**
     * Raised by each page-1 load. A reply is applied only if the generation captured at request
     * time still equals this value, so rows from a query that a newer one replaced are discarded.
     */
    private int loadGeneration = 0;
    private ProgressDialog progressDialog;
    /**
     * Value -1 means all records and sends no look parameter; 1 and 0 come from the popup items
     * for handled and unhandled.
     */
    private int lookFilter = -1;

    /**
     * Receives messages from the worker and HTTP callback threads and acts on the thread that
     * created the activity: 1 shows the spinner with the text in msg.obj, 2 shows an error toast,
     * 3 shows new rows, 402 sends the user to login.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }

            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(WarningRecordActivity.this, (String) msg.obj);
                // Both indicators are closed because the message does not say whether a
                // pull-to-refresh or a load-more started the request.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // The Runnable that appends the rows is posted in onSuccess before this message is
                // sent, so it runs first and the adapter redraws with the new rows.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(WarningRecordActivity.this, (String) msg.obj);
                // finishAffinity closes this task's activities before LoginActivity starts, so
                // back navigation does not return to them.
                finishAffinity();
                Intent intent = new Intent(WarningRecordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.warning_records);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
        // The first page of 10 rows is requested using the default time window set in initViews.
        loadAlarms("1", "10");
    }

    @Override
    protected void onDestroy() {
        // Removes queued messages and posted Runnables so that none of them runs against the views
        // of the destroyed activity.
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void initViews() {
        backButton = findViewById(R.id.back);
        startTimeView = findViewById(R.id.startTime);
        endTimeView = findViewById(R.id.endTime);
        lookFilterView = findViewById(R.id.lookFilter);
        listView = findViewById(R.id.lv_event);
        refreshLayout = findViewById(R.id.refreshLayout);

        // For a current date D the default window is D 00:00 to D plus one day at 00:00, in the
        // yyyy-MM-dd HH:mm form that loadAlarms parses back.
        startTimeView.setText(com.raltenia.wmf.utils.DateUtils.getCurrentDate("yyyy-MM-dd") + " 00:00");
        endTimeView.setText(com.raltenia.wmf.utils.DateUtils.addDays(com.raltenia.wmf.utils.DateUtils.getCurrentDate("yyyy-MM-dd"), 1) + " 00:00");
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Leaving the screen plays the same animation pair as the details screen's back
                // button.
                overridePendingTransition(R.anim.out_to_left, R.anim.out_to_right);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatimePicker picker = new DatimePicker(WarningRecordActivity.this);
                DatimeWheelLayout view = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        startTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));
                        // A new start time restarts paging: the list is cleared and pageNum reset
                        // before page 1 is requested, because onSuccess only appends rows.
                        pageNum = 1;
                        alarmList.clear();
                        loadAlarms(pageNum + "", "10");
                    }
                });
                // The picker allows dates from ten years before to one year after the current
                // year, with now preselected; the end-time picker below is set up the same way.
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
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatimePicker picker = new DatimePicker(WarningRecordActivity.this);
                DatimeWheelLayout view = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {
                        // A new end time restarts paging in the same way as a new start time.
                        endTimeView.setText(DateUtils.formatDateTime(year, month, day, hour, minute, second));
                        pageNum = 1;
                        alarmList.clear();
                        loadAlarms(pageNum + "", "10");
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
        });

        // 初始化下拉列表窗口
        lookFilterPopup = new PopupListWindow(this, this);

        // Each popup item carries an id that the listener below parses into lookFilter: -1 for
        // all, 1 for handled and 0 for unhandled.
        Map<String, Object> mapItem1 = new HashMap<String, Object>();
        mapItem1.put("id", -1);
        mapItem1.put("name", getResources().getString(R.string.dialog_checkbox_select_all));
        lookFilterPopup.addItem(mapItem1);

        Map<String, Object> mapItem2 = new HashMap<String, Object>();
        mapItem2.put("id", 1);
        mapItem2.put("name", "已处理");
        lookFilterPopup.addItem(mapItem2);

        Map<String, Object> mapItem3 = new HashMap<String, Object>();
        mapItem3.put("id", 0);
        mapItem3.put("name", "未处理");
        lookFilterPopup.addItem(mapItem3);

        // Selection is handled in this listener; the activity's own onItemSelected is left empty.
        lookFilterPopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> map) {
                // The id is read through toString, so it parses whether it was stored as an
                // Integer or as text.
                lookFilter = Integer.valueOf(map.get("id").toString());
                lookFilterView.setText(map.get("name").toString());
                pageNum = 1;
                alarmList.clear();
                loadAlarms(pageNum + "", "10");

                lookFilterPopup.dismiss();
            }
        });

        lookFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 设置下拉列表宽度
                lookFilterPopup.setWidth(lookFilterView.getWidth());
                lookFilterPopup.setFocusable(true);
                lookFilterPopup.setTouchable(true);
                lookFilterPopup.showAsDropDown(lookFilterView);
            }
        });

        // 列表
        adapter = new PendingTaskAdapter(WarningRecordActivity.this, alarmList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        // The adapter's delete action does not remove the row; it opens the remark dialog for the
        // row's server id.
        adapter.setDeleteListener(new PendingTaskAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                showRemarkDialog("处理建议", alarmList.get(position).get("id").toString());
            }
        });

        adapter.setConfirmListener(new PendingTaskAdapter.OnConfirmListener() {
            @Override
            public void onConfirm(int position) {
                // Each row map keeps the full AlarmDto under "AlarmDto" (put in onSuccess). It is
                // passed as a Serializable extra under the same key WarningRecordDetails reads.
                AlarmDto alarmDto = (AlarmDto) alarmList.get(position).get("AlarmDto");
                Intent intent = new Intent(WarningRecordActivity.this, WarningRecordDetails.class);
                intent.putExtra("AlarmDto", alarmDto);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.in_from_left);
            }
        });

        // 刷新
        refreshLayout.setEnableAutoLoadMore(true);
        //刷新初始化
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        // Pull-to-refresh restarts from page 1 with the current window and filter.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                pageNum = 1;
                alarmList.clear();
                loadAlarms(pageNum + "", "10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: with pageNum 2 and totalPage 3, page 3 is requested; with pageNum 3 the
                // footer closes and a toast says all data is loaded.
                if (pageNum < totalPage) {
                    // pageNum advances only when the requested page arrives.
                    loadAlarms((pageNum + 1) + "", "10");
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showToast(WarningRecordActivity.this, R.string.data_all_loaded);
                }
            }
        });
    }

    /**
     * Fetches one page for the current window and filter on a new thread. A page of "1" starts a
     * new generation and any other page reuses the current one, so a load-more reply is kept only
     * if no reset came after it. pageNrm must be a decimal string because it is parsed back into
     * pageNum.
     */
    private void loadAlarms(String pageNrm, String pageSize) {
        final int generation = "1".equals(pageNrm) ? ++loadGeneration : loadGeneration;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner is requested before the call. Every outcome sends message 2, 3
                    // or 402, and each of these closes the spinner.
                    handler.obtainMessage(1, getResources().getString(R.string.data_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/alarms";
                    Map<String, Object> params = new HashMap<>();
                    // Both bounds are parsed from the view text in yyyy-MM-dd HH:mm form. If
                    // parsing throws, the outer catch shows the connection error.
                    params.put("startTime", DateUtils.parseTime(startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    params.put("endTime", DateUtils.parseTime(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    if (-1 != lookFilter) {
                        params.put("look", lookFilter);
                    }
                    params.put("pageNum", pageNrm);
                    params.put("pageSize", pageSize);

                    LogUtils.logInfo("当前页码：" + pageNrm);
                    Map<String, String> headers = new HashMap<>();
                    // Each request carries the session token from the shared Bean instance.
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
                            // Unknown properties are ignored, so extra fields in the reply do not
                            // break the mapping into JsonResult of PageBean of AlarmDto.
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<PageBean<AlarmDto>> jsonResult = mapper.readValue(s,
                                        new TypeReference<JsonResult<PageBean<AlarmDto>>>() {
                                        });
                                if (jsonResult.getCode() == 200) {
                                    // totalPage is refreshed on every successful page of the current
                                    // list, so load-more always compares against the server's latest count.
                                    final long total = jsonResult.getData().getTotalPage();
                                    // Rows are built on the callback thread into a local list and
                                    // handed to alarmList only inside the posted Runnable, on the
                                    // handler's thread.
                                    final List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < jsonResult.getData().getRows().size(); i++) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", jsonResult.getData().getRows().get(i).getId());
                                        // A missing device code or name becomes an empty string.
                                        // The state text comes from isLook and matches the popup
                                        // item names.
                                        map.put("number", jsonResult.getData().getRows().get(i).getDeviceCode() == null ? "" : jsonResult.getData().getRows().get(i).getDeviceCode());
                                        map.put("name", jsonResult.getData().getRows().get(i).getDeviceName() == null ? "" : jsonResult.getData().getRows().get(i).getDeviceName());
                                        map.put("time", com.raltenia.wmf.utils.DateUtils.formatTime(jsonResult.getData().getRows().get(i).getCreateTime(), "MM-dd HH:mm:ss"));
                                        map.put("state", jsonResult.getData().getRows().get(i).isLook() ? "已处理" : "未处理");
                                        // The full record is kept so the confirm action can pass
                                        // it to WarningRecordDetails.
                                        map.put("AlarmDto", jsonResult.getData().getRows().get(i));
                                        rows.add(map);
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Example: a load-more for page 2 starts at generation
                                            // 3, then a pull-to-refresh raises it to 4; the page 2
                                            // reply is then dropped and changes neither pageNum
                                            // nor the rows.
                                            if (generation == loadGeneration) {
                                                totalPage = total;
                                                pageNum = Long.parseLong(pageNrm);
                                                alarmList.addAll(rows);
                                            }
                                        }
                                    });
                                    // Sent even when the rows are dropped, so the spinner and the
                                    // refresh indicators still close.
                                    handler.sendEmptyMessage(3);
                                } else if (jsonResult.getCode() == 401) {
                                    // On 401 the error toast is shown and
                                    // DeviceHelper.refreshToken is called; the page is not
                                    // requested again here.
                                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                    DeviceHelper.refreshToken(WarningRecordActivity.this);
                                } else if (jsonResult.getCode() == 402) {
                                    // On 402 the user is taken to the login screen through the
                                    // handler.
                                    handler.obtainMessage(402, getResources().getString(R.string.user_other_device)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取报警记录异常 code：" + jsonResult.getCode());
                                    // Any other code shows the server's errorMsg text as the
                                    // toast.
                                    handler.obtainMessage(2, jsonResult.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取报警记录返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取报警记录Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Cancels the spinner and clears the reference if it is showing; with no spinner open it does
     * nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Sends the remark text for one alarm id as a PUT on a new thread. On code 200 the list is
     * cleared, pageNum reset and page 1 reloaded, so the row's new handled state comes from the
     * server.
     */
    private void updateAlarmRemark(String id, String remark) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.data_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/alarms/" + id;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", appBean.getToken());
                    Map<String, Object> body = new HashMap<String, Object>();
                    body.put("remark", remark);
                    HttpUtils.put(url, body, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String s) {
                            LogUtils.logDebug("返回：" + s);
                            try {
                                // code, errorMsg and data must all be present in the reply; a
                                // missing key throws into the catch below, which shows the
                                // connection error.
                                JSONObject json = new JSONObject(s);
                                int code = json.getInt("code");
                                String errorMsg = json.getString("errorMsg");
                                String data = json.getString("data");
                                if (code == 200) {
                                    LogUtils.logDebug("处理完成");
                                    dismissProgress();
                                    pageNum = 1;
                                    alarmList.clear();
                                    ToastUtils.showShortToast(WarningRecordActivity.this, "处理完成");
                                    // loadAlarms shows its own spinner and starts a new
                                    // generation, so any page still loading from before is
                                    // ignored.
                                    loadAlarms("1", "10");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                    DeviceHelper.refreshToken(WarningRecordActivity.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.user_other_device)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("处理异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("处理返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("处理Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.server_connect_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Opens a dialog with the given title and a free-text field. Confirm sends the text, which may
     * be empty, for the given alarm id and then closes the dialog; cancel only closes it. Touching
     * outside does not close it.
     */
    private void showRemarkDialog(String title, String id) {
        final Dialog dialog = new Dialog(this, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.dialog_remark);

        TextView titleView = dialog.findViewById(R.id.tv_title);
        final EditText remarkView = dialog.findViewById(R.id.et_remark);
        Button confirmView = dialog.findViewById(R.id.btn_confirm);
        Button cancelView = dialog.findViewById(R.id.btn_cancel);

        titleView.setText(title);

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateAlarmRemark(id, remarkView.getText().toString());
                dialog.dismiss();
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Message 1 from the loading threads calls this; the spinner stays until a later message calls
     * dismissProgress.
     */
    private void showProgressDialog(String text) {
        // A dialog still showing from an earlier call is closed before the reference is replaced.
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

    /**
     * Required by OnPopupItemListener; filter selection is handled by the listener set on
     * lookFilterPopup.
     */
    @Override
    public void onItemSelected(Map<String, Object> map) {

    }
}
