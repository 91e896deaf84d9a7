/*
 * Binds a list of string-keyed maps to rows of the item_device_record layout, one map per row.
 * getView inflates a row only when no recycled view is given, caches its four TextViews in a
 * ViewHolder stored as the view's tag, and on every call, fresh or recycled, rewrites all four
 * texts from the map at that position.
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

public class DeviceRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;

	public DeviceRecordAdapter(Context context, List<Map<String, Object>> items) {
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
		// Row ids are just positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_device_record, null);
			holder = new ViewHolder();
			holder.timeView = convertView.findViewById(R.id.tv_time);
			holder.deviceNumberView = convertView.findViewById(R.id.tv_device_number);
			holder.nodeNumberView = convertView.findViewById(R.id.tv_node_number);
			holder.typeView = convertView.findViewById(R.id.tv_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// Every map must hold non-null values under time, deviceNumber, nodeNumber and type, since
		// toString is called on each directly; a missing key throws NullPointerException.
		holder.timeView.setText(items.get(position).get("time").toString());
		holder.deviceNumberView.setText(items.get(position).get("deviceNumber").toString());
		holder.nodeNumberView.setText(items.get(position).get("nodeNumber").toString());
		holder.typeView.setText(items.get(position).get("type").toString());

		return convertView;
	}

	public class ViewHolder {
		public TextView timeView;
		public TextView deviceNumberView;
		public TextView nodeNumberView;
		public TextView typeView;
	}
}
