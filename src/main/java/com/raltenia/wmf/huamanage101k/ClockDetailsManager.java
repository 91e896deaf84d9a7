/*
 * Lists the alarm entries of one clock group, received as a serializable map under the "map"
 * extra, and lets the user add or delete entries. Each onResume clears the list and calls
 * loadClocks. That method fetches page 1 on a background thread, converts each ClockDetailDto into
 * a display map and hands the rows to the main-thread handler as message 3. Deleting goes through
 * a confirmation dialog and deleteClock, whose success path reloads page 1 the same way. The
 * group's "id" entry is part of every request URL, and a 402 reply ends the task and opens login.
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

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltenia.wmf.adapter.TimeTipsAdapter;
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.ClockDetailDto;
import com.raltenia.wmf.bean.JsonResult;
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

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 闹钟详情管理
 */
public class ClockDetailsManager extends BaseActivity {

	private TextView backView;
	private TextView addButton;
	private ListView listView;
	private RefreshLayout refreshLayout;
	private long reloadFlag;

	private TimeTipsAdapter adapter;
	private ProgressDialog progressDialog;
	private Bean bean = Bean.getInstance();
	/**
	 * This is the backing list handed to TimeTipsAdapter. Rows are appended in the handler and
	 * emptied in onResume or after a delete, each time followed by notifyDataSetChanged.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<>();
	/**
	 * Replaced in onCreate by the intent extra. Its "id" builds the request URLs, and the whole
	 * map is forwarded to the add screen.
	 */
	private Map<String, Object> clockGroup = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clockdetailsmanager_activity);
		DeviceHelper.setStatusBarTransparent(this);
		// With no "map" extra this is null, and the first loadClocks then fails inside its try
		// block and shows the generic Handle3 toast.
		clockGroup = (Map) getIntent().getSerializableExtra("map");
		initViews();
		bindListeners();
	}

	private void initViews() {
		backView = findViewById(R.id.back_view);
		addButton = findViewById(R.id.add_button);
		listView = findViewById(R.id.listview);
		refreshLayout = findViewById(R.id.refreshLayout);
	}

	private void bindListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_enter2, R.anim.activity_leave2);
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClockDetailsManager.this, ClockDetailsManagerAdd.class);
				// The same group map is passed on so the add screen works on this group, and
				// onResume reloads the list on return.
				intent.putExtra("map", (Serializable) clockGroup);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_enter, R.anim.activity_leave);
			}
		});
		adapter = new TimeTipsAdapter(this, dataList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});
		// The adapter reports a row action by position. That row's "id", set in loadClocks, picks
		// the alarm the dialog will delete.
		adapter.setListener(new TimeTipsAdapter.OnActionListener() {
			@Override
			public void onAction(int position) {
				showDeleteDialog("您确定要删除该闹铃吗？", dataList.get(position).get("id").toString());
			}
		});
		// Pull-to-refresh and load-more are both switched off, so only page 1 is ever requested.
		// The listeners below only end the animation.
		refreshLayout.setEnableRefresh(false);
		refreshLayout.setEnableLoadMore(false);
		refreshLayout.setEnableAutoLoadMore(true);
		refreshLayout.setRefreshHeader(new ClassicsHeader(this));
		ClassicsFooter classicsFooter = new ClassicsFooter(this);
		classicsFooter.setSpinnerStyle(SpinnerStyle.Scale);
		refreshLayout.setRefreshFooter(classicsFooter);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh(RefreshLayout layout) {
				LogUtils.logDebug("下拉刷新成功");
				// Only ends the refresh animation; no data is fetched here.
				layout.finishRefresh(true);
			}
		});
		refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore(RefreshLayout layout) {
				LogUtils.logDebug("上拉加载更多成功");
				refreshLayout.finishLoadMore(true);
			}
		});
	}

	@Override
	protected void onResume() {
		// Every return to this screen, including from the add screen, empties the list and reloads
		// page 1 with 10 items. Rows are appended when the response is handled, so clearing must
		// come first or entries would repeat.
		dataList.clear();
		adapter.notifyDataSetChanged();
		loadClocks("1", "10");
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pending messages are dropped first so a late load or delete reply cannot show a dialog
		// or change the list after destroy.
		handler.removeCallbacksAndMessages(null);
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Main-looper handler. Code 1 shows progress, 2 hides it and toasts the failure, 3 hides it,
	 * appends the loaded rows and redraws the list, and 402 toasts, closes the task and opens
	 * login.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				showProgress((String) msg.obj);
			}
			if (msg.what == 2) {
				dismissProgress();
				ToastUtils.showShortToast(ClockDetailsManager.this, (String) msg.obj);
				// Stops any running load-more or refresh animation and reports failure; case 3
				// reports success instead.
				refreshLayout.finishLoadMore(false);
				refreshLayout.finishRefresh(false);
			}
			if (msg.what == 3) {
				dismissProgress();
				// Rows are appended rather than replaced, which is why onResume and deleteClock
				// empty dataList before each reload.
				dataList.addAll((List<Map<String, Object>>) msg.obj);
				adapter.notifyDataSetChanged();
				refreshLayout.finishLoadMore(true);
				refreshLayout.finishRefresh(true);
			}
			if (msg.what == 402) {
				dismissProgress();
				ToastUtils.showShortToast(ClockDetailsManager.this, (String) msg.obj);
				finishAffinity();
				Intent intent = new Intent(ClockDetailsManager.this, LoginActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Page number and size are sent as string request params, and the callers here always pass "1"
	 * and "10".
	 */
	private void loadClocks(final String pageNum, final String pageSize) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The spinner is shown before the request, and every outcome below sends 2, 3
					// or 402, each of which hides it.
					handler.obtainMessage(1, getResources().getString(R.string.Handle5)).sendToTarget();
					// The group id comes from the map passed to onCreate; e.g. id 7 gives
					// /api/v1/clockGroups/7/clockDetails.
					String url =Bean.ServerURL + "/api/v1/clockGroups/" + clockGroup.get("id") + "/clockDetails";
					Map<String, Object> params = new HashMap<>();
					params.put("pageNum", pageNum);
					params.put("pageSize", pageSize);
					LogUtils.logInfo("当前页码："+pageNum);
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", bean.getToken());
					HttpUtils.get(url, params, headers, new HttpCallback.StringCallback() {
						@Override
						public void onFailure(Call call, Exception ex) {
							LogUtils.logDebug("异常："+ex.getMessage());
							handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
						}

						@Override
						public void onSuccess(String json) {
							LogUtils.logDebug("返回："+json);
							final ObjectMapper mapper = new ObjectMapper();
							// Response fields that JsonResult or ClockDetailDto do not declare are
							// ignored instead of failing the parse.
							mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
							try {
								JsonResult<List<ClockDetailDto>> result = mapper.readValue(json, new TypeReference<JsonResult<List<ClockDetailDto>>>() {
								});
								if (result.getCode() == 200) {
									// Rows are built here and handed over whole in message 3 for
									// the handler to append.
									final List<Map<String, Object>> rows = new ArrayList<>();
									for (int i = 0; i < result.getData().size(); i++) {
										Map<String, Object> item = new HashMap<>();
										item.put("id", result.getData().get(i).getId());
										// The time is shown as hours and minutes, e.g. "07:30".
										item.put("time", DateUtils.formatTime(result.getData().get(i).getTime(), "HH:mm"));
										// Type codes FF, 00, 80 and 88 map to the labels for
										// light, sound, vibration, and sound plus vibration. Any
										// other code leaves the tips text empty.
										item.put("tips", "FF".equals(result.getData().get(i).getType()) ? "灯光" : "00".equals(result.getData().get(i).getType()) ? "声音" : "80".equals(result.getData().get(i).getType()) ? "振动" : "88".equals(result.getData().get(i).getType()) ? "声音+振动" : "");
										// Weekday flags are joined in Monday-to-Sunday order as
										// single Chinese numerals. For example, Monday and
										// Wednesday set gives "一三", and no day set gives "".
										String weekDays = "";
										if (result.getData().get(i).isMon())
											weekDays += "一";
										if (result.getData().get(i).isTue())
											weekDays += "二";
										if (result.getData().get(i).isWed())
											weekDays += "三";
										if (result.getData().get(i).isThu())
											weekDays += "四";
										if (result.getData().get(i).isFri())
											weekDays += "五";
										if (result.getData().get(i).isSat())
											weekDays += "六";
										if (result.getData().get(i).isSun())
											weekDays += "日";
										item.put("week", weekDays);
										rows.add(item);
									}
									 handler.obtainMessage(3, rows).sendToTarget();
								} else if (result.getCode() == 401) {
									// The load is not retried after a 401; DeviceHelper handles
									// the token, and the next onResume reloads.
									handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
									DeviceHelper.refreshToken(ClockDetailsManager.this);
								} else if (result.getCode() == 402) {
									handler.obtainMessage(402, getResources().getString(R.string.Handle12)).sendToTarget();

								} else {
									LogUtils.logDebug("获取闹钟异常 code："+result.getCode());
									// Other codes show the server's errorMsg as the toast text.
									handler.obtainMessage(2, result.getErrorMsg()).sendToTarget();
								}
							} catch (Exception ex) {
								LogUtils.logDebug("获取闹钟返回异常："+ex.getMessage());
								handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					LogUtils.logInfo("获取闹钟Exception:"+ex.getMessage());
					handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Sends an authorised DELETE with no params for one alarm in this group, and no spinner is
	 * shown for it.
	 */
	private void deleteClock(final String clockId) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String url =Bean.ServerURL + "/api/v1/clockGroups/" + clockGroup.get("id").toString() + "/clockDetails/" + clockId;
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", bean.getToken());
					HttpUtils.delete(url, null, headers, new HttpCallback.StringCallback() {
						@Override
						public void onFailure(Call call, Exception ex) {
							LogUtils.logDebug("异常："+ex.getMessage());
							handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
						}

						@Override
						public void onSuccess(String json) {
							LogUtils.logDebug("返回："+json);
							try {
								JSONObject root = new JSONObject(json);
								int code = root.getInt("code");
								// The values are unused, but a reply missing either key throws and
								// is reported as the generic Handle3 failure.
								root.getString("errorMsg");
								root.getString("data");
								if (code == 200) {
									// On success the list is emptied and page 1 reloaded, so the
									// deleted row is gone once the new rows arrive in message 3.
									reloadFlag = 1;
									dataList.clear();
									adapter.notifyDataSetChanged();
									ToastUtils.showShortToast(ClockDetailsManager.this, "删除成功");
									loadClocks("1", "10");
									LogUtils.logDebug("删除闹铃成功");
								} else {
									if (code == 401) {
										handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
										DeviceHelper.refreshToken(ClockDetailsManager.this);
									} else if (code == 402) {
										handler.obtainMessage(402, getResources().getString(R.string.Handle12)).sendToTarget();
									} else {
										LogUtils.logDebug("删除闹铃异常 code："+code);
										// Any other code gets the generic text rather than the
										// server's errorMsg.
										handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
									}
								}
							} catch (Exception ex) {
								LogUtils.logDebug("删除闹铃返回异常："+ex.getMessage());
								handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					// Catches failures while building the request, such as a null group id, and
					// reports them as a generic failure.
					LogUtils.logInfo("删除闹铃Exception:"+ex.getMessage());
					handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private void showProgress(String message) {
		// Only one progress dialog is held at a time, because an existing one is cancelled before
		// the new one is created.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves key handling, including back, to the dialog's default
				// behaviour.
				return false;
			}
		});
		progressDialog.show();
	}

	private void dismissProgress() {
		// progressDialog is only cleared when it is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/**
	 * The confirm listener captures the id, and nothing is sent unless the user presses confirm.
	 */
	private void showDeleteDialog(String message, final String clockId) {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		dialog.setContentView(R.layout.app_customdialog);
		TextView text = dialog.findViewById(R.id.message);
		Button confirmButton = dialog.findViewById(R.id.confirm_button);
		Button cancelButton = dialog.findViewById(R.id.cancel_button);
		text.setText(message);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete runs on its own thread, so the dialog closes without waiting for the
				// reply.
				deleteClock(clockId);
				dialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// Touching outside the dialog does not close it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
}
