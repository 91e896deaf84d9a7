/*
 * Binds pending-task maps to rows of item_pending_task with number, name, time and state texts
 * plus delete and confirm buttons. Rows are inflated once and their views cached in a ViewHolder
 * on the view's tag. Each bind rewrites the texts, sets the delete button's visibility from the
 * state, and attaches fresh click listeners that pass the row position to the listeners given
 * through setDeleteListener and setConfirmListener.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.raltenia.wmf.R;

import java.util.List;
import java.util.Map;

public class PendingTaskAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private OnDeleteListener deleteListener;
	private OnConfirmListener confirmListener;

	public interface OnDeleteListener {
		// 按钮的点击事件全部写到adapter中，向出现点击动作的位置上传
		public abstract void onDelete(int item);//删除按钮
	}

	public interface OnConfirmListener {
		public abstract void onConfirm(int item);//确定按钮
	}

	public PendingTaskAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setConfirmListener(OnConfirmListener onConfirmListener) {
		this.confirmListener = onConfirmListener;
	}

	public void setDeleteListener(OnDeleteListener onDeleteListener) {
		this.deleteListener = onDeleteListener;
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
			convertView = inflater.inflate(R.layout.item_pending_task, null);
			holder = new ViewHolder();
			holder.numberView = convertView
					.findViewById(R.id.tv_number);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.timeView = convertView.findViewById(R.id.tv_time);
			holder.stateView = convertView.findViewById(R.id.tv_state);
			holder.deleteButton = convertView.findViewById(R.id.btn_task_delete);
			holder.confirmButton = convertView.findViewById(R.id.btn_confirm);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// number, name, time and state must be non-null in every map, since toString is called on
		// each.
		holder.numberView.setText(items.get(position).get("number").toString());
		holder.nameView.setText(items.get(position).get("name").toString());
		holder.timeView.setText(items.get(position).get("time").toString());

		holder.stateView.setText(items.get(position).get("state").toString());
		// A state equal to the literal 已处理 hides the delete button with INVISIBLE, so it keeps its
		// space and the row layout does not shift; any other state shows it again, which a
		// recycled row needs when its previous row hid it.
		if ("已处理".equals(items.get(position).get("state").toString())) {//判断状态
			holder.deleteButton.setVisibility(View.INVISIBLE);
		} else {
			holder.deleteButton.setVisibility(View.VISIBLE);
		}

		// Both listeners must be set before a button is tapped, since the handlers call them
		// without a null check; they are rebound on each bind so a recycled row reports its
		// current position.
		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onDelete(position);
			}
		});

		holder.confirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmListener.onConfirm(position);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView numberView;
		public TextView nameView;
		public TextView timeView;
		public TextView stateView;
		public Button deleteButton;
		public Button confirmButton;
	}
}
