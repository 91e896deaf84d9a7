/*
 * Static helpers for the app's activities: renewing the session after a 401, styling the status
 * bar, and reading package and device details. refreshToken sends the saved refresh token to the
 * server and, on code 200, replaces the token, refresh token, permissions and user fields in the
 * Bean singleton. It reports nothing back to its caller, so requests sent before the reply still
 * carry the old token. setTransparentStatusBar builds on setStatusBarTransparent and then lays a
 * colour over the bar. The package lookups return false, empty text or 0 when the package is not
 * found.
 */
package com.raltenia.wmf.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.raltenia.wmf.bean.Bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;

/**
 * 会话续期、窗口样式与设备信息
 */
public class DeviceHelper {

    /**
     * After a 401: renews the session with the saved refresh token (every log-in saves it in the
     * preferences), as SplashActivity.autoLogin does, and fills Bean on code 200. Asynchronous;
     * the request that got the 401 is not repeated.
     */
    public static void refreshToken(Context context) {
        final Bean bean = Bean.getInstance();
        Map<String, String> headers = new HashMap<>();
        // Read from the same preferences file that log-in writes; if the key is missing, the
        // lookup's default is sent as the header.
        headers.put("Authorization", context.getSharedPreferences("HUAMANAGE101K_Data", Context.MODE_PRIVATE)
                .getString("RefreshToken", ""));
        // No query parameters; the callback runs when the reply arrives, after this method has
        // returned.
        HttpUtils.get(Bean.ServerURL + "/api/v1/refreshToken", null, headers, new StringCallback() {
            @Override
            public void onFailure(Call call, Exception e) {
                // Failure is only logged, and Bean keeps its old token.
                LogUtils.logDebug("刷新token异常：" + e.getMessage());
            }

            @Override
            public void onSuccess(String response) {
                LogUtils.logDebug("刷新token返回：" + response);
                try {
                    JSONObject jb = new JSONObject(response);
                    if (jb.getInt("code") == 200) {
                        // data and perms are read as text and parsed again, so each may come
                        // nested or as a string holding JSON.
                        JSONObject data = new JSONObject(jb.getString("data"));
                        List<String> listAuthority = new ArrayList<>();
                        JSONArray authorityArray = new JSONArray(data.getString("perms"));
                        for (int index = 0; index < authorityArray.length(); index++) {
                            // Each permission is stored in its string form, e.g. a number 3
                            // becomes "3".
                            listAuthority.add(authorityArray.get(index).toString());
                        }
                        bean.setSuperAdmin(data.getBoolean("superAdmin"));
                        bean.setFirstLogin(data.getBoolean("firstLogin"));
                        bean.setListAuthority(listAuthority);
                        bean.setToken(data.getString("token"));
                        bean.setRefreshToken(data.getString("refreshToken"));
                        bean.setUserName(data.getString("nickname"));
                    }
                } catch (Exception e) {
                    // A missing key or bad JSON lands here and is only logged.
                    LogUtils.logDebug("刷新token返回异常：" + e.getMessage());
                }
            }
        });
    }

    public static void handleUnauthorized(Context context) {
        refreshToken(context);
    }

    /**
     * 背景全屏、状态栏透明: the layout reaches under a transparent status bar.
     */
    public static void setStatusBarTransparent(Activity activity) {
        Window window = activity.getWindow();
        // A status bar colour takes effect only with translucent status cleared and system bar
        // backgrounds drawn by the window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Content is laid out under the status bar; LAYOUT_STABLE keeps the insets fixed while the
        // bars show or hide.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void initWindow(Activity activity) {
        setStatusBarTransparent(activity);
    }

    /**
     * Full-screen layout with the status bar in the given colour: a colour resource id
     * (SplashActivity) or an ARGB value (LoginActivity) that names no resource.
     */
    public static void setTransparentStatusBar(Activity activity, int color) {
        setStatusBarTransparent(activity);
        try {
            // A resource id is resolved to its colour; a value that names no resource throws
            // NotFoundException and is then used as the colour itself.
            color = ContextCompat.getColor(activity, color);
        } catch (Resources.NotFoundException e) {
        }
        activity.getWindow().setStatusBarColor(color);
    }

    // 手机号格式：1 开头的 11 位数字
    public static boolean isPhoneNumber(String text) {
        // matches needs the whole text to fit, e.g. 12345678901 passes, while a leading + or a
        // twelfth digit fails.
        return text.matches("1\\d{10}");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Throws when no package has that name, which gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Empty text here, and 0 below, when this app's own package info cannot be read.
            return "";
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // 两字母语言代码，如 zh
    public static String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }
}
