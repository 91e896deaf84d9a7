/*
 * Binds a list of patrolman maps to rows of the item_card_list layout and passes edit and delete
 * clicks to the owner through two callback interfaces. The adapter keeps the caller's list itself,
 * not a copy, so the caller changes that list and calls notifyDataSetChanged to refresh. getView
 * reuses recycled row views through a ViewHolder stored in the view's tag. It then hides the
 * buttons the signed-in user may not use, fills the five text fields, and binds both click
 * handlers to the row's position.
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
 * Patrolman rows of "name", "department", "card", "remarks" and "time" with edit and delete
 * buttons gated by PATROLMAN_UPDATE (122000) and PATROLMAN_DELETE (123000).
 */
public class CardListAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * Null until setEditListener is called; getView reads it only when a click happens, so the
     * setter may run after the adapter is attached.
     */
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

    public CardListAdapter(Context context, List<Map<String, Object>> items) {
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
        // Row ids are just positions, so an id names a different person once the list is reordered
        // or an item is removed.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // First use of this row slot: inflate the row and cache its child views in a holder,
            // so later rebinds skip the findViewById lookups.
            view = inflater.inflate(R.layout.item_card_list, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.departmentText = view.findViewById(R.id.department);
            holder.cardText = view.findViewById(R.id.card);
            holder.remarkText = view.findViewById(R.id.remark);
            holder.timeText = view.findViewById(R.id.time);
            holder.editButton = view.findViewById(R.id.btn_edit);
            holder.deleteButton = view.findViewById(R.id.btn_delete);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Hide the actions the current user has no authority for
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.PATROLMAN_UPDATE)) {
            // INVISIBLE rather than GONE keeps the button's space, so rows with and without the
            // action line up the same way.
            holder.editButton.setVisibility(View.INVISIBLE);
        }
        if (!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains(SystemFuctionsDefault.PATROLMAN_DELETE)) {
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        // The caller reads every key with getString, so all values are non-null strings.
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.departmentText.setText(items.get(position).get("department").toString());
        holder.cardText.setText("卡号：" + items.get(position).get("card").toString());
        holder.remarkText.setText("备注：" + items.get(position).get("remarks").toString());
        holder.timeText.setText(items.get(position).get("time").toString());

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

    public class ViewHolder {
        public TextView nameText;
        public TextView departmentText;
        public TextView cardText;
        public TextView remarkText;
        public TextView timeText;
        public Button editButton;
        public Button deleteButton;
    }
}
