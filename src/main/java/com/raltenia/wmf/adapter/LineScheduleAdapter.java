/*
 * Binds plan maps to rows of the item_line_schedule layout and reports edit, delete and detail
 * clicks to the owner through three callback interfaces. The owner registers listeners with the
 * setters, and getView reads them only on click. Each bind reuses or inflates a row and hides the
 * two gated buttons for users without the matching right. It then fills four texts and binds all
 * three buttons to the row's position.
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
 * Plan rows of "name", "line", "startDate" and "endDate" with edit, delete and detail buttons.
 * Edit and delete are gated by the plan codes (PLAN_MODIFY 233000, PLAN_DELETE 232000); detail
 * is always shown.
 */
public class LineScheduleAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnEditListener editListener;
    private OnDeleteListener deleteListener;
    /**
     * Detail has no authority check, so this listener is needed whenever a row can be clicked,
     * even for users with no other rights.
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

    public LineScheduleAdapter(Context context, List<Map<String, Object>> items) {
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
        // The id is the position, so it does not follow a plan when the list changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Only for a fresh row: inflate it and store the holder as the tag, so recycled rows
            // skip findViewById.
            view = inflater.inflate(R.layout.item_line_schedule, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.lineText = view.findViewById(R.id.line);
            holder.startDateText = view.findViewById(R.id.start_date);
            holder.endDateText = view.findViewById(R.id.end_date);
            holder.editButton = view.findViewById(R.id.btn_edit);
            holder.deleteButton = view.findViewById(R.id.btn_delete);
            holder.detailButton = view.findViewById(R.id.btn_detail);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Hide the actions the current user has no authority for
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.PLAN_MODIFY)) {
            holder.editButton.setVisibility(View.INVISIBLE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.PLAN_DELETE)) {
            // INVISIBLE holds the slot open, so the row's layout does not reflow when edit or
            // delete is hidden.
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        // "line" holds the plan's line name, which a plan may lack.
        Object line = items.get(position).get("line");
        holder.nameText.setText(items.get(position).get("name").toString());
        // line is the only value here guarded against null: a missing line gives just the label,
        // while name, startDate and endDate are read with toString().
        holder.lineText.setText("线路：" + (line == null ? "" : line.toString()));
        // Dates are shown as the caller formatted them; no parsing or formatting happens here.
        holder.startDateText.setText("开始：" + items.get(position).get("startDate").toString());
        holder.endDateText.setText("结束：" + items.get(position).get("endDate").toString());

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
        // Bound even for users with no edit or delete right, since this button is never hidden.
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
        public TextView lineText;
        public TextView startDateText;
        public TextView endDateText;
        public Button editButton;
        public Button deleteButton;
        public Button detailButton;
    }
}
