/*
 * Turns a flat list of TreeNodes into an expandable tree list. Nodes are linked by key and stored
 * depth first in allNodes, and the ListView shows visibleNodes: the roots plus the children of
 * expanded nodes. Clicks can toggle expansion before reaching the click listener, and checking a
 * node spreads to its descendants and ancestors. After any change to expansion or to the node set,
 * visibleNodes is rebuilt from allNodes and notifyDataSetChanged redraws the list. Subclasses
 * supply only the row view, through createItemView.
 */
package app.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTreeAdapter extends BaseAdapter {

    /**
     * ListView positions index this list, so every position given to toggleNode or to the
     * listeners refers to it, not to allNodes.
     */
    protected List<TreeNode> visibleNodes = new ArrayList<TreeNode>();
    protected List<TreeNode> allNodes = new ArrayList<TreeNode>();

    private OnTreeNodeClickListener clickListener;
    private OnTreeNodeLongClickListener longClickListener;
     /**
     * 树的展开深度
     */
    private int expandDepth = 0;
    /**
     * 是否隐藏节点复选框
     */
    private boolean multiCheck = true;
    protected LayoutInflater inflater;

    /**
     * 树适配器
     * @param listView  树形列表
     * @param context  上下文
     * @param allNodes 初始树数据列表
     * @param expandDepth 树的扩张深度
     * @param multiCheck 是否隐藏节点复选框
     * @param onlyLeafCheck 点击条目时是否展开/收起节点
     */
    public BaseTreeAdapter(ListView listView, Context context, List<TreeNode> allNodes, int expandDepth, boolean multiCheck, boolean onlyLeafCheck) {
        this.multiCheck = multiCheck;
        // Children are cleared before relinking so that already linked nodes don't get each child
        // added twice. A true multiCheck sets hideCheckbox and hides every checkbox.
        for (TreeNode item : allNodes) {
            item.getChildren().clear();
            item.hideCheckbox = multiCheck;
        }
        this.expandDepth = expandDepth;
        // With expandDepth 1 the roots are expanded, so the roots and their direct children are
        // visible at first.
        allNodes = TreeUtils.flattenTree(allNodes, expandDepth);
        this.allNodes = allNodes;
        visibleNodes = TreeUtils.getVisibleNodes(allNodes);
        inflater = LayoutInflater.from(context);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Toggling first keeps the listener's index valid. Only descendants of the clicked
                // node appear or vanish, and they come after it, so visibleNodes.get(i) is still
                // the clicked node.
                if (onlyLeafCheck) {
                    toggleNode(i);
                }
                if (clickListener != null)
                    clickListener.onNodeClick(visibleNodes.get(i), i);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position,
                                           long id) {
                if (longClickListener != null) {
                    longClickListener.onNodeLongClick(visibleNodes.get(position), position);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

    }

    /**
     * 插入节点
     * @param parentId 插入位置，-1 时追加到末尾
     * @param newNodes 插入的节点数据
     */
    private void insertNodes(int parentId, List<TreeNode> newNodes) {
        for (int i = 0; i < newNodes.size(); i++) {

            newNodes.get(i).getChildren().clear();
            newNodes.get(i).hideCheckbox = multiCheck;
        }
        // Existing nodes lose autoExpand so that re-flattening keeps their current expanded state
        // instead of forcing them open again. New nodes keep their own flag and may open up to
        // expandDepth.
        for (int i = 0; i < allNodes.size(); i++) {

            allNodes.get(i).getChildren().clear();
            allNodes.get(i).autoExpand = false;
        }
        // parentId is used as an index into allNodes; addAll throws if it is larger than the list
        // size.
        if (parentId != -1) {
            allNodes.addAll(parentId, newNodes);

        } else {
            allNodes.addAll(newNodes);

        }
        allNodes = TreeUtils.flattenTree(allNodes, expandDepth);
        visibleNodes = TreeUtils.getVisibleNodes(allNodes);
        notifyDataSetChanged();
    }

    /**
     * 更新父节点的状态
     */
    private void updateAncestorsChecked(TreeNode rootNode, boolean checked) {
        // Checking marks every ancestor. Unchecking clears a parent only when none of its children
        // is still checked: if children A and B are both checked, unchecking A leaves the parent
        // checked because of B.
        if (checked) {
            rootNode.setChecked(checked);
            if (rootNode.getParent() != null)
                updateAncestorsChecked(rootNode.getParent(), checked);
        } else {
            List<TreeNode> childs = rootNode.getChildren();
            boolean all = false;
            for (TreeNode item : childs) {
                if (item.isChecked()) {
                    all = true;
                    break;
                }
            }
            if (!all) {
                rootNode.setChecked(checked);
            }
            if (rootNode.getParent() != null)
                updateAncestorsChecked(rootNode.getParent(), checked);

        }
    }
    /**
     * 添加节点
     * @param parentId 插入位置，-1 时追加到末尾
     * @param newNodes  添加的节点数据
     * @param expandDepth 扩展深度
     */
    public void addNodes(int parentId, List<TreeNode> newNodes, int expandDepth) {
        this.expandDepth = expandDepth;
        insertNodes(parentId, newNodes);
    }

    /**
     * 设置树的初始数据
     * @param nodes 树的数据列表
     * @param expandDepth 扩展深度
     */
    public void setNodes(List<TreeNode> nodes, int expandDepth) {
        // Clearing in place and then appending with -1 replaces the whole tree.
        this.allNodes.clear();
        this.addNodes(-1, nodes, expandDepth);
    }

    /** 展开/收起节点.
     * @param position 可见节点的位置
     */
    public void toggleNode(int position) {
        TreeNode itemNode = visibleNodes.get(position);
        if (itemNode == null)
            return;
        // Leaves have nothing to show or hide. Collapsing a node also collapses its descendants
        // through setExpanded.
        if (itemNode.isLeaf())
            return;
        itemNode.setExpanded(!itemNode.isExpanded());
        visibleNodes = TreeUtils.getVisibleNodes(allNodes);
        this.notifyDataSetChanged();

    }

    public List<TreeNode> getAllNodes() {
        if (allNodes == null) {
            allNodes = new ArrayList<TreeNode>();
        }
        return allNodes;
    }
    @Override public int getCount() {
        return visibleNodes.size();
    }

    @Override public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override public long getItemId(int i) {
        return i;
    }
   @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        TreeNode node = visibleNodes.get(i);
        // The padding set after createItemView overrides any left padding from the layout; for
        // example, depth 2 gives 80 px.
        View treeItemView = createItemView(node, i, view, viewGroup);
        // 按节点深度缩进
        treeItemView.setPadding(node.getDepth() * 40, 3, 3, 3);
        return treeItemView;
    }

    public abstract View createItemView(TreeNode node, int position, View convertView,
                                        ViewGroup viewGroup);


    /**
     * The order is the node, then its whole subtree, then its ancestors, so each ancestor sees its
     * children's new state when counting checked ones. A single notifyDataSetChanged then redraws
     * every box.
     */
    protected  void setNodeChecked(TreeNode node, boolean isChecked) {
            node.setChecked(isChecked);
            setChildrenChecked(node, isChecked);
            if( node.getParent()!=null)
               updateAncestorsChecked( node.getParent(),isChecked);

           //刷新选择框
            notifyDataSetChanged();
    }
    /*
    *设置节点及其所有子节点的选中状态 isChecked
     */
    public <T, B> void setChildrenChecked(TreeNode<T, B> node, boolean isChecked) {
        // Recursion ends at leaves; a node with children sets itself and then each child.
        if (!node.isLeaf()) {
            node.setChecked(isChecked);

            for (TreeNode item : node.getChildren()) {
                setChildrenChecked(item, isChecked);
            }

        } else {
            node.setChecked(isChecked);
        }

    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnTreeNodeLongClickListener(OnTreeNodeLongClickListener listener) {
        this.longClickListener = listener;
    }
}
