/*
 * Binds statistics maps to rows of item_patrol_stat, each row describing either a line or a user
 * with five counts and a progress value. Rows are inflated once with their views cached in a
 * ViewHolder on the view's tag. Each bind rewrites label, name, counts and progress, then replaces
 * the click listeners of five areas so they report the current position to the five listeners
 * given through the setters, which must be set before their area is tapped because the handlers
 * call them without a null check.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltenia.wmf.R;
import com.raltenia.wmf.utils.MyProgress;

import java.util.List;
import java.util.Map;

public class PatrolStatAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private OnLineClickListener lineListener;
	private OnUserClickListener userListener;
	private OnCancelClickListener cancelListener;
	private OnArriveClickListener arriveListener;
	private OnLateClickListener lateListener;

	/**
	 * Each callback receives the position of the row whose area was tapped, as bound in the latest
	 * getView.
	 */
	public interface OnLineClickListener {
		public abstract void onLineClick(int item);
	}
	public interface OnUserClickListener {
		public abstract void onUserClick(int item);
	}
	public interface OnCancelClickListener {
		public abstract void onCancelClick(int item);
	}
	public interface OnArriveClickListener {
		public abstract void onArriveClick(int item);
	}
	public interface OnLateClickListener {
		public abstract void onLateClick(int item);
	}

	public PatrolStatAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * The handlers read the listener fields at click time, so a setter called after rows exist
	 * still takes effect on them.
	 */
	public void setLineListener(OnLineClickListener lineListener) {
		this.lineListener = lineListener;
	}

	public void setUserListener(OnUserClickListener userListener) {
		this.userListener = userListener;
	}

	public void setCancelListener(OnCancelClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setArriveListener(OnArriveClickListener arriveListener) {
		this.arriveListener = arriveListener;
	}

	public void setLateListener(OnLateClickListener lateListener) {
		this.lateListener = lateListener;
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
			convertView = inflater.inflate(R.layout.item_patrol_stat, null);
			holder = new ViewHolder();
			holder.labelView = convertView.findViewById(R.id.tv_label);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.cancelCountView = convertView.findViewById(R.id.tv_line_cancel_count);
			holder.arriveCountView = convertView.findViewById(R.id.tv_line_arrive_count);
			holder.notArriveCountView = convertView.findViewById(R.id.tv_line_not_arrive_count);
			holder.earlyCountView = convertView.findViewById(R.id.tv_line_early_count);
			holder.lateCountView = convertView.findViewById(R.id.tv_line_late_count);
			holder.progressBar = convertView.findViewById(R.id.progress_bar);
			holder.lineLayout = convertView.findViewById(R.id.layout_line);
			holder.userLayout = convertView.findViewById(R.id.layout_user);
			holder.cancelLayout = convertView.findViewById(R.id.layout_cancel_count);
			holder.arriveLayout = convertView.findViewById(R.id.layout_arrive_count);
			holder.lateLayout = convertView.findViewById(R.id.layout_late_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Label
		if ("line".equals(items.get(position).get("type").toString())) {
			holder.labelView.setText("线路:");
			String lineName = items.get(position).get("lineName")!=null ?items.get(position).get("lineName").toString():"";
			holder.nameView.setText(lineName);
		} else if ("user".equals(items.get(position).get("type").toString())) {
			holder.labelView.setText("人员:");
			String userName = items.get(position).get("patrolmanName")!=null ?items.get(position).get("patrolmanName").toString():"";
			holder.nameView.setText(userName);
		}

		// Count
		holder.cancelCountView.setText(items.get(position).get("cancelCount").toString());
		// The five count keys must hold non-null values, as toString is called on each directly.
		holder.arriveCountView.setText(items.get(position).get("arriveCount").toString());
		holder.notArriveCountView.setText(items.get(position).get("notArriveCount").toString());
		holder.earlyCountView.setText(items.get(position).get("earlyCount").toString());
		holder.lateCountView.setText(items.get(position).get("lateCount").toString());

		// Progress
		if ((Float) items.get(position).get("progress") == 0.0f) {
			holder.progressBar.setProgressText(0, 100);
			holder.progressBar.setProgress(0);
		} else {
			holder.progressBar.setProgressText((int) ((Float) items.get(position).get("progress") * 100), 10000);
			holder.progressBar.setProgress(((Float) items.get(position).get("progress")).intValue());
		}

		// Event
		holder.lineLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lineListener.onLineClick(position);
			}
		});

		holder.userLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				userListener.onUserClick(position);
			}
		});

		holder.cancelLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelListener.onCancelClick(position);
			}
		});

		holder.arriveLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				arriveListener.onArriveClick(position);
			}
		});

		holder.lateLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lateListener.onLateClick(position);
			}
		});

		return convertView;
	}

	/**
	 * Caches the row's lookups so findViewById runs only when a row is first inflated.
	 */
	public class ViewHolder {
		public TextView labelView;
		public TextView nameView;
		public TextView cancelCountView;
		public TextView arriveCountView;
		public TextView notArriveCountView;
		public TextView earlyCountView;
		public TextView lateCountView;
		public MyProgress progressBar;
		public LinearLayout lineLayout;
		public LinearLayout userLayout;
		public LinearLayout cancelLayout;
		public LinearLayout arriveLayout;
		public LinearLayout lateLayout;
	}
}
