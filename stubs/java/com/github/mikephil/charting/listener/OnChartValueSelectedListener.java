// Stand-in for MPAndroidChart 3.1.0 (not the library): told when a chart value is selected by touch or
// Chart.highlightValue(h, true), and when a selection is cleared that way.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public interface OnChartValueSelectedListener {

    void onValueSelected(Entry e, Highlight h);

    void onNothingSelected();
}
