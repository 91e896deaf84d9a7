/*
 * Binds role maps to rows of item_role showing a name with edit and delete buttons, hiding the
 * buttons the current user lacks rights for. The rights come from the Bean singleton: a super
 * admin keeps both, anyone else needs the matching code in the authority list. Clicks pass the row
 * position to listeners registered through the two setters.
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

public class RoleAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> items;
	private OnDeleteListener deleteListener;
	private OnEditListener editListener;

	public interface OnDeleteListener {
		public abstract void onDelete(int item);
	}

	public interface OnEditListener {
		public abstract void onEdit(int item);
	}

	public RoleAdapter(Context context, List<Map<String, Object>> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void setDeleteListener(OnDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public void setEditListener(OnEditListener editListener) {
		this.editListener = editListener;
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
			convertView = inflater.inflate(R.layout.item_role, null);
			holder = new ViewHolder();
			holder.nameView = convertView
					.findViewById(R.id.tv_name);
			holder.editButton = convertView.findViewById(R.id.btn_edit);
			holder.deleteButton = convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Code 142000 gates edit and 143000 gates delete. The check reads only Bean state, not the
		// row, and this method only ever hides, so a user holding the right sees the button as the
		// layout defines it.
		if (!Bean.getInstance().isSuperAdmin()) {
			if (!Bean.getInstance().getListAuthority().contains("142000"))
				holder.editButton.setVisibility(View.INVISIBLE);
		}

		if (!Bean.getInstance().isSuperAdmin()) {
			if (!Bean.getInstance().getListAuthority().contains("143000"))
				holder.deleteButton.setVisibility(View.INVISIBLE);
		}

		// The name value must be non-null, since toString is called on it.
		holder.nameView.setText(items.get(position).get("name").toString());

		// Rebound on each bind so recycled rows report their current position; the matching
		// listener must be set before a tap, as it is called without a null check.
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

		return convertView;
	}

	public class ViewHolder {
		public TextView nameView;
		public Button editButton;
		public Button deleteButton;
	}
}
