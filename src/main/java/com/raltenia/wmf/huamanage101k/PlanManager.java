/*
 * Shows the signed-in user's plans as a paged list with pull-to-refresh and load-more, and opens
 * add, edit, detail and delete flows for each plan. Loads and deletes run on short-lived threads
 * that hand a request to HttpUtils, and results come back to the main thread as Handler messages:
 * 1 shows the progress dialog, 2 reports an error, 3 merges a page of rows, and 402 sends the user
 * to login. The adapter holds a reference to planList, so the list is cleared and refilled in
 * place rather than replaced. currentPage, totalPages and loadGeneration tie the load-more gesture
 * to the last page merged and let outdated responses be ignored. onResume resets to page 1 every
 * time the screen comes to the front.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.LineScheduleAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.bean.PlanDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.classics.ClassicsAbstract;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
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

public class PlanManager extends BaseActivity {

    private RefreshLayout refreshLayout;
    /**
     * Toggled by taps on the description text; true shows up to 5 lines, false collapses it to 1.
     */
    private boolean expanded;
    private Bean bean = Bean.getInstance();
    private TextView backButton, addButton, descriptionText;
    private ProgressDialog progressDialog;
    private ListView planListView;
    /**
     * Backing list for the adapter; each row map holds "line", "name", "startDate", "endDate" and
     * the full "PlanDto" that the row listeners read back.
     */
    private List<Map<String, Object>> planList = new ArrayList<>();
    private LineScheduleAdapter planAdapter;
    /**
     * Last page merged into planList; only updated from a message 3 whose generation matches, so
     * load-more asks for currentPage + 1.
     */
    private long currentPage = 1;
    /**
     * Written directly in the load callback from the server's total page count, and compared
     * against currentPage before requesting another page.
     */
    private long totalPages = 1;
    /**
     * Bumped once per page-1 request; each request carries the value it started with, so only rows
     * from the newest page-1 series are kept.
     */
    private int loadGeneration;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 1 carries the loading text in obj; showProgressDialog replaces any dialog
            // already open.
            if (msg.what == 1) {
                showProgressDialog((String) msg.obj);
            }
            if (msg.what == 2) {
                hideProgressDialog();
                ToastUtils.showShortToast(PlanManager.this, (String) msg.obj);
                // The handler does not know which gesture started the load, so both the load-more
                // and refresh indicators are ended and marked as failed.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            // 获取计划
            if (msg.what == 3) {
                hideProgressDialog();
                // Rows of a page-1 load that a newer one has replaced are dropped.
                if (msg.arg1 == loadGeneration) {
                    // obj is the row list built in loadPlans, arg1 the generation it was started
                    // with and arg2 its page number.
                    planList.addAll((List<Map<String, Object>>) msg.obj);
                    // For example, a page-2 response sets currentPage to 2, so the next load-more
                    // requests page 3.
                    currentPage = msg.arg2;
                }
                // Runs even when rows are dropped, because the list may have been cleared by a
                // newer refresh and must be redrawn.
                planAdapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 402) {
                hideProgressDialog();
                ToastUtils.showShortToast(PlanManager.this,(String) msg.obj);
                // finishAffinity closes this task's activities before login opens, so back does
                // not return to this screen.
                finishAffinity();
                Intent intent = new Intent(PlanManager.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    /**
     * pageNum and pageSize are decimal strings sent as query parameters. Trace: onResume calls
     * loadPlans("1") with generation 1, then a pull-to-refresh starts generation 2; when the first
     * response arrives with arg1 1 it is dropped. A page-2 load started before that refresh also
     * carries generation 1 and is dropped too.
     */
    private void loadPlans(String pageNum, String pageSize) {
        if ("1".equals(pageNum)) loadGeneration++;
        // Captured as a final local so the callback reports the generation this request began
        // with, not the current field value.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Shows the loading dialog through the handler because this line runs on the
                    // new thread.
                    handler.obtainMessage(1, getResources().getString(R.string.mycarstoreservice_net_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/plans";
                    Map<String, Object> param = new HashMap<>();
                    param.put("pageNum", pageNum);
                    param.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> header = new HashMap<>();
                    // The token comes from the shared Bean singleton and is sent as-is in the
                    // Authorization header.
                    header.put("Authorization", bean.getToken());
                    HttpUtils.get(url, param, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            ObjectMapper objectMapper = new ObjectMapper();
                            // Lets the response carry fields that the result classes do not
                            // declare without failing the parse.
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<PageBean<PlanDto>> result = objectMapper.readValue(response,
                                        new TypeReference<JsonResult<PageBean<PlanDto>>>() {
                                        });
                                if (result.getCode() == 200) {
                                    // Stored before the code-200 rows are merged, so load-more
                                    // compares against the latest count.
                                    totalPages = result.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    // Each PlanDto becomes one row map; the dates are formatted as
                                    // year-month-day text for display while the original object is
                                    // kept under "PlanDto".
                                    for (int i = 0; i < result.getData().getRows().size(); i++) {
                                        Map<String, Object> item = new HashMap<>();
                                        item.put("line", result.getData().getRows().get(i).getLineName());
                                        item.put("name", result.getData().getRows().get(i).getName());
                                        item.put("startDate", DateUtils.formatTime(result.getData().getRows().get(i).getStartDate(), "yyyy-MM-dd"));
                                        item.put("endDate", DateUtils.formatTime(result.getData().getRows().get(i).getEndDate(), "yyyy-MM-dd"));
                                        item.put("PlanDto", result.getData().getRows().get(i));

                                        rows.add(item);
                                    }
                                    // Integer.parseInt turns pageNum back into the page number for
                                    // arg2; a non-numeric value would throw and be reported by the
                                    // catch below as a network error.
                                    handler.obtainMessage(3, gen, Integer.parseInt(pageNum), rows).sendToTarget();
                                } else if (result.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                                    DeviceHelper.refreshToken(PlanManager.this);
                                } else if (result.getCode() == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.dukou)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取计划异常 code：" + result.getCode());
                                    // For any other code the server's own errorMsg is shown as the
                                    // toast text.
                                    handler.obtainMessage(2, result.getErrorMsg()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取计划返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取计划Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Does nothing when no dialog is showing; otherwise cancels it and clears the field so the
     * next show builds a fresh one.
     */
    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Sends an HTTP DELETE for the plan id, which is appended to the plans path, and on success
     * reloads the list from page 1.
     */
    private void deletePlan(String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.mycarstoreservice_net_loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/plans/" + id;
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    HttpUtils.delete(url, null, header, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // org.json getInt and getString throw when a key is absent, so a
                                // response missing code, errorMsg or data is reported through the
                                // catch as a network error.
                                int rescode = jsonObject.getInt("code");
                                String resErrorMsg = jsonObject.getString("errorMsg");
                                String resData = jsonObject.getString("data");
                                if (rescode == 200) {
                                    hideProgressDialog();
                                    // currentPage is reset and the list cleared before
                                    // loadPlans("1"), which also bumps the generation so rows from
                                    // any earlier load are dropped.
                                    currentPage = 1;
                                    planList.clear();
                                    ToastUtils.showShortToast(PlanManager.this,"删除成功");
                                    loadPlans("1","10");
                                    LogUtils.logDebug("删除计划成功");
                                } else if (rescode == 401) {
                                    // 401 shows the generic error and requests a token refresh, as
                                    // in loadPlans.
                                    handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                                    DeviceHelper.refreshToken(PlanManager.this);
                                } else if (rescode == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.dukou)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除计划异常 code：" + rescode);
                                    handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("删除计划返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除线路Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.mycarstoreservice_net_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Needs the view fields set by initViews, so onCreate calls it second; it also creates the
     * single adapter over planList.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.none, R.anim.out_to_right);
            }
        });
        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state, switching the text between 5 lines and 1 line.
                expanded = !expanded;
                if (expanded) {
                    descriptionText.setMaxLines(5);
                } else {
                    descriptionText.setMaxLines(1);
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddPopup();
            }
        });


        // The adapter is built once; later loads change only planList and call
        // notifyDataSetChanged.
        planAdapter = new LineScheduleAdapter(PlanManager.this, planList);
        planListView.setAdapter(planAdapter);
        planListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        planAdapter.setEditListener(new LineScheduleAdapter.OnEditListener() {
            @Override
            public void onEdit(int position) {
                // Plans whose planType is 3 are edited in PlanManagerAdd2 and all others in
                // PlanManagerAdd; both receive type "modify" and the PlanDto.
                PlanDto planDto = (PlanDto) (planList.get(position).get("PlanDto"));
                if(planDto.getPlanType() == 3) {
                    Intent intent = new Intent(PlanManager.this, PlanManagerAdd2.class);
                    intent.putExtra("type", "modify");
                    intent.putExtra("PlanDto", planDto);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                }else {
                    Intent intent = new Intent(PlanManager.this, PlanManagerAdd.class);
                    intent.putExtra("type", "modify");
                    intent.putExtra("PlanDto", planDto);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                }
            }
        });
        planAdapter.setDeleteListener(new LineScheduleAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                PlanDto planDto = (PlanDto) (planList.get(position).get("PlanDto"));
                // The plan's id is converted to text and only sent once the user confirms in the
                // dialog.
                showDeleteConfirmDialog("　　已经生成的计划内容不会被删除，你确定要删除该计划吗？", planDto.getId().toString());
            }
        });
        planAdapter.setDetailListener(new LineScheduleAdapter.OnDetailListener() {
            @Override
            public void onDetail(int position) {

                PlanDto planDto = (PlanDto) (planList.get(position).get("PlanDto"));
                Intent intent = new Intent(PlanManager.this, PlanManagerDetails.class);
                intent.putExtra("PlanDto", planDto);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
            }
        });
        // Lets the footer trigger load-more automatically when the list reaches its end.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        // The footer is created on its own so its spinner style can be set to Scale before it is
        // attached.
        ClassicsAbstract<ClassicsFooter> fClassicsFooter = new ClassicsFooter(this);
        fClassicsFooter.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((RefreshFooter) fClassicsFooter);
        //监听下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                // A pull-to-refresh discards all rows and starts a new page-1 load, which also
                // starts a new generation.
                currentPage = 1;
                planList.clear();
                loadPlans(currentPage + "", "10");
            }
        });

        //监听上拉加载
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // For example, with currentPage 2 and totalPages 3 page 3 is requested; once
                // currentPage reaches 3 the footer is closed as successful and the no-more-data
                // toast is shown.
                if (currentPage < totalPages) {
                    loadPlans((currentPage + 1) + "", "10");
                } else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(PlanManager.this, R.string.nomoredata);
                }
            }
        });
    }


    /**
     * Binds the view fields used by bindListeners and hides the add button for users who are
     * neither super admin nor hold the listed authority code.
     */
    private void initViews() {

        backButton = (TextView) findViewById(R.id.btn_back);
        addButton = (TextView) findViewById(R.id.addButton);
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        planListView = (ListView) findViewById(R.id.lv_line_schedule);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);


        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("231000")) {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    //弹出弹窗确认是否删除计划
    private void showDeleteConfirmDialog(String text, String id) {
        // A themed dialog asks for confirmation; only the confirm button starts deletePlan, then
        // both buttons dismiss it.
        final Dialog deleteConfirmDialog = new Dialog(this, R.style.Dialog);
        deleteConfirmDialog.setContentView(R.layout.dialog_comfirm_del);
        TextView tv_dd_content = (TextView) (deleteConfirmDialog.findViewById(R.id.tv_dd_content));
        Button btn_dd_cancel = (Button) (deleteConfirmDialog.findViewById(R.id.btn_dd_cancel));
        Button btn_dd_comfirm = (Button) (deleteConfirmDialog.findViewById(R.id.btn_dd_comfirm));
        tv_dd_content.setText(text);
        btn_dd_comfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePlan(id);
                deleteConfirmDialog.dismiss();
            }
        });
        btn_dd_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteConfirmDialog.dismiss();
            }
        });
        // Touching outside the dialog does not dismiss it, so the user must choose one of the two
        // buttons.
        deleteConfirmDialog.setCanceledOnTouchOutside(false); //点击外部不消失
        deleteConfirmDialog.show();
    }

    /**
     * Opens a full-width popup under the add button offering two kinds of new plan; btnCategory
     * opens PlanManagerAdd2 and btnRoute opens PlanManagerAdd, both with type "add".
     */
    private void showAddPopup() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_plan_add, null);

        // 找到弹出布局中的按钮
        Button btnCategory = popupView.findViewById(R.id.btnCategory);
        Button btnRoute = popupView.findViewById(R.id.btnRoute);


        // The last argument makes the popup focusable, so it takes input while shown.
        final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        // Returning false leaves every touch to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 点击外部区域时不执行任何操作
                return false;
            }
        });
        btnCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到PlanManagerAdd2
                // 创建一个Intent用于启动目标Activity
                Intent intent = new Intent(PlanManager.this, PlanManagerAdd2.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                // 关闭PopupWindow
                popupWindow.dismiss();
            }
        });
        btnRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(PlanManager.this, PlanManagerAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);

                // 关闭PopupWindow
                popupWindow.dismiss();
            }
        });

        // 设置背景透明
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // The popup enters and leaves with the bottom animation style.
        popupWindow.setAnimationStyle(R.style.BottomPopupAnimation);
        // Anchored below the add button and shifted 30 pixels up so it overlaps the button
        // slightly.
        popupWindow.showAsDropDown(findViewById(R.id.addButton), 0, -30);
    }


    /**
     * Each call closes any earlier dialog, then builds a new one and replaces the field.
     */
    private void showProgressDialog(String res) {
        hideProgressDialog();
        progressDialog = new ProgressDialog(PlanManager.this);
        progressDialog.setMessage(res);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Touches outside the dialog do not close it while a request runs.
        progressDialog.setCanceledOnTouchOutside(false);
        // 监听返回键
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Returning false leaves the back key unconsumed, so the dialog's default key
                // handling still applies.
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Sets the layout, then binds views, then wires listeners; the first load is left to onResume,
     * which always follows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_planmanager);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Removes any queued handler messages so a late response cannot show toasts or dialogs for
        // a destroyed activity, then closes an open dialog.
        handler.removeCallbacksAndMessages(null);
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Each return to the foreground, including the first start and coming back from the add,
        // edit or detail screens, clears the rows and reloads page 1 so changes made elsewhere are
        // shown.
        currentPage = 1;
        planList.clear();
        loadPlans("1", "10");
        super.onResume();
    }
}
