/*
 * Binds string-keyed maps to patrol line rows showing line, department and device, plus three
 * buttons. getView inflates each row once and caches its views in a ViewHolder tag. On every bind
 * it hides each button the current user lacks authority for, according to the Bean singleton, then
 * fills the texts and puts the checkpoint count on the third button. Clicks pass the row position
 * to the three listeners set through the setters.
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

import java.util.List;
import java.util.Map;

public class LinePatrolAdapter extends BaseAdapter {
    /**
     * Held by reference, so the caller's changes appear after notifyDataSetChanged; its size is
     * the row count.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnFirstActionListener firstListener;
    private OnSecondActionListener secondListener;
    private OnThirdActionListener thirdListener;

    public void setFirstListener(OnFirstActionListener firstListener) {
        this.firstListener = firstListener;
    }

    public void setSecondListener(OnSecondActionListener secondListener) {
        this.secondListener = secondListener;
    }

    public void setThirdListener(OnThirdActionListener thirdListener) {
        this.thirdListener = thirdListener;
    }

    public LinePatrolAdapter(Context context, List<Map<String, Object>> items) {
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
        // The id is the position, so it follows the index rather than the item.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        // A row is inflated and its views looked up only when there is no recycled view to reuse.
        if(view == null) {
            view = inflater.inflate(R.layout.item_line_patrol, null);
            holder = new ViewHolder();
            holder.lineText = view.findViewById(R.id.line);
            holder.departmentText = view.findViewById(R.id.department);
            holder.deviceText = view.findViewById(R.id.device);
            holder.firstButton = view.findViewById(R.id.action_one);
            holder.secondButton = view.findViewById(R.id.action);
            holder.thirdButton = view.findViewById(R.id.checkpoint);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Hide the actions the current user has no authority for
        if(!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("212000"))
        {
            // Each button has its own authority code, so any mix of the three can be hidden; a
            // super admin skips all three checks. INVISIBLE keeps the button's space in the row.
            holder.firstButton.setVisibility(View.INVISIBLE);
        }
        if(!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("213000"))
        {
            holder.secondButton.setVisibility(View.INVISIBLE);
        }
        if(!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("214000"))
        {
            holder.thirdButton.setVisibility(View.INVISIBLE);
        }
        // Values are read with toString, so line, department, device and checkpointCount must all
        // be non-null or binding throws a NullPointerException.
        holder.lineText.setText(items.get(position).get("line").toString());
        holder.departmentText.setText(items.get(position).get("department").toString());
        holder.deviceText.setText(items.get(position).get("device").toString());
        // The count is appended after a fixed label, so a checkpointCount of 5 shows as that label
        // followed by 5.
        holder.thirdButton.setText("巡检点：" + items.get(position).get("checkpointCount").toString());

        // New listeners are attached on every bind, so a recycled row reports the position it now
        // shows; each listener must be set before its button is clicked.
        holder.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                secondListener.onAction(position);
            }
        });
        holder.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firstListener.onAction(position);
            }
        });
        // The button that shows the checkpoint count also reports clicks to the third listener.
        holder.thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thirdListener.onAction(position);
            }
        });

        return view;
    }

    /**
     * Caches the row's three text views and three buttons so binding avoids repeated lookups.
     */
    public class ViewHolder {
        public TextView lineText;
        public TextView departmentText;
        public TextView deviceText;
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
