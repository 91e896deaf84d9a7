/*
 * Drives a verification-code button as a countdown. Each tick disables the TextView and shows the
 * whole seconds left on a gray background, with the leading characters in white. onFinish makes
 * the button clickable again, with the resend label on the blue background.
 */
package com.raltenia.wmf.utils;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.raltenia.wmf.R;

public class CodeCountDownTimer extends CountDownTimer {
    private TextView textView;
    public static long remainingMillis;
    // 上次发送验证码的时间（SMSVerificationActivity、CancellationActivity）
    public static long lastSendTime;

    public CodeCountDownTimer(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onFinish() {
        textView.setText("重新获取");
        textView.setClickable(true);
        textView.setBackgroundResource(R.drawable.hua_blue_btn);
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        // millisUntilFinished / 1000 is integer division, so 59800 ms shows "59秒". The text always
        // has at least a digit plus "秒", so the span end of 2 below stays in range.
        textView.setText(millisUntilFinished / 1000 + "秒");
        textView.setBackgroundResource(R.drawable.btn_gray_bg);
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        ForegroundColorSpan span = new ForegroundColorSpan(Color.WHITE);
        // Covers characters 0–1, the two digits for "59秒", or the digit and "秒" for "5秒".
        spannableString.setSpan(span, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }
}
