/*
 * Collects the filters for an assessment statistics query and passes them as a map to
 * AssessmentStatisticsDetailsActivity. onCreate sets up the views and listeners, starts a
 * background request for the department list, and registers a receiver. That receiver writes the
 * ids chosen in the picker screens into fields that default to "all". When Query is tapped, the
 * date and time texts are parsed and checked for order and a 90-day limit, and only the filters
 * that differ from "all" are put in the map.
 */
package com.raltenia.wmf.huamanage101k;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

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

public class AssessmentStatisticsQueryActivity extends BaseActivity implements
		OnPopupItemListener {

	private TextView startDateText;
	private TextView endDateText;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView lineText;
	private TextView userText;//人员
	private TextView typeText;//类型
	private TextView checkpointText;//巡检站点
	private TextView departmentText;
	private TextView backButton;
	private Button queryButton;

	private Bean bean = Bean.getInstance();
	/**
	 * The value "all" means no filter. Each id field that still holds "all" is left out of the
	 * parameter map when Query is tapped.
	 */
	private String lineId = "all";
	private String checkpointId = "all";
	/**
	 * This starts as "line" and can only be changed to the popup ids "line" or "user", so the type
	 * parameter is always sent.
	 */
	private String type = "line";//查询类型  line线路 user人员
	private String patrolmanId = "all";
	/**
	 * Filled by the loadDepartments callback. If the department picker is opened before the
	 * response arrives, it gets the list as it stands, which may be empty.
	 */
	private List<Map<String, Object>> departments = new ArrayList<Map<String, Object>>();
	private String areaId = "all";

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 接收部门选择结果
			if (intent.getAction().equals("Department")) {
				// Only department results tagged with the activity name sent at 337 are applied,
				// so picks made for other screens are ignored.
				if ("AssessmentQueryActivity".equals(intent.getStringExtra("activity"))) {
					String deptId = intent.getStringExtra("id");
					String deptName = intent.getStringExtra("value");
					departmentText.setText(deptName);
					areaId = deptId;
				}
			}
			// 接收线路、巡检站点、人员的选择结果
			if (intent.getAction().equals("SelectData")) {
				// A missing id defaults to 0 and is stored as "0", not "all", so it still becomes
				// a filter.
				long id = intent.getLongExtra("id", 0);
				String name = intent.getStringExtra("name");
				// This local type shadows the field, so selection broadcasts never change the
				// query type.
				String type = intent.getStringExtra("type");
				// 巡检站点
				if("Node".equals(type)) {
					// The long is turned into its decimal text, e.g. 15 becomes "15", to match the
					// String fields sent as parameters.
					checkpointId = "" + id;
					checkpointText.setText(name);
				}
				// 线路
				if("Line".equals(type)) {
					lineId = "" + id;
					lineText.setText(name);
				}
				// 人员
				if("User".equals(type)) {
					patrolmanId = ""+id;
					userText.setText(name);
				}
			}
		}
	};

	/**
	 * Sends the request from a new thread and rebuilds departments from the response. On failure
	 * it only logs, and the list keeps its previous contents.
	 */
	private void loadDepartments() {
		// 新开一个线程发送请求
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String url = Bean.ServerURL + "/api/v1/areas";
					// 构造请求头
					Map<String, String> headers = new HashMap<String, String>();
					// The session token from the Bean singleton is sent unchanged as the
					// Authorization header.
					headers.put("Authorization", bean.getToken());
					HttpUtils.get(url, null, headers, new HttpCallback.StringCallback() {
						@Override
						public void onFailure(Call call, Exception e) {
							LogUtils.logDebug("异常："	+ e.getMessage());
						}

						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("返回：" + response);
							try {
								JSONObject resultJson = new JSONObject(response);

								// 解析返回的JSON
								int code = resultJson.getInt("code");
								// getString throws if errorMsg or data is absent, so such a
								// response goes to the catch below even when code is 200.
								String errorMsg = resultJson.getString("errorMsg");
								// data is read as JSON text and parsed again as an array at 131.
								Object data = resultJson.getString("data");

								// 返回值为200时解析部门列表；否则记录错误码
								if (code == 200) {
									// Cleared before refilling so a repeated load does not
									// duplicate entries.
									departments.clear();
									JSONArray dataArr = new JSONArray((String) data);
									for (int i = 0; i < dataArr.length(); i++) {
										JSONObject department = dataArr.getJSONObject(i);
										String deptId = department.getString("id");
										// A parentId that is missing or JSON null becomes "0",
										// which marks the department as a root.
										String deptPid = "0";
										if(!department.isNull("parentId")) {
											deptPid = department.getString("parentId");
										}
										String deptName = department.getString("name");
										// Each entry is kept with the keys id, pid and name, all
										// as strings.
										Map<String, Object> department2 = new HashMap<String, Object>();
										department2.put("id", deptId);
										department2.put("pid", deptPid);
										department2.put("name", deptName);
										departments.add(department2);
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

	private void setListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.zoom_enter2, R.anim.zoom_exit2);
			}
		});
		queryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 开始时间不能大于结束时间
				long startTime = DateUtils.parseTime(
						startDateText.getText().toString() + " " + startTimeText.getText().toString(),
						"yyyy-MM-dd HH:mm");
				long endTime = DateUtils.parseTime(
						endDateText.getText().toString() + " " + endTimeText.getText().toString(),
						"yyyy-MM-dd HH:mm");
				// Equal times are refused too, e.g. 08:00 to 08:00 on the same day.
				if (startTime >= endTime) {
					ToastUtils.showShortToast(AssessmentStatisticsQueryActivity.this, "开始时间不能大于结束时间");
					return;
				}
				// 查询时间范围不能大于90天
				if(endTime - startTime > 3*30*86400*1000L) {
					ToastUtils.showShortToast(AssessmentStatisticsQueryActivity.this, "查询范围不能大于90天");
					return;
				}
				// 构造请求参数
				Map<String, String> rotaParameters = new HashMap<String, String>();
				// The start text is parsed again, giving the same epoch milliseconds as startTime,
				// sent as a decimal string.
				rotaParameters.put("startTime",
						"" + DateUtils.parseTime(startDateText.getText().toString() + " "
								+ startTimeText.getText().toString(), "yyyy-MM-dd HH:mm"));
				// One second is added to the end, so a chosen 10:00 is sent as 10:00:01.
				rotaParameters.put("endTime",
						"" + (DateUtils.parseTime(endDateText.getText().toString() + " "
								+ endTimeText.getText().toString(), "yyyy-MM-dd HH:mm") + 1000));
				if(!"all".equals(areaId)) {
					rotaParameters.put("areaId", areaId);
				}
				if (!"all".equals(lineId)) {
					rotaParameters.put("lineId", lineId);
				}
				if(!"all".equals(checkpointId)) {
					rotaParameters.put("checkpointId", checkpointId);
				}
				if(!"all".equals(type)) {
					rotaParameters.put("type", type);
				}
				if(!"all".equals(patrolmanId)) {
					rotaParameters.put("patrolmanId", patrolmanId);
				}
				// 跳转绩效测评及统计页面
				Intent intent = new Intent(AssessmentStatisticsQueryActivity.this,
						AssessmentStatisticsDetailsActivity.class);
				// The HashMap is sent as Serializable; the details screen receives it under the
				// key "Map".
				intent.putExtra("Map", (Serializable) rotaParameters);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		startDateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Calendar calendar = Calendar.getInstance();
				DatePickerDialog dialog = new DatePickerDialog(
					AssessmentStatisticsQueryActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker arg0, int year, int month,
							int day) {
							// DatePicker months are zero-based, hence the increment. Month and day
							// are zero-padded, e.g. month 0 and day 5 give year-01-05, matching
							// the yyyy-MM-dd pattern parsed at query time.
							String date = "";
							month++;
							if (month < 10) {
								date += year + "-0" + month;
							} else {
								date += year + "-" + month;
							}
							if (day < 10) {
								date += "-0" + day;
							} else {
								date += "-" + day;
							}
							startDateText.setText(date);
						}
					}, calendar.get(Calendar.YEAR), calendar
							.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
				// 3600*24*365 fits in an int before the long multiply. The picker allows dates up
				// to about one year ahead.
				dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 3600 * 24 * 365 * 1000L);
				// 3600*24*365*10 is 315,360,000, still within int range before the multiply by
				// 1000L. The picker allows dates back about ten years.
				dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 3600 * 24 * 365 * 10 * 1000L);
				dialog.show();
			}
		});
		endDateText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Calendar calendar = Calendar.getInstance();
				DatePickerDialog dialog = new DatePickerDialog(
					AssessmentStatisticsQueryActivity.this,
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker arg0, int year, int month,
							int day) {
							String date = "";
							month++;
							if (month < 10) {
								date += year + "-0" + month;
							} else {
								date += year + "-" + month;
							}
							if (day < 10) {
								date += "-0" + day;
							} else {
								date += "-" + day;
							}
							endDateText.setText(date);
						}
					}, calendar.get(Calendar.YEAR), calendar
							.get(Calendar.MONTH), calendar
							.get(Calendar.DAY_OF_MONTH));
				// Same limits as the start picker, so both ends of the range use the same bounds.
				dialog.getDatePicker().setMaxDate(System
						.currentTimeMillis() + 3600 * 24 * 365 * 1000L);
				dialog.getDatePicker().setMinDate(System
						.currentTimeMillis() - 3600 * 24 * 365 * 10 * 1000L);
				dialog.show();
			}
		});
		startTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The dialog always opens at 00:00 in 24-hour mode, whatever the text currently
				// shows.
				new TimePickerDialog(AssessmentStatisticsQueryActivity.this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker arg0, int hour,
						  	int minute) {
							// Zero-padding keeps the HH:mm pattern, e.g. hour 9 and minute 5 give
							// "09:05".
							String hourString = "" + hour;
							String minuteString = "" + minute;
							if (hour < 10) {
								hourString = "0" + hourString;
							}
							if (minute < 10) {
								minuteString = "0" + minuteString;
							}
							startTimeText.setText(hourString + ":"
							  	+ minuteString);
						}
					}, 0, 0, true).show();
			}
		});
		endTimeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new TimePickerDialog(AssessmentStatisticsQueryActivity.this,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker arg0, int hour,
						  	int minute) {
							String hourString = "" + hour;
							String minuteString = "" + minute;
							if (hour < 10) {
								hourString = "0" + hourString;
							}
							if (minute < 10) {
								minuteString = "0" + minuteString;
							}
							endTimeText.setText(hourString + ":" + minuteString);
						}
					}, 0, 0, true).show();
			}
		});
		// 部门选择
		departmentText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AssessmentStatisticsQueryActivity.this, DepartmentActivity.class);
				intent.putExtra("activity", "AssessmentQueryActivity");
				// The list is passed as it is when clicked; results come back through the
				// "Department" broadcast.
				intent.putExtra("listDepartment", (Serializable) departments);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		// 线路选择
		lineText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The "Type" extra picks what to select; the matching "SelectData" broadcast type
				// sets lineId.
				Intent intent = new Intent(AssessmentStatisticsQueryActivity.this, SelectActivity.class);
				intent.putExtra("Type", "Line");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		// 点位选择
		checkpointText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AssessmentStatisticsQueryActivity.this, SelectActivity.class);
				intent.putExtra("Type", "Node");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
		// 类型
		typePopup = new PopupListWindow(AssessmentStatisticsQueryActivity.this,
				AssessmentStatisticsQueryActivity.this);
		// The popup is built once, with two items. The id of the item picked becomes type and its
		// name is shown.
		Map<String, Object> typeMap = new HashMap<String, Object>();
		typeMap.put("id", "line");
		typeMap.put("name", "按线路");
		typePopup.addItem(typeMap);
		Map<String, Object> typeMap2 = new HashMap<String, Object>();
		typeMap2.put("id", "user");
		typeMap2.put("name", "按人员");
		typePopup.addItem(typeMap2);
		// Picks are handled by this listener, which also closes the popup.
		typePopup.setListener(new OnPopupItemListener() {
			@Override
			public void onItemSelected(Map<String, Object> item) {
				type = item.get("id").toString();
				typeText.setText(item.get("name").toString());
				typePopup.dismiss();
			}
		});
		typeText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The width is set from typeText each time the popup opens, so it matches the
				// field's current width.
				typePopup.setWidth(typeText.getWidth());
				typePopup.setFocusable(true);
				typePopup.setTouchable(true);
				typePopup.showAsDropDown(typeText);
			}
		});
		// 人员选择
		userText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AssessmentStatisticsQueryActivity.this, SelectActivity.class);
				intent.putExtra("Type", "User");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
			}
		});
	}
	/**
	 * Assigned in setListeners, so it is null until that method has run.
	 */
	private PopupListWindow typePopup;
	
	private void initViews() {
		backButton = (TextView) findViewById(R.id.backText);
		startTimeText = (TextView) findViewById(R.id.startTimeText);
		endTimeText = (TextView) findViewById(R.id.endTimeText);
		startDateText = (TextView) findViewById(R.id.startDateText);
		endDateText = (TextView) findViewById(R.id.endDateText);
		lineText = (TextView) findViewById(R.id.lineText);
		userText = (TextView) findViewById(R.id.userText);
		typeText = (TextView) findViewById(R.id.typeText);
		queryButton = (Button) findViewById(R.id.queryButton);
		checkpointText = (TextView) findViewById(R.id.checkpointText);
		departmentText = (TextView) findViewById(R.id.departmentText);
		// The default range runs from yesterday to today. The time texts keep their layout values.
		startDateText.setText(DateUtils.addDays(DateUtils.getCurrentDate("yyyy-MM-dd"), -1));
		endDateText.setText(DateUtils.getCurrentDate("yyyy-MM-dd"));
	}

	/**
	 * 注册广播接收器
	 */
	private void registerReceiver2() {
		IntentFilter attFilter = new IntentFilter();
		attFilter.addAction("Department");
		attFilter.addAction("SelectData");
		// From API 33 on, the receiver is registered as not exported, so broadcasts from other
		// apps do not reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			this.registerReceiver(receiver, attFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, attFilter);
		}
	}
	
	/** 当Activity第一次被创建的时候被调用 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
	  	setContentView(R.layout.asstatistics_activity);
	  	DeviceHelper.setStatusBarTransparent(this);

	  	// initViews must run before setListeners because the listeners use the views. The receiver
	  	// is registered in onCreate, before any picker can return a result.
	  	initViews();
	  	setListeners();
	  	loadDepartments();
	  	registerReceiver2();
	  }

	@Override
	protected void onDestroy() {
	  	// Matches the registration in onCreate. Removing it would leave the receiver registered
	  	// after the activity is gone.
	  	unregisterReceiver(receiver);
	  	super.onDestroy();
	}

	@Override
	protected void onPause() {
	  	super.onPause();
	}

	@Override
	protected void onResume() {
	  	super.onResume();
	}

	/**
	 * Needed for the OnPopupItemListener interface; type picks are handled by the listener set at
	 * 374.
	 */
	@Override
	public void onItemSelected(Map<String, Object> item) {
	}
}
