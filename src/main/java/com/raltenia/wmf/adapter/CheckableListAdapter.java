/*
 * Shows rows of a name and code, each with a CheckBox, and keeps which positions are checked so
 * that recycled views show the right state. The checked state lives in checkedStates, keyed by
 * list position. A change to any box goes to the CheckBox change listener, which updates that map
 * and forwards the change to the OnItemCheckListener. A click anywhere on the row only flips the
 * box, which then runs the same path.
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

public class CheckableListAdapter extends BaseAdapter {
 
    private List<Map<String, Object>> items;  
    private LayoutInflater inflater;
    private OnItemCheckListener listener;
    /**
     * Records checked positions only: a key is present only while its row is checked, and an
     * unchecked row has no entry, so containsKey is the whole test.
     */
    private Map<Integer,Boolean> checkedStates = new HashMap<>(); 
     
    public CheckableListAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }
     
    /**
     * The change callback calls this listener with no null check, so it must be set before any box
     * can change, including a change made while rows are bound.
     */
    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.listener = listener;
    }
     
    public int getCount() {
        return items.size();
    }
 
    public Object getItem(int position) {
        return items.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
     
    public View getView(int position, View convertView, ViewGroup parent) {
        final int pos = position;
        ViewHolder holder;
         
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.terminal_line, null);
            holder = new ViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.terminal_name);
            holder.codeText = (TextView)convertView.findViewById(R.id.terminal_id);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.terminal_checkBox);
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();
         
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.codeText.setText(items.get(position).get("code").toString());
         
        // Replaces any listener left on a recycled box before setChecked runs below; otherwise the
        // old row's listener would fire and write the new state under the old position.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                // Also runs during binding whenever a recycled box's state differs from the stored
                // state, so the listener can hear about positions the user did not touch.
                listener.onItemChecked(pos, isChecked);
                if(isChecked) {
                	checkedStates.put(pos, true);
                } else {
                	checkedStates.remove(pos);
                }
            }
        } );
        
        //如果缓存中有当前项的选中状态，便设为选中，否则便设为不选中
        if (checkedStates != null && checkedStates.containsKey(pos)) {
        	holder.checkBox.setChecked(true);
        } else {
        	holder.checkBox.setChecked(false);
        }
        
        final ViewHolder holder2 = holder;
         
        // Toggling the box here fires the change listener above, so a row click updates both
        // checkedStates and the external listener.
        convertView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (holder2.checkBox.isChecked()) {
                	holder2.checkBox.setChecked(false);
                } else {
                    holder2.checkBox.setChecked(true);
                }
            }
        } );
         
        return convertView;
    }
     
    /**
     * Receives the position and its new checked state for each change.
     */
    public interface OnItemCheckListener {
        public void onItemChecked(int position, boolean isChecked);
    }
  
    public class ViewHolder {
        public TextView nameText;
        public TextView codeText;
        public CheckBox checkBox;
    }
}
