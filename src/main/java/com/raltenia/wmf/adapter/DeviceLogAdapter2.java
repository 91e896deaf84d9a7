/*
 * Displays patrol log maps, read-only, in rows of the item_device_log2 layout. getView reuses row
 * views through a ViewHolder tag and writes six texts, four of them after a fixed label prefix.
 * Nothing is clickable, so the position is not captured.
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
 * Read-only patrol log rows: "date", "time", "name" (patrolman), "device", "nodeName" and
 * "lineName", which the callers fill with the checkpoint card. There are no buttons or listeners.
 */
public class DeviceLogAdapter2 extends BaseAdapter {
    /**
     * This is the caller's list itself; changes to it appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public DeviceLogAdapter2(Context context, List<Map<String, Object>> items) {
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
        // Ids are positions, not log record ids.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflated only when the list supplies no view to reuse; the holder then lives in the
            // tag.
            view = inflater.inflate(R.layout.item_device_log2, null);
            holder = new ViewHolder();
            holder.dateText = view.findViewById(R.id.date);
            holder.timeText = view.findViewById(R.id.time);
            holder.nameText = view.findViewById(R.id.name);
            holder.deviceText = view.findViewById(R.id.device);
            holder.nodeNameText = view.findViewById(R.id.node_name);
            holder.lineNameText = view.findViewById(R.id.line_name);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The callers put all six keys as non-null strings ("" for missing fields).
        holder.dateText.setText(items.get(position).get("date").toString());
        holder.timeText.setText(items.get(position).get("time").toString());
        holder.nameText.setText("巡检人：" + items.get(position).get("name").toString());
        holder.deviceText.setText("设备：" + items.get(position).get("device").toString());
        holder.nodeNameText.setText("巡检点：" + items.get(position).get("nodeName").toString());
        // The text goes to the line_name view, but it carries the same label prefix that the card
        // rows use.
        holder.lineNameText.setText("卡号：" + items.get(position).get("lineName").toString());
        return view;
    }

    public class ViewHolder {
        public TextView dateText;
        public TextView timeText;
        public TextView nameText;
        public TextView deviceText;
        public TextView nodeNameText;
        public TextView lineNameText;
    }
}
