// Stand-in for MPAndroidChart 3.1.0 (not the library): one pie slice; its value is the entry's y.
package com.github.mikephil.charting.data;

public class PieEntry extends Entry {

    // data is an object a caller may attach to the slice; nothing here reads it
    public PieEntry(float value, Object data) {
        super(0f, value);
    }
}
