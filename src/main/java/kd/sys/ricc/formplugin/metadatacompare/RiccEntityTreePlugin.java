/*
 * Drives a tree-list page whose tree holds a root, its cloud nodes and the apps under each cloud,
 * and filters the list by the app ids of the focused node. afterCreateNewData builds the tree once
 * and stores it as JSON in the page cache. The click, focus and search handlers all rebuild the
 * tree from that JSON, so it must be cached before any of them runs. Search keeps its matches, its
 * text and a position counter in the page cache, so pressing enter again with the same text steps
 * to the next match.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class RiccEntityTreePlugin extends AbstractTreeListPlugin implements TreeNodeClickListener {

    private static final String CTRL_TREEVIEW = "treeview";
    private static final String TREE_NODE_CACHE = "treenodecache";
    /**
     * Node data value that marks a cloud node; it is compared ignoring case.
     */
    private static final String CLOUD = "CLOUD";

    /**
     * Page-cache key for the index of the next cached match to show on a repeated search.
     */
    private static final String SEARCH_TEXT_TIME = "searchText_time";

    @Override
    public void initTreeToolbar(final EventObject e) {
        super.initTreeToolbar(e);

        // Hides the new, edit and delete buttons, so the tree can only be browsed.
        getView().setVisible(false, "btnnew", "btnedit", "btndel");
    }

    /**
     * Searches only the top three levels: the root, the clouds and the apps. Matching is a
     * case-sensitive substring test on the node text. New text focuses the first match and caches
     * all matches. Text equal to the last successful search is passed to searchByPageCache
     * instead.
     */
    public void search(final SearchEnterEvent searchEnterEvent) {
        TreeView treeView = getControl(CTRL_TREEVIEW);
        String searchText = searchEnterEvent.getText();
        String searchTextFormCache = getPageCache().get("searchText");
        String treeNodeFromCache = getPageCache().get("treenodecache");

        // Depends on afterCreateNewData having cached the tree under the tree-node key.
        TreeNode root = SerializationUtils.fromJsonString(treeNodeFromCache, TreeNode.class);
        List<TreeNode> cloudNode = root.getChildren();
        List<TreeNode> appNode = new ArrayList<>();
        for (TreeNode tn : cloudNode) {
            if (tn.getChildren() != null) {
                appNode.addAll(tn.getChildren());
            }
        }
        // Order is root, then clouds, then apps, so the first match is always the shallowest one.
        List<TreeNode> allNode = new ArrayList<>();
        allNode.add(root);
        allNode.addAll(cloudNode);
        allNode.addAll(appNode);

        // The cached text is only written when a search found matches, so a failed search never
        // starts a cycle.
        if (searchText.equals(searchTextFormCache)) {
            searchByPageCache(treeView);
        } else {
            List<TreeNode> list = new ArrayList<>();

            for (TreeNode node : allNode) {
                if (node.getText().contains(searchText)) {
                    list.add(node);
                }
            }
            // With no match only a tip is shown, and the results of the previous search stay
            // cached.
            if (list.isEmpty()) {
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("不存在与“%s”的相关数据。", "RiccEntityTreePlugin_0", "sys-ricc-platform",
                        new Object[0]), searchText));
            } else {
                // Example: matches [A, B, C] focus A and store the counter "1", so the next enter
                // with the same text shows index 1, which is B.
                TreeNode focusNode = list.get(0);
                treeView.focusNode(focusNode);
                treeNodeClick(focusNode.getId());
                treeView.expand(focusNode.getParentid());
                // 缓存键
                getPageCache().put("searchText", searchText);
                // 搜索次数
                getPageCache().put("searchText_time", "1");
                // 搜索结果
                getPageCache().put("searchData", SerializationUtils.toJsonString(list));
            }
        }
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        TreeView tree = getView().getControl(CTRL_TREEVIEW);
        TreeNode root = buildRootNode();
        // 缓存树
        getPageCache().put(TREE_NODE_CACHE, SerializationUtils.toJsonString(root));
        // 绑定树
        tree.addNode(root);
    }

    /**
     * When the focused node yields a filter, the filter is added and the event is marked
     * cancelled. When it yields none, the event is left untouched.
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        QFilter filter = nodeClickFilter();
        if (filter != null) {
            e.addQFilter(filter);
            e.setCancel(true);
        }
    }

    /**
     * A cloud node filters on all apps of that cloud, for example bizappid in (a1, a2). Any other
     * node with data filters on bizappid equal to its own id. Returns null when no node is focused
     * or the node has no data.
     */
    protected QFilter nodeClickFilter() {
        TreeNode focusNode = getFocusNode();
        QFilter qFilter = null;
        // item节点:将同一个应用下的item过滤出来
        if (Objects.nonNull(focusNode)) {
            Object nodeData = focusNode.getData();

            if (Objects.isNull(nodeData)) {
                return null;
            }
            if (CLOUD.equalsIgnoreCase(nodeData.toString())) {
                // 根据云id获取应用id
                DynamicObjectCollection appObjs = BizAppServiceHelp.getAllBizAppsByCloudID(focusNode.getId());
                List<String> appIds = appObjs.stream().map(o -> o.getString("id")).collect(Collectors.toList());
                qFilter = new QFilter("bizappid", "in", appIds);
            } else {
                qFilter = new QFilter("bizappid", "=", focusNode.getId());
            }
        }
        return qFilter;
    }

    /**
     * The counter is the index of the match to show next. Example with 3 matches: counter 1 shows
     * index 1 and stores 2, counter 2 shows index 2 and stores 3, and counter 3 is not below the
     * size, so it wraps to index 0 and stores 1.
     */
    private void searchByPageCache(final TreeView treeView) {
        String searchTextTimeString = getPageCache().get(SEARCH_TEXT_TIME);
        int searchTextTime = 1;
        if (StringUtils.isNotBlank(searchTextTimeString)) {
            searchTextTime = Integer.parseInt(searchTextTimeString);
        }
        String searchDataString = getPageCache().get("searchData");
        // If nothing is cached, or the cached list is empty, the search does nothing.
        if (Objects.isNull(searchDataString)) {
            return;
        }
        List<TreeNode> listFormCache = SerializationUtils.fromJsonStringToList(searchDataString, TreeNode.class);
        if (listFormCache.isEmpty()) {
            return;
        }

        if (listFormCache.size() > searchTextTime) {
            TreeNode focusNode = listFormCache.get(searchTextTime);
            treeView.focusNode(focusNode);
            treeNodeClick(focusNode.getId());
            treeView.expand(focusNode.getParentid());
            getPageCache().put(SEARCH_TEXT_TIME, String.valueOf(searchTextTime + 1));
        } else {
            TreeNode focusNode = listFormCache.get(0);
            treeView.focusNode(focusNode);
            treeNodeClick(focusNode.getId());
            treeView.expand(focusNode.getParentid());
            getPageCache().put(SEARCH_TEXT_TIME, "1");
        }
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        // The event id is converted to a String to match the cached tree node ids.
        treeNodeClick(evt.getNodeId().toString());
    }

    /**
     * 获取当前选中节点的子节点，并设置选中
     */
    private void treeNodeClick(String nodeId) {
        // 缓存的根节点
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        // 根据nodeid拿选中节点
        TreeNode checkedNode = root.getTreeNode(nodeId, 10);
        // 取树控件
        TreeView tree = this.getControl(CTRL_TREEVIEW);
        // 设置选中节点
        tree.focusNode(checkedNode);
        // 展开节点
        tree.expand(nodeId);
    }

    /**
     * 获取焦点节点
     */
    private TreeNode getFocusNode() {
        // The model's current node id is cast to String and looked up in the cached tree to a
        // depth of 10; nodes deeper than that are not found.
        Object currentNodeId = this.getTreeModel().getCurrentNodeId();
        // 缓存的根节点
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREE_NODE_CACHE), TreeNode.class);
        // 根据nodeid拿选中节点
        return root.getTreeNode((String)currentNodeId, 10);
    }

    /**
     * Takes the top-level children of the subsystem app tree and grafts them onto the tree model's
     * own root. The returned root is the model's root, and its children form the cloud level that
     * search flattens.
     */
    private TreeNode buildRootNode() {
        TreeNode rootNode =
            (TreeNode)BizAppServiceHelp.getSubsysTree(null, null, null, "app", false, true, false);

        TreeNode sysRoot = getTreeModel().getRoot();
        sysRoot.addChildren(rootNode.getChildren());
        return sysRoot;
    }

}
