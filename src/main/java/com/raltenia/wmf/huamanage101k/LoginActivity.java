/*
 * Runs the sign-in screen. On creation it loads saved settings, then either shows a consent dialog
 * or goes straight to recording the device id and checking for a newer build. Log-in and the
 * update check build their URLs from the static Bean.ServerURL, which initViews loads from
 * preferences and the server dialog rewrites. Network work starts on plain threads, and its
 * callbacks post numbered messages to a Handler that shows progress, toasts errors or opens the
 * next screen. A successful log-in leaves its results in the shared Bean instance and in the
 * "HUAMANAGE101K_Data" preferences, which also hold the login name, server address and consent
 * flag.
 */
package com.raltenia.wmf.huamanage101k;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.utils.CryptoUtils;
import com.raltenia.wmf.utils.DeviceHelper;
import com.raltenia.wmf.utils.HttpUtils;
import com.raltenia.wmf.utils.LogUtils;
import com.raltenia.wmf.utils.ToastUtils;
import com.raltenia.wmf.utils.StringCallback;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private Button loginButton;
	private EditText usernameInput;
	private EditText passwordInput;
	private TextView serverAddressView;
	private TextView wechatLoginView;
	private TextView versionView;
	private TextView findPwdView;
	private TextView cancelAccountView;
	private TextView registerView;
	private TextView userAgreementView;
	private TextView privacyPolicyView;
	private CheckBox agreeCheckBox;
	/**
	 * prefs and prefsEditor are created together in initViews and shared by log-in, the consent
	 * dialog and the server dialog; each write through the editor here is followed by commit, so
	 * the value is stored before the next screen opens.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Bean.getInstance() serves as a shared holder; login writes the token, permission list and
	 * nickname into it before leaving this screen.
	 */
	private Bean bean = Bean.getInstance();
	private ProgressDialog progressDialog;
	/**
	 * Fallback used when preferences hold no "ServerURL" key, both at start-up and when the server
	 * dialog reads its value back.
	 */
	private String defaultServerUrl = "https://www.appserver.example/app";
	private IWXAPI wxApi;

	/**
	 * Only entry checked by checkPermissions; the whole array, not just the missing entries, is
	 * passed to the permission request.
	 */
	private String[] permissions = {
			android.Manifest.permission.INTERNET
	};
	/**
	 * Cleared at the start of each checkPermissions call; only its size is used, to decide whether
	 * a request is needed.
	 */
	private List<String> missingPermissions = new ArrayList<String>();

	/*
	 * Handler:跳转到不同界面
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		// Created without a Looper argument while the activity is constructed, so it is bound to
		// the main thread and every branch below runs there; worker threads in login only post to
		// it. Code 1 shows a spinner with msg.obj as text, 2 closes it and toasts msg.obj, 3 and 4
		// close it and leave this screen, 5 opens the store page.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {//显示进度
				showProgress((String) msg.obj);
			}
			if (msg.what == 2) {//登录失败，弹出出错信息
				dismissProgress();
				ToastUtils.showShortToast(LoginActivity.this, (String) msg.obj);
			}
			// Both success branches call finish, so Back from the next screen does not return to
			// log-in.
			if (msg.what == 3) {//登录成功，跳转到用户界面
				dismissProgress();
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
				finish();
			}
			// The login name is read from the input field when the message is handled rather than
			// carried in the message, so it is whatever the field holds at that moment.
			if (msg.what == 4) {//登录成功，跳转到短信验证界面
				dismissProgress();
				Intent intent = new Intent(LoginActivity.this, SMSVerificationActivity.class);
				intent.putExtra("loginName", usernameInput.getText().toString().trim());
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
				finish();
			}
			// Posted by the update dialog's confirm button; opens the app page in the store app
			// when DeviceHelper reports that package installed, otherwise a web page in the
			// browser.
			if (msg.what == 5) {//跳转到应用宝集合页
				if (DeviceHelper.isAppInstalled(LoginActivity.this, "com.tencent.android.qqdownloader")) {
					// 如果安装了应用宝，通过 scheme 跳到应用宝
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.raltenia.wmf.huamanage101k"));
					intent.setPackage("com.tencent.android.qqdownloader");
					startActivity(intent);
				} else {
					// 如果没有安装应用宝，通过 H5 链接在浏览器中打开
					Uri uri = Uri.parse("https://migmkt.qq.com/g/myapp/yyb-common.html?ADTAG=buy.bd.yyb01");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		}
	};

	/*
	 * 函数:登录
	 */
	private void login(String loginName, String pwd) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Posted before the request so the spinner appears first; showProgress itself
					// runs on the main thread through the handler.
					handler.obtainMessage(1, getResources().getString(R.string.notice_login)).sendToTarget();
					// Built at call time from the static Bean.ServerURL, so an address saved in
					// the server dialog applies to the next log-in.
					String url = Bean.ServerURL + "/api/v1/login_android";
					HashMap<String, String> headers = new HashMap<String, String>();
					headers.put("Content-Type", "application/json;charset=UTF-8");
					HashMap<String, Object> postData = new HashMap<String, Object>();
					postData.put("username", loginName);
					// The password goes through CryptoUtils.encode before sending; the device
					// number comes from Bean, set by initViews, checkPermissions or
					// onRequestPermissionsResult.
					postData.put("password", CryptoUtils.encode(pwd));
					postData.put("imei", bean.getDeviceNumber());
					// HttpUtils delivers the reply to these callbacks; a transport failure lands
					// in onFailure and becomes the generic server-error toast.
					HttpUtils.get(url, postData, null, new StringCallback() {
						@Override
						public void onFailure(Call call, Exception e) {
							handler.obtainMessage(2, getResources().getString(R.string.notice_server_err)).sendToTarget();
							LogUtils.logDebug("异常：" + e.getMessage());
						}
						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("返回");
							try {
								// errorMsg and data are read before the code is tested, so a reply
								// missing either key throws and the catch below shows the
								// server-error toast even for codes such as 301.
								JSONObject json = new JSONObject(response);
								int code = json.getInt("code");
								String msg = json.getString("errorMsg");
								String data = json.getString("data");
								// Code 200 is a full log-in: the session is stored, including the
								// refresh token, and message 3 opens MainActivity.
								if(code == 200) {
									JSONObject jsonObject = new JSONObject(data);
									String nickname = jsonObject.getString("nickname");
									String token = jsonObject.getString("token");
									String refreshToken = jsonObject.getString("refreshToken");
									boolean superAdmin = jsonObject.getBoolean("superAdmin");
									boolean firstLogin = jsonObject.getBoolean("firstLogin");
									// perms is taken as text and parsed as a JSON array; each
									// element's toString goes into the list, so ["a",1] becomes
									// "a" and "1".
									String perms = jsonObject.getString("perms");
									List<String> permsList = new ArrayList<String>();
									JSONArray jsonArray = new JSONArray(perms);
									for (int i = 0; i < jsonArray.length(); i++) {
										permsList.add(jsonArray.get(i).toString());
									}
									bean.setSuperAdmin(superAdmin);
									bean.setFirstLogin(firstLogin);
									bean.setListAuthority(permsList);
									bean.setToken(token);
									bean.setRefreshToken(refreshToken);
									bean.setUserName(nickname);
									// Saves the name that initViews pre-fills on the next start
									// and drops any stored "Password" entry.
									prefsEditor.putString("LoginName", loginName);
									prefsEditor.remove("Password");
									prefsEditor.putString("RefreshToken", refreshToken);
									prefsEditor.commit();
									handler.sendEmptyMessage(3);
								} else if(code == 301) {
									handler.obtainMessage(2, getResources().getString(R.string.notice_login_err)).sendToTarget();
								} else if(code == 202) {
									// Code 202 repeats the 200 steps except that no refresh token
									// is read or saved, then message 4 sends the user to SMS
									// verification.
									JSONObject jsonObject = new JSONObject(data);
									String nickname = jsonObject.getString("nickname");
									String token = jsonObject.getString("token");
									boolean superAdmin = jsonObject.getBoolean("superAdmin");
									boolean firstLogin = jsonObject.getBoolean("firstLogin");
									String perms = jsonObject.getString("perms");
									List<String> permsList = new ArrayList<String>();
									JSONArray jsonArray = new JSONArray(perms);
									for (int i = 0; i < jsonArray.length(); i++) {
										permsList.add(jsonArray.get(i).toString());
									}
									bean.setSuperAdmin(superAdmin);
									bean.setFirstLogin(firstLogin);
									bean.setListAuthority(permsList);
									bean.setToken(token);
									bean.setUserName(nickname);
									prefsEditor.putString("LoginName", loginName);
									prefsEditor.remove("Password");
									prefsEditor.commit();
									handler.sendEmptyMessage(4);
								} else if(code == 302){
									handler.obtainMessage(2, "账号已过期").sendToTarget();
								} else {
									handler.obtainMessage(2, msg + " code:" + code).sendToTarget();;
								}
							} catch (Exception ex) {
								// Any parse error, including a missing field inside data, closes
								// the spinner with the server-error toast.
								LogUtils.logDebug("登录返回异常：" + ex.getMessage());
								handler.obtainMessage(2, getResources().getString(R.string.notice_server_err)).sendToTarget();
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					// Catches failures raised before the request is handed off, such as reading
					// resources or building parameters; without this message the spinner from code
					// 1 would stay up.
					handler.obtainMessage(2, getResources().getString(R.string.notice_server_err)).sendToTarget();
					LogUtils.logInfo("Exception:" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/*
	 * 函数:检查软件更新
	 */
	private void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The update check sends no parameters and depends only on the server address.
					String url = Bean.ServerURL + "/apk/UpdateApp.html";
					HashMap<String, Object> postData = null;
					HttpUtils.getSimple(url, postData, new StringCallback() {
						@Override
						public void onFailure(Call call, Exception e) {
							LogUtils.logDebug("异常：" + e.getMessage());
						}
						@Override
						public void onSuccess(String response) {
							LogUtils.logDebug("返回：" + response);
							try {
								JSONObject json = new JSONObject(response);
								// The reply's version is read as a double and compared with
								// DeviceHelper.getVersionCode: a larger number opens the update
								// dialog, an equal or smaller one only logs. A reply lacking any
								// of the three keys throws and is only logged.
								double code = json.getDouble("version");
								String description = json.getString("description");
								String apkurl = json.getString("apkurl");
								if(code > DeviceHelper.getVersionCode(LoginActivity.this)) {
									showUpdateDialog(apkurl);
								} else {
									LogUtils.logDebug("当前已是最新版本");
								}
							} catch (Exception ex) {
								LogUtils.logDebug("在线更新返回异常：" + ex.getMessage());
								ex.printStackTrace();
							}
						}
					});
				} catch (Exception ex) {
					LogUtils.logInfo("Exception:" + ex.getMessage());
					ex.printStackTrace();
				}
			}
		}).start();
	}

	/*
	 * 关闭进度框
	 */
	private void dismissProgress() {
		// The isShowing test lets this be called when no spinner is up; clearing the field makes
		// the next showProgress build a fresh dialog.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}

	/*
	 * 函数:点击用户协议阅读提示
	 */
	private SpannableString buildAgreementText() {
		// The eight leading spaces indent the paragraph and also fix the offsets below: characters
		// 28 to 33 are 《用户协议》 and 35 to 40 are 《隐私政策》, with end offsets 34 and 41 exclusive.
		SpannableString spannable = new SpannableString("        你可以在登录页面或者关于我们页面中，点击《用户协议》和《隐私政策》" + "来查看详细信息，请点击“同意”开始接受我们的服务。");
		// Each link gets three spans on the same range: underline, click handler and blue colour,
		// so editing the text means recounting the ranges in all six setSpan calls.
		spannable.setSpan(new UnderlineSpan(), 28, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		}, 28, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), 28, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The second link opens PrivacyActivity; both ClickableSpans respond only because
		// showAgreementDialog sets LinkMovementMethod on the view.
		spannable.setSpan(new UnderlineSpan(), 35, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		}, 35, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorBlue)), 35, 41, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannable;
	}

	/*
	 * 函数:绑定监听
	 */
	private void bindListeners() {
		// Checks run in order: consent box, then both fields non-empty after trimming, then at
		// least six characters in the password field; the first failing check shows its toast and
		// stops.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (agreeCheckBox.isChecked()) {
					if (usernameInput.getText().toString().trim().length() > 0 && passwordInput.getText().toString().trim().length() > 0) {
						if (passwordInput.length() >= 6) {
							login(usernameInput.getText().toString().trim(), passwordInput.getText().toString().trim());
						} else {
							ToastUtils.showShortToast(LoginActivity.this, R.string.notice_pwd_low);
						}
					} else {
						ToastUtils.showShortToast(LoginActivity.this, R.string.notice_no_usernamepwd);
					}
				} else {
					ToastUtils.showShortToast(LoginActivity.this, "请阅读并同意示例应用的《用户协议》和《隐私政策》");
				}
			}
		});
		registerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, Regist1Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		findPwdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, FindPwd1Activity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		cancelAccountView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, CancellationActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		// Lets the user point later requests at another server; see showServerDialog.
		serverAddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showServerDialog();
			}
		});
		userAgreementView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, AgreementActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		privacyPolicyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LoginActivity.this, PrivacyActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_rightleft, R.anim.out_rightleft);
			}
		});
		// Returning false leaves the long press unconsumed, so only default handling follows.
		versionView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return false;
			}
		});
		wechatLoginView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without the WeChat app installed only a toast appears; otherwise an
				// authorisation request with scope snsapi_userinfo is handed to the SDK, and
				// nothing in this class receives its reply.
				if (!wxApi.isWXAppInstalled()) {
					ToastUtils.showShortToast(LoginActivity.this, "您的设备未安装微信客户端");
				} else {
					final SendAuth.Req req = new SendAuth.Req();
					req.scope = "snsapi_userinfo";
					req.state = "wechat_sdk_demo_test";
					wxApi.sendReq(req);
				}
			}
		});
	}

	/*
	 * 函数:检查应用权限
	 */
 	private void checkPermissions(){
		//逐个判断是否还有未授予的权限
		//在列表中存储未授予的权限
		missingPermissions.clear();
		// Collects each permission not yet granted; if any remain, the system prompt is requested
		// with code 100 and the flow resumes in onRequestPermissionsResult, otherwise the device
		// id and update check run at once.
		for (int i = 0; i < permissions.length; i++){
			if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permissions[i]);
			}
		}
		// 申请权限
		if (missingPermissions.size() > 0) {
			//有权限没有通过，需要申请
			ActivityCompat.requestPermissions(this, permissions, 100);
		}else{
			//说明权限都已经通过，可以做你想做的事情去
			bean.setDeviceNumber(DeviceHelper.getDeviceId(this));
			//检测是否有新版本
			checkUpdate();
		}
	}

	/*
	 * 函数:初始化控件
	 */
	private void initViews() {
		//登录按钮
		loginButton = (Button) findViewById(R.id.loginButton);
		//服务器地址
		serverAddressView = (TextView) findViewById(R.id.serverAddressView);
		//版本号
		versionView = (TextView) findViewById(R.id.versionView);
		//查找后未使用
		TextView titleView = (TextView) findViewById(R.id.titleView);
		//注册账号
		registerView = (TextView) findViewById(R.id.registerView);
		//找回用户名/密码
		findPwdView = (TextView) findViewById(R.id.findPwdView);
		//注销账号
		cancelAccountView = (TextView) findViewById(R.id.cancelAccountView);
		//用户协议
		userAgreementView = (TextView) findViewById(R.id.userAgreementView);
		//隐私政策
		privacyPolicyView = (TextView) findViewById(R.id.privacyPolicyView);
		//微信登录
		wechatLoginView = (TextView) findViewById(R.id.wechatLoginView);
		//用户输入框
		usernameInput = (EditText) findViewById(R.id.usernameInput);
		//密码输入框
		passwordInput = (EditText) findViewById(R.id.passwordInput);
		//阅读协议勾选框
		agreeCheckBox = (CheckBox) findViewById(R.id.agreeCheckBox);
		//偏好设置
		prefs = getSharedPreferences("HUAMANAGE101K_Data",MODE_PRIVATE);
		// One editor is kept for the activity's lifetime and reused by every write.
		prefsEditor = prefs.edit();
		//显示版本号
		versionView.setText("V" + DeviceHelper.getVersionName(this));
		//刷新登录名
		usernameInput.setText(prefs.getString("LoginName", null));
		//读取服务器地址
		Bean.ServerURL = prefs.getString("ServerURL", defaultServerUrl);
		// Consent from an earlier run skips the dialog and the permission check, going straight to
		// the device id and update check; Bean.ServerURL is set just above so checkUpdate uses the
		// saved server.
		if(prefs.getBoolean("Agreement", false)) {
			bean.setDeviceNumber(DeviceHelper.getDeviceId(this));
			//检测是否有新版本
			checkUpdate();
		} else {
			// On first run the dialog decides what happens next: agreeing continues with
			// checkPermissions, declining closes the screen.
			showAgreementDialog();
		}
	}

	/*
	 * 弹出用户协议对话框
	 */
	private void showAgreementDialog() {
		//初始化对话框
		final Dialog agreementDialog = new Dialog(this, R.style.activity_dialog);
		//加载界面
		agreementDialog.setContentView(R.layout.dialog_agreement);
		// The three ids come from dialog_agreement; agreementView needs LinkMovementMethod for its
		// clickable spans to receive taps.
		TextView agreeButton = (TextView)agreementDialog.findViewById(R.id.dialogConfirmButton);
		TextView disagreeButton = (TextView)agreementDialog.findViewById(R.id.dialogCancelButton);
		TextView agreementView = (TextView) agreementDialog.findViewById(R.id.agreementView);
		agreementView.setText(buildAgreementText());
		agreementView.setMovementMethod(LinkMovementMethod.getInstance());
		//监听函数
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is committed before checkPermissions runs, so a later start skips the
				// dialog even if permission handling is interrupted.
				prefsEditor.putBoolean("Agreement", true);
				prefsEditor.commit();
				checkPermissions();
				agreementDialog.dismiss();
			}
		});
		disagreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining closes this activity while the flag stays unset, so the dialog appears
				// again on the next start.
				finish();
				agreementDialog.dismiss();
			}
		});
		agreementDialog.setCanceledOnTouchOutside(false);
		// Back doesn't close it either: agreeing is what sets the device id that log-in sends.
		agreementDialog.setCancelable(false);
		agreementDialog.show();
	}

	/*
	 * 显示进度对话框
	 */
	private void showProgress(String msg) {
		// Clears any earlier spinner first, so the field never loses track of a dialog that is
		// still showing.
		dismissProgress();
		progressDialog = new ProgressDialog(LoginActivity.this);
		progressDialog.setMessage(msg);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		// Returning false leaves key handling to the dialog's defaults, so Back can still close
		// the spinner while the request carries on.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		progressDialog.show();
	}

	/*
	 * 弹出服务器参数对话框
	 */
	private void showServerDialog() {
		//初始化对话框
		final Dialog serverDialog = new Dialog(this, R.style.activity_dialog);
		//加载界面
		serverDialog.setContentView(R.layout.dialog_server);
		//服务器地址输入框
		final EditText serverUrlInput = (EditText) serverDialog.findViewById(R.id.serverUrlInput);
		//确认和取消按钮
		Button confirmButton = (Button)serverDialog.findViewById(R.id.dialogConfirmButton);
		Button cancelButton = (Button)serverDialog.findViewById(R.id.dialogCancelButton);
		//默认显示当前服务器地址
		serverUrlInput.setText(prefs.getString("ServerURL", defaultServerUrl));
		//监听函数
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The trimmed text is saved even when empty; because the key then exists, the
				// read-back yields an empty string, not defaultServerUrl.
				prefsEditor.putString("ServerURL", serverUrlInput.getText().toString().trim());
				prefsEditor.commit();
				// Reading back from prefs keeps Bean.ServerURL equal to the stored value that
				// initViews loads on the next start.
				Bean.ServerURL = prefs.getString("ServerURL", defaultServerUrl);
				ToastUtils.showShortToast(LoginActivity.this, R.string.notice_server_updated);
				serverDialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				serverDialog.dismiss();
			}
		});
		serverDialog.setCanceledOnTouchOutside(false);
		serverDialog.show();
	}

	/*
	 * 弹出软件新版本对话框
	 */
	private void showUpdateDialog(final String url) {
		//初始化对话框
		final Dialog updateDialog = new Dialog(this, R.style.activity_dialog);
		//加载界面
		updateDialog.setContentView(R.layout.dialog_confirm);
		//确认和取消按钮
		Button confirmButton = (Button)updateDialog.findViewById(R.id.dialogConfirmButton);
		Button cancelButton = (Button)updateDialog.findViewById(R.id.dialogCancelButton);
		//监听函数
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The URL travels as msg.obj to the handler's code 5 branch.
				handler.obtainMessage(5, url).sendToTarget();
				updateDialog.dismiss();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDialog.dismiss();
			}
		});
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run before bindListeners, which calls methods on the views initViews
		// looks up.
		setContentView(R.layout.activity_login);
		DeviceHelper.setTransparentStatusBar(this, 0xff000000);
		// 微信接口，与设置页的分享相同
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");

		//初始化控件
		initViews();
		//绑定监听
		bindListeners();
	}

	@Override
	protected void onDestroy() {
		// Dropping queued messages first keeps a late success message from starting another screen
		// after destruction; the spinner is then closed so it does not outlive the window.
		handler.removeCallbacksAndMessages(null);
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * 系统给apk授权后回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only code 100, the one checkPermissions uses, is handled; each result is just logged,
		// and the device id and update check follow whether or not anything was granted.
		if(100 == requestCode) {
			for (int i = 0; i < grantResults.length; i++) {
				LogUtils.logInfo( "permissions:" + permissions[i] + " grantResults:" + grantResults[i]);
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED){
				}
			}
			//无论是否授权都继续
			bean.setDeviceNumber(DeviceHelper.getDeviceId(this));
			//检查更新
			checkUpdate();
		}
	}

	@Override
	protected void onResume() {
		// Reads a separate "userInfo" file; a non-empty responseInfo is logged and the whole file
		// is cleared, so the same value is not logged on a later resume.
		SharedPreferences userInfo = getSharedPreferences("userInfo",MODE_PRIVATE);
		String responseInfo = userInfo.getString("responseInfo","");
		if(!responseInfo.isEmpty()) {
			LogUtils.logDebug("responseInfo:" + responseInfo);
			SharedPreferences.Editor editor = getSharedPreferences("userInfo",MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
		}
		super.onResume();
	}
}
