/*
 * Shows short toasts, and every overload ends in showShortToast(Context, String). The resource-id
 * overloads first turn the id into text with context.getString, then pass that text on. A call on
 * the main thread shows the toast at once; a call from any other thread posts the same work to
 * HttpCallback.mainHandler.
 */
package com.raltenia.wmf.utils;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

/**
 * 短提示。All names show a short Toast of a text or a string resource; a call from a worker
 * thread is posted to the main looper.
 */
public class ToastUtils {

    public static void showShortToast(final Context context, final String text) {
        // The looper of the calling thread is compared with the main looper; a thread without a
        // looper gets null here and so takes the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        } else {
            // Context and text are final, so the posted Runnable can capture them and make the
            // toast later.
            HttpCallback.mainHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showShortToast(Context context, int resId) {
        // getString runs on the caller's thread, before any posting, so only the resolved text
        // crosses threads.
        showShortToast(context, context.getString(resId));
    }

    public static void showShortToastRes(Context context, int resId) {
        showShortToast(context, resId);
    }

    public static void showToast(Context context, String text) {
        showShortToast(context, text);
    }

    public static void showToast(Context context, int resId) {
        showShortToast(context, resId);
    }

    public static void show(Context context, String text) {
        showShortToast(context, text);
    }

    public static void showRes(Context context, int resId) {
        showShortToast(context, resId);
    }
}
