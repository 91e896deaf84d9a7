/*
 * Holds one tree item: a key and a parentKey, from which TreeUtils links parent and children, plus
 * a title and the checked, expanded and autoExpand flags the adapters read. Depth, root status and
 * leaf status are derived from the parent link and the children list, not stored.
 */
package app.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T, B> {
    /**
     * 选中的标识
     */
    private boolean checked;

    /**
     *  数据id
     */
    private  T key;

    /**
     * 父节点id
     */
    private  T parentKey;

    /**
     *  节点展开标识
     */
    private boolean expanded = false;

    /**
     * 树的深度
     */
    public int getDepth() {
        // A root is depth 0, so a grandchild of a root returns 2.
        if (parent == null) return 0;
        return parent.getDepth() + 1;
    }

    /**
     * 父节点的引用
     */
    private  TreeNode parent;
    /**
     * true 则自动展开，
     */
    public boolean autoExpand = true;

    /**
     * 节点的名称
     *
     */
    private  String title;


    /**
     * 隐藏节点复选框
     */
    public boolean hideCheckbox;
    /**
     * 子节点列表
     */
    private List<TreeNode> children = new ArrayList<TreeNode>();

    public List<TreeNode> getChildren() {
        return children;
    }
    public T getKey(){
        return key;
    }
    public String getTitle() {
        return title;
    }

    public TreeNode(){}

    public void setParent(TreeNode parent){
        this.parent = parent;
    }

    public TreeNode getParent() {
        return parent;
    }
    /**
     * 是否为根节点(没有父节点)
     */
    public boolean isRoot() {
        return parent == null;
    }

    /**
     * 设置展开状态，收起时同时收起所有子节点
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        // Collapsing cascades to all descendants, but expanding opens only this node, so reopening
        // a parent shows its children collapsed.
        if (!expanded) {
            for (TreeNode node : children) {
                node.setExpanded(expanded);
            }
        }
    }

    /**
     * 获取父节点id
     */
    public T getParentKey(){
        return parentKey;
    }

    /**父节点是否展开状态
     */
    public boolean isParentExpanded() {
        // A root has no parent and answers false; visibility code checks isRoot separately.
        if (parent == null)
            return false;
       return  parent.isExpanded();

    }

    /**当前节点是否展开
     */
    public boolean isExpanded(){
        return expanded;
    }


    /**
     * 判断是否是子节点，非分支节点
     */
    public boolean isLeaf(){
        // A node counts as a leaf until children are linked in, so before linking every node is a
        // leaf.
        return children.size() == 0;
    }

    /**
     * 判断当前节点是否选中
     */
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public  TreeNode(T key, T parentKey, String title){
        this.key = key;
        this.parentKey = parentKey;
        this.title = title;
    }

    public  TreeNode(T key, T parentKey, String title,boolean checked){
        this.key = key;
        this.parentKey = parentKey;
        this.title = title;
        this.checked = checked;
    }


}
