/* Stand-in for the host platform: a node of a tree control (id, parent id, text, data, children); a plain bean so it round-trips JSON. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private String parentid;
    private String id;
    private String text;
    private Object data;
    private boolean isOpened;
    private boolean lazyChildren;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean lazyChildren) {
        this(parentid, id, text);
        this.lazyChildren = lazyChildren;
        if (lazyChildren) {
            this.children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isLazyChildren() {
        return lazyChildren;
    }

    public void setLazyChildren(boolean lazyChildren) {
        this.lazyChildren = lazyChildren;
    }

    /** The children, or null when the node has none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** Removes the node with the given id among the descendants, at any depth. */
    public void deleteChildNode(String childId) {
        if (children != null) {
            children.removeIf(c -> childId != null && childId.equals(c.getId()));
            for (TreeNode child : children) {
                child.deleteChildNode(childId);
            }
        }
    }

    /** This node or a descendant (up to the given depth below this node) with the given id, or null. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (depth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
