/*
 * Shows a paged, filterable list of patrol devices fetched from the server, and lets the user
 * change each device's mode, lines, sound, alarm group, WiFi/GPS and fingerprint settings. Every
 * server call runs on a new thread. Each one reports back only by posting numbered messages to
 * messageHandler, which updates views on the main thread. Opening a row's settings menu stores
 * that row's id in deviceId, and the dialogs and request methods read that field afterwards. The
 * line and department pickers reply through broadcasts to actionReceiver. Each successful change
 * reloads page 1 with the current area and keyword filters.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.ExpandableRecordAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.ClockGroupDto;
import com.raltenia.wmf.bean.DeviceDto;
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

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the list state (devices, pageNum, totalPages, areaId, searchKeyword) and the current
 * selection (deviceId, selectedClockGroupId, beepType) in fields. UI callbacks and the worker
 * threads' response handlers share these fields. The activity implements OnPopupItemListener and
 * is passed as the listener argument when each PopupListWindow is built.
 */
public class DeviceManager extends BaseActivity implements OnPopupItemListener {
    private TextView backView;
    private TextView remarkView;
    private TextView filterView;
    private TextView addView;
    private ListView deviceList;
    private RefreshLayout refreshLayout;
    /**
     * Each row is a map built in loadDevices. It has display keys (name, code, type, department,
     * time, mode, user, voice, clock, fingerprint, battery, remark) and raw keys that the dialogs
     * reuse (id, departmentId, patrolmanId, beep, clockGroupId, fingerprintModel, buttonTypes,
     * isShow). The adapter holds this same list object, so the list is cleared and refilled in
     * place and never reassigned.
     */
    private List<Map<String, Object>> devices = new ArrayList<>(); // list of device data objects shown in the list
    private ExpandableRecordAdapter adapter; // adapter for the device list
    private boolean expanded; // flag indicating if the notice text is expanded
    private Bean userBean = Bean.getInstance(); // singleton bean for user session
    /**
     * Assigned only in showDeviceMenu, from the row whose settings menu was opened. The dialogs,
     * the line broadcast and every single-device request read it later, so it names the last
     * device whose menu was opened.
     */
    private String deviceId; // ID of the selected device
    /**
     * Set from the row's clockGroupId when the alarm option is chosen, and replaced when a popup
     * item is picked. showClockGroupDialog uses it to preselect the matching group name and sends
     * it on submit.
     */
    private String selectedClockGroupId; // ID of the selected clock group
    /**
     * Holds the spinner created by showProgress. dismissProgress clears it after cancelling, so
     * only one spinner is tracked at a time.
     */
    private ProgressDialog progressDialog; // progress dialog for loading data
    /**
     * Filled by loadLines on a worker thread before message 4 is posted, then handed to
     * AuthorityActivity as the selectable lines. Each entry has id, name and a pid fixed to "0".
     */
    private List<Map<String, Object>> lineList = new ArrayList<>(); //list of lines for selection
    /**
     * The last page merged into devices. Message 3 sets it to the page number the response belongs
     * to, and load-more asks for pageNum + 1.
     */
    private long pageNum = 1; // current page number in the device list
    /**
     * Overwritten by every successful loadDevices response. It starts at 1, so until a response
     * arrives, load-more only reports the end of the list.
     */
    private long totalPages = 1; // total number of pages in the device list
    /**
     * Rebuilt by loadDepartments each time the department field of the filter dialog is tapped,
     * and passed whole to DepartmentActivity. The pid is "0" for areas without a parentId.
     */
    private List<Map<String, Object>> departments = new ArrayList<>(); // list of departments for area filter
    /**
     * Set only by the "Department" broadcast. Cleared by pull-to-refresh and by a filter submit
     * whose department field is empty. When it is null, loadDevices sends no areaId parameter.
     */
    private String areaId; // ID of the selected area for filtering
    /**
     * Taken from the filter dialog's input on submit and cleared by pull-to-refresh. loadDevices
     * sends no search parameter when it is null or empty.
     */
    private String searchKeyword; // keyword for filtering devices
    /**
     * Points at the department field of the most recently opened filter dialog, and stays null
     * until the first one opens. The Department broadcast writes the chosen name here.
     */
    private TextView departmentView; // TextView for selecting the department in the filter dialog
    /**
     * Shared by showBeepDialog and showBeepVolumeDialog. Each sets it from the device's current
     * code when that code is FF, 80 or 88, and each popup pick replaces it. Both submit handlers
     * read it.
     */
    private String beepType; // type of beep sound
    // handler for managing background task results and UI updates
    @SuppressLint("HandlerLeak") private Handler messageHandler = new Handler() {
        // The Handler is built with the no-argument constructor while the activity is constructed,
        // so it runs on the main thread and is where worker results reach the views. Every code
        // except 1 dismisses the spinner first. A worker that posted 1 therefore has to finish
        // with some other code, or the spinner stays on screen.
        @Override
        public void handleMessage(Message msg) {
            // 1: show progress dialog with message
            if (msg.what == 1) { showProgress((String) msg.obj); }
            // 2: shows a message and stops the refresh indicators
            if (msg.what == 2) {
                dismissProgress();
                ToastUtils.showShortToast(DeviceManager.this, (String) msg.obj);
                // Both indicators are ended as failed. Settings changes also post this code for
                // their success toast; the page-1 reload they start ends the indicators again
                // through code 3.
                refreshLayout.finishLoadMore(false);
                refreshLayout.finishRefresh(false);
            }
            // 3: updates device list UI with data
            if (msg.what == 3) {
                dismissProgress();
                // arg1 carries the page number of the rows in obj. Page 1 replaces the list, so a
                // refresh or a reload after a change never duplicates rows. A later page, for
                // example arg1 = 2, is appended, and pageNum becomes 2.
                if (msg.arg1 == 1) {
                    devices.clear();
                }
                devices.addAll((List<Map<String, Object>>) msg.obj);
                pageNum = msg.arg1;
                // The adapter wraps this same list, so one notify after the clear and addAll
                // redraws it.
                adapter.notifyDataSetChanged();
                refreshLayout.finishLoadMore(true);
                refreshLayout.finishRefresh(true);
            }
            // 4: opens AuthorityActivity to show lines
            if (msg.what == 4) {
                dismissProgress();
                Intent intent = new Intent(DeviceManager.this, AuthorityActivity.class);
                // lineList was filled by loadLines just before this message was posted. The chosen
                // lines come back through the "AuthorityBean" broadcast, which actionReceiver
                // applies to the device in deviceId.
                intent.putExtra("listAuthority", (Serializable) lineList);
                intent.putExtra("setLine", true);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
            // 5: shows dialog for setting clock group
            if (msg.what == 5) {
                dismissProgress();
                // obj is the id/name list built by loadClockGroups. The three strings are the
                // dialog title, the field label and the hint.
                showClockGroupDialog("设置闹铃","闹铃","请选择闹铃类型", (List<Map<String, Object>>) msg.obj);
            }
            // 6: opens DepartmentActivity to show list of departments for selection
            if (msg.what == 6) {
                dismissProgress();
                Intent intent = new Intent(DeviceManager.this, DepartmentActivity.class);
                intent.putExtra("activity", "DeviceManager");
                // The "activity" extra is checked again in actionReceiver. A "Department"
                // broadcast is applied only when its activity extra equals "DeviceManager".
                intent.putExtra("listDepartment", (Serializable) departments);
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
            // 7: shows dialog for configuring WiFi and GPS settings
            if (msg.what == 7) {
                dismissProgress();
                // obj is the map built by loadWifiGps, and the dialog's casts depend on the value
                // types stored in it.
                showWifiGpsDialog((Map<String, Object>) msg.obj);
            }
            // 402: handles missing authority and redirects to login
            if (msg.what == 402) {
                dismissProgress();
                ToastUtils.showShortToast(DeviceManager.this, (String) msg.obj);
                // finishAffinity closes this activity and the activities below it in the task
                // before the login screen starts, so the back button cannot return to them.
                finishAffinity();
                Intent intent = new Intent(DeviceManager.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    };

    // receiver for handling authority selection and department selection from other activities
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered for exactly the two actions checked below, so action is
            // always one of them.
            String action = intent.getAction();
            if (action.equals("AuthorityBean")) {
                String lines = intent.getStringExtra("value");
                List<Map<String, Object>> listIds = (List<Map<String, Object>>) intent.getSerializableExtra("id");
                LogUtils.logDebug("当前已选："+lines+listIds);
                // deviceId is the device whose menu offered the line option. Each entry in listIds
                // needs an "id" value, which setLines sends as a string.
                setLines(deviceId, listIds);
            }

            if (action.equals("Department") && "DeviceManager".equals(intent.getStringExtra("activity"))) {
                String id = intent.getStringExtra("id");
                String name = intent.getStringExtra("value");
                LogUtils.logDebug("接收部门ID："+id+" 部门："+name);
                // The department picker opens only from the filter dialog's department field, and
                // that dialog sets this view. If the view is still null, the choice is ignored and
                // areaId keeps its value.
                if (departmentView != null) {
                    departmentView.setText(name);
                    // Choosing a department does not reload the list by itself. areaId takes
                    // effect when the filter dialog is submitted.
                    areaId = id;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager);
        DeviceHelper.setStatusBarTransparent(this);
        // findViews must run first, because bindListeners attaches listeners to the views it
        // finds. bindListeners also creates the adapter that onResume notifies.
        findViews();
        bindListeners();
        // Registered here and unregistered in onDestroy, so the receiver stays active while
        // pickers opened from this screen are in front.
        registerActionReceiver();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. unregisterReceiver throws for a receiver that
        // is not registered, so the two calls stay in these matching callbacks.
        unregisterReceiver(actionReceiver);
        // Drops queued worker results so that none of them opens dialogs or activities for a
        // destroyed screen.
        messageHandler.removeCallbacksAndMessages(null);
        // Cancels a spinner that is still showing, so the dialog does not outlive its window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on first start and on every return from the add, modify, line and department
        // screens, so changes made there appear. pageNum and devices are reset together, and
        // the list shows empty until page 1 arrives.
        pageNum = 1;
        devices.clear();
        adapter.notifyDataSetChanged();
        // Passes the current area and keyword, so returning from another screen keeps the filter
        // the user applied. Only pull-to-refresh clears the filter.
        loadDevices("1", "10", areaId, searchKeyword); // load devices data
        super.onResume();
    }

    /**
     * initializes UI components by finding views and setting visibility based on user permissions
     */
    private void findViews() {
        backView = findViewById(R.id.back);
        filterView = findViewById(R.id.filter);
        addView = findViewById(R.id.add);
        remarkView = findViewById(R.id.remark);
        deviceList = findViewById(R.id.device_list_view);
        refreshLayout = findViewById(R.id.refresh_layout);

        // The add button is hidden unless the session user is a super admin or has "241000" in
        // their authority list. INVISIBLE keeps the button's space in the layout.
        if (!Bean.getInstance().isSuperAdmin()
                && !Bean.getInstance().getListAuthority().contains("241000")) {
            addView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * binds listeners to UI components for user interaction
     */
    private void bindListeners() {
        // handles back button click
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(2130771987, 2130771992);
            }
        });

        // handles notice click to toggle max lines
        remarkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the notice text between a one-line and a five-line limit on each tap.
                expanded = !expanded;
                if (expanded) {
                    remarkView.setMaxLines(5);
                } else {
                    remarkView.setMaxLines(1);
                }
            }
        });

        // handles filter click to show filter dialog
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog();
            }
        });

        // handles add click to open DeviceManagerAdd activity
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeviceManager.this, DeviceManagerAdd.class);
                intent.putExtra("type", "add");
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
        });

        // Created before any data arrives, around the same devices list that the handler, onResume
        // and the refresh listener clear and refill.
        adapter = new ExpandableRecordAdapter(DeviceManager.this, devices);
        deviceList.setAdapter(adapter);

        // handles item click to expand/collapse device rows
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every row from loadDevices starts with isShow false, so the unboxing cast always
                // finds a value. The click flips the flag and redraws the adapter.
                if ((boolean)devices.get(position).get("isShow")) {
                    devices.get(position).put("isShow", false);
                } else {
                    devices.get(position).put("isShow", true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // handles mode action to set checkpoint type
        adapter.setModeListener(new ExpandableRecordAdapter.OnModeActionListener() {
            @Override
            public void onAction(int position) {
                // The adapter reports the row position. The dialog reads that row's values only
                // when one of its mode buttons is pressed.
                showCheckpointDialog(position);
            }
        });

        // handles modify action to open DeviceManagerModify activity
        adapter.setModifyListener(new ExpandableRecordAdapter.OnModifyActionListener() {
            @Override
            public void onAction(int position) {
                Intent intent = new Intent(DeviceManager.this, DeviceManagerModify.class);
                intent.putExtra("type", "modify");
                // The row map is passed whole, including its raw ids and the buttonTypes array.
                // Changes saved on that screen appear here when onResume reloads page 1.
                intent.putExtra("map", (Serializable) devices.get(position));
                startActivity(intent);
                overridePendingTransition(2130771988, 2130771991);
            }
        });

        // handles settings action to show device options
        adapter.setSettingsListener(new ExpandableRecordAdapter.OnSettingsActionListener() {
            @Override
            public void onAction(int position) {
                // Opens the per-device menu, which also records this row's id in deviceId for
                // every follow-up action.
                showDeviceMenu(position);
            }
        });

        // configures refresh layout for pull-to-refresh and load-more
        refreshLayout.setEnableAutoLoadMore(true);
        refreshLayout.setRefreshHeader(new ClassicsHeader(this));
        refreshLayout.setRefreshFooter(new ClassicsFooter(this).setSpinnerStyle(SpinnerStyle.Scale));
        // handles pull-down refresh to reload devices
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                LogUtils.logDebug("下拉刷新成功");
                // Pull-down is the only action that clears both filters before reloading. onResume
                // and the reloads after settings changes keep them.
                areaId = null;
                searchKeyword = null;
                pageNum = 1;
                devices.clear();
                adapter.notifyDataSetChanged();
                // pageNum is 1 here, so this requests the first page with no area and no search
                // parameter.
                loadDevices(pageNum+"", "10", areaId, searchKeyword);
            }
        });
        // handles load-more scroll up to load more devices
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout layout) {
                LogUtils.logDebug("上拉加载更多成功");
                // pageNum is the last page loaded and totalPages comes from the latest
                // response. With 3 pages, load-more requests pages 2 and 3, then only shows the
                // end-of-list message.
                if (pageNum < totalPages) {
                    loadDevices((pageNum + 1) + "", "10", areaId, searchKeyword);
                } else {
                    refreshLayout.finishLoadMore(true); // last page reached
                    ToastUtils.showShortToastRes(DeviceManager.this, R.string.no_more_data);
                }
            }
        });
    }

    /**
     * registers broadcast receivers for AuthorityBean and Department broadcasts
     */
    private void registerActionReceiver() {
        // The two actions that actionReceiver handles: the chosen lines and the chosen department.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("AuthorityBean");
        intentFilter.addAction("Department");
        // The three-argument registerReceiver with an export flag exists from API 33.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these two actions to this receiver;
        // before, the app's own signature permission does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, intentFilter, Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * dismisses the progress dialog if it exists and is showing
     */
    private void dismissProgress() {
        // Called by every handler code except 1, and by showProgress and onDestroy. A null field
        // means there is nothing to do.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.cancel();
                // The field is cleared only when a showing dialog is cancelled. A dialog that is
                // no longer showing keeps its reference until the next showProgress replaces it.
                progressDialog = null;
            }
        }
    }

    /**
     * displays a dialog for selecting a clock group
     */
    private void showClockGroupDialog(String title, String item1, String hint, List<Map<String, Object>> items) {
        // Uses the shared select-item layout: a title, a label, a tappable field that opens a
        // popup of groups, and submit and cancel buttons.
        Dialog dialog2 = new Dialog(this, R.style.Dialog);
        dialog2.setContentView(R.layout.dialog_select_item);
        TextView type2 = dialog2.findViewById(R.id.title);
        TextView title1 = dialog2.findViewById(R.id.title1);
        TextView item2 = dialog2.findViewById(R.id.item1);
        Button buttonSubmit2 = dialog2.findViewById(R.id.select);
        Button buttonCancel2 = dialog2.findViewById(R.id.cancel);
        type2.setText(title);
        title1.setText(item1);
        item2.setHint(hint);

        // Preselects the group whose id, as a string, equals selectedClockGroupId. When no id
        // matches, the field shows only its hint.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).get("id") != null) {
                if (selectedClockGroupId != null) {
                    if (selectedClockGroupId.equals(items.get(i).get("id").toString())) {
                        item2.setText(items.get(i).get("name").toString());
                    }
                }
            }
        }

        // Each popup item holds string copies of id and name, so the selection listener can call
        // toString on both and store the id directly.
        PopupListWindow popupListWindow2 = new PopupListWindow(this, this);
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> map2 = new HashMap<>();
            map2.put("id", items.get(i).get("id").toString());
            map2.put("name", items.get(i).get("name").toString());
            popupListWindow2.addItem(map2);
        }
        // A pick updates both the visible name and selectedClockGroupId. The submit check below
        // looks only at the visible text.
        popupListWindow2.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> item) {
                item2.setText(item.get("name").toString());
                selectedClockGroupId = item.get("id").toString();
                popupListWindow2.dismiss();
            }
        });

        item2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sizes the popup to the field's current width and shows it under the
                // field.
                popupListWindow2.setWidth(item2.getWidth());
                popupListWindow2.setFocusable(true);
                popupListWindow2.setTouchable(true);
                popupListWindow2.showAsDropDown(item2);
            }
        });

        // handles button click to set the clock group of the device
        buttonSubmit2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A nonempty field means a group was preselected or picked, and both paths leave
                // selectedClockGroupId matching the shown name. Example: a device in group 7 shows
                // that group's name at once, so submit sends 7 even if the popup is never opened.
                if (item2.length() > 0) {
                    setClockGroup(deviceId, selectedClockGroupId);
                    dialog2.dismiss();
                } else {
                    ToastUtils.showShortToast(DeviceManager.this, "请选择闹铃");
                }
            }
        });

        buttonCancel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog2.dismiss();
            }
        });

        dialog2.setCanceledOnTouchOutside(false);
        dialog2.show();
    }

    /**
     * displays a confirmation dialog for enabling fingerprint download
     */
    private void showFingerprintConfirm(String info) {
        // A yes/no dialog. Confirming sends openFingerprintDownload for the device in deviceId;
        // cancelling sends nothing.
        final Dialog dialog3 = new Dialog(this, R.style.Dialog);
        dialog3.setContentView(R.layout.dialog_device_confirm);
        TextView item3 = dialog3.findViewById(R.id.item1);
        Button buttonSubmit3 = dialog3.findViewById(R.id.buttonSubmit);
        Button buttonCancel3 = dialog3.findViewById(R.id.buttonCancel);

        item3.setGravity(Gravity.CENTER);
        item3.setText(info);

        buttonSubmit3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request runs on its own thread, so the dialog closes at once. The result
                // arrives later as a toast and a page-1 reload.
                openFingerprintDownload(deviceId);
                dialog3.dismiss();
            }
        });

        buttonCancel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog3.dismiss();
            }
        });

        dialog3.setCanceledOnTouchOutside(false);
        dialog3.show();
    }

    /**
     * displays a dialog for setting the fingerprint mode
     *
     * @param currentMode the current fingerprint mode
     */
    private void showFingerprintModeDialog(String currentMode) {
        // currentMode is the row's fingerprintModel string. "65535" is shown as the checked
        // default box with the input disabled; any other value is placed in the input for editing.
        final Dialog dialog4 = new Dialog(this, R.style.Dialog);
        dialog4.setContentView(R.layout.dialog_fingerprint_mode);

        EditText etCustomModel = dialog4.findViewById(R.id.et_custom_model);
        CheckBox cbDefault = dialog4.findViewById(R.id.cb_default);
        TextView tvError = dialog4.findViewById(R.id.tv_error);
        Button buttonSubmit = dialog4.findViewById(R.id.buttonSubmit);
        Button buttonCancel = dialog4.findViewById(R.id.buttonCancel);

        // 设置初始状态
        if ("65535".equals(currentMode)) {
            // 当前是默认值
            cbDefault.setChecked(true);
            etCustomModel.setEnabled(false);
        } else {
            // 当前是自定义值
            cbDefault.setChecked(false);
            etCustomModel.setEnabled(true);
            // Example: a row whose fingerprintModel is "30" opens with the box unchecked and 30 in
            // the field.
            etCustomModel.setText(currentMode);
        }

        // 监听默认复选框状态变化
        cbDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking the box also hides any earlier error, because the typed value will then
                // be neither validated nor sent.
                if (isChecked) {
                    etCustomModel.setEnabled(false);
                    tvError.setVisibility(View.GONE);
                } else {
                    etCustomModel.setEnabled(true);
                }
            }
        });

        // 输入框文本变化监听
        etCustomModel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the error, so an old message does not stay next to corrected
                // text.
                tvError.setVisibility(View.GONE);
            }
        });

        // 提交按钮点击事件
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvError.setVisibility(View.GONE);

                // The checkbox takes precedence over the input. When it is checked, "65535" is
                // sent whatever the field holds.
                if (cbDefault.isChecked()) {
                    // 选中默认：设置为65535
                    setFingerprintMode("65535");
                    dialog4.dismiss();
                } else {
                    // 非默认：获取自定义值并验证
                    String customValue = etCustomModel.getText().toString().trim();

                    // The input is trimmed first, so a field of spaces counts as empty.
                    if (customValue.isEmpty()) {
                        tvError.setText("请输入时间间隔");
                        tvError.setVisibility(View.VISIBLE);
                        return;
                    }

                    // 验证是否为0-1440范围的数字
                    try {
                        // Checks run in this order: empty, then not an integer, then outside 0 to
                        // 1440. Examples: "1440" passes, "1441" and "-1" get the range error,
                        // "12a" gets the number error. On any error the dialog stays open.
                        int intValue = Integer.parseInt(customValue);
                        if (intValue < 0 || intValue > 1440) {
                            tvError.setText("时间间隔必须在0-1440之间");
                            tvError.setVisibility(View.VISIBLE);
                            return;
                        }

                        // 验证通过，调用接口
                        setFingerprintMode(customValue);
                        dialog4.dismiss();

                    } catch (NumberFormatException e) {
                        tvError.setText("请输入有效的数字");
                        tvError.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // 取消按钮点击事件
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog4.dismiss();
            }
        });

        dialog4.setCanceledOnTouchOutside(false);
        dialog4.show();
    }

    /**
     * displays a dialog for setting checkpoint type (Normal, Checkpoint, Person)
     */
    private void showCheckpointDialog(int position) {
        // Each of the three buttons sends a full device update. The updates differ only in
        // addCheckpoint: 0, 1 or 2, the same values loadDevices turns into the row's mode text.
        final Dialog dialog90 = new Dialog(this, R.style.Dialog);
        dialog90.setContentView(R.layout.dialog_device_mode);
        Button buttonSubmit90 = dialog90.findViewById(R.id.normal_mode);
        Button buttonSubmit91 = dialog90.findViewById(R.id.checkpoint_mode);
        Button buttonSubmit92 = dialog90.findViewById(R.id.person_mode);

        // handles normal mode selection
        buttonSubmit90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The body repeats the row's id, its areaId (stored in the row as
                    // departmentId), name, remark and patrolmanId together with the new mode.
                    // loadDevices stores "" for each of the last four when the server sent null,
                    // so toString never meets null in those four.
                    JSONObject jsonObject90 = new JSONObject();
                    jsonObject90.put("id", devices.get(position).get("id").toString());
                    jsonObject90.put("addCheckpoint", "0");
                    jsonObject90.put("areaId", devices.get(position).get("departmentId").toString());
                    jsonObject90.put("name", devices.get(position).get("name").toString());
                    jsonObject90.put("remark", devices.get(position).get("remark").toString());
                    jsonObject90.put("patrolmanId", devices.get(position).get("patrolmanId").toString());
                    LogUtils.logDebug(jsonObject90.toString());
                    updateDevice(jsonObject90.toString());
                } catch (Exception exception) {
                    LogUtils.logInfo(exception.getMessage());
                    exception.printStackTrace();
                    // Any failure while building the body is reported through code 2, which also
                    // ends the refresh indicators.
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                }
                // Closes the dialog whether or not the update started.
                dialog90.dismiss();
            }
        });

        // handles checkpoint mode selection
        buttonSubmit91.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject90 = new JSONObject();
                    jsonObject90.put("id", devices.get(position).get("id").toString());
                    // Same body as the normal-mode button, with addCheckpoint 1, which loadDevices
                    // shows as 采点模式.
                    jsonObject90.put("addCheckpoint", "1");
                    jsonObject90.put("areaId", devices.get(position).get("departmentId").toString());
                    jsonObject90.put("name", devices.get(position).get("name").toString());
                    jsonObject90.put("remark", devices.get(position).get("remark").toString());
                    jsonObject90.put("patrolmanId", devices.get(position).get("patrolmanId").toString());
                    LogUtils.logDebug(jsonObject90.toString());
                    updateDevice(jsonObject90.toString());
                } catch (Exception exception) {
                    LogUtils.logInfo(exception.getMessage());
                    exception.printStackTrace();
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                }
                dialog90.dismiss();
            }
        });

        // handles person mode selection
        buttonSubmit92.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject jsonObject90 = new JSONObject();
                    jsonObject90.put("id", devices.get(position).get("id").toString());
                    // Same body again, with addCheckpoint 2, which loadDevices shows as 人员钮模式.
                    jsonObject90.put("addCheckpoint", "2");
                    jsonObject90.put("areaId", devices.get(position).get("departmentId").toString());
                    jsonObject90.put("name", devices.get(position).get("name").toString());
                    jsonObject90.put("remark", devices.get(position).get("remark").toString());
                    jsonObject90.put("patrolmanId", devices.get(position).get("patrolmanId").toString());
                    LogUtils.logDebug(jsonObject90.toString());
                    updateDevice(jsonObject90.toString());
                } catch (Exception exception) {
                    LogUtils.logInfo(exception.getMessage());
                    exception.printStackTrace();
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                }
                dialog90.dismiss();
            }
        });

        // A touch outside closes this dialog without sending anything, as it does for the settings
        // menu.
        dialog90.setCanceledOnTouchOutside(true);
        dialog90.show();
    }

    /**
     * sets checkpoint type for a device
     */
    private void updateDevice(String info) {
        // Runs the request on a new thread, and every outcome comes back as a handler message.
        // info is the JSON body built by showCheckpointDialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Code 1 shows the spinner before the request. Every callback path below ends
                    // it by posting a different code.
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/devices";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    // PUT to the devices collection with the JSON body. The id inside the body
                    // selects the device.
                    HttpUtils.putJson(url, info, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                // The response must contain code, errorMsg and data. getString
                                // throws when one of them is missing, and the catch below then
                                // reports an inner error.
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                String jsonErrorMsg = jsonObject.getString("errorMsg"); // not used
                                String jsonData = jsonObject.getString("data"); // not used
                                // Every request here handles response codes the same way. 200 is
                                // success. 401 shows the error toast and calls
                                // DeviceHelper.refreshToken. 402 goes through handler code 402 to
                                // the login screen. Any other code is shown in a toast.
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "修改成功").sendToTarget();
                                    LogUtils.logDebug("修改巡检器成功");
                                    // pageNum is reset before the page-1 reload, so load-more
                                    // cannot ask for a page past the one about to be shown. The
                                    // success toast is posted before the reload thread starts, so
                                    // it reaches the handler first.
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("修改巡检器错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "修改巡检器错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception exception) {
                                LogUtils.logDebug("修改巡检器返回异常：" + exception.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                exception.printStackTrace();
                            }
                        }
                    });

                } catch (Exception exception) {
                    LogUtils.logInfo("修改巡检器Exception:" + exception.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * shows a filter dialog for filtering devices by keyword and area
     */
    private void showFilterDialog() {
        // Each call builds a new dialog and points departmentView at that dialog's department
        // field, so the Department broadcast can fill it.
        Dialog dialog5 = new Dialog(this, R.style.Dialog);
        dialog5.setContentView(R.layout.dialog_device_filter);

        EditText editTextInput5 = dialog5.findViewById(R.id.input);
        departmentView = dialog5.findViewById(R.id.department);
        Button buttonSubmit5 = dialog5.findViewById(R.id.buttonSubmit);
        Button buttonCancel5 = dialog5.findViewById(R.id.buttonCancel);

        departmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the department field fetches the area list first. DepartmentActivity
                // opens only after that request succeeds, through handler code 6.
                loadDepartments();
            }
        });

        buttonSubmit5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty department field clears areaId, so an earlier area no longer applies. A
                // filled field keeps whatever the last Department broadcast set.
                if (departmentView.getText().length() <= 0) {
                    areaId = null;
                }
                // The keyword is taken untrimmed. loadDevices leaves an empty keyword out of the
                // request.
                searchKeyword = editTextInput5.getText().toString();
                pageNum = 1;
                devices.clear();
                adapter.notifyDataSetChanged();
                // The list is cleared before page 1 is requested, so rows from the old filter
                // never mix with the new results.
                loadDevices("1", "10", areaId, searchKeyword);
                dialog5.dismiss();
            }
        });

        buttonCancel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog5.dismiss();
            }
        });

        dialog5.setCanceledOnTouchOutside(false);
        dialog5.show();
    }

    /**
     * displays a dialog for device-specific settings
     */
    private void showDeviceMenu(int position) {
        // Builds one button for each entry of the row's buttonTypes array. loadDevices chooses
        // those strings from the device model, and they must equal the case labels of the switch
        // below; any text without a case falls through to the default toast.
        Dialog dialog7 = new Dialog(this, R.style.Dialog);
        dialog7.setContentView(R.layout.dialog_device_settings);

        LinearLayout menuList = dialog7.findViewById(R.id.linearLayout2);
        String[] types = (String[])devices.get(position).get("buttonTypes"); // array of menu option names
        // Stored in the field because the actions below reach the server through other methods and
        // through the line broadcast, and all of them read deviceId.
        deviceId = devices.get(position).get("id").toString();
        // The type text built by loadDevices. The sound option matches against it with contains.
        String deviceType = devices.get(position).get("type").toString();

        // clears existing buttons to prevent duplicates
        menuList.removeAllViews();

        // dynamically create buttons for each menu option
        for (String buttonText : types) {
            Button button = new Button(this);
            button.setText(buttonText);
            button.setAllCaps(false);
            button.setTextSize(13f);
            button.setTextColor(getResources().getColor(R.color.text_white));
            button.setBackgroundResource(R.drawable.hua_blue_btn);
            button.setElevation(3f);

            // The button fills the menu's width and is 70 pixels high; LinearLayout.LayoutParams
            // takes pixel sizes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 70);
            // set vertical margin between buttons
            if (menuList.getChildCount() > 0) {
                // Only the second and later buttons get a top margin, so the first one sits flush
                // at the top.
                params.topMargin = 15; // add vertical space
            }
            button.setLayoutParams(params);

            // handles click for each button based on its text
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The switch matches on the button's own text, so renaming an entry in
                    // loadDevices also requires changing the matching case here.
                    switch (buttonText) {
                        case "设定线路": // handles line settings
                            loadLines();
                            break;
                        case "设定声音": // handles sound settings
                            // The volume-control type is tested first because its text also
                            // contains 实时带屏. In the other order, model 4 rows would get the dialog
                            // without volume bars.
                            if (deviceType.contains("实时带屏(音量控制)")) {
                                String beep = "";
                                // A code other than FF, 80 or 88 is passed through unchanged, and
                                // neither dialog preselects a sound for it.
                                if (devices.get(position).get("beep") != null) {
                                    beep = devices.get(position).get("beep").toString();
                                }
                                showBeepVolumeDialog(beep);
                            } else if (deviceType.contains("实时带屏") || deviceType.contains("实时带屏(指纹)")) {
                                String beep = "";
                                if (devices.get(position).get("beep") != null) {
                                    beep = devices.get(position).get("beep").toString();
                                }
                                showBeepDialog("设置声音","声音","请选择声音类型", beep);
                            } else {
                                ToastUtils.showShortToast(DeviceManager.this, "该设备不支持声音设置");
                            }
                            break;
                        case "同步名称": // handles name synchronization
                            // The text asks the user to confirm syncing checkpoints and person
                            // buttons to the device, and warns that the device receives them only
                            // when it next uploads data. Confirming calls refreshLines for
                            // deviceId.
                            String reminder = "您确定要同步巡更点、人员钮到设备吗？（只有当巡检器上传数据时，系统才能把信息同步到设备上）";
                            showSyncConfirm(reminder);
                            break;
                        case "设定闹铃": // handles clock settings
                            // Rows from loadDevices always contain clockGroupId, so this replaces
                            // the previous device's group with this device's value.
                            if (devices.get(position).get("clockGroupId") != null) {
                                selectedClockGroupId = devices.get(position).get("clockGroupId").toString();
                            }
                            // The group list is fetched first. The dialog opens from handler code
                            // 5 when the list arrives.
                            loadClockGroups();
                            break;
                        case "设置WIFI和GPS":
                            // Fetches this device's saved WiFi and GPS settings. The edit dialog
                            // opens from handler code 7.
                            loadWifiGps();
                            break;
                        case "开启指纹下载": // handles fingerprint download option
                            showFingerprintConfirm("您确定开启指纹下载权限吗?");
                            break;
                        case "验证指纹模式":
                            showFingerprintModeDialog(devices.get(position).get("fingerprintModel").toString());
                            break;
                        // Reached for any menu text without a case, such as an entry added only to
                        // buttonTypes in loadDevices.
                        default: // handles other options
                            LogUtils.logDebug("点击了" + buttonText);
                            ToastUtils.showShortToast(DeviceManager.this, buttonText + "功能待实现");
                            break;
                    }
                    // Each choice closes the menu after starting its action, which continues on a
                    // worker thread or in the next dialog.
                    dialog7.dismiss();
                }
            });
            menuList.addView(button);
        }

        // if no buttons, show placeholder message
        if (menuList.getChildCount() == 0) {
            // Rows of model 1 and of unlisted models have an empty array, so the menu shows this
            // text instead of buttons.
            TextView placeholder = new TextView(this);
            placeholder.setText("暂无设置项");
            placeholder.setTextColor(getResources().getColor(R.color.andes_gray_text));
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextSize(16);
            menuList.addView(placeholder);
        }

        // sets fixed height for dialog
        if (types.length <= 2) {
            // With two or fewer entries, including none, the list gets a fixed height of 200
            // pixels; longer lists wrap their content.
            menuList.getLayoutParams().height = 200; // height for up to two buttons
        } else {
            menuList.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        // sets dialog to cancellable on outside click
        dialog7.setCanceledOnTouchOutside(true);
        dialog7.show();
    }

    /**
     * displays a confirmation dialog for synchronizing names to the device
     *
     * @param info the confirmation message for synchronization
     */
    private void showSyncConfirm(String info) {
        final Dialog dialog8 = new Dialog(this, R.style.Dialog);
        dialog8.setContentView(R.layout.dialog_device_confirm);
        TextView item8 = dialog8.findViewById(R.id.item1);
        Button buttonSubmit8 = dialog8.findViewById(R.id.buttonSubmit);
        Button buttonCancel8 = dialog8.findViewById(R.id.buttonCancel);

        item8.setGravity(Gravity.CENTER);
        item8.setText(info);

        buttonSubmit8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the sync request for deviceId. On success, page 1 is reloaded with the
                // current filters.
                refreshLines(deviceId);
                dialog8.dismiss();
            }
        });

        buttonCancel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog8.dismiss();
            }
        });

        dialog8.setCanceledOnTouchOutside(false);
        dialog8.show();
    }

    /**
     * loads clock group data from the server
     */
    private void loadClockGroups() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    // Fetches every alarm group in a single response; this request has no paging.
                    String url = Bean.ServerURL + "/api/v1/clockGroups/all";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    // send GET request using HttpUtils
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            // parse response using Jackson ObjectMapper
                            ObjectMapper mapper = new ObjectMapper();
                            // Unknown JSON fields are ignored, so extra server fields do not make
                            // parsing into the DTOs fail.
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                JsonResult<List<ClockGroupDto>> jsonResult = mapper.readValue(
                                        result, new TypeReference<JsonResult<List<ClockGroupDto>>>() {});
                                if (jsonResult.getCode() == 200) {
                                    // Turns each group into an id/name map, the shape that
                                    // showClockGroupDialog and its popup read.
                                    List<Map<String, Object>> listCG = new ArrayList<Map<String, Object>>();
                                    for (int i = 0; i < jsonResult.getData().size(); i++) {
                                        Map<String, Object> mapCG = new HashMap<String, Object>();
                                        mapCG.put("id", jsonResult.getData().get(i).getId());
                                        mapCG.put("name", jsonResult.getData().get(i).getName());
                                        listCG.add(mapCG);
                                    }
                                    LogUtils.logDebug("获取闹铃组成功");
                                    messageHandler.obtainMessage(5, listCG).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonResult.getCode() == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取闹铃组错误，code：" + jsonResult.getCode());
                                    messageHandler.obtainMessage(2, "获取闹铃组错误，code：" + jsonResult.getCode()).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取闹铃组返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取闹铃组Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * loads device data from the server with pagination
     */
    private void loadDevices(String pageCurrent, String pageSize, String departmentSelect, String userInput) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Each call runs on its own thread. The spinner appears before the request,
                    // and every path below ends it with another code.
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    String url = Bean.ServerURL + "/api/v1/devices";
                    Map<String, Object> params = new HashMap<>();
                    // The page number and size are sent as strings. Every caller passes a size of
                    // "10".
                    params.put("pageNum", pageCurrent);
                    params.put("pageSize", pageSize);
                    // Area and keyword are optional. A null area, or a null or empty keyword,
                    // leaves that parameter out of the request.
                    if (departmentSelect != null) {
                        params.put("areaId", departmentSelect);
                    }
                    if (userInput != null && userInput.length() > 0) {
                        params.put("search", userInput);
                    }
                    LogUtils.logInfo("当前页码：" + pageCurrent);
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    // send GET request using HttpUtils
                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception error) {
                            LogUtils.logDebug("异常：" + error.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug(result);
                            // parse response using Jackson ObjectMapper
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                            try {
                                // Parsed with Jackson into typed DTOs, as loadClockGroups does.
                                // The other requests read the response with org.json.
                                JsonResult<PageBean<DeviceDto>> jsonResult = mapper.readValue(
                                        result, new TypeReference<JsonResult<PageBean<DeviceDto>>>() {});
                                if (jsonResult.getCode() == 200) {
                                    // 记录总页数
                                    totalPages = jsonResult.getData().getTotalPage();
                                    // Rows are collected into a new list and handed over in one
                                    // message, so the worker never changes devices, which the
                                    // adapter reads on the main thread.
                                    List<Map<String, Object>> pageRows = new ArrayList<>();
                                    // 添加当前页数据
                                    for (int i = 0; i < jsonResult.getData().getRows().size(); i++) {
                                        Map<String, Object> mapDevices = new HashMap<String, Object>();
                                        String[] buttonTypes = {}; // array of menu option names
                                        String type = "";
                                        // The model number picks the menu entries and the type
                                        // text. Example: model 102 gives 指纹巡检器 with lines, alarm,
                                        // fingerprint mode and fingerprint download; model 1 gives
                                        // 普通 with no entries. An unlisted model gets no entries
                                        // and no type text.
                                        if (jsonResult.getData().getRows().get(i).getModel() == 0) {
                                            buttonTypes = new String[]{"设定闹铃"};
                                            type = "实时";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 1) {
                                            buttonTypes = new String[]{};
                                            type = "普通";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 2) {
                                            buttonTypes = new String[]{"设定线路", "设定声音", "同步名称", "设定闹铃"};
                                            type = "实时带屏";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 3) {
                                            buttonTypes = new String[]{"设定线路", "设定声音", "同步名称", "设定闹铃"};
                                            type = "实时GPS";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 4) {
                                            buttonTypes = new String[]{"设定线路", "设定声音", "同步名称", "设定闹铃"};
                                            type = "实时带屏(音量控制)";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 101) {
                                            buttonTypes = new String[]{"设定线路", "设定声音", "同步名称", "设定闹铃"};
                                            type = "实时带屏(指纹)";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 102) {
                                            buttonTypes = new String[]{"设定线路", "设定闹铃", "验证指纹模式", "开启指纹下载"};
                                            type = "指纹巡检器";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 103) {
                                            buttonTypes = new String[]{"设定线路", "设定闹铃", "验证指纹模式", "开启指纹下载"};
                                            type = "指纹巡检器(GPS)";
                                        } else if (jsonResult.getData().getRows().get(i).getModel() == 201) {
                                            // For model 201, the talk state in brackets, 对讲已开启 or
                                            // 对讲已关闭, is appended to the type text.
                                            String openTalk = jsonResult.getData().getRows().get(i).isOpenTalk() ? "(对讲已开启)" : "(对讲已关闭)";
                                            buttonTypes = new String[]{"设定线路", "同步名称", "设置WIFI和GPS"};
                                            type = "智能巡检机"+openTalk;
                                        } else {
                                            buttonTypes = new String[]{};
                                        }
                                        // addCheckpoint values 0, 1 and 2 map to the three mode
                                        // labels. Any other value keeps 正常模式, the same as 0.
                                        String mode = "正常模式";
                                        if (jsonResult.getData().getRows().get(i).getAddCheckpoint() == 0) {
                                            mode = "正常模式";
                                        } else if (jsonResult.getData().getRows().get(i).getAddCheckpoint() == 1) {
                                            mode = "采点模式";
                                        } else if (jsonResult.getData().getRows().get(i).getAddCheckpoint() == 2) {
                                            mode = "人员钮模式";
                                        }
                                        mapDevices.put("id", jsonResult.getData().getRows().get(i).getId());
                                        // Nullable text fields are stored as "" so that later
                                        // toString calls, such as those in showCheckpointDialog,
                                        // never meet null.
                                        mapDevices.put("name", jsonResult.getData().getRows().get(i).getName() == null ? "" : jsonResult.getData().getRows().get(i).getName());
                                        mapDevices.put("code", jsonResult.getData().getRows().get(i).getCode() == null ? "" : jsonResult.getData().getRows().get(i).getCode());
                                        mapDevices.put("type", type);
                                        mapDevices.put("departmentId", jsonResult.getData().getRows().get(i).getAreaId() == null ? "" : jsonResult.getData().getRows().get(i).getAreaId());
                                        mapDevices.put("department", jsonResult.getData().getRows().get(i).getAreaName() == null ? "" : jsonResult.getData().getRows().get(i).getAreaName());
                                        // The last read time is formatted for display only. Rows
                                        // without one get an empty time.
                                        mapDevices.put("time", jsonResult.getData().getRows().get(i).getLastReadTime() == null ? "" : DateUtils.formatTime(jsonResult.getData().getRows().get(i).getLastReadTime(), "yyyy-MM-dd HH:mm:ss"));
                                        mapDevices.put("mode", mode);
                                        mapDevices.put("user", jsonResult.getData().getRows().get(i).getPatrolmanName() == null ? "" : jsonResult.getData().getRows().get(i).getPatrolmanName());
                                        // Only FF, 80 and 88 become a sound label. The raw code is
                                        // also kept under the beep key for the sound dialogs.
                                        if ("FF".equals(jsonResult.getData().getRows().get(i).getBeep())) {
                                            mapDevices.put("voice", "蜂鸣(语音款：语音+震动)");
                                        } else if ("80".equals(jsonResult.getData().getRows().get(i).getBeep())) {
                                            mapDevices.put("voice", "振动(语音款：语音+震动)");
                                        } else if ("88".equals(jsonResult.getData().getRows().get(i).getBeep())) {
                                            mapDevices.put("voice", "蜂鸣+振动(语音款：震动)");
                                        } else {
                                            mapDevices.put("voice", "");
                                        }
                                        mapDevices.put("clock", jsonResult.getData().getRows().get(i).getClockGroupName() == null ? "" : jsonResult.getData().getRows().get(i).getClockGroupName());
                                        // Only models 102 and 103 show the fingerprint-download
                                        // flag, as 是 or 否.
                                        if (jsonResult.getData().getRows().get(i).getModel() == 102 || jsonResult.getData().getRows().get(i).getModel() == 103) {
                                            mapDevices.put("fingerprint", jsonResult.getData().getRows().get(i).isDownloadFingerprint() ? "是" : "否");
                                        } else {
                                            mapDevices.put("fingerprint", "");
                                        }
                                        // Models 201, 102 and 103 report their charge directly.
                                        // k5Ele gets a percent sign appended, so 85 becomes 85%.
                                        if (jsonResult.getData().getRows().get(i).getModel() == 201 || jsonResult.getData().getRows().get(i).getModel() == 102 || jsonResult.getData().getRows().get(i).getModel() == 103) {
                                            mapDevices.put("battery", jsonResult.getData().getRows().get(i).getK5Ele()+"%");
                                        } else {
                                            // battery voltage mapped to a charge level
                                            if (jsonResult.getData().getRows().get(i).getEle() >= 4.30) {
                                                // Other models report a voltage, which is compared
                                                // against the thresholds from the top down. Example:
                                                // 3.80 fails 4.30, 4.20, 3.97 and 3.87, then meets
                                                // 3.79 and gives 70%. A value of 4.30 or more, or
                                                // under 3.51, shows nothing.
                                                mapDevices.put("battery", "");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 4.20) {
                                                mapDevices.put("battery", "100%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.97) {
                                                mapDevices.put("battery", "90%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.87) {
                                                mapDevices.put("battery", "80%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.79) {
                                                mapDevices.put("battery", "70%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.73) {
                                                mapDevices.put("battery", "60%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.68) {
                                                mapDevices.put("battery", "50%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.65) {
                                                mapDevices.put("battery", "40%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.62) {
                                                mapDevices.put("battery", "30%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.58) {
                                                mapDevices.put("battery", "20%");
                                            } else if (jsonResult.getData().getRows().get(i).getEle() >= 3.51) {
                                                mapDevices.put("battery", "10%");
                                            } else {
                                                mapDevices.put("battery", "");
                                            }
                                        }
                                        mapDevices.put("remark", jsonResult.getData().getRows().get(i).getRemark() == null ? "" : jsonResult.getData().getRows().get(i).getRemark());
                                        // Kept as a string so that showFingerprintModeDialog can
                                        // compare it with "65535".
                                        mapDevices.put("fingerprintModel", String.valueOf(jsonResult.getData().getRows().get(i).getFingerprintModel()));
                                        mapDevices.put("beep", jsonResult.getData().getRows().get(i).getBeep() == null ? "" : jsonResult.getData().getRows().get(i).getBeep());
                                        mapDevices.put("patrolmanId", jsonResult.getData().getRows().get(i).getPatrolmanId() == null ? "" : jsonResult.getData().getRows().get(i).getPatrolmanId());
                                        mapDevices.put("clockGroupId", jsonResult.getData().getRows().get(i).getClockGroupId() == null ? "" : jsonResult.getData().getRows().get(i).getClockGroupId());
                                        // showDeviceMenu reads this array to build the menu.
                                        // isShow starts false, and the item click listener flips
                                        // it.
                                        mapDevices.put("buttonTypes", buttonTypes);
                                        mapDevices.put("isShow",false);
                                        pageRows.add(mapDevices);
                                    }
                                    // Sent once with all rows of the page. The handler appends them
                                    // (page 1 replaces the list) and sets pageNum to this page.
                                    messageHandler.obtainMessage(3, Integer.parseInt(pageCurrent), 0, pageRows).sendToTarget();
                                } else if (jsonResult.getCode() == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonResult.getCode() == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取巡检器错误，code：" + jsonResult.getCode());
                                    messageHandler.obtainMessage(2, "获取巡检器错误，code：" + jsonResult.getCode()).sendToTarget();
                                }
                            } catch (IOException exception) {
                                // Only parsing failures are caught here, and they are reported as
                                // an inner error.
                                LogUtils.logInfo("获取巡检器Exception:" + exception.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                exception.printStackTrace();
                            }
                        }
                    });

                } catch (Exception exception) {
                    LogUtils.logInfo("获取巡检器Exception:" + exception.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    exception.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * loads department data from the server
     */
    private void loadDepartments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    // Fetches the whole area list in a single response, without paging.
                    String url = Bean.ServerURL + "/api/v1/areas";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    // send GET request using HttpUtils
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            LogUtils.logDebug("异常：" + e.getMessage());
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                String jsonErrorMsg = jsonObject.getString("errorMsg"); // not used
                                String jsonData = jsonObject.getString("data");
                                if (jsonCode == 200) {
                                    // Cleared only after a 200 response, so a failed request
                                    // leaves the previous list in place.
                                    departments.clear(); // clear existing departments
                                    JSONArray jsonArray = new JSONArray(jsonData);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        String id = jsonObject1.getString("id");
                                        String pid = "0"; // default parent ID
                                        // A missing parentId and a JSON null parentId both get
                                        // "0".
                                        if (!jsonObject1.isNull("parentId")) {
                                            pid = jsonObject1.getString("parentId");
                                        }
                                        String name = jsonObject1.getString("name");
                                        Map<String, Object> map3 = new HashMap<>();
                                        map3.put("id", id);
                                        map3.put("pid", pid);
                                        map3.put("name", name);
                                        departments.add(map3);
                                    }
                                    // The list is complete before code 6 is posted. The handler
                                    // then opens DepartmentActivity with it.
                                    messageHandler.sendEmptyMessage(6);
                                    LogUtils.logDebug("获取部门成功");
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取部门错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "获取部门错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取部门Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * loads line data from the server
     */
    private void loadLines() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    // Fetches all lines in one response. Every entry gets pid "0".
                    String url = Bean.ServerURL + "/api/v1/line";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    // send GET request using HttpUtils
                    HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                String jsonErrorMsg = jsonObject.getString("errorMsg"); // not used
                                String jsonData = jsonObject.getString("data");
                                if (jsonCode == 200) {
                                    // Same pattern as the departments: the list is cleared and
                                    // refilled only on success, then code 4 opens the picker.
                                    lineList.clear(); // clear existing lines
                                    JSONArray jsonArray = new JSONArray(jsonData);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                        String id = jsonObject1.getString("id");
                                        String name = jsonObject1.getString("name");
                                        Map<String, Object> map3 = new HashMap<>();
                                        map3.put("id", id);
                                        map3.put("pid", "0");
                                        map3.put("name", name);
                                        lineList.add(map3);
                                    }
                                    messageHandler.sendEmptyMessage(4);
                                    LogUtils.logDebug("获取线路成功");
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取线路错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "获取线路错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取线路返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取线路Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * loads WiFi and GPS configuration from the server
     */
    private void loadWifiGps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    messageHandler.obtainMessage(1, getResources().getString(R.string.loading)).sendToTarget();
                    // Reads the saved WiFi and GPS settings for the device in deviceId, which is
                    // sent as the id parameter.
                    String url = Bean.ServerURL + "/api/v1/devices/getK5Cfg";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    Map<String, Object> params = new HashMap<>();
                    params.put("id", deviceId);
                    // send GET request using HttpUtils
                    HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            // the response holds the WiFi password, so it is not logged
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                String jsonErrorMsg = jsonObject.getString("errorMsg"); // not used
                                String jsonData = jsonObject.getString("data");
                                if (jsonCode == 200) {
                                    JSONObject jsonObject1 = new JSONObject(jsonData);
                                    // This deviceId is a local int taken from the response, and it
                                    // hides the field inside this block. The map's values are an
                                    // Integer, Strings, a Boolean and Longs, which is what the
                                    // casts in showWifiGpsDialog expect.
                                    int deviceId = jsonObject1.getInt("deviceId");
                                    String wifiName = jsonObject1.getString("wifiName");
                                    String wifiPwd = jsonObject1.getString("wifiPwd");
                                    boolean openGps = jsonObject1.getBoolean("openGps");
                                    // Start and end times arrive as longs. showWifiGpsDialog
                                    // formats them to HH:mm through DateUtils.
                                    long gpsStartTime = jsonObject1.getLong("gpsStartTime");
                                    long gpsEndTime = jsonObject1.getLong("gpsEndTime");
                                    int gpsInterval = jsonObject1.getInt("gpsInterval");
                                    Map<String, Object> map3 = new HashMap<>();
                                    map3.put("deviceId",deviceId);
                                    map3.put("wifiName",wifiName);
                                    map3.put("wifiPwd",wifiPwd);
                                    map3.put("openGps",openGps);
                                    map3.put("gpsStartTime",gpsStartTime);
                                    map3.put("gpsEndTime",gpsEndTime);
                                    map3.put("gpsInterval",gpsInterval);
                                    messageHandler.obtainMessage(7, map3).sendToTarget();
                                    LogUtils.logDebug("获取WIFI和GPS成功");
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("获取WIFI和GPS错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "获取WIFI和GPS错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("获取WIFI和GPS返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("获取WIFI和GPSException:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sets lines for a device
     *
     * @param deviceId the ID of the device to update
     * @param lines the list of selected lines
     */
    private void setLines(String deviceId, List<Map<String, Object>> lines) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id is part of the path. The body is a JSON array of the chosen
                    // line ids as strings, for example ["3","8"].
                    String url = Bean.ServerURL + "/api/v1/devices/"+deviceId+"/lines";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    // An empty selection produces [], which is sent as it is.
                    JSONArray ids = new JSONArray();
                    for (int i = 0; i < lines.size(); i++) {
                        ids.put(lines.get(i).get("id").toString());
                    }

                    // This request shows no spinner of its own. On success, loadDevices is started
                    // and shows one.
                    HttpUtils.putJson(url, ids.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "设置线路成功").sendToTarget();
                                    LogUtils.logDebug("设置线路成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置线路错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "设置线路错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置线路返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置线路Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sets clock group for a device
     *
     * @param deviceId the ID of the device
     * @param clockId the ID of the clock group
     */
    private void setClockGroup(String deviceId, String clockId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PATCH to the device's clock path, with clockGroupId in the params map. As in
                    // setLines, no spinner appears until the reload after success.
                    String url = Bean.ServerURL + "/api/v1/devices/"+deviceId+"/clock";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    Map<String, Object> params = new HashMap<>();
                    params.put("clockGroupId", clockId);

                    HttpUtils.patch(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "设置闹铃成功").sendToTarget();
                                    LogUtils.logDebug("设置闹铃成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置闹铃错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "设置闹铃错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置闹铃返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置闹铃Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sets beep sound for a device
     *
     * @param deviceId the ID of the device
     * @param beep the beep sound code
     */
    private void setBeep(String deviceId, String beep) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Same shape as setClockGroup: a PATCH with the beep code from beepType (FF,
                    // 80 or 88) in the params map.
                    String url = Bean.ServerURL + "/api/v1/devices/"+deviceId+"/beep";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    Map<String, Object> params = new HashMap<>();
                    params.put("beep", beep);

                    HttpUtils.patch(url, params, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "设置声音成功").sendToTarget();
                                    LogUtils.logDebug("设置声音成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置声音错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "设置声音错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置声音返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置声音Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sets beep sound, volumes and the volume control period for a device
     *
     * @param deviceId the ID of the device
     * @param beep the beep sound code
     * @param value the default volume
     * @param controlVoice the volume within the control period
     * @param begin the start of the control period (HH:mm)
     * @param end the end of the control period (HH:mm)
     */
    private void setBeepSchedule(String deviceId, String beep, int value, int controlVoice, String begin, String end) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike setBeep, the path carries no id. The device id travels in the JSON
                    // body together with the sound code, both volumes and the HH:mm period.
                    String url = Bean.ServerURL + "/api/v1/devices/beep";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    // Example body: deviceId "12", beep "FF", defaultValue 60, startTime "22:00",
                    // endTime "06:00", controlValue 20. The volumes are the raw SeekBar progress
                    // values.
                    JSONObject json = new JSONObject();
                    json.put("deviceId", deviceId);
                    json.put("beep", beep);
                    json.put("defaultValue", value);
                    json.put("startTime", begin);
                    json.put("endTime", end);
                    json.put("controlValue", controlVoice);

                    LogUtils.logDebug(json.toString());

                    HttpUtils.patchJson(url, json.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "设置声音成功").sendToTarget();
                                    LogUtils.logDebug("设置声音成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置声音错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "设置声音错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置声音返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置声音Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the JSON built in showWifiGpsDialog to the save endpoint. As with the other setters,
     * success shows a toast and reloads page 1, and every failure becomes code 2.
     */
    private void saveWifiGps(String json) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/devices/saveK5Cfg";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());
                    HttpUtils.postJson(url, json, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            // Only the response is logged. The request body, which contains the
                            // WiFi password, is not.
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "设置WIFI和GPS成功").sendToTarget();
                                    LogUtils.logDebug("设置WIFI和GPS成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("设置WIFI和GPS错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "设置WIFI和GPS错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("设置WIFI和GPS异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("设置WIFI和GPSException:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * refreshes the lines for a device
     *
     * @param id the ID of the device
     */
    private void refreshLines(String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // PUT with a null body. The device id in the path is the request's only input.
                    String url = Bean.ServerURL + "/api/v1/devices/"+id+"/refresh_lines";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    HttpUtils.put(url, null, headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "同步名称成功").sendToTarget();
                                    LogUtils.logDebug("同步名称成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("同步名称错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "同步名称错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("同步名称返回异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("同步名称Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * opens fingerprint download for a device
     *
     * @param id the ID of the device
     */
    private void openFingerprintDownload(String id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/devices/openDownloadFingerprint";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    // The body wraps the single id in an ids array: {"ids":[id]}.
                    JSONObject json = new JSONObject();
                    JSONArray ids = new JSONArray();
                    ids.put(id);
                    json.put("ids", ids);

                    HttpUtils.postJson(url, json.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "开启指纹下载成功").sendToTarget();
                                    LogUtils.logDebug("开启指纹下载成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("开启指纹下载错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "开启指纹下载错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("开启指纹下载异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("开启指纹下载Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * sets the fingerprint verification mode of the selected device
     *
     * @param fingerprintModel the fingerprint mode value
     */
    private void setFingerprintMode(String fingerprintModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = Bean.ServerURL + "/api/v1/devices/setFingerprintModel";
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", userBean.getToken());

                    JSONObject json = new JSONObject();
                    // deviceId is read when the thread runs. fingerprintModel is sent as a string,
                    // for example "65535" for the default or "30".
                    json.put("id", deviceId);
                    json.put("fingerprintModel", fingerprintModel);

                    HttpUtils.postJson(url, json.toString(), headers, new HttpCallback.StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                            LogUtils.logDebug("异常：" + e.getMessage());
                        }

                        @Override
                        public void onSuccess(String result) {
                            LogUtils.logDebug("返回：" + result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int jsonCode = jsonObject.getInt("code");
                                if (jsonCode == 200) {
                                    messageHandler.obtainMessage(2, "验证指纹模式成功").sendToTarget();
                                    LogUtils.logDebug("验证指纹模式成功");
                                    pageNum = 1;
                                    loadDevices("1", "10", areaId, searchKeyword);
                                } else if (jsonCode == 401) {
                                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                    DeviceHelper.refreshToken(DeviceManager.this);
                                } else if (jsonCode == 402) {
                                    messageHandler.obtainMessage(402, getResources().getString(R.string.un_login)).sendToTarget();
                                } else {
                                    LogUtils.logDebug("验证指纹模式错误，code：" + jsonCode);
                                    messageHandler.obtainMessage(2, "验证指纹模式错误，code：" + jsonCode).sendToTarget();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("验证指纹模式异常：" + e.getMessage());
                                messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("验证指纹模式Exception:" + e.getMessage());
                    messageHandler.obtainMessage(2, getResources().getString(R.string.inner_error)).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * displays a progress dialog with the specified message
     *
     * @param info the message to display in the progress dialog
     */
    private void showProgress(String info) {
        // Each call cancels any dialog still showing, then creates a new one kept in the field.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(info);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // A touch outside does not close the spinner. The key listener returns false, so every
        // key, back included, keeps its default handling.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return false;
            }
        });
        progressDialog.show();
    }

    /**
     * displays a dialog for the WiFi and GPS settings
     */
    private void showWifiGpsDialog(Map<String, Object> map) {
        // Fills the form from map and keeps the time and interval fields enabled only while the
        // GPS box is checked. On submit it validates the input, then builds the body for
        // saveWifiGps.
        final Dialog dialog9 = new Dialog(this, R.style.Dialog);
        dialog9.setContentView(R.layout.dialog_wifi_gps);

        EditText wifiNameInput = dialog9.findViewById(R.id.wifi_name);
        EditText wifiPasswordInput = dialog9.findViewById(R.id.wifi_password);
        EditText gpsIntervalInput = dialog9.findViewById(R.id.et_custom_model);
        CheckBox gpsEnabledCB = dialog9.findViewById(R.id.open_gps);
        TextView startTimeView = dialog9.findViewById(R.id.start_time);
        TextView endTimeView = dialog9.findViewById(R.id.end_time);

        Button buttonSubmit9 = dialog9.findViewById(R.id.buttonSubmit);
        Button buttonCancel9 = dialog9.findViewById(R.id.buttonCancel);

        // initialize with current data if available
        if (map != null) {
            wifiNameInput.setText(map.get("wifiName") != null ? map.get("wifiName").toString() : "");
            wifiPasswordInput.setText(map.get("wifiPwd") != null ? map.get("wifiPwd").toString() : "");

            boolean isGpsEnabled = (Boolean) map.get("openGps");
            gpsEnabledCB.setChecked(isGpsEnabled);
            gpsIntervalInput.setText(String.valueOf((Integer) map.get("gpsInterval")));
            // The long start and end values become HH:mm text, the same format the time pickers
            // write and isValidTime checks.
            startTimeView.setText(DateUtils.formatTime((Long) map.get("gpsStartTime"), "HH:mm"));
            endTimeView.setText(DateUtils.formatTime((Long) map.get("gpsEndTime"), "HH:mm"));

            // set initial enabled states
            if (isGpsEnabled) {
                // The enabled state follows the stored openGps value at first; after that, the
                // checkbox listener controls it.
                startTimeView.setEnabled(true);
                endTimeView.setEnabled(true);
                gpsIntervalInput.setEnabled(true);
            } else {
                startTimeView.setEnabled(false);
                endTimeView.setEnabled(false);
                gpsIntervalInput.setEnabled(false);
            }
        }


        // listen for GPS enabled checkbox changes
        gpsEnabledCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // enable GPS-related fields when checked
                    startTimeView.setEnabled(true);
                    endTimeView.setEnabled(true);
                    gpsIntervalInput.setEnabled(true);
                } else {
                    // disable GPS-related fields when unchecked
                    startTimeView.setEnabled(false);
                    endTimeView.setEnabled(false);
                    gpsIntervalInput.setEnabled(false);
                }
            }
        });

        // start time picker click listener
        startTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only allow clicking if GPS is enabled
                if (gpsEnabledCB.isChecked()) {
                    // The picker opens at 00:00 in 24-hour mode, not at the time already in the
                    // field.
                    new TimePickerDialog(DeviceManager.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String hour, mins;
                            // Hour and minute are padded to two digits, so 7 and 5 give 07:05.
                            // That text passes isValidTime and parses in isStartBeforeEnd.
                            if (hourOfDay < 10) {
                                hour = "0" + hourOfDay;
                            } else {
                                hour = "" + hourOfDay;
                            }
                            if (minute < 10) {
                                mins = "0" + minute;
                            } else {
                                mins = "" + minute;
                            }
                            startTimeView.setText(hour + ":" + mins);
                        }
                    }, 0, 0, true).show();
                }
            }
        });

        // end time picker click listener
        endTimeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only allow clicking if GPS is enabled
                if (gpsEnabledCB.isChecked()) {
                    new TimePickerDialog(DeviceManager.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String hour, mins;
                            if (hourOfDay < 10) {
                                hour = "0" + hourOfDay;
                            } else {
                                hour = "" + hourOfDay;
                            }
                            if (minute < 10) {
                                mins = "0" + minute;
                            } else {
                                mins = "" + minute;
                            }
                            endTimeView.setText(hour + ":" + mins);
                        }
                    }, 0, 0, true).show();
                }
            }
        });

        // submit button click listener
        buttonSubmit9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both WiFi fields are trimmed. The WiFi check below refuses a name whose password
                // is shorter than 8 characters, while an empty name passes with any password.
                // Example: a name with password "1234567" is refused; an empty name and an empty
                // password go through.
                String wifiName = wifiNameInput.getText().toString().trim();
                String wifiPassword = wifiPasswordInput.getText().toString().trim();
                boolean isGpsEnabled = gpsEnabledCB.isChecked();
                String gpsInterval = gpsIntervalInput.getText().toString().trim();
                String startTime = startTimeView.getText().toString();
                String endTime = endTimeView.getText().toString();

                // validate WIFI fields
                if (!wifiName.isEmpty() && wifiPassword.length() < 8) {
                    ToastUtils.showShortToast(DeviceManager.this, "请输入有效的WIFI名称和密码");
                    return;
                }

                // validate GPS fields if checkbox is checked
                if (isGpsEnabled) {
                    // check if GPS interval is filled
                    if (gpsInterval.isEmpty()) {
                        ToastUtils.showShortToast(DeviceManager.this, "请输入GPS间隔时间");
                        return;
                    }

                    // check if GPS interval is a valid number and in range
                    try {
                        // Examples: "20" and "4000" get the range error, "30" and "3600" pass,
                        // "1.5" gets the number error.
                        int interval = Integer.parseInt(gpsInterval);
                        if (interval < 30 || interval > 3600) {
                            ToastUtils.showShortToast(DeviceManager.this, "GPS间隔时间范围：30-3600秒");
                            return;
                        }
                    } catch (NumberFormatException e) {
                        ToastUtils.showShortToast(DeviceManager.this, "请输入有效的GPS间隔时间");
                        return;
                    }

                    // validate time format (HH:mm)
                    if (!isValidTime(startTime) || !isValidTime(endTime)) {
                        // Checked only when GPS is on. With GPS off, the times are sent as the
                        // fields show them, without any check.
                        ToastUtils.showShortToast(DeviceManager.this, "时间格式不正确");
                        return;
                    }

                    // check if start time is before end time
                    if (!isStartBeforeEnd(startTime, endTime)) {
                        // Equal times fail too. A period across midnight, such as 22:00 to 06:00,
                        // is refused because only the order within one day is compared.
                        ToastUtils.showShortToast(DeviceManager.this, "开始时间必须早于结束时间");
                        return;
                    }
                }
                // if validation passes, build JSON object
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONArray array = new JSONArray();
                    // deviceId is sent inside a one-element deviceIds array.
                    array.put(deviceId);
                    jsonObject.put("deviceIds", array);
                    jsonObject.put("wifiName", wifiName);
                    jsonObject.put("wifiPwd", wifiPassword);
                    // openGps is sent as 1 or 0, although the loaded value was a boolean. The
                    // interval and both times are sent as strings.
                    jsonObject.put("openGps", isGpsEnabled ? 1 : 0);
                    jsonObject.put("gpsStartTime", startTime);
                    jsonObject.put("gpsEndTime", endTime);
                    jsonObject.put("gpsInterval", gpsInterval);
                    // call the save method
                    saveWifiGps(jsonObject.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showShortToast(DeviceManager.this, "设置错误");
                    return;
                }
                // Reached only after saveWifiGps has started. On a validation error the dialog
                // stays open with the entered values.
                dialog9.dismiss();
            }
        });

        // cancel button click listener
        buttonCancel9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog9.dismiss();
            }
        });

        dialog9.setCanceledOnTouchOutside(false);
        dialog9.show();
    }

    /**
     * validates time format (HH:mm)
     *
     * @param time the time string to validate
     * @return true if valid, false otherwise
     */
    private boolean isValidTime(String time) {
        // Accepts hours 0 to 23 with one or two digits and minutes with exactly two digits. "7:05"
        // and "07:05" pass; "24:00" and "07:5" fail. null is refused before matching.
        if (time == null) return false;
        // Pattern for HH:mm format (24-hour format)
        String timePattern = "^([01]?[0-9]|2[0-3]):[0-5][0-9]$";
        return time.matches(timePattern);
    }

    /**
     * checks if start time is strictly before end time
     *
     * @param startTime the start time (HH:mm)
     * @param endTime the end time (HH:mm)
     * @return true if start < end, false otherwise or if parsing fails
     */
    private boolean isStartBeforeEnd(String startTime, String endTime) {
        try {
            // Both strings parse to times on the same date, so before compares only hour and
            // minute. A parse error or equal times return false.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            java.util.Date start = sdf.parse(startTime);
            java.util.Date end = sdf.parse(endTime);

            return start.before(end);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sound picker for the screen models without volume control. It preselects the current code,
     * offers FF, 80 and 88, and on submit sends beepType through setBeep.
     */
    private void showBeepDialog(String title, String subtitle, String hint, String beep) {
        Dialog dialog10 = new Dialog(this, R.style.Dialog);
        dialog10.setContentView(R.layout.dialog_select_item);
        TextView type10 = dialog10.findViewById(R.id.title);
        TextView title10 = dialog10.findViewById(R.id.title1);
        TextView item10 = dialog10.findViewById(R.id.item1);
        Button buttonSubmit10 = dialog10.findViewById(R.id.select);
        Button buttonCancel10 = dialog10.findViewById(R.id.cancel);
        type10.setText(title);
        title10.setText(subtitle);
        item10.setHint(hint);

        // Only the three known codes are preselected. For any other code the field's text is not
        // set here, and beepType stays as it was until the user picks.
        if (beep.equals("FF")) {
            item10.setText("蜂鸣");
            beepType = beep;
        } else if (beep.equals("80")) {
            item10.setText("振动");
            beepType = beep;
        } else if (beep.equals("88")) {
            item10.setText("蜂鸣+振动");
            beepType = beep;
        }

        PopupListWindow popupListWindow = new PopupListWindow(this, this);
        Map<String, Object> map = new HashMap<>();
        map.put("id", "FF");
        map.put("name", "蜂鸣");
        popupListWindow.addItem(map);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("id","80");
        map2.put("name","振动");
        popupListWindow.addItem(map2);
        Map<String, Object> map3 = new HashMap<>();
        map3.put("id","88");
        map3.put("name","蜂鸣+振动");
        popupListWindow.addItem(map3);
        popupListWindow.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> item) {
                item10.setText(item.get("name").toString());
                popupListWindow.dismiss();
                beepType = item.get("id").toString();
            }
        });

        item10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupListWindow.setWidth(item10.getWidth());
                popupListWindow.setFocusable(true);
                popupListWindow.setTouchable(true);
                popupListWindow.showAsDropDown(item10);
            }
        });

        // 点击按钮
        buttonSubmit10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item10.length() > 0) {
                    // In this method, the field gets text only from the preselect or a pick, and
                    // both also set beepType, so the code sent matches the label shown.
                    setBeep(deviceId, beepType);
                    dialog10.dismiss();
                } else {
                    ToastUtils.showShortToast(DeviceManager.this, "请选择声音");
                }
            }
        });

        buttonCancel10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog10.dismiss();
            }
        });

        dialog10.setCanceledOnTouchOutside(false);
        dialog10.show();
    }

    /**
     * Variant for the volume-control model. It has the same sound popup plus two volume bars and
     * start and end times, all sent together through setBeepSchedule.
     */
    private void showBeepVolumeDialog(String beep) {
        Dialog dialog10 = new Dialog(this, R.style.Dialog);
        dialog10.setContentView(R.layout.dialog_beep_volume);

        TextView title = dialog10.findViewById(R.id.title);
        TextView item1 = dialog10.findViewById(R.id.title1);
        TextView startTime = dialog10.findViewById(R.id.begin_time);
        TextView endTime = dialog10.findViewById(R.id.finish_time);
        SeekBar formerVolume = dialog10.findViewById(R.id.former_volume);
        SeekBar controlVolume = dialog10.findViewById(R.id.control_volume);
        Button buttonSubmit10 = dialog10.findViewById(R.id.select);
        Button buttonCancel10 = dialog10.findViewById(R.id.cancel);

        // Gives the thumbs and tracks of both bars the same tint.
        formerVolume.getThumb().setColorFilter(Color.parseColor("#3e87f9"), PorterDuff.Mode.SRC_ATOP);
        formerVolume.getProgressDrawable().setColorFilter(Color.parseColor("#3e87f9"), PorterDuff.Mode.SRC_ATOP);
        controlVolume.getThumb().setColorFilter(Color.parseColor("#3e87f9"), PorterDuff.Mode.SRC_ATOP);
        controlVolume.getProgressDrawable().setColorFilter(Color.parseColor("#3e87f9"), PorterDuff.Mode.SRC_ATOP);

        if (beep.equals("FF")) {
            item1.setText("蜂鸣");
            beepType = beep;
        } else if (beep.equals("80")) {
            item1.setText("振动");
            beepType = beep;
        } else if (beep.equals("88")) {
            item1.setText("蜂鸣+振动");
            beepType = beep;
        }

        PopupListWindow popupListWindow = new PopupListWindow(this, this);
        Map<String, Object> map = new HashMap<>();
        map.put("id", "FF");
        map.put("name", "蜂鸣");
        popupListWindow.addItem(map);
        Map<String, Object> map2 = new HashMap<>();
        map2.put("id","80");
        map2.put("name","振动");
        popupListWindow.addItem(map2);
        Map<String, Object> map3 = new HashMap<>();
        map3.put("id","88");
        map3.put("name","蜂鸣+振动");
        popupListWindow.addItem(map3);
        popupListWindow.setListener(new OnPopupItemListener() {
            @Override
            public void onItemSelected(Map<String, Object> item) {
                item1.setText(item.get("name").toString());
                popupListWindow.dismiss();
                beepType = item.get("id").toString();
            }
        });

        item1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupListWindow.setWidth(item1.getWidth());
                popupListWindow.setFocusable(true);
                popupListWindow.setTouchable(true);
                popupListWindow.showAsDropDown(item1);
            }
        });

        startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both times come from 24-hour pickers that open at 00:00 and pad to two digits,
                // for example 22:00. They are not compared with each other before sending.
                new TimePickerDialog(DeviceManager.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hour, mins;
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            mins = "0" + minute;
                        } else {
                            mins = "" + minute;
                        }
                        startTime.setText(hour + ":" + mins);
                    }
                }, 0, 0, true).show();
            }
        });

        endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(DeviceManager.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String hour, mins;
                        if (hourOfDay < 10) {
                            hour = "0" + hourOfDay;
                        } else {
                            hour = "" + hourOfDay;
                        }
                        if (minute < 10) {
                            mins = "0" + minute;
                        } else {
                            mins = "" + minute;
                        }
                        endTime.setText(hour + ":" + mins);
                    }
                }, 0, 0, true).show();
            }
        });

        // 点击按钮
        buttonSubmit10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item1.length() > 0) {
                    // Sends the bars' progress values and the time texts as they stand. A sound
                    // must be chosen, but the times and volumes can be left unchanged.
                    setBeepSchedule(deviceId, beepType, formerVolume.getProgress(), controlVolume.getProgress(),
                            startTime.getText().toString(), endTime.getText().toString());
                    dialog10.dismiss();
                } else {
                    ToastUtils.showShortToast(DeviceManager.this, "请选择声音类型");
                }
            }
        });

        buttonCancel10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog10.dismiss();
            }
        });

        dialog10.setCanceledOnTouchOutside(false);
        dialog10.show();
    }

    /**
     * Does nothing. Each dialog registers its own listener with setListener, and those listeners
     * update the field text and the selected ids.
     */
    @Override
    public void onItemSelected(Map<String, Object> item) {

    }
}
