/*
 * Adds an email plan. The user enters a name that must match an email-address pattern, picks a
 * department, start and end times and a send hour, and submits these as JSON to the server.
 * Network calls start on new threads and report back only by posting numbered messages to the
 * handler, which shows or hides the progress dialog, shows toasts and navigates. To choose a
 * department, the screen fetches the department list and opens DepartmentActivity with it; a
 * "Department" broadcast tagged for this screen then supplies the chosen id and label. onCreate
 * must find the views before binding listeners, and onDestroy unregisters the receiver and drops
 * queued messages.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import app.dropdown.OnPopupItemListener;
import app.dropdown.PopupListWindow;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmailManagerAdd extends BaseActivity implements OnPopupItemListener {
	/**
	 * Receives every background result; it is built in the constructor, so it uses the looper of
	 * the thread that creates the activity.
	 */
	private Handler handler;

	private PopupListWindow hourPopup;

	private Bean bean;

	/**
	 * Department rows as maps with "id", "pid" and "name" keys. loadDepartments refills it, and it
	 * is passed whole to DepartmentActivity.
	 */
	private List<Map<String, Object>> departments;

	private TextView backButton, submitButton, departmentView, startTimeView, endTimeView, sendHourView;

	private ProgressDialog progressDialog;

	/**
	 * Id of the chosen department, set only by departmentReceiver; it stays null until a matching
	 * broadcast arrives.
	 */
	private String areaId;

	private EditText nameInput;

	/**
	 * Hour of day (0 to 23) from the hour popup. If the user never picks one, 0 is sent.
	 */
	private int sendHour = 0;

	@SuppressLint("HandlerLeak")
	public EmailManagerAdd() {
		bean = Bean.getInstance();
		departments = new ArrayList<Map<String, Object>>();
		// Message codes: 0 shows the progress dialog with msg.obj as text, 1 opens the department
		// picker, 2 shows an error toast, 3 shows a success toast and closes the screen, and 402
		// clears the task and opens login.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					String content = (String) msg.obj;
					showProgress(content);
				}
				if (msg.what == 1) {
					dismissProgress();
					Intent modify = new Intent(EmailManagerAdd.this, DepartmentActivity.class);
					// The "activity" tag matches the one departmentReceiver checks, so only picks
					// meant for this screen are applied.
					modify.putExtra("activity", "EmailManagerAdd");
					modify.putExtra("listDepartment", (Serializable) departments);
					startActivity(modify);
					overridePendingTransition(R.anim.activity_next_in, R.anim.activity_next_out);
				}
				if (msg.what == 2) {
					String content = (String) msg.obj;
					dismissProgress();
					ToastUtils.showShortToast(EmailManagerAdd.this, content);
				}
				if (msg.what == 3) {
					String content = (String) msg.obj;
					dismissProgress();
					ToastUtils.showShortToast(EmailManagerAdd.this, content);
					EmailManagerAdd.this.finish();
					overridePendingTransition(R.anim.activity_previous_in, R.anim.activity_previous_out);
				}
				if (msg.what == 402) {
					String msgString = (String) msg.obj;
					dismissProgress();
					ToastUtils.showShortToast(EmailManagerAdd.this, msgString);
					// finishAffinity closes this screen and the activities beneath it in the task
					// before login starts, so back navigation cannot return to them.
					finishAffinity();
					Intent login = new Intent(EmailManagerAdd.this, LoginActivity.class);
					startActivity(login);
				}
			}
		};
	}

	private BroadcastReceiver departmentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both the action and the "activity" extra must match; a broadcast for another screen
			// is ignored, leaving the label and areaId unchanged.
			if (intent.getAction().equals("Department")) {
				if ("EmailManagerAdd".equals(intent.getStringExtra("activity"))) {
					String id = intent.getStringExtra("id");
					String str = intent.getStringExtra("value");
					departmentView.setText(str);
					areaId = id;
				}
			}
		}
	};

	private void loadDepartments() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loading message goes through the handler because the dialog must be
					// created on the handler's thread, not on this worker thread.
					handler.obtainMessage(0, EmailManagerAdd.this.getResources().getString(R.string.loading))
							.sendToTarget();
					String path = Bean.ServerURL + "/api/v1/areas";
					Map<String, String> headParams = new HashMap<String, String>();
					// The stored token is sent as the Authorization header on every request from
					// this screen.
					headParams.put("Authorization", bean.getToken());
					HttpUtils.get(path, null, headParams, new HttpCallback.StringCallback() {
						@Override
						public void onFailure(Call call, Exception e) {
							handler.obtainMessage(2, EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
									.sendToTarget();
							LogUtils.logDebug("异常：" + e.getMessage());
						}

						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("返回：" + response);
							try {
								JSONObject jsonObj = new JSONObject(response);
								int code = jsonObj.getInt("code");
								jsonObj.getString("errorMsg");
								String data = jsonObj.getString("data");
								if (code == 200) {
									// The list is cleared only on a 200 response, so a failed
									// reload keeps the previous rows.
									departments.clear();
									JSONArray jsonArr = new JSONArray(data);
									for (int i = 0; i < jsonArr.length(); i++) {
										JSONObject tempObj = jsonArr.getJSONObject(i);
										String id = tempObj.getString("id");
										String pid = "0";
										// isNull is also true when the key is absent. Top-level
										// entries therefore get pid "0". For example,
										// {"id":"5","parentId":null,"name":"HQ"} is stored as id
										// "5", pid "0".
										if (!tempObj.isNull("parentId")) {
											pid = tempObj.getString("parentId");
										}
										String name = tempObj.getString("name");

										Map<String, Object> tempMap = new HashMap<String, Object>();

										tempMap.put("id", id);
										tempMap.put("pid", pid);
										tempMap.put("name", name);
										departments.add(tempMap);
									}
									// Message 1 is sent only after the whole array is parsed; a
									// bad element goes to the catch, and message 2 is sent
									// instead.
									handler.sendEmptyMessage(1);
									LogUtils.logDebug("获取部门成功");
								} else if (code == 401) {
									handler.obtainMessage(2,
											EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
											.sendToTarget();
									// On 401 an error toast is queued and
									// DeviceHelper.refreshToken is called; the request itself is
									// not retried here.
									DeviceHelper.refreshToken(EmailManagerAdd.this);
								} else if (code == 402) {
									handler.obtainMessage(402,
											EmailManagerAdd.this.getResources().getString(R.string.un_login))
											.sendToTarget();
								} else {
									LogUtils.logDebug("获取部门异常 code：" + code);
									handler.obtainMessage(2,
											EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
											.sendToTarget();
								}
							} catch (Exception e) {
								LogUtils.logDebug("获取部门返回异常：" + e.getMessage());
								handler.obtainMessage(2,
										EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
										.sendToTarget();
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					LogUtils.logInfo("获取部门Exception:" + e.getMessage());
					handler.obtainMessage(2, EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
							.sendToTarget();
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void submitEmailPlan() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					handler.obtainMessage(0, EmailManagerAdd.this.getResources().getString(R.string.loading))
							.sendToTarget();
					String path = Bean.ServerURL + "/api/v1/planEmails";
					Map<String, String> headParams = new HashMap<String, String>();
					headParams.put("Authorization", bean.getToken());
					JSONObject jsonObj = new JSONObject();
					// The body holds the current text of the time views, such as "08:30", and the
					// sendHour int rather than its "08:00" label.
					jsonObj.put("areaId", areaId);
					jsonObj.put("name", nameInput.getText().toString());
					jsonObj.put("sendHour", sendHour);
					jsonObj.put("startTime", startTimeView.getText().toString());
					jsonObj.put("endTime", endTimeView.getText().toString());
					LogUtils.logDebug(jsonObj.toString());
					HttpUtils.postJson(path, jsonObj.toString(), headParams, new HttpCallback.StringCallback() {

						@Override
						public void onFailure(Call call, Exception e) {
							LogUtils.logDebug("异常：" + e.getMessage());
							handler.obtainMessage(2, EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
									.sendToTarget();
						}

						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("返回：" + response);
							try {
								JSONObject jsonObj = new JSONObject(response);
								int code = jsonObj.getInt("code");
								jsonObj.getString("errorMsg");
								jsonObj.getString("data");
								if (code == 200) {
									// Message 3 closes the screen after the toast, so a successful
									// add returns to the previous activity.
									handler.obtainMessage(3, "添加成功").sendToTarget();
									LogUtils.logDebug("添加邮件成功");
								} else if (code == 401) {
									handler.obtainMessage(2,
											EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
											.sendToTarget();
									DeviceHelper.refreshToken(EmailManagerAdd.this);
								} else if (code == 402) {
									handler.obtainMessage(402,
											EmailManagerAdd.this.getResources().getString(R.string.un_login))
											.sendToTarget();
								} else {
									LogUtils.logDebug("添加邮件异常 code：" + code);
									handler.obtainMessage(2,
											EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
											.sendToTarget();
								}
							} catch (Exception e) {
								LogUtils.logDebug("添加邮件返回异常：" + e.getMessage());
								handler.obtainMessage(2,
										EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
										.sendToTarget();
								e.printStackTrace();
							}
						}
					});
				} catch (Exception e) {
					LogUtils.logInfo("添加邮件Exception:" + e.getMessage());
					handler.obtainMessage(2, EmailManagerAdd.this.getResources().getString(R.string.loadDataErr))
							.sendToTarget();
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void dismissProgress() {
		// The dialog is cancelled and released only while it is showing. showProgress calls this
		// before it builds a new dialog, so at most one dialog is kept in the field.
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EmailManagerAdd.this.finish();
				overridePendingTransition(R.anim.activity_previous_in, R.anim.activity_previous_out);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in order: empty name, then empty department label, then the email
				// pattern on the name text. The first failing check shows its toast, and nothing
				// is submitted.
				if (nameInput.length() <= 0) {
					ToastUtils.showShortToast(EmailManagerAdd.this, "名称不能为空");
				} else if (departmentView.getText().length() <= 0) {
					ToastUtils.showShortToast(EmailManagerAdd.this, "请选择部门");
				} else {
					if (EmailManagerAdd.isValidEmail(nameInput.getText().toString())) {
						submitEmailPlan();
					} else {
						ToastUtils.showShortToast(EmailManagerAdd.this, "邮箱格式不正确");
					}
				}
			}
		});
		departmentView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each tap fetches the list again; the picker opens only through message 1, after
				// a successful load.
				loadDepartments();
			}
		});
		startTimeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog timeDialog = new TimePickerDialog(EmailManagerAdd.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

								// Hour and minute are zero-padded to two digits. For example,
								// hourOfDay 9 and minute 5 give "09:05", and 14 and 30 give
								// "14:30".
								String hour = "";
								if (hourOfDay < 10) {
									hour = "0" + hourOfDay;
								} else {
									hour = "" + hourOfDay;
								}
								String sminute = "";
								if (minute < 10) {
									sminute = "0" + minute;
								} else {
									sminute = "" + minute;
								}
								startTimeView.setText(hour + ":" + sminute);
							}
						}, 0, 0, true);
				timeDialog.show();
			}
		});
		endTimeView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog timeDialog = new TimePickerDialog(EmailManagerAdd.this,
						new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

								String hour = "";
								if (hourOfDay < 10) {
									hour = "0" + hourOfDay;
								} else {
									hour = "" + hourOfDay;
								}
								String sminute = "";
								if (minute < 10) {
									sminute = "0" + minute;
								} else {
									sminute = "" + minute;
								}
								endTimeView.setText(hour + ":" + sminute);
							}
						}, 0, 0, true);
				timeDialog.show();
			}
		});

		// 创建popupwindow
		hourPopup = new PopupListWindow(EmailManagerAdd.this, EmailManagerAdd.this);

		// Builds 24 items, with ids 0 to 23 and labels padded the same way. For example, id 7 gets
		// the label "07:00" and id 15 gets "15:00".
		for (int i = 0; i < 24; i++) {
			Map<String, Object> tempMap = new HashMap<String, Object>();
			tempMap.put("id", i);
			if (i < 10) {
				tempMap.put("name", "0" + i + ":00");
			} else {
				tempMap.put("name", i + ":00");
			}

			hourPopup.addItem(tempMap);
		}

		hourPopup.setListener(new OnPopupItemListener() {
			@Override
			public void onItemSelected(Map<String, Object> item) {
				// The id was stored as an Integer above, so the cast recovers the hour number sent
				// as sendHour.
				sendHour = (Integer) item.get("id");
				sendHourView.setText(item.get("name").toString());
				hourPopup.dismiss();
			}
		});

		sendHourView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The popup is given the field's width each time it opens, because the width is
				// only known after layout.
				hourPopup.setWidth(sendHourView.getWidth());
				hourPopup.setFocusable(true);
				hourPopup.setTouchable(true);
				hourPopup.showAsDropDown(sendHourView);
			}
		});
	}

	private void findViews() {
		backButton = (TextView) findViewById(R.id.editmapBackButton);
		submitButton = (TextView) findViewById(R.id.editmapSaveButton);
		nameInput = (EditText) findViewById(R.id.nameInput);
		departmentView = (TextView) findViewById(R.id.departmentView);
		startTimeView = (TextView) findViewById(R.id.startTimeView);
		endTimeView = (TextView) findViewById(R.id.endTimeView);
		sendHourView = (TextView) findViewById(R.id.sendHourView);
	}

	public static boolean isValidEmail(String email) {
		Pattern p = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,}|[0-9]{1,3})(\\]?)$");
		Matcher m = p.matcher(email);
		// matches() requires the whole string to fit, so leading or trailing spaces make the check
		// fail.
		return m.matches();
	}

	private void registerDepartmentReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("Department");
		// Registered in onCreate and unregistered in onDestroy. The receiver therefore stays
		// active while the picker is in front and this screen is paused.
		registerReceiver(departmentReceiver, filter);
	}

	private void showProgress(String progressMsg) {
		// Any earlier dialog is dismissed before a new one replaces the field.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(progressMsg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		// The listener returns false, so key events, including back, reach the dialog's default
		// handling.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Key events are not consumed here
				return false;
			}
		});
		progressDialog.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_emailmanageredit);
		// findViews runs before bindListeners because the listeners are attached to the fields
		// that findViews fills.
		DeviceHelper.setStatusBarTransparent(this);
		findViews();
		bindListeners();
		registerDepartmentReceiver();
	}

	protected void onDestroy() {
		unregisterReceiver(departmentReceiver);
		// Removes queued messages so that a late network result cannot show toasts or start
		// activities after destruction; the dialog is dismissed next so it is not left attached to
		// this activity's window.
		handler.removeCallbacksAndMessages(null);
		dismissProgress();
		super.onDestroy();
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onItemSelected(Map<String, Object> item) {

	}
}
