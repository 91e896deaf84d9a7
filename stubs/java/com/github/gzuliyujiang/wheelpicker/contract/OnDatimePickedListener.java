// Stand-in for the AndroidPicker wheelpicker (not the library): told the date and time confirmed in a DatimePicker.
package com.github.gzuliyujiang.wheelpicker.contract;

public interface OnDatimePickedListener {

    // month is 1-12; second is 0 when the time mode shows no seconds
    void onDatimePicked(int year, int month, int day, int hour, int minute, int second);
}
