/*
 * Shows a paged list of patrol accounts from the server, with pull-to-refresh, load-more, add,
 * edit and delete. onResume, pull-to-refresh and a successful delete each clear items and request
 * page 1; load-more requests the later pages. Network work runs on new threads and reports back
 * only through handler messages (1 shows progress, 2 reports a failure, 3 delivers rows, 402 sends
 * the user to login), so list and dialog changes happen in handleMessage. items is shared by the
 * adapter, the edit and delete listeners and the handler, and loadGeneration stops a stale page-1
 * reply from adding to a newer list.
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

import com.raltenia.wmf.adapter.CardListAdapter;
import com.raltenia.wmf.bean.Bean;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolAccount extends BaseActivity {
    private TextView backButton;
    private TextView addButton;
    private TextView remarkView;
    private ListView listView;
    private RefreshLayout refreshLayout;
    private CardListAdapter adapter;
    /**
     * Backing list given to CardListAdapter in bindListeners. The adapter's edit and delete
     * callbacks pass positions that index into it, so each change is followed by
     * notifyDataSetChanged.
     */
    private List<Map<String,Object>> items = new ArrayList<>();
    /**
     * True while remarkView shows up to five lines, false while it shows one; each tap flips it.
     */
    private boolean expanded;
    private Bean session = Bean.getInstance();
    /**
     * The progress dialog now shown, or null; showProgress and dismissProgress keep at most one
     * alive.
     */
    private ProgressDialog progressDialog;
    /**
     * 1-based page last requested; set back to 1 before every full reload and raised by load-more.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    // Bumped by every page-1 load; rows of an older one are dropped.
    private int loadGeneration;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                showProgress((String)msg.obj);
            }

            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(PatrolAccount.this, (String)msg.obj);
                // Both finish calls are made because the failure may belong to a refresh or to a
                // load-more; false marks the attempt as failed.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            if (msg.what == 3) {
                dismissProgress();
                // arg1 is the generation the request captured. Example: onResume starts generation
                // 1, then a pull-to-refresh starts generation 2 before the first reply; that late
                // reply has arg1 1 and its rows are dropped, but the notify and finish calls below
                // still run.
                if (msg.arg1 == loadGeneration) {
                    items.addAll((List<Map<String,Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }

            if(msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(PatrolAccount.this, (String) msg.obj);
                // finishAffinity closes this activity and those below it in the task, so
                // LoginActivity starts as the only screen.
                finishAffinity();
                Intent intent = new Intent(PatrolAccount.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Fetches one page on a background thread; message 3 appends its rows to items. Results reach
     * the screen through handler messages.
     */
    private void requestPatrolList(final String pageNum, final String pageSize){
        // Only page-1 loads start a new generation; load-more pages reuse the current one, so
        // their rows are kept while the same list is shown.
        if ("1".equals(pageNum)) loadGeneration++;
        // Captured before the thread starts, so the reply is tagged with the generation at request
        // time rather than at reply time.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Message 1 shows the progress dialog on the main thread before the request
                    // goes out.
                    handler.obtainMessage(1,getResources().getString(R.string.hua001015)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/patrolman";
                    Map<String, Object> params = new HashMap<String, Object>();

                    params.put("pageNum",pageNum);
                    params.put("pageSize",pageSize);

                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> headMap = new HashMap<String, String>();
                    // The session token goes in the Authorization header on each call; a 401 reply
                    // leads to DeviceHelper.refreshToken below.
                    headMap.put("Authorization",session.getToken());
                    HttpUtils.get(url, params,headMap,new StringCallback()
                    {
                        @Override
                        public void onFailure(Call call, Exception e)
                        {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            // A transport failure shows the same generic message as a parse
                            // failure, and no rows are sent.
                            handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response)
                        {
                            LogUtils.logDebug("返回：" + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                // data is read as a string for every code, so the key must exist
                                // even in error replies; only code 200 parses it again as a
                                // JSONArray.
                                String dataArray = jsonObject.getString("data");
                                if(code == 200){
                                    JSONArray data = new JSONArray(dataArray);
                                    // Rows are gathered in a local list and handed over whole in
                                    // message 3, so items changes only on the main thread.
                                    List<Map<String,Object>> rows = new ArrayList<>();

                                    for (int i = 0; i < data.length(); i++) {

                                        JSONObject object = data.getJSONObject(i);

                                        // Every one of these keys must be present, or the response
                                        // falls into the catch below, and message 3 is not sent,
                                        // so no row of the page is listed.
                                        String id = object.getString("id");
                                        String name = object.getString("name");
                                        String areaId = object.getString("areaId");
                                        String areaName = object.getString("areaName");
                                        String card = object.getString("card");
                                        String remarks = object.getString("remark");
                                        long createTime = object.getLong("createTime");

                                        // getString on a JSON null returns the text "null", so a
                                        // null remark is replaced by an empty string here.
                                        if (object.isNull("remark")){
                                            remarks = "";
                                        }

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", id);
                                        map.put("name", name);
                                        // Server keys are renamed here: areaId to departmentId,
                                        // areaName to department, createTime to a formatted time.
                                        // These maps are what the adapter gets through items and
                                        // what the edit screen receives.
                                        map.put("departmentId", areaId);
                                        map.put("department", areaName);
                                        map.put("card", card);
                                        map.put("remarks", remarks);
                                        map.put("time", DateUtils.formatTime(createTime, "yyyy-MM-dd HH:mm:ss"));

                                        rows.add(map);
                                    }

                                    // An empty data array still sends message 3 with no rows,
                                    // which ends the refresh as successful.
                                    handler.obtainMessage(3, gen, 0, rows).sendToTarget();

                                }else if(code == 401){
                                    // After the failure is reported, a token refresh is started;
                                    // the list is not requested again here.
                                    handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                                    DeviceHelper.refreshToken(PatrolAccount.this);
                                }else if(code == 402){
                                    // Code 402 ends the session: the handler clears the task and
                                    // opens the login screen.
                                    handler.obtainMessage(402, getResources().getString(R.string.hua001113)).sendToTarget();
                                }else{
                                    LogUtils.logDebug("获取巡检员异常 code："+code);
                                    // Any other code shows the server's own errorMsg instead of
                                    // the generic message.
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            }
                            catch (Exception e)
                            {
                                LogUtils.logDebug("获取巡检员返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    // Catches errors raised while building or sending the request, such as from
                    // getResources or HttpUtils.get, and reports them as message 2.
                    LogUtils.logInfo("获取巡检员Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Cancels and forgets the current progress dialog; does nothing when none is showing.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Deletes one account with an HTTP DELETE on a background thread. On code 200 it reloads page
     * 1; other outcomes go through the same handler messages as requestPatrolList.
     */
    private void deleteAccount(final String id){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1,getResources().getString(R.string.hua001015)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/patrolmans/"+id;

                    Map<String, String> headMap = new HashMap<String, String>();
                    headMap.put("Authorization",session.getToken());
                    HttpUtils.delete(url, null,headMap,new StringCallback()
                    {
                        @Override
                        public void onFailure(Call call, Exception e)
                        {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response)
                        {
                            LogUtils.logDebug("返回：" + response);

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                // both keys are required in the response
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");

                                if(code == 200){

                                    // On success the dialog is closed, the list is emptied and
                                    // page 1 is requested again, which starts a new generation so
                                    // any earlier page reply is dropped.
                                    dismissProgress();
                                    ToastUtils.showShortToast(PatrolAccount.this, "删除成功");

                                    currentPage=1;
                                    items.clear();
                                    adapter.notifyDataSetChanged();
                                    requestPatrolList("1","10");
                                    LogUtils.logDebug("删除巡检员成功");

                                }else if(code == 401){
                                    handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                                    DeviceHelper.refreshToken(PatrolAccount.this);
                                }else if(code == 402){
                                    handler.obtainMessage(402, getResources().getString(R.string.hua001113)).sendToTarget();
                                }else {
                                    LogUtils.logDebug("删除巡检员异常 code："+code);
                                    handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                                }

                            }
                            catch (Exception e)
                            {
                                LogUtils.logDebug("删除巡检员返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    LogUtils.logInfo("删除巡检员Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.hua001020)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Creates the adapter over items and wires all click, adapter and refresh-layout listeners. It
     * must run after findViews, because it uses the views found there.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                PatrolAccount.this.finish();
                overridePendingTransition(R.anim.anim_from_right2,R.anim.anim_out_right);
            }
        });

        remarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if(expanded){
                    remarkView.setMaxLines(5);
                }else{
                    remarkView.setMaxLines(1);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PatrolAccount.this,PatrolAccountAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(R.anim.anim_from_right1,R.anim.anim_out_right1);
            }
        });

        // The adapter exists from here on, before onResume first calls notifyDataSetChanged on it.
        adapter = new CardListAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter.setEditListener(new CardListAdapter.EditListener() {
            @Override
            public void onEdit(int position) {

                Intent intent = new Intent(PatrolAccount.this,PatrolAccountAdd.class);
                intent.putExtra("type", "modify");
                // The whole row map is passed; HashMap is Serializable, so it can go in the extra
                // with the keys built in requestPatrolList.
                intent.putExtra("map", (Serializable) items.get(position));
                startActivity(intent);
                overridePendingTransition(R.anim.anim_from_right1,R.anim.anim_out_right1);

            }
        });

        adapter.setDeleteListener(new CardListAdapter.DeleteListener() {
            @Override
            public void onDelete(int position) {
                // The id is read from the row at tap time and given to the confirmation dialog;
                // the delete is sent only if the user confirms.
                showDeleteConfirm("您确定要删除该用户吗？",items.get(position).get("id").toString());
            }
        });

        // With auto load-more on, onLoadMore fires when the list is scrolled to its end, without a
        // pull.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsAbstract<ClassicsFooter> footer = new ClassicsFooter(this);
        footer.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((RefreshFooter) footer);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                LogUtils.logDebug("下拉刷新成功");
                // Refresh resets paging and empties the list before page 1 is fetched, so the
                // reply replaces the shown rows instead of adding to them.
                currentPage = 1;
                items.clear();
                adapter.notifyDataSetChanged();
                requestPatrolList(""+currentPage,"10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // A further page is requested only while currentPage is below totalPages;
                // otherwise load-more ends at once as successful and a toast is shown.
                if(currentPage < totalPages){
                    currentPage++;
                    requestPatrolList(currentPage+"","10");
                }else{
                    PatrolAccount.this.refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(PatrolAccount.this ,R.string.hua001027);
                }
            }
        });
    }

    /**
     * Looks up the views by id and applies the permission check for the add button; runs once from
     * onCreate, before bindListeners.
     */
    private void findViews() {
        backButton = (TextView)findViewById(R.id.back_button);
        addButton = (TextView)findViewById(R.id.add_button);
        remarkView = (TextView)findViewById(R.id.remark);
        listView = (ListView) findViewById(R.id.list);
        refreshLayout = (RefreshLayout)findViewById(R.id.refreshLayout);

        //未开通权限,隐藏添加按钮
        if( !session.isSuperAdmin() && !session.getListAuthority().contains("121000") ){
            // INVISIBLE hides the button but keeps its space in the layout.
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows a modal confirmation with the given text: OK starts deleteAccount for the id and
     * closes the dialog, Cancel only closes it. A touch outside does not dismiss it.
     */
    private void showDeleteConfirm(String text, final String id) {
        final Dialog dialog = new Dialog(this ,R.style.myDialogTheme);
        dialog.setContentView(R.layout.commit_rectification_confirm);
        TextView textView = (TextView)dialog.findViewById(R.id.textView);
        Button okButton = (Button)dialog.findViewById(R.id.ok_button);
        Button cancelButton = (Button)dialog.findViewById(R.id.cancel_button);

        textView.setText(text);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteAccount(id);
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showProgress(String progressMessage){

        // Only the latest dialog is kept in progressDialog, so one still showing is dismissed
        // first. dismissProgress sets it back to null, so a second call does nothing.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(progressMessage);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Returning false leaves every key event, Back included, to the dialog's default
                // handling.
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findViews and bindListeners look up ids in this layout, so setContentView must come
        // first.
        setContentView(R.layout.activity_patrol_account);
        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Queued messages are removed so they are not handled after the activity is destroyed, and
        // the progress dialog is closed before its window goes away.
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
        // Every return to the screen, the first start included and coming back from the add or
        // edit screen, reloads from page 1, so the list shows the server's current data.
        currentPage=1;
        items.clear();
        adapter.notifyDataSetChanged();
        requestPatrolList("1","10");
        super.onResume();
    }
}
