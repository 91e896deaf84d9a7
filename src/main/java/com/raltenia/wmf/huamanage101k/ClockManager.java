/*
 * Lists the server's alarm-clock groups page by page and lets the user add, rename, open or delete
 * a group. Each network call starts on its own thread and reports back by posting messages to the
 * handler, which runs on the main thread. Code 1 shows a spinner, 2 reports a failure, 3 delivers
 * one page of rows and 402 sends the user to the login screen. Pull-to-refresh, load-more and
 * onResume all feed page numbers into loadClockGroups, and every successful add, rename or delete
 * reloads page 1. The groups list is shared with the adapter, so it is changed only together with
 * notifyDataSetChanged.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.NameNumberAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.ClockGroupDto;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.scwang.smart.refresh.footer.ClassicsFooter;
import com.scwang.smart.refresh.header.ClassicsHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ClockManager extends BaseActivity {

    /**
     * At most one spinner is held at a time: showProgress closes any current one before creating a
     * new one, and hideProgress sets this back to null.
     */
    private ProgressDialog progressDialog;
    private TextView backButton; //返回按钮
    private TextView addButton; //添加闹铃组按钮
    private TextView expandText; //扩大按钮
    private RefreshLayout refreshLayout;
    private ListView listView;  //列表
    /**
     * Created in bindListeners; onResume calls notifyDataSetChanged on it, which relies on
     * onCreate having run bindListeners first.
     */
    private NameNumberAdapter adapter;

    /**
     * Each row is a HashMap with keys id, name and number, built in loadClockGroups. The adapter
     * holds this same list instance, so it must be cleared or filled in place, never replaced.
     */
    private List<Map<String,Object>> groups = new ArrayList<>(); //列表数组
    /**
     * Toggled by taps on expandText: true allows five lines, false allows one.
     */
    private boolean expanded;  //是否扩大
    /**
     * Source of the token placed in the Authorization header of every request.
     */
    private Bean bean = Bean.getInstance();
    /**
     * pageNum is the last page loaded, counted from 1; totalPage is the page count from the
     * latest reply.
     */
    private long pageNum = 1;
    private long totalPage = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            // Code 1: msg.obj is the spinner text, for example the loading string sent when a
            // request starts.
            if (msg.what == 1){
                showProgress((String) msg.obj);
            }

            // Code 2: msg.obj is the text to show. Both refresh states are closed as failed so the
            // header or footer spinner stops whichever gesture started the request.
            if (msg.what == 2){
                hideProgress();
                ToastUtils.showShortToast(ClockManager.this,(String) msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }

            // Code 3: arg1 is the page number and obj the list of row maps. For page 1 the list is
            // emptied first, and later pages are appended: a page-2 reply of 10 rows grows 10 rows
            // to 20 and sets pageNum to 2.
            if (msg.what == 3){
                hideProgress();
                if (msg.arg1 == 1) {
                    groups.clear();
                }
                groups.addAll((List<Map<String,Object>>) msg.obj);
                // pageNum moves forward only here, so load-more always counts from the last page
                // that actually arrived.
                pageNum = msg.arg1;
                adapter.notifyDataSetChanged();  //数据改变强制刷新
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            //token失效
            if (msg.what == 402){
                // finishAffinity closes this activity and the activities beneath it in the task
                // before the login screen opens.
                hideProgress();
                ToastUtils.showShortToast(ClockManager.this, (String) msg.obj);
                finishAffinity();
                Intent i = new Intent(ClockManager.this,LoginActivity.class);
                startActivity(i);
            }
        }
    };

    /**
     * Uses the views found by findViews, so it must run after findViews. It also creates the
     * adapter that onResume needs.
     */
    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.push_no, R.anim.pop_out);
            }
        });

        // Switches the text between one line and five lines on each tap.
        expandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expanded = !expanded;
                if (expanded){
                    expandText.setMaxLines(5);
                }else{
                    expandText.setMaxLines(1);
                }
            }
        });

        // A new group starts with id "0" and an empty name. The title passed to showEditDialog is
        // what makes its confirm button call addClockGroup, which sends this id in the POST body.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Map<String,Object> mapData = new HashMap<>();
                mapData.put("id","0");
                mapData.put("name","");
                showEditDialog("添加闹铃组",mapData);
            }
        });

        // The adapter takes the groups list itself, so later changes to groups appear after
        // notifyDataSetChanged.
        adapter = new NameNumberAdapter(this, groups);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });

        // The edit dialog gets the row map held in groups, and its confirm handler copies the map
        // before changing the name.
        adapter.setFirstListener(new NameNumberAdapter.OnFirstActionListener() {
            @Override
            public void onAction(int position) {

                showEditDialog("修改闹铃组",groups.get(position));
            }
        });

        // Deleting passes only the row's id, converted to text, to the confirm dialog.
        adapter.setSecondListener(new NameNumberAdapter.OnSecondActionListener() {
            @Override
            public void onAction(int position) {

                showDeleteDialog("您确定要删除该闹铃组吗？",groups.get(position).get("id").toString());
            }
        });

        adapter.setThirdListener(new NameNumberAdapter.OnThirdActionListener() {
            @Override
            public void onAction(int position) {

                // The row map can be cast to Serializable because every row is a HashMap built in
                // loadClockGroups. When the details screen closes, onResume reloads page 1.
                Intent i = new Intent(ClockManager.this, ClockDetailsManager.class);
                i.putExtra("map", (Serializable) groups.get(position));
                startActivity(i);
                overridePendingTransition(R.anim.push_in, R.anim.pop_no);
            }
        });

        //监听下拉刷新
        refreshLayout.setEnableAutoLoadMore(true);
        // The footer is needed for the load-more gesture below, and the header for
        // pull-to-refresh.
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale));
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.logDebug("下拉刷新成功");
                // Resetting pageNum and emptying groups before the request shows the list empty
                // until page 1 rebuilds it. The page size is 10 in every call.
                pageNum = 1;
                groups.clear();
                adapter.notifyDataSetChanged();
                loadClockGroups("" + pageNum,"10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: with pageNum 2 and totalPage 3, page 3 is requested. With pageNum 3 and
                // totalPage 3, no request is made; the footer closes as successful and a last-page
                // toast appears.
                if (pageNum < totalPage){
                    loadClockGroups("" + (pageNum + 1),"10");
                }else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(ClockManager.this,R.string.lastList);
                }
            }
        });
    }

    /**
     * The ids must exist in activity_clock_manager, which onCreate sets before calling this.
     */
    private void findViews(){
        backButton = this.findViewById(R.id.button_back);
        addButton= this.findViewById(R.id.button_add_clock);
        expandText = this.findViewById(R.id.textViewExpanded);
        listView = this.findViewById(R.id.list_view_doc_close);
        refreshLayout = this.findViewById(R.id.refresh_layout);
    }

    /**
     * 获取闹钟组
     */
    private void loadClockGroups(final String pageNum, final String pageSize) {
        // Inside this method pageNum is the String parameter, which hides the long field of the
        // same name. The field is changed only by the handler and by the reload code.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner is started through the handler because this runs on the worker
                    // thread.
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/clockGroups";
                    Map<String, Object> params = new HashMap<>();
                    // Both paging values go to the server as query text, for example pageNum "2"
                    // and pageSize "10".
                    params.put("pageNum", pageNum);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    //异步get请求信息到服务器
                    HttpUtils.get(url, params, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            //回调异常信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            //在这里对返回的数据进行处理
                            LogUtils.logDebug("返回：" + result);
                            // FAIL_ON_UNKNOWN_PROPERTIES is turned off on a fresh mapper for each
                            // reply, so extra fields the server adds do not fail the parse.
                            ObjectMapper objectMapper = new ObjectMapper();
                            //忽略 json 字符串中不识别的属性
                            objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES );
                            try {
                                // The TypeReference keeps the nested generic types, so getRows
                                // returns ClockGroupDto items rather than untyped maps.
                                JsonResult<PageBean<ClockGroupDto>> data =
                                        objectMapper.readValue(result,
                                                new TypeReference<JsonResult<PageBean<ClockGroupDto>>>(){});
                                // The code inside the JSON body, not the HTTP status, decides the
                                // outcome. 200 is success, 401 and 402 are token states, and
                                // anything else shows the server's errorMsg.
                                if (data.getCode() == 200){

                                    // totalPage is taken from each reply and bounds the load-more
                                    // listener. The handler appends the rows, and page 1 replaces
                                    // groups.
                                    totalPage = data.getData().getTotalPage();
                                    // Each DTO becomes a map with the keys the adapter and the
                                    // dialogs read. A group whose getClockTotal is 4 is stored
                                    // with number 4.
                                    List<Map<String,Object>> rows = new ArrayList<>();
                                    for (int i=0;i<data.getData().getRows().size();i++ ){
                                        Map<String,Object> item = new HashMap<>();
                                        item.put("id", data.getData().getRows().get(i).getId());
                                        item.put("name", data.getData().getRows().get(i).getName());
                                        item.put("number", data.getData().getRows().get(i).getClockTotal());
                                        rows.add(item);
                                    }
                                    // parseInt of the requested page text goes in arg1, so a reply
                                    // to "1" makes the handler replace the list rather than
                                    // append. arg2 is always 0.
                                    handler.obtainMessage(3, Integer.parseInt(pageNum), 0, rows).sendToTarget();
                                }else {
                                    // On 401 the failure is shown and DeviceHelper.refreshToken is
                                    // called; the list is not reloaded here, so the next refresh
                                    // or resume loads it.
                                    if (data.getCode() == 401) {
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                        // 刷新Token
                                        DeviceHelper.refreshToken(ClockManager.this);
                                    }else if (data.getCode() == 402) {
                                        handler.obtainMessage(402, getResources().getString(R.string.failToken)).sendToTarget();
                                    } else {
                                        LogUtils.logDebug("获取闹铃组异常 code："+data.getCode());
                                        handler.obtainMessage(2, data.getErrorMsg()).sendToTarget();
                                    }
                                }
                            } catch (Exception e){
                                LogUtils.logDebug("获取闹铃组返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    LogUtils.logInfo("获取闹铃组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * 添加闹铃组
     */
    private void addClockGroup(final Map<String,Object> map){
        // Sends a POST to the same clockGroups path used for listing, with a JSON body holding the
        // map's id and name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/clockGroups";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json = new JSONObject();
                    // For a new group, id is the string "0" put there by the add button.
                    json.put("id",map.get("id"));
                    json.put("name",map.get("name"));

                    HttpUtils.postJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            //回调异常信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String result) {
                            //在这里对返回的数据进行处理
                            LogUtils.logDebug("返回：" + result);
                            try {
                                // The two getString calls discard their results, but org.json
                                // throws when a key is absent. A reply without errorMsg or data
                                // therefore goes to the catch and shows failure, even when code is
                                // 200.
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                json.getString("errorMsg");
                                json.getString("data");
                                if (code == 200){
                                    LogUtils.logDebug("添加闹铃组成功");
                                    hideProgress();
                                    // This assigns the field, because this method has no pageNum
                                    // parameter. Loading page 1 then makes the handler clear
                                    // groups before adding the fresh rows.
                                    pageNum = 1;
                                    ToastUtils.showShortToast(ClockManager.this,"添加成功");
                                    loadClockGroups("1","10");
                                }else {
                                    if (code == 401) {
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                        // 刷新Token
                                        DeviceHelper.refreshToken(ClockManager.this);
                                    }else if (code == 402) {
                                        handler.obtainMessage(402, getResources().getString(R.string.failToken)).sendToTarget();
                                    } else {
                                        LogUtils.logDebug("添加闹铃组异常 code："+code);
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                    }
                                }
                            } catch (Exception e){
                                LogUtils.logDebug("添加闹铃组返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    LogUtils.logInfo("添加闹铃组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 修改闹铃组
     */
    private void updateClockGroup(final Map<String,Object> map){
        // Sends a PUT to the clockGroups path. The id comes from the existing row and the name
        // from the copy made in the edit dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/clockGroups";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json = new JSONObject();
                    json.put("id",map.get("id"));
                    json.put("name",map.get("name"));
                    LogUtils.logDebug(json.toString());

                    HttpUtils.putJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            //回调异常信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String result) {
                            //在这里对返回的数据进行处理
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                json.getString("errorMsg");
                                json.getString("data");
                                if (code == 200){
                                    LogUtils.logDebug("修改闹铃组成功");
                                    hideProgress();
                                    pageNum = 1;
                                    ToastUtils.showShortToast(ClockManager.this,"修改成功");
                                    loadClockGroups("1","10");
                                }else {
                                    if (code == 401) {
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                        // 刷新Token
                                        DeviceHelper.refreshToken(ClockManager.this);
                                    }else if (code == 402) {
                                        handler.obtainMessage(402, getResources().getString(R.string.failToken)).sendToTarget();
                                    } else {
                                        LogUtils.logDebug("修改闹铃组异常 code："+code);
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                    }
                                }
                            } catch (Exception e){
                                LogUtils.logDebug("修改闹铃组返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    LogUtils.logInfo("修改闹铃组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 删除闹铃组
     */
    private void deleteClockGroup(final String id){
        // Sends a DELETE to the clockGroups path followed by the group id. The request has no
        // parameters.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/clockGroups/" + id;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.delete(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            //回调异常信息
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                        }
                        @Override
                        public void onSuccess(String result) {
                            //在这里对返回的数据进行处理
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject json = new JSONObject(result);
                                int code = json.getInt("code");
                                json.getString("errorMsg");
                                json.getString("data");
                                if (code == 200){
                                    hideProgress();
                                    // As with add and rename, success reloads page 1 so the
                                    // deleted row disappears from the list.
                                    pageNum = 1;
                                    ToastUtils.showShortToast(ClockManager.this,"删除成功");
                                    loadClockGroups("1","10");
                                    LogUtils.logDebug("删除闹铃组成功");
                                }else {
                                    if (code == 401) {
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                        // 刷新Token
                                        DeviceHelper.refreshToken(ClockManager.this);
                                    }else if (code == 402) {
                                        handler.obtainMessage(402, getResources().getString(R.string.failToken)).sendToTarget();
                                    } else {
                                        LogUtils.logDebug("删除闹铃组异常 code："+code);
                                        handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                    }
                                }
                            } catch (Exception e){
                                LogUtils.logDebug("删除闹铃组返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e) {
                    LogUtils.logInfo("删除闹铃组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.fail)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 弹出输入
     */
    private void showEditDialog(final String title, final Map<String,Object> map) {
        // The title text selects the action. "修改闹铃组" copies the map and renames it; "添加闹铃组" fills
        // the new map and adds it. Any other title only closes the dialog.
        final Dialog dialogEdit = new Dialog(this, R.style.styleDialog);
        dialogEdit.setContentView(R.layout.dialog_exit_edit);
        TextView tvTitle = dialogEdit.findViewById(R.id.tv_title);
        final EditText et = dialogEdit.findViewById(R.id.et);
        Button btn_comit = dialogEdit.findViewById(R.id.btn_comit);
        Button btn_cancel = dialogEdit.findViewById(R.id.btn_cancel_dialog);
        tvTitle.setText(title);
        // Pre-fills the field with the current name, which is empty for a new group.
        et.setText(map.get("name").toString());
        btn_comit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected, so a name made only of spaces is still sent.
                if (et.length() > 0) {
                    if (title.equals("修改闹铃组")){
                        // In the edit case this map is the row object held in groups, so the new
                        // name goes in a copy; the list shows it after the reload on success.
                        Map<String,Object> changed = new HashMap<>(map);
                        changed.put("name",et.getText().toString());
                        updateClockGroup(changed);
                    }else if (title.equals("添加闹铃组")){
                        map.put("name",et.getText().toString());
                        addClockGroup(map);
                    }
                    dialogEdit.dismiss();
                }else {
                    ToastUtils.showShortToast(ClockManager.this,"输入不能为空");
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogEdit.dismiss();
            }
        });

        // Outside taps are ignored, so the dialog closes only through its buttons or the back key.
        dialogEdit.setCanceledOnTouchOutside(false);
        dialogEdit.show();
    }

    /**
     * 弹出确认
     */
    private void showDeleteDialog(final String content,final String id) {
        // Confirming starts deleteClockGroup with the given id and closes the dialog at once,
        // without waiting for the reply.
        final Dialog dialogSolve = new Dialog(this, R.style.styleDialog);
        dialogSolve.setContentView(R.layout.dialog_sure_cancel);
        TextView tv_comment = dialogSolve.findViewById(R.id.et);
        Button btn_comit = dialogSolve.findViewById(R.id.btn_sure);
        Button btn_cancel = dialogSolve.findViewById(R.id.btn_cancel);
        // The layout's R.id.et view shows the centred question text.
        tv_comment.setGravity(Gravity.CENTER);
        tv_comment.setText(content);
        btn_comit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteClockGroup(id);
                dialogSolve.dismiss();
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSolve.dismiss();
            }
        });

        dialogSolve.setCanceledOnTouchOutside(false);
        dialogSolve.show();
    }


    //显示进度条方法
    private void showProgress(String tips) {
        // Closes any earlier spinner first, so a second request before the first ends does not
        // leave an orphaned dialog that nothing can close.
        hideProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(tips);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves all key handling to the dialog, so the back key still cancels the
        // spinner.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    //隐藏进度条方法
    private void hideProgress() {
        // Safe to call repeatedly: after the first call the field is null and the check skips the
        // rest.
        if (progressDialog != null && progressDialog.isShowing()) {
            // 关闭ProgressDialog
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findViews looks up its views, and findViews must run
        // before bindListeners uses them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_manager);
        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        bindListeners();
    }

    @Override
    protected void onDestroy() {
        // Drops messages still queued for the handler, so none of them updates the views of a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on first start and every time the screen comes back, for example after the details
        // screen closes, so the list always restarts from page 1.
        pageNum = 1;
        groups.clear();
        adapter.notifyDataSetChanged();
        loadClockGroups("1","10");
        super.onResume();
    }

}
