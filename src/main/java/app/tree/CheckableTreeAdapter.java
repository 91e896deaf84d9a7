/*
 * Builds the tree rows: each row shows a checkbox, an open or closed icon for branch nodes, and
 * the node title, colored blue when checked. Ticking the box runs setNodeChecked for that node,
 * which updates the subtree and ancestors and redraws.
 */
package app.tree;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.raltenia.wmf.huamanage101k.R;

import java.util.List;

public class CheckableTreeAdapter extends BaseTreeAdapter {

    public CheckableTreeAdapter(ListView listView, Context context, List<TreeNode> allNodes, int expandDepth, boolean multiCheck, boolean onlyLeafCheck) {
        super(listView, context, allNodes, expandDepth, multiCheck, onlyLeafCheck);
    }

    @Override
    public View createItemView(final TreeNode node, final int position, View convertView,
                               ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.tree_item_checkbox, viewGroup, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.text);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The listener is set on every bind, not only when the row is inflated, because a recycled
        // row may now show another node. isChecked is read after the click has already flipped the
        // box.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNodeChecked(node, holder.checkBox.isChecked());
            }
        });
        // 根据选中状态设置复选框和文字颜色
        if (node.isChecked()) {
            // The checked state comes from the node on each bind, so a recycled box never shows a
            // previous node's tick.
            holder.checkBox.setChecked(true);
            holder.label.setTextColor(Color.parseColor("#00a0e9"));
        } else {
            holder.checkBox.setChecked(false);
            holder.label.setTextColor(Color.parseColor("#000000"));
        }
        // Leaves use INVISIBLE rather than GONE, so the icon's space stays and their titles line
        // up with those of branch nodes.
        if (!node.isLeaf()) {
            holder.icon.setVisibility(View.VISIBLE);
            if (node.isExpanded()) {
                holder.icon.setImageResource(R.drawable.icon_open);
            } else {
                holder.icon.setImageResource(R.drawable.icon_close);
            }
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // GONE removes the checkbox's space entirely when boxes are hidden.
        if (node.hideCheckbox) {
            holder.checkBox.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.VISIBLE);
        }

        // 显示内容
        holder.label.setText(node.getTitle());

        return convertView;
    }

    class ViewHolder {
        TextView label;
        ImageView icon;
        CheckBox checkBox;
    }

}
