// Stand-in for the AndroidPicker wheelpicker (not the library): year, month, day, hour, minute and second
// columns of framework NumberPickers, each followed by its label, kept inside the range set.
package com.github.gzuliyujiang.wheelpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.gzuliyujiang.wheelpicker.annotation.DateMode;
import com.github.gzuliyujiang.wheelpicker.annotation.TimeMode;
import com.github.gzuliyujiang.wheelpicker.entity.DatimeEntity;

import java.util.Calendar;

public class DatimeWheelLayout extends LinearLayout {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private final NumberPicker[] wheels = new NumberPicker[FIELDS.length];
    private final TextView[] labels = new TextView[FIELDS.length];
    private final Paint indicatorPaint = new Paint();
    private final Calendar start = Calendar.getInstance();
    private final Calendar end = Calendar.getInstance();
    private int dateMode = DateMode.YEAR_MONTH_DAY;
    private int timeMode = TimeMode.HOUR_24_NO_SECOND;

    public DatimeWheelLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        indicatorPaint.setColor(Color.TRANSPARENT);
        indicatorPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        start.add(Calendar.YEAR, -10);
        end.add(Calendar.YEAR, 10);
        for (int i = 0; i < FIELDS.length; i++) {
            wheels[i] = new NumberPicker(context);
            wheels[i].setOnValueChangedListener((picker, oldValue, newValue) -> update(selected()));
            labels[i] = new TextView(context);
            addView(wheels[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            addView(labels[i]);
        }
        update(Calendar.getInstance());
        applyModes();
    }

    public void setDateMode(@DateMode int dateMode) {
        this.dateMode = dateMode;
        applyModes();
    }

    // The 12-hour modes show the same 0-23 hour wheel as the 24-hour ones.
    public void setTimeMode(@TimeMode int timeMode) {
        this.timeMode = timeMode;
        applyModes();
    }

    public void setRange(DatimeEntity startValue, DatimeEntity endValue) {
        setRange(startValue, endValue, null);
    }

    public void setRange(DatimeEntity startValue, DatimeEntity endValue, DatimeEntity defaultValue) {
        start.setTimeInMillis(startValue.toTimeInMillis());
        end.setTimeInMillis(endValue.toTimeInMillis());
        if (defaultValue != null) {
            setDefaultValue(defaultValue);
        } else {
            update(selected());
        }
    }

    public void setDefaultValue(DatimeEntity defaultValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(defaultValue.toTimeInMillis());
        update(calendar);
    }

    public void setDateLabel(CharSequence year, CharSequence month, CharSequence day) {
        labels[0].setText(year);
        labels[1].setText(month);
        labels[2].setText(day);
    }

    public void setTimeLabel(CharSequence hour, CharSequence minute, CharSequence second) {
        labels[3].setText(hour);
        labels[4].setText(minute);
        labels[5].setText(second);
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    // NumberPicker can only colour all its rows, and only from API 29 on.
    public void setSelectedTextColor(int color) {
        if (Build.VERSION.SDK_INT >= 29) {
            for (NumberPicker wheel : wheels) {
                wheel.setTextColor(color);
            }
        }
    }

    public int getSelectedYear() {
        return wheels[0].getValue();
    }

    public int getSelectedMonth() {
        return wheels[1].getValue();
    }

    public int getSelectedDay() {
        return wheels[2].getValue();
    }

    public int getSelectedHour() {
        return wheels[3].getValue();
    }

    public int getSelectedMinute() {
        return wheels[4].getValue();
    }

    public int getSelectedSecond() {
        return wheels[5].getVisibility() == VISIBLE ? wheels[5].getValue() : 0;
    }

    // Lines over the 2dp dividers that NumberPicker draws just outside the 48dp middle row.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float top = getHeight() / 2f - 25 * density;
        float bottom = getHeight() / 2f + 25 * density;
        canvas.drawLine(0, top, getWidth(), top, indicatorPaint);
        canvas.drawLine(0, bottom, getWidth(), bottom, indicatorPaint);
    }

    private void applyModes() {
        boolean[] shown = {dateMode == DateMode.YEAR_MONTH_DAY || dateMode == DateMode.YEAR_MONTH,
                dateMode != DateMode.NONE, dateMode == DateMode.YEAR_MONTH_DAY || dateMode == DateMode.MONTH_DAY,
                timeMode != TimeMode.NONE, timeMode != TimeMode.NONE,
                timeMode == TimeMode.HOUR_24_HAS_SECOND || timeMode == TimeMode.HOUR_12_HAS_SECOND};
        for (int i = 0; i < FIELDS.length; i++) {
            wheels[i].setVisibility(shown[i] ? VISIBLE : GONE);
            labels[i].setVisibility(shown[i] ? VISIBLE : GONE);
        }
    }

    // The wheels' values as a date; a day past the end of the month becomes its last day.
    private Calendar selected() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(wheels[0].getValue(), wheels[1].getValue() - 1, 1);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(wheels[2].getValue(), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        for (int i = 3; i < FIELDS.length; i++) {
            calendar.set(FIELDS[i], wheels[i].getValue());
        }
        return calendar;
    }

    // Moves value into the range, then gives each wheel the bounds that the wheels before it allow.
    private void update(Calendar value) {
        if (value.before(start)) {
            value = (Calendar) start.clone();
        }
        if (value.after(end)) {
            value = (Calendar) end.clone();
        }
        boolean atStart = true;
        boolean atEnd = true;
        for (int i = 0; i < FIELDS.length; i++) {
            int offset = FIELDS[i] == Calendar.MONTH ? 1 : 0;
            int current = value.get(FIELDS[i]);
            int min = atStart ? start.get(FIELDS[i]) : value.getActualMinimum(FIELDS[i]);
            int max = atEnd ? end.get(FIELDS[i]) : value.getActualMaximum(FIELDS[i]);
            wheels[i].setMinValue(0);
            wheels[i].setMaxValue(max + offset);
            wheels[i].setMinValue(min + offset);
            wheels[i].setValue(current + offset);
            atStart &= current == start.get(FIELDS[i]);
            atEnd &= current == end.get(FIELDS[i]);
        }
    }
}
