/*
 * Collects a patrol-record search (a date and time range, plus an optional department, checkpoint,
 * device and patrolman) and opens the details screen with it as a map of query parameters. The
 * department, checkpoint, device and user choices are made in other activities. Those activities
 * report back through "Department" and "SelectData" broadcasts, which the receiver registered in
 * onCreate and unregistered in onDestroy picks up. The department list is fetched on a background
 * thread during creation and handed to the department picker. Each id stays "all" until chosen,
 * and "all" means that parameter is left out of the query.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DateUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class PatrolQueryActivity extends BaseActivity implements OnPopupItemListener {
	private TextView departmentView,nodeView,deviceView,userView,startDateView,endDateView,startTimeView,endTimeView,backView;
	private Button queryButton;
	/**
	 * Shared singleton whose token authorises the department request in getArea.
	 */
	private Bean bean = Bean.getInstance();
	// 部门列表
	private List<Map<String, Object>> listDepartment = new ArrayList<Map<String, Object>>();
	// 部门ID
	private String areaId = "all", nodeId = "all", deviceId = "all",userId="all";

	/**
	 * One listener serves every clickable view and dispatches on the view id, so each view wired
	 * in initListener needs a matching case here.
	 */
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back:
				finish();
				overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
				break;
			case R.id.query:
				// The date and time views are joined into one "yyyy-MM-dd HH:mm" string, which is
				// why the pickers below zero-pad every field.
				long start = DateUtils.parseTime(startDateView.getText().toString()+" "+startTimeView.getText().toString(), "yyyy-MM-dd HH:mm");
				long end = DateUtils.parseTime(endDateView.getText().toString()+" "+endTimeView.getText().toString(), "yyyy-MM-dd HH:mm");
				// Equal start and end times are rejected as well, so the range must be at least
				// one minute long.
				if (start>=end) {
					ToastUtils.showShortToast(PatrolQueryActivity.this, "开始时间不能大于结束时间");
				}else if(end - start > 90 * 24 * 60 * 60 * 1000L  ){
					ToastUtils.showShortToast(PatrolQueryActivity.this, "查询范围不能大于90天");
				}else {
					Map<String, Object> map = new HashMap<String, Object>();
					// Both times go to the next screen as epoch-millisecond strings, parsed a
					// second time from the same text.
					map.put("startTime", "" + DateUtils.parseTime(startDateView.getText().toString()+" "+startTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));
					map.put("endTime",	"" + DateUtils.parseTime(endDateView.getText().toString()+" "+endTimeView.getText().toString(), "yyyy-MM-dd HH:mm"));

					// Only filters the user actually picked are added. The local names are mapped
					// to request keys here: nodeId becomes checkpointId and userId becomes
					// patrolmanId.
					if (!"all".equals(areaId)) {
						map.put("areaId", areaId);
					}
					if(!"all".equals(nodeId)){
						map.put("checkpointId",nodeId);
					}
					if(!"all".equals(deviceId)){
						map.put("deviceId",deviceId);
					}
					if (!"all".equals(userId)) {
						map.put("patrolmanId",userId);
					}
					Intent intent = new Intent(PatrolQueryActivity.this, PatrolDetailsActivity.class);
					// The cast selects the Serializable overload of putExtra, and HashMap
					// implements Serializable.
					intent.putExtra("Map", (Serializable) map);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_open_enter,
							R.anim.activity_open_exit);
				}
				break;
				// Opens on today's date. DatePicker months are zero-based, hence the +1. For
				// example, month index 2 and day 5 become "03" and "05".
				case R.id.patrolStartDate:
					Calendar calendar = Calendar.getInstance();
					DatePickerDialog dialog = new DatePickerDialog(PatrolQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							String m = "" + (month + 1), d = "" + dayOfMonth;
							if (month + 1 < 10)
								m = "0" + (month + 1);
							if (dayOfMonth < 10)
								d = "0" + dayOfMonth;
							startDateView.setText(year + "-" + m + "-" + d);
						}

					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					// The picker only allows dates from 3650 days back to 365 days ahead of now.
					dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
					dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 3650L * 24 * 60 * 60 * 1000);
					dialog.show();
					break;
				case R.id.patrolEndDate:
					// Same as the start date picker but writes to the end date view.
					Calendar calendar2 = Calendar.getInstance();
					DatePickerDialog dialog2 = new DatePickerDialog(PatrolQueryActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							String m = "" + (month + 1), d = "" + dayOfMonth;
							if (month + 1 < 10)
								m = "0" + (month + 1);
							if (dayOfMonth < 10)
								d = "0" + dayOfMonth;
							endDateView.setText(year + "-" + m + "-" + d);
						}

					}, calendar2.get(Calendar.YEAR), calendar2.get(Calendar.MONTH), calendar2.get(Calendar.DAY_OF_MONTH));
					dialog2.getDatePicker().setMaxDate(System.currentTimeMillis() + 365L * 24 * 60 * 60 * 1000);
					dialog2.getDatePicker().setMinDate(System.currentTimeMillis() - 3650L * 24 * 60 * 60 * 1000);
					dialog2.show();
					break;
				// Always opens at 00:00 in 24-hour mode, whatever the view currently shows. Both
				// fields are zero-padded, so 9 and 5 become "09:05".
				case R.id.patrolStartTime:
					new TimePickerDialog(PatrolQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							String h = "" + hourOfDay, m = "" + minute;
							if (hourOfDay < 10)
								h = "0" + hourOfDay;
							if (minute < 10)
								m = "0" + minute;
							startTimeView.setText(h + ":" + m);
						}

					}, 0, 0, true).show();
					break;
				// Same as the start time picker but writes to the end time view.
				case R.id.patrolEndTime:
					new TimePickerDialog(PatrolQueryActivity.this, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							String h = "" + hourOfDay, m = "" + minute;
							if (hourOfDay < 10)
								h = "0" + hourOfDay;
							if (minute < 10)
								m = "0" + minute;
							endTimeView.setText(h + ":" + m);
						}

					}, 0, 0, true).show();
					break;
					// Passes whatever listDepartment holds at click time, so it is empty if
					// getArea has not filled it yet.
					case R.id.department:
						Intent intent = new Intent(PatrolQueryActivity.this, DepartmentActivity.class);
						// This tag comes back in the "Department" broadcast, and the receiver
						// checks it to accept only replies meant for this screen.
						intent.putExtra("activity", "PatrolQueryActivity");
						intent.putExtra("listDepartment", (Serializable) listDepartment);
						startActivity(intent);
						overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
						break;
						// SelectActivity is shared by node, device and user selection. The Type
						// string sent here is expected back as the "type" extra of the
						// "SelectData" broadcast.
						case R.id.node:
							Intent intent1 = new Intent(PatrolQueryActivity.this, SelectActivity.class);
							intent1.putExtra("Type", "Node");
							startActivity(intent1);
							overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
							break;
							case R.id.device:
								Intent intent2 = new Intent(PatrolQueryActivity.this, SelectActivity.class);
								intent2.putExtra("Type", "Device");
								startActivity(intent2);
								overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
								break;
								case R.id.user:
									Intent intent3 = new Intent(PatrolQueryActivity.this, SelectActivity.class);
									intent3.putExtra("Type", "User");
									startActivity(intent3);
									overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
									break;
			}
		}
	};


	/**
	 * Receives choices made in the picker activities and stores each id, the value later sent with
	 * the query.
	 */
	private BroadcastReceiver selectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Accepts department replies only when they carry this activity's tag, since other
			// screens may share the same action.
			if (intent.getAction().equals("Department") && "PatrolQueryActivity".equals(intent.getStringExtra("activity"))) {
				String id = intent.getStringExtra("id");
				String value = intent.getStringExtra("value");
				departmentView.setText(value);
				areaId = id;
			}
			if (intent.getAction().equals("SelectData")) {
				// The id arrives as a long and is kept as a string. A missing extra yields 0,
				// which becomes "0" and, not being "all", is sent as a filter.
				long id = intent.getLongExtra("id", 0l);
				String name = intent.getStringExtra("name");
				String type = intent.getStringExtra("type");
				if ("Node".equals(type)) {
					nodeId = id + "";
					nodeView.setText(name);
				}
				if ("Device".equals(type)) {
					deviceId = id + "";
					deviceView.setText(name);
				}
				if ("User".equals(type)) {
					userId = id + "";
					userView.setText(name);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initUI must run before initListener, because the listener wiring uses the views it looks
		// up.
		setContentView(R.layout.activity_patrol_query);
		// 设置透明状态栏
		DeviceHelper.setStatusBarTransparent(this);
		initUI();
		initListener();
		// Starts the department fetch right away so the list is likely ready before the department
		// view is tapped.
		getArea();
		IntentFilter filter = new IntentFilter();
		filter.addAction("Department");
		filter.addAction("SelectData");
		// Registered for both actions the picker screens broadcast; onDestroy unregisters it.
		registerReceiver(selectReceiver, filter);
	}

	private void initUI() {
		backView=(TextView)findViewById(R.id.back);
		startDateView=(TextView)findViewById(R.id.patrolStartDate);
		endDateView=(TextView)findViewById(R.id.patrolEndDate);
		startTimeView=(TextView)findViewById(R.id.patrolStartTime);
		endTimeView=(TextView)findViewById(R.id.patrolEndTime);
		userView =(TextView)findViewById(R.id.user);
		queryButton=(Button)findViewById(R.id.query);
		nodeView =(TextView)findViewById(R.id.node);
		deviceView =(TextView)findViewById(R.id.device);
		departmentView=(TextView)findViewById(R.id.department);
		// The default range runs from yesterday to today on the date fields. The time fields keep
		// their layout text until a time is picked.
		startDateView.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"),-1));
		endDateView.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
	}

	private void initListener() {
		backView.setOnClickListener(buttonListener);
		startDateView.setOnClickListener(buttonListener);
		endDateView.setOnClickListener(buttonListener);
		startTimeView.setOnClickListener(buttonListener);
		endTimeView.setOnClickListener(buttonListener);
		departmentView.setOnClickListener(buttonListener);
		nodeView.setOnClickListener(buttonListener);
		deviceView.setOnClickListener(buttonListener);
		userView .setOnClickListener(buttonListener);
		queryButton.setOnClickListener(buttonListener);
	}


	// 获取部门
	private void getArea() {
		// The request is started from a new thread so the network call does not run on the main
		// thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = Bean.ServerURL + "/api/v1/areas";
					Map<String, String> header = new HashMap<String, String>();
					// The stored token is sent as the Authorization header value as is.
					header.put("Authorization", bean.getToken());
					HttpUtils.get(url, null, header, new HttpCallback.StringCallback() {

						@Override
						public void onFailure(Call call, Exception e) {
							LogUtils.logDebug("异常：" + e.getMessage());
						}

						@Override
						public void onSuccess(String str) {
							LogUtils.logDebug("返回：" + str);
							try {
								JSONObject object = new JSONObject(str);
								int code = object.getInt("code");
								// getString throws if "errorMsg" or "data" is absent, which sends
								// control to the catch below and leaves the list unchanged.
								String errorMsg = object.getString("errorMsg");
								String data = object.getString("data");
								// Only code 200 replaces the list. Clearing it first keeps a
								// repeated fetch from adding duplicates.
								if (code == 200) {
									listDepartment.clear();
									JSONArray array = new JSONArray(data);
									for (int i = 0; i < array.length(); i++) {
										JSONObject object2 = array.getJSONObject(i);
										String id = object2.getString("id");
										// A null or absent parentId is stored as "0", so every
										// entry has a non-null pid.
										String pid = "0";
										if (!object2.isNull("parentId")) {
											pid = object2.getString("parentId");
										}
										String name = object2.getString("name");
										// Each department becomes an id/pid/name map, the shape
										// passed to DepartmentActivity.
										Map<String, Object> map = new HashMap<String, Object>();
										map.put("id", id);
										map.put("pid", pid);
										map.put("name", name);
										listDepartment.add(map);
									}
									LogUtils.logDebug("获取部门成功");
								} else {
									LogUtils.logDebug("获取部门异常 code：" + code);
								}

							} catch (Exception e) {
								LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
								e.printStackTrace();
							}
						}

					});
				} catch (Exception e) {
					LogUtils.logInfo("获取部门Exception:" + e.getMessage());
					e.printStackTrace();
				}

			}
		}).start();
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		unregisterReceiver(selectReceiver);
		super.onDestroy();
	}

	@Override
	public void onItemSelected(Map<String, Object> item) {

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
