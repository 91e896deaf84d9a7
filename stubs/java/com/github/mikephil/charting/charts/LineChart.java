// Stand-in for MPAndroidChart 3.1.0 (not the library): a plain line chart View. It draws each data set's entries
// as a polyline scaled to the view (x from the data, y from the left axis's minimum/maximum or else the data), the
// points, the value texts, the left axis's limit lines (dashed if set, with their labels), the x labels under the
// entries and five left-axis labels through the axes' formatters, and a line through each highlighted point.
// A tap highlights the entry with the nearest x. Right axis, grid background and scaling are kept, not drawn.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class LineChart extends Chart<LineData> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawGridBackground = false;
    private boolean scaleEnabled = true;

    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float minX, maxX, minY, maxY;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    // works out the value ranges and the plot area
    private void prepare() {
        minX = minY = Float.MAX_VALUE;
        maxX = maxY = -Float.MAX_VALUE;
        for (int i = 0; i < getData().getDataSetCount(); i++) {
            for (Entry e : getData().getDataSetByIndex(i).getValues()) {
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
                minY = Math.min(minY, e.getY());
                maxY = Math.max(maxY, e.getY());
            }
        }
        // With no minimum or maximum set on the left axis, the y range is exactly the data's
        // lowest and highest value, with no room added above or below. The library's YAxis instead
        // pads the range by 10 percent at each end by default.
        if (!Float.isNaN(axisLeft.getAxisMinimum())) minY = axisLeft.getAxisMinimum();
        if (!Float.isNaN(axisLeft.getAxisMaximum())) maxY = axisLeft.getAxisMaximum();
        if (maxX <= minX) maxX = minX + 1f;
        if (maxY <= minY) maxY = minY + 1f;
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float left = dp(extraLeft) + (axisLeft.isEnabled()
                ? paint.measureText(axisLeft.getValueFormatter().getAxisLabel(maxY, axisLeft)) + 2 * dp(axisLeft.getXOffset()) : 0f);
        float bottom = dp(extraBottom) + (xAxis.isEnabled() ? dp(xAxis.getTextSize() + xAxis.getYOffset()) : 0f);
        content.set(left, dp(extraTop), getWidth() - dp(extraRight), getHeight() - bottom);
    }

    private float px(float x) {
        return content.left + (x - minX) / (maxX - minX) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y - minY) / (maxY - minY) * content.height();
    }

    @Override
    protected void drawChart(Canvas canvas) {
        prepare();
        if (axisLeft.isEnabled()) {
            paint.setColor(axisLeft.getTextColor());
            paint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i <= 4; i++) {
                float v = minY + (maxY - minY) * i / 4f;
                canvas.drawText(axisLeft.getValueFormatter().getAxisLabel(v, axisLeft),
                        content.left - dp(axisLeft.getXOffset()), py(v) + paint.getTextSize() / 3f, paint);
            }
        }
        if (xAxis.isEnabled()) {
            paint.setColor(xAxis.getTextColor());
            paint.setTextSize(dp(xAxis.getTextSize()));
            paint.setTextAlign(Paint.Align.CENTER);
            for (Entry e : getData().getDataSetByIndex(0).getValues()) {
                canvas.drawText(xAxis.getValueFormatter().getAxisLabel(e.getX(), xAxis),
                        px(e.getX()), content.bottom + dp(xAxis.getYOffset() + xAxis.getTextSize()), paint);
            }
        }
        line.setStyle(Paint.Style.STROKE);
        // Limit lines are drawn before the data, so the lines and points cover them. The library,
        // by default, draws limit lines on top of the data.
        for (LimitLine limit : axisLeft.getLimitLines()) {
            float y = py(limit.getLimit());
            Path path = new Path();
            path.moveTo(content.left, y);
            path.lineTo(content.right, y);
            line.setColor(limit.getLineColor());
            line.setStrokeWidth(dp(1f));
            line.setPathEffect(limit.getDashPathEffect());
            canvas.drawPath(path, line);
            if (limit.getLabel() == null) continue;
            paint.setColor(limit.getTextColor());
            paint.setTextSize(dp(limit.getTextSize()));
            boolean atLeft = limit.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || limit.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean atTop = limit.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || limit.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            paint.setTextAlign(atLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
            canvas.drawText(limit.getLabel(), atLeft ? content.left + dp(limit.getXOffset()) : content.right - dp(limit.getXOffset()),
                    atTop ? y - dp(limit.getYOffset()) : y + dp(limit.getYOffset()) + paint.getTextSize(), paint);
        }
        line.setPathEffect(null);
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < getData().getDataSetCount(); i++) {
            LineDataSet set = getData().getDataSetByIndex(i);
            List<Entry> values = set.getValues();
            Path path = new Path();
            for (int j = 0; j < values.size(); j++) {
                if (j == 0) path.moveTo(px(values.get(j).getX()), py(values.get(j).getY()));
                else path.lineTo(px(values.get(j).getX()), py(values.get(j).getY()));
            }
            line.setColor(set.getColor(0));
            line.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, line);
            float r = set.isDrawCirclesEnabled() ? dp(set.getCircleRadius()) : 0f;
            for (int j = 0; j < values.size(); j++) {
                float x = px(values.get(j).getX());
                float y = py(values.get(j).getY());
                // Circles take the data set's colours. In the library, a LineDataSet's circles use
                // their own circle colours, kept apart from the line colour.
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getColor(j));
                    canvas.drawCircle(x, y, r, paint);
                    if (set.isDrawCircleHoleEnabled()) {
                        paint.setColor(set.getCircleHoleColor());
                        canvas.drawCircle(x, y, r / 2f, paint);
                    }
                }
                if (set.isDrawValuesEnabled()) {
                    paint.setColor(set.getValueTextColor(j));
                    paint.setTextSize(dp(set.getValueTextSize()));
                    canvas.drawText(set.getValueFormatter().getFormattedValue(values.get(j).getY()), x, y - r - dp(4f), paint);
                }
            }
        }
        if (highlighted == null) return;
        for (Highlight h : highlighted) {
            Entry e = getEntryForHighlight(h);
            if (e == null) continue;
            LineDataSet set = getData().getDataSetByIndex(h.getDataSetIndex());
            if (!set.isHighlightEnabled()) continue;
            line.setColor(set.getHighLightColor());
            line.setStrokeWidth(dp(1f));
            if (set.isVerticalHighlightIndicatorEnabled()) {
                canvas.drawLine(px(e.getX()), content.top, px(e.getX()), content.bottom, line);
            }
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(content.left, py(e.getY()), content.right, py(e.getY()), line);
            }
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        prepare();
        Highlight nearest = null;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < getData().getDataSetCount(); i++) {
            if (!getData().getDataSetByIndex(i).isHighlightEnabled()) continue;
            for (Entry e : getData().getDataSetByIndex(i).getValues()) {
                float d = Math.abs(px(e.getX()) - x);
                if (d < best) {
                    best = d;
                    nearest = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        return nearest;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight h) {
        if (h.getDataSetIndex() < 0 || h.getDataSetIndex() >= getData().getDataSetCount()) return null;
        for (Entry e : getData().getDataSetByIndex(h.getDataSetIndex()).getValues()) {
            // Only an entry whose x equals the highlight's x exactly matches. The library takes
            // the entry closest to that x instead.
            if (e.getX() == h.getX()) return e;
        }
        return null;
    }
}
