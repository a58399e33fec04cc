/*
 * Lets a user pick development-platform metadata and package it into a transfer packet, optionally
 * pushing the result to a remote Git repository. The left tree lists the current developer's
 * deployed apps grouped by cloud, and each app's metadata loads lazily when the app is expanded.
 * Checked nodes are copied to the right tree. SQL files can be attached, and the selection is then
 * exported into a chosen or newly created packet. All steps share state through the page cache:
 * the selected app id list, the right-tree node JSON, one node JSON per app, the pressed button
 * key, the pending packet id and the per-user encrypted Git user name. Packing needs that state to
 * exist first, so the add step must run before any export action.
 */
package kd.sys.ricc.formplugin.bccenter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.log.AbstractLogRecord;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.metadata.MetaDataCloudTransHelper;
import kd.sys.ricc.business.metadata.MetaDataDeployHandler;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 元数据导出表单插件
 *
 */
public class MetaDataExportFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,UploadListener, TreeNodeQueryListener {
    /**
     * Left tree of clouds and apps; TREE_VIEW_SELECT is the right tree of chosen nodes. Both trees
     * register this plugin as their click and query listener.
     */
    private static final String TREE_VIEW_AP = "treeviewap";
    private static final String TREE_VIEW_SELECT = "treeviewselect";
    /**
     * Page-cache key under which error log text from every app expansion is accumulated, with
     * older text kept in front.
     */
    private static final String DETAIL_ERROR_INFO_CACHE = "detailerrorinfo";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    /**
     * Page-cache key for a JSON list of selected app ids. Several actions read it: when it is
     * blank, uploading, sequencing and packing all stop with a tip.
     */
    private static final String SELECTAPPIDS_CACHE = "selectappids";
    /**
     * SQL file grid; while it has rows, deleteNode refuses to remove anything from the right tree.
     */
    private static final String SQLENTRYENTITY = "sqlentryentity";
    public static final String ADDAPPMETA = "addappmeta";
    public static final String KINGDEE = "kingdee";
    public static final String BTN_ADDNODE = "btn_addnode";
    public static final String BTN_DELNODE = "btn_delnode";
    public static final String NEXTSTEP = "nextstep";
    public static final String BEFORESTEP = "beforestep";
    public static final String ROOTNODE = "rootnode";
    public static final String UPLOADTAB = "uploadtab";
    public static final String TABPANEL = "tabpanel";
    /**
     * Page-cache key holding the empty left root as JSON, so updateLeftTreeNode can always rebuild
     * from a root without children.
     */
    private static final String LEFT_ROOT = "leftroot";
    private static final String APP_SEQ_BUTTON = "appseqbutton";
    private static final String META_CONFIRM = "metaconfirm";
    /**
     * Its value is the literal that closedCallBack and exportMetadataByCloud compare against
     * "button_key" to decide whether to open the comparison page after packing.
     */
    private static final String META_CONFIRM_COMPARE = "packageandcompare";
    private static final String ATTACHMENT_CONFIRM = "attachmentconfirm";

    /**
     * Writes the start and end entries of the configuration log around an inline export; see
     * exportMetadataByCloud and addLog.
     */
    private final ConfigLog configLog = new ConfigLogImpl();
    /**
     * Upload source-type values; itemClick passes the same literals and closedCallBack compares
     * the returned "sourcetype" against them to label rows.
     */
    protected static final String DBSCHEMA = "dbschema";
    protected static final String PREINSDATA = "preinsdata";

    /**
     * Tip shared by appSequenceConfirm and exportMetadataByCloud whenever no app id is cached.
     */
    private String getNeedSelectedAppTip() {
        return ResManager.loadKDString("请选择需要导出的元数据。", "MetaDataExportFormPlugin_0", "sys-ricc-platform", new Object[0]);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Two gates run in order. The return after the first cancel keeps its message from being
        // replaced by the permission message.
        super.preOpenForm(e);
        if (!SysParaUtil.canMetaPacket()) {
            e.setCancelMessage(ResManager.loadKDString("当前配置管控模式不能访问该界面，如要访问，请联系管理员在“实施配置中心>基础设置>参数设置”修改配置管控模式，打开支持元数据打包开关。", "MetaDataExportFormPlugin_1", "sys-ricc-platform", new Object[0]));
            e.setCancel(true);
            return;
        }
        // Checks the page permission of the developer portal app list form for a fixed permission
        // item id; opening fails without it.
        boolean isHasPermisson = PermissionUtil.checkPagePermission("bos_devportal_bizapplist", "4730fc9f000004ae");
        if (!isHasPermisson) {
            e.setCancelMessage(ResManager.loadKDString("没有开发平台导出权限，请先添加导出权限后再试。", "MetaDataExportFormPlugin_2", "sys-ricc-platform", new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Each tree gets both listeners, so queryTreeNodeChildren takes the tree from the event
        // source rather than assuming which one was expanded.
        TreeView tree = this.getView().getControl(TREE_VIEW_AP);
        tree.addTreeNodeClickListener(this);
        tree.addTreeNodeQueryListener(this);
        TreeView selectTree = this.getView().getControl(TREE_VIEW_SELECT);
        selectTree.addTreeNodeClickListener(this);
        selectTree.addTreeNodeQueryListener(this);
        // Button keys whose clicks arrive in click(); the item keys on the next line arrive in
        // itemClick().
        addClickListeners(new String[]{BTN_ADDNODE,BTN_DELNODE,NEXTSTEP,"nextsource","nextinfo",BEFORESTEP,"beforesql","beforesource",ATTACHMENT_CONFIRM,"sourceconfirm","infoconfirm",ADDAPPMETA,APP_SEQ_BUTTON});
        addItemClickListeners(new String[]{"sqltoolbarap","sourcetoolbarap","sqlappid","toolbarap"});
        Search searchleftap = this.getControl("searchleftap");
        // Pressing Enter in the search box rebuilds the left tree. Blank text is turned into null,
        // so initAppMeta runs the unfiltered query.
        searchleftap.addEnterListener(
                k ->  {
                    String text = k.getText();
                    if(StringUtils.isNotEmpty(text)){
                        this.initAppMeta(text);
                    }else{
                        this.initAppMeta(null);
                    }
                }
        );
        Vector switchVector = this.getControl("switch");
        switchVector.addClickListener(this);

        Vector logoutVector = this.getControl("logout");
        logoutVector.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //左侧树初始化
        kd.bos.entity.tree.TreeNode leftRoot = renderNewTreeRoot("left");
        // The roots must be stored before initAppMeta, because updateLeftTreeNode deserialises
        // LEFT_ROOT and would find nothing without it.
        this.getPageCache().put(LEFT_ROOT, SerializationUtils.toJsonString(leftRoot));
        //右侧树初始化
        kd.bos.entity.tree.TreeNode rightRoot = renderNewTreeRoot("right");
        this.getPageCache().put("rightroot",SerializationUtils.toJsonString(rightRoot));
        TreeView rightTree = this.getView().getControl(TREE_VIEW_SELECT);
        // The right root goes into the tree at once; the left root is added only when
        // updateLeftTreeNode runs with the loaded clouds.
        rightTree.addNode(rightRoot);
        this.initAppMeta(null);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        long currUserId = RequestContext.get().getCurrUserId();
        // Same per-user key as in clientCallBack, showGitLoginPage, logOut and the commitmeta
        // check, so all of them read and write one Git login entry.
        String key = "ricc_gitmsg_" + currUserId;
        // 结果在 clientCallBack 中返回
        clientViewProxy.getClientLocalStorage(key);
    }
    /**
     * Receives the reply to the local-storage request made in afterCreateNewData, matched by event
     * name. Only a non-empty stored value is copied into the page cache; the empty value written
     * by logOut therefore leaves the user logged out, and commitmeta is refused.
     */
    public void clientCallBack(ClientCallBackEvent e) {
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        if (key.equals(e.getName())) {
            Map<String, String> param = e.getParam();
            if (param.containsKey("actonResult")) {
                String encryptUserName = param.get("actonResult");
                if (StringUtils.isNotEmpty(encryptUserName)) {
                    this.getPageCache().put(key, encryptUserName);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the change set is inspected. When "ispush" turns true, the Git
        // information on the view is initialised.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("ispush".equals(key)) {
            if ((Boolean)newValue) {
                MetaDataCloudTransHelper.initGitInfo(getView());
            }
        }
    }

    /**
     * Both trees use ROOTNODE as the root id with an empty parent id; a type other than "left" or
     * "right" yields a root with empty text.
     */
    private kd.bos.entity.tree.TreeNode renderNewTreeRoot(String type) {
        String text = "";
        if ("left".equals(type)){
            text = ResManager.loadKDString("云元数据", "MetaDataExportFormPlugin_3", "sys-ricc-platform", new Object[0]);
        } else if ("right".equals(type)){
            text = ResManager.loadKDString("已选元数据", "MetaDataExportFormPlugin_4", "sys-ricc-platform", new Object[0]);
        }
        kd.bos.entity.tree.TreeNode root = new kd.bos.entity.tree.TreeNode("", ROOTNODE, text);
        root.setIsOpened(true);
        return root;
    }

    /**
     * 按搜索文本加载本开发商下的应用，并按云分组展示到左侧树
     */
    private void initAppMeta(String text){
        QFilter appFilter = null;
        // Every app query below is limited to this developer id and excludes apps whose isv equals
        // the KINGDEE literal.
        String sourceIsv = ISVServiceHelper.getISVInfo().getId();
        QFilter kingdeeIsv = new QFilter("isv", "!=", "kingdee");
        // With search text, up to three filters are tried and each later match overwrites
        // appFilter. First come deployed apps whose name or number matches. If any entity metadata
        // matches, the apps owning that metadata replace them. If any cloud matches, all apps in
        // those clouds replace those in turn. A cloud match therefore wins, and the last two
        // filters do not check deploystatus.
        if(StringUtils.isNotEmpty(text)){
            QFilter tempFilter = new QFilter("name", "ftlike", text).or(new QFilter("number", "ftlike", text));
            appFilter = new QFilter("isv", "=", sourceIsv).and(tempFilter).and(kingdeeIsv).and("deploystatus","=","2");
            //查元数据  根据元数据所属应用找应用
            QFilter qFilter = new QFilter("number", "ftlike", text).or(new QFilter("name", "ftlike", text));
            DynamicObject[] meteDataArr = BusinessDataServiceHelper.load("bos_entitymeta", "id,name,number,bizapp", qFilter.toArray());
            if(meteDataArr.length > 0){
                // Maps each matched metadata to the id of its bizapp and drops entries without an
                // app, so the id filter only gets real app ids.
                Set<String> appSet = Arrays.stream(meteDataArr).filter(Objects::nonNull).map(y-> {
                    DynamicObject dynamicObject = y.getDynamicObject("bizapp");
                    return dynamicObject != null ? dynamicObject.getString("id") : null;
                }
                ).filter(Objects::nonNull).collect(Collectors.toSet());

                appFilter = new QFilter("isv", "=", sourceIsv).and(new QFilter("id","in",appSet)).and(kingdeeIsv);
            }
            //查云  云下面找应用
            DynamicObject[] cloudDataArr = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "id,name,number", qFilter.toArray());
            if(cloudDataArr.length > 0){
                Set<Object> cloudIdSet = Arrays.stream(cloudDataArr).filter(Objects::nonNull).map(y-> y.get("id")
                ).collect(Collectors.toSet());
                appFilter = new QFilter("isv", "=", sourceIsv).and(new QFilter("bizcloud","in",cloudIdSet)).and(kingdeeIsv);
            }
        }else{
            // Without text, every deployed app of this developer is listed.
            appFilter = new QFilter("isv", "=", sourceIsv).and(kingdeeIsv).and("deploystatus","=","2");
        }
        DynamicObject[] appInfo = BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP,
                "id,isv,number,name,bizcloud,industry", new QFilter[]{
                        appFilter
                });
        if (appInfo.length <= 0) {
            // Rebuilding with an empty list clears earlier search results from the left tree. The
            // "nothing to export" message appears only for the unfiltered load, not for a search
            // that found nothing.
            this.updateLeftTreeNode(Collections.emptyList());
            if (StringUtils.isEmpty(text)) {
                this.getView().showMessage(ResManager.loadKDString("不存在可以导出的定制化开发应用和拓展应用，请先去开发平台创建定制化开发应用。", "MetaDataExportFormPlugin_5", "sys-ricc-platform", new Object[0]));
            }
            return;
        }
        // One cloud id per app, repeats included. The ids are used to load each cloud's industry,
        // which the nodes read through cloudsInfoMap.
        List<String> bizCloudIdList = Arrays.stream(appInfo).map(y -> y.getDynamicObject("bizcloud"))
                .map(l -> l.getString("id")).collect(Collectors.toList());
        DynamicObject[] cloudsInfo = BusinessDataServiceHelper.load("bos_devportal_bizcloud",
                "id,isv,number,name,industry", new QFilter[]{
                        new QFilter("id", "in", bizCloudIdList)
                });
        Map<String, DynamicObject> cloudsInfoMap = Arrays.stream(cloudsInfo).collect(Collectors.toMap(y -> y.getString("id"), Function.identity()));
        StringBuilder appNames = new StringBuilder();
        List<kd.bos.entity.tree.TreeNode> nodeList = new ArrayList<>(appInfo.length);
        //按云分组遍历添加根节点
        Map<String, kd.bos.entity.tree.TreeNode> cloudNodes = new HashMap<>(4);
        for (int i = 0; i < appInfo.length; i++) {
            String appId = appInfo[i].getString("id");
            String appNumber = appInfo[i].getString("number");
            String appName = appInfo[i].getLocaleString("name").getLocaleValue();
            String appIsv = appInfo[i].getString("isv");
            // A second check of developer and isv on each loaded row. Rows that fail it are not
            // shown; their names are gathered for the tip after the loop.
            if (sourceIsv.equals(appIsv) && !KINGDEE.equalsIgnoreCase(appIsv)) {
                DynamicObject bizCloud = appInfo[i].getDynamicObject("bizcloud");
                String cloudId = bizCloud.getString("id");
                String cloudName = bizCloud.getString("name");
                String cloudNumber = bizCloud.getString("number");
                DynamicObject cloudDO = cloudsInfoMap.get(cloudId);
                DynamicObject cloudIndustry = cloudDO.getDynamicObject("industry");
                String cloudIndustryName = getIndustryName(cloudIndustry);
                if (!cloudNodes.containsKey(cloudId)) {
                    String cloudNodeText = MetaDataDeployHandler.getFirstNodeText(cloudName, cloudNumber, cloudIndustryName);
                    kd.bos.entity.tree.TreeNode cloudNode = new kd.bos.entity.tree.TreeNode(ROOTNODE, cloudId, cloudNodeText, true);
                    //应用下的元数据节点在展开时由this.queryTreeNodeChildren()加载
                    nodeList.add(cloudNode);
                    //缓存
                    cloudNodes.put(cloudId, cloudNode);
                }
                DynamicObject appIndustry = appInfo[i].getDynamicObject("industry");
                String appIndustryName = getIndustryName(appIndustry);
                String appNodeText = MetaDataDeployHandler.getFirstNodeText(appName,appNumber,appIndustryName);
                // The app node's parent is its cloud id; expanding it calls queryTreeNodeChildren
                // with the app id, which loads the metadata leaves.
                kd.bos.entity.tree.TreeNode appNode = new kd.bos.entity.tree.TreeNode(cloudId, appId, appNodeText, true);
                cloudNodes.get(cloudId).addChild(appNode);
            } else {
                // Every rejected name is appended with a leading " , " separator; the whole string
                // fills the %s of the tip.
                appNames.append(" , 【").append(appName).append("】");
            }
        }
        this.updateLeftTreeNode(nodeList);
        if (StringUtils.isNotBlank(appNames)) {
            String notificationBuilder = String.format(ResManager.loadKDString("不允许导出非本开发商下的应用：%s。", "MetaDataExportFormPlugin_6", "sys-ricc-platform", new Object[0]), appNames);
            this.getView().showTipNotification(notificationBuilder);
        }
    }

    /**
     * Returns the localized industry name, or an empty string when the helper reports the industry
     * object as blank, so the node text builder never gets a missing name.
     */
    private String getIndustryName(DynamicObject industry) {
        String industryName = "";
        if (StringUtils.isNotBlank(industry)) {
            industryName = industry.getLocaleString("name").getLocaleValue();
        }
        return industryName;
    }

    private void updateLeftTreeNode(List<kd.bos.entity.tree.TreeNode> nodeList) {
        // A fresh copy of the empty root is deserialised on every call, so children from an
        // earlier search are not carried into the new root before the tree node is replaced.
        kd.bos.entity.tree.TreeNode leftRoot = SerializationUtils.fromJsonString(this.getPageCache().get(LEFT_ROOT), kd.bos.entity.tree.TreeNode.class);
        leftRoot.addChildren(nodeList);
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        leftTree.addNode(leftRoot);
        leftTree.updateNode(leftRoot);
    }

    /**
     * Called when a node is expanded in either tree. It loads the node's metadata children and, if
     * the expanded node is currently checked, checks the loaded leaves too, so a check made before
     * expansion covers the lazily loaded children.
     */
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView treeView = (TreeView) e.getSource();
        if (e.getNodeId() == null) {
            return;
        }
        String nodeId = e.getNodeId().toString();
        // 根节点不展开
        if (ROOTNODE.equals(nodeId)){
            return;
        }
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        boolean isExsist = checkedNodes.stream().anyMatch(y -> StringUtils.equals(nodeId, y.get("id")));
        //加载当前节点下的子节点
        List<TreeNode> treeNodeList = this.getOneAppTreeNodes(nodeId);
        treeView.addNodes(treeNodeList);
        // Only leaves are checked, directly or through setChildNodesCheck; parent nodes get their
        // state from the tree's own handling of checked children.
        if (isExsist) {
            for (TreeNode treeNode : treeNodeList) {
                List<TreeNode> children = treeNode.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    treeView.checkNode(treeNode);
                    continue;
                }
                setChildNodesCheck(children, treeView);
            }
        }
    }

    /**
     * Depth-first walk that checks only nodes without children. For example, app X with children
     * m1 and m2 gets m1 and m2 checked but not X.
     */
    private void setChildNodesCheck(List<TreeNode> deployAppList, TreeView treeView) {
        for (TreeNode treeNode : deployAppList) {
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isEmpty(children)) {
                treeView.checkNode(treeNode);
                continue;
            }
            setChildNodesCheck(children, treeView);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Independent ifs; a key matches at most one of them, so exactly one action or none runs
        // per click.
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (StringUtils.equals(BTN_ADDNODE, key)) {
            this.addNode();
        }
        if (StringUtils.equals(BTN_DELNODE, key)) {
            this.deleteNode();
        }
        if (StringUtils.equals(NEXTSTEP, key) ) {
            nextstepMethod(key);
        }
        if (StringUtils.equals(BEFORESTEP, key)) {
            beforeStepMethod(key);
        }
        if (StringUtils.equals(APP_SEQ_BUTTON, key)) {
            appSequenceConfirm();
        }
        if (StringUtils.equals(META_CONFIRM, key)) {
            openAddPacketForm(key);
        }
        if (StringUtils.equals(ATTACHMENT_CONFIRM, key)) {
            openAddPacketForm(key);
        }
        if (StringUtils.equals("switch", key)) {
            showGitLoginPage();
        }
        if (StringUtils.equals("logout", key)) {
            logOut();
        }
    }
    /**
     * Opens the Git login form, passing the encrypted user name from the page cache when present
     * so it can be filled in. The result comes back in closedCallBack under "gitloginback".
     */
    private void showGitLoginPage() {
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        IPageCache pageCache = getView().getPageCache();
        Map<String, Object> paramMap = new HashMap<>(1);
        String encryptUserName = pageCache.get(key);
        if (StringUtils.isNotBlank(encryptUserName)) {
            paramMap.put("username", encryptUserName);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "gitloginback");
        FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_dipperlogin", ShowType.Modal, paramMap, null,null, closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Clears the account and branch labels, the client local storage entry, the shared distributed
     * cache entry and finally the page-cache entry.
     */
    private void logOut() {
        Label accoutControl = this.getView().getControl("account");
        Label branchControl = this.getView().getControl("branch");
        accoutControl.setText("");
        branchControl.setText("");
        //客户端缓存
        long currUserId = RequestContext.get().getCurrUserId();
        String key = "ricc_gitmsg_" + currUserId;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setClientLocalStorage(key, "");
        //服务端缓存，则需要对应的key-value对移除掉
        IPageCache pageCache = getView().getPageCache();
        // The page-cache value must be read before it is removed, because the distributed cache
        // key is built from cluster name, account id, "git" and this encrypted user name.
        String encryptUserName = pageCache.get(key);
        String distributeKey = Instance.getClusterName() + "." + RequestContext.get().getAccountId() + '.' + "git" + '.' + encryptUserName;
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ricc_git_userInfo", new DistributeCacheHAPolicy());
        cache.remove(distributeKey);
        pageCache.remove(key);
    }

    /**
     * 添加节点
     */
    private  void  addNode(){
        TreeView rightTree = this.getView().getControl(TREE_VIEW_SELECT);
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        //选中一级或者二级节点
        List<String> leftSelectIds = leftTree.getTreeState().getCheckedNodeIds();
        // At least one left node must be checked; the nodes actually added are worked out from the
        // tree's selected nodes by newGetRightNodesList.
        if(leftSelectIds.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的元数据。", "MetaDataExportFormPlugin_7", "sys-ricc-platform", new Object[0]));
        }else{
            //获取要添加到右侧树的节点
            List<TreeNode> deployAppList = newGetRightNodesList();
            if(deployAppList.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要制作的数据。", "MetaDataExportFormPlugin_8", "sys-ricc-platform", new Object[0]));
            }else{
                // A mutable counter passed through the countNodes recursion, which counts leaf
                // metadata only.
                AtomicInteger totalNodes = new AtomicInteger();
                // 统计所有末级子节点数量
                countNodes(deployAppList, totalNodes);
                // Counts above 1000 leaf nodes trigger a limit tip; for example, two apps with 600
                // leaves each give 1200. Nothing is added then.
                if (totalNodes.get() > 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多选择1000个元数据。", "MetaDataExportFormPlugin_25", "sys-ricc-platform", new Object[0]));
                    return;
                }
                // Replaces configDataNodes with the JSON of the nodes just added. createPacket
                // writes this value as the packet's committree_tag, and deleteNode and
                // deleteSqlEntry filter or read it.
                this.getPageCache().put("configDataNodes", SerializationUtils.toJsonString(deployAppList));
                rightTree.addNodes( deployAppList);
                rightTree.updateNodes(deployAppList);
            }
        }
    }

    /**
     *
     * 左侧树加节点应用的时候的子节点放到右侧树时
     */
    private List<TreeNode> newGetRightNodesList(){
        //选中的是左侧一级或二级节点
        TreeView leftTree = this.getView().getControl(TREE_VIEW_AP);
        List<Map<String, Object>> selectNodes = leftTree.getTreeState().getSelectedNodes();
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(selectNodes);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP,null,null,-1);
        //现在所选中的数据所属APPId
        List<String> nowSelectAppIdList = metaDataDeployHandler.getSelectedAppList(ids);
        //现在所选中节点信息
        List<TreeNode> addNodeList = metaDataDeployHandler.getNodeList();
        //treeNodeMap里含有已经拼接好的tag数据
        Map<String, String> treeNodeMap = metaDataDeployHandler.getTreeNodeMap();
        String hasSelectedAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
        List<String> hasSelectedAppList = new ArrayList<>(10);
        //已经生成的AppId集合
        if (!StringUtils.isEmpty(hasSelectedAppIds)) {
            hasSelectedAppList = (List<String>) SerializationUtils.fromJsonString(hasSelectedAppIds, List.class);
        }
        // Merge keeps order and skips duplicates. Cached [a1,a2] plus newly selected [a2,a3] gives
        // [a1,a2,a3].
        for(String appid : nowSelectAppIdList){
            if(!hasSelectedAppList.contains(appid)){
                hasSelectedAppList.add(appid);
            }
        }
        this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(hasSelectedAppList));
        //缓存应用节点
        if(!treeNodeMap.isEmpty()) {
            // Adds every entry of treeNodeMap to the page cache as its own key. deleteNode later
            // reads these entries by app id and deserialises each one as that app's tree node.
            this.getPageCache().put(treeNodeMap);
        }
        return addNodeList;
    }

    /**
     * 删除节点
     */
    private void deleteNode(){
        int sqlRowCount = this.getModel().getEntryRowCount(SQLENTRYENTITY);
        // Refused while SQL rows exist, since those rows refer to selected app ids by sqlappid.
        if (sqlRowCount > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("已经上传SQL文件不可以移除元数据应用信息。", "MetaDataExportFormPlugin_9", "sys-ricc-platform", new Object[0]));
            return;
        }
        TreeView selectTree = this.getView().getControl(TREE_VIEW_SELECT);
        List<String> ids = selectTree.getTreeState().getCheckedNodeIds();
        if(ids.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要移除的元数据。", "MetaDataExportFormPlugin_10", "sys-ricc-platform", new Object[0]));
            return;
        }
        String selectAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
        List<String> selectAppList = new ArrayList<>();
        if(StringUtils.isNotBlank(selectAppIds)){
            selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
            if(StringUtils.isNotBlank(ids)){
                ListIterator<String> listIterator = selectAppList.listIterator();
                // For each selected app, every checked id is deleted from that app's cached node
                // and the node is written back. If the app node itself is checked, the app id is
                // dropped from the list and its cache entry removed.
                while(listIterator.hasNext()){
                    String selectAppId = listIterator.next();
                    String selectAppNode = this.getPageCache().get(selectAppId);
                    TreeNode selectAppTreeNode = SerializationUtils.fromJsonString(selectAppNode, TreeNode.class);
                    //去掉每一个应用树节点下被删除的节点
                    for(String selectTreeNodeId : ids){
                        //删除被选中的树节点id
                        selectAppTreeNode.deleteChildNode(selectTreeNodeId);
                    }
                    this.getPageCache().put(selectAppId,SerializationUtils.toJsonString(selectAppTreeNode));
                    //应用节点本身被选中时移除该应用
                    if(ids.contains(selectAppId)){
                        listIterator.remove();
                        this.getPageCache().remove(selectAppId);
                    }
                }
            }
        }
        //写入新的应用id集合
        if(selectAppList.isEmpty()){
            this.getPageCache().remove(SELECTAPPIDS_CACHE);
        }else{
            this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectAppList));
        }
        List<Map<String, Object>> selectNodes = selectTree.getTreeState().getSelectedNodes();
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(selectNodes);
        // Resolves which apps the right tree's selected nodes belong to, the same way
        // newGetRightNodesList does, and drops configDataNodes entries whose id is one of them.
        List<Object> bizAppIds = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP,null,null,-1);
        //现在所选中的数据所属APPId
        List<String> deleteAppIdList = metaDataDeployHandler.getSelectedAppList(bizAppIds);
        String configDataNodes = this.getPageCache().get("configDataNodes");
        List<Map<String, Object>> configDataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(configDataNodes, List.class);
        List<Map<String, Object>> newConfigDataList = new ArrayList<>(16);
        for(Map<String, Object> configDataMap: configDataList){
            String appId = (String)configDataMap.get("id");
            if(!deleteAppIdList.contains(appId)){
                newConfigDataList.add(configDataMap);
            }
        }
        this.getPageCache().put("configDataNodes",SerializationUtils.toJsonString(newConfigDataList));
        // The root id is removed before deleteNodes so the right root survives even when "select
        // all" checked it; the root is then unchecked.
        ids.remove(ROOTNODE);
        selectTree.deleteNodes(ids);
        selectTree.uncheckNode(ROOTNODE);
    }


    /**
     * Maps back buttons to tabs: BEFORESTEP to "metatab", "beforesql" to UPLOADTAB, "beforesource"
     * to "sourceupload".
     */
    private void beforeStepMethod(String key) {
        Tab tab = this.getView().getControl(TABPANEL);
        if(BEFORESTEP.equals(key)){
            tab.activeTab("metatab");
        } else if("beforesql".equals(key)){
            tab.activeTab(UPLOADTAB);
        }else if("beforesource".equals(key)){
            tab.activeTab("sourceupload");
        }
    }

    /**
     * Maps forward buttons to tabs: NEXTSTEP to UPLOADTAB, "nextsource" to "sourceupload",
     * "nextinfo" to "packageinfo".
     */
    private void nextstepMethod(String key) {
        Tab tab = this.getView().getControl(TABPANEL);
        if(NEXTSTEP.equals(key)) {
            tab.activeTab(UPLOADTAB);
        }else if("nextsource".equals(key)) {
            tab.activeTab("sourceupload");
        }else if("nextinfo".equals(key)){
            tab.activeTab("packageinfo");
        }
    }

    /**
     * Opens the install-sequence form with the raw JSON id list. Its close callback
     * "appsequencecallback" replaces the cached ids with the order it returns.
     */
    private void appSequenceConfirm() {
        String selectAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
        if(StringUtils.isBlank(selectAppIds)){
            this.getView().showTipNotification(getNeedSelectedAppTip());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_installseq");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(SELECTAPPIDS_CACHE,selectAppIds);
        CloseCallBack callBack = new CloseCallBack(this, "appsequencecallback");
        parameter.setCloseCallBack(callBack);
        this.getView().showForm(parameter);
    }

    public void itemClick(ItemClickEvent e){
        String key = e.getItemKey();
        switch (key) {
            case "uploaddbsql":
                upLoadResourceMethod("dbschema");
                break;
            case "uploadpresql":
                upLoadResourceMethod("preinsdata");
                break;
            case META_CONFIRM:
            case META_CONFIRM_COMPARE:
                openAddPacketForm(key);
                break;
            // Committing needs a selected app and a cached Git user name, which clientCallBack or
            // the login callback set. After the OK confirmation, confirmCallBack creates a packet
            // and exports with push enabled.
            case "commitmeta":
                boolean hasSelectedApp = this.checkSelectedAppIds();
                if (!hasSelectedApp) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先添加要提交的元数据。", "MetaDataExportFormPlugin_23", "sys-ricc-platform", new Object[0]));
                    return;
                }
                long currUserId = RequestContext.get().getCurrUserId();
                String gitUsername = getPageCache().get("ricc_gitmsg_" + currUserId);
                if (StringUtils.isEmpty(gitUsername)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先登录KingCode账号。", "MetaDataExportFormPlugin_24", "sys-ricc-platform", new Object[0]));
                    return;
                }
                String msg = ResManager.loadKDString("是否将选中元数据打包为传输包并推送至远程代码仓库？","MetaDataExportFormPlugin_19","sys-ricc-platform",new Object[0]);
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("commitmetaback", this));
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate)args.getSource();
        String key = source.getOperateKey();
        if(kd.bos.dataentity.utils.StringUtils.equals(key, "deleteentry")){
            this.deleteSqlEntry();
        }
    }
    /**
     * Unselects apps that were added only through an SQL upload when their SQL rows are deleted.
     * Apps that also have metadata in configDataNodes stay selected. For example, config apps [a1]
     * with selected rows for a1 and a2 removes only a2.
     */
    private void deleteSqlEntry() {
        String selectAppIdStr = this.getPageCache().get(SELECTAPPIDS_CACHE);
        List<String> selectIdList = (List<String>) SerializationUtils.fromJsonString(selectAppIdStr, List.class);

        String configDataNodes = this.getPageCache().get("configDataNodes");
        List<Map<String, Object>> configDataList = (List<Map<String, Object>>) SerializationUtils.fromJsonString(configDataNodes, List.class);
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler(configDataList);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(BOS_DEVPORTAL_BIZAPP,null,null,-1);
        //现在所选中的数据所属APPId
        List<String> configAppIdList = metaDataDeployHandler.getSelectedAppList(ids);

        EntryGrid entryGrid = this.getControl(SQLENTRYENTITY);
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        for(int selectedRow: selectedRows){
            String rowAppId = (String)this.getModel().getValue("sqlappid", selectedRow);
            if(!configAppIdList.contains(rowAppId)){
                // List.remove(Object) drops only the first match; each selected row removes its
                // app id once.
                selectIdList.remove(rowAppId);
            }
        }
        this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(selectIdList));
    }

    /**
     * Opens the upload form with the source type and the selected ids as a deserialised list. The
     * upload result returns in closedCallBack as "uploadcallback".
     */
    private void upLoadResourceMethod(String sourceType) {
        String selectedAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
        if(StringUtils.isBlank(selectedAppIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请先在“配置元数据”环节选中要导出的应用信息。", "MetaDataExportFormPlugin_11", "sys-ricc-platform", new Object[0]));
            return;
        }
        List<String> leftAppList = (List<String>) SerializationUtils.fromJsonString(selectedAppIds, List.class);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_uploadinfo_inh");
        parameter.setCustomParam("uploadsourcetype",sourceType);
        parameter.setCustomParam(SELECTAPPIDS_CACHE,leftAppList);
        parameter.setCloseCallBack(new CloseCallBack(this, "uploadcallback"));
        this.getView().showForm(parameter);
    }

    /**
     * 查找应用下元数据信息
     * @param bizAppId
     * @return
     */
    private List<TreeNode> getOneAppTreeNodes(String bizAppId) {
        MetaDataDeployHandler metaDataDeployHandler = new MetaDataDeployHandler();
        List<TreeNode> treeNodeList = metaDataDeployHandler.getOneAppTreeNodes(bizAppId);
        StringBuilder detailErrorLogInfo = metaDataDeployHandler.getDetailErrorLogInfo();
        if (StringUtils.isNotBlank(detailErrorLogInfo)) {
            String detailerrorinfoStr = (String)this.getPageCache().get(DETAIL_ERROR_INFO_CACHE);
            if(detailerrorinfoStr != null){
                detailErrorLogInfo.insert(0,detailerrorinfoStr);
            }
            detailerrorinfoStr = detailErrorLogInfo.toString();
            this.getPageCache().put(DETAIL_ERROR_INFO_CACHE, detailerrorinfoStr);
        }
        StringBuilder detailErrorMsg = metaDataDeployHandler.getDetailErrorMsg();
        if (StringUtils.isNotBlank(detailErrorMsg)) {
            this.getView().showMessage(ResManager.loadKDString("应用元数据不完整。", "MetaDataExportFormPlugin_12", "sys-ricc-platform", new Object[0]),detailErrorMsg.toString(), MessageTypes.Default);
        }
        return treeNodeList;
    }

    /**
     * Stores which button started packing in "button_key" so the later export step knows whether
     * to open the comparison page. The packet picker returns in closedCallBack as
     * "addPacketClose".
     */
    private void openAddPacketForm(String key) {
        boolean hasSelectedApp = this.checkSelectedAppIds();
        if (!hasSelectedApp) {
            String tips = ResManager.loadKDString("请先添加要打包的元数据。", "MetaDataExportFormPlugin_13", "sys-ricc-platform", new Object[0]);
            this.getView().showTipNotification(tips);
            return;
        }
        this.getPageCache().put("button_key", key);
        Map<String,Object> customParams = new HashMap<>(2);
        customParams.put("addDataPacketOpenFrom", "openFromMetadata");

        FormShowParameter listShowParameter = ShowParameterUtil.formShowParameter("ricc_fastaddpacket",
                ShowType.Modal, customParams, null, "");
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "addPacketClose"));
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only the "commitmeta" confirmation is handled here. A new packet is created first
        // because pushing always exports into a fresh packet rather than a picked one.
        if ("commitmetaback".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            ListSelectedRow selectedRow = createPacket();
            this.getModel().setValue("ispush", Boolean.TRUE);
            this.exportMetadataByCloud(selectedRow, true);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Upload result. belongappid is added to the selected ids once, and one SQL row is
        // appended per element of "urlinfo" after the existing rows. For example, 2 existing rows
        // and 3 elements create rows 2, 3 and 4.
        if ("uploadcallback".equals(evt.getActionId()) && evt.getReturnData()!=null){
            Map<String,Object> returnInfo = (Map<String,Object>)evt.getReturnData();
            JSONArray urlArr = (JSONArray) returnInfo.get("urlinfo");
            String belongAppId = (String)returnInfo.get("belongappid");
            String sourceTypeStr;
            String selectAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
            if(StringUtils.isBlank(selectAppIds)){
                List<String> selectAppList = new ArrayList<>(1);
                selectAppList.add(belongAppId);
                this.getPageCache().put(SELECTAPPIDS_CACHE,SerializationUtils.toJsonString(selectAppList));
            }else{
                List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
                if(!selectAppList.contains(belongAppId)){
                    selectAppList.add(belongAppId);
                }
                this.getPageCache().put(SELECTAPPIDS_CACHE,SerializationUtils.toJsonString(selectAppList));
            }
            String sourceType = (String)returnInfo.get("sourcetype");
            if(StringUtils.equals(sourceType,"dbschema")){
                sourceTypeStr = ResManager.loadKDString("建表SQL", "MetaDataExportFormPlugin_14", "sys-ricc-platform", new Object[0]);
            }else{
                sourceTypeStr = ResManager.loadKDString("预置SQL", "MetaDataExportFormPlugin_15", "sys-ricc-platform", new Object[0]);
            }
            String dataBase = (String)returnInfo.get("database");
            String belongAppName = AppMetaServiceHelper.loadAppMetadataFromCacheById(belongAppId,false).getName().getLocaleValue();
            if (kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("dbschema", sourceType) ||
                    kd.bos.dataentity.utils.StringUtils.equalsIgnoreCase("preinsdata", sourceType)) {
                int sqlRowCount = this.getModel().getEntryRowCount(SQLENTRYENTITY);
                this.getModel().batchCreateNewEntryRow(SQLENTRYENTITY, urlArr.size());
                for (int i = 0; i < urlArr.size(); i++) {
                    JSONObject urlInfo = (JSONObject)urlArr.get(i);
                    int limit = i + sqlRowCount;
                    // Every name-to-url pair in an element writes all six fields into the same
                    // row, so each element is expected to carry one pair.
                    urlInfo.forEach((urlName,url)->{
                        this.getModel().setValue("sqlname", urlName, limit);
                        this.getModel().setValue("sqlappname", belongAppName, limit);
                        this.getModel().setValue("sqltype", sourceTypeStr, limit);
                        this.getModel().setValue("urlpath", url, limit);
                        this.getModel().setValue("sqlappid", belongAppId, limit);
                        this.getModel().setValue("databasetype", dataBase, limit);
                    });
                }
            }
        }else if("appsequencecallback".equals(evt.getActionId()) && evt.getReturnData()!=null ) {
            // The returned map's iteration order becomes the new order of the cached app ids, with
            // the matching app numbers stored in "appsequenceinfo".
            Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
            List<String> appIdList = new ArrayList<>(returnInfo.size());
            List<String> appNumList = new ArrayList<>(returnInfo.size());
            for (Map.Entry<String, String> entry : returnInfo.entrySet()) {
                String bizAppId = entry.getKey();
                String bizAppNmber = entry.getValue();
                appIdList.add(bizAppId);
                appNumList.add(bizAppNmber);
            }
            this.getPageCache().put(SELECTAPPIDS_CACHE, SerializationUtils.toJsonString(appIdList));
            this.getPageCache().put("appsequenceinfo", SerializationUtils.toJsonString(appNumList));
        } else if ("gitloginback".equals(evt.getActionId()) && evt.getReturnData() != null) {
            Map<String, String> returnInfo = (Map<String, String>) evt.getReturnData();
            String gitUsername = returnInfo.get("username");
            String gitBranch = returnInfo.get("gitbranch");
            IPageCache pageCache = getView().getPageCache();
            long currUserId = RequestContext.get().getCurrUserId();
            pageCache.put("ricc_gitmsg_" + currUserId, Encrypters.encode(gitUsername));
            Label accoutControl = this.getView().getControl("account");
            Label branchControl = this.getView().getControl("branch");
            accoutControl.setText(gitUsername);
            branchControl.setText(gitBranch);
        }else if ("metadataclose".equals(evt.getActionId())) {
            Map<String, Object> params = (Map<String, Object>) evt.getReturnData();
            if(params != null){
                String selectedPacketId = this.getPageCache().get("packetid");
                String key = this.getPageCache().get("button_key");
                boolean isNeedOpenForm = StringUtils.equals(key, "packageandcompare");
                if ((Boolean)params.get("isSuccess")  && StringUtils.isNotBlank(selectedPacketId) && isNeedOpenForm) {
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("packetId", Long.valueOf(selectedPacketId));
                    paramMap.put("datatype", "package");
                    FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage, paramMap, null,null);
                    this.getView().showForm(showParameter);
                }
                this.getPageCache().remove("packetid");
            }
        }
        // A separate check rather than an else-if; the action ids differ, so at most one branch
        // above runs alongside it.
        if ("addPacketClose".equalsIgnoreCase(evt.getActionId())) {
            this.afterReturnPacketForm(evt);
        }
    }

    /**
     * True only when the cached value deserialises to a non-empty list; a missing key or "[]" both
     * count as nothing selected.
     */
    private boolean checkSelectedAppIds() {
        //配置元数据环节生成的选中应用
        String selectAppIds = (String)this.getPageCache().get("selectappids");
        if (StringUtils.isBlank(selectAppIds)) {
            return false;
        } else {
            List<String> selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
            return selectAppList != null && !selectAppList.isEmpty();
        }
    }

    /**
     * 当返回选中/新建传输包的界面执行操作
     * @param closedCallBackEvent
     */
    private void afterReturnPacketForm(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, Object> params = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if(params != null){
            ListSelectedRow selectedPacket = (ListSelectedRow)params.get("selectedPacket");
            this.exportMetadataByCloud(selectedPacket, false);
        }
    }

    private void exportMetadataByCloud(ListSelectedRow selectedPacket, boolean isPush) {
        String selectAppIds = (String)this.getPageCache().get(SELECTAPPIDS_CACHE);
        if (StringUtils.isBlank(selectAppIds)) {
            this.getView().showTipNotification(getNeedSelectedAppTip());
            return;
        }
        List<String> selectAppList = (List)SerializationUtils.fromJsonString(selectAppIds, List.class);
        if(selectAppList == null || selectAppList.isEmpty()) {
            this.getView().showTipNotification(getNeedSelectedAppTip());
            return;
        }
        // More than five apps are exported by a background task behind a progress form, and at
        // most one such task may exist. The whole page cache is passed along so the task sees the
        // same selection, node and sequence state.
        if (selectAppList.size() > 5) {
            //后台执行导出
            this.getPageCache().put("packetid", String.valueOf(selectedPacket.getPrimaryKeyValue()));
            if (TaskSerailHelper.taskExist("ricc_metadata_packet_task")) {
                this.getView().showTipNotification(ResManager.loadKDString("已经有任务在执行元数据打包了，请等待任务执行结束之后再发起。", "MetaDataExportFormPlugin_16", "sys-ricc-platform", new Object[0]));
                return;
            }
            Map<String, Object> allParam = new HashMap<>();
            allParam.put("custParam", this.getPageCache().getAll());
            allParam.put("formId", "ricc_metadata_export");
            allParam.put("parentPageId", this.getView().getPageId());
            allParam.put("selectedPacket", selectedPacket);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("ricc_addpacketprogress");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCaption(ResManager.loadKDString("元数据添加到传输包", "MetaDataExportFormPlugin_17", "sys-ricc-platform", new Object[0]));
            formShowParameter.setCustomParams(allParam);
            Set<String> taskKeySet = new HashSet<>();
            taskKeySet.add("ricc_metadata_packet_task");
            formShowParameter.setCustomParam("ricconcekey", taskKeySet);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "metadataclose"));
            this.getView().showForm(formShowParameter);
        } else {
            // Inline path for one to five apps. A start log entry is written for the packet, then
            // the export runs on this view and the outcome is logged through addLog.
            configLog.preWriteLog("3", "0", (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
            MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(this.getView(), null);
            LogRecorder message = new LogRecorder();
            String gitResult = "";
            try {
                gitResult = metaDataExportHandler.exportMetadataByCloud(selectedPacket, selectAppList);
                message.setEndTime(System.currentTimeMillis());
                this.addLog(selectAppList.size(), message);
            } catch (Exception e) {
                message.append(CommonUtil.getExceptionDetailInfo(e), e);
                this.getView().showErrorNotification(CommonUtil.getExceptionDetailInfo(e));
                message.setEndTime(System.currentTimeMillis());
                this.addLog(selectAppList.size(), message);
                return;
            } finally {
                // Runs on every path, including the exception path, where gitResult is still
                // empty. Any result not containing "success" deletes the packet, so a failed
                // export leaves no packet behind.
                if (!gitResult.contains("success")) {
                    QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
                    DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
                }
            }
            String key = this.getPageCache().get("button_key");
            boolean isNeedOpenForm = StringUtils.equals(key, "packageandcompare");
            // The pushed result must equal "success" exactly for the success notice; any other
            // text is shown as the error. Without a push, the compare button opens the comparison
            // page and any other button shows a plain success notice.
            if (isPush && "success".equals(gitResult)) {
                String number = selectedPacket.getNumber();
                this.getView().showSuccessNotification(ResManager.loadKDString("打包并提交代码仓成功，构建传输包编码为%s。", "MetaDataExportFormPlugin_22", "sys-ricc-platform", new Object[]{number}));
            } else if(isPush) {
                this.getView().showErrorNotification(gitResult);
            } else if (isNeedOpenForm) {
                Map<String, Object> paramMap = new HashMap<>(16);
                paramMap.put("packetId", selectedPacket.getPrimaryKeyValue());
                paramMap.put("datatype", "package");
                FormShowParameter showParameter = ShowParameterUtil.formShowParameter("ricc_metadatacompare", ShowType.MainNewTabPage, paramMap, null,null);
                this.getView().showForm(showParameter);
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加到传输包成功。","MetaDataExportFormPlugin_18","sys-ricc-platform",new Object[0]));
            }
        }
    }

    /**
     * All or nothing: with no message text every item counts as successful, otherwise none. For
     * example, 4 apps with an empty message log 4 of 4, and any error text logs 0 of 4.
     */
    private void addLog(int total, AbstractLogRecord logRecord) {
        int successCount = 0;
        if (logRecord.getMessageStr() == null || logRecord.getMessageStr().length() <= 0) {
            successCount = total;
        } else {
            successCount = 0;
        }
        configLog.afterWriteLog(total, successCount, logRecord);
    }

    /**
     * Creates and saves a new metadata packet and returns a row describing it for
     * exportMetadataByCloud. The id is generated up front so the returned row carries the key
     * without reloading.
     */
    private ListSelectedRow createPacket() {
        ListSelectedRow selectPacket = new ListSelectedRow();
        // The timestamp has minute resolution only, so two packets created in the same minute
        // share a name; the code rule gives each its own number.
        String timestamp = new SimpleDateFormat("MMddHHmm").format(new Date());
        //新建传输包规则： 固定简述+动态生成的时间戳，例如： 元数据打包-09271028
        String name = ResManager.loadKDString("元数据打包", "MetaDataExportFormPlugin_20", "sys-ricc-platform", new Object[0]);
        String packetName = String.format("%1$s-%2$s", name, timestamp);
        DynamicObject newPacket = BusinessDataServiceHelper.newDynamicObject("ricc_datapacket");
        long packetId = DB.genLongId("ricc_datapacket");
        newPacket.set("id", packetId);
        newPacket.set("status", "A");
        newPacket.set("creator", RequestContext.get().getCurrUserId());
        newPacket.set("createtime", System.currentTimeMillis());
        newPacket.set("dltrcount", 0);
        newPacket.set("enable", "1");
        newPacket.set("packettype", DataPacketTypeEnum.METADATA.getVal());
        newPacket.set("name", packetName);
        // The code rule runs on the populated object before saving, so rule parts that depend on
        // field values see them.
        String readNumber = CodeRuleServiceHelper.getNumber("ricc_datapacket", newPacket, null);
        newPacket.set("number", readNumber);
        newPacket.set("datasource", PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal());
        newPacket.set("lockedstatus", PacketLockEnum.NOT_LOCKED.getVal());
        String configDataNodes = this.getPageCache().get("configDataNodes");
        // The right-tree node JSON from addNode or deleteNode is kept on the packet as
        // committree_tag.
        newPacket.set("committree_tag", configDataNodes);
        try {
            //默认新建，不锁定
            //创建传输包
            SaveServiceHelper.save(new DynamicObject[]{newPacket});
        } catch (Exception e) {
            // A failed save is rethrown as RiccBizException, so confirmCallBack never reaches the
            // export step.
            throw new RiccBizException(ResManager.loadKDString("创建传输包时出现异常，保存失败。", "MetaDataExportFormPlugin_21", "sys-ricc-platform", new Object[0]), e);
        }
        selectPacket.setName(packetName);
        selectPacket.setNumber(readNumber);
        selectPacket.setPrimaryKeyValue(packetId);
        return selectPacket;
    }


    /**
     * Adds one per leaf and recurses into nodes with children, which add nothing themselves. An
     * app with three metadata leaves plus an app without children counts 4.
     */
    private void countNodes(List<TreeNode> deployAppList, AtomicInteger totalNodes) {
        for (TreeNode treeNode : deployAppList) {
            List<TreeNode> children = treeNode.getChildren();
            if (CollectionUtils.isNotEmpty(children)) {
                countNodes(children, totalNodes);
            } else {
                totalNodes.getAndAdd(1);
            }
        }
    }

}
