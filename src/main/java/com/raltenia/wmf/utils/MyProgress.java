/*
 * A ProgressBar that draws a white text label centered over the normal bar. All three constructors
 * set up the same paint. setProgressText stores the percentage text that onDraw paints.
 */
package com.raltenia.wmf.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MyProgress extends ProgressBar {
    Paint paint; // 画笔对象
    String text; // 进度值文本

    public MyProgress(Context context) {
        super(context);
        initPaint();
    }

    public MyProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MyProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setTextSize(18); // 文字大小
        paint.setColor(Color.WHITE); // 文字颜色
    }

    private void setText(int progress) {
        LogUtils.logInfo("progress:"+progress+" Max:"+getMax());
        float i = progress * 100 / getMax(); // 已经算好的百分比值
        text = String.valueOf(i) + "%"; // 拼接设置值
    }

    //设置进度值，由外部传入
    public void setProgressText(int progress, int max) {
        LogUtils.logInfo("progress:" + progress + " Max:" + getMax());
        // Float division keeps fractions, e.g. 1 of 3 gives 33.333…, formatted as "33.33%". A max
        // of 0 yields Infinity or NaN rather than an exception. String.format uses the default
        // locale, so the decimal separator may be a comma. Only the text is stored, without
        // invalidating, so it shows at the next draw.
        float i = (float) (progress * 100) / max; // 已经算好的百分比值
        text = String.format("%1.2f", i) + "%"; // 拼接设置值
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = new Rect(); // 存放文字的可显示范围
        paint.getTextBounds(text, 0, text.length(), rect); // 记录该范围

        // 以控件中心为基准，减去文字范围的中心偏移，使文字居中绘制
        int x = getWidth() / 2 - rect.centerX();
        int y = getHeight() / 2 - rect.centerY();
        canvas.drawText(text, x, y, paint); // 进行绘制
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }
}
