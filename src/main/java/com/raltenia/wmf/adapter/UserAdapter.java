/*
 * Binds user maps to rows of item_user showing phone, name, department, state and authority, with
 * edit, delete and authority buttons. Rows are inflated once and their views cached in a
 * ViewHolder on the view's tag. Each bind hides the buttons the current user has no right to,
 * using the Bean singleton, writes the five texts, and rebinds click listeners so each passes the
 * row position to the listener set through its setter.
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
import com.raltenia.wmf.bean.Bean;

import java.util.List;
import java.util.Map;

public class UserAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private OnDeleteListener deleteListener;
	private OnEditListener editListener;
	/**
	 * Listener fields are read at click time, so setting them after rows exist still takes effect.
	 */
	private OnAuthorityListener authorityListener;

	public interface OnDeleteListener {
		public abstract void onDelete(int item);
	}

	public interface OnEditListener {
		public abstract void onEdit(int item);
	}
	/**
	 * Each listener receives the position of the tapped row.
	 */
	public interface OnAuthorityListener {
		public abstract void onAuthority(int item);
	}

	public UserAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setEditListener(OnEditListener editListener) {
		this.editListener = editListener;
	}

	public void setAuthorityListener(OnAuthorityListener authorityListener) {
		this.authorityListener = authorityListener;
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
			convertView = inflater.inflate(R.layout.item_user, null);
			holder = new ViewHolder();
			holder.phoneView = convertView
					.findViewById(R.id.tv_phone);
			holder.nameView = convertView.findViewById(R.id.tv_name);
			holder.departmentView = convertView.findViewById(R.id.tv_department);
			holder.stateView = convertView.findViewById(R.id.tv_state);
			holder.authorityView = convertView.findViewById(R.id.tv_authority);
			holder.editButton = convertView.findViewById(R.id.btn_edit);
			holder.deleteButton = convertView.findViewById(R.id.btn_delete);
			holder.authorityButton = convertView.findViewById(R.id.btn_authority);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A super admin keeps every button; anyone else needs 113000 in the authority list for
		// delete, 112000 for edit and 114000 for the authority button. The checks depend only on
		// Bean state, and this code never sets a button back to VISIBLE.
		if (!Bean.getInstance().isSuperAdmin()) {
			if (!Bean.getInstance().getListAuthority().contains("113000"))
				holder.deleteButton.setVisibility(View.INVISIBLE);
		}

		if (!Bean.getInstance().isSuperAdmin()) {
			if (!Bean.getInstance().getListAuthority().contains("112000"))
				holder.editButton.setVisibility(View.INVISIBLE);
		}

		if (!Bean.getInstance().isSuperAdmin()) {
			if (!Bean.getInstance().getListAuthority().contains("114000"))
				holder.authorityButton.setVisibility(View.INVISIBLE);
		}

		// All five keys must map to non-null values, since toString is called on each.
		holder.phoneView.setText(items.get(position).get("phone").toString());
		holder.nameView.setText(items.get(position).get("name").toString());
		holder.departmentView.setText(items.get(position).get("department").toString());
		holder.stateView.setText(items.get(position).get("state").toString());
		holder.authorityView.setText(items.get(position).get("authority").toString());

		// Each handler calls its listener without a null check, so the matching setter must run
		// before the button can be tapped; rebinding here keeps recycled rows pointing at their
		// current position.
		holder.editButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editListener.onEdit(position);
			}
		});

		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onDelete(position);
			}
		});

		holder.authorityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				authorityListener.onAuthority(position);
			}
		});

		return convertView;
	}

	public class ViewHolder {
		public TextView phoneView;
		public TextView nameView;
		public TextView departmentView;
		public TextView stateView;
		public TextView authorityView;
		public Button editButton;
		public Button deleteButton;
		public Button authorityButton;
	}
}
