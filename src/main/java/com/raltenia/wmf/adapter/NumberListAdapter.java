/*
 * Binds talk group maps to rows of the item_number_list layout and reports edit, delete and detail
 * clicks through three callback interfaces. Each bind recycles or inflates the row and hides edit
 * and delete for users lacking the TALKGROUP_UPDATE or TALKGROUP_REMOVE right. It then shows the
 * name and device count and binds the three buttons to the row's position.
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
 * Talk group rows of "name" and "number" (the device count) with edit, delete and detail buttons.
 * Edit and delete are gated by the talk group codes; detail is always shown.
 */
public class NumberListAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnEditListener editListener;
    private OnDeleteListener deleteListener;
    /**
     * Detail is never hidden, so this listener is reached by any user who can see a row.
     */
    private OnDetailListener detailListener;

    public interface OnEditListener {
        public void onEdit(int position);
    }

    public interface OnDeleteListener {
        public void onDelete(int position);
    }

    public interface OnDetailListener {
        public void onDetail(int position);
    }

    public void setEditListener(OnEditListener editListener) {
        this.editListener = editListener;
    }

    public void setDeleteListener(OnDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setDetailListener(OnDetailListener detailListener) {
        this.detailListener = detailListener;
    }

    public NumberListAdapter(Context context, List<Map<String, Object>> items) {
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
        // The id is only the position and changes when talk groups are removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Reached when no view is offered for reuse; the holder cached in the tag serves later
            // binds.
            view = inflater.inflate(R.layout.item_number_list, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.numberText = view.findViewById(R.id.number);
            holder.editButton = view.findViewById(R.id.btn_edit);
            holder.deleteButton = view.findViewById(R.id.btn_delete);
            holder.detailButton = view.findViewById(R.id.btn_detail);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Hide the actions the current user has no authority for
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.TALKGROUP_UPDATE)) {
            // INVISIBLE keeps the space, so the remaining buttons do not shift between rows.
            holder.editButton.setVisibility(View.INVISIBLE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.TALKGROUP_REMOVE)) {
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        // Fetched once so the null check and the text use the same value.
        Object number = items.get(position).get("number");
        holder.nameText.setText(items.get(position).get("name").toString());
        // A missing count shows as 0 rather than empty, so a group without the key reads as having
        // no devices; any other value, for example an Integer 3, shows as 3.
        holder.numberText.setText("设备数：" + (number == null ? "0" : number.toString()));

        // Each listener must be set before its button is clicked.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editListener.onEdit(position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteListener.onDelete(position);
            }
        });
        // Bound for every user, since no authority check covers this button.
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailListener.onDetail(position);
            }
        });
        return view;
    }

    public class ViewHolder {
        public TextView nameText;
        public TextView numberText;
        public Button editButton;
        public Button deleteButton;
        public Button detailButton;
    }
}
