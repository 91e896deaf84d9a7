/*
 * Lets a signed-in user change their password. The submit listener checks the three trimmed inputs
 * locally, then changePassword posts them on a background thread and routes each outcome back to
 * the main-thread handler as a message code. Code 1 shows the spinner, 2 hides it and shows a
 * toast, and 402 shows a toast, finishes this screen and those beneath it, and opens login. A
 * successful change wipes the saved login name, password and refresh token from the private
 * preferences file before sending 402, so the user must sign in again with the new password.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpCallback;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {

	private TextView backView;
	private Button submitButton;
	private EditText oldPwdInput, newPwdInput, rePwdInput;

	private ProgressDialog progressDialog;
	/**
	 * Shared singleton; only its token is read here, for the Authorization header.
	 */
	private Bean bean = Bean.getInstance();
	private SharedPreferences prefs;
	/**
	 * Created once in initViews, and changePassword's success path writes through it, so initViews
	 * must run before any submit.
	 */
	private SharedPreferences.Editor prefsEditor;

	/**
	 * Overwritten on each submit with the trimmed field text.
	 */
	private String oldPwd, newPwd, rePwd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changepwd_activity);
		DeviceHelper.setStatusBarTransparent(this);
		initViews();
		bindListeners();
	}

	private void initViews() {
		backView = findViewById(R.id.back_view);
		submitButton = findViewById(R.id.submit_button);
		oldPwdInput = findViewById(R.id.oldpwd_input);
		newPwdInput = findViewById(R.id.newpwd_input);
		rePwdInput = findViewById(R.id.repwd_input);
		prefs = getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
	}

	private void bindListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.activity_enter2, R.anim.activity_leave2);
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oldPwd = oldPwdInput.getText().toString().trim();
				newPwd = newPwdInput.getText().toString().trim();
				rePwd = rePwdInput.getText().toString().trim();
				// Whitespace-only input trims to empty and counts as blank, so it gets the Alert2
				// toast rather than a request.
				if (oldPwd.length() > 0 && newPwd.length() > 0 && rePwd.length() > 0) {
					// Only the new and repeated values are compared, after trimming; e.g. "abc1"
					// and "abc1 " both become "abc1" and pass.
					if (newPwd.equals(rePwd)) {
						changePassword(oldPwd, newPwd, rePwd);
					} else {
						ToastUtils.showShortToast(getApplicationContext(), R.string.repwd_error);
					}
				} else {
					ToastUtils.showShortToast(getApplicationContext(), R.string.Alert2);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Queued messages are dropped first so a late reply cannot show a dialog or start login on
		// a destroyed activity.
		handler.removeCallbacksAndMessages(null);
		dismissProgress();
		super.onDestroy();
	}

	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and handleMessage runs there. The worker thread and HTTP callbacks only send messages to it.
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
				ToastUtils.showShortToast(ChangePwdActivity.this, (String) msg.obj);
			}
			if (msg.what == 3) {
				dismissProgress();
			}
			if (msg.what == 402) {
				dismissProgress();
				ToastUtils.showShortToast(ChangePwdActivity.this, (String) msg.obj);
				finishAffinity();
				Intent intent = new Intent(ChangePwdActivity.this, LoginActivity.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * All three values, including the repeated one, are encoded with CryptoUtils.encode and sent
	 * as oldPwd, newPwd and rePwd.
	 */
	private void changePassword(final String oldPwd, final String newPwd, final String rePwd) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// The spinner is shown before the request, and every path below ends in
					// message 2 or 402, both of which hide it.
					handler.obtainMessage(1, getResources().getString(R.string.Handle2)).sendToTarget();
					String url =Bean.ServerURL + "/api/v1/changePwd";
					Map<String, Object> params = new HashMap<>();
					params.put("oldPwd", CryptoUtils.encode(oldPwd));
					params.put("newPwd", CryptoUtils.encode(newPwd));
					params.put("rePwd", CryptoUtils.encode(rePwd));
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", bean.getToken());
					HttpUtils.post(url, params, headers, new HttpCallback.StringCallback() {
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
								// A JSON null errorMsg becomes "", so the fallback toast reads
								// like " code:500" instead of failing.
								String errorMsg = root.isNull("errorMsg") ? "" : root.getString("errorMsg");
								// The value is unused, but a reply without a data key throws here
								// and is reported as the generic Handle3 failure.
								root.getString("data");
								if (code == 200) {
									prefsEditor.putString("LoginName", "");
									prefsEditor.putString("Password", "");
									prefsEditor.putString("RefreshToken", "");
									// commit writes synchronously, so the credentials are cleared
									// before the 402 message sends the user to login.
									prefsEditor.commit();
									handler.obtainMessage(402, getResources().getString(R.string.changepwd_t1)).sendToTarget();
								} else {
									if (code == 301) {
										LogUtils.logDebug("修改密码异常 code："+code);
										handler.obtainMessage(2, getResources().getString(R.string.changepwd_t2)).sendToTarget();
									} else if (code == 401) {
										handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
										// Token refresh is left to DeviceHelper, and this request
										// is not retried.
										DeviceHelper.refreshToken(ChangePwdActivity.this);
									} else if (code == 402) {
										handler.obtainMessage(402, getResources().getString(R.string.Handle12)).sendToTarget();
									} else {
										// Combines the server text and code; e.g. errorMsg "bad"
										// with code 500 gives "bad code:500".
										handler.obtainMessage(2, errorMsg + " code:" + code).sendToTarget();
									}
								}
							} catch (Exception ex) {
								LogUtils.logDebug("修改密码返回异常："+ex.getMessage());
								handler.obtainMessage(2, getResources().getString(R.string.Handle3)).sendToTarget();
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					// Catches failures while building or sending the request, such as from
					// getResources or encoding, and reports them like a network failure.
					LogUtils.logInfo("修改密码Exception:"+ex.getMessage());
					handler.obtainMessage(2,getResources().getString(R.string.Handle3)).sendToTarget();
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private void showProgress(String message) {
		// Any dialog already showing is cancelled first, so only one is held in progressDialog.
		dismissProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves every key, including back, to the dialog's default
				// handling.
				return false;
			}
		});
		progressDialog.show();
	}

	private void dismissProgress() {
		// The reference is only cleared when the dialog is showing.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}
}
