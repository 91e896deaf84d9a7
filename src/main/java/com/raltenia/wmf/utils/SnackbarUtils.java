/*
 * Keeps at most one custom Snackbar per Activity. show dismisses the Activity's previous Snackbar
 * and builds a new indefinite one, with a transparent, top-aligned container holding an inflated
 * layout. It records the Snackbar in a static map keyed by weak references. Tapping the view
 * dismisses it, and its dismiss callback clears the entry along with entries whose Activity has
 * been collected. The map is an ArrayMap and is not synchronized.
 */
package com.raltenia.wmf.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.raltenia.wmf.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

@SuppressLint({"InflateParams", "ResourceType"})
public class SnackbarUtils {

    // 保存每个 Activity 对应的 Snackbar（防止泄漏 + 方便关闭）
    private static final Map<WeakReference<Activity>, Snackbar> snackbarMap = new ArrayMap<>();

    /**
     * 移除指定 Activity 或已被回收的 Activity 绑定的 Snackbar
     */
    private static void removeForActivity(Activity activity) {
        Iterator<Map.Entry<WeakReference<Activity>, Snackbar>> it = snackbarMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<WeakReference<Activity>, Snackbar> entry = it.next();
            // Keeps entries whose Activity is alive and different, and removes those for this
            // Activity and those already collected, whose get() returns null.
            if (entry.getKey().get() != null && entry.getKey().get() != activity)
                continue;
            it.remove();
        }
    }

    /**
     * 设置 Snackbar 外层透明， 去掉阴影，并显示在顶部
     */
    private static void styleSnackbar(Snackbar snackbar, Activity activity) {
        View view = snackbar.getView();
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setPadding(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            view.setElevation(0);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Gravity.TOP places the Snackbar at the top of its parent instead of the default bottom.
        params.gravity = Gravity.TOP;
        view.setLayoutParams(params);
    }

    /**
     * 创建自定义视图
     */
    private static View createSnackbarView(Activity activity, Snackbar snackbar, String displayText, String btnText) {
        View view = LayoutInflater.from(activity).inflate(R.layout.snackbar_layout, null);
        TextView tvText = view.findViewById(R.id.tv_text_content);
        TextView tvChange = view.findViewById(R.id.tv_operate);
        tvText.setText(displayText);
        if (btnText == null || btnText.isEmpty()) {
            tvChange.setVisibility(View.GONE);
        } else {
            tvChange.setText(btnText);
            tvChange.setVisibility(View.VISIBLE);
        }
        // A tap anywhere on the view dismisses it; the optional operate text has no listener of
        // its own.
        view.setOnClickListener(v -> snackbar.dismiss());
        return view;
    }

    /**
     * 删除当前 Activity 绑定的 Snackbar
     */
    public static void dismissForActivity(Activity activity) {
        if (activity == null) return;
        for (Map.Entry<WeakReference<Activity>, Snackbar> entry : snackbarMap.entrySet()) {
            // Also matches collected Activities, so a stale entry may be removed instead of this
            // one, and only one entry is handled per call.
            if (entry.getKey().get() == activity || entry.getKey().get() == null) {
                Snackbar snackbar = entry.getValue();
                if (snackbar != null) {
                    if (snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                }
                snackbarMap.remove(entry.getKey());
                // break is required, because removing from the map during the for-each would make
                // the next iteration throw ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * 显示自定义 Snackbar
     */
    @SuppressLint("RestrictedApi")
    public static void show(Activity activity, View anchorView, String displayText, String btnText) {
        try {
            // Removes the old entry before the new one is registered.
            dismissForActivity(activity);
            View rootView = anchorView == null ? activity.findViewById(android.R.id.content) : anchorView;
            // LENGTH_INDEFINITE keeps it on screen until it is tapped or dismissed through
            // dismissForActivity. The empty text is covered by innerView.
            Snackbar mSnackBar = Snackbar.make(rootView, "", Snackbar.LENGTH_INDEFINITE);
            styleSnackbar(mSnackBar, activity);
            View innerView = createSnackbarView(activity, mSnackBar, displayText, btnText);
            Snackbar.SnackbarLayout snackLayout = (Snackbar.SnackbarLayout) (mSnackBar.getView());
            // Index 0 puts the custom view ahead of the default message and action views.
            snackLayout.addView(innerView, 0);
            mSnackBar.show();
            registerSnackbar(activity, mSnackBar);
        } catch (Exception e) {
            // Errors are only printed, and on failure nothing is registered.
            e.printStackTrace();
        }
    }

    /**
     * 注册 Snackbar 消失回调，自动清理
     */
    private static void registerSnackbar(Activity activity, Snackbar snackbar) {
        snackbar.addCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                // When a newer Snackbar has already replaced this one, dismissForActivity has
                // removed this value, so a late dismissal leaves the newer entry alone.
                if (snackbarMap.containsValue(snackbar))
                    removeForActivity(activity);
            }
        });
        snackbarMap.put(new WeakReference<Activity>(activity), snackbar);
    }
}
