/*
 * Binds checkpoint maps to rows of the item_card_record2 layout, showing six fields and offering
 * edit and delete callbacks to the owner. Every value passes through text(), so a null field
 * becomes an empty string instead of failing, and the creation time is formatted here when it
 * arrives as a Long. Recycled row views keep their child views in a ViewHolder tag. Each bind
 * re-checks the user's authority, refills the texts and rebinds both buttons to the current
 * position.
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
import com.raltenia.wmf.utils.DateUtils;

import java.util.List;
import java.util.Map;

/**
 * Checkpoint rows of "name", "department", "card", "number" (order), "remarks" and "time" (the raw
 * createTime) with edit and delete buttons gated by CHECKPOINT_UPDATE (222000) and
 * CHECKPOINT_DELETE (223000). The values come straight from the checkpoint getters, so any of
 * them may be null.
 */
public class CardRecordAdapter2 extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private EditListener editListener;
    private DeleteListener deleteListener;

    public interface EditListener {
        public void onEdit(int position);
    }

    public interface DeleteListener {
        public void onDelete(int position);
    }

    public void setEditListener(EditListener editListener) {
        this.editListener = editListener;
    }

    public void setDeleteListener(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public CardRecordAdapter2(Context context, List<Map<String, Object>> items) {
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
        // Ids equal positions, so they do not stay stable when items changes.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflated only when the list has no view to recycle; the holder is then stored as the
            // tag and fetched back on later binds.
            view = inflater.inflate(R.layout.item_card_record2, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.departmentText = view.findViewById(R.id.department);
            holder.cardText = view.findViewById(R.id.card);
            holder.numberText = view.findViewById(R.id.number);
            holder.remarkText = view.findViewById(R.id.remark);
            holder.timeText = view.findViewById(R.id.time);
            holder.editButton = view.findViewById(R.id.btn_edit);
            holder.deleteButton = view.findViewById(R.id.btn_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Hide the actions the current user has no authority for
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.CHECKPOINT_UPDATE)) {
            holder.editButton.setVisibility(View.INVISIBLE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.CHECKPOINT_DELETE)) {
            // INVISIBLE keeps the button's space, so rows stay aligned whether or not the action
            // shows.
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        Map<String, Object> item = items.get(position);
        holder.nameText.setText(text(item.get("name")));
        holder.departmentText.setText(text(item.get("department")));
        holder.cardText.setText("卡号：" + text(item.get("card")));
        // number is the checkpoint's order: an order of 0 shows as the digit, and a missing key
        // shows as nothing after the label.
        holder.numberText.setText("序号：" + text(item.get("number")));
        holder.remarkText.setText("备注：" + text(item.get("remarks")));
        // "time" is the createTime in milliseconds.
        Object time = item.get("time");
        // Only a Long is formatted with the date-and-seconds pattern; an Integer fails the
        // instanceof test and shows its raw digits, and null shows as empty.
        holder.timeText.setText(time instanceof Long ? DateUtils.formatTime((Long) time, "yyyy-MM-dd HH:mm:ss") : text(time));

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
        return view;
    }

    private static String text(Object value) {
        // Turns null into an empty string and anything else into its toString(), so a missing key
        // and a null value look the same.
        return value == null ? "" : value.toString();
    }

    public class ViewHolder {
        public TextView nameText;
        public TextView departmentText;
        public TextView cardText;
        public TextView numberText;
        public TextView remarkText;
        public TextView timeText;
        public Button editButton;
        public Button deleteButton;
    }
}
