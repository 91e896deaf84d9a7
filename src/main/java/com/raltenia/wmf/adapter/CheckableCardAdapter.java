/*
 * Binds string-keyed maps to rows showing a name, a card value and a checkbox, and records which
 * rows are ticked in a position-keyed map so recycled views show the right state. On each bind
 * getView attaches a checked-change listener, then sets the box from that map. The listener
 * forwards the position and new state to the caller's listener and updates the map. Tapping
 * anywhere on the row toggles the box, which runs the same callback.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.raltenia.wmf.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckableCardAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnCheckedChangeListener listener;
    /**
     * Holds only checked positions, each mapped to true; an absent key means unchecked. Keys are
     * indices, so they belong to whichever item sits at that position.
     */
    private Map<Integer, Boolean> checkedPositions = new HashMap<>();

    public CheckableCardAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    public void setListener(OnCheckedChangeListener listener) {
        this.listener = listener;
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
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if(view == null) {
            view = inflater.inflate(R.layout.item_card_record_checkable, null);

            viewHolder = new ViewHolder();
            viewHolder.nameText = view.findViewById(R.id.name);
            viewHolder.cardText = view.findViewById(R.id.card);
            viewHolder.checkBox = view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.nameText.setText(items.get(position).get("name").toString());
        viewHolder.cardText.setText(items.get(position).get("card").toString());
        // The listener is replaced on every bind before the box is restored below, so any state
        // change made during the restore reports this row's position.
        viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Runs before the map update, so setListener must be called before any box can
                // change, and the outer listener sees the map as it stood before this change.
                listener.onCheckedChanged2(position, b);
                if(b) {
                    checkedPositions.put(position, true);
                } else {
                    checkedPositions.remove(position);
                }
            }
        });

        // Restoring from the map on each bind keeps a recycled row from showing another row's
        // tick; if the state differs, the callback just attached writes that same state back for
        // this position.
        if(checkedPositions != null && checkedPositions.containsKey(position)){
            viewHolder.checkBox.setChecked(true);
        }else {
            viewHolder.checkBox.setChecked(false);
        }
        final ViewHolder holder = viewHolder;
        // Toggling the box in code fires its checked-change listener, so a tap on the row and a
        // tap on the box follow one path.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.checkBox.isChecked()) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }
            }
        });
        return view;
    }

    public class ViewHolder {
        public TextView nameText;
        public TextView cardText;
        public CheckBox checkBox;
    }

    public interface OnCheckedChangeListener {
        public void onCheckedChanged2(int position, boolean isChecked);
    }
}
