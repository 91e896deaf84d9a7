/*
 * Binds task-record maps to rows of item_task_record, writing type, name, time and state and
 * coloring the state text. Rows are inflated once and their views cached in a ViewHolder on the
 * view's tag; the constructor keeps the Context so getView can look up the two colors.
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

public class TaskRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	/**
	 * Used only to reach Resources for the state colors in getView.
	 */
	private Context context = null;

	public TaskRecordAdapter(Context context, List<Map<String, Object>> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_task_record, null);
			holder = new ViewHolder();
			holder.typeView = convertView.findViewById(R.id.tv_type);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.timeView = convertView.findViewById(R.id.tv_time);
			holder.stateView = convertView.findViewById(R.id.tv_state);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// All four keys, type, name, time and state, must be non-null in every map, since toString
		// is called on each.
		holder.typeView.setText(items.get(position).get("type").toString());
		holder.nameView.setText(items.get(position).get("name").toString());
		holder.timeView.setText(items.get(position).get("time").toString());

		holder.stateView.setText(items.get(position).get("state").toString());
		// The literal 已处理 state turns red and any other grey; both branches set a color, so a
		// recycled row never keeps the previous row's color.
		if("已处理".equals(items.get(position).get("state").toString())) {
			holder.stateView.setTextColor(context.getResources().getColor(R.color.red_text));
		} else {
			holder.stateView.setTextColor(context.getResources().getColor(R.color.grey_text));
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView typeView;
		public TextView nameView;
		public TextView timeView;
		public TextView stateView;
	}
}
