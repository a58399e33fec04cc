/* Stand-in for the host platform: a tree control: its nodes, checked/focused/expanded nodes and listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    /** The tree's client state, as node maps with "id", "parentid" and "text". */
    public class TreeState {

        public List<Map<String, Object>> getCheckedNodes() {
            return nodeMaps(checkedIds);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checkedIds);
        }

        public List<Map<String, Object>> getSelectedNodes() {
            return nodeMaps(selectedIds);
        }
    }

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> checkedIds = new LinkedHashSet<>();
    private final Set<String> selectedIds = new LinkedHashSet<>();
    private final Set<String> expandedIds = new LinkedHashSet<>();
    private String focusNodeId;
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();

    public TreeView() {
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    /** Adds the node (and its subtree); a node whose parent is not in the tree is a root. */
    public void addNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode old = nodes.get(node.getId());
        if (old != null) {
            roots.remove(old);
            TreeNode oldParent = old.getParentid() == null ? null : nodes.get(old.getParentid());
            if (oldParent != null && oldParent.getChildren() != null) {
                oldParent.getChildren().remove(old);
            }
        }
        TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() == null || !parent.getChildren().contains(node)) {
                parent.addChild(node);
            }
        } else {
            roots.add(node);
        }
        index(node);
    }

    public void addNodes(List<TreeNode> list) {
        if (list != null) {
            for (TreeNode node : list) {
                addNode(node);
            }
        }
    }

    /** Replaces the node of the same id (with its subtree). */
    public void updateNode(TreeNode node) {
        addNode(node);
    }

    public void updateNodes(List<TreeNode> list) {
        addNodes(list);
    }

    public void deleteNode(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        if (node == null) {
            return;
        }
        roots.remove(node);
        TreeNode parent = node.getParentid() == null ? null : nodes.get(node.getParentid());
        if (parent != null) {
            parent.deleteChildNode(nodeId);
        }
        unindex(node);
    }

    public void deleteNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            for (String id : new ArrayList<>(nodeIds)) {
                deleteNode(id);
            }
        }
    }

    public void checkNode(TreeNode node) {
        if (node != null) {
            checkedIds.add(node.getId());
        }
    }

    public void checkNode(String nodeId) {
        checkedIds.add(nodeId);
    }

    public void uncheckNode(String nodeId) {
        checkedIds.remove(nodeId);
    }

    /** Focuses (selects) the node. */
    public void focusNode(TreeNode node) {
        if (node != null) {
            focusNodeId = node.getId();
            selectedIds.clear();
            selectedIds.add(node.getId());
        }
    }

    public void expand(String nodeId) {
        if (nodeId != null) {
            expandedIds.add(nodeId);
        }
    }

    /**
     * Here the checked and selected nodes come from what this stub recorded through its own
     * methods, whereas on the platform the tree state is what the client posted back.
     */
    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    /** Host side: the user selects these nodes (they become the selected nodes). */
    public void setSelectedNodeIds(List<String> ids) {
        selectedIds.clear();
        if (ids != null) {
            selectedIds.addAll(ids);
        }
    }

    /** Host side: a node was clicked: it is focused, then the click listeners run. */
    public void fireNodeClick(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        focusNodeId = nodeId;
        selectedIds.clear();
        selectedIds.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeClickListener listener : new ArrayList<>(treeNodeClickListeners)) {
            listener.treeNodeClick(evt);
        }
    }

    /** Host side: a node was expanded: the query listeners may add its children. */
    public void fireNodeQuery(String nodeId) {
        TreeNode node = nodes.get(nodeId);
        expandedIds.add(nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, node == null ? null : node.getParentid(), nodeId);
        for (TreeNodeQueryListener listener : new ArrayList<>(treeNodeQueryListeners)) {
            listener.queryTreeNodeChildren(evt);
        }
    }

    private void index(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                index(child);
            }
        }
    }

    private void unindex(TreeNode node) {
        nodes.remove(node.getId());
        checkedIds.remove(node.getId());
        selectedIds.remove(node.getId());
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                unindex(child);
            }
        }
    }

    private List<Map<String, Object>> nodeMaps(Set<String> ids) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : ids) {
            TreeNode node = nodes.get(id);
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("parentid", node == null ? null : node.getParentid());
            map.put("text", node == null ? null : node.getText());
            list.add(map);
        }
        return list;
    }
}
