/*
 * Builds trees of TreeNode objects that list one app's metadata (business cloud, app info, pages,
 * scripts, bill types, code rules and workbench schemes), and rebuilds such trees from the nodes a
 * user picked. getOneAppTreeNodes queries platform services and returns the full first-level nodes
 * for one app. For a selection, getSelectedAppList must run first: it sorts each picked node map
 * (id, parentid, text) into a per-kind list and collects the owning app ids. getNodeList then
 * rebuilds one root node per app from those lists and stores each as JSON in treeNodeMap. Both
 * sides depend on the same id scheme of '#'-separated prefixes and suffixes such as "#cld",
 * "#app", "_page", "_script", "#bt", "#cr" and "#bench". Failures in the bill type and code rule
 * lookups are gathered in two StringBuilders instead of being thrown.
 */
package kd.sys.ricc.business.metadata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.billtype.BillTypeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Every selection pass appends to the instance's lists and maps, so one instance serves one
 * selection; calling getSelectedAppList twice adds the nodes again.
 */
public class MetaDataDeployHandler {

    private Log logger = LogFactory.getLog(getClass());
    /**
     * Key of the parent id in each selected node map; top-level picked nodes carry ROOTNODE here.
     */
    private static final String PARENTID = "parentid";
    public static final String ROOTNODE = "rootnode";
    /**
     * Id suffixes that mark third-level page and script nodes; getOneAppTreeNodes builds such ids
     * as "<appId>#<formId>_page" and "<appId>#<scriptId>_script".
     */
    private static final String PAGE = "_page";
    private static final String SCRIPT = "_script";
    /**
     * Suffixes of second-level nodes built as "<functionId>#secpage" and "<functionId>#secscript";
     * chooseNode cuts the id at this marker to get the function id back.
     */
    private static final String SECPAGE = "#secpage";
    private static final String SECSCRIPT = "#secscript";
    private static final String TEXT = "text";
    /**
     * Field and key names shared with callers; the *_NUM values are matched against the "number"
     * of each first-level definition returned by AppPackageUtil.getFirNodes.
     */
    public static final String BIZAPP = "bizapp";
    public static final String BIZAPPID ="bizappid";
    public static final String APP_NUM = "appnum";
    public static final String CLOUD_NUM = "cloudnum";
    public static final String SCRIPT_NUM = "scriptnum";
    public static final String BILLTYPE_NUM = "billtypenum";
    public static final String CODERULE_NUM = "coderulenum";
    public static final String PAGE_NUM = "pagenum";
    public static final String WORKBENCH_NUM = "workbenchnum";
    /**
     * First-level id prefixes; "#<appId>" is appended to each, so the app id becomes the third
     * '#'-separated segment, as getSelectedAppList expects.
     */
    private static final String PAGE_ID = "pagemeta#firmenu";
    private static final String SCRIPT_ID = "scriptmeta#firmenu";
    private static final String WORKBENCH_ID = "workbench#firmenu";
    /**
     * Entity names passed to the platform query and cache services.
     */
    private static final String BOS_DEVP_INDUSTRY = "bos_devp_industry";
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
    public static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    /**
     * Picked nodes whose parent is ROOTNODE, keyed by node id.
     */
    private Map<String, Map<String,Object>> rootCloudInfo = new HashMap<>(4);
    /**
     * Picked app nodes keyed by app id; when an entry exists, getAppTreeNode reuses its text
     * instead of loading the app metadata.
     */
    private Map<String, Map<String,Object>> rootAppInfos = new HashMap<>();
    /**
     * Per-kind buckets filled through AppPackageUtil.pushSourceToCollection in getSelectedAppList
     * and read by the tree builders; every entry is a node map with "id", "parentid" and "text".
     */
    private List<Map<String,Object>> cloudMenu = new ArrayList<>();
    private List<Map<String,Object>> appMenu = new ArrayList<>();
    private List<Map<String,Object>> pageMenu = new ArrayList<>();
    private List<Map<String,Object>> scriptMenu = new ArrayList<>();
    private List<Map<String,Object>> codeRuleMenu = new ArrayList<>();
    private List<Map<String,Object>> billTypeMenu = new ArrayList<>();
    private List<Map<String,Object>> workbenchMenu = new ArrayList<>();
    /**
     * Set only by the one-argument constructor; getSelectedAppList iterates it without a null
     * check.
     */
    private List<Map<String,Object>> selectNodes;
    /**
     * App ids in first-seen order; getNodeList builds one root node per entry in this order.
     */
    private List<String> selectAppIdList = new ArrayList<>();
    /**
     * Ids of picked top-level nodes, grown while getSelectedAppList loops, so only nodes met
     * earlier count as selected clouds.
     */
    private List<String> selectCloudIdList = new ArrayList<>();

    /**
     * Technical detail (exception messages) for logging, one entry per line.
     */
    private StringBuilder detailErrorLogInfo = new StringBuilder();
    /**
     * Text meant for the user, built from localized messages.
     */
    private StringBuilder detailErrorMsg = new StringBuilder();
    /**
     * App id to JSON of that app's rebuilt tree; insertion order follows selectAppIdList, and a
     * repeated app id overwrites its earlier value.
     */
    private Map<String, String> treeNodeMap = new LinkedHashMap<>();

    public MetaDataDeployHandler(List<Map<String,Object>> selectNodes) {
        this.selectNodes = selectNodes;
    }

    /**
     * Leaves selectNodes null, so only getOneAppTreeNodes and the static helpers work on such an
     * instance.
     */
    public MetaDataDeployHandler() {
    }

    /**
     * Returns the live map, not a copy, so caller changes show up here.
     */
    public Map<String, String> getTreeNodeMap() {
        return this.treeNodeMap;
    }

    /**
     * Returns the live builder; text keeps being appended by later calls.
     */
    public StringBuilder getDetailErrorLogInfo() {
        return this.detailErrorLogInfo;
    }

    public StringBuilder getDetailErrorMsg() {
        return this.detailErrorMsg;
    }

    /**
     * Sorts the picked nodes and returns the ids of every app they touch; bizAppIds lists ids to
     * treat as app nodes even when their parent is no selected cloud.
     */
    public List<String> getSelectedAppList(List<Object> bizAppIds) {
        for (Map<String, Object> selectNode : selectNodes) {
            // Both "id" and "parentid" must be non-null Strings, since they are dereferenced below
            // without checks.
            String bizId = (String) selectNode.get("id");
            String bizParent = (String) selectNode.get(PARENTID);

            // Suffix checks run in this order and the first match wins, so an id ending in "_page"
            // is never tested for "bt", "cr" or "bench".
            if (bizParent.equals(ROOTNODE)) {
                rootCloudInfo.put(bizId, selectNode);
                selectCloudIdList.add(bizId);
            } else if (bizId.endsWith("#cld")) {
                AppPackageUtil.pushSourceToCollection(cloudMenu, selectNode, bizParent, this.selectAppIdList, 2);
            } else if (bizId.endsWith("#app")) {
                AppPackageUtil.pushSourceToCollection(appMenu, selectNode, bizId, this.selectAppIdList, 0);
            } else if (bizId.endsWith(PAGE)) {
                AppPackageUtil.pushSourceToCollection(pageMenu, selectNode, bizId, this.selectAppIdList, 0);
            } else if (bizId.endsWith(SCRIPT)) {
                AppPackageUtil.pushSourceToCollection(scriptMenu, selectNode, bizId, this.selectAppIdList, 0);
            } else if (bizId.endsWith("bt")) {
                AppPackageUtil.pushSourceToCollection(billTypeMenu, selectNode, bizParent, this.selectAppIdList, 2);
            } else if (bizId.endsWith("cr")) {
                AppPackageUtil.pushSourceToCollection(codeRuleMenu, selectNode, bizParent, this.selectAppIdList, 2);
            } else if (bizId.endsWith("bench")) {
                AppPackageUtil.pushSourceToCollection(workbenchMenu, selectNode, bizParent, this.selectAppIdList, 2);
            }

            //根业务云或业务应用id为父id或本身
            else if (this.selectCloudIdList.contains(bizParent) || bizAppIds.contains(bizId)) {
                // Added without a duplicate check, unlike the two blocks below, so a node seen
                // twice gives its id twice.
                this.rootAppInfos.put(bizId, selectNode);
                this.selectAppIdList.add(bizId);
            }
            // Runs for every node, whatever branch matched above, so a first-level node such as
            // "pagemeta#firmenu#A1" also registers app A1.
            JSONArray firNodesArr = AppPackageUtil.getFirNodes();
            for (Object firNodeObj : firNodesArr) {
                JSONObject firNode = (JSONObject) firNodeObj;
                String firNodeId = firNode.getString("id");
                if(bizId.contains(firNodeId)){
                    // Takes the third '#'-segment; "pagemeta#firmenu#A1" splits into ["pagemeta",
                    // "firmenu", "A1"] and yields "A1", while an id with fewer than three segments
                    // throws ArrayIndexOutOfBoundsException.
                    String bizAppId = bizId.split("#")[2];
                    if (!this.selectAppIdList.contains(bizAppId)) {
                        this.selectAppIdList.add(bizAppId);
                    }
                }
            }
            // Second-level nodes carry no app id in their own id, so it is read from the parent,
            // whose id is a first-level id ending in "#<appId>".
            if(bizId.endsWith(MetaDataDeployHandler.SECPAGE) || bizId.endsWith(MetaDataDeployHandler.SECSCRIPT) 
                    || bizId.startsWith("workbench#sysmenu") || bizId.startsWith("workbench#permenu")){
                // For a node "U1#secpage" with parent "pagemeta#firmenu#A1", this yields "A1".
                String bizAppId = bizParent.split("#")[2];
                if (!this.selectAppIdList.contains(bizAppId)) {
                    this.selectAppIdList.add(bizAppId);
                }
            }
            
        }
        // Returns the field itself, so later changes by the caller alter what getNodeList
        // iterates.
        return this.selectAppIdList;
    }

    /**
     * Needs getSelectedAppList to have run first; otherwise selectAppIdList is empty and the
     * result is an empty list.
     */
    public List<TreeNode> getNodeList() {
        List<TreeNode> addNodeList = new ArrayList<>(this.selectAppIdList.size());
        for (String bizAppId : this.selectAppIdList) {
            getOneAppNodeList(addNodeList, bizAppId);
        }

        return addNodeList;
    }

    /**
     * Builds one app's root node and its branches in a fixed order: cloud, app info, pages,
     * scripts, bill types, code rules, workbench; the JSON of the finished root goes into
     * treeNodeMap.
     */
    public void getOneAppNodeList(List<TreeNode> addNodeList, String bizAppId) {
        TreeNode appNode = getAppTreeNode(addNodeList, bizAppId);
        // Stops for an app that is neither a picked app node nor loadable from metadata; such an
        // app adds nothing to the list or to treeNodeMap.
        if (appNode == null) return;
        getCloudTreeNode(bizAppId, appNode);
        getAppTreeNode(bizAppId, appNode);
        if (!this.pageMenu.isEmpty()) {
            String pageNodeId = PAGE_ID + "#" + bizAppId;
            // Page and script buckets hold nodes of every app; chooseNode keeps only those of
            // bizAppId, and "#secpage" equals SECPAGE.
            chooseNode(this.pageMenu, bizAppId, appNode, ResManager.loadKDString("页面", "MetaDataDeployHandler_0", "sys-ricc-platform"), pageNodeId, "#secpage");
        }
        if (!this.scriptMenu.isEmpty()) {
            String scriptNodeId = SCRIPT_ID + "#" + bizAppId;
            chooseNode(this.scriptMenu, bizAppId, appNode, ResManager.loadKDString("脚本", "MetaDataDeployHandler_1", "sys-ricc-platform"), scriptNodeId, "#secscript");
        }
        getBillTypeTreeNode(bizAppId, appNode);
        getCodeRuleTreeNode(bizAppId, appNode);
        getWorkBenchTreeNode(bizAppId, appNode);
        treeNodeMap.put(bizAppId, SerializationUtils.toJsonString(appNode));
    }

    /**
     * Creates the root node for an app and adds it to addNodeList; returns null only when the app
     * was not picked as a node and its metadata cannot be loaded.
     */
    public TreeNode getAppTreeNode(List<TreeNode> addNodeList, String bizAppId) {
        Map<String, Object> rootAppInfo = this.rootAppInfos.get(bizAppId);
        TreeNode appNode = null;
        if (rootAppInfo == null) {
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if (appMeta == null) {
                return null;
            }
            // Unpicked apps get a generated label, for example "【Sales-sd】" followed by the
            // localized suffix from getFirstNodeText.
            String industryName = MetaDataDeployHandler.getIndustryName(appMeta.getIndustryId());
            String firNodeText = MetaDataDeployHandler.getFirstNodeText(appMeta.getName().getLocaleValue(), appMeta.getNumber(), industryName);
            appNode = new TreeNode(ROOTNODE, bizAppId, firNodeText);
            addNodeList.add(appNode);
        } else {
            // A picked app node keeps the text the user saw.
            appNode = new TreeNode(ROOTNODE, bizAppId, (String) rootAppInfo.get(TEXT),  true);
            addNodeList.add(appNode);
        }
        return appNode;
    }

    /**
     * Adds a cloud branch for every cloud entry whose parent id contains bizAppId as text; each
     * match creates its own first-level node, so two matches give two branches.
     */
    public void getCloudTreeNode(String bizAppId, TreeNode appNode) {
        this.cloudMenu.forEach((Map<String, Object> cloudInfo) -> {
            String cloudParentId = (String) cloudInfo.get(PARENTID);

            // Substring match: a parent id that merely contains bizAppId inside a longer id also
            // counts.
            if (cloudParentId.indexOf(bizAppId) != -1) {
                String cloudId = (String) cloudInfo.get("id");
                String cloudName = (String) cloudInfo.get(TEXT);
                // The second-level id is the entry id, which already ends in "#cld", the suffix
                // getSelectedAppList sorts into cloudMenu.
                String cloudNodeId = cloudId;
                TreeNode cloudFirMenu = new TreeNode(bizAppId, cloudParentId, ResManager.loadKDString("业务云", "MetaDataDeployHandler_2", "sys-ricc-platform"));
                appNode.addChild(cloudFirMenu);
                TreeNode cloudSecMenu = new TreeNode(cloudParentId, cloudNodeId, cloudName);
                cloudFirMenu.addChild(cloudSecMenu);
            }
        });
    }

    /**
     * Same pattern as getCloudTreeNode for the app info bucket: one first-level node and one child
     * per entry whose parent id contains bizAppId.
     */
    public void getAppTreeNode(String bizAppId, TreeNode appNode) {
        this.appMenu.forEach((Map<String, Object> appInfo) -> {
            String appParentId = (String) appInfo.get(PARENTID);
            if (appParentId.indexOf(bizAppId) != -1) {
                String appId = (String) appInfo.get("id");
                String appName = (String) appInfo.get(TEXT);
                TreeNode appFirMenu = new TreeNode(bizAppId, appParentId, ResManager.loadKDString("应用信息(包括菜单、功能分组)", "MetaDataDeployHandler_3", "sys-ricc-platform"));
                appNode.addChild(appFirMenu);
                TreeNode appSecMenu = new TreeNode(appParentId, appId, appName);
                appFirMenu.addChild(appSecMenu);
            }

        });
    }

    /**
     * Groups every bill type entry of this app under a single first-level node, created on the
     * first match.
     */
    public void getBillTypeTreeNode(String bizAppId, TreeNode appNode) {
        if (!this.billTypeMenu.isEmpty()) {
            boolean billTypeFlag = true;
            // Placeholder, replaced before any child is added; it is never attached to the tree
            // when no entry matches.
            TreeNode billFirMenu = new TreeNode();
            for (Map<String, Object> billTypeInfo : this.billTypeMenu) {
                String secParentId = (String) billTypeInfo.get(PARENTID);
                if (secParentId.indexOf(bizAppId) != -1) {
                    if (billTypeFlag) {
                        // The first-level id is the first matching entry's parent id; later
                        // matches hang under this node even when their own parent ids differ.
                        billFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("单据类型", "MetaDataDeployHandler_4", "sys-ricc-platform"));
                        appNode.addChild(billFirMenu);
                        billTypeFlag = false;
                    }
                    String secId = (String) billTypeInfo.get("id");
                    String secText = (String) billTypeInfo.get(TEXT);
                    TreeNode billSecMenu = new TreeNode(secParentId, secId, secText);
                    billFirMenu.addChild(billSecMenu);
                }
            }
        }
    }

    /**
     * Same single-group logic as getBillTypeTreeNode, applied to the code rule bucket.
     */
    public void getCodeRuleTreeNode(String bizAppId, TreeNode appNode) {
        if (!this.codeRuleMenu.isEmpty()) {
            TreeNode codeFirMenu = new TreeNode();
            boolean codeRuleFlag = true;
            for (Map<String, Object> codeRuleInfo : this.codeRuleMenu) {
                String secParentId = (String) codeRuleInfo.get(PARENTID);
                if (secParentId.indexOf(bizAppId) != -1) {
                    if (codeRuleFlag) {
                        codeFirMenu = new TreeNode(bizAppId, secParentId, ResManager.loadKDString("编码规则", "MetaDataDeployHandler_5", "sys-ricc-platform"));
                        appNode.addChild(codeFirMenu);
                        codeRuleFlag = false;
                    }
                    String secId = (String) codeRuleInfo.get("id");
                    String secText = (String) codeRuleInfo.get(TEXT);
                    TreeNode codeSecMenu = new TreeNode(secParentId, secId, secText);
                    codeFirMenu.addChild(codeSecMenu);
                }
            }
        }
    }

    /**
     * Rebuilds a three-level workbench branch: one first-level node, one node per distinct scheme
     * menu of this app, and the picked schemes below it.
     */
    public void getWorkBenchTreeNode(String bizAppId, TreeNode appNode) {
        if (this.workbenchMenu.isEmpty()) {
            return;
        }
        // Distinct parent ids in first-seen order, found by substring match on bizAppId.
        List<String> thirdParentIds = new ArrayList<>();
        String thirdParentId;
        for (Map<String, Object> workbenchInfo : this.workbenchMenu) {
            thirdParentId = (String) workbenchInfo.get(PARENTID);
            if (!thirdParentIds.contains(thirdParentId) && thirdParentId.indexOf(bizAppId) != -1) {

                thirdParentIds.add(thirdParentId);

            }
        }
        boolean workbencFirFlag = true;
        TreeNode workbencFirMenu = new TreeNode();
        for (String secMenuId : thirdParentIds) {
            // Fixed id "workbench#firmenu#<appId>", the same form getOneAppTreeNodes gives the
            // first-level workbench node.
            String workbenchFirNodeId = WORKBENCH_ID + "#" + bizAppId;
            if (workbencFirFlag) {
                workbencFirMenu = new TreeNode(bizAppId, workbenchFirNodeId, ResManager.loadKDString("应用工作台", "MetaDataDeployHandler_6", "sys-ricc-platform"));
                appNode.addChild(workbencFirMenu);
                workbencFirFlag = false;
            }
            // The label depends only on the id prefix; a parent id with neither prefix gets an
            // empty label.
            String secMenuName = "";
            if (secMenuId.startsWith("workbench#sysmenu")) {
                secMenuName = ResManager.loadKDString("默认方案", "MetaDataDeployHandler_7", "sys-ricc-platform");
            } else if (secMenuId.startsWith("workbench#permenu")) {
                secMenuName = ResManager.loadKDString("个性方案", "MetaDataDeployHandler_8", "sys-ricc-platform");
            }
            TreeNode workbencSecMenu = new TreeNode(workbenchFirNodeId, secMenuId, secMenuName);
            workbencFirMenu.addChild(workbencSecMenu);
            // Scans the whole bucket again for each menu; children need an exact parent id match,
            // unlike the substring match used to pick the menus.
            this.workbenchMenu.forEach((Map<String, Object> workbenchInfo) -> {
                String thirdId = (String) workbenchInfo.get("id");
                String thirdParentId1 = (String) workbenchInfo.get(PARENTID);
                String thirdText = (String) workbenchInfo.get(TEXT);

                if (secMenuId.equals(thirdParentId1)) {
                    TreeNode workbencThiMenu = new TreeNode(thirdParentId1, thirdId, thirdText);
                    workbencSecMenu.addChild(workbencThiMenu);
                }
            });
        }
    }

    /**
     * Rebuilds a three-level page or script branch for one app: first-level node firMenuId, one
     * node per function packet that owns picked items, and the picked items below it; SECNUM is
     * the second-level suffix.
     */
    private void chooseNode(List<Map<String,Object>> tirMenu, String bizAppId, TreeNode appNode, String firMenuName, String firMenuId, String SECNUM) {

        TreeNode firMetaMenu;
        List<String> tirParentIds = new ArrayList<>();
        String sourceId;
        String tirParentId;
        String unitId;
        for (int i = 0; i < tirMenu.size(); i++) {
            Map<String, Object> tirMap = tirMenu.get(i);
            sourceId = (String) tirMap.get("id");
            tirParentId = (String) tirMap.get(PARENTID);

            // Keeps each distinct parent id once, in first-seen order, for entries whose own id
            // contains bizAppId as text.
            if (!tirParentIds.contains(tirParentId) && sourceId.contains(bizAppId)) {

                tirParentIds.add(tirParentId);

            }
        }
        boolean sourceFlag = true;
        firMetaMenu = new TreeNode();
        // The app metadata is used without a null check, so it must be loadable for bizAppId.
        AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        List<AppFunctionPacketElement> functionPacketElements = appMeta.getAppFunctionPackets();
        for (String sectId : tirParentIds) {
            // Cuts the id at the marker, so "U1#secpage" gives "U1"; a parent id lacking SECNUM
            // makes indexOf return -1 and substring throw StringIndexOutOfBoundsException.
            unitId = sectId.substring(0, sectId.indexOf(SECNUM));
            for (AppFunctionPacketElement functionElement : functionPacketElements) {
                String funcType = functionElement.getType();
                // Packets of type "1" never match, so items under them are dropped from the
                // rebuilt tree.
                if ("1".equals(funcType)) {
                    continue;
                }
                String functionId = functionElement.getId();
                if (unitId.equals(functionId)) {
                    // The first-level node is created only once a packet matches, so an app with
                    // no matching packet gets no branch at all.
                    if (sourceFlag) {
                        firMetaMenu = new TreeNode(bizAppId, firMenuId, firMenuName);
                        appNode.addChild(firMetaMenu);
                        sourceFlag = false;
                    }
                    String bizUnitName = functionElement.getName().getLocaleValue();
                    TreeNode secMetaMenu = new TreeNode(firMenuId, sectId, bizUnitName);
                    firMetaMenu.addChild(secMetaMenu);
                    tirMenu.forEach((Map<String, Object> thiMenuInfo) -> {
                        String tirId = (String) thiMenuInfo.get("id");
                        String tirParentId1 = (String) thiMenuInfo.get(PARENTID);
                        String tirText = (String) thiMenuInfo.get(TEXT);
                        // Third-level ids start with the app id, as in "A1#F9_page", so the first
                        // segment must equal bizAppId; this stops items of another app that share
                        // a parent id.
                        String sourceAppId = tirId.split("#")[0];
                        if (sectId.equals(tirParentId1) && sourceAppId.equals(bizAppId)) {
                            TreeNode thiMetaMenu = new TreeNode(tirParentId1, tirId, tirText);
                            secMetaMenu.addChild(thiMetaMenu);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the localized name of the industry record, or an empty string when the id is blank
     * or no record is found.
     */
    public static String getIndustryName(Object industryId) {
        String industryName = "";
        if (StringUtils.isNotBlank(industryId)) {
            DynamicObject industryObject = BusinessDataServiceHelper.loadSingleFromCache(industryId, BOS_DEVP_INDUSTRY, "name");
            if (StringUtils.isNotBlank(industryObject)) {
                industryName = industryObject.getLocaleString("name").getLocaleValue();
            }
        }
        return industryName;
    }


    /**
     * Builds the full first-level nodes for one app by walking the configured first-level
     * definitions and switching on each definition's "number"; an exception while loading the app
     * ends the method with an empty list and an entry in detailErrorMsg, an unknown app id with an
     * empty list.
     */
    public List<TreeNode> getOneAppTreeNodes(String bizAppId){
        List<TreeNode> treeNodeList = new ArrayList<>();
        AppMetadata appMeta;
        try {
            appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
        } catch (Exception e) {
            String msg = String.format(ResManager.loadKDString("应用id为%s加载异常。", "MetaDataDeployHandler_9", "sys-ricc-platform"), bizAppId);
            this.detailErrorMsg.append(msg);
            this.logger.error(msg, e);
            return treeNodeList;
        }
        // No app has this id (a cloud or first-level node was expanded): no children.
        if (appMeta == null) {
            return treeNodeList;
        }
        // A dev type of "2" makes the workbench query below filter by the master app id instead of
        // bizAppId.
        String appType = appMeta.getDevType();
        String masterAppId = appMeta.getMasterId();
        String appName = appMeta.getName().getLocaleValue();
        String inheritPath = appMeta.getInheritPath();
        JSONArray firNodesArr = AppPackageUtil.getFirNodes();
        String industryName = MetaDataDeployHandler.getIndustryName(appMeta.getIndustryId());
        for (Object firNodeObj : firNodesArr) {
            JSONObject firNode = (JSONObject) firNodeObj;
            String firNodeName = firNode.getString("name");
            // First-level ids take the form "<definition id>#<appId>", which getSelectedAppList
            // later parses back.
            String firNodeId = firNode.getString("id") + "#" + bizAppId;
            String firNumber = firNode.getString("number");
            if (MetaDataDeployHandler.CLOUD_NUM.equals(firNumber)) {
                String bizCloudId = appMeta.getBizCloudID();
                DynamicObject cloudObject = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "baseapp,name");
                // A missing cloud record aborts the whole build with RiccBizException rather than
                // skipping the branch.
                if (Objects.isNull(cloudObject)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("%1$s所在的业务云%2$s不存在。", "MetaDataDeployHandler_10", "sys-ricc-platform"), appName, bizCloudId));
                }
                String cloudBaseAppId = cloudObject.getString("baseapp_id");
                QFilter qFilter = new QFilter("id", "=", cloudBaseAppId);
                QFilter[] filters = {qFilter};
                Boolean cloudBaseAppExist = QueryServiceHelper.exists("bos_devportal_bizapp", filters);
                // The cloud branch is shown only for the cloud's base app, and only when that app
                // exists in bos_devportal_bizapp; every other app of the cloud gets no cloud node.
                if (Boolean.TRUE.equals(cloudBaseAppExist) && bizAppId.equals(cloudBaseAppId)) {
                    String cloudName = cloudObject.getLocaleString("name").getLocaleValue();
                    TreeNode cloudFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(cloudFirMenu);
                    String cloudNodeId = bizCloudId + "#cld";
                    TreeNode cloudSecMenu = new TreeNode(firNodeId, cloudNodeId, cloudName);
                    cloudFirMenu.addChild(cloudSecMenu);
                }
            }
            // The app info branch is always added; a non-blank industry name is appended in
            // full-width parentheses, for example "Sales（Retail）".
            if (MetaDataDeployHandler.APP_NUM.equals(firNumber)) {
                TreeNode appFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(appFirMenu);
                String bizAppNodeId = bizAppId + "#app";
                String appNodeText = appName;
                if (StringUtils.isNotBlank(industryName)) {
                    appNodeText = appName + "（" + industryName + "）";
                }
                TreeNode appSecMenu = new TreeNode(firNodeId, bizAppNodeId, appNodeText);
                appFirMenu.addChild(appSecMenu);
            }
            if (MetaDataDeployHandler.BILLTYPE_NUM.equals(firNumber)) {
                // Bill types are read for every app id returned by DevportalUtil.getAllAppIds for
                // the inherit path, not just bizAppId.
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<Map<String, Object>> billTypeList = Collections.emptyList();
                try {
                    billTypeList = BillTypeServiceHelper.getBillTypesByAppId(appIdList);
                } catch (Exception exception) {
                    this.logger.error("BillTypeServiceHelper.getBillTypesByAppId出错", exception);
                    // A line separator follows the message only when earlier text was already
                    // present.
                    if (StringUtils.isNotBlank(this.detailErrorMsg)) {
                        this.detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口BillTypeServiceHelper.getBillTypesByAppId出错。",
                                "MetaDataDeployHandler_11", "sys-ricc-platform"));
                        this.detailErrorMsg.append(System.lineSeparator());
                    } else {
                        this.detailErrorMsg.append(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口BillTypeServiceHelper.getBillTypesByAppId出错。",
                                "MetaDataDeployHandler_11", "sys-ricc-platform"));
                    }
                    String exceptionMsg = String.format(ResManager.loadKDString("单据类型获取失败，失败原因：获取单据类型接口BillTypeServiceHelper.getBillTypesByAppId出错。错误详情：%s。",
                            "MetaDataDeployHandler_12", "sys-ricc-platform"), exception.getMessage());
                    this.detailErrorLogInfo.append(exceptionMsg);
                    this.detailErrorLogInfo.append(System.lineSeparator());
                }

                // An empty or failed lookup leaves the list empty, so no bill type branch is
                // added.
                if (billTypeList != null && !billTypeList.isEmpty()) {
                    TreeNode billFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(billFirMenu);
                    for (Map<String, Object> billType : billTypeList) {
                        // The "#bt" suffix is what getSelectedAppList later sorts into
                        // billTypeMenu.
                        String billTypeNodeId = billType.get("id") + "#bt";
                        String billTypeNodeText = billType.get("name").toString();
                        TreeNode billSecMenu = new TreeNode(firNodeId, billTypeNodeId, billTypeNodeText);
                        billFirMenu.addChild(billSecMenu);
                    }
                }
            }
            if (MetaDataDeployHandler.CODERULE_NUM.equals(firNumber)) {
                List<String> appIdList = DevportalUtil.getAllAppIds(inheritPath, bizAppId);
                List<CodeRuleInfo> codeRules = Collections.emptyList();
                try {
                    codeRules = CodeRuleServiceHelper.getAllCodeRuleByAppId(appIdList);
                } catch (Exception exception) {
                    this.logger.error("CodeRuleServiceHelper.getAllCodeRuleByAppId出错", exception);
                    // When earlier text exists a different resource key is used, so the user sees
                    // a message separate from the bill type one.
                    if (StringUtils.isNotBlank(this.detailErrorMsg)) {
                        this.detailErrorMsg.append(ResManager.loadKDString("；编码规则获取失败，失败原因：获取编码规则信息接口CodeRuleServiceHelper.getAllCodeRuleByAppId出错。%s",
                                "MetaDataDeployHandler_13", "sys-ricc-platform", System.lineSeparator()));
                    } else {
                        this.detailErrorMsg.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口CodeRuleServiceHelper.getAllCodeRuleByAppId出错。",
                                "MetaDataDeployHandler_14", "sys-ricc-platform"));
                    }
                    this.detailErrorLogInfo.append(ResManager.loadKDString("编码规则获取失败，失败原因：获取编码规则信息接口CodeRuleServiceHelper.getAllCodeRuleByAppId出错。错误详情：%1$s。%2$s",
                            "MetaDataDeployHandler_15", "sys-ricc-platform", exception.getMessage(), System.lineSeparator()));
                }

                if (codeRules != null && !codeRules.isEmpty()) {
                    TreeNode codeFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(codeFirMenu);
                    for (CodeRuleInfo codeRule : codeRules) {
                        // The "#cr" suffix is what getSelectedAppList later sorts into
                        // codeRuleMenu.
                        String codeRuleNodeId = codeRule.getId() + "#cr";
                        TreeNode codesecMenu = new TreeNode(firNodeId, codeRuleNodeId, codeRule.getName());
                        codeFirMenu.addChild(codesecMenu);
                    }
                }
            }
            if (MetaDataDeployHandler.PAGE_NUM.equals(firNumber)) {
                QFilter appFilter = new QFilter(MetaDataDeployHandler.BIZAPP, "=", bizAppId);
                QFilter[] pageFilters = {appFilter};
                boolean pageExist = QueryServiceHelper.exists(MetaDataDeployHandler.BOS_DEVPORTAL_UNITRELFORM, pageFilters);
                // Without any unit-to-form relation for the app, no page branch is built and the
                // loop moves to the next definition.
                if (!pageExist) {
                    continue;
                }
                TreeNode pageFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(pageFirMenu);
                List<String> formIds = new ArrayList<>();
                List<String> formAndUnitIds = new ArrayList<>();
                String selectProperties = "bizunit,form";
                Map<Object, DynamicObject> unitreForms = BusinessDataServiceHelper.loadFromCache(MetaDataDeployHandler.BOS_DEVPORTAL_UNITRELFORM, selectProperties, pageFilters);
                unitreForms.forEach((unitreKey, unitreVal) -> {
                    String formId = unitreVal.getString("form");
                    String bizUnitId1 = unitreVal.getString("bizunit");
                    formIds.add(formId);
                    // Pairs are joined with '≌' and split again below, so a form or unit id
                    // holding this character would shift the fields.
                    String formAndUnitId = formId + "≌" + bizUnitId1;
                    formAndUnitIds.add(formAndUnitId);
                });
                QFilter[] metaFilters = {new QFilter("id", "in", formIds)};
                String fromSelectColumns = "id,name,number";
                Map<Object, DynamicObject> fromMetaResult = BusinessDataServiceHelper.loadFromCache("bos_formmeta", fromSelectColumns, metaFilters);
                List<String> formInfos = new ArrayList<>();
                // Joins each loaded form record with its relations; a form tied to two units
                // yields two entries "unitId≌formId≌name≌number".
                fromMetaResult.forEach((metaKey, metaValue) -> {
                    formAndUnitIds.forEach((String form) -> {
                        String formAndUnitInfo[] = form.split("≌");
                        if (formAndUnitInfo.length == 2) {
                            String formId = formAndUnitInfo[0];
                            if (formId.equals(metaKey)) {
                                String unitId = formAndUnitInfo[1];
                                String formName = metaValue.getLocaleString("name").getLocaleValue();
                                String formNum = metaValue.getString("number");
                                // A null name concatenates to the text "null", which is why the
                                // check below compares against that string.
                                String formInfo1 = unitId + "≌" + formId + "≌" + formName + "≌" + formNum;
                                formInfos.add(formInfo1);
                            }
                        }
                    });
                });
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    String text = (String) functionElement.getName().getDefaultItem();
                    boolean unitFlag = true;
                    TreeNode pageSecMenu = new TreeNode();
                    for (String formInfo : formInfos) {
                        String bizUnitId = formInfo.split("≌")[0];
                        String bizFormId = formInfo.split("≌")[1];
                        String bizFormName = formInfo.split("≌")[2];
                        String bizFormNum = formInfo.split("≌")[3];
                        // Falls back to reading the form metadata through MetadataDao when the
                        // cached record has no name.
                        if (bizFormName == null || "null".equals(bizFormName)) {
                            AbstractMetadata abstractMetadata = MetadataDao.readMeta(bizFormId, MetaCategory.Form);
                            if (abstractMetadata instanceof FormMetadata) {
                                FormMetadata metadata = (FormMetadata) abstractMetadata;
                                bizFormName = metadata.getName().getLocaleValue();
                            }
                        }
                        // Only forms whose unit equals this function packet's id go under it; the
                        // second-level node is created on the first such form.
                        if (bizUnitId.equals(nodeId)) {
                            if (unitFlag) {
                                pageSecMenu = new TreeNode(firNodeId, nodeId + SECPAGE, text);
                                pageFirMenu.addChild(pageSecMenu);
                                unitFlag = false;
                            }
                            String pageNodeParentId = nodeId + SECPAGE;
                            String pageNodeId = bizFormId + PAGE;
                            // Third-level id "<appId>#<formId>_page" and text "<name>-<number>",
                            // the forms chooseNode and getSelectedAppList expect.
                            TreeNode pageThiMenu = new TreeNode(pageNodeParentId, bizAppId + "#" + pageNodeId, bizFormName + "-" + bizFormNum);
                            pageSecMenu.addChild(pageThiMenu);
                        }
                    }
                }
            }
            if (MetaDataDeployHandler.SCRIPT_NUM.equals(firNumber)) {
                QFilter appFilter = new QFilter("bizappid", "=", bizAppId);
                QFilter[] scriptFiltersExist = {appFilter};
                boolean scriptExist = QueryServiceHelper.exists("ide_pluginscript", scriptFiltersExist);
                if (!scriptExist) {
                    // The script branch is skipped when no ide_pluginscript row exists for the
                    // app; otherwise its first-level node is added even if no script matches a
                    // packet.
                    continue;
                }
                String scriptFields = "id, txt_scriptnumber, txt_scriptname,bizunitid";
                String scriptOrderBy = "txt_scriptnumber";
                // Ordered by script number, so scripts appear in that order under each packet.
                Map<Object, DynamicObject> scriptInfos = BusinessDataServiceHelper.loadFromCache("ide_pluginscript", scriptFields, scriptFiltersExist, scriptOrderBy);
                TreeNode scriptFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                treeNodeList.add(scriptFirMenu);
                List<AppFunctionPacketElement> functionElements = appMeta.getAppFunctionPackets();
                for (AppFunctionPacketElement functionElement : functionElements) {
                    String nodeId = functionElement.getId();
                    String text = (String) functionElement.getName().getDefaultItem();
                    if (!scriptInfos.isEmpty()) {
                        boolean scriptFlag = true;
                        TreeNode scriptSecMenu = new TreeNode();
                        for (Map.Entry<Object, DynamicObject> entry : scriptInfos.entrySet()) {
                            DynamicObject scriptInfo = entry.getValue();
                            String bizScriptUnitId = scriptInfo.getString("bizunitid");
                            String bizScriptId = scriptInfo.getString("id");
                            String bizScriptName = scriptInfo.getString("txt_scriptname");
                            String bizScriptNum = scriptInfo.getString("txt_scriptnumber");
                            // Scripts group by function packet the same way pages do, under a
                            // second-level id "<functionId>#secscript".
                            if (bizScriptUnitId.equals(nodeId)) {
                                if (scriptFlag) {
                                    scriptSecMenu = new TreeNode(firNodeId, nodeId + SECSCRIPT, text);
                                    scriptFirMenu.addChild(scriptSecMenu);
                                    scriptFlag = false;
                                }
                                String scriptNodeParentId = nodeId + SECSCRIPT;
                                String scriptNodeId = bizScriptId + SCRIPT;
                                // Third-level id "<appId>#<scriptId>_script", matching the SCRIPT
                                // suffix that getSelectedAppList sorts into scriptMenu.
                                TreeNode scriptThiMenu = new TreeNode(scriptNodeParentId, bizAppId + "#" + scriptNodeId, bizScriptName + "-" + bizScriptNum);
                                scriptSecMenu.addChild(scriptThiMenu);
                            }
                        }
                    }
                }
            }
            if (MetaDataDeployHandler.WORKBENCH_NUM.equals(firNumber)) {
                QFilter qApp = null;
                if ("2".equals(appType)) {
                    qApp = new QFilter(MetaDataDeployHandler.BIZAPP, "=", masterAppId);
                } else {
                    qApp = new QFilter(MetaDataDeployHandler.BIZAPP, "=", bizAppId);
                }
                QFilter[] filters = {qApp};
                String selectFields = "id,number,name,schemetype";
                // Sorted by schemetype, so all type "1" rows come before any type "3" row; this
                // lets one workBenchSecMenu variable hold the current group without mixing
                // schemes.
                DynamicObjectCollection protalSchemaObjects = QueryServiceHelper.query("portal_scheme", selectFields, filters, "schemetype");
                if (protalSchemaObjects != null && !protalSchemaObjects.isEmpty()) {
                    TreeNode workBenchFirMenu = new TreeNode(bizAppId, firNodeId, firNodeName);
                    treeNodeList.add(workBenchFirMenu);
                    boolean sysWorkBench = true;
                    boolean personalWorkBench = true;
                    TreeNode workBenchSecMenu = new TreeNode();
                    for (DynamicObject protalSchemaObject : protalSchemaObjects) {
                        String pageSchemeKey = protalSchemaObject.getString("id");
                        String pageSchemeName = protalSchemaObject.getString("name");
                        String pageSchemeType = protalSchemaObject.getString("schemetype");
                        // Type "1" goes under "workbench#sysmenu#<appId>", type "3" under
                        // "workbench#permenu#<appId>"; other types are skipped.
                        if ("1".equals(pageSchemeType)) {
                            if (sysWorkBench) {
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#sysmenu#" + bizAppId, ResManager.loadKDString("默认方案", "MetaDataDeployHandler_7", "sys-ricc-platform"));
                                workBenchFirMenu.addChild(workBenchSecMenu);
                                sysWorkBench = false;
                            }
                            // The "#bench" suffix is what getSelectedAppList later sorts into
                            // workbenchMenu.
                            TreeNode workBenchThirMenu = new TreeNode("workbench#sysmenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);
                        } else if ("3".equals(pageSchemeType)) {
                            if (personalWorkBench) {
                                workBenchSecMenu = new TreeNode(firNodeId, "workbench#permenu#" + bizAppId, ResManager.loadKDString("个性方案", "MetaDataDeployHandler_8", "sys-ricc-platform"));
                                workBenchFirMenu.addChild(workBenchSecMenu);
                                personalWorkBench = false;
                            }
                            TreeNode workBenchThirMenu = new TreeNode("workbench#permenu#" + bizAppId, pageSchemeKey + "#bench", pageSchemeName);
                            workBenchSecMenu.addChild(workBenchThirMenu);
                        }
                    }
                }
            }
        }
        return treeNodeList;
    }
    /**
     * Builds a root label in brackets; "Sales", "sd" and "Retail" give "【Sales-sd(Retail)】"
     * followed by the localized suffix, and a blank industry drops the parenthesized part.
     */
    public static String getFirstNodeText(String appName, String appNumber, String industryName){
        StringBuilder firNodeText = new StringBuilder("【");
        firNodeText.append(appName);
        firNodeText.append('-');
        firNodeText.append(appNumber);
        if (StringUtils.isNotBlank(industryName)) {
            firNodeText.append('(');
            firNodeText.append(industryName);
            firNodeText.append(')');
        }
        firNodeText.append('】');
        firNodeText.append(ResManager.loadKDString("元数据", "MetaDataDeployHandler_16","sys-ricc-platform"));
        return firNodeText.toString();
    }
}
