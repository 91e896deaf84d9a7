/*
 * Shows a list of per-line check counts for one chosen day, fetched from the server's line report
 * endpoint. The day starts as today and changes through previous/next buttons or a date picker;
 * each change clears the list and calls loadStatistics again. loadStatistics builds the request on
 * a worker thread and parses the JSON reply in the HTTP callback. Every outcome reaches the UI
 * thread as a Handler message whose what code picks the reaction. Tapping a count in a row opens
 * AssessmentDetailsActivity with that day's time range, the row's lineId and an arriveType code.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import app.dropdown.OnPopupItemListener;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.PatrolStatAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PlanCheckCountDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

/**
 * 考核统计
 *
 */
public class AssessmentStatisticsActivity extends BaseActivity implements OnPopupItemListener {

    private Bean bean = Bean.getInstance();
    private TextView backButton;
    private ListView listView;
    private PatrolStatAdapter planCheckAdapter;
    private ProgressDialog progressDialog;
    private TextView queryButton;
    private TextView previousDayButton;
    private TextView dateText;
    private TextView nextDayButton;
    /**
     * The day being shown, always kept as yyyy-MM-dd, because the click handlers cut month and day
     * out of it by fixed character positions.
     */
    private String selectedDate = DateUtils.getCurrentDate("yyyy-MM-dd");
    /**
     * This is the same list object handed to PatrolStatAdapter, so it must be cleared and filled
     * in place and never replaced, or the adapter would keep showing the old list.
     */
    private List<Map<String, Object>> statisticsList = new ArrayList<>();
    /**
     * Counts the loads started so far. Each load takes its own number, and only the rows of the
     * most recent load are accepted, so a slow reply for a day the user has already left is
     * dropped.
     */
    private int loadGeneration;

    /**
     * Every result from loadStatistics comes back through this handler on the UI thread. Code 1
     * opens the spinner, 2 shows an error toast, 3 delivers rows and 402 sends the user back to
     * login.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
                // The next-day button is hidden while the selected day is today or later. Its
                // visibility is only updated when a load starts, which is why each date change
                // goes through loadStatistics.
                if (DateUtils.parseTime(selectedDate, "yyyy-MM-dd") 
                        >= DateUtils.parseTime(DateUtils.getCurrentDate("yyyy-MM-dd"), "yyyy-MM-dd")) {
                    nextDayButton.setVisibility(View.INVISIBLE);
                } else {
                    nextDayButton.setVisibility(View.VISIBLE);
                }
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(AssessmentStatisticsActivity.this, (String) msg.obj);
            }
            // arg1 carries the generation the worker captured. If the user changed the day after
            // that load began, arg1 no longer equals loadGeneration and the rows are ignored.
            // Codes 1, 2 and 402 are not filtered this way.
            if (msg.what == 3 && msg.arg1 == loadGeneration) {
                dismissProgress();
                // The adapter holds statisticsList itself, so rows added here appear only
                // after this refresh.
                statisticsList.addAll((List<Map<String, Object>>) msg.obj);
                planCheckAdapter.notifyDataSetChanged();
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(AssessmentStatisticsActivity.this, (String) msg.obj);
                // finishAffinity closes this activity and the ones below it in the task before
                // LoginActivity starts, so Back cannot return to a screen that needs the old
                // token.
                finishAffinity();
                Intent intent = new Intent(AssessmentStatisticsActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * Starts one fetch for selectedDate. The caller is expected to have cleared statisticsList
     * first, because code 3 appends rows rather than replacing them.
     */
    private void loadStatistics() {
        // This increment runs on the UI thread, because every caller is onCreate or a click
        // handler. Only the handler reads the field afterwards, and the thread gets its own copy
        // in generation.
        final int generation = ++loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner is requested through the handler, since this code runs on the
                    // worker thread and cannot touch views.
                    handler.obtainMessage(1, getResources().getString(R.string.load_data)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/planCheck/line_report";
                    Map<String, Object> params = new HashMap<>();
                    // The day runs from 00:00:00 to 23:59:59 of selectedDate. Both bounds go
                    // through DateUtils.parseTime and are sent as strings; the click listeners
                    // below build the same range.
                    params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                    params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.obtain_abnormal))
                                   .sendToTarget();
                        }
                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Unknown JSON fields are skipped instead of failing the parse, so
                            // extra server fields do not turn a good reply into a code 2 error.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<List<PlanCheckCountDto>> countResult = objectMapper.readValue(response, new TypeReference<JsonResult<List<PlanCheckCountDto>>>() {});
                                // With code 200 and a null data list, the size() call throws, and
                                // the catch below reports it as code 2.
                                if (countResult.getCode() == 200) {
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    for (int i = 0; i < countResult.getData().size(); i++) {
                                        Map<String, Object> statisticsMap = new HashMap<>();
                                        statisticsMap.put("type", "line");
                                        statisticsMap.put("count", countResult.getData().get(i).getCount());
                                        statisticsMap.put("lineName", countResult.getData().get(i).getLineName());
                                        // A null lineId or patrolmanId is stored as -1. The click
                                        // listeners call toString() on lineId, and this keeps that
                                        // call off a null value.
                                        statisticsMap.put("lineId", countResult.getData().get(i).getLineId() == null ? -1 : countResult.getData().get(i).getLineId());
                                        statisticsMap.put("patrolmanName", countResult.getData().get(i).getPatrolmanName());
                                        statisticsMap.put("patrolmanId", countResult.getData().get(i).getPatrolmanId() == null ? -1 : countResult.getData().get(i).getPatrolmanId());
                                        statisticsMap.put("notArriveCount", countResult.getData().get(i).getNotArriveCount());
                                        statisticsMap.put("arriveCount", countResult.getData().get(i).getArriveCount());
                                        statisticsMap.put("earlyCount", countResult.getData().get(i).getEarlyCount());
                                        statisticsMap.put("lateCount", countResult.getData().get(i).getLateCount());
                                        statisticsMap.put("noOrderCount", countResult.getData().get(i).getNoOrderCount());
                                        statisticsMap.put("cancelCount", countResult.getData().get(i).getCancelCount());
                                        statisticsMap.put("progress", countResult.getData().get(i).getProgress());
                                        rows.add(statisticsMap);
                                    }
                                    // The finished rows travel in the message together with the
                                    // generation, and the list is only touched on the UI thread.
                                    handler.obtainMessage(3, generation, 0, rows).sendToTarget();
                                } else if (countResult.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.obtain_abnormal))
                                           .sendToTarget();
                                    // After a 401 the user sees the error toast, and
                                    // DeviceHelper.refreshToken is called. Nothing here repeats
                                    // the fetch once that call returns.
                                    DeviceHelper.refreshToken(AssessmentStatisticsActivity.this);
                                } else if(countResult.getCode() == 402){
                                    LogUtils.logDebug("获取考核统计异常 code：" + countResult.getCode());
                                    handler.obtainMessage(402, getResources().getString(R.string.login_expired))
                                            .sendToTarget();
                                }else {
                                    LogUtils.logDebug("获取考核统计异常 code：" + countResult.getCode());
                                    handler.obtainMessage(2, countResult.getErrorMsg())
                                           .sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取考核统计返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.obtain_abnormal))
                                       .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取考核统计Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.obtain_abnormal))
                           .sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * progressDialog is set to null after cancel, so calling this again, or calling it when no
     * dialog is open, does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
            }
        });

        queryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentStatisticsQueryActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        previousDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedDate = DateUtils.addDays(selectedDate, -1);
                // The label takes characters 5–7 and 8–10 of the yyyy-MM-dd string, which are the
                // month and the day, and adds the relative-day word from DateUtils.
                dateText.setText(selectedDate.substring(5, 7) + "—" + selectedDate.substring(8, 10) + " " + DateUtils.getRelativeDayLabel(getApplicationContext(), selectedDate));
                // The list is cleared before the new load starts, so rows from the previous day
                // never mix with the new ones.
                statisticsList.clear();
                loadStatistics();
            }
        });

        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker always opens on today, not on selectedDate.
                Calendar calendar = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(
                        AssessmentStatisticsActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The picker's month counts from zero, hence the +1. For example,
                                // month 2 with day 9 gives actualMonth 3, then "03" and "09",
                                // because values below 10 get a leading zero to match yyyy-MM-dd.
                                int actualMonth = month + 1;
                                String monthString = actualMonth < 10 ? ("0" + actualMonth) : ("" + actualMonth);
                                String dayString = dayOfMonth < 10 ? ("0" + dayOfMonth) : ("" + dayOfMonth);
                                selectedDate = year + "-" + monthString + "-" + dayString;
                                dateText.setText(monthString + "—" + dayString + " " + DateUtils.getRelativeDayLabel(getApplicationContext(), selectedDate));
                                statisticsList.clear();
                                loadStatistics();
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)
                );
                // Setting the current time as the maximum keeps the picker from choosing a future
                // day.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        nextDayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden when selectedDate is today or later, so these clicks only
                // move the date forward up to today.
                selectedDate = DateUtils.addDays(selectedDate, 1);
                dateText.setText(selectedDate.substring(5, 7) + "—" + selectedDate.substring(8, 10) + " " + DateUtils.getRelativeDayLabel(getApplicationContext(), selectedDate));
                statisticsList.clear();
                loadStatistics();
            }
        });

        // The adapter is built around statisticsList itself, so filling that list and calling
        // notifyDataSetChanged is how rows show up.
        planCheckAdapter = new PatrolStatAdapter(AssessmentStatisticsActivity.this, statisticsList);
        listView.setAdapter(planCheckAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // The five adapter listeners below differ only in the arriveType they send: line sends 0,
        // user sends -1, cancel sends 1, arrive sends 2 and late sends 4. The position is used as
        // an index into statisticsList.
        planCheckAdapter.setLineListener(new PatrolStatAdapter.OnLineClickListener() {
            @Override
            public void onLineClick(int position) {
                LogUtils.logDebug("arrive");
                Map<String, String> params = new HashMap<>();
                params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("lineId", statisticsList.get(position).get("lineId").toString());
                params.put("arriveType", "0");
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentDetailsActivity.class);
                // HashMap is Serializable, so the map can go into the intent as one extra under
                // the key "Map".
                intent.putExtra("Map", (Serializable) params);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        planCheckAdapter.setUserListener(new PatrolStatAdapter.OnUserClickListener() {
            @Override
            public void onUserClick(int position) {
                LogUtils.logDebug("miss");
                Map<String, String> params = new HashMap<>();
                params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("lineId", statisticsList.get(position).get("lineId").toString());
                params.put("arriveType", "-1");
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) params);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        planCheckAdapter.setCancelListener(new PatrolStatAdapter.OnCancelClickListener() {
            @Override
            public void onCancelClick(int position) {
                LogUtils.logDebug("early");
                Map<String, String> params = new HashMap<>();
                params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("lineId", statisticsList.get(position).get("lineId").toString());
                params.put("arriveType", "1");
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) params);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        planCheckAdapter.setArriveListener(new PatrolStatAdapter.OnArriveClickListener() {
            @Override
            public void onArriveClick(int position) {
                LogUtils.logDebug("late");
                Map<String, String> params = new HashMap<>();
                params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("lineId", statisticsList.get(position).get("lineId").toString());
                params.put("arriveType", "2");
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) params);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });

        planCheckAdapter.setLateListener(new PatrolStatAdapter.OnLateClickListener() {
            @Override
            public void onLateClick(int position) {
                LogUtils.logDebug("cancel");
                Map<String, String> params = new HashMap<>();
                params.put("startTime", DateUtils.parseTime(selectedDate + " 00:00:00", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("endTime", DateUtils.parseTime(selectedDate + " 23:59:59", "yyyy-MM-dd HH:mm:ss") + "");
                params.put("lineId", statisticsList.get(position).get("lineId").toString());
                params.put("arriveType", "4");
                Intent intent = new Intent(AssessmentStatisticsActivity.this, AssessmentDetailsActivity.class);
                intent.putExtra("Map", (Serializable) params);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.backButton);
        listView = (ListView) findViewById(R.id.listView);
        queryButton = (TextView) findViewById(R.id.queryButton);
        previousDayButton = (TextView) findViewById(R.id.previousDayButton);
        dateText = (TextView) findViewById(R.id.dateText);
        nextDayButton = (TextView) findViewById(R.id.nextDayButton);
        // The first label is built straight from today's date and the today string resource, which
        // matches the starting value of selectedDate.
        dateText.setText(DateUtils.getCurrentDate("MM—dd ") + getResources().getString(R.string.today));
    }

    /**
     * Any dialog still open is closed first, so only one spinner is ever tracked in
     * progressDialog.
     */
    private void showProgress(String message) {
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside the dialog does not close it, so the spinner stays up until a code 2, 3
        // or 402 message dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false lets the dialog handle keys as usual, so Back can still cancel
                // the spinner.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assessment_statistics);
        DeviceHelper.setStatusBarTransparent(this);
        // Views must be bound before bindListeners, which sets listeners on them and creates the
        // adapter. The adapter must exist before loadStatistics delivers rows through code 3.
        initViews();
        bindListeners();
        loadStatistics();
    }

    @Override
    protected void onDestroy() {
        // Clearing every pending message stops a late network reply from opening a dialog or
        // touching the list after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // An open spinner is closed here so the dialog does not outlive its activity.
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

    @Override
    public void onItemSelected(Map<String, Object> param) {

    }
}
