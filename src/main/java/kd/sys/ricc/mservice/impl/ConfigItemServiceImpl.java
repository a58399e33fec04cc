/*
 * Creates, updates and deletes configuration tree nodes ("ricc_configtree") and configuration
 * items ("ricc_configitems") from lists of parameter maps, and answers with JSON objects carrying
 * a "success" flag and an optional "msg". The save methods load the records whose ids are passed
 * and fill each one from its map, using defaults for absent keys. They then split the records into
 * new and edited lists and save each list in its own "save" operation, collecting every failure
 * message in one StringBuilder. Item saving runs setBaseDataInfo, setTransferInfo and setEntryInfo
 * in that order, and each can add reasons to a buffer kept for that item alone. The delete methods
 * run the "delete" operation and build a map of failures keyed by primary key from its result.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.ImplOrderUtil;
import kd.sys.ricc.common.util.StringUtils;

public class ConfigItemServiceImpl {
    private static final Log logger = LogFactory.getLog(ConfigItemServiceImpl.class);
    /**
     * Field keys shared by the item record and the incoming parameter maps, so one name reads the
     * request value and writes the record field.
     */
    private static final String PAGE_TYPE = "pagetype";
    private static final String PLUGIN = "plugin";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";
    private static final String IMPORT_TYPE = "importtype";
    private static final String SUPPORT_ADD_TO_PACKET = "supportaddtopacket";
    private static final String CUSTOM_PAGE = "custompage";
    private static final String CAN_EXPORT_ALL = "canexportall";
    private static final String SUCCESS = "success";

    /**
     * Result shape {"success": true}, with no message.
     */
    public static JSONObject success() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", Boolean.TRUE);
        return jsonObject;
    }

    /**
     * Same shape as success(), plus the given text under "msg".
     */
    public static JSONObject success(String info) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", Boolean.TRUE);
        jsonObject.put("msg", info);
        return jsonObject;
    }

    /**
     * Failure result: "success" false and the joined error text under "msg"; the delete methods
     * add more keys to it later.
     */
    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success", Boolean.FALSE);
        jsonObject.put("msg", msg);
        return jsonObject;
    }


    /**
     * Upserts tree nodes. A map whose id matches an existing node edits that node, and any other
     * map creates one. Parent, order, level, number, name, preset and enable are set for each map
     * before any saving starts, so a bad map does not stop the others from being built. An empty
     * or null list fails at once without touching storage.
     */
    public Object saveConfigTree(List<Map<String, Object>> paramMapList) {
        StringBuilder errorInfo = new StringBuilder();
        if (paramMapList == null || paramMapList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入配置项左树所需的参数。", "ConfigItemServiceImpl_0", "sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务保存配置项左树数据{}", paramMapList);
        // Only maps that carry an "id" key take part in the lookup. Maps without one fall through
        // to creation below.
        Object[] ids = paramMapList.stream().filter(p->p.get("id") != null).map(p->p.get("id")).toArray();
        // The result is keyed by primary key, so the loop below looks nodes up by the boxed long
        // id.
        Map<Object, DynamicObject> existMap = BusinessDataServiceHelper.loadFromCache(ids, EntityMetadataCache.getDataEntityType("ricc_configtree"));
        List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
        List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
        //1. 构建数据对象
        for (Map<String,Object> paramMap : paramMapList) {
            // The cast needs the id value to be a Long. A missing id becomes 0, which misses
            // existMap, so the node is created with id 0 set explicitly.
            long id = (long)paramMap.getOrDefault("id",0L);
            boolean isNew = false;
            //从系统获取数据对象
            DynamicObject configTree = existMap.get(id);
            if (configTree == null) {
                isNew = true;
                configTree = BusinessDataServiceHelper.newDynamicObject("ricc_configtree");
                // A new node keeps the caller's id as its key, so callers can refer to it by that
                // id later.
                configTree.set("id",id);
                configTree.set("creator", UserServiceHelper.getCurrentUserId());
                configTree.set("status", "C");
                newList.add(configTree);
            }
            else {
                editList.add(configTree);
            }
            //上级分组  获取分组数据对象
            long parentId = (long)paramMap.getOrDefault("parent.id",0L);
            String parentNumber= (String) paramMap.getOrDefault("parent.number","");
            // A positive parentId is looked up by id, and otherwise the number is used. Any lookup
            // that fails or throws gives null, which makes the node top-level (newParentId 0).
            DynamicObject newParent = getBaseData("ricc_configtree",parentId,parentNumber);
            // The old parent is read before "parent" is overwritten, so a change of parent can be
            // detected for reordering.
            DynamicObject oldParent = configTree.getDynamicObject("parent");
            long oldParentId = oldParent == null ? 0L :oldParent.getLong("id");
            long newParentId = newParent == null ? 0L : newParent.getLong("id");
            configTree.set("parent_id", newParentId);
            configTree.set("parent", newParent);
            if (newParentId == 0 && parentId > 0) {
                //未找到上级分组但传入了上级id, 保留传入的上级id
                configTree.set("parent_id", parentId);
            }
            // An explicit order number always wins. Otherwise only a new node, or one whose parent
            // changed, gets a generated order. An edited node with the same parent keeps its
            // current order.
            String orderField = (String)paramMap.getOrDefault("orderfield","");
            if (StringUtils.isNotEmpty(orderField)) {
                configTree.set("orderfield",orderField);
            }
            else if (isNew || oldParentId != newParentId) {
                //新增或层级发生变化重新设置排序号
                int level = newParent == null ? 0 : newParent.getInt("level");
                String newOder = ImplOrderUtil.getTreeNewOrder("ricc_configtree","orderfield", level, newParentId, newList);
                configTree.set("orderfield",newOder);
            }
            // Level is derived from the dotted order on every pass. For example, "001.002.003"
            // splits into three parts, so level 3. A blank order leaves the stored level
            // untouched.
            String order = configTree.getString("orderfield");
            if (StringUtils.isNotBlank(order)) {
                int length = order.split("\\.").length;
                configTree.set("level",length);
            }
            //编码名称
            String number = (String)paramMap.getOrDefault("number","");
            String name = (String)paramMap.getOrDefault("name","");
            // A name that parses as a JSON object, such as per-language texts, is stored as an
            // object. Any parse failure stores the raw string instead. Because nameObject is typed
            // JSONObject, the call resolves to the Object overload of setValue, which skips null.
            try {
                JSONObject nameObject = JSONObject.parseObject(name);
                setValue(configTree,"number", number);
                setValue(configTree,"name", nameObject);
            } catch (Exception e) {
                setValue(configTree,"number", number);
                setValue(configTree,"name", name);
            }

            //是否预置
            boolean isPreset = (boolean)paramMap.getOrDefault("ispreset", configTree.getBoolean("ispreset"));
            configTree.set("ispreset", isPreset);
            // 启用
            String enable = (String) paramMap.getOrDefault("enable", "1");
            if (!"1".equals(enable) && !"0".equals(enable)) {
                enable = "1";
            }
            configTree.set("enable", enable);
        }
        //保存
        if (!newList.isEmpty()) {
            saveData("ricc_configtree", newList, errorInfo);
        }
        if (!editList.isEmpty()) {
            saveData("ricc_configtree", editList, errorInfo);
        }
        if (errorInfo.length() > 0) {
            return fail(errorInfo.toString());
        }
        return success();
    }
    /**
     * Deletes all ids in one operation. "successPkIds" is always returned, and on failure
     * "failPkIdsInfo" maps each failed key to its error code and message.
     */
    public Object delConfigTrees(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();
        if (idList == null || idList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请填写需要删除的配置项左树所需的参数。", "ConfigItemServiceImpl_13", "sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务删除配置项左树数据{}", idList);
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "ricc_configtree", idList.toArray(), OperateOption.create());
        boolean isSuccess = operationResult.isSuccess();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // 删除失败信息
        JSONObject returnInfo;
        // The failure text in errorInfo is only filled while the failure map is being built, so
        // fail() must be called after buildDelFailInfoMap.
        if (!isSuccess) {
            Map<Object, Object> failPkIdMap = buildDelFailInfoMap(operationResult, idList, errorInfo);
            // 返回删除失败的信息
            returnInfo = fail(errorInfo.toString());
            returnInfo.put("failPkIdsInfo", failPkIdMap);
        }
        else {
            returnInfo = success();
        }
        returnInfo.put("successPkIds", successPkIds);
        return returnInfo;
    }

    /**
     * Builds a map from primary key to {"errorCode", "errorMsg"} and appends each detailed
     * message, one per line, to errorInfo.
     */
    private static Map<Object, Object> buildDelFailInfoMap(OperationResult operationResult, List<Long> idList, StringBuilder errorInfo) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        // 失败主键->错误码、错误详情
        Map<Object, Object> failPkIdMap = new HashMap<>(idList.size());
        // 从操作结果的属性值查询错误信息
        if (!operationResult.isSuccess() && allErrorOrValidateInfo.isEmpty()) {
            for (Long id : idList) {
                Map<String, String> msgMap = new HashMap<>(2);
                msgMap.put("errorCode", "notExistRecords");
                msgMap.put("errorMsg", operationResult.getMessage());
                failPkIdMap.put(id, msgMap);
            }
        }
        // 从多条错误信息中获取错误信息
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            // Each entry is cast to OperateErrorInfo to read its error code and primary key.
            OperateErrorInfo operateErrorInfo = (OperateErrorInfo)iOperateInfo;
            String errorCode = operateErrorInfo.getErrorCode();
            Object pkValue = operateErrorInfo.getPkValue();
            String message = operateErrorInfo.getMessage();
            errorInfo.append(message).append('\n');
            // 主键id的操作失败信息
            Map<String, String> msgMap = new HashMap<>(2);
            msgMap.put("errorCode", errorCode);
            msgMap.put("errorMsg", message);
            // Entries for the same key overwrite each other, so only the last message per key
            // stays in the map. errorInfo still keeps every message.
            failPkIdMap.put(pkValue, msgMap);
        }
        return failPkIdMap;
    }

    /**
     * Upserts configuration items. Each map is validated and built on its own, and an item with
     * any reason collected in msgInfo is left out of both save lists. Reasons for skipped items
     * and save errors are joined into one fail result. Items without reasons are still saved.
     */
    public Object saveConfigItem(List<Map<String, Object>> paramMapList) {
        logger.info("配置项新增修改操作开始，操作用户："+UserServiceHelper.getCurrentUserId());
        StringBuilder errorInfo = new StringBuilder();
        if (paramMapList == null || paramMapList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入配置项所需的参数。", "ConfigItemServiceImpl_1", "sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务保存配置项数据{}", paramMapList);
        Object[] ids = paramMapList.stream().filter(p->p.get("id") != null).map(p->p.get("id")).toArray();
        // Unlike the tree save, this loads through BusinessDataServiceHelper.load and turns the
        // array into a map keyed by primary key. If nothing is found, the map stays empty.
        DynamicObject[] objs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType("ricc_configitems"));
        Map<Object, DynamicObject> existMap = new HashMap<>();
        if (objs != null && objs.length > 0) {
            existMap = Arrays.stream(objs).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        }

        //1. 构建数据对象
        List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
        List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
        for (Map<String,Object> paramMap : paramMapList) {
            // Reasons for this item only. Its length decides whether the item is skipped.
            StringBuilder msgInfo = new StringBuilder();
            // Same id rule as the tree save: the value must be a Long, and a missing id creates an
            // item with id 0.
            long id = (long)paramMap.getOrDefault("id",0L);
            boolean isNew = false;
            //根据配置项id获取已有配置项对象
            DynamicObject configItem = existMap.get(id);
            if (configItem == null) {
                configItem = BusinessDataServiceHelper.newDynamicObject("ricc_configitems");
                // 创建人
                configItem.set("creator", UserServiceHelper.getCurrentUserId());
                configItem.set("status", "C");
                configItem.set("id", id);
                isNew = true;
            }
            // The order matters. setBaseDataInfo sees the lists before this item joins either one,
            // so order generation only counts items already accepted. If it returns early, the
            // later base fields stay unset, but the transfer and entry steps still run on the
            // item.
            setBaseDataInfo(configItem, isNew, paramMap, msgInfo, newList, editList);
            setTransferInfo(configItem, paramMap, msgInfo);
            setEntryInfo(configItem, paramMap);
            // Builds a readable label for the error message. A JSON name gives its value under the
            // current locale key, such as "zh_CN". Any failure, including a null result, falls
            // back to the raw name string.
            if(msgInfo.length() > 0){
                //记录错误信息
                String number = (String)paramMap.getOrDefault("number","");
                String name = (String)paramMap.getOrDefault("name","");
                try {
                    JSONObject nameObject = JSONObject.parseObject(name);
                    name = nameObject.getString(RequestContext.getOrCreate().getLang().getLocale().toString());
                }catch (Exception e){
                    logger.error(e);
                    name = (String)paramMap.getOrDefault("name","");
                }
                errorInfo.append(StringUtils.addPeriodIfMissing(String.format(ResManager.
                        loadKDString("配置项（%1$s：%2$s）保存失败，具体原因如下：%3$s",
                                "ConfigItemServiceImpl_15", "sys-ricc-platform"),
                        number, name, msgInfo))).append('\n');
                // The skipped item goes into neither list, so it is not saved, while the rest of
                // the batch carries on.
                continue;
            }

            if (isNew) {
                newList.add(configItem);
            }else {
                editList.add(configItem);
            }
        }
        //保存
        if (!newList.isEmpty()) {
            saveData("ricc_configitems", newList, errorInfo);
        }
        if (!editList.isEmpty()) {
            saveData("ricc_configitems", editList, errorInfo);
        }
        if (errorInfo.length() > 0) {
            return fail(errorInfo.toString());
        }
        return success();
    }
    /**
     * Same flow as delConfigTrees, but for configuration items.
     */
    public Object delConfigItems(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();
        if (idList == null || idList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入删除配置项所需的参数。", "ConfigItemServiceImpl_14", "sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务删除配置项数据{}", idList);
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "ricc_configitems", idList.toArray(), OperateOption.create());
        boolean isSuccess = operationResult.isSuccess();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        // 删除失败信息
        JSONObject returnInfo;
        if (!isSuccess) {
            // 失败主键->错误码、错误详情
            Map<Object, Object> failPkIdMap = buildDelFailInfoMap(operationResult, idList, errorInfo);
            // 返回删除失败的信息
            returnInfo = fail(errorInfo.toString());
            returnInfo.put("failPkIdsInfo", failPkIdMap);
        }
        else {
            returnInfo = success();
        }
        returnInfo.put("successPkIds", successPkIds);
        return returnInfo;
    }



    /**
     * 保存对象
     */
    private void saveData(String entityNumber,List<DynamicObject> saveList,StringBuilder errorInfo) {
        OperateOption option = OperateOption.create();
        // The variable is passed as the string "true" on every save this class runs.
        option.setVariableValue("ishasright", String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", entityNumber, saveList.toArray(new DynamicObject[0]), option);
        boolean success = operationResult.isSuccess();
        if (!success) {
            // Each error or validation message is appended on its own line. When the operation
            // failed without any detailed entry, the overall message is used so the failure is
            // never silent.
            operationResult.getAllErrorOrValidateInfo().forEach(p->errorInfo.append(p.getMessage()).append('\n'));
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                errorInfo.append(operationResult.getMessage()).append('\n');
            }
        }
    }
    /**
     * 设置配置项基本信息
     *
     * @param configItem 配置项
     * @param paramMap 请求参数
     */
    private void setBaseDataInfo(DynamicObject configItem, boolean isNew, Map<String, Object> paramMap, StringBuilder errorInfo, List<DynamicObject> newList, List<DynamicObject> editList) {
        // 基本信息
        // 项目编码、名称
        String number = (String)paramMap.getOrDefault("number","");
        String name = (String)paramMap.getOrDefault("name","");
        try {
            JSONObject nameObject = JSONObject.parseObject(name);
            setValue(configItem,"number", number);
            setValue(configItem,"name", nameObject);
        } catch (Exception e) {
            setValue(configItem,"number", number);
            setValue(configItem,"name", name);
        }
        // 所属分组
        long groupId = (long)paramMap.getOrDefault("group.id",0L);
        String groupNumber= (String) paramMap.getOrDefault("group.number","");
        DynamicObject group = null;
        // The current group is read before it can change, so the reorder check below can compare
        // old and new ids.
        DynamicObject configGroup = configItem.getDynamicObject("group");
        if (groupId > 0 || StringUtils.isNotEmpty(groupNumber)) {
            group = getBaseData("ricc_configtree", groupId, groupNumber);
            // A group that is not found is a hard error. This differs from the tree parent, where
            // a missing parent only makes the node top-level.
            if (group == null) {
                errorInfo.append(String.format(ResManager.loadKDString("参数错误，输入的配置项（分组id：%1$s） 分组（编码：%2$s）在当前环境未找到，请确认分组是否已正常新增。%n", "ConfigItemServiceImpl_2", "sys-ricc-platform"), groupId, groupNumber));
                return;
            }
            configItem.set("group_id", group.getPkValue());
            configItem.set("group", group);
        }
        // 排序号
        String orderField = (String)paramMap.getOrDefault("orderfield","");
        if (StringUtils.isNotEmpty(orderField)) {
            configItem.set("orderfield", orderField);
        } else {
            long oldGroupId = configGroup == null ? 0L : configGroup.getLong("id");
            long newGroupId = group == null ? oldGroupId : group.getLong("id");
            // With no group passed, the current group is kept, so only a new item or a changed
            // group gets a new order number.
            if (isNew || oldGroupId != newGroupId) {
                // The group may be null here, for example for a new item with no group. The lists
                // only hold items accepted earlier in this batch.
                String newOder = ImplOrderUtil.getNewOder("ricc_configitems", "orderfield", "orderfield", "ricc_configtree", group, newList, editList);
                configItem.set("orderfield",newOder);
            }
        }
        // 配置表单
        String pageId = (String)paramMap.getOrDefault("page.id","");
        // A missing "page.number" falls back to the item's current page number. An existing item
        // therefore looks its page up again on every save, and fails if that page is gone.
        String pageNumber= (String) paramMap.getOrDefault("page.number", configItem.getString("page.number"));
        DynamicObject page = configItem.getDynamicObject("page");
        // When neither id nor number is present, the current page is kept. This value feeds
        // rightpage and the pageType check below.
        if (StringUtils.isNotEmpty(pageId) || StringUtils.isNotEmpty(pageNumber)) {
            page = getPage(pageId, pageNumber);
            if (page == null) {
                errorInfo.append(String.format(ResManager.loadKDString("参数错误，输入的配置表单（id：%1$s）配置表单（编码：%2$s）在当前环境未找到，请确认配置表单数据是否正常。%n", "ConfigItemServiceImpl_3", "sys-ricc-platform"), pageId, pageNumber));
                return;
            }
            configItem.set("page", page);
        }
        // 是否权限管控
        boolean controlled = (Boolean)paramMap.getOrDefault("controlled", Boolean.FALSE);
        configItem.set("controlled", controlled);
        if (controlled) {
            // 权限控制表单
            String rightPageId = (String) paramMap.getOrDefault("rightpage.id", "");
            String rightPageNumber = (String) paramMap.getOrDefault("rightpage.number", "");
            // When the right-page lookup returns null, the configuration page is used instead, so
            // rightpage never stays unset after this step.
            DynamicObject rightPage = getPage(rightPageId, rightPageNumber);
            if (rightPage == null) {
                configItem.set("rightpage", page);
            }
            else {
                configItem.set("rightpage", rightPage);
            }
        }
        else {
            configItem.set("rightpage", page);
        }
        // 配置项类型
        String configType = (String)paramMap.getOrDefault("configtype","");
        // The String overload of setValue writes even "", so leaving out "configtype", "explain"
        // or "helptext" clears the stored value rather than keeping it.
        setValue(configItem,"configtype", configType);
        // 是否预置
        boolean isPreset = (boolean)paramMap.getOrDefault("ispreset", configItem.getBoolean("ispreset"));
        configItem.set("ispreset", isPreset);
        // 配置说明
        String explain = (String)paramMap.getOrDefault("explain","");
        setValue(configItem,"explain", explain);
        //页面类型
        String pageType = (String)paramMap.getOrDefault(PAGE_TYPE,"");
        String customPage = (String)paramMap.getOrDefault(CUSTOM_PAGE,"");
        // A page type is only optional when a page exists, because setPageType then derives the
        // type from the page's list configuration. The error text reuses the page-not-found
        // message.
        if (StringUtils.isEmpty(pageType) && page == null) {
            errorInfo.append(String.format(ResManager.loadKDString("参数错误，输入的配置表单（id：%1$s）配置表单（编码：%2$s）在当前环境未找到，请确认配置表单数据是否正常。%n", "ConfigItemServiceImpl_3", "sys-ricc-platform"), pageId, pageNumber));
            return;
        }
        setPageType(configItem, pageType, customPage);
        //页面入参
        String pageEnterParam = (String)paramMap.getOrDefault("pageenterparam","");
        // An invalid entry parameter adds its own reason and stops here, so helptext and enable
        // are not written.
        if (!checkPageEnterParam(pageEnterParam, errorInfo)) {
            return;
        }
        setValue(configItem,"pageenterparam", pageEnterParam);
        //帮助信息
        String helpText = (String)paramMap.getOrDefault("helptext","");
        setValue(configItem,"helptext", helpText);
        // 启用
        String enable = (String) paramMap.getOrDefault("enable", "1");
        if (!"1".equals(enable) && !"0".equals(enable)) {
            enable = "1";
        }
        configItem.set("enable", enable);
    }

    /**
     * 设置配置项传输方案信息
     *
     * @param configItem 配置项
     * @param paramMap 请求参数
     */
    private void setTransferInfo(DynamicObject configItem, Map<String, Object> paramMap, StringBuilder errorInfo) {
        // 支持加入升级数据包
        boolean supportAddToPacket = (Boolean)paramMap.getOrDefault(SUPPORT_ADD_TO_PACKET,configItem.getBoolean(SUPPORT_ADD_TO_PACKET));
        configItem.set(SUPPORT_ADD_TO_PACKET, supportAddToPacket);
        if (supportAddToPacket) {
            // 传输方案--传输类型
            String importType =(String) paramMap.getOrDefault(IMPORT_TYPE, configItem.getString(IMPORT_TYPE));
            setValue(configItem, IMPORT_TYPE, importType);
            // 匹配字段：用逗号间隔的字符串
            String keyFields = (String)paramMap.getOrDefault("keyfields","");
            setValue(configItem,"keyfields", keyFields);
            // 排序字段
            String sortField = (String)paramMap.getOrDefault("sortfield","");
            setValue(configItem,"sortfield", sortField);
            // 排序方式
            String sortWay = (String)paramMap.getOrDefault("sortway","");
            setValue(configItem,"sortway", sortWay);
            if("excel".equals(importType)){
                // 传输方案--数据类型
                String dataImportType = (String) paramMap.getOrDefault("dataimporttype","");
                setValue(configItem,"dataimporttype", dataImportType);
                // 导入模板id
                long importTemplateId = Long.parseLong(paramMap.getOrDefault("importtemplate.id", 0L).toString());
                String importTemplateNumber= (String) paramMap.getOrDefault("importtemplate.number", "");
                DynamicObject importTemplate = getBaseData("bos_importtemplate",importTemplateId,importTemplateNumber);
                // A template that is not found leaves "importtemplateid" unchanged and adds no
                // error.
                if (importTemplate != null) {
                    configItem.set("importtemplateid", importTemplate.getPkValue());
                }
                // 是否覆盖分录行
                boolean isOverrideEntry = (boolean)paramMap.getOrDefault(IS_OVERRIDE_ENTRY,
                        configItem.getBoolean(IS_OVERRIDE_ENTRY));
                configItem.set(IS_OVERRIDE_ENTRY, isOverrideEntry);
            }else if("custom".equals(importType)){
                // 自定义插件类
                String plugin = (String) paramMap.getOrDefault(PLUGIN,"");
                setValue(configItem,PLUGIN, plugin);
            }else if("microService".equals(importType)){
                // An empty or missing map leaves "plugin" untouched. A map that passes the check
                // is stored in "plugin" as a JSON string. A failed check adds reasons, which makes
                // the caller skip the item.
                Map<String, Object> microParam = (Map<String, Object>) paramMap.getOrDefault("microParam", Collections.emptyMap());
                if(!microParam.isEmpty()){
                    boolean check = checkMicroParam(microParam, errorInfo);
                    if(check){
                        configItem.set(PLUGIN, JSON.toJSONString(microParam));
                    }
                }
            } else if (!"json".equals(importType)) {
                errorInfo.append(String.format(ResManager.loadKDString("传输方式错误请确认。%n", "ConfigItemServiceImpl_4", "sys-ricc-platform")));
                return;
            }
        }
        // 自定义页面参数
        String custParamPage = (String)paramMap.getOrDefault("custparampage","");
        // Written whether or not packet support is on, and cleared when absent.
        setValue(configItem,"custparampage", custParamPage);
        // 是否支持导出全部
        boolean canExportAll = (boolean)paramMap.getOrDefault(CAN_EXPORT_ALL,
                configItem.getBoolean(CAN_EXPORT_ALL));
        configItem.set(CAN_EXPORT_ALL, canExportAll);
        // Filters are only written when export-all is on. Turning it off leaves any stored filters
        // in place.
        if (canExportAll) {
            // 导出过滤条件
            String exportFiltersDesc = (String) paramMap.getOrDefault("exportfiltersdesc", "");
            String exportFilters = (String) paramMap.getOrDefault("exportfilters", "");
            setValue(configItem, "exportfiltersdesc", exportFiltersDesc);
            setValue(configItem, "exportfilters", exportFilters);
        }
        // 是否支持预览差异
        configItem.set("supportpreview", paramMap.getOrDefault("supportpreview", configItem.getBoolean("supportpreview")));
        configItem.set("supportcompare", paramMap.getOrDefault("supportcompare", configItem.getBoolean("supportcompare")));
        configItem.set("comparetype", paramMap.getOrDefault("comparetype", configItem.getString("comparetype")));

    }

    /**
     * 设置配置项配置界面分录信息
     * 配置项依赖前置配置项信息
     * 配置项依赖方案分录
     * @param configItem 配置项
     * @param paramMap 请求参数
     */
    private void setEntryInfo(DynamicObject configItem, Map<String, Object> paramMap) {
        // Both entry collections are cleared and rebuilt from the map. Saving without
        // "relyitementry" or "ricc_schemeentry" removes every existing row of that entry.
        List<Map<String, String>> relyItemEntry = (List<Map<String, String>>) paramMap.getOrDefault("relyitementry", Collections.emptyList());
        DynamicObjectCollection relyEntryObj = configItem.getDynamicObjectCollection("relyitementry");
        relyEntryObj.clear();
        if (!relyItemEntry.isEmpty()) {
            for (Map<String,String> relyItem : relyItemEntry) {
                String relyItemId = relyItem.getOrDefault("relyitem.id", "");
                String relyRelationField = relyItem.getOrDefault("relyrelationfield", "");
                DynamicObject dynamicObject = new DynamicObject(relyEntryObj.getDynamicObjectType());
                // Ids arrive as strings and are set to the reference fields as given, without a
                // lookup.
                dynamicObject.set("relyitem_id",relyItemId);
                dynamicObject.set("relyrelationfield",relyRelationField);
                relyEntryObj.add(dynamicObject);
            }
        }

        List<Map<String, String>> schemeEntry = (List<Map<String, String>>) paramMap.getOrDefault("ricc_schemeentry", Collections.emptyList());
        DynamicObjectCollection schemeEntryObj = configItem.getDynamicObjectCollection("ricc_schemeentry");
        schemeEntryObj.clear();
        if (!schemeEntry.isEmpty()) {
            for (Map<String,String> scheme : schemeEntry) {
                String iscType = scheme.getOrDefault("isctype", "");
                String schemeId = scheme.getOrDefault("scheme.id", "");
                String entryExplain = scheme.getOrDefault("entryexplain", "");
                DynamicObject dynamicObject = new DynamicObject(schemeEntryObj.getDynamicObjectType());
                dynamicObject.set("isctype",iscType);
                dynamicObject.set("scheme_id",schemeId);
                dynamicObject.set("entryexplain",entryExplain);
                schemeEntryObj.add(dynamicObject);
            }
        }

    }


    /**
     * 设置配置项页面类型
     * @param configItem 配置项
     * @param pageType 页面类型
     *        pageType 为空时根据配置项页面的列表配置获取页面类型
     */
    private void setPageType(DynamicObject configItem, String pageType, String customPage) {
        // The passed values are written first. A non-empty pageType ends the method here, keeping
        // the caller's custom page as well.
        setValue(configItem,PAGE_TYPE, pageType);
        setValue(configItem,CUSTOM_PAGE, customPage);
        if (!StringUtils.isEmpty(pageType)) {
            return;
        }
        // The page is non-null here only because setBaseDataInfo returns early when both the page
        // type and the page are missing.
        DynamicObject page = configItem.getDynamicObject("page");
        // A page with no list configuration is treated as a dynamic form.
        FormConfig listFormConfig = FormMetadataCache.getListFormConfig(page.getString("number"));
        if (listFormConfig == null) {
            setValue(configItem,PAGE_TYPE, "bos_dynamicform");
            return;
        }
        String pageTypeList = listFormConfig.getListFormId();
        // The three standard list ids are stored as they are. Any other list id, for example
        // "my_list", sets pagetype to "custom" and custompage to "my_list", replacing the
        // custompage written above.
        if (pageTypeList.equals("bos_list") || pageTypeList.equals("bos_templatetreelist") || pageTypeList.equals("bos_treelist")) {
            setValue(configItem,PAGE_TYPE, pageTypeList);
        }
        else {
            setValue(configItem,PAGE_TYPE, "custom");
            setValue(configItem,CUSTOM_PAGE, pageTypeList);
        }

    }


    /**
     * 获取商业数据
     *
     * @param entityName 实体标识
     * @param id id
     * @param number 编码
     * @return 商业数据
     */
    private DynamicObject getBaseData(String entityName, long id, String number) {
        // A positive id always wins over the number. Any exception while loading is logged and
        // turned into null, so callers treat lookup errors as not found.
        QFilter groupQf;
        if (id > 0) {
            groupQf = new QFilter("id","=",id);
        }
        else {
            groupQf = new QFilter("number","=",number);
        }
        DynamicObject baseData = null;
        try {
            baseData = BusinessDataServiceHelper.loadSingle(entityName, groupQf.toArray());
        }catch (Exception e){
            logger.error(e);
        }
        return baseData;
    }

    /**
     * 获取配置项页面
     *
     * @param pageId id
     * @param pageNumber 编码
     * @return 表单元数据
     */
    private DynamicObject getPage(String pageId, String pageNumber) {
        QFilter pageQf;
        // A non-empty id wins over the number. Records come from "bos_formmeta", and load errors
        // are logged and become null, as in getBaseData.
        if (!StringUtils.isEmpty(pageId)) {
            pageQf = new QFilter("id","=",pageId);
        }
        else {
            pageQf = new QFilter("number","=",pageNumber);
        }
        DynamicObject page = null;
        try {
            page = BusinessDataServiceHelper.loadSingle("bos_formmeta", pageQf.toArray());
        }catch (Exception e){
            logger.error(e);
        }
        return page;
    }

    /**
     * 设置业务值
     * @param dynamicObject 动态对象
     * @param key 字段
     * @param value 值
     */
    private void setValue(DynamicObject dynamicObject, String key, String value) {
        // Calls with a String argument bind to this overload, so an empty string is written and
        // overwrites the field.
        dynamicObject.set(key, value);
    }

    /**
     * 设置业务值
     * @param dynamicObject 动态对象
     * @param key 字段
     * @param value 值
     */
    private void setValue(DynamicObject dynamicObject, String key, Object value) {
        // Only calls whose argument type is not String, such as the JSONObject names, reach this
        // overload, where null leaves the field unchanged.
        if (value == null) {
            // 对于 null 值不进行字段赋值
            return;
        }
        dynamicObject.set(key, value);
    }
    /**
     * 校验页面入口参数
     */
    public boolean checkPageEnterParam(String pagEnterParamStr, StringBuilder errorInfo) {
        // An empty input counts as valid, so the entry parameter can be cleared.
        if (StringUtils.isEmpty(pagEnterParamStr)) {
            return true;
        }
        Map<String, Map<String, Object>> map;
        try {
            // The input must be a JSON object whose "params" member maps action names to objects.
            // A JSON syntax error is reported with the parser's message, and the check returns
            // false.
            map = (Map<String, Map<String, Object>>) (Map) JSON.parseObject(pagEnterParamStr).getJSONObject("params");
        } catch (JSONException e) {
            logger.error(e);
            String errorTips =String.format(ResManager.loadKDString("解析页面入口参数失败，请确认页面入口参数格式是否正常，具体原因：%1$s。\n",
                    "ConfigItemServiceImpl_8",
                    "sys-ricc-platform"),e.getMessage());
            errorInfo.append(errorTips);
            return false;
        }
        // A missing or empty "params" object counts as valid.
        if(map == null || map.isEmpty()){
            //map为空，则直接返回
            return true;
        }
        //设置标题
        Map<String, Object> captionMap = map.get("setCaption");
        // setCaption is only checked when present and non-empty. For example,
        // {"params":{"setCaption":{"caption":""}}} fails here.
        if(captionMap != null && !captionMap.isEmpty()){
            String caption = (String)captionMap.get("caption");
            if(StringUtils.isEmpty(caption)){
                String errorTips = ResManager.loadKDString("setCaption的值未填写，请填写setCaption参数值\n",
                        "ConfigItemServiceImpl_9",
                        "sys-ricc-platform");
                errorInfo.append(errorTips);
                return false;
            }
        }
        //设置应用编码
        Map<String, Object> appIdMap = map.get("setAppId");
        // Same rule for setAppId: when present and non-empty, it needs a non-empty "appId".
        if(appIdMap != null && !appIdMap.isEmpty()){
            String appId = (String)appIdMap.get("appId");
            if(StringUtils.isEmpty(appId)){
                String errorTips = ResManager.loadKDString("setAppId的值未填写，请填写setAppId参数值\n",
                        "ConfigItemServiceImpl_10",
                        "sys-ricc-platform");
                errorInfo.append(errorTips);
                return false;
            }
        }
        //添加自定义插件,addCustPlugin 参数值非空
        Map<String, Object> customPluginMap = map.get("addCustPlugin");
        if(customPluginMap != null && !customPluginMap.isEmpty()) {
            // Every plugin value must be a non-empty string. The first empty one stops the check
            // and its key is named in the message.
            for (Map.Entry<String, Object> customPluginEntry : customPluginMap.entrySet()) {
                String plugin = (String) customPluginEntry.getValue();
                String key = customPluginEntry.getKey();
                if(StringUtils.isEmpty(plugin)){
                    String errorTips =ResManager.loadKDString("addCustPlugin的%1$s值未填写，请填写addCustPlugin参数值。\n",
                            "ConfigItemServiceImpl_11",
                            "sys-ricc-platform");
                    errorInfo.append(String.format(errorTips, key));
                    return false;
                }
            }
        }
        //添加自定义参数
        Map<String, Object> customParamMap = map.get("setCustomParam");
        // Both the name and the value of each custom parameter must be non-empty. Checks stop at
        // the first failure, so only one reason per call is reported.
        if(customParamMap != null && !customParamMap.isEmpty()) {
            for (Map.Entry<String, Object> customPluginEntry : customParamMap.entrySet()) {
                String value = (String) customPluginEntry.getValue();
                String key = customPluginEntry.getKey();
                if(StringUtils.isEmpty(key) || StringUtils.isEmpty(value)){
                    String errorTips =ResManager.loadKDString("setCustomParam存在参数名称或者参数值未填写，请填写setCustomParam参数名称和参数值\n",
                            "ConfigItemServiceImpl_12",
                            "sys-ricc-platform");
                    errorInfo.append(errorTips);
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * 校验微服务传输方式自定义参数
     */
    public boolean checkMicroParam(Map<String, Object> microParam, StringBuilder errorInfo) {
        // 业务应用编码
        String appId = (String) microParam.getOrDefault("appid", "");
        // The app id and the service name are both required, checked in that order. A missing app
        // id returns before the service name is checked.
        if(StringUtils.isEmpty(appId)){
            errorInfo.append(ResManager.loadKDString("请输入微服务导入导出的业务应用。", "ConfigItemServiceImpl_5", "sys-ricc-platform")).append('\n');
            return false;
        }
        // 服务名
        String serviceName = (String) microParam.getOrDefault("servicename", "");
        if(StringUtils.isEmpty(serviceName)){
            errorInfo.append(ResManager.loadKDString("请输入微服务导入导出的服务名称。", "ConfigItemServiceImpl_6", "sys-ricc-platform")).append('\n');
            return false;
        }
        // A missing "params" list becomes an empty list, which the row check accepts.
        List<Map<String, String>> paramList = (List<Map<String, String>>) microParam.getOrDefault("params", Collections.emptyList());
        return checkMicroEntryParam(paramList,errorInfo);
    }
    /**
     * 校验微服务传输方式分录
     */
    public boolean checkMicroEntryParam(List<Map<String, String>> paramList, StringBuilder errorInfo) {
        // A null or empty list passes.
        if(paramList == null || paramList.isEmpty()){
            return true;
        }
        int i = 1;
        // hasError starts true and turns false on the first row without a value, so the method
        // returns true only when every row has a "val".
        boolean hasError = true;
        // All rows are checked and each empty one is reported with its 1-based row number. For
        // example, rows {val:"a"}, {val:""} and {} give messages for rows 2 and 3 and return
        // false.
        for(Map<String, String> param:paramList){
            String val = param.get("val");
            if(StringUtils.isEmpty(val)){
                errorInfo.append(String.format(ResManager.loadKDString("请填写微服务导入导出自定义参数第%1$s行参数值。\n",
                        "ConfigItemServiceImpl_7",
                        "sys-ricc-platform"),i));
                hasError = false;
            }
            i++;
        }
        return hasError;
    }


}
