// Stand-in for MPAndroidChart 3.1.0 (not the library): a plain pie chart View. It draws the data set's slices in
// its colours (a highlighted slice moved out by the selection shift), the transparent circle and the hole, the
// value texts (each slice's share in percent when percent values are on) and the centre text. A tap highlights
// the slice under the finger. Rotation by touch is kept as a setting, not done.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean usePercentValues = false;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    private boolean drawHoleEnabled = true;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    // hole and transparent circle radius in percent of the pie's radius
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private boolean drawCenterText = true;
    // where the first slice starts, in degrees clockwise from 3 o'clock
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;

    private final RectF circle = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setCenterText(CharSequence text) {
        this.centerText = text == null ? "" : text;
        invalidate();
    }

    public void setCenterTextSize(float size) {
        this.centerTextSize = size;
    }

    public void setCenterTextColor(int color) {
        this.centerTextColor = color;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHoleEnabled = enabled;
    }

    public void setTransparentCircleColor(int color) {
        this.transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        this.transparentCircleAlpha = alpha;
    }

    public void setHoleRadius(float percent) {
        this.holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadius = percent;
    }

    public void setDrawCenterText(boolean enabled) {
        this.drawCenterText = enabled;
    }

    public void setRotationAngle(float angle) {
        this.rotationAngle = angle;
    }

    public void setRotationEnabled(boolean enabled) {
        this.rotationEnabled = enabled;
    }

    // the pie's bounds, leaving room for the selection shift
    private void prepare() {
        float left = dp(extraLeft);
        float top = dp(extraTop);
        float right = getWidth() - dp(extraRight);
        float bottom = getHeight() - dp(extraBottom);
        float radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f
                - dp(getData().getDataSetByIndex(0).getSelectionShift()));
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);
    }

    private float total(List<PieEntry> values) {
        float total = 0f;
        for (PieEntry e : values) total += e.getY();
        return total;
    }

    private boolean isHighlighted(int index) {
        if (highlighted == null) return false;
        for (Highlight h : highlighted) {
            if ((int) h.getX() == index && h.getDataSetIndex() == 0) return true;
        }
        return false;
    }

    @Override
    protected void drawChart(Canvas canvas) {
        prepare();
        PieDataSet set = getData().getDataSetByIndex(0);
        List<PieEntry> values = set.getValues();
        float total = total(values);
        float radius = circle.width() / 2f;
        float holeR = drawHoleEnabled ? radius * holeRadius / 100f : 0f;
        float angle = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dp(set.getValueTextSize()));
        for (int i = 0; i < values.size(); i++) {
            float sweep = total == 0f ? 0f : 360f * values.get(i).getY() / total;
            double mid = Math.toRadians(angle + sweep / 2f);
            float shift = set.isHighlightEnabled() && isHighlighted(i) ? dp(set.getSelectionShift()) : 0f;
            RectF oval = new RectF(circle);
            oval.offset((float) Math.cos(mid) * shift, (float) Math.sin(mid) * shift);
            paint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            angle += sweep;
        }
        if (drawHoleEnabled) {
            paint.setColor(transparentCircleColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(circle.centerX(), circle.centerY(), radius * transparentCircleRadius / 100f, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(circle.centerX(), circle.centerY(), holeR, paint);
        }
        // Only the values are drawn here. The entry labels, which the library's PieChart draws by
        // default, are left out.
        if (set.isDrawValuesEnabled()) {
            angle = rotationAngle;
            for (int i = 0; i < values.size(); i++) {
                float sweep = total == 0f ? 0f : 360f * values.get(i).getY() / total;
                double mid = Math.toRadians(angle + sweep / 2f);
                angle += sweep;
                if (sweep == 0f) continue;
                float r = (radius + holeR) / 2f;
                float value = usePercentValues ? values.get(i).getY() / total * 100f : values.get(i).getY();
                paint.setColor(set.getValueTextColor(i));
                canvas.drawText(set.getValueFormatter().getFormattedValue(value),
                        circle.centerX() + (float) Math.cos(mid) * r, circle.centerY() + (float) Math.sin(mid) * r, paint);
            }
        }
        if (drawHoleEnabled && drawCenterText) {
            paint.setColor(centerTextColor);
            paint.setTextSize(dp(centerTextSize));
            // The centre text is drawn as a single line of plain text, so line breaks and styled
            // spans are lost. The library lays the centre text out over several lines and keeps
            // its spans.
            canvas.drawText(centerText.toString(), circle.centerX(), circle.centerY() + paint.getTextSize() / 3f, paint);
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        prepare();
        PieDataSet set = getData().getDataSetByIndex(0);
        float dx = x - circle.centerX();
        float dy = y - circle.centerY();
        float distance = (float) Math.hypot(dx, dy);
        float radius = circle.width() / 2f;
        if (!set.isHighlightEnabled() || distance > radius || (drawHoleEnabled && distance < radius * holeRadius / 100f)) {
            return null;
        }
        float touchAngle = (float) Math.toDegrees(Math.atan2(dy, dx)) - rotationAngle;
        touchAngle = ((touchAngle % 360f) + 360f) % 360f;
        List<PieEntry> values = set.getValues();
        float total = total(values);
        float angle = 0f;
        for (int i = 0; i < values.size(); i++) {
            float sweep = total == 0f ? 0f : 360f * values.get(i).getY() / total;
            if (sweep > 0f && touchAngle < angle + sweep) return new Highlight(i, values.get(i).getY(), 0);
            angle += sweep;
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        List<PieEntry> values = getData().getDataSetByIndex(0).getValues();
        int index = (int) h.getX();
        return h.getDataSetIndex() == 0 && index >= 0 && index < values.size() ? values.get(index) : null;
    }
}
