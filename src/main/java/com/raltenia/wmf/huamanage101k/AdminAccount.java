/*
 * Shows a paged list of user accounts fetched from the server and lets the operator add, edit,
 * delete and reset the password of a user. Each network action runs on a new thread through
 * HttpUtils and reports back by posting a message to the handler. Message 1 shows progress, 2
 * hides it and toasts, 3 appends a page of rows, and 402 sends the user to login. userList is
 * shared with the adapter, currentPage and totalPages drive paging, and loadGeneration makes the
 * handler drop pages from an older load. onResume clears the list and reloads page 1 each time the
 * screen comes to the front.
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

import com.raltenia.wmf.adapter.UserAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CryptoUtils;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAccount extends BaseActivity {
    private ListView listView;
    private UserAdapter adapter;
    /**
     * Backing list passed by reference to the adapter in setListeners, so every change here must
     * be followed by notifyDataSetChanged. Each row is a map with keys id, phone, name,
     * departmentId, department, authorityId, authority and state.
     */
    private List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
    private TextView backButton;
    private TextView add;
    private TextView descriptionView;
    /**
     * Toggled by tapping the description; true means up to five lines are shown.
     */
    private boolean expanded;
    /**
     * Null when no progress dialog is open; dismissProgress resets it to null after cancelling.
     */
    private ProgressDialog progressDialog;
    private RefreshLayout refreshLayout;
    /**
     * Shared singleton that supplies the auth token and the permission checks used in initViews.
     */
    private Bean bean = Bean.getInstance();

    /**
     * Only advances when a page is actually appended by message 3, so load-more always asks for
     * the page after the last one received.
     */
    private int currentPage = 1;  //当前页码
    /**
     * Overwritten from the totalPage field of each successful list response.
     */
    private int totalPages = 1;   //总页码
    // Bumped by every page-1 load; rows of an older one are dropped.
    private int loadGeneration;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            // Shared failure path: hides progress, toasts obj, and ends both refresh and load-more
            // as unsuccessful so neither spinner stays open. Reset-password success text also
            // arrives here.
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(AdminAccount.this,(String)msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // arg1 is the generation captured when the request started and arg2 the page
                // number. Example: page 2 is in flight with generation 1 when the user pulls to
                // refresh; loadGeneration becomes 2, so the late page-2 reply carries 1 and its
                // rows are skipped.
                if (msg.arg1 == loadGeneration) {
                    userList.addAll((List<Map<String, Object>>) msg.obj);
                    currentPage = msg.arg2;
                }
                // Runs even when the rows were dropped, so the spinners still finish and the list
                // redraws after a clear.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            // Restarts from page 1; the list is cleared before loading because message 3 only
            // appends.
            if(msg.what == 4) {
                currentPage = 1;
                userList.clear();
                loadUsers("1","10");
            }
            // Session is no longer valid: finishAffinity closes this activity and the ones below
            // it with the same affinity in the task, then the login screen is opened.
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(AdminAccount.this, (String) msg.obj);
                finishAffinity();
                Intent intent = new Intent(AdminAccount.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    //分页获取用户列表
    private void loadUsers(String pageNum,String pageSize) {
        // Only the exact string "1" starts a new generation; later pages reuse the current one so
        // they are accepted.
        if ("1".equals(pageNum)) loadGeneration++;
        // Captured in a final local so the callback reports the generation that was current when
        // this request began.
        final int gen = loadGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading))
                            .sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/users";

                    Map<String, Object> params = new HashMap<>();
                    params.put("pageNum", pageNum);
                    params.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> header = new HashMap<>();
                    // The stored token goes into the Authorization header as is, with no scheme
                    // prefix added here.
                    header.put("Authorization", bean.getToken());
                    HttpUtils.get(url, params, header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" +
                                    e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                    .sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // getInt and getString throw if a key is missing, which lands in
                                // the catch below and shows the generic error toast.
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String dataString = jsonObject.getString("data");

                                if (code == 200) {
                                    JSONObject data = new JSONObject(dataString);
                                    // Written directly from the callback instead of through the
                                    // handler; load-more reads it to decide whether another page
                                    // exists.
                                    totalPages = data.getInt("totalPage");
                                    String rows = data.getString("rows");
                                    JSONArray jsonArray = new JSONArray(rows);
                                    List<Map<String, Object>> pageRows = new ArrayList<>();

                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject obj = jsonArray.getJSONObject(i);
                                        String userId = obj.getString("id");
                                        String username = obj.getString("username");
                                        String name = obj.getString("nickname");
                                        String department = obj.getString("areaId");                //departmentId
                                        String department_name = obj.getString("areaName");
                                        String createTime = obj.getString("createTime");
                                        String roleDtos = obj.getString("roleDtos");
                                        List<Map<String, Object>> listAuthority = new ArrayList<>();
                                        JSONArray array = new JSONArray(roleDtos);
                                        // Role names are prepended, so roles A, B, C build
                                        // "C,B,A," and the trailing comma is trimmed at the put
                                        // below, giving "C,B,A".
                                        String s = "";
                                        for(int j = 0; j<array.length(); j++) {
                                            JSONObject object = array.getJSONObject(j);
                                            long id = object.getLong("id");
                                            String name1 = object.getString("name");
                                            String authority_name = name1;                         //authority
                                            s = authority_name + ","+s;
                                            Map<String, Object> map1 = new HashMap<>();
                                            // Only the role id is kept in authorityId; the names
                                            // live only in the joined authority string.
                                            map1.put("id", id);
                                            listAuthority.add(map1);
                                        }

                                        Map<String, Object> map = new HashMap<>();
                                        map.put("id", userId);
                                        map.put("phone", username);
                                        map.put("name", name);
                                        map.put("departmentId", department);
                                        map.put("department", department_name);
                                        map.put("authorityId", listAuthority);
                                        // With no roles s stays empty, so authority is set to an
                                        // empty string instead of calling substring on it.
                                        if(s.length()>0) { map.put("authority", s.substring(0,s.length()-1)); } else { map.put("authority", ""); }
                                        // Every row gets the same fixed state text; nothing in the
                                        // response sets it.
                                        map.put("state", "离线");
                                        // Rows are appended, not replaced, by message 3. Every
                                        // caller that starts again from page 1 must clear userList
                                        // first, or the old rows stay.
                                        pageRows.add(map);
                                    }
                                    // pageNum was sent as a string, so it is parsed back to an int
                                    // to become currentPage once the rows are accepted.
                                    handler.obtainMessage(3, gen, Integer.parseInt(pageNum), pageRows).sendToTarget();
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccount.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("获取管理员异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login))
                                            .sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取管理员异常 code：" + code);
                                    handler.obtainMessage(2, errorMsg).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取管理员返回异常：" +
                                        e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取管理员Exception:" + e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.inner_error))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Does nothing when there is no dialog. A dialog that exists but is not showing is neither
     * cancelled nor cleared.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    //删除用户
    private void deleteUser(String userId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading))
                            .sendToTarget();
                    // The user id is appended to the path; no request body or query parameters are
                    // sent.
                    String url = Bean.ServerURL + "/api/v1/users/" + userId;
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    HttpUtils.delete(url, null, header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" +
                                    e.getMessage());
                            // Failures here use code 2, which hides the progress and toasts obj.
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                    .sendToTarget();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String dataString = jsonObject.getString("data");
                                // On success the progress and toast are handled in place, then the
                                // list is cleared and page 1 reloaded, which also starts a new
                                // generation so pages still in flight are discarded.
                                if (code == 200) {
                                    dismissProgress();
                                    ToastUtils.showShortToast(AdminAccount.this, "删除成功");
                                    currentPage = 1;
                                    userList.clear();
                                    adapter.notifyDataSetChanged();
                                    loadUsers("1","10");
                                    LogUtils.logDebug("删除管理员成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccount.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("删除管理员异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login))
                                            .sendToTarget();
                                } else {
                                    LogUtils.logDebug("删除管理员异常 code：" + code);
                                    // Unlike loadUsers, other codes show the generic error string
                                    // instead of the server's errorMsg.
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("删除管理员返回异常：" +
                                        e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除管理员Exception:" + e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.inner_error))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Must run after initViews because it attaches listeners to the views found there. It also
     * creates the adapter, which onResume relies on.
     */
    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Applied right after finish so the closing transition uses these animations.
                overridePendingTransition(R.anim.rightintopen, R.anim.leftout);
            }
        });

        descriptionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                if (expanded) {
                    descriptionView.setMaxLines(5);
                } else {
                    descriptionView.setMaxLines(1);
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type "add" tells AdminAccountAdd to create a new user; the list picks up the
                // result through the reload in onResume.
                Intent intent = new Intent(AdminAccount.this, AdminAccountAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(0x7f010014, 0x7f010017);
            }
        });

        // The adapter holds the same list object, so the clear-and-reload steps elsewhere show up
        // without setting a new adapter.
        adapter = new UserAdapter(AdminAccount.this, userList);
        listView.setAdapter(adapter);
        // Row taps do nothing; actions come from the adapter's edit, delete and authority
        // callbacks.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
            }
        });

        adapter.setEditListener(new UserAdapter.OnEditListener() {
            @Override
            public void onEdit(int position) {
                Intent intent = new Intent(AdminAccount.this, AdminAccountAdd.class);
                intent.putExtra("type", "modify");
                // The row map is passed whole with type "modify"; the row maps and their nested
                // role list are HashMap and ArrayList objects, which can be serialized.
                intent.putExtra("map", (Serializable)userList.get(position));
                startActivity(intent);
                overridePendingTransition(0x7f010014, 0x7f010017);
            }
        });
        adapter.setDeleteListener(new UserAdapter.OnDeleteListener(){
            @Override
            public void onDelete(int position){
                showDeleteDialog(position,"您确定要删除该用户吗？");
            }
        });
        // The authority callback opens the reset-password dialog for that row.
        adapter.setAuthorityListener(new UserAdapter.OnAuthorityListener(){
            @Override
            public void onAuthority(int position){
                showResetPasswordDialog(position);
            }
        });

        refreshLayout.setEnableAutoLoadMore(true);
        //设置经典样式的 Header
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        //设置经典样式的 Footer
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        // Clearing before the load matters because message 3 appends; without it the old rows
        // would stay above the new page 1.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.logDebug("下拉刷新成功");
                currentPage = 1;
                userList.clear();
                adapter.notifyDataSetChanged();
                loadUsers(currentPage+"","10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // With totalPages = 3, load-more fetches pages 2 and 3 and then shows the end
                // toast. currentPage is increased once the requested page has loaded.
                if(currentPage < totalPages) {
                    loadUsers((currentPage + 1)+"","10");
                } else {
                    // At the last page, load-more is ended as successful with no request, and the
                    // end-of-list toast is shown.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showShortToast(AdminAccount.this, R.string.loading_end);
                }
            }
        });
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.back);
        add = (TextView) findViewById(R.id.add);
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        listView = (ListView) findViewById(R.id.listView);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);


        // Add stays visible for a super admin or when the authority list contains "111000".
        // INVISIBLE hides it but keeps its layout space.
        if (!bean.isSuperAdmin() && !bean.getListAuthority().contains("111000")) {
            add.setVisibility(View.INVISIBLE);
        }
    }

    //重置密码
    private void resetPassword(String userId, String newPwd, String rePwd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading))
                            .sendToTarget();
                    // The user id is appended to the path, and the password change is sent as a
                    // JSON body with PUT.
                    String url = Bean.ServerURL + "/api/v1/users/" + userId + "/pwd";
                    Map<String, String> header = new HashMap<>();
                    header.put("Authorization", bean.getToken());
                    JSONObject params = new JSONObject();
                    // Both fields are passed through CryptoUtils.encode before sending; the raw
                    // text does not go into the body.
                    params.put("newPwd", CryptoUtils.encode(newPwd));
                    params.put("rePwd", CryptoUtils.encode(rePwd));

                    HttpUtils.putJson(url, params.toString(), header, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                    .sendToTarget();
                            LogUtils.logDebug("异常：" +
                                    e.getMessage());
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String dataString = jsonObject.getString("data");
                                if (code == 200) {
                                    // Success reuses message 2 just to hide progress and toast the
                                    // text; the list is not reloaded.
                                    handler.obtainMessage(2, "重置密码成功")
                                            .sendToTarget();
                                    LogUtils.logDebug("重置密码成功");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(AdminAccount.this);
                                } else if (code == 402) {
                                    LogUtils.logDebug("重置密码异常 code：" + code);
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login))
                                            .sendToTarget();
                                } else {
                                    LogUtils.logDebug("重置密码异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("重置密码返回异常：" +
                                        e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error))
                                        .sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("重置密码Exception:" + e.getMessage());
                    handler.obtainMessage(2,getResources().getString(R.string.inner_error))
                            .sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * position is captured when the dialog opens, and the user id is read from userList when OK is
     * tapped, not before.
     */
    private void showDeleteDialog(final int position,String msg) {
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_delete_confirm);
        TextView textView = dialog.findViewById(R.id.textView);
        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);
        textView.setText(msg);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request starts on its own thread, so the dialog closes at once without
                // waiting for the server.
                deleteUser(userList.get(position).get("id").toString());
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Touching outside does not close the dialog; only the two buttons do.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void showResetPasswordDialog(final int position) {
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_reset_password);
        EditText rePwdEdit = dialog.findViewById(R.id.rePwdEdit);
        EditText newPwdEdit = dialog.findViewById(R.id.newpwdEdit);
        Button okButton = dialog.findViewById(R.id.okButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields must be non-empty before comparing; an empty field shows the
                // password-limit toast and keeps the dialog open.
                if(newPwdEdit.length()>0 && rePwdEdit.length()>0) {
                    // Example: "abc" and "abd" differ, so the mismatch toast shows and the dialog
                    // stays open; only equal texts send the request and close it.
                    if(newPwdEdit.getText().toString().equals(rePwdEdit.getText().toString())) {
                        resetPassword(userList.get(position).get("id").toString(), newPwdEdit.getText().toString(),rePwdEdit.getText().toString());
                        dialog.dismiss();
                    } else {
                        ToastUtils.showShortToast(getApplicationContext(), R.string.status_different_pwd);
                    }
                } else {
                    ToastUtils.showShortToast(getApplicationContext(), R.string.new_pwd_limit);
                }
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

    private void showProgress(String message) {
        // Any dialog still showing is dismissed first; the field always points to the latest one.
        dismissProgress();
        progressDialog = new ProgressDialog(AdminAccount.this);
        progressDialog.setMessage(message);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        // Returning false leaves every key event, including back, to the dialog's default
        // handling, so back can still cancel it.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);
        DeviceHelper.setStatusBarTransparent(this);

        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        // Removing pending messages first stops any queued handler branch from touching views
        // after destroy, and dismissing the dialog keeps no window attached to the finished
        // activity.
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
        currentPage = 1;
        userList.clear();
        adapter.notifyDataSetChanged();
        loadUsers("1","10");
        super.onResume();
    }
}
