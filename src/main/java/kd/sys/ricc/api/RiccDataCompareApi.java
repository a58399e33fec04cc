/*
 * Exposes an OpenAPI POST endpoint that a comparison platform calls to read data from this target
 * data centre. getTargetData sets the request language, then dispatches on bizType to metadata
 * comparison, batch data comparison or a plugin-driven preview, turning any exception into a 500
 * failure. The batch path builds filters from the request, checks that the form exists and that
 * the user may query it, and loads matching records. getNecessaryData and getKeyFieldsValueToMap
 * then group those records under composite key strings that match the source side's keys.
 */
package kd.sys.ricc.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.metadata.compare.MetaDataCompareHelper;
import kd.sys.ricc.business.metadata.compare.RuntimeMetaInfo;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;

/**
 * openapi 对外提供中台的数据，供数据中心的比较平台调用
 */

@ApiController(value = "ricc", desc = "riccWeb")
@ApiMapping(value = "openApi/dataCompare")
public class RiccDataCompareApi {

    private static final Log logger = LogFactory.getLog(RiccDataCompareApi.class);

    /**
     * Marker value of the idtype parameter meaning the unique key value is a numeric primary key;
     * bizDataCompare treats every other idtype as a match on the named field.
     */
    private static final String ID_TYPE_LONG = "0";
    private static final String ID_TYPE_STRING = "1";

    /**
     * 获取目标数据中心的数据
     */
    @ApiPostMapping(value = "/getTargetData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> getTargetData(@ApiRequestBody("需要的参数") Map<String, Object> params)
    {
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // The optional lang parameter switches the request context's language before any message
        // is loaded, so ResManager texts in the response follow the caller's locale.
        if (params.get("lang") != null)
        {
            String locale = (String)params.get("lang");
            RequestContext.getOrCreate().setLang(Lang.from(locale));
        }
        // Exceptions thrown below, including failed casts of malformed parameters, are caught and
        // reported as a 500 failure carrying the exception message.
        try {
            String type = (String) params.get("bizType");
            // The "biz" type is still recognised but is always answered with a failure saying the
            // interface is withdrawn, so bizDataCompare is not reached from here.
            if("biz".equals(type))
            {
                return CustomApiResult.fail("500", ResManager.loadKDString("该接口已下架。", "RiccDataCompareApi_8","sys-ricc-platform", new Object[0]));
            }
            else if("meta".equals(type))
            {
                return metaDataCompare(params);
            }
            else if ("batchdatacompare".equals(type)) {
                return batchDataCompareGetData(params);
            }
            else if ("preview".equals(type)) {
                return bizDataPreView(params);
            }
            else {
                String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为%s数据对比实现方法。", "RiccDataCompareApi_0", "sys-ricc-platform", new Object[0]), type);
                logger.info("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:" + errorMsg);
                return CustomApiResult.fail("500", errorMsg);
            }
        }
        catch (Exception e)
        {
            logger.error("kd.sys.ricc.api.RiccDataCompareApi.getTargetData:", e);
            return CustomApiResult.fail("500", e.getMessage());
        }
    }

    private CustomApiResult<Object> bizDataPreView(Map<String, Object> params) {
        // preViewPlugin is a class name; it must resolve through TypesContainer to a type
        // implementing ISubDataPacket, otherwise a ParamError failure is returned before any
        // instance is created.
        String preViewPlugin = (String) params.get("preViewPlugin");
        //扩展插件
        Class<?> pluginType = TypesContainer.getOrRegister(preViewPlugin);
        if (pluginType == null || !ISubDataPacket.class.isAssignableFrom(pluginType))
        {
            String errorMsg = String.format(ResManager.loadKDString("预览插件%s未实现ISubDataPacket接口。", "RiccDataCompareApi_9", "sys-ricc-platform", new Object[0]), preViewPlugin);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.bizDataPreView:" + errorMsg);
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(preViewPlugin);
        // The whole request map is handed to the plugin, and the map it returns is serialized to a
        // JSON string with millisecond timestamps.
        Map<String, Object> data = service.provideData(params);
        String result = JSON.toJSONStringWithDateFormat(data, "yyyy-MM-dd HH:mm:ss.SSS", new SerializerFeature[0]);
        return CustomApiResult.success(result);
    }

    private CustomApiResult<Object> bizDataCompare(Map<String, Object> params) {
        String idType = (String) params.get("idtype");
        String paramName = params.get("uniquekeytype").toString();
        String paramValue = (String) params.get("uniquekeyvalue");

        // The parameter name must be non-empty and at most 25 characters, and the value non-empty
        // and at most 1000 characters; either violation yields a ParamError result.
        if (StringUtils.isEmpty(paramName) || paramName.length() > 25)
        {
            logger.error("参数异常，参数名" + paramName + "为空或长度超过限制。");
            String errorMsg = ResManager.loadKDString("参数异常，参数名为空或长度超过限制。", "RiccDataCompareApi_6", "sys-ricc-platform", new Object[0]);
            return CustomApiResult.fail("ParamError", errorMsg);
        }
        if (StringUtils.isEmpty(paramValue) || paramValue.length() > 1000)
        {
            logger.error("参数异常，参数值" + paramValue + "为空或者长度超过限制错误。");
            String errorMsg = ResManager.loadKDString("参数异常，参数值，为空或者长度超过限制错误。", "RiccDataCompareApi_7", "sys-ricc-platform", new Object[0]);
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        QFilter qFilter;
        // With idtype "0" the value is parsed as a Long and matched against id, so a value such as
        // "abc" throws NumberFormatException; any other idtype compares the named field with the
        // raw string.
        if (ID_TYPE_LONG.equals(idType)) {
            qFilter = new QFilter("id", "=", Long.valueOf(paramValue));
        } else {
            qFilter = new QFilter(paramName, "=", paramValue);
        }
        String entityNumber = params.get("billNumber").toString();
        // At most one record is loaded; if none matches, the result stays null and the call still
        // reports success.
        DynamicObject targetData = BusinessDataServiceHelper.loadSingle(entityNumber, qFilter.toArray());
        String result = null;
        if (targetData != null)
        {
            DynamicObjectType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            result = DynamicObjectSerializeUtil.serialize(new Object[]{targetData}, dtType);
        }
        else
        {
            logger.info(String.format("目标数据中心中的实体类型:%1$s中找不到%2$s为%3$s的数据，请检查后重新填写", entityNumber, paramName, paramValue));
        }
        return CustomApiResult.success(result);
    }

    /**
     * 元数据对比
     */
    private CustomApiResult<Object> metaDataCompare(Map<String, Object> params)
    {
        // A missing number or iscompareext is not an error: the caller gets a successful, empty
        // list.
        if(params.get("number") == null || params.get("iscompareext") == null)
        {
            return CustomApiResult.success(new ArrayList<>());
        }
        // number is expected as a list of metadata numbers and iscompareext as a Boolean; other
        // shapes fail the cast and surface as the 500 failure in getTargetData.
        List<String> numbers = (List<String>)params.get("number");
        boolean isCompareExt = (boolean)params.get("iscompareext");
        //根据元数据编码获取相应表单的运行时元数据信息
        List<RuntimeMetaInfo> runtimeMetaInfos = MetaDataCompareHelper.getRuntimeMetaInfoByNumbers(numbers, isCompareExt);
        return CustomApiResult.success(runtimeMetaInfos);
    }

    /**
     * 获取目标数据中心需要比对的数据
     */
    private CustomApiResult<Object> batchDataCompareGetData(Map<String, Object> params)
    {
        String keyValueMapStr = (String) params.get("keyValueMap");
        List<QFilter> tarFilter = new ArrayList<>(10);

        if(!StringUtils.isBlank(keyValueMapStr))
        {
            // keyValueMap arrives as a JSON string mapping field names to values; only entries
            // whose value is a JSON array become an "in" filter, so {"number":["A","B"],"x":"y"}
            // yields only number in (A, B).
            Map<String, Object> keyValueMap = JSON.parseObject(keyValueMapStr,Map.class);
            for(Map.Entry<String,Object> entry : keyValueMap.entrySet())
            {
                Object value = entry.getValue();
                if(value instanceof JSONArray)
                {
                    JSONArray valueSet=(JSONArray)value;
                    tarFilter.add(new QFilter(entry.getKey(), "in", valueSet));
                }
            }
        }
        // An absent or blank keyValueMap, or one with no array values, leaves no filter and is
        // rejected as a ParamError.
        if(tarFilter.isEmpty())
        {
            logger.error("参数异常，过滤条件为空。");
            String errorMsg = ResManager.loadKDString("参数异常，过滤条件为空。", "RiccDataCompareApi_3", "sys-ricc-platform", new Object[0]);
            return CustomApiResult.fail("ParamError", errorMsg);
        }

        //目标数据匹配键，根据值
        String entityNumber = (String) params.get("entitynumber");
        // compareDataKeys lists the composite keys the source side wants compared, and
        // keyFieldsSet gives, in order, the field names that make up each key.
        JSONArray compareDataKeys = (JSONArray)params.get("compareDataKeys");
        JSONArray keyFieldsSet = (JSONArray)params.get("keyFieldsSet");

        //检查表单是否存在
        DynamicObject runtimeMetaInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", new QFilter[]{new QFilter("number", "=", entityNumber)});
        if (runtimeMetaInfo == null)
        {
            String errorMsg = String.format(ResManager.loadKDString("找不到编码为%s的元数据。", "RiccDataCompareApi_2", "sys-ricc-platform", new Object[0]), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" + errorMsg);
            return CustomApiResult.fail("FormNotFound", errorMsg);
        }
        //查权限
        boolean hasQueryPer = PermissionUtil.checkPagePermission(entityNumber, "47150e89000000ac");
        if (!hasQueryPer)
        {
            String errorMsg = String.format(ResManager.loadKDString("执行对比失败，目标数据中心用户没有当前配置项的查询权限，无法执行对比。", "RiccDataCompareApi_5", "sys-ricc-platform", new Object[0]), entityNumber);
            logger.info("kd.sys.ricc.api.RiccDataCompareApi.batchDataCompare" + errorMsg);
            return CustomApiResult.fail("NoQueryPerm", errorMsg);
        }
        //获取目标数据
        String result = null;
        // Records matching all filters are loaded; when none match, the result stays null and
        // success is still returned.
        Map<Object, DynamicObject> targetDataMap = BusinessDataServiceHelper.loadFromCache(entityNumber, tarFilter.toArray(new QFilter[0]));
        if (!targetDataMap.isEmpty())
        {
            //组织目标数据
            Collection<DynamicObject> tarValues = targetDataMap.values();
            MainEntityType dtType = EntityMetadataCache.getDataEntityType(entityNumber);
            Map<String,List<Map<String,Object>>> fieldKeyValueMap = getNecessaryData(keyFieldsSet,tarValues,dtType,compareDataKeys);


            result = JSON.toJSONStringWithDateFormat(fieldKeyValueMap, "yyyy-MM-dd HH:mm:ss.SSS",
                    new SerializerFeature[0]);
        }
        return CustomApiResult.success(result);
    }

    /**
     * 数据处理
     */
    private Map<String,List<Map<String,Object>>> getNecessaryData(JSONArray keyFieldsSet, Collection<DynamicObject> targetData,MainEntityType entityType,JSONArray compareDataKeys)
    {
        // For each loaded record a key is built by joining the values of the keyFieldsSet fields
        // with "$$$"; only records whose key appears in compareDataKeys are kept, grouped under
        // that key.
        Map<String,List<Map<String,Object>>> keyFieldsValueToMap = new HashMap<>(4);
        for(DynamicObject tarDataDyo:targetData)
        {
            //源数据和标数据键值要一致
            StringBuilder tarKey = new StringBuilder();
            for (Object key : keyFieldsSet) {
                String keyStr=(String)key;

                // A key field contributes according to its property type: base data gives its
                // referenced record's number, or "null" when it is empty; multilingual text gives
                // its zh_CN value; any other field gives its string value.
                IDataEntityProperty property = (IDataEntityProperty) entityType.getProperties().get(keyStr);
                if(property instanceof BasedataProp)
                {
                    DynamicObject basedata = tarDataDyo.getDynamicObject(keyStr);
                    tarKey.append(basedata == null ? null : basedata.get("number")).append("$$$");
                }
                else if(property instanceof MuliLangTextProp)
                {
                    tarKey.append(((Map<String,Object>)tarDataDyo.get(keyStr)).get("zh_CN")).append("$$$");
                }
                else
                {
                    tarKey.append(tarDataDyo.getString(keyStr)).append("$$$");
                }
            }
            // The trailing "$$$" is removed, so keys [number, name] with values A01 and Foo give
            // "A01$$$Foo"; keyFieldsSet must have at least one entry, because on an empty key the
            // delete range would start below zero.
            tarKey.delete(tarKey.length() - 3, tarKey.length());

            //目标数据转map
            Map<String,Object> requiresPropMap = DataCompareHelper.getCompareRequiresPropMap(entityType.getProperties());
            // The match is on the exact string, so the source side must build its keys with the
            // same separator and the same field order.
            if(compareDataKeys.contains(tarKey.toString()))
            {
                Map<String, Object> result = DynamicObjectUtil.object2Map(tarDataDyo,requiresPropMap);
                getKeyFieldsValueToMap(tarKey.toString(),result,keyFieldsValueToMap);
            }
        }
        return keyFieldsValueToMap;
    }

    /**
     * 获取键值对
     */
    private void getKeyFieldsValueToMap(String key, Map<String,Object> results,Map<String,List<Map<String,Object>>> fieldKeyValueMap)
    {
        // Records that share one composite key collect in the same list, so every duplicate on the
        // key fields is returned rather than overwritten.
        List<Map<String,Object>> dyoList = fieldKeyValueMap.get(key);
        if(dyoList!=null)
        {
            dyoList.add(results);
        }
        else
        {
            List<Map<String,Object>> compareDataList = new ArrayList<>(2);
            compareDataList.add(results);
            fieldKeyValueMap.put(key, compareDataList);
        }
    }
}
