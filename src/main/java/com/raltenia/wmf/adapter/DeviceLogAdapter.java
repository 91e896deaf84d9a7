/*
 * Binds string-keyed maps to read-only device log rows showing time, device name and device
 * number. getView inflates each row once and caches its views in a ViewHolder tag; no listeners
 * are attached.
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

public class DeviceLogAdapter extends BaseAdapter {
    /**
     * Held by reference; its size is the row count, and each item must be non-null even though its
     * values may be absent.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public DeviceLogAdapter(Context context, List<Map<String, Object>> items) {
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
        // The id is the position, so it follows the index rather than the item.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when the list has no recycled view to reuse.
        if(view == null) {
            view = inflater.inflate(R.layout.item_device_log, null);
            holder = new ViewHolder();
            holder.timeText = view.findViewById(R.id.time);
            holder.deviceNameText = view.findViewById(R.id.device_name);
            holder.deviceNumberText = view.findViewById(R.id.device_number);
            view.setTag(holder);
        } else {
            // A recycled view brings back the holder set when it was first inflated.
            holder = (ViewHolder) view.getTag();
        }
        // Here a null or missing value is skipped instead of throwing, and the field is cleared
        // so a recycled view shows no earlier text.
        if(items.get(i).get("time") != null) {
            holder.timeText.setText(items.get(i).get("time").toString());
        } else {
            holder.timeText.setText("");
        }
        if(items.get(i).get("deviceName") != null) {
            holder.deviceNameText.setText(items.get(i).get("deviceName").toString());
        } else {
            holder.deviceNameText.setText("");
        }
        if(items.get(i).get("deviceNumber") != null) {
            holder.deviceNumberText.setText(items.get(i).get("deviceNumber").toString());
        } else {
            holder.deviceNumberText.setText("");
        }
        // Each of the three fields has been set on this bind, so no value from the view's earlier
        // row is left showing.
        return view;
    }

    /**
     * Caches the three text views found once per inflated row.
     */
    public class ViewHolder {
        public TextView timeText;
        public TextView deviceNumberText;
        public TextView deviceNameText;
    }
}
