/*
 * Stand-in for the host platform: base of tree-list plugins. Keeps the tree (root and focused
 * node); the focused node's filter (buildTreeListFilter) joins the list's filters when it queries.
 * The console reaches the tree through custom events on the page: "treeNodeClick" with a node id
 * focuses that node and queries again, "search" with a text runs search.
 */
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.TreeListModel;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.AbstractListView;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    private TreeListModel treeModel;

    public TreeListModel getTreeModel() {
        if (treeModel == null) {
            treeModel = new TreeListModel();
        }
        return treeModel;
    }

    @Override
    public void initialize() {
        super.initialize();
        initTreeToolbar(new EventObject(this));
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** The filter of the focused node; filters added to the event narrow the list. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent e) {
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        BuildTreeListFilterEvent build = new BuildTreeListFilterEvent(this, getTreeModel().getCurrentNodeId());
        buildTreeListFilter(build);
        e.getQFilters().addAll(build.getQFilters());
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if ("treeNodeClick".equalsIgnoreCase(e.getEventName())) {
            clickNode(e.getEventArgs() == null ? null : e.getEventArgs().trim());
        } else if ("search".equalsIgnoreCase(e.getEventName())) {
            search(new SearchEnterEvent(this, e.getEventArgs() == null ? "" : e.getEventArgs().trim()));
        }
    }

    /** A click on a tree node: focuses it, fires treeNodeClick and queries the list again. */
    public void clickNode(String nodeId) {
        TreeListModel model = getTreeModel();
        String id = nodeId == null || nodeId.isEmpty() ? model.getRoot().getId() : nodeId;
        TreeNode node = model.getRoot().getTreeNode(id, Integer.MAX_VALUE);
        model.setCurrentNodeId(id);
        treeNodeClick(new TreeNodeEvent(this, node == null ? null : node.getParentid(), id));
        if (getView() instanceof AbstractListView) {
            ((AbstractListView) getView()).refresh();
        }
    }
}
