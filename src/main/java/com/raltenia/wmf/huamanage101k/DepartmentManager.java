/*
 * Loads the server's department (area) list into a checkable tree and lets the user add, rename or
 * delete departments through dialogs opened by a long press on a node. Each network call runs on a
 * new thread that posts numbered messages to one main-thread handler: 1 opens a spinner, 2 closes
 * it with a toast, 3 rebuilds the tree from the parsed list, and 402 sends the user back to login.
 * loadDepartments fills the shared rawDepartments list, which the refresh message turns into tree
 * nodes and the long-press listener searches for descriptions. A successful add, edit or delete
 * calls loadDepartments again so the tree matches the server.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.tree.CheckableTreeAdapter;
import app.tree.OnTreeNodeLongClickListener;
import app.tree.TreeNode;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity screen; onCreate must run findViews before bindListeners and setupTree, since both use
 * the views it looks up.
 */
public class DepartmentManager extends BaseActivity{
    private TextView backButton;
    private TextView descriptionView;
    private ListView departmentList;
    /**
     * Toggled by taps on descriptionView; true means up to five visible lines, false means one.
     */
    private boolean descriptionExpanded;

    private CheckableTreeAdapter adapter;
    /**
     * Node list shared with the adapter; the refresh message clears and refills this same list
     * before passing it to setNodes.
     */
    private List<TreeNode> nodes= new ArrayList<>();
    /**
     * Current spinner or null; showProgress stores it and dismissProgress cancels and clears it.
     */
    private ProgressDialog progressDialog;
    /**
     * Singleton that supplies the token sent as the Authorization header, plus the super-admin
     * flag and authority list checked in showActionDialog.
     */
    private Bean bean =Bean.getInstance();
    /**
     * Parsed departments as maps with string values under id, pid, name and description. The load
     * response callback writes it; the refresh message and the long-press listener read it, and it
     * is the only place a node's description comes from.
     */
    private List<Map<String,Object>> rawDepartments =new ArrayList<>();
    /**
     * Main-thread dispatcher for the worker threads; msg.obj carries the text to show for codes 1,
     * 2 and 402, while code 3 carries nothing and reads rawDepartments instead.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler =new Handler(){
        @Override
        public void handleMessage( Message msg)
        {
            if(msg.what==1) //显示加载框
            {
                showProgress((String) msg.obj);
            }
            if(msg.what==2) //关闭加载框并提示
            {
                dismissProgress();
                ToastUtils.showShortToast(DepartmentManager.this, (String) msg.obj);
            }
            if(msg.what==3) //刷新部门树
            {
                dismissProgress();
                if(rawDepartments!=null)
                {
                    nodes.clear();
                    for(int i=0;i<rawDepartments.size();i++)
                    {
                        // Each map becomes a TreeNode keyed by its id, with pid as the parent key
                        // and name as the title; the load step always stores a name, so toString
                        // has a value to call on.
                        nodes.add(new TreeNode(rawDepartments.get(i).get("id"),
                                rawDepartments.get(i).get("pid"), rawDepartments.get(i).get("name").toString()));
                    }


                    // The same 10 is passed here as in the adapter constructor in setupTree. The
                    // adapter exists by now because this handler runs on the main thread and
                    // cannot process a message until onCreate, which calls setupTree, has
                    // returned.
                    adapter.setNodes(nodes,10);
                    LogUtils.logDebug("数据更新成功"+nodes.size());
                }
            }
            if(msg.what==402) //token失效，需要重新登录，则关闭所有Activity然后跳入登录界面
            {
                dismissProgress();
                ToastUtils.showShortToast(DepartmentManager.this, (String) msg.obj);
                // finishAffinity closes this activity and those below it in the task before the
                // login screen starts, so back cannot return to a screen whose token no longer
                // works.
                finishAffinity();
                Intent intent = new Intent(DepartmentManager.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };
    /**
     * Fetches all departments with a GET on the areas endpoint and, on code 200, replaces
     * rawDepartments and posts message 3. Codes 401 and 402 are handled as in the add, edit and
     * delete calls, but an unlisted code shows the server's own errorMsg rather than the generic
     * text.
     */
    private void loadDepartments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Message 1 opens the spinner before the request starts; every outcome below
                    // posts message 2, 3 or 402, and each of those closes it.
                    handler.obtainMessage(1, getResources().getString(R.string.loading)+"").sendToTarget();
                    String url =Bean.ServerURL+"/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    // The token goes in unchanged as the header value.
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.get(url, null, headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                            LogUtils.logDebug("异常："+e.getMessage());
                        }
                        @Override
                        public void onSuccess(String str) {
                            LogUtils.logDebug("返回："+str);
                            try {
                                // The reply must hold code, errorMsg and data; a missing key or a
                                // body that is not JSON throws and falls into the catch below,
                                // which shows the generic error.
                                JSONObject jsonObject=new JSONObject(str);
                                int code=jsonObject.getInt("code");
                                String errorMsg=jsonObject.getString("errorMsg");
                                String data=jsonObject.getString("data");
                                if(code==200)
                                {
                                    // The list is cleared only once the code is 200, so a reload
                                    // rejected by the server leaves the previous entries for the
                                    // long-press lookup.
                                    rawDepartments.clear();
                                    JSONArray arr=new JSONArray(data);
                                    for(int i=0;i<arr.length();i++)
                                    {
                                        JSONObject sub=arr.getJSONObject(i);
                                        String id=sub.getString("id");
                                        // Departments whose parentId is JSON null get pid "0". For
                                        // example {"id":"5","parentId":null,...} is stored as id
                                        // "5", pid "0", while a numeric parentId 3 is stored as
                                        // "3" because getString converts numbers to text.
                                        String pid="0";
                                        if(!sub.isNull("parentId"))
                                        {
                                            pid=sub.getString("parentId");
                                        }
                                        String name=sub.getString("name");
                                        // getString throws when description is absent, so a single
                                        // record without that key sends the whole load into the
                                        // catch branch.
                                        String description=sub.getString("description");
                                        Map<String,Object> map=new HashMap<>();
                                        map.put("id",id);
                                        map.put("pid",pid);
                                        map.put("name",name);
                                        map.put("description",description);
                                        rawDepartments.add(map);
                                    }

                                    // Message 3 is sent only after the whole array has been
                                    // parsed, so the handler builds the tree from the complete
                                    // list.
                                    handler.sendEmptyMessage(3);
                                    LogUtils.logDebug("获取部门成功");
                                }
                                else if(code==401)
                                {
                                    // 401 shows the generic error and asks DeviceHelper to refresh
                                    // the token; the request itself is not repeated, so the user
                                    // has to try the action again.
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                    DeviceHelper.refreshToken(DepartmentManager.this);
                                }
                                else if(code==402)//token失效，需要重新登录
                                {
                                    // 402 goes to the handler case that clears the task and opens
                                    // LoginActivity.
                                    handler.obtainMessage(402, getResources().getString(R.string.tokenNotSecurity)).sendToTarget();
                                }
                                else
                                {
                                    LogUtils.logDebug("获取部门异常 code："+code);
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }


                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex){
                    LogUtils.logInfo("获取部门Exception:"+ex.getMessage());

                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts a new department whose parent is the node the map describes: the map's id becomes
     * parentId. Long-pressing id "5" and entering "Sales" sends name "Sales" with parentId "5". On
     * code 200 it closes the spinner, toasts success and reloads the tree.
     */
    private void addDepartment(Map<String,Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    handler.obtainMessage(1, getResources().getString(R.string.loading)+"").sendToTarget();
                    String url =Bean.ServerURL+"/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json=new JSONObject();
                    json.put("name",map.get("name"));
                    json.put("parentId",map.get("id"));
                    json.put("description",map.get("description"));
                    LogUtils.logDebug("JSONObject:" + json.toString());
                    HttpUtils.postJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                            LogUtils.logDebug("异常："+e.getMessage());
                        }
                        @Override
                        public void onSuccess(String str) {
                            LogUtils.logDebug("返回："+str);
                            try {
                                JSONObject jsonObject=new JSONObject(str);
                                int code=jsonObject.getInt("code");
                                String errorMsg=jsonObject.getString("errorMsg");
                                String data=jsonObject.getString("data");
                                if(code==200)
                                {
                                    // The spinner is closed here directly; loadDepartments then
                                    // posts message 1 again, so a new spinner shows until the
                                    // refreshed list arrives.
                                    dismissProgress();
                                    ToastUtils.showShortToast(DepartmentManager.this,"添加成功");
                                    loadDepartments();

                                    LogUtils.logDebug("添加部门成功");
                                }
                                else if(code==401)
                                {
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                    DeviceHelper.refreshToken(DepartmentManager.this);
                                }
                                else if(code==402)//token失效，需要重新登录
                                {
                                    handler.obtainMessage(402, getResources().getString(R.string.tokenNotSecurity)).sendToTarget();
                                }
                                else
                                {
                                    LogUtils.logDebug("添加部门异常 code："+code);
                                    // Any other code shows the generic text here, not the server's
                                    // errorMsg.
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("添加部门返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex){
                    LogUtils.logInfo("添加部门Exception:"+ex.getMessage());

                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Cancels the spinner only when it is showing, and only then clears the field; a dialog that
     * exists but is not showing stays referenced. With no dialog stored, nothing happens.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }
    /**
     * Sends DELETE with the id as the last path segment, so id "7" targets /api/v1/areas/7.
     * Besides the shared 200, 401 and 402 handling, two server codes get their own messages.
     */
    private void deleteDepartment(String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    handler.obtainMessage(1, getResources().getString(R.string.loading)+"").sendToTarget();
                    String url =Bean.ServerURL+"/api/v1/areas/"+id;
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    HttpUtils.delete(url, null ,headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                            LogUtils.logDebug("异常："+e.getMessage());
                        }
                        @Override
                        public void onSuccess(String str) {
                            LogUtils.logDebug("返回："+str);
                            try {
                                JSONObject jsonObject=new JSONObject(str);
                                int code=jsonObject.getInt("code");
                                String errorMsg=jsonObject.getString("errorMsg");
                                String data=jsonObject.getString("data");
                                if(code==200)
                                {
                                    dismissProgress();
                                    ToastUtils.showShortToast(DepartmentManager.this,"删除成功");
                                    loadDepartments();

                                    LogUtils.logDebug("删除部门成功");
                                }
                                else if(code==110001)
                                {
                                    LogUtils.logDebug("删除部门异常 code："+code);
                                    handler.obtainMessage(2, "该部门下有子部门，不能删除").sendToTarget();
                                }
                                else if(code==110005)
                                {
                                    LogUtils.logDebug("删除部门异常 code："+code);
                                    handler.obtainMessage(2, "不能删除顶级部门").sendToTarget();
                                }
                                else if(code==401)
                                {
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                    DeviceHelper.refreshToken(DepartmentManager.this);
                                }
                                else if(code==402)//token失效，需要重新登录
                                {
                                    handler.obtainMessage(402, getResources().getString(R.string.tokenNotSecurity)).sendToTarget();
                                }
                                else
                                {
                                    LogUtils.logDebug("删除部门异常 code："+code);
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("删除部门返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex){
                    LogUtils.logInfo("删除部门Exception:"+ex.getMessage());

                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * The back label closes the screen with a zoom animation; tapping the description switches it
     * between one and five visible lines.
     */
    private void bindListeners(){
        // 关闭
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DepartmentManager.this.finish();
                // overridePendingTransition follows finish so the zoom animations apply to this
                // exit.
                DepartmentManager.this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
            }
        });

        // 显示或折叠 description
        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                descriptionExpanded = !descriptionExpanded;
                if(descriptionExpanded)
                    descriptionView.setMaxLines(5);
                else
                    descriptionView.setMaxLines(1);
            }
        });
    }
    /**
     * Must run after setContentView in onCreate, as these IDs are looked up in that layout.
     */
    private void  findViews(){

        backButton = (TextView) findViewById(R.id.tv_back);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        departmentList = (ListView) findViewById(R.id.lv_department);
    }

    /**
     * Sends a PUT with the edited name and description plus the node's id and its pid as parentId,
     * so a rename keeps the department under the same parent. For id "7", pid "5" renamed to "HR"
     * the body is {"name":"HR","id":"7","parentId":"5",...}. Unlike delete, the id goes in the
     * body and the URL is the collection path.
     */
    private void updateDepartment(Map<String,Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    handler.obtainMessage(1, getResources().getString(R.string.loading)+"").sendToTarget();
                    String url =Bean.ServerURL+"/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", bean.getToken());
                    JSONObject json=new JSONObject();
                    json.put("name",map.get("name"));
                    json.put("id",map.get("id"));
                    json.put("parentId",map.get("pid"));
                    json.put("description",map.get("description"));
                    LogUtils.logDebug("JSONObject:" + json.toString());
                    HttpUtils.putJson(url, json.toString(), headers, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                            LogUtils.logDebug("异常："+e.getMessage());
                        }
                        @Override
                        public void onSuccess(String str) {
                            LogUtils.logDebug("返回："+str);
                            try {
                                JSONObject jsonObject=new JSONObject(str);
                                int code=jsonObject.getInt("code");
                                String errorMsg=jsonObject.getString("errorMsg");
                                String data=jsonObject.getString("data");
                                if(code==200)
                                {
                                    dismissProgress();
                                    ToastUtils.showShortToast(DepartmentManager.this,"修改成功");
                                    loadDepartments();

                                    LogUtils.logDebug("修改部门成功");
                                }
                                else if(code==401)
                                {
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                    DeviceHelper.refreshToken(DepartmentManager.this);
                                }
                                else if(code==402)//token失效，需要重新登录
                                {
                                    handler.obtainMessage(402, getResources().getString(R.string.tokenNotSecurity)).sendToTarget();
                                }
                                else
                                {
                                    LogUtils.logDebug("修改部门异常 code："+code);
                                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("修改部门返回异常："+e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                }
                catch (Exception ex){
                    LogUtils.logInfo("修改部门Exception:"+ex.getMessage());

                    handler.obtainMessage(2, getResources().getString(R.string.unknownError)).sendToTarget();
                    ex.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Builds the adapter over the shared nodes list. On a long press it gathers the node's key,
     * parent key and title into a map, adds the description from rawDepartments and opens the
     * action dialog.
     */
    private void setupTree() {
        adapter = new CheckableTreeAdapter(departmentList, this, nodes, 10, true, true);
        departmentList.setAdapter(adapter);
        adapter.setOnTreeNodeLongClickListener(new OnTreeNodeLongClickListener() {
            @Override
            public void onNodeLongClick(TreeNode node, int position) {
                LogUtils.logInfo("node:"+node.isRoot()+" position:"+position);
                Map<String,Object> map=new HashMap<>();
                map.put("id",node.getKey());
                map.put("pid",node.getParentKey());
                map.put("name",node.getTitle());
                // Linear scan by id; a later match overwrites an earlier one, and if none matches
                // the map has no description key.
                for(Map<String,Object> raw:rawDepartments)
                {
                    if(raw.get("id").equals(node.getKey()))
                        map.put("description",raw.get("description"));
                }

                showActionDialog(map,position);
            }
        });

    }

    /**
     * Confirm proceeds only with a non-empty name. It writes name and description into the same
     * map that holds the selected node's id, and addDepartment then uses that id as the new
     * parent.
     */
    private void showAddDialog(String title, Map<String,Object> map) {
        Dialog dialog = new Dialog(DepartmentManager.this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_add_department);
        TextView titleView =(TextView)dialog.findViewById(R.id.et_title);
        final EditText nameInput=(EditText)dialog.findViewById(R.id.et_name);
        final EditText descriptionInput=(EditText)dialog.findViewById(R.id.et_description);
        Button confirm=(Button)dialog.findViewById(R.id.btn_yes);
        Button cancel=(Button)dialog.findViewById(R.id.btn_cancel);
        titleView.setText(title);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nameInput.length()>0)
                {
                    map.put("name",nameInput.getText().toString());
                    map.put("description",descriptionInput.getText().toString());
                    // The dialog is dismissed right after the request thread starts, leaving the
                    // spinner from message 1 as the only progress shown.
                    addDepartment(map);
                    dialog.dismiss();
                }
                else {
                    ToastUtils.showShortToast(DepartmentManager.this,"名称不能为空");
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Only the buttons close this dialog; taps outside are ignored so typed input is not lost.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Confirmation dialog: confirm deletes by the map's id and closes, cancel only closes.
     */
    private void showDeleteDialog(String title, Map<String,Object> map) {
        Dialog dialog = new Dialog(DepartmentManager.this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_delete_department);
        TextView titleView =(TextView)dialog.findViewById(R.id.tv_title);
        Button confirm=(Button)dialog.findViewById(R.id.btn_yes);
        Button cancel=(Button)dialog.findViewById(R.id.btn_cancel);
        titleView.setText(title);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDepartment(map.get("id").toString());
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * Offers add, edit and delete for the long-pressed department. Each button is hidden unless
     * the user is super admin or the authority list contains the code checked for it, and row
     * position 0 never offers delete, whatever the authority.
     */
    private void showActionDialog(Map<String,Object> map,int position) {
        Dialog dialog = new Dialog(DepartmentManager.this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_department_actions);
        TextView titleView =(TextView)dialog.findViewById(R.id.et_title);
        final Button add=(Button)dialog.findViewById(R.id.btn_add);
        final Button edit=(Button)dialog.findViewById(R.id.btn_edit);
        final Button delete=(Button)dialog.findViewById(R.id.btn_delete);
        titleView.setText("所选部门："+map.get("name"));
        // The three codes are compared as strings against getListAuthority, so the list must hold
        // them exactly as written.
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("131000")) {
            add.setVisibility(View.GONE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("132000")) {
            edit.setVisibility(View.GONE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("133000")) {
            delete.setVisibility(View.GONE);
        }
        if(position==0)
            delete.setVisibility(View.GONE);//隐藏删除按钮

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add and edit dialogs receive this same map object and change its name and
                // description in place.
                showAddDialog("添加部门",map);
                dialog.dismiss();
            }
        });
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDialog("修改部门",map);
                dialog.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog("您确定要删除“"+map.get("name")+"”吗？",map);
                dialog.dismiss();
            }
        });
        // Unlike the input dialogs, this menu closes on an outside tap.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * This reuses the add layout, prefilled with the current name and description.
     */
    private void showEditDialog(String title, Map<String,Object> map) {
        // Confirm requires a non-empty name, then updateDepartment sends the edited values with
        // the unchanged id and pid.
        Dialog dialog = new Dialog(DepartmentManager.this, R.style.dialog);
        dialog.setContentView(R.layout.dialog_add_department);
        TextView titleView =(TextView)dialog.findViewById(R.id.et_title);
        final EditText nameInput=(EditText)dialog.findViewById(R.id.et_name);
        final EditText descriptionInput=(EditText)dialog.findViewById(R.id.et_description);
        Button confirm=(Button)dialog.findViewById(R.id.btn_yes);
        Button cancel=(Button)dialog.findViewById(R.id.btn_cancel);
        titleView.setText(title);
        nameInput.setText(map.get("name").toString());
        // The cast lets a missing description pass through as null instead of calling toString on
        // it, which would throw.
        descriptionInput.setText((String) map.get("description"));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(nameInput.length()>0)
                {
                    map.put("name",nameInput.getText().toString());
                    map.put("description",descriptionInput.getText().toString());
                    updateDepartment(map);
                    dialog.dismiss();
                }
                else {
                    ToastUtils.showShortToast(DepartmentManager.this,"名称不能为空");
                }

            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showProgress(String msg)
    {
        // Each call dismisses a dialog still showing, then stores a new one in the field that
        // dismissProgress reads.
        dismissProgress();
        progressDialog =new ProgressDialog(DepartmentManager.this);
        progressDialog.setMessage(msg);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // An outside tap does not close the spinner.
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false consumes no keys, so every key, back included, gets the dialog's default
        // handling.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * Views are found before listeners bind to them. loadDepartments starts its thread before
     * setupTree creates the adapter, and the refresh message that needs the adapter can only run
     * after this method returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department_manager);
        DeviceHelper.setStatusBarTransparent(this);
        findViews();
        bindListeners();
        loadDepartments();
        setupTree();
    }
    /**
     * Queued messages are dropped first so a pending refresh, toast or login redirect does not run
     * on the destroyed screen; any spinner still showing is then closed.
     */
    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();

    }
    @Override
    protected void onResume ()
    {
        super.onResume();

    }
    @Override
    protected void onPause ()
    {
        super.onPause();

    }
}
