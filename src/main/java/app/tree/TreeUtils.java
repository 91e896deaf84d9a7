/*
 * Builds the tree from a flat node list and then flattens it again. linkNodes wires parent and
 * child references by comparing keys, getRootNodes picks the nodes left without a parent, and
 * flatten walks each root depth first, expanding nodes up to a level. getVisibleNodes then filters
 * that order for display.
 */
package app.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TreeUtils {
    /**
     * 将节点及其子孙节点依次加入列表，深度不超过 expandLevel 的节点自动展开
     */
    private static <T, B> void flatten(List<TreeNode> nodes, TreeNode<T, B> node, int expandLevel,
                                       int curLevel) {
        // The node is added before its children, giving the parent-first order that
        // getVisibleNodes and the indented rows rely on.
        nodes.add(node);

        // Roots are level 1, so expandLevel 0 opens nothing, while 2 opens the roots and their
        // children and shows three levels.
        if (node.autoExpand && expandLevel >= curLevel) {
            node.setExpanded(true);
        }
        if (node.isLeaf())
            return;
        for (int i = 0; i < node.getChildren().size(); i++) {
            flatten(nodes, (TreeNode<T, B>) node.getChildren().get(i), expandLevel, curLevel + 1);
        }
    }

    private static <T, B> List<TreeNode> linkNodes(List<TreeNode> nodes) {

        // 构建所有节点关系树
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode<T, B> node = nodes.get(i);
            // Each pair is compared once and linked in whichever direction matches, so list order
            // does not decide who is the parent. This costs n*(n-1)/2 comparisons.
            for (int j = i + 1; j < nodes.size(); j++) {
                TreeNode<T, B> node2 = nodes.get(j);
                // key 为 String 时用 equals 比较，否则用 Objects.equals 比较（可为 null）
               if (node2.getParentKey() instanceof String) {
                    if (node2.getParentKey().equals(node.getKey())) {
                        node.getChildren().add(node2);
                        node2.setParent(node);
                    } else if (node2.getKey().equals(node.getParentKey())) {
                        node2.getChildren().add(node);
                        node.setParent(node2);
                    }

                } else {
                    // Objects.equals treats two nulls as equal and never throws on a null key.
                    if (Objects.equals(node2.getParentKey(), node.getKey())) {
                        node.getChildren().add(node2);
                        node2.setParent(node);
                    } else if (Objects.equals(node2.getKey(), node.getParentKey())) {
                        node2.getChildren().add(node);
                        node.setParent(node2);
                    }

                }

            }
        }
        return nodes;
    }

    /**过滤出可见节点(根节点或父节点已展开的节点)
     */
    public static List<TreeNode> getVisibleNodes(List<TreeNode> nodes) {
        List<TreeNode> filterNodes = new ArrayList<TreeNode>();
        for (TreeNode item : nodes) {
            // Collapsed ancestors hide a node through its parent, because collapsing cascades
            // downward.
            if (item.isRoot() || item.isParentExpanded()) {
                filterNodes.add(item);
            }
        }
        return filterNodes;
    }

    // 得到所有根节点
    private static List<TreeNode> getRootNodes(List<TreeNode> nodes) {
        List<TreeNode> rootNodes = new ArrayList<TreeNode>();
        for (TreeNode node : nodes) {
            if (node.isRoot())
                rootNodes.add(node);
        }
        return rootNodes;
    }

    /**
     * 将普通链表转树形链表
     */
   public  static  List<TreeNode> flattenTree(List<TreeNode> nodes,int defaultExpandLevel){
       List<TreeNode> expandNodes = new ArrayList<TreeNode>();

       // linkNodes appends to the children lists, so callers clear them first, as the adapter
       // does.
       nodes = linkNodes(nodes);

       List<TreeNode>  rootNodes = getRootNodes(nodes);

       for (TreeNode node : rootNodes) {
           flatten(expandNodes, node, defaultExpandLevel, 1);
       }
       return expandNodes;
   }

}
