/*
 * Binds string-keyed maps to rows showing a name and a number, each with three action buttons.
 * getView inflates a row once, caches its views in a ViewHolder tag, fills both texts on every
 * bind and attaches click listeners. Each button passes the row position to its own listener,
 * which callers set through the matching setter before clicking.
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

import java.util.List;
import java.util.Map;

public class NameNumberAdapter extends BaseAdapter {
    /**
     * Held by reference, so the caller's edits appear after notifyDataSetChanged; its size is the
     * row count.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnFirstActionListener firstListener;
    private OnSecondActionListener secondListener;
    private OnThirdActionListener thirdListener;

    public void setThirdListener(OnThirdActionListener thirdListener) {
        this.thirdListener = thirdListener;
    }

    public void setSecondListener(OnSecondActionListener secondListener) {
        this.secondListener = secondListener;
    }

    public void setFirstListener(OnFirstActionListener firstListener) {
        this.firstListener = firstListener;
    }

    public NameNumberAdapter(Context context, List<Map<String, Object>> items) {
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
        // The id is the position itself, so it follows the index and not the item.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Inflation and lookups happen only for a new row; a recycled row brings its holder
            // back through its tag.
            view = inflater.inflate(R.layout.item_name_number, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.numberText = view.findViewById(R.id.number);
            holder.firstButton = view.findViewById(R.id.action_one);
            holder.secondButton = view.findViewById(R.id.action);
            holder.thirdButton = view.findViewById(R.id.clock);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Both values are read with toString, so name and number must be non-null or binding
        // throws a NullPointerException.
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.numberText.setText(items.get(position).get("number").toString());
        // New listeners on every bind make a recycled row report its current position; a button
        // clicked before its setter has run reaches a null listener.
        holder.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstListener.onAction(position);
            }
        });
        holder.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secondListener.onAction(position);
            }
        });
        holder.thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thirdListener.onAction(position);
            }
        });
        return view;
    }

    /**
     * Caches the two text views and three buttons found once per inflated row.
     */
    public class ViewHolder {
        public TextView nameText;
        public TextView numberText;
        public Button firstButton;
        public Button secondButton;
        public Button thirdButton;
    }

    /**
     * Each of the three interfaces receives the adapter position of the clicked row.
     */
    public interface OnFirstActionListener {
        public void onAction(int position);
    }

    public interface OnSecondActionListener {
        public void onAction(int position);
    }

    public interface OnThirdActionListener {
        public void onAction(int position);
    }
}
