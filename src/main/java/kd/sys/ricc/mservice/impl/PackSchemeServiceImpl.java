/*
 * Handles batch requests to create, update, delete and look up pack schemes (entity
 * ricc_packscheme) and answers with fastjson result objects that carry a success flag and a
 * message. Saving loads the existing schemes, copies the header fields and rebuilds the entry rows
 * from each request map. Problems found for a scheme go into that scheme's own message buffer, and
 * any text there keeps the scheme from being saved. New and edited schemes then go through two
 * separate save operations, whose errors are appended to one shared error text. Deletion hands the
 * ids to the platform delete operation, and lookup resolves numbers to primary keys before a full
 * load.
 */
package kd.sys.ricc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

public class PackSchemeServiceImpl {


    private static final Log logger = LogFactory.getLog(PackSchemeServiceImpl.class);

    /**
     * Key of the boolean outcome flag used by success(), fail() and the lookup result map.
     */
    private static final String SUCCESS = "success";

    /**
     * Builds a result holding only success set to true; callers may add more keys, as
     * deletePackScheme does with successPkIds.
     */
    public static JSONObject success() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.TRUE);
        return jsonObject;
    }

    /**
     * Builds a result with success set to false and the given text under msg, which may be an
     * empty string.
     */
    public static JSONObject fail(String msg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(SUCCESS, Boolean.FALSE);
        jsonObject.put("msg", msg);
        return jsonObject;
    }
    /**
     * Returns success() only when neither the per-scheme checks nor either save operation wrote
     * any text to errorInfo. A scheme that fails its own checks is left out while the others are
     * still saved, so a fail result can come with partly saved data.
     */
    public Object savePackScheme(List<Map<String,Object>> paramMapList) {
        logger.info("批量打包方案新增修改操作开始，操作用户："+ UserServiceHelper.getCurrentUserId());
        StringBuilder errorInfo = new StringBuilder();
        if (paramMapList == null || paramMapList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入录入批量打包方案所需的参数。","PackSchemeServiceImpl_0", "sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务保存批量打包方案数据: {}", paramMapList);
        // Duplicate ids are found by adding the count of distinct non-null ids to the count of
        // rows without an id and comparing the sum with the list size. For three rows with ids 5,
        // 5 and none, 1 + 1 = 2 differs from 3, so the whole batch is rejected. Numbers are only
        // de-duplicated for the query and are not checked.
        Object[] ids = paramMapList.stream().filter(l-> !(l.get("id")==null)).map(p -> p.get("id")).distinct().toArray();
        Object[] numbers = paramMapList.stream().filter(l-> !(l.get("number")==null)).map(p -> p.get("number")).distinct().toArray();
        long countOfNullIds = paramMapList.stream().filter(l -> l.get("id") == null).count();
        if(ids.length + countOfNullIds != paramMapList.size()){
            errorInfo.append(ResManager.loadKDString("参数错误，出现重复的方案id，请检查。","PackSchemeServiceImpl_1","sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        // Loads every scheme whose id or number appears in the request, with the header and entry
        // fields that the setters and the save need.
        QFilter filter = new QFilter("id","in",ids).or(new QFilter("number","in",numbers));
        DynamicObject[] existArr = BusinessDataServiceHelper.load("ricc_packscheme", "id,name,number,enable,ispreset,remarks,"+
                "packschemeentry.item,packschemeentry.itemispreset,packschemeentry.dataselection,packschemeentry.pid,packschemeentry.filterterm_l,packschemeentry.exportfilters,packschemeentry.exportfilters_tag,"+
                "packschemeentry.manualsel,packschemeentry.manualselectdata,packschemeentry.manualselectdata_tag"+
                ",packschemeentry.entryremark", filter.toArray());
        // Matching below uses the number only, so ids just widen what is loaded; a loaded scheme
        // is reused only for a request row with the same number. Collectors.toMap throws
        // IllegalStateException if two loaded schemes share a number.
        Map<String, DynamicObject> existMap = Arrays.stream(existArr).collect(Collectors.toMap(y -> y.getString("number"), Function.identity()));
        List<DynamicObject> newList = new ArrayList<>(paramMapList.size());
        List<DynamicObject> editList = new ArrayList<>(paramMapList.size());
        for (Map<String,Object> paramMap : paramMapList) {
            StringBuilder msgInfo = new StringBuilder();
            String number = (String) paramMap.getOrDefault("number","");
            boolean isNew = false;
            // A row whose number matches no loaded scheme becomes a new scheme with the current
            // user as creator, status C, and the request id or 0L as its id.
            DynamicObject packScheme = existMap.get(number);
            if(packScheme == null){
                packScheme = BusinessDataServiceHelper.newDynamicObject("ricc_packscheme");
                packScheme.set("creator",UserServiceHelper.getCurrentUserId());
                packScheme.set("createtime",new Date());
                packScheme.set("id",paramMap.getOrDefault("id",0L));
                packScheme.set("status","C");
                isNew = true;
            }
            setBaseDataInfo(packScheme, paramMap);
            setEntryInfo(packScheme, paramMap, msgInfo);
            // Any message from the entry checks drops this scheme from both save lists. The error
            // names the scheme by its number and by its name in the current request locale.
            if(msgInfo.length()>0){
                String name = (String) paramMap.getOrDefault("name", "");
                // The name may be a JSON object keyed by locale strings; text that fails to parse
                // is used as it stands.
                try {
                    JSONObject nameObject =JSONObject.parseObject(name);
                    name = nameObject.getString(RequestContext.getOrCreate().getLang().getLocale().toString());
                } catch (Exception e) {
                    logger.error(e);
                    name = (String) paramMap.getOrDefault("name", "");
                }
                errorInfo.append(StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("打包方案编码：%1$s, 打包方案名称：%2$s,打包方案保存失败，具体原因如下：%3$s","PackSchemeServiceImpl_2", "sys-ricc-platform"), number, name, msgInfo))).append('\n');
                continue;
            }
            if(isNew){
                newList.add(packScheme);
            }else{
                editList.add(packScheme);
            }
        }
        // New and edited schemes are saved in separate operations, so a failure in one does not
        // stop the other; both append to the same errorInfo.
        if(!newList.isEmpty()){
            saveData(newList,errorInfo);
        }
        if(!editList.isEmpty()){
            saveData(editList,errorInfo);
        }
        if(errorInfo.length()>0){
            return fail(errorInfo.toString());
        }
        return success();
    }

    /**
     * Copies the header fields from the request. setValue skips empty strings, so on an edit an
     * omitted number, name or remarks keeps the loaded value. enable becomes 1 or 0, and any other
     * value becomes 1. ispreset falls back to the scheme's current value when the request leaves
     * it out.
     */
    private void setBaseDataInfo(DynamicObject packScheme, Map<String, Object> paramMap) {
        String number = (String) paramMap.getOrDefault("number","");
        setValue(packScheme,"number",number);
        String name = (String) paramMap.getOrDefault("name","");
        try {
            // A name that parses as a JSON object is stored whole as a multilingual value; any
            // other text goes into the field as a plain string.
            JSONObject nameObject =JSONObject.parseObject(name);
            setValue(packScheme,"name",nameObject);
        } catch (Exception e) {
            setValue(packScheme,"name",name);
        }
        String enable = (String) paramMap.getOrDefault("enable","1");
        if(!"1".equals(enable)&&!"0".equals(enable)){
            enable="1";
        }
        setValue(packScheme,"enable",enable);
        boolean isPreset = (boolean) paramMap.getOrDefault("ispreset", packScheme.getBoolean("ispreset"));
        packScheme.set("ispreset",isPreset);
        String explain = (String) paramMap.getOrDefault("remarks","");
        setValue(packScheme,"remarks",explain);
    }

    private void setEntryInfo(DynamicObject packScheme, Map<String, Object> paramMap, StringBuilder msgInfo) {
        // Duplicates are checked on each row's "entryid" key. An empty or missing entry list leaves the
        // existing entries untouched, while a non-empty list replaces them all.
        List<Map<String,Object>> schemeEntryParam = (List<Map<String, Object>>) paramMap.getOrDefault("packschemeentry", Collections.emptyList());
        Object[] ids = schemeEntryParam.stream().filter(l-> !(l.get("entryid")==null)).map(p -> p.get("entryid")).distinct().toArray();
        long countOfNullIds = schemeEntryParam.stream().filter(l -> l.get("entryid") == null).count();
        if(ids.length + countOfNullIds != schemeEntryParam.size()){
            msgInfo.append(ResManager.loadKDString("输入参数错误，分录id出现重复，请检查。","PackSchemeServiceImpl_3","sys-ricc-platform"));
            return;
        }
        if (!schemeEntryParam.isEmpty()) {
            // Config items for all rows are loaded in one call before the loop and indexed by
            // primary key for the lookup in each row.
            Object[] itemsIds = schemeEntryParam.stream().filter(l-> !(l.get("itemid")==null)).map(p -> p.get("itemid")).toArray();
            Map<Object, DynamicObject> entryItems = getEntryConfigItems(itemsIds);
            DynamicObjectCollection schemeEntry = packScheme.getDynamicObjectCollection("packschemeentry");
            // Clearing before rebuilding means the request rows fully replace the stored ones. A
            // row that fails its checks is not re-added, and the message it leaves keeps the
            // scheme from being saved at all.
            schemeEntry.clear();
            for (Map<String, Object> oneItemRow : schemeEntryParam) {
                setSchemeEntryValue(msgInfo, entryItems, schemeEntry, oneItemRow);
            }
        }
    }

    /**
     * Builds one entry row from one request row and adds it only when it has no error. Later rows
     * are still processed, so the messages from every row are collected.
     */
    private void setSchemeEntryValue(StringBuilder msgInfo, Map<Object, DynamicObject> entryItems, DynamicObjectCollection schemeEntry, Map<String, Object> oneItemRow) {
        // itemid must be a Long when present. The boxed value is matched against the primary keys
        // of the loaded config items, and a missing itemid becomes 0L, which is looked up like any
        // other id.
        long itemId = (long) oneItemRow.getOrDefault("itemid", 0L);
        DynamicObject configItem = entryItems.get(itemId);
        if(configItem == null){
            msgInfo.append(String.format(ResManager.loadKDString("参数错误，输入的配置项id: %s。在当前环境未找到对应配置项。%n","PackSchemeServiceImpl_4", "sys-ricc-platform"),itemId));
        } else {
            DynamicObject entryRow = new DynamicObject(schemeEntry.getDynamicObjectType());
            // entryid and parententryid default to 0L and are written to the row's id and pid.
            long entryId = (long) oneItemRow.getOrDefault("entryid", 0L);
            entryRow.set("id",entryId);
            long parentEntryId = (long) oneItemRow.getOrDefault("parententryid", 0L);
            entryRow.set("pid",parentEntryId);
            entryRow.set("item_id",itemId);
            String dataSelect = (String) oneItemRow.getOrDefault("dataselection","A");
            entryRow.set("dataselection",dataSelect);
            // Selection mode A, also the default, stores a filter condition. Any other mode stores
            // a manual list of chosen records, checked against the config item's base data entity.
            if(StringUtils.equals(dataSelect,"A")){
                String crConditionJson = (String) oneItemRow.getOrDefault("exportfilters","");
                setFilterDataStore(entryRow, crConditionJson);
            }else{
                Map<Object, Object> selectDatas = (Map<Object, Object>) oneItemRow.getOrDefault("manualselectdata", Collections.emptyMap());
                setManualDataStore(msgInfo, selectDatas, entryRow, configItem);
            }
            String entryMark = (String) oneItemRow.getOrDefault("entryremark","");
            setValue(entryRow,"entryremark",entryMark);
            schemeEntry.add(entryRow);
        }
    }

    /**
     * Parses the condition JSON into a CRCondition, then stores its readable description in
     * filterterm_l and its re-serialised JSON in exportfilters_tag. A blank input, or a condition
     * with no description, gives empty strings. setValue skips those, so both fields keep their
     * new-row defaults.
     */
    private void setFilterDataStore(DynamicObject entryRow, String crConditionJson) {
        CRCondition crCondition = null;
        if(StringUtils.isNotBlank(crConditionJson)){
            crCondition = (CRCondition)SerializationUtils.fromJsonString(crConditionJson,CRCondition.class);
        }
        boolean isEmpty = (crCondition==null || StringUtils.isBlank(crCondition.getExprDesc()));
        String exportDesc = isEmpty?"":crCondition.getExprDesc();
        setValue(entryRow,"filterterm_l",exportDesc);
        String exportFilter = isEmpty?"":SerializationUtils.toJsonString(crCondition);
        setValue(entryRow,"exportfilters_tag",exportFilter);
    }

    /**
     * Keys of the manual selection are record ids of the base data entity named by the config
     * item's page.basedatafield.number, and each key must still exist there.
     */
    private void setManualDataStore(StringBuilder msgInfo, Map<Object, Object> selectDatas, DynamicObject entryRow, DynamicObject configItem) {
        if(selectDatas.isEmpty()){
            msgInfo.append(ResManager.loadKDString("数据选择方式为手工选择时，必须选择数据。","PackSchemeServiceImpl_5","sys-ricc-platform"));
        }else {
            QFilter filter = new QFilter("id","in",selectDatas.keySet());
            String entityName = configItem.getString("page.basedatafield.number");
            // This query returns at most 1000 primary keys. A key counts as present only if an
            // equal object is in the returned list, so its type must match the primary key type.
            List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), null, 1000);
            List<Object> notExist = selectDatas.keySet().stream().filter(o -> !queryPrimaryKeys.contains(o)).collect(Collectors.toList());
            if(notExist.isEmpty()){
                // On success the row shows the key count in the localised selected text, for
                // example 3 for three keys, and the whole map is kept as JSON in
                // manualselectdata_tag.
                setValue(entryRow, "manualsel", String.format(ResManager.loadKDString("已选%s条","PackSchemeServiceImpl_6","sys-ricc-platform"),selectDatas.size()));
                setValue(entryRow, "manualselectdata_tag",JSON.toJSONString(selectDatas));
            } else {
                // Any missing key rejects the row, and the message lists every missing id.
                msgInfo.append(String.format(ResManager.loadKDString("已选数据id为%s的数据已发生变化，请确认。","PackSchemeServiceImpl_7","sys-ricc-platform"),Arrays.toString(notExist.toArray())));
            }
        }
    }

    /**
     * Loads the config items by primary key in one call and indexes them by primary key value; an
     * id with no record is simply absent from the map.
     */
    private Map<Object, DynamicObject> getEntryConfigItems(Object[] itemsIds) {
        DynamicObject[] loadDataArr = BusinessDataServiceHelper.load(itemsIds, EntityMetadataCache.getDataEntityType("ricc_configitems"));
        return Arrays.stream(loadDataArr).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * Skips empty strings, so a value the request left out never overwrites a field with blank
     * text.
     */
    private void setValue(DynamicObject dynamicObject, String key, String value) {
        if(StringUtils.isEmpty(value)){
            return;
        }
        dynamicObject.set(key,value);
    }

    /**
     * Skips null, so an absent value leaves the field as it is.
     */
    private void setValue(DynamicObject dynamicObject, String key, Object value) {
        if(value==null){
            return;
        }
        dynamicObject.set(key,value);
    }

    /**
     * Runs the platform delete operation for all ids at once. successPkIds is added to the result
     * in both outcomes, and on failure failPkIdsInfo maps each failed id to its error code and
     * message.
     */
    public Object deletePackScheme(List<Long> idList) {
        StringBuilder errorInfo = new StringBuilder();
        if (idList == null || idList.isEmpty()) {
            errorInfo.append(ResManager.loadKDString("参数错误，请输入删除打包方案所需的参数。","PackSchemeServiceImpl_8","sys-ricc-platform"));
            return fail(errorInfo.toString());
        }
        logger.info("微服务删除打包方案数据{}", idList);
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "ricc_packscheme", idList.toArray(), OperateOption.create());
        boolean isSuccess = operationResult.isSuccess();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        JSONObject returnInfo;
        if(!isSuccess) {
            Map<Object, Object> failPkIdMap = buildDelFailInfoMap(operationResult, idList, errorInfo);
            returnInfo = fail(errorInfo.toString());
            returnInfo.put("failPkIdsInfo", failPkIdMap);
        } else {
            returnInfo = success();
        }
        returnInfo.put("successPkIds", successPkIds);
        return returnInfo;
    }

    /**
     * If the operation failed without any detailed info, every requested id is reported as
     * notExistRecords with the operation's general message. errorInfo stays empty in that case, so
     * the fail msg is blank.
     */
    private static Map<Object, Object> buildDelFailInfoMap(OperationResult operationResult, List<Long> idList, StringBuilder errorInfo) {
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        Map<Object,Object> failPkIdMap = new HashMap<>(idList.size());
        if(!operationResult.isSuccess() && allErrorOrValidateInfo.isEmpty()){
            for (Long id : idList) {
                Map<String,String> msgMap = new HashMap<>(2);
                msgMap.put("errorCode","notExistRecords");
                msgMap.put("errorMsg",operationResult.getMessage());
                failPkIdMap.put(id,msgMap);
            }
        }
        // Each detailed entry is cast to OperateErrorInfo and its message is appended to
        // errorInfo. Entries are keyed by primary key, so a later entry for the same record
        // replaces an earlier one.
        for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
            OperateErrorInfo operateErrorInfo = (OperateErrorInfo) iOperateInfo;
            String errorCode = operateErrorInfo.getErrorCode();
            Object pkValue= operateErrorInfo.getPkValue();
            String message= operateErrorInfo.getMessage();
            errorInfo.append(message).append('\n');
            Map<String,String> msgMap = new HashMap<>(2);
            msgMap.put("errorCode",errorCode);
            msgMap.put("errorMsg",message);
            failPkIdMap.put(pkValue,msgMap);
        }
        return failPkIdMap;
    }

    private void saveData(List<DynamicObject> saveList, StringBuilder errorInfo) {
        long currentUserId = UserServiceHelper.getCurrentUserId();
        OperateOption option = OperateOption.create();
        // Administrators get the ishasright variable set to true on the save option; for other
        // users the option carries no variables.
        if(PermissionServiceHelper.isAdminUser(currentUserId, AdminType.Administrator)){
            option.setVariableValue("ishasright", String.valueOf(true));
        }
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "ricc_packscheme", saveList.toArray(new DynamicObject[0]), option);
        boolean success = operationResult.isSuccess();
        // Each detailed error or validation message goes on its own line; the operation's general
        // message is used only when there are no details.
        if (!success) {
            operationResult.getAllErrorOrValidateInfo().forEach(p -> {
                errorInfo.append(p.getMessage()).append('\n');
            });
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                errorInfo.append(operationResult.getMessage()).append('\n');
            }
        }
    }

    /**
     * Returns a map with success and msg, plus data holding the loaded schemes when the input is
     * non-empty. A null or empty list gives success false with the parameter message and no data
     * key.
     */
    public Map<String,Object> getSchemesByNumber(List<String> schemeNumberList) {
        Map<String,Object> result = new HashMap<>(2);
        StringBuilder msg = new StringBuilder();
        if (schemeNumberList == null || schemeNumberList.isEmpty()) {
            msg.append(ResManager.loadKDString("参数错误，请输入打包方案编码。","PackSchemeServiceImpl_9","sys-ricc-platform"));
        }
        logger.info("通过编码查询批量打包方案开始{}", schemeNumberList);
        result.put(SUCCESS,msg.length()==0);
        result.put("msg",msg.toString());
        if(msg.length()==0){
            // Numbers are first resolved to primary keys and then loaded in full. A number with no
            // matching scheme is simply missing from data.
            DynamicObject[] data = BusinessDataServiceHelper.load(getSchemeIdsByNumber(schemeNumberList).toArray(),EntityMetadataCache.getDataEntityType("ricc_packscheme"));
            result.put("data",Arrays.stream(data).collect(Collectors.toList()));
        }
        return result;
    }

    private List<Object> getSchemeIdsByNumber(List<String> schemeNumberList) {
        QFilter qFilter = new QFilter("number","in",schemeNumberList);
        return QueryServiceHelper.queryPrimaryKeys("ricc_packscheme", qFilter.toArray(), null, -1);
    }
}
