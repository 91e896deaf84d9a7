/*
 * Binds the devices of one talk group to rows of the item_department_list layout with a single
 * delete callback. The caller's list is held by reference. getView recycles row views through a
 * ViewHolder tag, hides delete for users lacking the removal right, fills three texts and binds
 * the button to the row's position.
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
import com.raltenia.wmf.bean.Bean;
import com.raltenia.wmf.bean.SystemFuctionsDefault;

import java.util.List;
import java.util.Map;

/**
 * Device rows of a talk group, "name", "code" and "department", with a delete button gated by
 * TALKGROUP_DEVICE_REMOVE (280500).
 */
public class DepartmentListAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * Null until setDeleteListener runs; it is read only inside the click handler.
     */
    private OnDeleteListener deleteListener;

    public interface OnDeleteListener {
        public void onDelete(int position);
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public DepartmentListAdapter(Context context, List<Map<String, Object>> items) {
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
        // Position doubles as the id, so ids shift when items are removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Reached only when no recycled view is offered; the holder cached in the tag saves
            // repeated lookups afterwards.
            view = inflater.inflate(R.layout.item_department_list, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.codeText = view.findViewById(R.id.code);
            holder.departmentText = view.findViewById(R.id.department);
            holder.deleteButton = view.findViewById(R.id.btn_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Hide the action the current user has no authority for
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.TALKGROUP_DEVICE_REMOVE)) {
            // INVISIBLE keeps the button's width, so the text columns stay aligned across rows.
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        // The caller turns a missing "department" into "".
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.codeText.setText("编号：" + items.get(position).get("code").toString());
        holder.departmentText.setText(items.get(position).get("department").toString());

        // deleteListener must be set before the button is clicked.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(position);
            }
        });
        return view;
    }

    public class ViewHolder {
        public TextView nameText;
        public TextView codeText;
        public TextView departmentText;
        public Button deleteButton;
    }
}
