/*
 * Shows log entries in read-only rows of the item_notice layout, three texts per row, written
 * exactly as the caller supplies them. Row views are recycled through a ViewHolder kept in the
 * view's tag.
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
 * Read-only log rows of "time", "name" (the user) and "content". There are no buttons or
 * listeners.
 */
public class NoticeAdapter extends BaseAdapter {
    /**
     * This is the caller's own list; edits to it appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public NoticeAdapter(Context context, List<Map<String, Object>> items) {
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
        // Ids are positions, not entry ids.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Only for a new row slot; the holder stored by setTag spares findViewById on reuse.
            view = inflater.inflate(R.layout.item_notice, null);
            holder = new ViewHolder();
            holder.timeText = view.findViewById(R.id.time);
            holder.nameText = view.findViewById(R.id.name);
            holder.contentText = view.findViewById(R.id.content);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The caller puts all three keys as non-null strings.
        holder.timeText.setText(items.get(position).get("time").toString());
        // No label prefix is added to any of the three fields.
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.contentText.setText(items.get(position).get("content").toString());
        return view;
    }

    public class ViewHolder {
        public TextView timeText;
        public TextView nameText;
        public TextView contentText;
    }
}
