/*
 * Binds record maps to expandable cards showing twelve text values, a detail section and three
 * action buttons. getView inflates each card once and caches its views in a ViewHolder tag. On
 * every bind it fills the texts, shows or hides the detail section from the item's isShow flag,
 * and colours the mode button from the mode text. Clicks on the mode, second and third buttons
 * pass the row position to the mode, modify and settings listeners, which callers set before those
 * buttons are clicked.
 */
package com.raltenia.wmf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.raltenia.wmf.R;

import java.util.List;
import java.util.Map;

public class ExpandableRecordAdapter extends BaseAdapter {
    /**
     * Held by reference, so the caller can flip an item's isShow value and call
     * notifyDataSetChanged to redraw that card expanded or folded.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    /**
     * The first, second and third listener fields are set by setModeListener, setModifyListener
     * and setSettingsListener respectively.
     */
    private OnModeActionListener firstListener;
    private OnModifyActionListener secondListener;
    private OnSettingsActionListener thirdListener;

    public void setModeListener(OnModeActionListener firstListener) {
        this.firstListener = firstListener;
    }

    public void setModifyListener(OnModifyActionListener secondListener) {
        this.secondListener = secondListener;
    }

    public void setSettingsListener(OnSettingsActionListener thirdListener) {
        this.thirdListener = thirdListener;
    }

    public ExpandableRecordAdapter(Context context, List<Map<String, Object>> items) {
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
        // Views are looked up only when a card is first inflated; later binds reuse the holder
        // from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_record_expandable, null);
            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.codeText = view.findViewById(R.id.code);
            holder.typeText = view.findViewById(R.id.type);
            holder.departmentText = view.findViewById(R.id.department);
            holder.timeText = view.findViewById(R.id.time);
            holder.expandText = view.findViewById(R.id.expand);
            holder.detailLayout = view.findViewById(R.id.detail);
            holder.userText = view.findViewById(R.id.user);
            holder.voiceText = view.findViewById(R.id.voice);
            holder.clockText = view.findViewById(R.id.clock);
            holder.fingerprintText = view.findViewById(R.id.fingerprint);
            holder.batteryText = view.findViewById(R.id.battery);
            holder.remarkText = view.findViewById(R.id.remark);
            holder.modeButton = view.findViewById(R.id.mode);
            holder.secondButton = view.findViewById(R.id.action_one);
            holder.thirdButton = view.findViewById(R.id.action_more);
            CardView cardView = view.findViewById(R.id.item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Every value is read with toString, so all twelve keys, mode included, must hold non-null
        // values or binding throws a NullPointerException.
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.codeText.setText(items.get(position).get("code").toString());
        holder.typeText.setText(items.get(position).get("type").toString());
        holder.departmentText.setText(items.get(position).get("department").toString());
        holder.userText.setText(items.get(position).get("user").toString());
        holder.voiceText.setText(items.get(position).get("voice").toString());
        holder.clockText.setText(items.get(position).get("clock").toString());
        holder.fingerprintText.setText(items.get(position).get("fingerprint").toString());
        holder.batteryText.setText(items.get(position).get("battery").toString());
        holder.remarkText.setText(items.get(position).get("remark").toString());
        holder.timeText.setText(items.get(position).get("time").toString());
        holder.modeButton.setText(items.get(position).get("mode").toString());

        // The cast unboxes the value, so isShow must hold a Boolean: a missing key throws
        // NullPointerException and another type throws ClassCastException. Both branches set
        // visibility, so a recycled card never keeps the previous row's expanded state.
        if((boolean) items.get(position).get("isShow")) {
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.expandText.setText("折叠∧");
        } else {
            // GONE removes the detail block from layout, so a folded card shrinks instead of
            // leaving an empty gap.
            holder.detailLayout.setVisibility(View.GONE);
            holder.expandText.setText("展开∨");
        }

        // The mode text picks the background: the first constant gives the blue shape, the second
        // the yellow shape, and any other text, an empty one included, the red shape.
        if("采点模式".equals(items.get(position).get("mode").toString())) {
            holder.modeButton.setBackgroundResource(R.drawable.btn_blue_all_shape);
        } else if ("人员钮模式".equals(items.get(position).get("mode").toString())) {
            holder.modeButton.setBackgroundResource(R.drawable.btn_yellow_all_shape);
        } else {
            holder.modeButton.setBackgroundResource(R.drawable.btn_red_all_shape);
        }

        // Listeners are replaced on every bind, so a recycled card reports its current position.
        holder.modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstListener.onAction(position);
            }
        });
        // The second button, found by the id action_one, goes to the modify listener.
        holder.secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secondListener.onAction(position);
            }
        });
        // The third button, found by the id action_more, goes to the settings listener.
        holder.thirdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                thirdListener.onAction(position);
            }
        });

        return view;
    }

    /**
     * Caches the card's views; detailLayout is the section toggled by isShow, and expandText shows
     * which state it is in.
     */
    public class ViewHolder {
        public TextView nameText;
        public TextView codeText;
        public TextView typeText;
        public TextView departmentText;
        public TextView timeText;
        public TextView expandText;
        public LinearLayout detailLayout;
        public TextView userText;
        public TextView voiceText;
        public TextView clockText;
        public TextView fingerprintText;
        public TextView batteryText;
        public TextView remarkText;
        public Button modeButton;
        public Button secondButton;
        public Button thirdButton;
    }

    /**
     * Each of the three interfaces receives the adapter position of the clicked card.
     */
    public interface OnModeActionListener {
        public void onAction(int position);
    }

    public interface OnModifyActionListener {
        public void onAction(int position);
    }

    public interface OnSettingsActionListener {
        public void onAction(int position);
    }
}
