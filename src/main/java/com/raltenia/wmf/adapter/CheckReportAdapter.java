/*
 * Adapts a list of report rows, each a map of column name to value, into list items built from the
 * report_info layout. getView inflates a row only when no recycled view is supplied. It caches the
 * ten TextViews in a ViewHolder stored as the view's tag, then fills each one from the row map on
 * every call. The adapter reads the caller's list directly, so getCount, getItem and getView all
 * see whatever that list holds at the time of the call.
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
 * 
 * @Title: CheckReportAdapter.java
 * @Package com.raltenia.wmf.adapter
 * @Description: 打卡报表适配器
 *
 */

public class CheckReportAdapter extends BaseAdapter {

	/**
	 * Holds the list passed to the constructor, not a copy, and each element is one report row; a
	 * null list makes getCount throw.
	 */
	private List<Map<String, Object>> items;
	
	private LayoutInflater inflater;	
	
	public CheckReportAdapter(Context context, List<Map<String,Object>> data){
		this.items = data;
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
		// Uses the row's position as its id, so ids are only stable while rows keep their order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		if(convertView == null){
			// Inflates with a null parent, so the layout is created without a parent's layout
			// params.
			convertView = inflater.inflate(R.layout.report_info, null);
			holder = new ViewHolder();
			
			holder.lineNameText = (TextView)convertView.findViewById(R.id.linename);
			holder.areaNameText = (TextView) convertView.findViewById(R.id.area_name);
			holder.startTimeText = (TextView) convertView.findViewById(R.id.start_time);
			holder.endTimeText = (TextView) convertView.findViewById(R.id.end_time);
			holder.totalText = (TextView) convertView.findViewById(R.id.total);
			holder.missText = (TextView) convertView.findViewById(R.id.miss);
			holder.checkText = (TextView) convertView.findViewById(R.id.checkCount);
			holder.earlyText = (TextView) convertView.findViewById(R.id.early);
			holder.lateText = (TextView) convertView.findViewById(R.id.late);
			holder.cancelText = (TextView) convertView.findViewById(R.id.cancel);
			
			// Stores the holder on the view so a recycled view reaches the else branch and skips
			// the ten findViewById lookups.
			convertView.setTag(holder);
			
		}
		else 
			holder = (ViewHolder) convertView.getTag();
		
		// Every row map must hold all ten keys with non-null values: a row with no "cancel" entry,
		// for example, makes toString throw a NullPointerException while the row is drawn.
		holder.lineNameText.setText(items.get(position).get("lineName").toString());
		holder.areaNameText.setText(items.get(position).get("areaName").toString());
		holder.startTimeText.setText(items.get(position).get("startTime").toString());
		holder.endTimeText.setText(items.get(position).get("endTime").toString());
		holder.totalText.setText(items.get(position).get("total").toString());
		holder.missText.setText(items.get(position).get("miss").toString());
		holder.checkText.setText(items.get(position).get("check").toString());
		holder.earlyText.setText(items.get(position).get("early").toString());
		holder.lateText.setText(items.get(position).get("late").toString());
		holder.cancelText.setText(items.get(position).get("cancel").toString());
		
		return convertView;
	}

	/**
	 * This is a non-static inner class, so each holder also keeps a reference to its adapter.
	 */
	public class ViewHolder{
		public TextView lineNameText;
		public TextView areaNameText;
		public TextView startTimeText;
		public TextView endTimeText;
		public TextView totalText;
		public TextView missText;
		public TextView checkText;
		public TextView earlyText;
		public TextView lateText;
		public TextView cancelText;
	}
}
