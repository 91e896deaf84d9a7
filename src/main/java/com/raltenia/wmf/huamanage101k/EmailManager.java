/*
 * Shows a server-side list of scheduled emails with pull-to-refresh, page-by-page loading and
 * per-row delete. Each request runs on a new thread. The HTTP callbacks turn replies into row maps
 * and post coded messages to the handler, which drives the progress dialog, toasts, the shared
 * dataList and the refresh indicators. onResume and pull-to-refresh clear the list and load page
 * 1, load-more asks for currentPage + 1 while it is below totalPages, and a successful delete
 * reloads page 1. A generation counter drops rows from a load that a newer page-1 load has
 * overtaken.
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
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.DepartmentScheduleAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.bean.PlanEmailDto;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshFooter;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.SpinnerStyle;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 邮箱管理
 */
public class EmailManager extends BaseActivity {
    private TextView backButton,addButton;
    private TextView descriptionText;
    private ListView listView;
    private RefreshLayout refreshLayout;
    /**
     * Whether the description text is shown at five lines (true) or one line (false); toggled on
     * each tap.
     */
    private boolean expanded;
    /**
     * Holds at most one dialog: showProgressDialog closes any previous one first, and
     * hideProgressDialog nulls this field after cancelling.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in setListeners over dataList, so it must not be used before setListeners runs.
     */
    private DepartmentScheduleAdapter adapter;

    /**
     * The adapter keeps this same list instance, so it is cleared and appended in place and never
     * reassigned. Rows are appended only by handler code 3; refresh, resume and a successful
     * delete clear it.
     */
    private List<Map<String, Object>> dataList = new ArrayList<>();
    private Bean bean = Bean.getInstance();//获取当前应用中存储的公共信息

    /**
     * Highest page merged into dataList, taken from the message's arg2 when code 3 rows are
     * accepted; load-more requests the page after it.
     */
    private long currentPage=1;
    /**
     * Total page count from the latest successful list reply. It starts at 1, so load-more asks
     * for nothing until a reply reports more pages.
     */
    private long totalPages=1;
    /**
     * Counts page-1 loads. Each request captures the value at its start, and code 3 only merges
     * rows whose captured value still matches.
     */
    private int loadGeneration;

    /**
     * Worker threads post here so dialog, toast and adapter work runs on the thread that created
     * the handler. Codes: 1 shows progress with msg.obj as text, 2 hides it and toasts msg.obj, 3
     * hides it, adds the rows in msg.obj unless a newer page-1 load has started, and redraws the
     * list, 402 logs out.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            // Codes are checked with separate ifs, not else-ifs, but each message carries a single
            // code, so only one branch runs.
            if (msg.what == 1)//显示进度
            {
                showProgressDialog((String)msg.obj);
            }
            if (msg.what == 2)//关闭进度并提示错误
            {
                hideProgressDialog();
                ToastUtils.showShortToast(EmailManager.this, (String) msg.obj);
                // Both indicators are finished with failure, because the same error code serves
                // pull-to-refresh, load-more and delete.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3)//刷新界面
            {
                hideProgressDialog();
                // Example: a page-1 load captures generation 3, then the user pulls to refresh,
                // which clears the list and bumps the counter to 4. The late generation-3 reply is
                // then skipped, so old rows are not mixed into the new list. A load-more request
                // captures the counter without bumping it, so its rows are kept unless a page-1
                // load has started since.
                if (msg.arg1 == loadGeneration) {
                    dataList.addAll((List<Map<String, Object>>) msg.obj);
                    // arg2 is the requested page number parsed back from the pageNum string, so
                    // currentPage only advances when the rows are actually merged.
                    currentPage = msg.arg2;
                }
                // Stale replies still redraw the list and end the spinners, so the refresh
                // indicators do not stay open.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            // token过期
            if (msg.what == 402) {
                // 全部登出
                hideProgressDialog();
                ToastUtils.showShortToast(EmailManager.this, (String) msg.obj);
                // Finishes this activity and the ones below it in its task before the login screen
                // is started, so back cannot return to the logged-in screens.
                finishAffinity();
                // 跳到登录页面
                Intent intent = new Intent(EmailManager.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    // 获取邮箱信息列表
    private void loadEmails(String pageNum, String pageSize)
    {
        // Only page-1 requests start a new generation. Load-more pages belong to the generation of
        // the page-1 load before them.
        if ("1".equals(pageNum)) loadGeneration++;
        // Copied into a final local so the callback reports the generation this request began
        // with, not whatever the field holds when the reply arrives.
        final int gen = loadGeneration;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Code 1 shows the spinner with the loading text. The handler posts it to its
                    // own thread, so this worker thread does not touch the dialog directly.
                    handler.obtainMessage(1, getResources().getString(R.string.loadingData)).sendToTarget();

                    String url = Bean.ServerURL + "/api/v1/planEmails";
                    // 请求参数
                    Map<String, Object> requestParam = new HashMap<>();
                    // Page number and size are sent as the strings the caller passed in; every
                    // caller in this class uses a page size of "10".
                    requestParam.put("pageNum", pageNum);
                    requestParam.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码："+pageNum);
                    // 请求头
                    Map<String, String> headParam = new HashMap<>();
                    // 增加token令牌
                    headParam.put("Authorization", bean.getToken());

                    // 发起get请求
                    HttpUtils.get(url, requestParam, headParam, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String s) {
                            LogUtils.logDebug(s);
                            // 解析json，转换成JsonResult对象
                            ObjectMapper mapper = new ObjectMapper();
                            // Lets the reply carry fields that the bean classes lack without
                            // failing the whole parse.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                // The TypeReference keeps the nested generic types, so rows
                                // deserialize as PlanEmailDto rather than as plain maps.
                                JsonResult<PageBean<PlanEmailDto>> result = mapper.readValue(s, new TypeReference<JsonResult<PageBean<PlanEmailDto>>>() {
                                });
                                if (result.getCode() == 200) {
                                    // Written from the callback rather than through the handler.
                                    // The load-more listener reads it on its next call.
                                    totalPages = result.getData().getTotalPage();//总页数
                                    //把返回的数据添加到 dataList 中
                                    final List<Map<String, Object>> rows = new ArrayList<>();
                                    // Rows go into a local list rather than dataList and are
                                    // handed over through code 3, with arg1 set to the captured
                                    // generation and arg2 to the page number. Each server row
                                    // becomes a map: name becomes "email" and areaName becomes
                                    // "department", with null turned into an empty string. Status
                                    // 0 becomes the pending label and any other value the
                                    // activated label. Start and end times are formatted as HH:mm.
                                    for (int i=0;i<result.getData().getRows().size();i++)
                                    {
                                        Map<String, Object> initData = new HashMap<>();
                                        // 主键id
                                        initData.put("id", result.getData().getRows().get(i).getId());
                                        // 邮箱地址
                                        initData.put("email", result.getData().getRows().get(i).getName()==null?"":result.getData().getRows().get(i).getName());
                                        // 邮箱所属部门id
                                        initData.put("departmentId", result.getData().getRows().get(i).getAreaId());
                                        // 邮箱所属部门
                                        initData.put("department", result.getData().getRows().get(i).getAreaName()==null?"":result.getData().getRows().get(i).getAreaName());
                                        // 邮箱状态
                                        initData.put("state",result.getData().getRows().get(i).getStatus()==0?"待激活":"已激活");
                                        // 开始时间
                                        initData.put("startTime", DateUtils.formatTime(result.getData().getRows().get(i).getStartTime(),"HH:mm"));
                                        // 结束时间
                                        initData.put("endTime", DateUtils.formatTime(result.getData().getRows().get(i).getEndTime(),"HH:mm"));
                                        // 发送时间
                                        int hours = result.getData().getRows().get(i).getSendHour();
                                        // Pads single-digit hours: a send hour of 7 becomes
                                        // "07:00", while 14 becomes "14:00".
                                        if(hours<10)
                                            initData.put("sendTime","0"+hours+":00");
                                        else
                                            initData.put("sendTime",hours+":00");
                                        rows.add(initData);
                                    }
                                    // 刷新适配器
                                    handler.obtainMessage(3, gen, Integer.parseInt(pageNum), rows).sendToTarget();
                                }
                                else if (result.getCode()==401)
                                {
                                    // A 401 reply shows the default error and asks DeviceHelper to
                                    // refresh the token. The list is not reloaded here; it next
                                    // reloads on resume or on a pull-to-refresh.
                                    handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                                    //重新获取token
                                    DeviceHelper.refreshToken(EmailManager.this);
                                }
                                else if (result.getCode()==402)
                                {
                                    // token过期
                                    handler.obtainMessage(402, getResources().getString(R.string.err_msg_token_expired)).sendToTarget();
                                }
                                else
                                {
                                    // For any other code, the server's own errorMsg is toasted
                                    // through code 2.
                                    LogUtils.logDebug("获取邮件异常 code："+result.getCode());
                                    handler.obtainMessage(2, result.getErrorMsg()).sendToTarget();
                                }
                            } catch (IOException e) {
                                // Jackson's parse and mapping exceptions extend IOException, so a
                                // malformed or mismatched body is reported here as the default
                                // error.
                                LogUtils.logInfo("获取邮件Exception:" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Catches failures thrown on the worker thread while the request is being
                    // built or sent, before any callback runs.
                    LogUtils.logInfo("获取邮件Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //隐藏进度滚动条
    private void hideProgressDialog() {
        // The checks let this be called when no dialog exists, for example from code 2 after a
        // code 1 message was already handled, or from onDestroy.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog=null;
        }
    }

    // 删除邮箱
    private void deleteEmail(String id)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loadingData)).sendToTarget();

                    // The row's server id is appended as the last path segment of the URL.
                    String url = Bean.ServerURL + "/api/v1/planEmails/"+id;
                    // 请求头
                    Map<String, String> headParam = new HashMap<>();
                    // 增加token令牌
                    headParam.put("Authorization", bean.getToken());

                    // 发起delete请求
                    HttpUtils.delete(url, null, headParam, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String s) {
                            LogUtils.logDebug("返回："+ s);
                            try {
                                // The reply is read with org.json, not Jackson, because only the
                                // code is needed.
                                JSONObject jsonObj = new JSONObject(s);
                                // 解析json数据
                                int code = jsonObj.getInt("code");
                                // getString throws if "errorMsg" or "data" is missing, so such a
                                // reply goes to the catch below even when its code is 200.
                                jsonObj.getString("errorMsg");
                                jsonObj.getString("data");

                                if(code==200)
                                {
                                    hideProgressDialog();
                                    // Resets paging and empties the list before reloading page 1.
                                    // The reload bumps the generation, so rows from any load still
                                    // in flight are dropped.
                                    currentPage=1;
                                    dataList.clear();
                                    ToastUtils.showShortToast(EmailManager.this,"删除成功");
                                    loadEmails("1","10");
                                    LogUtils.logDebug("删除邮件成功");
                                }
                                else
                                if (code==401)
                                {
                                    handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                                    //重新获取token
                                    DeviceHelper.refreshToken(EmailManager.this);
                                }
                                else if (code==402)
                                {
                                    // token过期
                                    handler.obtainMessage(402, getResources().getString(R.string.err_msg_token_expired)).sendToTarget();
                                }
                                else {
                                    LogUtils.logDebug("删除邮件异常 code："+code);
                                    handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                                }
                            }catch (Exception e)
                            {
                                //解析json数据失败后执行
                                LogUtils.logDebug("删除邮件返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除邮件Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.err_msg_default)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setListeners()
    {
        // Closes the screen with the slide-left transition.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 返回上一界面
                finish();
                overridePendingTransition(R.anim.slide_left_enter, R.anim.slide_left_exit);
            }
        });

        descriptionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between a one-line and a five-line description.
                expanded = !expanded;
                if (expanded) {
                    descriptionText.setMaxLines(5);
                } else {
                    descriptionText.setMaxLines(1);
                }
            }
        });

        // Opens the add screen in "add" mode. No result is read back; the new entry shows because
        // onResume reloads page 1 on return.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到添加邮箱界面
                Intent intent = new Intent(EmailManager.this, EmailManagerAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_enter, R.anim.anim_no);
            }
        });

        // The adapter receives the dataList reference itself, which is why handler code 3 only
        // appends to it and calls notifyDataSetChanged.
        adapter = new DepartmentScheduleAdapter(EmailManager.this, dataList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        // 点击操作事件回调，参数为点击行的下标
        adapter.setListener(new DepartmentScheduleAdapter.OnActionListener() {
            // The adapter reports a row index, which is used to look up that row's "id" in
            // dataList; it must still match dataList's current order.
            @Override
            public void onAction(int buttonId) {
                // 弹出删除提示框
                showDeleteDialog("您确定要删除该邮箱吗？",dataList.get(buttonId).get("id").toString());
            }
        });

        // Load-more fires on its own when the list is scrolled to the bottom, without a drag on
        // the footer.
        this.refreshLayout.setEnableAutoLoadMore(true);
        this.refreshLayout.setRefreshHeader(new ClassicsHeader(this));//设置下拉刷新Header
        this.refreshLayout.setRefreshFooter((RefreshFooter)((ClassicsFooter)(new ClassicsFooter(this)).setSpinnerStyle(SpinnerStyle.Scale)));//设置上拉刷新Footer
        this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout rl) {
                //下拉刷新
                LogUtils.logDebug("下拉刷新成功");
                // Clears the rows before the page-1 request, so the list starts empty and fills
                // again when code 3 arrives.
                currentPage=1;
                dataList.clear();
                loadEmails(""+currentPage,"10");
            }
        });

        this.refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {//上拉加载
            @Override
            public void onLoadMore(RefreshLayout rl) {
                //上拉加载
                LogUtils.logDebug("上拉加载更多成功");
                // Example: with currentPage 2 and totalPages 3, page "3" is requested; at 3 of 3,
                // the footer finishes right away and a no-more-data toast is shown.
                if(currentPage<totalPages)
                {
                    loadEmails(""+(currentPage+1),"10");
                }
                else
                {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(EmailManager.this,R.string.no_more_data);
                }
            }
        });
    }

    // 初始化组件
    private void initViews()
    {
        // Must run after setContentView and before setListeners, which attaches listeners to these
        // views.
        backButton = (TextView) findViewById(R.id.btn_back);
        addButton = (TextView) findViewById(R.id.btn_add);
        descriptionText = (TextView) findViewById(R.id.description);
        listView = (ListView) findViewById(R.id.listView);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
    }

    // 自定义提示对话框
    private void showDeleteDialog(String title,String id) {
        // Builds a confirm dialog from a custom layout. The row id is kept by the confirm listener
        // until the user chooses.
        final Dialog dialog = new Dialog(this, R.style.myCustomDialogStyle);
        dialog.setContentView(R.layout.custon_common_dialog_layout);

        TextView tips = dialog.findViewById(R.id.dialog_tips);
        Button confirmBtn = dialog.findViewById(R.id.btn_confirm);
        Button cancelBtn = dialog.findViewById(R.id.btn_cancel);
        tips.setText(title);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete runs on its own thread, so the dialog is dismissed right away without
                // waiting for the server reply.
                deleteEmail(id);
                // 关闭对话框
                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 关闭对话框
                dialog.dismiss();
            }
        });

        //点击dialog外不取消dialog
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //设置进度滚动条
    private void showProgressDialog(String msg) {
        // Closes any open dialog first, so repeated code 1 messages do not stack several spinners.
        hideProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        //设置风格为圆形滚动条
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setCanceledOnTouchOutside(false);//点击外部不取消
        // Returning false leaves every key, including back, to the dialog's default handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Views are looked up before listeners are set, because setListeners uses them and creates the
     * adapter. The first load happens in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.email_manager);
        // 透明状态栏
        DeviceHelper.setStatusBarTransparent(EmailManager.this);
        //初始化组件
        initViews();
        //给布局添加事件处理方法
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops queued handler messages so no dialog, toast or adapter work runs against this
        // activity after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        // Closes a spinner that may still be showing, so its window is not left behind when the
        // activity goes away.
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on the first start and on each return, such as coming back from the add screen, so
        // the list always restarts from page 1.
        currentPage=1;
        dataList.clear();

        //获取邮箱列表
        loadEmails("1","10");
        super.onResume();
    }
}
