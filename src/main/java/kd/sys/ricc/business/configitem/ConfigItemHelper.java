/*
 * Looks up config items and base data items by id or number and works out which entity an item
 * acts on: the entity bound to its page, or else the page itself. It also builds key-field strings
 * and previews entity rows. buildKeyFields, getFormConfig and generalProvideDataImpl all start
 * from getEntityNumber, so an item that cannot be resolved yields an exception, null or a failed
 * result respectively. The class keeps no state, and every member is static.
 */
package kd.sys.ricc.business.configitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 基础配置项工具类
 * Reads config items (ricc_configitems) and base data items (ricc_basedata_item) in the shape the
 * packet jobs use ("guide"), resolves the entity an item works on and normalises its key fields to
 * the comma-wrapped form ",a,b,".
 */
public class ConfigItemHelper {

    private static final Log logger = LogFactory.getLog(ConfigItemHelper.class);

    private static final String CONFIG_ITEM = "ricc_configitems";

    private static final String BASEDATA_ITEM = "ricc_basedata_item";

    private static final String NUMBER = "number";

    private static final String ID = "id";

    /**
     * 配置项打包所需字段，表单与实体取自配置表单
     */
    private static final String CONFIG_GUIDE_FIELDS = "id,number,name,importtype,importtemplateid,"
            + "page.number as formid,page.basedatafield.number as entityid,page.bizappid as bizappid,pageenterparam,"
            + "plugin,relylevel,sortfield,sortway,keyfields,istransferattach,attachmentfield,pagetype,custompage";

    /**
     * 基础资料项打包所需字段，基础资料项总是按excel标准方式打包
     */
    private static final String BASEDATA_GUIDE_FIELDS = "id,number,name,importtemplateid,"
            + "page.number as formid,page.bizappid as bizappid,pageenterparam,pagetype,custompage";

    private ConfigItemHelper() {
    }

    /**
     * 按id查询配置项（配置类传输包）或基础资料项（基础资料传输包），不存在时返回null
     */
    public static DynamicObject queryGuideById(Object id, String packetType) {
        // A null id returns null at once, so no query with a null value is built.
        if (id == null) {
            return null;
        }
        // toLong gives a numeric id its long value, e.g. "123" or 123 (int) both become 123L; text
        // that is not a number is passed on unchanged.
        QFilter[] filters = new QFilter(ID, "=", toLong(id)).toArray();
        // Only the BASEDATA packet type reads the base data item entity and its shorter field
        // list; any other value, null included, reads config items.
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return QueryServiceHelper.queryOne(BASEDATA_ITEM, BASEDATA_GUIDE_FIELDS, filters);
        }
        return QueryServiceHelper.queryOne(CONFIG_ITEM, CONFIG_GUIDE_FIELDS, filters);
    }

    /**
     * 按编码查询配置项
     */
    public static DynamicObject queryGuideByNumber(String number, String fields) {
        return QueryServiceHelper.queryOne(CONFIG_ITEM, fields, new QFilter(NUMBER, "=", number).toArray());
    }

    /**
     * 关键字段规范为 ",a,b," 的形式；未配置时有编码字段的实体取编码，否则取id
     *
     * @param entityNumber 实体标识
     * @param keyFields 配置的关键字段
     * @param itemName 配置项名称，用于提示
     */
    public static String disPoseKeyField(String entityNumber, String keyFields, String itemName) {
        // The LinkedHashSet keeps the first-seen order and drops repeats and blanks, e.g. " a,
        // b,,a " gives a, b.
        Set<String> fields = new LinkedHashSet<>();
        if (StringUtils.isNotBlank(keyFields)) {
            for (String field : keyFields.split(",")) {
                if (StringUtils.isNotBlank(field)) {
                    fields.add(field.trim());
                }
            }
        }
        // Reached when nothing was configured or every part was blank. A blank entity number skips
        // the metadata lookup and gives id.
        if (fields.isEmpty()) {
            boolean hasNumber = StringUtils.isNotEmpty(entityNumber)
                    && EntityMetadataCache.getDataEntityType(entityNumber).getProperties().containsKey(NUMBER);
            fields.add(hasNumber ? NUMBER : ID);
            logger.info(String.format("配置项“%s”未设置关键字段，默认使用：%s", itemName, fields));
        }
        // Example: "number, name" becomes ",number,name,"; an entity with a number field and no
        // keys gives ",number,". The outer commas let callers drop the first one and split, as
        // exportPacket does.
        return "," + String.join(",", fields) + ",";
    }

    /**
     * 配置项的关键字段（规范后的形式）
     */
    public static String buildKeyFields(Long itemId) {
        DynamicObject item = QueryServiceHelper.queryOne(CONFIG_ITEM, "id,name,keyfields",
                new QFilter(ID, "=", itemId).toArray());
        // An unknown id throws rather than returning null, because the caller needs a key string.
        if (item == null) {
            throw new RiccBizException(String.format(ResManager.loadKDString("配置项（id：%s）不存在。",
                    "ConfigItemHelper_0", "sys-ricc-platform"), itemId));
        }
        // The entity is looked up by a second query on the same item. When it cannot be resolved
        // it is null, and the keys then default to id.
        return disPoseKeyField(getEntityNumber(itemId), item.getString("keyfields"), item.getString("name"));
    }

    /**
     * 配置项操作的实体：配置表单绑定了实体时取该实体，否则取表单标识
     */
    public static String getEntityNumber(Object itemId) {
        Tuple<String, String> info = getEntityNumberAndName(itemId);
        return info == null ? null : info.item1;
    }

    /**
     * 配置项操作的实体标识与名称，配置项不存在时返回null
     */
    public static Tuple<String, String> getEntityNumberAndName(Object itemId) {
        // Null for a null id, a missing item, or an item whose page has neither a bound entity nor
        // a number.
        if (itemId == null) {
            return null;
        }
        DynamicObject item = QueryServiceHelper.queryOne(CONFIG_ITEM,
                "id,name,page.number as formid,page.name as formname,page.basedatafield.number as entityid",
                new QFilter(ID, "=", toLong(itemId)).toArray());
        if (item == null) {
            return null;
        }
        // The entity bound through page.basedatafield wins; the page's own number is used only
        // when that is empty.
        String entityNumber = item.getString("entityid");
        if (StringUtils.isEmpty(entityNumber)) {
            entityNumber = item.getString("formid");
        }
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        // The label prefers the page name and falls back to the item's own name.
        String name = item.getString("formname");
        if (StringUtils.isEmpty(name)) {
            name = item.getString("name");
        }
        return new Tuple<>(entityNumber, name);
    }

    /**
     * 关键字段的显示信息：fields 字段标识列表，displayName 字段名称（逗号分隔）
     */
    public static Map<String, Object> getKeyFieldMap(String entityNumber, String keyFields) {
        // Both keys are always present, so a blank entity or blank keys give an empty list and an
        // empty string rather than null.
        Map<String, Object> result = new HashMap<>(2);
        List<String> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        if (StringUtils.isNotEmpty(entityNumber) && StringUtils.isNotBlank(keyFields)) {
            DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
            for (String field : keyFields.split(",")) {
                if (StringUtils.isBlank(field)) {
                    continue;
                }
                String key = field.trim();
                fields.add(key);
                IDataEntityProperty prop = props.get(key);
                // A key that is missing from the entity, or that has no display name or empty
                // text, is shown by its key, e.g. "number,xyz" with no xyz property gives "编码,xyz"
                // when number's name is 编码.
                String name = prop == null || prop.getDisplayName() == null ? null : prop.getDisplayName().getLocaleValue();
                names.add(StringUtils.isEmpty(name) ? key : name);
            }
        }
        result.put("fields", fields);
        result.put("displayName", String.join(",", names));
        return result;
    }

    /**
     * 配置项实体的列表表单配置，不支持时返回null
     */
    public static FormConfig getFormConfig(Object itemId) {
        // Null when the item or its entity cannot be resolved, so the form cache is never asked
        // for a null key.
        String entityNumber = getEntityNumber(itemId);
        if (entityNumber == null) {
            return null;
        }
        return FormMetadataCache.getFormConfig(entityNumber);
    }

    /**
     * 通用的数据提供实现（预览）：按选中数据或编码查询实体数据
     * Params: entitynumber (or the item by guideId/itemId), then selectedData (a serialized
     * ListSelectedRowCollection), ids or numbers. Returns success and data, a list of rows.
     */
    public static Map<String, Object> generalProvideDataImpl(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>(4);
        // An explicit entitynumber wins; otherwise the item is found through guideId, and only
        // then through itemId.
        String entityNumber = (String) params.get("entitynumber");
        if (StringUtils.isEmpty(entityNumber)) {
            Object itemId = params.get("guideId") != null ? params.get("guideId") : params.get("itemId");
            entityNumber = getEntityNumber(itemId);
        }
        if (StringUtils.isEmpty(entityNumber)) {
            result.put("success", false);
            result.put("errMessage", ResManager.loadKDString("找不到需要预览的实体。", "ConfigItemHelper_1", "sys-ricc-platform"));
            return result;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean hasNumber = entityType.getProperties().containsKey(NUMBER);
        boolean hasName = entityType.getProperties().containsKey("name");
        QFilter filter = null;
        Object selectedData = params.get("selectedData");
        // Filters are taken in order of precedence: selected rows, then numbers, then ids. With
        // none of them the filter stays null and every row of the entity is returned.
        if (selectedData instanceof String && !StringUtils.isBlank(selectedData)) {
            ListSelectedRowCollection rows = ListSelectedRowCollection.deSerialize((String) selectedData);
            List<Object> numbers = new ArrayList<>(rows.size());
            for (ListSelectedRow row : rows) {
                numbers.add(row.getNumber());
            }
            // Numbers are used only when the entity has a number field and every selected row
            // carries one; a single row with a null number switches the filter to the primary
            // keys.
            filter = hasNumber && !numbers.contains(null) ? new QFilter(NUMBER, "in", numbers)
                    : new QFilter(ID, "in", rows.getPrimaryKeyValues());
        } else if (params.get("numbers") instanceof List && hasNumber) {
            filter = new QFilter(NUMBER, "in", params.get("numbers"));
        } else if (params.get("ids") instanceof List) {
            filter = new QFilter(ID, "in", params.get("ids"));
        }
        // Example: an entity with number but no name selects "id,number".
        String fields = ID + (hasNumber ? ",number" : "") + (hasName ? ",name" : "");
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, fields,
                filter == null ? new QFilter[0] : filter.toArray());
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // A LinkedHashMap keeps id, number and name in that order for the preview columns.
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put(ID, row.get(ID));
            if (hasNumber) {
                map.put(NUMBER, row.get(NUMBER));
            }
            if (hasName) {
                map.put("name", row.getString("name"));
            }
            data.add(map);
        }
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * Number keeps its value as a long; other input is parsed from its text. Text that does not
     * parse, e.g. "abc", comes back unchanged, so the query compares with that value as it is.
     */
    private static Object toLong(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(id));
        } catch (NumberFormatException e) {
            return id;
        }
    }
}
