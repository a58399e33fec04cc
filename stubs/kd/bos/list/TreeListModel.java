/* Stand-in for the host platform: the tree of a tree list: its root node and the focused node id. */
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public class TreeListModel {

    private TreeNode root = new TreeNode("", "0", "全部");
    private Object currentNodeId;

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }
}
