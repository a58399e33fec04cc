/*
 * Turns a DynamicObject into a nested Map that a JSON serializer can write. A template Map drives
 * it: its keys pick properties, and its values decide how deep to go. object2Map walks the
 * template and sends keys whose value is a Map to complexValue. complexValue handles multi-select
 * basedata, entry collections and single references, and every leaf value ends in plainValue.
 * Entry rows recurse back into object2Map with their sub-template, so nested entries at any depth
 * follow the same rules.
 */
package kd.sys.ricc.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * DynamicObject 工具类
 */
public class DynamicObjectUtil {

    /** 多选基础资料分录行中引用基础资料的属性 */
    private static final String MUL_BASEDATA_REF = "fbasedataid";

    /**
     * Used by plainValue, which builds a new SimpleDateFormat on each call, so no formatter
     * instance is shared between calls.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private DynamicObjectUtil() {
    }

    /**
     * 按属性模板将数据转为可 JSON 序列化的 Map。
     * <p>
     * 模板的键为属性标识：值为 "" 的取普通值（多语言取当前语言文本，日期转为 yyyy-MM-dd HH:mm:ss）；
     * 值为 Map 的，基础资料转为只含模板中键的 Map，多选基础资料转为这种 Map 的列表，分录转为按子模板转换的行列表。
     * 数据中不存在的属性忽略；结果总包含主键 id。
     *
     * @param obj     数据
     * @param propMap 属性模板
     * @return 数据 Map
     */
    public static Map<String, Object> object2Map(DynamicObject obj, Map<String, Object> propMap) {
        // The extra slot leaves room for the id that is added after the loop.
        Map<String, Object> result = new HashMap<>(propMap == null ? 4 : propMap.size() + 1);
        // A null object still gives an empty, non-null map, and that map has no id.
        if (obj == null) {
            return result;
        }
        if (propMap != null) {
            DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : propMap.entrySet()) {
                String key = entry.getKey();
                // Keys that the object's type does not define are skipped silently, so a template
                // may list properties the data lacks.
                IDataEntityProperty property = properties.get(key);
                if (property == null) {
                    continue;
                }
                Object value = obj.get(key);
                Object template = entry.getValue();
                // Any Map value, even an empty one, selects the complex path. Any other value,
                // including "", gives the plain value.
                if (template instanceof Map) {
                    result.put(key, complexValue(property, value, (Map<String, Object>) template));
                } else {
                    result.put(key, plainValue(value));
                }
            }
        }
        // The primary key is added unless the template already produced an "id" entry. For
        // example, the template {"name": ""} gives a map with the keys name and id.
        if (!result.containsKey("id")) {
            result.put("id", obj.getPkValue());
        }
        return result;
    }

    private static Object complexValue(IDataEntityProperty property, Object value, Map<String, Object> template) {
        // A missing single basedata becomes null, while a missing multi-select or entry becomes an
        // empty list, so list-typed results never come back null.
        if (value == null) {
            return property instanceof BasedataProp ? null : new ArrayList<>(0);
        }
        if (property instanceof MulBasedataProp) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Multi-select rows are link rows that hold the referenced basedata in fbasedataid.
            // Rows without a reference are dropped from the list.
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject ref = row.getDynamicObject(MUL_BASEDATA_REF);
                if (ref != null) {
                    rows.add(refValue(ref, template));
                }
            }
            return rows;
        }
        // Entry rows go back through object2Map, so each row also gets its own id.
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(object2Map(row, template));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            return refValue((DynamicObject) value, template);
        }
        // A Map template on a simple property falls back to the plain value.
        return plainValue(value);
    }

    /**
     * 引用的基础资料只取模板中的字段
     */
    private static Map<String, Object> refValue(DynamicObject ref, Map<String, Object> template) {
        // Unlike object2Map, every template key appears in the result. id comes from the primary
        // key, and keys the referenced type lacks map to null, so the JSON shape stays fixed.
        Map<String, Object> result = new HashMap<>(template.size());
        DataEntityPropertyCollection properties = ref.getDataEntityType().getProperties();
        for (String key : template.keySet()) {
            if ("id".equals(key)) {
                result.put(key, ref.getPkValue());
            } else if (properties.get(key) != null) {
                result.put(key, plainValue(ref.get(key)));
            } else {
                result.put(key, null);
            }
        }
        return result;
    }

    /**
     * Reference values that reach this method collapse to their primary key, and a collection
     * collapses to a list of primary keys.
     */
    private static Object plainValue(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERN).format((Date) value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                pks.add(row.getPkValue());
            }
            return pks;
        }
        return value;
    }
}
