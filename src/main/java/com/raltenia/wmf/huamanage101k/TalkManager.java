/*
 * Shows a paged list of talk groups fetched from the server and lets the user add, rename and
 * delete groups or open one in a detail screen. Each server call runs on a new worker thread
 * through HttpUtils, sending the token from the Bean singleton as the Authorization header, and
 * reports back by posting coded messages to the handler. The handler owns the UI side: it shows or
 * clears the spinner, fills the groups list that the adapter displays, and finishes the refresh
 * layout's gestures. A successful add, rename or delete resets currentPage to 1 and reloads page
 * 1, ten rows per page, and onResume does the same each time the screen returns. A server code of
 * 401 shows an error and asks DeviceHelper to refresh the token, while 402 closes the task's
 * activities and opens the login screen.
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
import com.raltenia.wmf.adapter.NumberListAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.JsonResult;
import com.raltenia.wmf.bean.PageBean;
import com.raltenia.wmf.bean.TalkGroupDto;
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

public class TalkManager extends BaseActivity {

    /**
     * descriptionView collapses to one line or expands to five lines each time it is tapped,
     * following the expanded flag.
     */
    private TextView backButton, addButton, descriptionView;
    private ListView listView;
    private NumberListAdapter adapter;
    /**
     * Starts false, so the first tap on descriptionView expands it to five lines.
     */
    private boolean expanded;
    private RefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    /**
     * Rows shown by the list, each a map with keys id, name and number. The adapter holds this
     * same list instance, so it is changed in place and never reassigned; after any change
     * notifyDataSetChanged must be called.
     */
    private List<Map<String, Object>> groups = new ArrayList<>();
    /**
     * Shared session holder that supplies the token sent with every request.
     */
    private Bean bean = Bean.getInstance();
    /**
     * currentPage is the last page placed in groups and totalPages comes from the last successful
     * list response. Both start at 1, so a load-more before any reply reports that there is no
     * more data. With currentPage 2 and totalPages 3, load-more asks for page 3.
     */
    private long currentPage = 1, totalPages = 1;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 1 shows the spinner with obj as its text, 2 reports a failure with
            // obj as the toast text, 3 carries a page of rows for groups, and 402 ends the
            // session. obj must be a String for 1, 2 and 402.
            if (msg.what == 1) {
                showProgress((String) msg.obj);
            }
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(TalkManager.this, (String) msg.obj);
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            if (msg.what == 3) {
                dismissProgress();
                // arg1 holds the page number parsed from the request. Page 1 replaces the list and
                // any later page is appended.
                if (msg.arg1 == 1) {
                    groups.clear();
                }
                groups.addAll((List<Map<String, Object>>) msg.obj);
                // currentPage takes the number of the page that arrived instead of being
                // incremented, so a repeated page reply leaves it unchanged.
                currentPage = msg.arg1;
                adapter.notifyDataSetChanged();
                // A page can answer either a pull-down refresh or a pull-up load, so both gestures
                // are finished with success.
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(TalkManager.this, (String) msg.obj);
                // finishAffinity closes this activity and the ones below it in the task before the
                // login screen opens, so back cannot return to a logged-out screen.
                finishAffinity();
                Intent intent = new Intent(TalkManager.this, LoginActivity.class);
                startActivity(intent);
            }
        }

    };

    /***
     * 获取列表
     */
    private void loadGroups(String pageNum, String pageSize) {
        // The handler appends the page to groups, and page 1 replaces it. Callers reloading from
        // the start set currentPage to 1 first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The spinner request is queued before the call is made, so it is shown while
                    // the request is in flight.
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/talkGroup/list";
                    Map<String, Object> map = new HashMap<String, Object>();
                    // Page number and size are sent as the strings the caller passed.
                    map.put("pageNum", pageNum);
                    map.put("pageSize", pageSize);
                    LogUtils.logInfo("当前页码：" + pageNum);
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Authorization", bean.getToken());
                    HttpUtils.get(url, map, header, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            ObjectMapper mapper = new ObjectMapper();
                            // Ignoring unknown properties lets the response carry fields that
                            // JsonResult, PageBean or TalkGroupDto do not declare without failing
                            // the parse.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            JsonResult<PageBean<TalkGroupDto>> jr = null;
                            try {
                                jr = mapper.readValue(response, new TypeReference<JsonResult<PageBean<TalkGroupDto>>>() {
                                });
                                if (jr.getCode() == 200) {
                                    // totalPages is written before the page message is posted, so
                                    // the next load-more check already sees the new count.
                                    totalPages = jr.getData().getTotalPage();
                                    List<Map<String, Object>> rows = new ArrayList<>();
                                    // Each TalkGroupDto is flattened into a map. Its device count
                                    // is stored under "number", which the adapter and the detail
                                    // screen read along with id and name.
                                    for (int i = 0; i < jr.getData().getRows().size(); i++) {
                                        Map<String, Object> map = new HashMap<String, Object>();
                                        map.put("id", jr.getData().getRows().get(i).getId());
                                        map.put("name", jr.getData().getRows().get(i).getName());
                                        map.put("number", jr.getData().getRows().get(i).getDeviceCount());
                                        rows.add(map);
                                    }
                                    // pageNum must parse as an integer. For "2" the handler gets
                                    // arg1 2, appends the rows and sets currentPage to 2. A
                                    // non-numeric value throws, and the catch below reports
                                    // inner_error.
                                    handler.obtainMessage(3, Integer.parseInt(pageNum), 0, rows).sendToTarget();

                                } else if (jr.getCode() == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    // The list is not requested again after the token refresh, so
                                    // the user has to refresh by hand.
                                    DeviceHelper.refreshToken(TalkManager.this);
                                } else if (jr.getCode() == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取对讲组异常 code：" + jr.getCode());
                                    // Any other code shows the server's own errorMsg text as the
                                    // toast.
                                    handler.obtainMessage(2, jr.getErrorMsg()).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("获取对讲组返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }

                    });

                } catch (Exception e) {
                    LogUtils.logInfo("获取对讲组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /***
     * 添加对讲组
     */
    private void addGroup(Map<String, Object> map) {
        // Only the name is sent for a new group; the "0" id put in the dialog's template map is
        // not used here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/talkGroup/add";
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Authorization", bean.getToken());
                    Map<String, Object> bo = new HashMap<String, Object>();
                    // The map must hold a non-null name, or toString throws and the outer catch
                    // reports inner_error.
                    bo.put("name", map.get("name").toString());
                    HttpUtils.post(url, bo, header, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // The reply must carry code, errorMsg and data. If any of them is
                                // missing, getInt or getString throws and the catch shows
                                // inner_error, even for a success.
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    LogUtils.logDebug("添加闹铃组成功");
                                    // The current spinner is cleared first, and the reload below
                                    // opens its own spinner through the handler.
                                    dismissProgress();
                                    // currentPage is reset so that, once page 1 is back, load-more
                                    // asks for page 2 again.
                                    currentPage = 1;
                                    ToastUtils.showShortToast(TalkManager.this, "添加成功");
                                    loadGroups("1", "10");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TalkManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("添加对讲组异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("添加对讲组返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("添加对讲组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * 关闭进度条
     */
    private void dismissProgress() {
        // The field is nulled after cancel, so a second call finds nothing to dismiss and returns.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }

    }

    /***
     * 删除对讲组
     */
    private void deleteGroup(String id) {
        // Sends only the group id. On success the list is reloaded from page 1 in the same way as
        // after an add.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/talkGroup/remove";
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Authorization", bean.getToken());
                    Map<String, Object> bo = new HashMap<String, Object>();
                    // The id is the string taken from the row map by the delete listener.
                    bo.put("id", id);
                    HttpUtils.post(url, bo, header, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    dismissProgress();
                                    currentPage = 1;
                                    ToastUtils.showShortToast(TalkManager.this, "删除成功");
                                    loadGroups("1", "10");

                                    LogUtils.logDebug("删除对讲组成功");

                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TalkManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {

                                    LogUtils.logDebug("删除对讲组异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("删除对讲组返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("删除闹铃组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Creates the adapter, so it must run before onResume, which calls
     * adapter.notifyDataSetChanged.
     */
    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130771987, 2130771992);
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
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Template for a new group: id "0" and an empty name. The "添加对讲组" title makes the
                // dialog call addGroup.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("id", "0");
                map.put("name", "");
                showEditDialog("添加对讲组", map);
            }
        });
        adapter = new NumberListAdapter(this, groups);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        adapter.setEditListener(new NumberListAdapter.OnEditListener() {
            @Override
            public void onEdit(int position) {
                // The row map itself is passed, so the edit dialog writes the new name into the
                // displayed row before the server replies.
                showEditDialog("修改对讲组", groups.get(position));
            }
        });
        adapter.setDeleteListener(new NumberListAdapter.OnDeleteListener() {
            @Override
            public void onDelete(int position) {
                // The id is read with toString, so rows need a non-null id.
                showConfirmDialog("您确定要删除该对讲组吗？", groups.get(position).get("id").toString());
            }
        });
        adapter.setDetailListener(new NumberListAdapter.OnDetailListener() {

            @Override
            public void onDetail(int position) {
                Intent intent = new Intent(TalkManager.this, TalkDetailsManager.class);
                // The cast works because loadGroups builds each row as a HashMap, which is
                // Serializable.
                intent.putExtra("map", (Serializable) groups.get(position));
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }

        });
        //刷新
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        ClassicsFooter classicsFooter = new ClassicsFooter(this);
        classicsFooter.setSpinnerStyle(com.scwang.smart.refresh.layout.constant.SpinnerStyle.Scale);
        refreshLayout.setRefreshFooter(classicsFooter);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.logDebug("下拉刷新成功");
                // Pull-down resets to page 1 and shows the list empty until page 1 arrives.
                currentPage = 1;
                groups.clear();
                adapter.notifyDataSetChanged();
                loadGroups(currentPage + "", "10");
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // With currentPage 1 and totalPages 3 this requests "2". At currentPage 3 the else
                // branch runs instead.
                if (currentPage < totalPages) {
                    loadGroups((currentPage + 1) + "", "10");
                } else {
                    // At the last page the gesture is closed as successful and a toast says there
                    // is no more data, with no request made.
                    refreshLayout.finishLoadMore(true);
                    ToastUtils.showToast(TalkManager.this, R.string.no_more_data);
                }
            }
        });
    }

    private void initViews() {
        backButton = (TextView) findViewById(R.id.back_button);
        addButton = (TextView) findViewById(R.id.add_button);
        descriptionView = (TextView) findViewById(R.id.textview);
        listView = (ListView) findViewById(R.id.listview);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // The add button is hidden unless the user is a super admin or the authority list holds
        // this code. INVISIBLE still keeps the button's space in the layout.
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("280100")) {
            addButton.setVisibility(View.INVISIBLE);
        }

    }

    /***
     * 修改对讲组
     */
    private void updateGroup(Map<String, Object> map) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/talkGroup/update";
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Authorization", bean.getToken());
                    Map<String, Object> bo = new HashMap<String, Object>();
                    // Both id and name come from the row map the edit dialog changed. The id must
                    // be non-null, or toString throws and inner_error is shown.
                    bo.put("id", map.get("id").toString());
                    bo.put("name", map.get("name").toString());
                    HttpUtils.post(url, bo, header, new StringCallback() {

                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String errorMsg = jsonObject.getString("errorMsg");
                                String data = jsonObject.getString("data");
                                if (code == 200) {
                                    LogUtils.logDebug("修改对讲组成功");
                                    dismissProgress();
                                    currentPage = 1;
                                    ToastUtils.showShortToast(TalkManager.this, "修改成功");
                                    loadGroups("1", "10");
                                } else if (code == 401) {
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(TalkManager.this);
                                } else if (code == 402) {
                                    handler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改对讲组异常 code：" + code);
                                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();

                                }

                            } catch (Exception e) {
                                LogUtils.logDebug("修改对讲组返回异常：" + e.getMessage());
                                handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }

                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("修改对讲组Exception:" + e.getMessage());
                    handler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Asks for confirmation before deleting the group with the given id. An outside touch does not
     * close the dialog, so only the two buttons do.
     */
    private void showConfirmDialog(String info, String id) {
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_device_confirm);
        TextView deleteText = (TextView) dialog.findViewById(R.id.info_text);
        Button confirmButton = (Button) dialog.findViewById(R.id.confirm_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        deleteText.setGravity(Gravity.CENTER);
        deleteText.setText(info);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete request starts on its own thread before the dialog is dismissed, and
                // its result comes back through the handler.
                deleteGroup(id);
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

    /**
     * 显示进度条
     *
     * @param info 提示语
     */
    private void showProgress(String info) {
        // Any dialog still showing is cancelled before a new one replaces the field.
        dismissProgress();
        progressDialog = new ProgressDialog(TalkManager.this);
        progressDialog.setMessage(info);
        // 设置进度条风格，风格为圆形，旋转的
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // 设置点击对话框外部不可取消
        progressDialog.setCanceledOnTouchOutside(false);
        // 监听Key事件被传递给dialog
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Returning false leaves every key, including back, to the dialog's default handling.
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();

    }

    /**
     * The title string chooses the action: only the exact titles "修改对讲组" and "添加对讲组" trigger an
     * update or an add. The map must hold a non-null name, which the add template sets to an empty
     * string.
     */
    private void showEditDialog(String title, Map<String, Object> map) {
        final Dialog dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.dialog_talk_group_edit);
        TextView titleText = (TextView) dialog.findViewById(R.id.title_text);
        EditText editText = (EditText) dialog.findViewById(R.id.info_text);
        Button confirmButton = (Button) dialog.findViewById(R.id.save_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.close_button);
        titleText.setText(title);
        editText.setText(map.get("name").toString());
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only empty input is refused. length counts spaces, so a name made only of spaces
                // is still sent.
                if (editText.length() > 0) {
                    if (title.equals("修改对讲组")) {
                        // The new name is written into the passed map, which for an edit is the
                        // live row in groups.
                        map.put("name", editText.getText().toString());
                        updateGroup(map);
                    } else if (title.equals("添加对讲组")) {
                        map.put("name", editText.getText().toString());
                        addGroup(map);
                    }

                    // The dialog closes once the request has started. A failed request does not
                    // reopen it.
                    dialog.dismiss();
                } else {
                    ToastUtils.showShortToast(TalkManager.this, "输入不能为空");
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views, and initViews must run before
        // bindListeners uses those views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_manager);
        DeviceHelper.setStatusBarTransparent(TalkManager.this);
        initViews();
        bindListeners();

    }

    @Override
    protected void onDestroy() {
        // Drops messages still queued for the handler, so a reply that arrives late does not
        // update this finished screen through messages already posted.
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
        // Every return to this screen, including coming back from the detail screen, clears the
        // rows and reloads page 1. Groups changed elsewhere are shown fresh, and the list stays
        // empty until the reply arrives.
        currentPage = 1;
        groups.clear();
        adapter.notifyDataSetChanged();
        loadGroups("1", "10");
        super.onResume();
    }

}
