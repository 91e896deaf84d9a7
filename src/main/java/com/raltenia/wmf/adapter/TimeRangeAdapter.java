/*
 * Lists a plan's time ranges in read-only rows of the item_time_range layout, recycling row views
 * through a ViewHolder tag. Both values are null-checked, so a row missing either key still shows
 * its label with nothing after it.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltenia.wmf.R;

import java.util.List;
import java.util.Map;

/**
 * Read-only rows of a plan's time ranges, "startTime" and "endTime". A row of an unknown plan
 * type holds neither key and is shown empty. There are no buttons or listeners.
 */
public class TimeRangeAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, read again on each bind.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public TimeRangeAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Position serves as the id.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflated only for a new row slot; the holder from setTag is reused afterwards.
            view = inflater.inflate(R.layout.item_time_range, null);
            holder = new ViewHolder();
            holder.startTimeText = view.findViewById(R.id.start_time);
            holder.endTimeText = view.findViewById(R.id.end_time);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Object startTime = items.get(position).get("startTime");
        Object endTime = items.get(position).get("endTime");
        // Times are shown as stored, with no formatting; for example, a missing startTime gives
        // the label alone.
        holder.startTimeText.setText("开始：" + (startTime == null ? "" : startTime.toString()));
        holder.endTimeText.setText("结束：" + (endTime == null ? "" : endTime.toString()));
        return view;
    }

    public class ViewHolder {
        public TextView startTimeText;
        public TextView endTimeText;
    }
}
