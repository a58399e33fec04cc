/*
 * Serves a data-compare request from another environment. It checks the entity number, confirms
 * that the form metadata exists and that the user has page permission, then loads the matching
 * records and returns them as a JSON string. When parseDataList is present, a named export plugin,
 * checked to implement ISubDataPacket and used as a singleton, builds the data. Otherwise filters
 * built from keyValueMap load entities from cache, and each entity is reduced to its compare
 * properties. Failures inside the fetch are logged and returned as a failed result instead of
 * thrown.
 */
package kd.sys.ricc.api.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Each outcome, success or failure, is returned as a CustomApiResult, and a successful payload is
 * a JSON string.
 */
public class CompareGetDataApiServiceImpl implements IRiccObtainDataService {

    private static final Log logger = LogFactory.getLog(CompareGetDataApiServiceImpl.class);

    @Override
    public CustomApiResult<Object> obtainData(Map<String, Object> params) {
        // The language is applied before any message text is loaded below.
        RequestContext.getOrCreate().setLang(Lang.from((String) params.get("lang")));
        String itemEntityNumber = (String) params.get("itemEntityNumber");
        if (StringUtils.isBlank(itemEntityNumber)) {
            String errorMsg = ResManager.loadKDString("数据对比查询目标环境失败，参数错误，请检查。", "CompareGetDataApiServiceImpl_0", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        // The entity number must match a form metadata record, so an unknown number ends with
        // FormNotFound before any permission check or data load.
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", new QFilter[]{new QFilter("number", "=", itemEntityNumber)});
        if (runtimeMetaInfo == null) {
            String errorMsg = String.format(ResManager.loadKDString("数据对比查询目标环境失败，找不到编码为“%s”的元数据。", "CompareGetDataApiServiceImpl_1", "sys-ricc-platform"), itemEntityNumber);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }

        // 判断是否有数据对比查询权限
        boolean hasQueryPer = PermissionUtil.checkPagePermission(itemEntityNumber, "47150e89000000ac");
        if (!hasQueryPer) {
            String errorMsg = String.format(ResManager.loadKDString("数据对比查询目标环境失败，目标数据中心用户没有“%s”的查询权限，无法执行对比。", "CompareGetDataApiServiceImpl_2", "sys-ricc-platform"),
                    itemEntityNumber);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }
        // Stays null when the plugin returns no result map, and that null is then serialized as
        // the payload.
        List<Object> data = null;
        String encodeStr = (String) params.get("parseDataList");
        try {
            // A non-blank parseDataList selects the plugin path; otherwise records are loaded
            // directly by the keyValueMap filters.
            if (StringUtils.isNotBlank(encodeStr)) {
                String parseListStr = StringUtils.encodeStr(encodeStr);
                String exportPlugin = (String) params.get("exportPlugin");
                Object itemId = params.get("itemId");
                // 获取导出插件的单例实例
                checkExportPlugin(exportPlugin);
                ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
                Map<String, Object> getDataParam = new HashMap<>(2);
                getDataParam.put("itemId",itemId);
                getDataParam.put("parseDataList", JSON.parseObject(parseListStr, List.class));
                getDataParam.put("serviceconfig",params.get("serviceconfig"));
                getDataParam.put("entityNumber",itemEntityNumber);
                Map<String, Object> result =service.getTargetEntityData(getDataParam);
                if (result !=null ){
                    // The plugin reports failure through its success flag. A false flag becomes a
                    // RiccBizException carrying errMessage, and a missing flag fails on unboxing
                    // and is reported as ParamError.
                    boolean success = (boolean)result.get("success");
                    if (!success){
                        throw  new RiccBizException((String)result.get("errMessage"));
                    }
                    data = (List<Object>) result.get("data");
                }
            } else {
                List<QFilter> tarFilter = new ArrayList<>(10);
                String keyValueMapStr = (String) params.get("keyValueMap");
                Map<String, Object> keyValueMap = JSON.parseObject(keyValueMapStr, Map.class);
                // Only entries whose value is a JSON array become in-filters, so for
                // {"number":["A","B"],"status":"C"} only number filters the load and status is
                // skipped.
                for (Map.Entry<String, Object> entry : keyValueMap.entrySet()) {
                    Object value = entry.getValue();
                    if (value instanceof JSONArray) {
                        JSONArray valueSet = (JSONArray) value;
                        tarFilter.add(new QFilter(entry.getKey(), "in", valueSet));
                    }
                }
                Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper.loadFromCache(itemEntityNumber, tarFilter.toArray(new QFilter[] {}));
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(itemEntityNumber);
                DataEntityPropertyCollection properties = entityType.getProperties();
                // 获取表单内所有比对控件的属性Map
                Map<String, Object> compareRequiresPropMap = DataCompareHelper.getCompareRequiresPropMap(properties);
                // Each loaded entity becomes a map holding only the compare-control properties, in
                // the order the cache load returned.
                data = targetDataMap.values().stream().map(dyo -> DynamicObjectUtil.object2Map(dyo, compareRequiresPropMap)).collect(Collectors.toList());
            }
        } catch (RiccBizException e) {
            // The export plugin's own failure message goes back to the caller as it is.
            logger.error("数据对比查询目标环境失败", e);
            return CustomApiResult.fail("500", e.getMessage());
        } catch (Exception e) {
            logger.error("数据对比查询目标环境失败", e);
            String errorMsg = ResManager.loadKDString("数据对比查询目标环境失败，参数错误，请检查。", "CompareGetDataApiServiceImpl_0", "sys-ricc-platform");
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        // Dates in the payload are written with a fixed pattern at millisecond precision.
        String result = JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss.SSS");
        return CustomApiResult.success(result);
    }

    /**
     * Loads the class with initialization turned off, so no static initializer runs before the
     * ISubDataPacket check passes.
     */
    private static void checkExportPlugin(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader can be null, and in that case this class's own loader
        // is used.
        if (loader == null) {
            loader = CompareGetDataApiServiceImpl.class.getClassLoader();
        }
        Class<?> type = Class.forName(className, false, loader);
        if (!ISubDataPacket.class.isAssignableFrom(type)) {
            throw new IllegalArgumentException("exportPlugin is not an ISubDataPacket: " + className);
        }
    }


}
