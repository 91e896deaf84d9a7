/*
 * Shows a paged list of DangerDto records fetched from the server for a chosen time window and
 * processed-state filter, and opens a detail screen for a tapped row. Each load goes through
 * loadDangers, which sends the request from a new thread and reports every outcome to the
 * main-thread handler as a message code, so results reach the list, progress dialog and refresh
 * layout only through that handler. Changing the start or end time, changing the filter, pulling
 * to refresh or resuming the activity all clear records and request page 1. Load-more asks for the
 * next page while pageNum is below totalPages. Each page-1 request bumps loadSeq so that rows from
 * a superseded query are dropped.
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

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.gzuliyujiang.wheelpicker.DatimePicker;
import com.github.gzuliyujiang.wheelpicker.contract.OnDatimePickedListener;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;
import com.github.gzuliyujiang.wheelpicker.widget.DatimeWheelLayout;
import com.raltenia.wmf.adapter.TaskRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.DangerDto;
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
 * The activity's own onItemSelected is empty; selection logic for the type dropdown lives in the
 * listener given to typePopup.setListener.
 */
public class AbnormalRecordActivity extends BaseActivity implements OnPopupItemListener {

    private TextView backButton, startTimeView, endTimeView, typeView;

    private ListView listView;

    private RefreshLayout refreshLayout;

    /**
     * Row maps shown by TaskRecordAdapter, which is built over this same list, so callers clear it
     * before a page-1 load and the handler appends each page to it and then notifies the adapter.
     */
    private List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
    private TaskRecordAdapter adapter;

    /**
     * Shared singleton whose token is sent in the Authorization header of every query.
     */
    private Bean bean = Bean.getInstance();
    private ProgressDialog progressDialog;
    /**
     * Set in onDestroy; the handler checks it so that messages posted later by a still-running
     * request thread do nothing.
     */
    private boolean destroyed;
    /**
     * Query generation: page-1 loads increment it, later pages reuse the current value, and the
     * handler drops data messages tagged with an older value.
     */
    private int loadSeq;

    /**
     * totalPages holds the value from the last successful response. pageNum is the last page
     * requested; a failed load-more steps it back.
     */
    private long pageNum = 1, totalPages = 1;

    private PopupListWindow typePopup;
    // -1 means no filter on the processed state
    private int procFilter = -1;
    /**
     * Requests one page; page number and size are sent as strings, and no view is touched from the
     * worker thread or the HTTP callback.
     */
    private void loadDangers(String pageNum, String pageSize) {
        // Taken on the calling thread before the worker starts, so the tag is the generation that
        // was current when the request was made.
        final int seq = "1".equals(pageNum) ? ++loadSeq : loadSeq;
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // Message 1 shows the progress dialog on the main thread.
                    handler.obtainMessage(1, getResources().getString(R.string.message_http_wait)).sendToTarget();
                    String urlString = Bean.ServerURL + "/api/v1/danger/query";
                    Map<String, Object> args = new HashMap<>();
                    // The time views are read back with the same pattern initViews writes them in;
                    // anything thrown while building the request is caught below and reported as
                    // message 2.
                    args.put("startTime", DateUtils.parse(startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    args.put("endTime", DateUtils.parse(endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
                    // The -1 sentinel leaves proc out of the query entirely.
                    if( -1 != procFilter )
                        args.put("proc", procFilter);
                    args.put("pageNum", pageNum);
                    args.put("pageSize", pageSize);
                    LogUtils.info("当前页码：" + pageNum);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.request(urlString, args, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {

                            LogUtils.debug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.message_http_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {

                            LogUtils.debug("返回：" + response);
                            //解析数据
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Response fields that the bean classes do not declare are skipped
                            // instead of failing the parse.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<PageBean<DangerDto>> resultBean = objectMapper.readValue(response, new TypeReference<JsonResult<PageBean<DangerDto>>>() {
                                });
                                if (resultBean.getCode() == 200) {
                                    // Written from the callback thread; onLoadMore compares
                                    // pageNum against it to decide whether another page exists.
                                    totalPages = resultBean.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                                    // Each DTO becomes a display map: a null device name becomes
                                    // an empty string, type 0 reads as picture and any other value
                                    // as video, and the DTO itself is kept under "DangerDto" for
                                    // the detail screen.
                                    for (int nIndex = 0; nIndex < resultBean.getData().getRows().size(); nIndex++) {
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("id", resultBean.getData().getRows().get(nIndex).getDeviceId());
                                        item.put("name", resultBean.getData().getRows().get(nIndex).getDeviceName() == null ? "" : resultBean.getData().getRows().get(nIndex).getDeviceName());
                                        item.put("type", resultBean.getData().getRows().get(nIndex).getType() == 0 ? "图片" : "视频");
                                        item.put("state", resultBean.getData().getRows().get(nIndex).isProc() ? "已处理" : "未处理");
                                        item.put("time", DateUtils.format(resultBean.getData().getRows().get(nIndex).getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
                                        item.put("DangerDto", resultBean.getData().getRows().get(nIndex));
                                        rows.add(item);
                                    }
                                    // Sent once with all rows of the page, so the adapter is
                                    // notified a single time per page.
                                    handler.obtainMessage(3, seq, 0, rows).sendToTarget();
                                } else if( 401 == resultBean.getCode()){
                                    // 401 shows the generic error and hands the activity to
                                    // DeviceHelper.handleUnauthorized.
                                    handler.obtainMessage(2, getResources().getString(R.string.message_http_error)).sendToTarget();
                                    DeviceHelper.handleUnauthorized(AbnormalRecordActivity.this);
                                } else if( 402 == resultBean.getCode()){
                                    // 402 gets its own message code, which makes the handler close
                                    // this task's activities and open the login screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.token_exception)).sendToTarget();
                                } else {
                                    LogUtils.debug("获取隐患记录异常 code：" + resultBean.getCode());
                                    // Any other code shows the server's errorMsg as the toast
                                    // text.
                                    handler.obtainMessage(2, resultBean.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                // A malformed body, or a reply without a data object (which throws
                                // when read), ends up here and is reported as a generic failure.
                                LogUtils.debug("获取隐患记录返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.message_http_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e){
                    LogUtils.info("获取隐患记录Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.message_http_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // 1: show progress, 2: request failed, 3: data loaded, 402: token invalid, back to login
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ignores messages that were already queued, or that the request thread posts after
            // onDestroy.
            if (destroyed) {
                return;
            }
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                // Undoes the increment made by onLoadMore so the next load-more asks for the same
                // page again. For example, if page 3 fails, pageNum goes back to 2 and the next
                // pull requests 3 again. A page-1 failure leaves pageNum at 1.
                if (pageNum > 1) {
                    pageNum--;
                }
                ToastUtils.show(AbnormalRecordActivity.this, (String)msg.obj);
                // Both spinners are stopped as failed because the message does not say whether a
                // refresh or a load-more started it.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                // For example, onResume starts generation 1, then the user picks a new start time
                // and starts generation 2; when the reply tagged 1 arrives it differs from 2 and
                // its rows are discarded so they never mix with the new range.
                if (msg.arg1 != loadSeq) {
                    return;
                }
                dismissProgress();
                // Appends rather than replaces; records is cleared before every page-1 request, so
                // page N lands after pages 1 to N-1.
                records.addAll((List<Map<String, Object>>) msg.obj);
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            // finishAffinity closes this activity and those below it in the task before login
            // opens, so back cannot return to this list.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.show(AbnormalRecordActivity.this, (String)msg.obj);
                finishAffinity();
                Intent intent = new Intent(AbnormalRecordActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Cancels and forgets the dialog only while it is showing; with no dialog it does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
                overridePendingTransition(R.anim.none, R.anim.right_exit);
            }
        });

        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start and end pickers are set up the same way; a picked value is written
                // into its view and starts a fresh page-1 query with the new range.
                DatimePicker picker = new DatimePicker(AbnormalRecordActivity.this);
                DatimeWheelLayout wheelLayout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {

                        startTimeView.setText(DateUtils.formatDatime(year, month, day, hour, minute, second));
                        // Resetting the page and the list before the call makes loadDangers start
                        // a new generation and the handler fill an empty list.
                        pageNum = 1;
                        records.clear();
                        loadDangers(pageNum + "", "10");
                    }
                });
                wheelLayout.setDateMode(0);
                wheelLayout.setTimeMode(0);
                wheelLayout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                wheelLayout.setDefaultValue(DatimeEntity.now());
                wheelLayout.setDateLabel("年", "月", "日");
                wheelLayout.setTimeLabel("时", "分", "秒");
                wheelLayout.setIndicatorColor(getResources().getColor(R.color.colorSelected));
                wheelLayout.setSelectedTextColor(getResources().getColor(R.color.colorSelected));
                picker.show();
            }
        });

        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatimePicker picker = new DatimePicker(AbnormalRecordActivity.this);
                DatimeWheelLayout wheelLayout = picker.getWheelLayout();
                picker.setOnDatimePickedListener(new OnDatimePickedListener() {
                    @Override
                    public void onDatimePicked(int year, int month, int day, int hour, int minute, int second) {

                        endTimeView.setText(DateUtils.formatDatime(year, month, day, hour, minute, second));
                        pageNum = 1;
                        records.clear();
                        loadDangers(pageNum + "", "10");
                    }
                });
                wheelLayout.setDateMode(0);
                wheelLayout.setTimeMode(0);
                wheelLayout.setRange(DatimeEntity.yearOnFuture(-10), DatimeEntity.yearOnFuture(1));
                wheelLayout.setDefaultValue(DatimeEntity.now());
                wheelLayout.setDateLabel("年", "月", "日");
                wheelLayout.setTimeLabel("时", "分", "秒");
                wheelLayout.setIndicatorColor(getResources().getColor(R.color.colorSelected));
                wheelLayout.setSelectedTextColor(getResources().getColor(R.color.colorSelected));
                picker.show();
            }
        });

        // Item ids carry the proc value: -1 for all, 1 for processed, 0 for unprocessed; -1
        // matches the procFilter sentinel, so choosing "all" removes the filter.
        typePopup = new PopupListWindow(this, this);
        Map<String, Object> allItem = new HashMap<String, Object>();
        allItem.put("id", -1);
        allItem.put("name", getResources().getString(R.string.all));
        typePopup.addItem(allItem);
        Map<String, Object> doneItem = new HashMap<String, Object>();
        doneItem.put("id", 1);
        doneItem.put("name", "已处理");
        typePopup.addItem(doneItem);
        Map<String, Object> undoneItem = new HashMap<String, Object>();
        undoneItem.put("id", 0);
        undoneItem.put("name", "未处理");
        typePopup.addItem(undoneItem);
        typePopup.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> item) {
                // The id is stored as an Integer in an Object-valued map, so it is converted
                // through its string form.
                procFilter = Integer.valueOf(item.get("id").toString());
                typeView.setText(item.get("name").toString());
                pageNum = 1;
                records.clear();
                loadDangers(pageNum + "", "10");
                // 关闭悬浮窗
                typePopup.dismiss();
            }
        });
        typeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizes the dropdown to the type view's width and shows it anchored below that
                // view.
                typePopup.setWidth(typeView.getWidth());
                typePopup.setFocusable(true);
                typePopup.setTouchable(true);
                typePopup.showAsDropDown(typeView);
            }
        });

        // The adapter shares the records list, so changes to it appear once notifyDataSetChanged
        // is called.
        adapter = new TaskRecordAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes records directly because the adapter is built over the same
                // list.
                DangerDto danger = (DangerDto) records.get(position).get("DangerDto");
                Intent intent = new Intent(AbnormalRecordActivity.this, AbnormalRecordDetails.class);
                // This putExtra call compiles only because DangerDto is Serializable or
                // Parcelable.
                intent.putExtra("DangerDto", danger);
                startActivity(intent);
                overridePendingTransition(R.anim.left_in, R.anim.left_out);
            }
        });

        // Auto load-more triggers the load-more listener when the list is scrolled to its end.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.debug("下拉刷新成功");
                pageNum = 1;
                records.clear();
                loadDangers(pageNum + "", "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.debug("上拉加载更多成功");
                // For example, with 3 pages and pageNum 2, 2 < 3 so page 3 is requested; on the
                // next pull 3 < 3 is false, so the footer closes with a no-more-data toast.
                // totalPages starts at 1, so a load-more before any successful reply requests
                // nothing.
                if( pageNum < totalPages) {
                    pageNum++;
                    loadDangers(pageNum + "", "10");
                }
                else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showRes(AbnormalRecordActivity.this, R.string.message_no_more_data);
                }
            }
        });
    }

    private void initViews() {

        backButton = (TextView) findViewById(R.id.icon_back);
        startTimeView = (TextView) findViewById(R.id.start_time);
        endTimeView = (TextView) findViewById(R.id.end_time);
        typeView = (TextView) findViewById(R.id.type);
        listView = (ListView) findViewById(R.id.list);
        refreshLayout = (RefreshLayout) findViewById(R.id.refresh_layout);
        // The default window runs from midnight today to midnight tomorrow, in the yyyy-MM-dd
        // HH:mm form that loadDangers parses.
        startTimeView.setText(DateUtils.currentTime("yyyy-MM-dd") + " 00:00");
        endTimeView.setText(DateUtils.addDays(DateUtils.currentTime("yyyy-MM-dd"), 1) + " 00:00");
    }

    private void showProgress(String msg) {
        // A new dialog is built on every call, after any earlier one is closed through
        // dismissProgress.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Taps outside do not close the dialog, and the key listener returns false, which leaves
        // key events to the dialog's default handling.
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
    protected void onCreate(Bundle savedInstanceState) {

        // The layout must be set before initViews looks up views, and the views must exist before
        // setListeners wires them and builds the adapter. No load happens here because onResume
        // follows and loads page 1.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abnormal_record);
        DeviceHelper.initWindow(this);
        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // The flag is set first, then queued messages are removed and the dialog closed, so
        // nothing a request thread posts later reaches the views.
        destroyed = true;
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
        // Every resume reloads from page 1 with the current range and filter, including the first
        // one and each return from the detail screen.
        pageNum = 1;
        records.clear();
        loadDangers(pageNum + "", "10");
        super.onResume();
    }

    @Override
    public void onItemSelected(Map<String, Object> item) {

    }
}
