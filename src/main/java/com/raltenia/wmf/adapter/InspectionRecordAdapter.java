/*
 * Binds string-keyed maps to rows of item_inspection_record, writing six text fields and styling
 * the state field by its text. Rows are inflated once and their views cached in a ViewHolder on
 * the view's tag. Each bind rewrites the texts, restores the state text size, then picks a
 * background by comparing the state with string resources. defaultStateTextSize is shared by all
 * rows and is filled the first time a row is inflated, which happens before any recycled row is
 * bound.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.raltenia.wmf.R;

import java.util.List;
import java.util.Map;

public class InspectionRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	/**
	 * Text size of tv_state as defined by the layout, in pixels as getTextSize returns it; zero
	 * until the first row is inflated.
	 */
	private float defaultStateTextSize;

	public InspectionRecordAdapter(Context context, List<Map<String, Object>> items) {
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
			convertView = inflater.inflate(R.layout.item_inspection_record, null);
			holder = new ViewHolder();
			holder.stateView = convertView.findViewById(R.id.tv_state);
			defaultStateTextSize = holder.stateView.getTextSize();
			holder.nodeView = convertView.findViewById(R.id.tv_node);
			holder.deviceView = convertView.findViewById(R.id.tv_device);
			holder.lineView = convertView.findViewById(R.id.tv_line);
			holder.startTimeView = convertView.findViewById(R.id.tv_start_time);
			holder.endTimeView = convertView.findViewById(R.id.tv_end_time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every map needs non-null state, node, device, line, startTime and endTime values, since
		// toString is called on each.
		holder.stateView.setText(items.get(position).get("state").toString());
		holder.nodeView.setText(items.get(position).get("node").toString());
		holder.deviceView.setText(items.get(position).get("device").toString());
		holder.lineView.setText(items.get(position).get("line").toString());
		holder.startTimeView.setText(items.get(position).get("startTime").toString());
		holder.endTimeView.setText(items.get(position).get("endTime").toString());

		Resources res = convertView.getResources();
		// A recycled row may still carry the size 14 set below for the late or line-error states,
		// so each bind first restores the layout size; the unit must be PX because getTextSize
		// returns pixels.
		holder.stateView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultStateTextSize);
		// The state value must match the resource strings exactly to get a background. Late and
		// line-error reuse the in-progress background and set the text to 14, which
		// setTextSize(float) reads as sp, not pixels.
		if (res.getString(R.string.patrol_state_on_progress).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_on_progress);
		} else if (res.getString(R.string.patrol_state_not).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_waiting);
		} else if (res.getString(R.string.patrol_state_done).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_done);
		} else if (res.getString(R.string.patrol_state_timeout).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_timeout);
		} else if (res.getString(R.string.patrol_state_early).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_early);
		} else if (res.getString(R.string.patrol_state_late).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_on_progress);
			holder.stateView.setTextSize(14);
		} else if (res.getString(R.string.patrol_state_line_error).equals(items.get(position).get("state").toString())) {
			holder.stateView.setBackgroundResource(R.drawable.patrol_state_on_progress);
			holder.stateView.setTextSize(14);
		}

		return convertView;
	}

	public class ViewHolder {
		public TextView stateView;
		public TextView nodeView;
		public TextView deviceView;
		public TextView lineView;
		public TextView startTimeView;
		public TextView endTimeView;
	}
}
