/*
 * Shows a pageable list of roles fetched from the server's roles endpoint and lets the user open
 * the add or edit screen for a role, or delete one after confirming. Each load or delete runs on a
 * new thread, and results return to the UI through the handler by message code. The handler shows
 * or hides a single progress dialog, appends parsed rows to the roles list that the adapter draws,
 * or sends the user to login. Every resume, pull-to-refresh and successful delete clears the list
 * and reloads page 1, while load-more asks for the next page.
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

import com.raltenia.wmf.adapter.RoleAdapter;
import com.raltenia.wmf.bean.Bean;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorityManager extends BaseActivity {
    private TextView backButton,addButton,descriptionView;
    private ListView listView;
    private RefreshLayout refreshLayout;

    private RoleAdapter adapter;
    /**
     * Whether the description shows up to five lines instead of one; tapping the description flips
     * it.
     */
    private boolean expanded;

    /**
     * Shared by reference with the adapter, so each change here is followed by
     * notifyDataSetChanged. Positions passed to the edit and delete listeners index into this
     * list. Loaded rows carry the keys id, name, remark, authorityId and authority.
     */
    private List<Map<String,Object>> roles = new ArrayList<>();

    /**
     * Holds at most one dialog, because showProgress closes any previous one before creating a new
     * one.
     */
    private ProgressDialog progressDialog;

    private Bean bean = Bean.getInstance();

    /**
     * Page to request next, reset to 1 whenever the list is cleared; load-more only advances it
     * while it is below totalPages.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    // Bumped by every page-1 load; rows of an older one are dropped.
    private int loadGeneration;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Message codes from the loaders: 1 shows the spinner, 2 hides it and toasts the text,
            // 3 hides it, adds the rows in obj unless a newer page-1 load has started and redraws
            // the list, 402 sends the user back to login. For 1, 2 and 402, obj must be a String.
            if(msg.what==1){
                showProgress((String)msg.obj);
            }
            if(msg.what==2){
                dismissProgress();
                ToastUtils.showShortToast(AuthorityManager.this,(String)msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if(msg.what==3){
                dismissProgress();
                // Example: onResume starts generation 1, then a pull-to-refresh starts generation
                // 2 before the first reply arrives. The generation-1 rows then carry arg1 of 1 and
                // are skipped, so the list is not filled twice, but the list is still redrawn and
                // the refresh finished.
                if(msg.arg1==loadGeneration){
                    roles.addAll((List<Map<String,Object>>) msg.obj);
                }
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if(msg.what==402){
                dismissProgress();
                ToastUtils.showShortToast(AuthorityManager.this,(String)msg.obj);
                finishAffinity();
                Intent intent = new Intent(AuthorityManager.this,LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authority_manager);
        DeviceHelper.setStatusBarTransparent(this);
        initViews();
        bindListeners();
    }

    private void initViews(){
        backButton = findViewById(R.id.back_button);
        addButton = findViewById(R.id.add_button);
        descriptionView = findViewById(R.id.description_view);
        listView = findViewById(R.id.authority_manage_listview);
        refreshLayout = findViewById(R.id.authority_manage_smartrefreshlayout);
        // Unless the user is a super admin or holds this authority code, the add button is hidden
        // with INVISIBLE, which keeps its layout space.
        if(!Bean.getInstance().isSuperAdmin()&&!Bean.getInstance().getListAuthority().contains("141000")){
            addButton.setVisibility(View.INVISIBLE);
        }
    }

    private void bindListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthorityManager.this.finish();
                AuthorityManager.this.overridePendingTransition(R.anim.zero,R.anim.slide_out_up);
            }
        });

        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if(expanded){
                    descriptionView.setMaxLines(5);
                }else {
                    descriptionView.setMaxLines(1);
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AuthorityManager.this,AuthorityManagerAdd.class);
                intent.putExtra("type","add");
                startActivity(intent);
                AuthorityManager.this.overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_down);
            }
        });

        // These five name-only rows are shown until the first load; onResume runs after onCreate
        // and clears them before requesting page 1.
        for (int i=0;i<5;i++){
            Map<String,Object> map = new HashMap<>();
            map.put("name","一级权限");
            roles.add(map);
        }

        // The adapter gets the same list object, not a copy, so later clear and addAll calls
        // change what it draws.
        adapter = new RoleAdapter(this,roles);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        adapter.setEditListener(new RoleAdapter.OnEditListener() {
            @Override
            public void onEdit(int i) {
                Intent intent = new Intent(AuthorityManager.this,AuthorityManagerAdd.class);
                intent.putExtra("type","modify");
                // The cast holds because rows built by loadRoles are HashMaps of Strings plus an
                // ArrayList of HashMaps, all Serializable.
                intent.putExtra("map", (Serializable) roles.get(i));
                startActivity(intent);
                AuthorityManager.this.overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_down);
            }
        });

        adapter.setDeleteListener(new RoleAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int i) {
                // The id is read when the delete is tapped and carried into the dialog, so
                // confirming deletes the role that was at that position then.
                showConfirmDialog("您确定要删除该权限吗？",roles.get(i).get("id").toString());
            }
        });

        // Auto load-more fires the load-more listener when the list is scrolled near its end,
        // without a pull.
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter((RefreshFooter)classicsFooter);

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                LogUtils.logDebug("下拉刷新成功");
                // A refresh starts over: the list is emptied and redrawn first, and because page 1
                // is requested, loadRoles opens a new generation so rows from any earlier page-1
                // load still in flight are dropped.
                currentPage=1;
                roles.clear();
                adapter.notifyDataSetChanged();
                loadRoles(""+currentPage,"10");
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                LogUtils.logDebug("上拉加载更多成功");
                // Example: with currentPage 1 and totalPages 3, page "2" is requested and its rows
                // append. At currentPage 3, the footer is finished and a no-more toast is shown
                // instead.
                if(currentPage<totalPages){
                    currentPage=currentPage+1;
                    loadRoles(""+currentPage,"10");
                }else {
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(AuthorityManager.this, R.string.no_more);
                }
            }
        });
    }

    /**
     * Builds a custom two-button dialog; only the yes button calls deleteRole with the given id,
     * and both buttons close it.
     */
    private void showConfirmDialog(String content,String id){
        Dialog dialog = new Dialog(this,R.style.dialog);
        dialog.setContentView(R.layout.pop_window);//自定义对话框布局
        TextView textView = dialog.findViewById(R.id.message);
        Button btnYes = dialog.findViewById(R.id.yes);
        Button btnNo = dialog.findViewById(R.id.no);
        textView.setText(content);

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteRole(id);
                dialog.dismiss();
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(false);//点击屏幕外边，dialog不消失
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        // Queued messages are removed first, so no pending spinner, toast or row update runs on a
        // destroyed activity. Then any open spinner is closed so its window is not leaked.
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
        // Runs after onCreate and again on each return from the add or edit screen, so roles saved
        // there appear after a fresh page-1 load.
        currentPage=1;
        roles.clear();
        adapter.notifyDataSetChanged();
        loadRoles("1","10");
        super.onResume();
    }

    private void showProgress(String title){
        // Closing the old dialog first keeps a second loader from stacking spinners on top of each
        // other.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(title);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning false does not consume the event, so keys such as back get the
                // dialog's default handling.
                return false;
            }
        });
        progressDialog.show();
    }

    private void dismissProgress(){
        // The field is cleared only when the dialog was showing; calling this when nothing is open
        // is a no-op.
        if(progressDialog!=null&&progressDialog.isShowing()){
            progressDialog.cancel();
            progressDialog=null;
        }
    }

    private void loadRoles(String pageNum,String pagesize){
        // Only page-1 requests open a new generation; later pages reuse the current one so their
        // rows append to the same list. The captured value goes back in arg1 of message 3.
        if("1".equals(pageNum)) loadGeneration++;
        final int gen = loadGeneration;
        // Each call uses its own thread; this loader reaches the UI only by posting handler
        // messages, and rows are built off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, AuthorityManager.this.getResources().getString(R.string.loading)).sendToTarget();
                    String utlStr = Bean.ServerURL+"/api/v1/roles";
                    Map<String,Object> map = new HashMap<String,Object>();
                    map.put("pageNum",pageNum);
                    map.put("pageSize",pagesize);

                    LogUtils.logInfo("当前页码："+pageNum);

                    Map<String,String> headers = new HashMap<String,String>();
                    // The token is sent as the raw Authorization header value, with no scheme
                    // prefix added here.
                    headers.put("Authorization", bean.getToken());

                    HttpUtils.get(utlStr, map, headers, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String jsonString) {
                            LogUtils.logDebug("返回："+jsonString);
                            try {
                                // If code, errorMsg or data is missing, the getters throw; so does
                                // a data field that is not a JSON array on success. The catch
                                // below turns any of these into a generic connection-error
                                // message.
                                JSONObject jsonObject = new JSONObject(jsonString);
                                int code = jsonObject.getInt("code");
                                String message = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");

                                if (code == 200) {
                                    JSONArray array = new JSONArray(data);
                                    List<Map<String,Object>> rows = new ArrayList<>();
                                    for(int i=0;i<array.length();i++){
                                        JSONObject jsonObject1 = array.getJSONObject(i);
                                        String roleId = jsonObject1.getString("id");
                                        String roleName = jsonObject1.getString("name");
                                        String remark = jsonObject1.getString("description");
                                        String authorityIds = jsonObject1.getString("privileges");
                                        List<Map<String,Object>> authorityIds1 = new ArrayList<>();

                                        // Each privilege is an object whose id becomes a Long in
                                        // its own map under authorityId and whose name joins the
                                        // display string.
                                        JSONArray authorityArray = new JSONArray(authorityIds);
                                        String authority = "";
                                        for(int j=0;j<authorityArray.length();j++){
                                            JSONObject authorityObject = authorityArray.getJSONObject(j);
                                            long authorityId = authorityObject.getLong("id");
                                            String authorityName = authorityObject.getString("name");
                                            // Each name is put in front with a trailing comma.
                                            // Example: privileges A then B give "A," and then
                                            // "B,A,", so names end up in reverse order.
                                            authority = authorityName+","+authority;
                                            Map<String,Object> authorityMap = new HashMap<>();
                                            authorityMap.put("id", authorityId);
                                            authorityIds1.add(authorityMap);
                                        }

                                        Map<String,Object> map1 = new HashMap<>();
                                        map1.put("id",roleId);
                                        map1.put("name",roleName);
                                        map1.put("remark",remark);
                                        map1.put("authorityId",authorityIds1);
                                        // Drops the single trailing comma, so "B,A," becomes
                                        // "B,A"; a role with no privileges gets an empty string
                                        // instead.
                                        if(authority.length()>0){
                                            map1.put("authority",authority.substring(0,authority.length()-1));
                                        }else {
                                            map1.put("authority","");
                                        }

                                        rows.add(map1);
                                    }
                                    // The whole page is handed over in one message, so the list
                                    // never shows a half-parsed page.
                                    handler.obtainMessage(3, gen, 0, rows).sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                                    // Besides the error message, a token refresh is started; this
                                    // page is not retried here.
                                    DeviceHelper.refreshToken(AuthorityManager.this);
                                } else if(code==402){
                                    LogUtils.logDebug("获取权限组异常 code："+code);
                                    // Code 402 leads the handler to clear the task and open the
                                    // login screen.
                                    handler.obtainMessage(402,AuthorityManager.this.getResources().getString(R.string.loginOtherPlace)).sendToTarget();
                                }
                                else {
                                    LogUtils.logDebug("获取权限组异常 code："+code);
                                    // For other codes the server's errorMsg is shown as the toast
                                    // text.
                                    handler.obtainMessage(2,message).sendToTarget();
                                }
                            }catch (Exception e){
                                LogUtils.logDebug("获取权限组返回异常："+e.getMessage());
                                handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                                e.printStackTrace();
                            }
                        }

                    });

                }catch (Exception e){
                    LogUtils.logInfo("获取权限组Exception:"+e.getMessage());
                    // Failures thrown while preparing or starting the request end here with the
                    // same generic error, which also closes the spinner and finishes the refresh
                    // footer.
                    handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //删除权限组
    private void deleteRole(String uuid){

        // Uses the same thread-plus-handler pattern as loadRoles, with the role id appended to the
        // roles path.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, AuthorityManager.this.getResources().getString(R.string.loading)).sendToTarget();
                    String utlStr = Bean.ServerURL+"/api/v1/roles/"+uuid;
                    Map<String,String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());

                    // The delete request sends no parameters, only the token header.
                    HttpUtils.delete(utlStr, null, headers, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常："+e.getMessage());
                            handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String jsonString) {
                            LogUtils.logDebug("返回："+jsonString);
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                int code = jsonObject.getInt("code");
                                //字段缺失时抛出异常，按返回异常处理
                                jsonObject.getString("errorMsg");
                                jsonObject.getString("data");

                                // Unlike the loader, this branch resets the list and shows its
                                // toast directly in the callback rather than through the handler.
                                // It then reloads page 1, which opens a new generation so older
                                // page-1 rows are dropped.
                                if (code == 200) {
                                    dismissProgress();
                                    currentPage=1;
                                    roles.clear();
                                    adapter.notifyDataSetChanged();
                                    ToastUtils.showShortToast(AuthorityManager.this,"删除成功");
                                    loadRoles("1","10");
                                    LogUtils.logDebug("删除权限组成功");
                                } else if (code == 401) {
                                    // As in the loader, a 401 shows the generic error and starts a
                                    // token refresh without retrying the delete.
                                    handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                                    DeviceHelper.refreshToken(AuthorityManager.this);
                                } else if(code==402){
                                    LogUtils.logDebug("删除权限组异常 code："+code);
                                    handler.obtainMessage(402,AuthorityManager.this.getResources().getString(R.string.loginOtherPlace)).sendToTarget();
                                }
                                else {
                                    LogUtils.logDebug("删除权限组异常 code："+code);
                                    // Other codes show the generic connection error rather than
                                    // the server's errorMsg, unlike the loader.
                                    handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                                }
                            }catch (Exception e){
                                LogUtils.logDebug("删除权限组返回异常："+e.getMessage());
                                handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                                e.printStackTrace();
                            }
                        }

                    });

                }catch (Exception e){
                    LogUtils.logInfo("删除权限组Exception:"+e.getMessage());
                    handler.obtainMessage(2,AuthorityManager.this.getResources().getString(R.string.conn_error_retry)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();

    }

}
