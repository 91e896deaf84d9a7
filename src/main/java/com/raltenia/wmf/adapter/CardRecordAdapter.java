/*
 * Binds a list of string-keyed maps to card-record rows, filling four text fields per row and
 * wiring four buttons. getView inflates a row once, caches its child views in a ViewHolder kept as
 * the view's tag, then on every bind hides buttons according to the Bean singleton's super-admin
 * flag and authority list. It then copies the name, card, number and time values into the row.
 * Each button click passes the row position to one of four listener interfaces, which callers must
 * set before the matching button is clicked.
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

public class CardRecordAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied, so the caller's later edits show after notifyDataSetChanged;
     * its size is the row count.
     */
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private OnFirstActionListener firstListener;
    private OnSecondActionListener secondListener;
    private OnThirdActionListener thirdListener;
    private OnFourthActionListener fourthListener;

    public void setFirstListener(OnFirstActionListener firstListener) {
        this.firstListener = firstListener;
    }

    public void setFourthListener(OnFourthActionListener fourthListener) {
        this.fourthListener = fourthListener;
    }

    public void setThirdListener(OnThirdActionListener thirdListener) {
        this.thirdListener = thirdListener;
    }

    public void setSecondListener(OnSecondActionListener secondListener) {
        this.secondListener = secondListener;
    }

    public CardRecordAdapter(Context context, List<Map<String, Object>> items) {
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the index rather than the item when
        // items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A null view means the list has no recycled row to reuse, so the layout is inflated and
        // its children are looked up once and cached.
        if (view == null) {
            view = inflater.inflate(R.layout.item_card_record, null);

            holder = new ViewHolder();
            holder.nameText = view.findViewById(R.id.name);
            holder.cardText = view.findViewById(R.id.card);
            holder.numberText = view.findViewById(R.id.number);
            holder.timeText = view.findViewById(R.id.time);
            holder.firstButton = view.findViewById(R.id.action);
            holder.secondButton = view.findViewById(R.id.action_two);
            holder.thirdButton = view.findViewById(R.id.action_three);
            holder.fourthButton = view.findViewById(R.id.action_four);
            view.setTag(holder);
        } else {
            // A recycled row already carries the holder set when it was created, so no
            // findViewById calls are repeated.
            holder = (ViewHolder) view.getTag();
        }

        // Hide the actions the current user has no authority for
        if(!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("214400"))
        {
            // Unless the user is a super admin or holds this authority code, both the second and
            // third buttons become INVISIBLE, which keeps their layout space instead of collapsing
            // it.
            holder.secondButton.setVisibility(View.INVISIBLE);
            holder.thirdButton.setVisibility(View.INVISIBLE);
        }
        if(!Bean.getInstance().isSuperAdmin() && !Bean.getInstance().getListAuthority().contains("214300"))
        {
            // The first button depends on a different code from the other two, so a user can see
            // it while the second and third stay hidden, or the reverse.
            holder.firstButton.setVisibility(View.INVISIBLE);
        }
        // Every value is read with toString, so each item map must hold non-null name, card,
        // number and time entries; a missing key throws a NullPointerException.
        holder.nameText.setText(items.get(position).get("name").toString());
        holder.cardText.setText(items.get(position).get("card").toString());
        holder.numberText.setText(items.get(position).get("number").toString());
        holder.timeText.setText(items.get(position).get("time").toString());

        // A new click listener is attached on every bind so a recycled row reports the position it
        // now shows, not the one it was created for.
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
        holder.firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firstListener.onAction(position);
            }
        });
        // The fourth button has no authority check, so its visibility is left as the layout
        // defines it.
        holder.fourthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fourthListener.onAction(position);
            }
        });
        return view;
    }

    /**
     * Caches the row's child views so binding reuses them instead of searching the view tree on
     * every scroll.
     */
    public class ViewHolder{
        public TextView nameText;
        public TextView cardText;
        public TextView numberText;
        public TextView timeText;
        public Button secondButton;
        public Button thirdButton;
        public Button firstButton;
        public Button fourthButton;
    }

    /**
     * Each of the four interfaces receives the adapter position of the clicked row; callers map it
     * back to their data with getItem or their own list.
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

    public interface OnFourthActionListener {
        public void onAction(int position);
    }
}
