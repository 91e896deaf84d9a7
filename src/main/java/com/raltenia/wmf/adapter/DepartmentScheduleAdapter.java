/*
 * Binds string-keyed maps to department schedule rows, showing department, state, email, start,
 * end and send times, with one action button per row. getView inflates each row once, caches its
 * views in a ViewHolder tag, copies the six values on every bind, and hands the clicked row's
 * position to the listener given through setListener.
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

public class DepartmentScheduleAdapter extends BaseAdapter {
    /**
     * Held by reference, so changes made by the caller appear after notifyDataSetChanged; its size
     * is the row count.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnActionListener listener;

    public void setListener(OnActionListener listener) {
        this.listener = listener;
    }

    public DepartmentScheduleAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it follows the index and not the item.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflation and view lookup happen only for a new row; a recycled row reuses the holder
        // stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_dept_schedule, null);

            holder = new ViewHolder();
            holder.departmentText = view.findViewById(R.id.department);
            holder.stateText = view.findViewById(R.id.state);
            holder.emailText = view.findViewById(R.id.email);
            holder.startTimeText = view.findViewById(R.id.start_time);
            holder.endTimeText = view.findViewById(R.id.end_time);
            holder.sendTimeText = view.findViewById(R.id.send_time);
            holder.button = view.findViewById(R.id.action);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Each value is read with toString, so all six keys must hold non-null values or binding
        // throws a NullPointerException.
        holder.departmentText.setText(items.get(position).get("department").toString());
        holder.stateText.setText(items.get(position).get("state").toString());
        holder.emailText.setText(items.get(position).get("email").toString());
        holder.startTimeText.setText(items.get(position).get("startTime").toString());
        holder.endTimeText.setText(items.get(position).get("endTime").toString());
        holder.sendTimeText.setText(items.get(position).get("sendTime").toString());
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
     * Caches the row's six text views and button so binding does not search the view tree again.
     */
    public class ViewHolder{
        public TextView departmentText;
        public TextView stateText;
        public TextView emailText;
        public TextView startTimeText;
        public TextView endTimeText;
        public TextView sendTimeText;
        public Button button;
    }

    /**
     * Receives the adapter position of the row whose button was clicked.
     */
    public interface OnActionListener {
        public void onAction(int position);
    }
}
