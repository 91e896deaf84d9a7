/*
 * Shows checkpoint statistics in read-only rows of the item_node_total layout. getView recycles
 * views through a ViewHolder tag and writes the three values as given, adding a label prefix only
 * to the card.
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
 * Read-only rows of checkpoint statistics: "nodeName", "nodeCard" and "total" (already carrying
 * its 次 suffix). There are no buttons or listeners.
 */
public class NodeTotalAdapter extends BaseAdapter {
    /**
     * Held by reference, so the caller updates this list and calls notifyDataSetChanged.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public NodeTotalAdapter(Context context, List<Map<String, Object>> items) {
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
            // Inflated once per row slot; later binds take the holder from the tag.
            view = inflater.inflate(R.layout.item_node_total, null);
            holder = new ViewHolder();
            holder.nodeNameText = view.findViewById(R.id.node_name);
            holder.nodeCardText = view.findViewById(R.id.node_card);
            holder.totalText = view.findViewById(R.id.total);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The callers put all three keys as non-null strings.
        holder.nodeNameText.setText(items.get(position).get("nodeName").toString());
        holder.nodeCardText.setText("卡号：" + items.get(position).get("nodeCard").toString());
        // total is printed as the caller built it, suffix included; no counting or formatting
        // happens here.
        holder.totalText.setText(items.get(position).get("total").toString());
        return view;
    }

    public class ViewHolder {
        public TextView nodeNameText;
        public TextView nodeCardText;
        public TextView totalText;
    }
}
