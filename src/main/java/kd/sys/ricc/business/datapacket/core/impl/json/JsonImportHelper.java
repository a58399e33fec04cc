/*
 * Writes a parsed JSON data packet onto a DynamicObject bill, including its entry rows and
 * sub-entry rows, and resolves basedata references against the current environment.
 * map2DynamicObject walks the packet's "data" map and handles each field by its property type. It
 * calls map2Entry for entries, and map2Entry calls map2SubEntry for sub-entries. Basedata fields
 * take their locating info (entity number, number field, id, number) from the packet's "bd"
 * section or from per-entry sections, and getBdFromFilter looks the record up by the configured
 * id/number rule, caching hits per helper instance. Callers set isNew before mapping, because it
 * decides whether ids, the creator and the creation date are written.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.setter.PacketValueConverter;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Instances carry state across calls: the basedata lookup cache, the isNew flag and values read
 * once at construction. The cache and settings therefore last as long as the helper object.
 */
public class JsonImportHelper {

    private static final String ID = "id";

    private static final String ENTRYID = "entryid";

    private static final String MASTERID = "masterid";

    /**
     * Suffix of the companion field that holds a basedata primary key. It is used both to map
     * packet keys such as "customer_id" to their property and to write the key after the object is
     * set.
     */
    private static final String BASEDATA_ID_PROP_SUFFIX = "_id";

    /**
     * Keys inside each basedata description map of the packet: "numberField" names the number
     * field, "content" holds the [id, number, optional entity] arrays, and "type" holds the
     * default basedata entity number.
     */
    private static final String NUMBER_FIELD = "numberField";

    private static final String CONTENT = "content";

    /**
     * Outer key is the basedata entity number; the inner map is keyed by
     * entity+numberField+id+number. Only successful lookups are stored, and the cache is never
     * cleared, so it lives as long as this helper.
     */
    private final Map<String, Map<String, DynamicObject>> bdCaches = new HashMap<>(8);

    private static final Log logger = LogFactory.getLog(JsonImportHelper.class);

    /**
     * Lookup rule code read from the ricc_initconfig record: 0 id only, 1 number only, 2 id or
     * number, 3 id and number. It is -1 when no record exists, which getBdFromFilter handles like
     * code 3.
     */
    private final int bdQueryMethod;

    /**
     * Only the value "all" changes behaviour. With it, creator, creation date and cover fields
     * take the current user and time instead of packet values.
     */
    private final String coverConfig;

    /**
     * Current user, loaded once so that every cover assignment reuses the same object.
     */
    private final DynamicObject curUser;

    private final String entityNumber;


    /**
     * Decides whether header id/masterid is written and whether the creator and creation date are
     * overwritten under the "all" cover setting. It must be set before mapping starts.
     */
    private boolean isNew;

    /**
     * Construction does database and parameter reads: the query-method config record, the cover
     * setting and the current user row.
     */
    public JsonImportHelper(String entityNumber) {
        this.entityNumber = entityNumber;
        this.bdQueryMethod = getBdQueryMethod();
        this.coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        this.curUser = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
    }


    /**
     * The four listed entities keep their ids untouched. Every other entity gets a Long when the
     * id's text parses, and keeps the original value otherwise. id must be non-null on that path,
     * since toString is called on it.
     */
    public static Object idCovert(String entityName, Object id) {
        //sch_job,sch_schedule,bos_entityobject,sch_taskdefine这四个实体保持不变
        if ("sch_job".equals(entityName) || "sch_schedule".equals(entityName) || "bos_entityobject".equals(entityName) || "sch_taskdefine".equals(entityName)) {
            return id;
        }
        try {
            // Example: "1001" becomes 1001L. "abc" fails to parse, is logged, and is returned as
            // "abc".
            id = Long.parseLong(id.toString());
        } catch (NumberFormatException e) {
            logger.error("idCovert发生异常", e);
            return id;
        }
        return id;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }

    /**
     * key为表体字段名称
     * 根据数据包资料获取汇总数据中指定基础资料实体数据定位信息：
     * <ol>
     * <li>基础资料实体编码</li>
     * <li>基础资料编码字段</li>
     * <li>基础资料ID</li>
     * <li>基础资料主数据编码</li>
     * </ol>
     */
    private List<String> getEntryBdValInfo(Map<String, Object> bdMap, int i, IDataEntityProperty prop) {
        Map<String, String> bdValueMap = (Map<String, String>) bdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList<>(4);
        if (bdValueMap != null) {
            // content holds one array per entry row, indexed by row number i. Each is [id,
            // number], with an optional third element naming a different basedata entity that
            // overrides "type". Example: content [["123","A01"],["456","B02","bd_material"]] and
            // type "bd_customer" give, for i=1, ["bd_material", numberField, "456", "B02"].
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            if (arrays.get(i) != null) {
                JSONArray value = arrays.getJSONArray(i);
                if (value.size() > 2) {
                    bdValInfo.add(value.getString(2));
                } else {
                    bdValInfo.add(bdValueMap.get("type"));
                }
                bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
                bdValInfo.add(value.getString(0));
                bdValInfo.add(value.getString(1));
            }
        }
        // An empty list means no basedata section for this field or this row. setBaseDataObjVal
        // and setBillCreatorObjVal then leave the field unset.
        return bdValInfo;
    }

    /**
     * key为子表体字段名称
     * 根据数据包资料获取汇总数据中指定基础资料实体数据定位信息：
     * <ol>
     * <li>基础资料实体编码</li>
     * <li>基础资料编码字段</li>
     * <li>基础资料ID</li>
     * <li>基础资料主数据编码</li>
     * </ol>
     */
    public List<String> getSubEntryBdValInfo(Map<String, Object> allData, String subEntryKey, int entryLine, int subEntryIndex, IDataEntityProperty prop) {
        // Sub-entry sections sit in allData under the sub-entry key, and their content is nested
        // two levels: first by parent entry line, then by sub-entry row.
        Map<String, Object> packetSubBdMap = (Map<String, Object>) allData.get(subEntryKey);
        if (packetSubBdMap == null || packetSubBdMap.get(prop.getName()) == null) {
            return Collections.emptyList();
        }
        Map<String, String> bdValueMap = (Map<String, String>) packetSubBdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList<>(4);
        JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
        // Picks the parent row's block first. subEntryIndex then selects the row inside it, so
        // both indexes must match the order of the packet data lists.
        arrays = arrays == null ? null : arrays.getJSONArray(entryLine);
        if (arrays != null && arrays.get(subEntryIndex) != null) {
            JSONArray v = arrays.getJSONArray(subEntryIndex);
            if (v.size() > 2) {
                bdValInfo.add(v.getString(2));
            } else {
                bdValInfo.add(bdValueMap.get("type"));
            }
            bdValInfo.add(bdValueMap.get(NUMBER_FIELD));
            bdValInfo.add(v.getString(0));
            bdValInfo.add(v.getString(1));
            return bdValInfo;
        }
        return Collections.emptyList();
    }

    /**
     * Maps each header field of alldata's "data" map onto currentObj, using alldata's "bd" map for
     * basedata. It does nothing when currentObj or "data" is null. coverFields lists basedata
     * field names whose value comes from the current user instead of the packet. dataMap and
     * fillSuccessDyo are passed through to getBdFromFilter for its fallback lookup.
     */
    public void map2DynamicObject(DynamicObject currentObj, Map<String, Object> alldata, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        Map<String, Object> billMap = (Map<String, Object>) alldata.get("data");
        Map<String, Object> bdMap = (Map<String, Object>) alldata.get("bd");
        if ((Objects.nonNull(currentObj)) && (Objects.nonNull(billMap))) {
            // Removes the bookkeeping keys from the caller's map itself. Without this they would
            // reach getProperty, find no property and throw the mismatch exception.
            billMap.remove("$pk");
            billMap.remove("$id");
            DataEntityPropertyCollection properties = currentObj.getDataEntityType().getProperties();
            for (Map.Entry<String, Object> entry : billMap.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty prop = getProperty(properties, key);
                if (Objects.nonNull(prop)) {
                    // Header ids are only written for new bills, so an existing bill keeps its own
                    // key.
                    if (prop.getName().equals(ID) || prop.getName().equals(MASTERID)) {
                        if (isNew) {
                            currentObj.set(prop, idCovert(this.entityNumber, entry.getValue()));
                        }
                    } else if (prop instanceof BasedataProp) {
                        // Header basedata entries in "bd" are already lists of four strings in
                        // getEntryBdValInfo's order, unlike entry rows, whose lists are built from
                        // content.
                        Object bdValInfo = bdMap.get(prop.getName());
                        // CreaterProp and ModifierProp are tested inside the BasedataProp branch.
                        // Modifier fields are never written from the packet, and the creator has
                        // its own cover rule.
                        if (prop instanceof CreaterProp) {
                            setBillCreatorObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        } else if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                            coverAdminInfo(currentObj, prop);
                        } else if (!(prop instanceof ModifierProp)) {
                            setBaseDataObjVal(currentObj, (List<String>) bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        }
                    } else if ((prop instanceof MulBasedataProp) && !(prop instanceof AttachmentProp)) {
                        Object bdValInfo = bdMap.get(prop.getName());
                        setMultiBaseDataObjVal(currentObj, bdValInfo, prop, dataMap, fillSuccessDyo);
                    } else if (prop instanceof DateTimeProp) {
                        // The creation date follows the cover rule in setBillCreateDateVal. The
                        // modification date is skipped entirely.
                        if (prop instanceof CreateDateProp) {
                            setBillCreateDateVal(currentObj, entry.getValue(), prop);
                        } else if (!(prop instanceof ModifyDateProp)) {
                            currentObj.set(prop, PacketValueConverter.toDate(entry.getValue()));
                        }
                    } else if (prop instanceof DecimalProp) {
                        currentObj.set(prop, PacketValueConverter.toDecimal(entry.getValue()));
                    } else if (prop instanceof BooleanProp) {
                        currentObj.set(prop, PacketValueConverter.toBoolean(entry.getValue()));
                    } else if (prop instanceof EntryProp) {
                        // Entry fields are rebuilt from the packet list under the same key, along
                        // with that entry's own basedata section in alldata.
                        map2Entry(currentObj, alldata, billMap, key, dataMap, fillSuccessDyo, coverFields);
                    } else if (!(prop instanceof AttachmentProp)) {
                        currentObj.set(prop, entry.getValue());
                    }
                } else {
                    // Any packet field without a matching property aborts the whole mapping with
                    // the field key, entity display name and entity number.
                    String msgTpl = ResManager.loadKDString("元数据不匹配，字段“%1$s”在当前环境的“%2$s”（%3$s）实体上不存在。", "JsonDataPacketImpl_16", "sys-ricc-platform");
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    throw new RiccBizException(String.format(msgTpl, key, entityDisplayName, this.entityNumber));
                }
            }
        }
    }

    /**
     * Rebuilds one entry collection of currentObj from billMap[entryKey]. allData[entryKey]
     * supplies basedata info per row index. The packet list must be non-null, since its size is
     * read directly.
     */
    private void map2Entry(DynamicObject currentObj, Map<String, Object> allData, Map<String, Object> billMap, String entryKey, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        Map<String, Object> entryBdMap = (Map<String, Object>) allData.get(entryKey);
        DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(entryKey);
        // Existing rows are dropped, so after mapping the entry contains exactly the packet rows,
        // in packet order.
        entrys.clear();
        List<Map<String, Object>> packetEntryDataList = (List<Map<String, Object>>) billMap.get(entryKey);
        DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();
        for (int i = 0; i < packetEntryDataList.size(); i++) {
            Map<String, Object> map = packetEntryDataList.get(i);
            map.remove("$pk");
            map.remove("$id");
            DynamicObject newEntry = entrys.addNew();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String propkey = entry.getKey();
                IDataEntityProperty prop = getProperty(properties, propkey);
                if (Objects.nonNull(prop)) {
                    // Unlike the header, entry id and entryid are written whatever isNew is.
                    if (prop.getName().equals(ID) || prop.getName().equals(ENTRYID)) {
                        newEntry.set(prop, idCovert(this.entityNumber, entry.getValue()));
                    } else if (prop instanceof BasedataProp) {
                        // Row index i links the data row to row i of the entry's basedata content.
                        List<String> bdValInfo = getEntryBdValInfo(entryBdMap, i, prop);
                        if (prop instanceof CreaterProp) {
                            setBillCreatorObjVal(newEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        } else if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                            coverAdminInfo(newEntry, prop);
                        } else if (!(prop instanceof ModifierProp)) {
                            setBaseDataObjVal(newEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        }
                    } else if ((prop instanceof MulBasedataProp) && !(prop instanceof AttachmentProp)) {
                        // In entries, multi-basedata values are a JSONArray of objects carrying
                        // "id". Each becomes a row whose fbasedataid is that raw id, with no
                        // lookup or existence check.
                        Object bdValInfo = entry.getValue();
                        if (Objects.nonNull(bdValInfo)) {
                            JSONArray bdValInfoList = (JSONArray) bdValInfo;
                            DynamicObjectCollection basedatas = newEntry.getDynamicObjectCollection(prop);
                            basedatas.clear();
                            for (Object id : bdValInfoList) {
                                DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                                newRow.set("fbasedataid", ((JSONObject) id).get(ID));
                                basedatas.add(newRow);
                            }
                            newEntry.set(prop, basedatas);
                        }
                    } else if (!(prop instanceof MulBasedataProp)) {
                        Object value = entry.getValue();
                        if (prop instanceof DateTimeProp) {
                            if (prop instanceof CreateDateProp) {
                                setBillCreateDateVal(newEntry, value, prop);
                            } else if (!(prop instanceof ModifyDateProp)) {
                                newEntry.set(prop, PacketValueConverter.toDate(value));
                            }
                        } else if (prop instanceof DecimalProp) {
                            newEntry.set(prop, PacketValueConverter.toDecimal(value));
                        } else if (prop instanceof BooleanProp) {
                            newEntry.set(prop, PacketValueConverter.toBoolean(value));
                        } else if (prop instanceof EntryProp) {
                            //解析子表类型
                            map2SubEntry(currentObj, allData, (List<Map<String, Object>>) value, newEntry, propkey, i, dataMap, fillSuccessDyo, coverFields);
                        } else {
                            newEntry.set(prop, value);
                        }
                    }
                } else {
                    String msgTpl = ResManager.loadKDString("元数据不匹配，分录字段“%1$s”在当前环境的“%2$s”实体上不存在。", "JsonDataPacketImpl_17", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, propkey, this.entityNumber));
                }
            }
        }
    }

    /**
     * 获取实体字段，如果实体数据的字段名以 '_id' 结尾并且去掉 '_id' 后缀的字段存在，则返回去掉后缀的实体字段。
     *
     * @param properties IDataEntityProperty集合
     * @param propkey    实体数据字段名
     * @return 实体字段，不存在时为null
     */
    public IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String propkey) {
        // Example: for "customer_id", when a "customer" property exists it is returned instead of
        // a "customer_id" property. Otherwise the direct lookup result stands, which may be null.
        IDataEntityProperty prop = properties.get(propkey);
        if (propkey.endsWith(BASEDATA_ID_PROP_SUFFIX)) {
            // Because of the endsWith check, lastIndexOf always finds the trailing suffix, so only
            // that occurrence is cut.
            String bdKey = propkey.substring(0, propkey.lastIndexOf(BASEDATA_ID_PROP_SUFFIX));
            IDataEntityProperty bdProp = properties.get(bdKey);
            if (Objects.nonNull(bdProp)) {
                prop = bdProp;
            }
        }
        return prop;
    }

    /**
     * 将采集的数据值映射到动态实体子单据体,subEntryKey保持与解析的数据一致
     *
     * @param currentObj            当前实体对象
     * @param allData               数据包原始数据
     * @param packetSubEntryDataList 采集的单据分录数据
     * @param newEntry              当前分录新增行DynamicObject
     * @param subEntryKey           子表格式在原始数据中的key
     * @param entryLine             当前分录行
     * @param dataMap               数据编码map
     * @param fillSuccessDyo        同步成功的单据
     * @param coverFields           覆盖字段
     */
    private void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData, List<Map<String, Object>> packetSubEntryDataList, DynamicObject newEntry, String subEntryKey, int entryLine, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo, List<String> coverFields) {
        //定位子分录数据
        DynamicObjectCollection subEntrys = newEntry.getDynamicObjectCollection(subEntryKey);
        // Clears existing sub-entry rows so that the result mirrors the packet list exactly.
        subEntrys.clear();
        DataEntityPropertyCollection properties = subEntrys.getDynamicObjectType().getProperties();
        for (int subEntryIndex = 0; subEntryIndex < packetSubEntryDataList.size(); subEntryIndex++) {
            Map<String, Object> subEntryData = packetSubEntryDataList.get(subEntryIndex);
            subEntryData.remove("$pk");
            subEntryData.remove("$id");
            DynamicObject newSubEntry = subEntrys.addNew();
            for (Map.Entry<String,Object> entryData:subEntryData.entrySet()){
                String subEntryFieldKey = entryData.getKey();
                IDataEntityProperty prop = getProperty(properties, subEntryFieldKey);
                if (Objects.nonNull(prop)) {
                    Object value = entryData.getValue();
                    if (prop instanceof BasedataProp) {
                        //定位子对应属性的基础资料
                        List<String> bdValInfo = getSubEntryBdValInfo(allData, subEntryKey, entryLine, subEntryIndex, prop);

                        if (prop instanceof CreaterProp) {
                            setBillCreatorObjVal(newSubEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        } else if (coverFields.contains(prop.getName()) && !(prop instanceof ModifierProp)) {
                            coverAdminInfo(newSubEntry, prop);
                        } else if (!(prop instanceof ModifierProp)) {
                            setBaseDataObjVal(newSubEntry, bdValInfo, (BasedataProp) prop, dataMap, fillSuccessDyo);
                        }
                    } else if ((prop instanceof MulBasedataProp)) {
                        //待完成
                    } else {
                        // Sub-entry dates are converted directly. The creation-date and
                        // modification-date cover handling used for header and entries does not
                        // apply here.
                        if (prop instanceof DateTimeProp){
                            newSubEntry.set(prop, PacketValueConverter.toDate(value));
                        }else if (prop instanceof DecimalProp){
                            newSubEntry.set(prop, PacketValueConverter.toDecimal(value));
                        }else if (prop instanceof BooleanProp){
                            newSubEntry.set(prop, PacketValueConverter.toBoolean(value));
                        }else{
                            newSubEntry.set(prop, value);
                        }
                    }
                }else {
                    // The message reports the field key and the bill's display name, not the
                    // sub-entry name.
                    LocaleString entityDisplayName = currentObj.getDynamicObjectType().getDisplayName();
                    String msgTpl = ResManager.loadKDString("元数据不匹配，子单据体分录字段“%1$s”在当前环境的“%2$s”实体上不存在。", "JsonDataPacketImpl_14", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, subEntryFieldKey,entityDisplayName));
                }
            }
        }
    }

    /**
     * Applies only when coverConfig is "all": it writes the current user object and its id into
     * the field and its _id companion. With any other setting the field is left as it was and the
     * packet value is ignored.
     */
    private void coverAdminInfo(DynamicObject currentObj, IDataEntityProperty prop) {
        if ("all".equals(coverConfig)) {
            currentObj.set(prop, this.curUser);
            currentObj.set(prop.getName() + "_id", RequestContext.get().getCurrUserId());
        }
    }

    /**
     * Under "all", new bills get the current user and existing bills keep their creator. Otherwise
     * the creator is resolved from packet info like any basedata, and an empty or null info list
     * leaves it unset.
     */
    private void setBillCreatorObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo) {
        if ("all".equals(coverConfig)) {
            if (isNew()) {
                currentObj.set(prop, curUser);
                currentObj.set(prop.getName() + "_id", RequestContext.get().getCurrUserId());
            }
        } else if ((Objects.nonNull(bdValInfo)) && (!bdValInfo.isEmpty())) {
            // Info order is entity number, number field, id, number, matching getEntryBdValInfo.
            DynamicObject user = getBdFromFilter(bdValInfo.get(0), bdValInfo.get(1), bdValInfo.get(2), bdValInfo.get(3), dataMap, fillSuccessDyo);
            if (Objects.isNull(user)) {
                String displayName = prop.getDisplayName().getLocaleValue();
                String baseDataEntityNumber = bdValInfo.get(0);
                String baseDataEntityName = EntityMetadataCache.getDataEntityType(baseDataEntityNumber).getDisplayName().getLocaleValue();
                String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据；", "JsonDataPacketImpl_13", "sys-ricc-platform");
                // A missing user aborts the import. The message shows the field name, the packet
                // number and the basedata entity's name and number.
                throw new RiccBizException(String.format(msgTpl, displayName, bdValInfo.get(3), baseDataEntityName, baseDataEntityNumber));
            }
            currentObj.set(prop, user);
            currentObj.set(prop.getName() + "_id", user.getPkValue());
        }
    }

    /**
     * Under "all", new bills get the current time and existing ones keep their date. Otherwise the
     * packet value is converted with PacketValueConverter.toDate.
     */
    private void setBillCreateDateVal(DynamicObject currentObj, Object dateObj, IDataEntityProperty prop) {
        if ("all".equals(coverConfig)) {
            if (isNew()) {
                currentObj.set(prop, new Date());
            }
        } else {
            currentObj.set(prop, PacketValueConverter.toDate(dateObj));
        }
    }

    /**
     * Resolves the basedata through getBdFromFilter and writes both the object and its primary key
     * into the _id companion. A record that cannot be found throws, so one bad reference fails the
     * whole bill.
     */
    private void setBaseDataObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo) {
        if ((Objects.nonNull(bdValInfo)) && (!bdValInfo.isEmpty())) {
            String basedataEntityNumber = bdValInfo.get(0);
            String numberVal = bdValInfo.get(3);
            DynamicObject bd = getBdFromFilter(basedataEntityNumber, bdValInfo.get(1), bdValInfo.get(2), numberVal, dataMap, fillSuccessDyo);
            if (Objects.isNull(bd)) {
                String displayName = prop.getDisplayName().getLocaleValue();
                String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber).getDisplayName().getLocaleValue();
                String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据；", "JsonDataPacketImpl_13", "sys-ricc-platform");
                throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));
            }
            currentObj.set(prop, bd);
            currentObj.set(prop.getName() + BASEDATA_ID_PROP_SUFFIX, bd.getPkValue());
        }
    }

    /**
     * 设置多基础资料值
     * <p>
     * 1. 表头/表体中的多基础资料值同步
     * </p>
     * <p>
     * 2. 表体子单据体分录值同步待定。
     * </p>
     */
    private void setMultiBaseDataObjVal(DynamicObject currentObj, Object bdValInfo, IDataEntityProperty prop, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo) {
        // Header multi-basedata info is a map rather than a list. Every content row uses the map's
        // "type" as entity, and each row is read as [id, number].
        if (Objects.nonNull(bdValInfo)) {
            Map<String, String> bdValueMap = (Map<String, String>) bdValInfo;
            String basedataEntityNumber = bdValueMap.get("type");
            String numberField = bdValueMap.get(NUMBER_FIELD);
            JSONArray arrays = (JSONArray) JSON.toJSON(bdValueMap.get(CONTENT));
            // Clears existing values first, so the field ends up holding exactly the packet's
            // references.
            DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection(prop);
            basedatas.clear();
            for (int i = 0; i < arrays.size(); i++) {
                JSONArray value = arrays.getJSONArray(i);
                String numberVal = value.getString(1);
                DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, value.getString(0), numberVal, dataMap, fillSuccessDyo);
                // The first unresolved reference throws. Rows already added in this call stay in
                // the cleared collection when that happens.
                if (Objects.isNull(bd)) {
                    String displayName = prop.getDisplayName().getLocaleValue();
                    String baseDataEntityName = EntityMetadataCache.getDataEntityType(basedataEntityNumber).getDisplayName().getLocaleValue();
                    String msgTpl = ResManager.loadKDString("“%1$s”字段设值失败，在当前环境中不存在编码为%2$s的%3$s(%4$s)数据；", "JsonDataPacketImpl_13", "sys-ricc-platform");
                    throw new RiccBizException(String.format(msgTpl, displayName, numberVal, baseDataEntityName, basedataEntityNumber));
                }
                DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                newRow.set("fbasedataid", bd);
                basedatas.add(newRow);
            }
        }
    }

    /**
     * 按系统参数配置的查询方式（ID/编码）查找基础资料，找不到时从本次同步成功的数据中匹配
     */
    public DynamicObject getBdFromFilter(final String entityName, final String numberField, Object id, final String number, JSONObject dataMap, Map<String, DynamicObject> fillSuccessDyo) {
        // Cache first, then a query built from bdQueryMethod, then, as a last resort, a record
        // written earlier in this run found through dataMap and fillSuccessDyo. Returns null when
        // all three miss, and callers turn null into an error.
        Map<String, DynamicObject> bdCache = (Map<String, DynamicObject>) this.bdCaches.computeIfAbsent(entityName, k -> {
            return new HashMap(8);
        });
        // The key uses the raw id before conversion. Example: "bd_customer", "number", "123",
        // "C01" give "bd_customernumber123C01".
        String cacheKey = entityName + numberField + id + number;
        DynamicObject cacheObj = (DynamicObject)bdCache.get(cacheKey);
        if (cacheObj != null) {
            return cacheObj;
        } else {
            QFilter filter = null;
            id = idCovert(entityName, id);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            DataEntityPropertyCollection properties = entityType.getProperties();
            // Whether the entity has the named number field decides if the number can join the
            // filter at all.
            boolean containsNumber = properties.containsKey(numberField);
            // Code 0 matches id only. Code 1 matches number only and requires the field. Code 2
            // matches id or number. Any other code, including 3 and -1, matches id and adds the
            // number condition only when both field and value exist.
            switch(this.bdQueryMethod) {
                case 0:
                    filter = new QFilter("id", "=", id);
                    break;
                case 1:
                    if (containsNumber) {
                        filter = new QFilter(numberField, "=", number);
                    } else {
                        String msg = ResManager.loadKDString("基础资料“%1$s”不存在标识为“%2$s”编码字段，不能作为查询唯一值，请联系管理员。", "JsonDataPacketImpl_22", "sys-ricc-platform");
                        throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField));
                    }
                    break;
                default:
                    filter = new QFilter("id", "=", id);
                    if (containsNumber && !StringUtils.isEmpty(number)) {
                        filter.and(numberField, "=", number);
                    }
                    break;
                case 2:
                    filter = new QFilter("id", "=", id);
                    if (containsNumber && !StringUtils.isEmpty(number)) {
                        filter.or(numberField, "=", number);
                    }
            }
            // For number-based rules on entities with boid and iscurrentversion, only the current
            // version row counts. Otherwise several history rows sharing one number would match.
            if (0 != this.bdQueryMethod) {
                //判断参与数据交流的基础资料是否带历史版本
                boolean containsBoId = properties.containsKey("boid");
                boolean containsIsCurrentVersion = properties.containsKey("iscurrentversion");
                if ((containsBoId) && (containsIsCurrentVersion)) {
                    logger.info("基础资料：" + entityName + "为带历史版本基础资料，添加iscurrentversion='1'过滤条件");
                    filter.and("iscurrentversion", "=", "1");
                }
            }
            StringBuilder selectFields = new StringBuilder(ID);
            if (containsNumber) {
                selectFields.append(",").append(numberField);
            }
            // A limit of -1 fetches every matching key. getBdFromCacheResult then picks one record
            // from several.
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{filter}, null, -1);
            DynamicObject bd = null;
            if (CollectionUtils.isNotEmpty(idList)) {
                DynamicObject[] baseDataObj = BusinessDataServiceHelper.load(idList.toArray(), entityType);
                // Keys the loaded records by primary key. On a duplicate key the later one wins.
                Map<Object, DynamicObject> baseDataMap = Arrays.stream(baseDataObj).collect(Collectors.toMap(DataEntityBase::getPkValue, (e) -> {
                    return e;
                }, (n1, n2) -> {
                    return n2;
                }));
                bd = this.getBdFromCacheResult(numberField, id, number, entityType, containsNumber, baseDataMap);
            }

            // Only hits are cached, so a miss is queried again on the next call.
            if (bd != null) {
                bdCache.put(cacheKey, bd);
            } else {
                // Fallback: dataMap, keyed by the converted id as text, gives a keyfieldsValue.
                // That value in turn keys a record in fillSuccessDyo.
                JSONObject current = dataMap.getJSONObject(id.toString());
                if (current != null) {
                    String keyFieldsValue = current.getString("keyfieldsValue");
                    DynamicObject dyo = (DynamicObject)fillSuccessDyo.get(keyFieldsValue);
                    if (dyo != null) {
                        bd = dyo;
                        bdCache.put(cacheKey, dyo);
                    }
                }
            }

            return bd;
        }
    }

    /**
     * Chooses one record from the query result. An empty result gives null and a single hit is
     * returned directly. With several hits and a usable number, the number decides. Without a
     * number, the hit whose key equals id is used.
     */
    private DynamicObject getBdFromCacheResult(String numberField, Object id, String number, MainEntityType entityType, boolean containsNumber, Map<Object, DynamicObject> baseDataMap) {
        DynamicObject bd = null;
        if (baseDataMap.isEmpty()) {
            return bd;
        } else if (baseDataMap.size() == 1) {
            bd = (DynamicObject)baseDataMap.values().iterator().next();
        } else if (containsNumber && !StringUtils.isEmpty(number)) {
            // Counts number matches whose key differs from id. A match whose key equals id returns
            // at once, before it is counted.
            int numberValueCount = 0;
            Iterator<DynamicObject> iterator = baseDataMap.values().iterator();

            while(iterator.hasNext()) {
                DynamicObject bdObj = iterator.next();
                String numberValue = bdObj.getString(numberField);
                if (StringUtils.equals(numberValue, number)) {
                    bd = bdObj;
                    // Example: id 9, hits 5 and 9 both numbered "C01". Key 9 is returned whichever
                    // comes first, because the count only reaches 1 before it is met.
                    if (id.equals(bdObj.getPkValue())) {
                        return bdObj;
                    }

                    ++numberValueCount;
                }
            }

            // At most one number match, or none, which returns null. Two or more non-id matches
            // mean the number is ambiguous and the import stops.
            if (numberValueCount < 2) {
                return bd;
            } else {
                String msg = ResManager.loadKDString("“%1$s”同步失败，通过“%2$s”字段编码“%3$s”找到多条数据，未匹配到唯一值，请在系统中处理后再进行同步。", "JsonDataPacketImpl_26", "sys-ricc-platform");
                throw new RiccBizException(String.format(msg, entityType.getDisplayName(), numberField, number));
            }
        } else {
            // The id must have the same type as the primary keys for this lookup to hit, which
            // idCovert provides for numeric ids.
            bd = baseDataMap.get(id);
            return bd;
        }
        return bd;
    }

    /**
     * 查询数据包系统参数设置
     *
     * @return 0：仅ID，1：仅编码，2：ID或编码，3：ID且编码
     */
    private int getBdQueryMethod() {
        // -1 when no config record exists, which sends getBdFromFilter's switch to its
        // id-and-number default.
        int key = -1;
        DynamicObject data = BusinessDataServiceHelper.loadSingle("ricc_initconfig", "id,comparekey", new QFilter[0]);
        if (data != null) {
            key = data.getInt("comparekey");
        }
        return key;
    }

    /**
     * Named values for the lookup codes. getBdFromFilter's switch compares the same numbers as
     * literals.
     */
    interface BaseDataQueryMethods {
        int ONLY_ID = 0;
        int ONLY_NUMBER = 1;
        int ID_OR_NUMBER = 2;
        int ID_AND_NUMBER = 3;
    }
}
