/*
 * Shows the splash screen, loads the server base URL from private preferences into the static
 * `Bean.ServerURL`, and after 500 ms reads the stored refresh token. With no token it opens the
 * login screen. Otherwise a worker thread sends the token to the refresh endpoint. A 200 response
 * fills the shared `Bean` singleton with the user's data and opens `MainActivity`. A network
 * failure, another code or an unreadable reply shows a toast and falls back to login, and each
 * path finishes the splash so Back cannot return to it.
 */
package com.raltenia.wmf.huamanage101k;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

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
 * 应用首屏
 */
public class SplashActivity extends AppCompatActivity {
    /**
     * Created while the activity is constructed on the main thread, so the delayed start check
     * posted in `onCreate` runs on that thread. `onDestroy` removes it, so the check cannot fire
     * after the screen is gone.
     */
    private Handler handler = new Handler();
    private SharedPreferences preferences;
    /**
     * Shared store for the login result; later screens read the token, permissions and user name
     * from it.
     */
    private Bean bean = Bean.getInstance();
    /**
     * Fallback base URL, used only when preferences hold no "ServerURL" entry.
     */
    private String defaultServerUrl = "https://api.example/service";

    /**
     * 跳转到登录界面
     */
    protected void navigateToLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
        // Finishing removes the splash from the back stack after the slide transition is set.
        finish();
    }

    /**
     * 自动登录
     */
    protected void autoLogin(final String token) {
        LogUtils.logInfo("token: ***");
        Thread mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Relies on `onCreate` having set `Bean.ServerURL` before the delayed check
                    // calls this method.
                    String urlPath = Bean.ServerURL + "/api/v1/refreshToken";
                    Map<String, String> map = new HashMap<>();
                    map.put("Authorization", token);

                    HttpUtils.get(urlPath, null, map, new StringCallback() {
                        @Override
                        public void onFailure(Call call, Exception e) {
                            ToastUtils.showShortToast(SplashActivity.this, "自动登录超时，请重新登录");
                            LogUtils.logDebug("异常：" + e.getMessage());
                            navigateToLogin();
                        }

                        @Override
                        public void onSuccess(String response) {
                            LogUtils.logDebug("返回：" + response);
                            try {
                                // Expected envelope: integer code, errorMsg, and data as a JSON
                                // string parsed a second time below. A missing key throws, which
                                // lands in the catch and sends the user to login.
                                JSONObject jb = new JSONObject(response);
                                int code = jb.getInt("code");
                                String errorMsg = jb.getString("errorMsg");
                                String data = jb.getString("data");
                                if (code == 200) {
                                    JSONObject jsonObject = new JSONObject(data);
                                    String nickname = jsonObject.getString("nickname");
                                    String newToken = jsonObject.getString("token");
                                    String refreshToken = jsonObject.getString("refreshToken");
                                    boolean superAdmin = jsonObject.getBoolean("superAdmin");
                                    boolean firstLogin = jsonObject.getBoolean("firstLogin");

                                    //登录权限
                                    String perms = jsonObject.getString("perms");
                                    List<String> listAuthority = new ArrayList<>();
                                    // perms is itself JSON array text, and each element is
                                    // stringified, e.g. `["a","b"]` yields a list of two entries.
                                    JSONArray authorityArray = new JSONArray(perms);
                                    int authorityArraySize = authorityArray.length();
                                    for (int index = 0; index < authorityArraySize; index++) {
                                        listAuthority.add(authorityArray.get(index).toString());
                                    }

                                    // All fields are written to `Bean` before `MainActivity`
                                    // starts, so the next screen sees the refreshed token and
                                    // rights.
                                    bean.setSuperAdmin(superAdmin);
                                    bean.setFirstLogin(firstLogin);
                                    bean.setListAuthority(listAuthority);
                                    bean.setToken(newToken);
                                    bean.setRefreshToken(refreshToken);
                                    bean.setUserName(nickname);
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
                                    finish();
                                } else {
                                    // Any code other than 200, expired or not, is handled as a
                                    // failed auto-login.
                                    ToastUtils.showShortToast(SplashActivity.this, "自动登录超时，请重新登录");
                                    navigateToLogin();
                                }
                            } catch (Exception e) {
                                LogUtils.logDebug("登录返回异常：" + e.getMessage());
                                ToastUtils.showShortToast(SplashActivity.this, "自动登录超时，请重新登录");
                                navigateToLogin();
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    LogUtils.logInfo("Exception:"+e.getMessage());
                    ToastUtils.showShortToast(SplashActivity.this, "自动登录超时，请重新登录");
                    navigateToLogin();
                    e.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DeviceHelper.setTransparentStatusBar(SplashActivity.this, R.color.background);
        setContentView(R.layout.activity_splash);

        preferences = getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE);
        // The static field makes every later request across screens use this base URL.
        Bean.ServerURL = preferences.getString("ServerURL", defaultServerUrl);

        // The 500 ms delay keeps the splash visible before any navigation happens.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The empty default means a missing key and an empty stored value both lead to the
                // login screen.
                String token = preferences.getString("RefreshToken", "");

                //如果token不存在，则跳转到登录页面。否则执行自动登录
                if ("".equals(token)) {
                    navigateToLogin();
                } else {
                    autoLogin(token);
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Passing null clears every pending runnable and message posted to this handler.
        handler.removeCallbacksAndMessages(null);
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
}
