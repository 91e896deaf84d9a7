// Stand-in for MPAndroidChart 3.1.0 (not the library): writes a value with one decimal and " %", e.g. "12.5 %".
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;

import java.text.DecimalFormat;

public class PercentFormatter extends ValueFormatter {

    private final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    public PercentFormatter() {
    }

    // The pie is not needed here: in percent mode PieChart already hands this formatter the slice's share.
    public PercentFormatter(PieChart pieChart) {
        this();
    }

    @Override
    public String getFormattedValue(float value) {
        return format.format(value) + " %";
    }
}
