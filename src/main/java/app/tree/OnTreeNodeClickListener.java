/*
 * Callback for a tapped tree row, given its node and visible position.
 */
package app.tree;

public  interface OnTreeNodeClickListener {
    public void onNodeClick(TreeNode node, int position);
}
