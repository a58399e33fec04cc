/*
 * Compares rows of one business entity taken from a source and a target environment, and prepares
 * and guards that comparison. generalCompareDataImpl indexes target rows by buildKey, pairs each
 * source row with the first unused target row and passes each pair to compareRow, which flattens
 * both rows into path-to-value maps, skips values sameValue treats as equal and asks a per-call
 * CompareContext whether a difference is ignored and how to label it. getEntryRowFilters and
 * getCompareRequiresPropMap build the filter and property template that feed it, and
 * existCompareTask checks the plan's reports against the scheduler. The methods are static and
 * share no mutable state.
 */
package kd.sys.ricc.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.sys.ricc.business.datapacket.helper.BillTypeHelper;
import kd.sys.ricc.common.enums.CompareDataResultEnum;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.enums.DataSelectWayEnum;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 批量数据对比帮助类
 * <p>
 * Builds the data selection of a compare-plan row, the property template the compared rows are
 * reduced to, the "is a comparison of this plan running" check, and the general compare engine
 * that matches source and target rows on the key fields and lists their field differences.
 */
public class DataCompareHelper {

    private static final Log logger = LogFactory.getLog(DataCompareHelper.class);

    /** 对比报告实体 */
    private static final String COMPARE_RPT = "ricc_datacompare_rpt";

    /** 主键匹配值的分隔符 */
    private static final String KEY_SEPARATOR = "$$$";

    /** 差异类型：值不同 */
    private static final String DIFF_TYPE_MODIFY = "modify";

    /** 差异类型：目标环境不存在该数据 */
    private static final String DIFF_TYPE_MISSING = "missing";

    /** 差异类型：差异已按对比方案设置忽略 */
    private static final String DIFF_TYPE_IGNORE = "ignore";

    /** 创建、修改信息字段 */
    private static final Set<String> CREATE_INFO_FIELDS = new LinkedHashSet<>(Arrays.asList("creator", "createtime",
            "modifier", "modifytime", "auditor", "auditdate", "createorg", "createdate", "modifydate"));

    /** 运行中的任务状态之外的状态：任务已结束 */
    private static final Set<String> TASK_END_STATUS = new LinkedHashSet<>(Arrays.asList("COMPLETED", "FAILED",
            "ABORTED", "TIMEOUT"));

    /**
     * Only static helpers; no instances are created.
     */
    private DataCompareHelper() {
    }

    /**
     * 按分录行的数据选择方式构造取数条件
     * <p>
     * Filter way: the stored CRCondition JSON built against the entity; blank means all data and
     * gives null. Manual way: the primary key in the picked keys of the JSON {pk: number}, none
     * picked matching no data. Bill types are always narrowed by BillTypeHelper.
     *
     * @param entityNumber  数据实体标识
     * @param dataSelectWay 数据选择方式
     * @param dataStoreTag  过滤条件或手工选择的数据
     * @return 取数条件，null表示全部数据
     */
    public static QFilter getEntryRowFilters(String entityNumber, String dataSelectWay, String dataStoreTag) {
        QFilter filter;
        // Manual way example: a tag {"1001":"A","1002":"B"} on an entity with a Long primary key
        // gives pk in [1001, 1002]; a key that is not a number makes Long.valueOf throw
        // NumberFormatException out of this method.
        if (StringUtils.equals(DataSelectWayEnum.MANUAL_SELECT_WAY.getVal(), dataSelectWay)) {
            String pkName = "id";
            List<Object> pks = new ArrayList<>();
            if (StringUtils.isNotBlank(dataStoreTag)) {
                JSONObject selectDatas = JSON.parseObject(dataStoreTag);
                boolean longPk = true;
                // Without an entity number the key name stays "id" and the keys are treated as
                // Long; with a non-Long primary key they are passed as the raw, untrimmed JSON
                // keys.
                if (StringUtils.isNotBlank(entityNumber)) {
                    ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
                    if (primaryKey != null) {
                        pkName = primaryKey.getName();
                        longPk = primaryKey instanceof LongProp;
                    }
                }
                for (String key : selectDatas.keySet()) {
                    pks.add(longPk ? (Object) Long.valueOf(key.trim()) : key);
                }
            }
            filter = new QFilter(pkName, "in", pks);
        } else {
            // A blank entity number also yields null, i.e. no restriction, because FilterBuilder
            // needs the entity's metadata along with the condition.
            if (StringUtils.isBlank(dataStoreTag) || StringUtils.isBlank(entityNumber)) {
                filter = null;
            } else {
                CRCondition condition = SerializationUtils.fromJsonString(dataStoreTag, CRCondition.class);
                // A condition that deserializes to nothing or holds no filter also means no
                // restriction.
                if (condition == null || condition.getFilterCondition() == null) {
                    filter = null;
                } else {
                    FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber),
                            condition.getFilterCondition());
                    builder.buildFilter();
                    filter = builder.getQFilter();
                }
            }
        }
        // Bill types get BillTypeHelper's filter whatever the selection way: alone when the
        // selection gave null, otherwise ANDed onto it, so even "all data" is narrowed for
        // bos_billtype.
        if (StringUtils.equals("bos_billtype", entityNumber)) {
            if (filter == null) {
                filter = BillTypeHelper.getFilter();
            } else {
                filter.and(BillTypeHelper.getFilter());
            }
        }
        return filter;
    }

    /**
     * 获取对比所需的属性模板（供 DynamicObjectUtil.object2Map 使用）
     * <p>
     * Plain fields map to ""; base data and multi base data map to {id, number, name} of the
     * referenced data; entries map to the template of their rows. Attachments and pictures are
     * left out (their content is not comparable).
     *
     * @param properties 实体属性集合
     * @return 属性模板
     */
    public static Map<String, Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties) {
        // Example: an entity with number, group (base data) and entry entryentity holding qty
        // gives {number:"", group:{id:"",number:"",name:""}, entryentity:{qty:""}}; keys keep
        // property order because the maps are LinkedHashMaps.
        Map<String, Object> propMap = new LinkedHashMap<>(properties.size());
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            // Properties with a blank name are skipped as well.
            if (StringUtils.isBlank(name) || property instanceof AttachmentProp || property instanceof PictureProp) {
                continue;
            }
            if (property instanceof EntryProp) {
                IDataEntityType itemType = ((EntryProp) property).getItemType();
                // An entry whose row type is unknown is left out entirely rather than mapped to an
                // empty template.
                if (itemType != null) {
                    propMap.put(name, getCompareRequiresPropMap(itemType.getProperties()));
                }
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                Map<String, Object> refMap = new LinkedHashMap<>(4);
                refMap.put("id", "");
                refMap.put("number", "");
                refMap.put("name", "");
                propMap.put(name, refMap);
            } else {
                propMap.put(name, "");
            }
        }
        return propMap;
    }

    /**
     * 对比方案是否可以执行对比（名称沿用调用方：返回true表示该方案当前没有正在执行的对比）
     * <p>
     * A plan is busy while one of its reports is still "beginning" and the report's task is not
     * known to have ended (a report whose task has not written its id yet counts as running).
     *
     * @param planPk 对比方案主键，新方案为空或0
     * @return true 没有正在执行的对比；false 正在执行对比
     */
    public static boolean existCompareTask(Object planPk) {
        // Null, blank or "0" is taken as a plan not yet saved and answers true without querying.
        if (planPk == null || StringUtils.isBlank(planPk) || "0".equals(planPk.toString())) {
            return true;
        }
        // The key is queried as a Long when its text parses, e.g. "123" becomes 123L; text that
        // does not parse is queried as given.
        Object pk = planPk;
        if (!(planPk instanceof Long)) {
            try {
                pk = Long.valueOf(planPk.toString());
            } catch (NumberFormatException e) {
                pk = planPk;
            }
        }
        // Only reports of this plan still marked BEGINNING ("1") are candidates; finished or
        // aborted reports never block.
        QFilter filter = new QFilter("datacompareplan", "=", pk);
        filter.and(new QFilter("comparestatus", "=", CompareStatusEnum.BEGINNING.getVal()));
        DynamicObjectCollection reports = QueryServiceHelper.query(COMPARE_RPT, "id,taskid", filter.toArray());
        // Any one report that may still be running makes the answer false; the loop stops at the
        // first.
        for (DynamicObject report : reports) {
            String taskId = report.getString("taskid");
            if (StringUtils.isBlank(taskId)) {
                return false;
            }
            // A task the scheduler does not return (null) is treated as ended; any status outside
            // COMPLETED, FAILED, ABORTED and TIMEOUT keeps the plan busy.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo != null && !TASK_END_STATUS.contains(taskInfo.getStatus())) {
                return false;
            }
        }
        // Reached when there were no BEGINNING reports or every one had a task known to have
        // ended.
        return true;
    }

    /**
     * 通用数据对比
     * <p>
     * In: sourceData and tarData (lists of row maps), keyFields (",a,b"), entityNumber, isIgnore
     * {isIgnoreBdId, isIgnoreCreateInfo, isIgnoreKey, isIgnoreMultilingual}. Every source row is
     * matched to the target row with the same key field values; the fields of the source row are
     * compared with the target's. Out: {success, errMessage, dataCompareResult: [{curDataMap,
     * tarDataMap, compareResult, dataDetailList, dataRelList, diffExplain}]}.
     *
     * @param params 对比参数
     * @return 对比结果
     */
    public static Map<String, Object> generalCompareDataImpl(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        try {
            // ",a,b" splits to [a, b]; a missing or all-blank value gives an empty list and the
            // error result below, which has no dataCompareResult key. A non-String value throws
            // ClassCastException, handled by the catch.
            List<String> keyFields = splitKeyFields((String) params.get("keyFields"));
            if (keyFields.isEmpty()) {
                result.put("success", false);
                result.put("errMessage", ResManager.loadKDString("数据对比失败，未设置数据匹配规则的唯一值。",
                        "DataCompareHelper_0", "sys-ricc-platform"));
                return result;
            }
            // A blank or unknown entity gives null and the compare still runs: labels fall back to
            // path segments and type-based ignore checks, such as the multilingual one, never
            // match.
            MainEntityType entityType = getEntityType((String) params.get("entityNumber"));
            // A missing or non-map isIgnore becomes an empty map, so every ignore flag is off.
            CompareContext context = new CompareContext(entityType, toMap(params.get("isIgnore")));
            // Items that are not maps are dropped from both lists.
            List<Map<String, Object>> sourceData = toMapList(params.get("sourceData"));
            List<Map<String, Object>> tarData = toMapList(params.get("tarData"));
            // 目标数据按匹配值分组，一条目标数据只匹配一次
            Map<String, LinkedList<Map<String, Object>>> tarIndex = new HashMap<>(tarData.size());
            for (Map<String, Object> tarRow : tarData) {
                tarIndex.computeIfAbsent(buildKey(tarRow, keyFields), k -> new LinkedList<>()).add(tarRow);
            }
            List<Map<String, Object>> compareResult = new ArrayList<>(sourceData.size());
            // The output has one entry per source row, in source order.
            for (Map<String, Object> curRow : sourceData) {
                // Example: targets T1 and T2 both keyed "A01" and three source rows keyed "A01"
                // pair as T1, T2, then none, the third being reported as absent in the target;
                // target rows no source row claims never appear in the result.
                LinkedList<Map<String, Object>> matched = tarIndex.get(buildKey(curRow, keyFields));
                // removeFirst consumes the match, so the order of target rows decides which
                // duplicate a source row gets.
                Map<String, Object> tarRow = matched == null || matched.isEmpty() ? null : matched.removeFirst();
                compareResult.add(compareRow(context, curRow, tarRow));
            }
            result.put("success", true);
            result.put("errMessage", "");
            result.put("dataCompareResult", compareResult);
        } catch (RuntimeException e) {
            logger.error("数据对比失败", e);
            result.put("success", false);
            result.put("errMessage", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /**
     * Builds one result row: identity maps of both sides, the outcome code, a localized
     * explanation, the field differences and the reference fields that differ. Only paths present
     * in the source row are examined, so a field that exists only in the target row is never
     * reported.
     */
    private static Map<String, Object> compareRow(CompareContext context, Map<String, Object> curRow,
            Map<String, Object> tarRow) {
        Map<String, Object> rowResult = new HashMap<>(8);
        rowResult.put("curDataMap", context.identity(curRow));
        List<Map<String, Object>> details = new ArrayList<>();
        List<Map<String, Object>> relations = new ArrayList<>();
        // No matching target row: the whole row counts as one difference, with empty detail and
        // relation lists and a null tarDataMap.
        if (tarRow == null) {
            rowResult.put("tarDataMap", null);
            rowResult.put("compareResult", CompareDataResultEnum.DIFFERENCE.getVal());
            rowResult.put("diffExplain", ResManager.loadKDString("目标环境不存在该数据，同步后将新增。",
                    "DataCompareHelper_1", "sys-ricc-platform"));
            rowResult.put("dataDetailList", details);
            rowResult.put("dataRelList", relations);
            return rowResult;
        }
        rowResult.put("tarDataMap", context.identity(tarRow));
        Map<String, Object> curFlat = new LinkedHashMap<>();
        Map<String, Object> tarFlat = new LinkedHashMap<>();
        // Both sides are flattened by the same rules so equal paths line up, e.g.
        // entryentity#2.qty on each side; entry rows are thus compared by position, and rows in a
        // different order show as differences.
        flatten("", curRow, curFlat);
        flatten("", tarRow, tarFlat);
        int diffCount = 0;
        int ignoreCount = 0;
        for (Map.Entry<String, Object> entry : curFlat.entrySet()) {
            String path = entry.getKey();
            Object curValue = entry.getValue();
            // A path absent from the target reads as null, which sameValue equates with a blank
            // source value, so an empty source field missing in the target is not a difference.
            Object tarValue = tarFlat.get(path);
            if (sameValue(curValue, tarValue)) {
                continue;
            }
            // Ignored differences are still listed, with diffType ignore, but do not count toward
            // the outcome and never produce a relation entry.
            boolean ignored = context.isIgnored(path);
            Map<String, Object> detail = new LinkedHashMap<>(8);
            detail.put("fieldName", context.fieldName(path));
            detail.put("fieldKey", path);
            detail.put("curValue", curValue == null ? "" : curValue);
            detail.put("tarValue", tarValue == null ? "" : tarValue);
            if (ignored) {
                ignoreCount++;
                detail.put("diffType", DIFF_TYPE_IGNORE);
                detail.put("describe", ResManager.loadKDString("按对比方案设置忽略该差异。", "DataCompareHelper_2",
                        "sys-ricc-platform"));
            } else {
                diffCount++;
                // modify when the target has the path with another value, missing when the target
                // lacks the path, e.g. a source entryentity#3.qty against a target with two entry
                // rows.
                detail.put("diffType", tarFlat.containsKey(path) ? DIFF_TYPE_MODIFY : DIFF_TYPE_MISSING);
                detail.put("describe", String.format(ResManager.loadKDString("当前值“%1$s”，目标值“%2$s”。",
                        "DataCompareHelper_3", "sys-ricc-platform"), display(curValue), display(tarValue)));
                // Reference differences also record both sides' reference data, once per field,
                // for the related-data view.
                addRelation(context, path, curRow, tarRow, relations);
            }
            details.add(detail);
        }
        String compareResult;
        String diffExplain;
        // Outcome example: two real differences and one ignored give DIFFERENCE with an
        // explanation counting 2; only ignored ones give IGNORE; none give NO_DIFFERENCE with an
        // empty explanation.
        if (diffCount > 0) {
            compareResult = CompareDataResultEnum.DIFFERENCE.getVal();
            diffExplain = String.format(ResManager.loadKDString("存在%d处差异。", "DataCompareHelper_4",
                    "sys-ricc-platform"), diffCount);
        } else if (ignoreCount > 0) {
            compareResult = CompareDataResultEnum.IGNORE.getVal();
            diffExplain = String.format(ResManager.loadKDString("%d处差异已忽略。", "DataCompareHelper_5",
                    "sys-ricc-platform"), ignoreCount);
        } else {
            compareResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
            diffExplain = "";
        }
        rowResult.put("compareResult", compareResult);
        rowResult.put("diffExplain", diffExplain);
        rowResult.put("dataDetailList", details);
        rowResult.put("dataRelList", relations);
        return rowResult;
    }

    /**
     * 引用的基础资料不同时，记录两边引用的数据，供查看关联差异
     */
    private static void addRelation(CompareContext context, String path, Map<String, Object> curRow,
            Map<String, Object> tarRow, List<Map<String, Object>> relations) {
        // Only top-level reference paths qualify, such as group.number: a path without a dot, or
        // starting with one, is a plain field, and any path with # lies inside an entry row or
        // list and is skipped.
        int dot = path.indexOf('.');
        if (dot <= 0 || path.indexOf('#') >= 0) {
            return;
        }
        String field = path.substring(0, dot);
        Object curRef = curRow.get(field);
        Object tarRef = tarRow.get(field);
        // The field's raw row value must be a map on at least one side; a row that holds the
        // reference under a flattened key like group.number has no value under group and is
        // skipped.
        if (!(curRef instanceof Map) && !(tarRef instanceof Map)) {
            return;
        }
        // One relation per field: if id, number and name of the same reference all differ, only
        // the first differing path adds it.
        for (Map<String, Object> relation : relations) {
            if (field.equals(relation.get("fieldKey"))) {
                return;
            }
        }
        Map<String, Object> relation = new LinkedHashMap<>(8);
        relation.put("fieldKey", field);
        relation.put("fieldName", context.fieldName(field));
        // The referenced entity is known only for single base data properties; otherwise it is
        // null.
        relation.put("entityNumber", context.refEntity(field));
        relation.put("curData", curRef);
        relation.put("tarData", tarRef);
        relations.add(relation);
    }

    /**
     * 将行数据展开为 路径 -> 值：引用为 a.number，分录行为 entry#1.field
     */
    private static void flatten(String prefix, Map<String, Object> row, Map<String, Object> flat) {
        // Example: {number:"A01", group:{id:1,number:"G1"}, entryentity:[{qty:2}], tags:["b","a"]}
        // gives number, group.id, group.number, entryentity#1.qty and tags="a,b".
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String path = prefix + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map) {
                flatten(path + ".", toMap(value), flat);
            } else if (value instanceof Collection) {
                // Row numbers start at 1 and advance for every item, plain or not, so they are
                // positions in the collection.
                int index = 1;
                boolean rows = false;
                List<Object> plain = new ArrayList<>();
                for (Object item : (Collection<?>) value) {
                    if (item instanceof Map) {
                        rows = true;
                        flatten(path + "#" + index + ".", toMap(item), flat);
                    } else {
                        plain.add(item);
                    }
                    index++;
                }
                // Plain values become one sorted, comma-joined string so order does not matter:
                // [3,1,2] gives "1,2,3" (a text sort, so [9,10] gives "10,9"), and an empty
                // collection gives "". If any item is a map, that collection's plain items are not
                // recorded.
                if (!rows) {
                    flat.put(path, plain.stream().map(String::valueOf).sorted().collect(Collectors.joining(",")));
                }
            } else {
                flat.put(path, value);
            }
        }
    }

    /**
     * Values are compared as trimmed text first, then as numbers, then as booleans; null and blank
     * are equal. Examples: "1.0" equals "1", "TRUE" equals "true", but "1" does not equal "true".
     */
    private static boolean sameValue(Object curValue, Object tarValue) {
        String cur = curValue == null ? "" : curValue.toString().trim();
        String tar = tarValue == null ? "" : tarValue.toString().trim();
        if (cur.equals(tar)) {
            return true;
        }
        BigDecimal curNumber = toNumber(cur);
        BigDecimal tarNumber = toNumber(tar);
        // compareTo rather than equals, since BigDecimal equals treats 1.0 and 1.00 as different.
        if (curNumber != null && tarNumber != null) {
            return curNumber.compareTo(tarNumber) == 0;
        }
        Boolean curBool = toBoolean(cur);
        Boolean tarBool = toBoolean(tar);
        // Two differing texts that are neither both numbers nor both booleans end here as not
        // equal.
        return curBool != null && curBool.equals(tarBool);
    }

    /**
     * Empty text is not a number, so "" never equals "0".
     */
    private static BigDecimal toNumber(String value) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Only the words true and false in any letter case count; "1", "0" or "yes" give null.
     */
    private static Boolean toBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(value)) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static String display(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 行数据的匹配值：各key字段值以$$$拼接，引用取编码（无编码取id）
     */
    private static String buildKey(Map<String, Object> row, List<String> keyFields) {
        // Example with keyFields [number, org]: {number:" A01 ", org:{id:9,number:"O1"}} gives
        // "A01$$$O1"; a reference map without number uses its id, giving "A01$$$9".
        StringBuilder key = new StringBuilder();
        for (String keyField : keyFields) {
            Object value = row.get(keyField);
            // A row may hold a reference flattened as org.number instead of a map; that value is
            // used only when the field itself is null.
            if (value == null && row.containsKey(keyField + ".number")) {
                value = row.get(keyField + ".number");
            }
            if (value instanceof Map) {
                Map<String, Object> ref = toMap(value);
                value = ref.get("number") != null ? ref.get("number") : ref.get("id");
            }
            if (key.length() > 0) {
                key.append(KEY_SEPARATOR);
            }
            // A missing value adds an empty part, so rows lacking the same key values still match
            // each other: with [number, org] and neither present, both rows key to "$$$".
            key.append(value == null ? "" : value.toString().trim());
        }
        return key.toString();
    }

    /**
     * Blank parts are dropped and the rest trimmed: " ,a, ,b " gives [a, b]; null gives an empty
     * list.
     */
    private static List<String> splitKeyFields(String keyFields) {
        List<String> fields = new ArrayList<>();
        if (keyFields == null) {
            return fields;
        }
        for (String field : keyFields.split(",")) {
            if (StringUtils.isNotBlank(field)) {
                fields.add(field.trim());
            }
        }
        return fields;
    }

    /**
     * Lookup failures are logged at info level and turned into null so the compare can run without
     * metadata.
     */
    private static MainEntityType getEntityType(String entityNumber) {
        if (StringUtils.isBlank(entityNumber)) {
            return null;
        }
        try {
            return EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (RuntimeException e) {
            logger.info("数据对比未找到实体：" + entityNumber);
            return null;
        }
    }

    /**
     * Maps are cast as they are, not copied; anything else yields a new empty map, so callers can
     * iterate without null checks.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>(0);
    }

    /**
     * Non-collection input yields an empty list and non-map items are skipped, so bad sourceData
     * simply compares nothing.
     */
    private static List<Map<String, Object>> toMapList(Object value) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                if (item instanceof Map) {
                    rows.add(toMap(item));
                }
            }
        }
        return rows;
    }

    /**
     * 一次对比的实体信息与忽略设置
     */
    private static class CompareContext {

        /**
         * Null when the entity is unknown; every metadata lookup then returns null.
         */
        private final MainEntityType entityType;

        private final boolean ignoreBdId;

        private final boolean ignoreCreateInfo;

        private final boolean ignoreKey;

        private final boolean ignoreMultilingual;

        /**
         * Row keys read for the identity's number and name, chosen from the entity type in the
         * constructor.
         */
        private final String numberKey;

        private final String nameKey;

        CompareContext(MainEntityType entityType, Map<String, Object> ignoreMap) {
            this.entityType = entityType;
            this.ignoreBdId = isTrue(ignoreMap.get("isIgnoreBdId"));
            this.ignoreCreateInfo = isTrue(ignoreMap.get("isIgnoreCreateInfo"));
            this.ignoreKey = isTrue(ignoreMap.get("isIgnoreKey"));
            this.ignoreMultilingual = isTrue(ignoreMap.get("isIgnoreMultilingual"));
            String number = "number";
            String name = "name";
            // Base data use their configured number and name properties when set; bills with a
            // bill-number field use it for both number and name; all others keep "number" and
            // "name".
            if (entityType instanceof BasedataEntityType) {
                number = StringUtils.isBlank(((BasedataEntityType) entityType).getNumberProperty()) ? number
                        : ((BasedataEntityType) entityType).getNumberProperty();
                name = StringUtils.isBlank(((BasedataEntityType) entityType).getNameProperty()) ? name
                        : ((BasedataEntityType) entityType).getNameProperty();
            } else if (entityType instanceof BillEntityType
                    && StringUtils.isNotBlank(((BillEntityType) entityType).getBillNo())) {
                number = ((BillEntityType) entityType).getBillNo();
                name = number;
            }
            this.numberKey = number;
            this.nameKey = name;
        }

        /**
         * Accepts Boolean true, "true" in any case and "1" (so an Integer 1 too); anything else,
         * including null, is false.
         */
        private static boolean isTrue(Object value) {
            return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
        }

        /**
         * 数据的 id、编码、名称
         */
        Map<String, Object> identity(Map<String, Object> row) {
            Map<String, Object> identity = new HashMap<>(4);
            identity.put("id", row.get("id"));
            // The type-specific key is used only when the row has it, else the plain number or
            // name key is read; e.g. a bill whose bill-number field is billno reports that value
            // as both number and name.
            identity.put("number", text(row.containsKey(numberKey) ? row.get(numberKey) : row.get("number")));
            identity.put("name", text(row.containsKey(nameKey) ? row.get(nameKey) : row.get("name")));
            return identity;
        }

        /**
         * References show their number, else their id as text; a map with neither gives the text
         * "null" from String.valueOf.
         */
        private static String text(Object value) {
            if (value == null) {
                return null;
            }
            if (value instanceof Map) {
                Object number = ((Map<?, ?>) value).get("number");
                return number == null ? String.valueOf(((Map<?, ?>) value).get("id")) : number.toString();
            }
            return value.toString();
        }

        /**
         * 差异是否按设置忽略
         */
        boolean isIgnored(String path) {
            // Splits the flattened path into segments and tests the four settings in turn; each is
            // off unless set in isIgnore, and any one matching makes the difference ignored.
            String[] parts = path.split("\\.");
            String last = parts[parts.length - 1];
            IDataEntityProperty field = findProperty(path);
            IDataEntityProperty top = findProperty(parts[0]);
            // isIgnoreKey covers the bill's own id and each entry row's id, e.g. entryentity#1.id,
            // unless the path resolves to a multi base data property, which the next rule handles.
            if (ignoreKey && ("id".equals(path) || ("id".equals(last) && parts.length > 1
                    && parts[parts.length - 2].contains("#") && !(field instanceof MulBasedataProp)))) {
                return true;
            }
            // isIgnoreBdId covers ids of references, e.g. group.id or entryentity#1.group.id, and
            // any id whose path resolves to a MulBasedataProp.
            if (ignoreBdId && "id".equals(last) && parts.length > 1
                    && (!parts[parts.length - 2].contains("#") || field instanceof MulBasedataProp)) {
                return true;
            }
            // Create and modify info is judged on the top-level field only, by name or property
            // type, and covers its sub-paths such as creator.number; a same-named field inside an
            // entry row, e.g. entryentity#1.modifier, is not covered.
            String fieldName = stripRow(parts[0]);
            if (ignoreCreateInfo && (CREATE_INFO_FIELDS.contains(fieldName) || top instanceof CreaterProp
                    || top instanceof CreateDateProp || top instanceof ModifierProp || top instanceof ModifyDateProp)) {
                return true;
            }
            // Needs metadata: without an entity type no path resolves, so multilingual differences
            // are never ignored.
            return ignoreMultilingual && field instanceof MuliLangTextProp;
        }

        /**
         * Builds a label from display names, e.g. entryentity#2.qty gives "<entry name>[2].<qty
         * name>", and group.number gives "<group name>.number" because findProperty stops at the
         * reference property; missing display names fall back to path segments.
         */
        String fieldName(String path) {
            IDataEntityProperty property = findProperty(path);
            String[] parts = path.split("\\.");
            StringBuilder name = new StringBuilder();
            IDataEntityProperty top = findProperty(parts[0]);
            name.append(displayName(top, stripRow(parts[0])));
            if (parts[0].contains("#")) {
                name.append('[').append(parts[0].substring(parts[0].indexOf('#') + 1)).append(']');
            }
            if (parts.length > 1) {
                name.append('.').append(property != null && property != top ? displayName(property,
                        parts[parts.length - 1]) : parts[parts.length - 1]);
            }
            return name.toString();
        }

        /**
         * Only single base data properties report a referenced entity id; other properties give
         * null.
         */
        String refEntity(String field) {
            IDataEntityProperty property = findProperty(field);
            if (property instanceof BasedataProp) {
                return ((BasedataProp) property).getBaseEntityId();
            }
            return null;
        }

        /**
         * Falls back to the given segment when there is no property, no display name, or blank
         * text in the current locale.
         */
        private static String displayName(IDataEntityProperty property, String dflt) {
            if (property == null || property.getDisplayName() == null) {
                return dflt;
            }
            LocaleString displayName = property.getDisplayName();
            String text = displayName.getLocaleValue();
            return StringUtils.isBlank(text) ? dflt : text;
        }

        /**
         * Strips the row marker: entryentity#3 becomes entryentity.
         */
        private static String stripRow(String part) {
            int index = part.indexOf('#');
            return index < 0 ? part : part.substring(0, index);
        }

        /**
         * 按路径找属性：a、a.b（引用的编码等）、entry#1.field
         */
        private IDataEntityProperty findProperty(String path) {
            // Walks the path through entry row types, ignoring row markers; it stops at the first
            // segment it cannot resolve or after a non-entry property and returns the last
            // property found, so group.number resolves to group and an unknown top field to null.
            if (entityType == null) {
                return null;
            }
            String[] parts = path.split("\\.");
            IDataEntityType type = entityType;
            IDataEntityProperty property = null;
            for (String part : parts) {
                if (type == null) {
                    return property;
                }
                IDataEntityProperty next = type.getProperties().get(stripRow(part));
                if (next == null) {
                    return property;
                }
                property = next;
                // Only entries lead deeper; after any other property the next segment ends the
                // walk.
                type = next instanceof EntryProp ? ((EntryProp) next).getItemType() : null;
            }
            return property;
        }
    }
}
