/*
 * Callback for a long-pressed tree row, given its node and visible position.
 */
package app.tree;

public  interface OnTreeNodeLongClickListener {
    public void onNodeLongClick(TreeNode node, int position);
}
