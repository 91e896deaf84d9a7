/*
 * Binds string-keyed maps to rows showing a time, tips text and week value, each with one action
 * button. getView inflates a row once, caches its views in a ViewHolder tag, fills the three texts
 * on every bind and passes the row position to the listener set through setListener when the
 * button is clicked.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.raltenia.wmf.R;

import java.util.List;
import java.util.Map;

public class TimeTipsAdapter extends BaseAdapter {
    /**
     * Held by reference; its size is the row count.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnActionListener listener;

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public TimeTipsAdapter(Context context, List<Map<String, Object>> items) {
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
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when no recycled view is available.
        if (view == null) {
            view = inflater.inflate(R.layout.item_time_tips, null);
            holder = new ViewHolder();
            holder.timeText = view.findViewById(R.id.time);
            holder.tipsText = view.findViewById(R.id.tips);
            holder.weekText = view.findViewById(R.id.week);
            holder.button = view.findViewById(R.id.action);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Values are read with toString, so time, tips and week must all be non-null or binding
        // throws a NullPointerException.
        holder.timeText.setText(items.get(position).get("time").toString());
        holder.tipsText.setText(items.get(position).get("tips").toString());
        holder.weekText.setText(items.get(position).get("week").toString());
        // A new listener per bind lets a recycled row report its current position; setListener
        // must be called before a button is clicked.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAction(position);
            }
        });
        return view;
    }

    /**
     * Caches the three text views and button found once per inflated row.
     */
    public class ViewHolder {
        public TextView timeText;
        public TextView tipsText;
        public TextView weekText;
        public Button button;
    }

    /**
     * Receives the adapter position of the row whose button was clicked.
     */
    public interface OnActionListener {
        public void onAction(int position);
    }
}
