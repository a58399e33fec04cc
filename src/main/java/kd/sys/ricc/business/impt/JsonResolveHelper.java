/*
 * Turns an exported configuration packet into new DynamicObjects of the entity named by a
 * configuration item, and then into maps for comparison. The packet is either one JSON file or a
 * zip of JSON files in attachment storage. resolveJsonFile opens the file and buildDynamicObject
 * parses each JSON document keyed by record id. map2DynamicObject then walks each record's "data"
 * section, handing entry collections to map2Entry and map2SubEntry, and resolves base data
 * references from the parallel "bd" sections through getBdFromFilter. Those lookups follow the
 * comparekey setting in ricc_initconfig and are memoised in a static per-entity cache that every
 * call shares.
 */
package kd.sys.ricc.business.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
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
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonImportHelper;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.setter.PacketValueConverter;

/**
 * All members are static, so bdCaches is the only state kept between calls, and every import
 * running in the process shares it.
 */
public class JsonResolveHelper {
    private static final Log logger = LogFactory.getLog(JsonResolveHelper.class);
    private static final String FILE_SUFFEX_JSON = ".json";
    private static final String ZIP = ".zip";
    public static final String MAIN_ORG = "mainOrg";
    /**
     * Same key the bd sections use to name the field holding a base data code; the readers below
     * spell it as a literal.
     */
    public static final String NUMBER_FIELD = "numberField";
    //基础资料bd字段信息数组中，编码值所在的下标
    public static final Integer NUMBER_VAL_INDEX = 3;
    private static final String ID = "id";
    private static final String ENTRYID = "entryid";
    private static final String MASTERID = "masterid";
    /**
     * getProperty strips this suffix to reach the base data property, and the base data setters
     * write the found primary key to the property name plus this suffix.
     */
    private static final String BASEDATA_ID_PROP_SUFFIX = "_id";
    private static final String CONTENT = "content";
    /**
     * Outer key is a base data entity number; the inner key is the entity, numberField, raw id and
     * code string built in getBdFromFilter. It is filled lazily and only with successful lookups.
     * Nothing in this class removes entries, so a hit is reused for as long as the class stays
     * loaded, while misses are queried again every time.
     */
    private static final Map<String, Map<String, DynamicObject>> bdCaches = new ConcurrentHashMap<>(8);

    /**
     * Resolves the stored path to a real path and decides the format by file suffix alone. It
     * returns one flattened map per record, in file order, and for a zip in archive entry order.
     * Any failure, including a parse or lookup error, is rethrown as a KDException carrying only
     * the original message. configItemId must name a ricc_configitems row with a "page" reference,
     * because buildDynamicObject reads it.
     */
    public static List<Map<String, Object>> resolveJsonFile(String fileUrl, Long configItemId) throws KDException {
        fileUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl);
        String fileName = FileUtils.getFileNameFromPath(fileUrl);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, Object>> dataList = new LinkedList();
        // Loaded once and reused for every document, including every entry of a zip.
        DynamicObject configItemObj = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(configItemId, "ricc_configitems");
        if (fileName.endsWith(".json")) {
            try {
                InputStream in = fileService.getInputStream(fileUrl);
                // Holds the primary failure so that a failure while closing is attached as
                // suppressed instead of replacing it, the same handling try-with-resources gives.
                Throwable error = null;

                try {
                    List<DynamicObject> datas = buildDynamicObject(in, configItemObj);
                    for (DynamicObject object : datas) {
                        // The template is rebuilt for each object from that object's own entity
                        // type.
                        Map<String, Object> compareRequiresPropMap = getCompareRequiresPropMap(object.getDataEntityType().getProperties());
                        dataList.add(DynamicObjectUtil.object2Map(object, compareRequiresPropMap));
                    }
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    if (in != null) {
                        if (error != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (Exception e) {
                // This branch wraps the failure without logging it, unlike the zip branch below.
                throw new KDException(e.getMessage());
            }
        } else {
            // The suffix test is case sensitive, so a name such as "DATA.JSON" or "pack.Zip" ends
            // in the error below.
            if (!fileName.endsWith(".zip")) {
                String msgTpl = ResManager.loadKDString("文件“%s”无法识别为json或者zip文件，请重新打包进行传输同步或联系管理员进行处理。", "JsonResolveHelper_0", "sys-ricc-platform", new Object[]{fileName});
                throw new KDException(msgTpl);
            }

            try {
                InputStream in = fileService.getInputStream(fileUrl);
                Throwable error = null;

                try {
                    ZipInputStream zipInputStream = new ZipInputStream(in);
                    Throwable zipError = null;

                    try {
                        ZipEntry nextEntry;
                        // getNextEntry moves to the next entry, and the read loop below stops at
                        // the end of the current entry, not at the end of the archive.
                        while((nextEntry = zipInputStream.getNextEntry()) != null) {
                            String name = nextEntry.getName();
                            // Attachment descriptor entries ending in "_attach.json" and the
                            // "attach/" folder entry are skipped. Every other entry, including any
                            // other folder entry, is parsed as a data document.
                            if (!name.endsWith("_attach.json") && !name.equals("attach/")) {
                                // The entry is copied into memory first, so buildDynamicObject
                                // receives a stream bounded to this entry alone.
                                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                byte[] buffer = new byte[1024];

                                int bytesRead;
                                while((bytesRead = zipInputStream.read(buffer)) != -1) {
                                    bos.write(buffer, 0, bytesRead);
                                }

                                // Records of this entry are appended after those of earlier
                                // entries, keeping document order within it.
                                List<DynamicObject> datas = buildDynamicObject(new ByteArrayInputStream(bos.toByteArray()), configItemObj);
                                for (DynamicObject object : datas) {
                                    Map<String, Object> compareRequiresPropMap = getCompareRequiresPropMap(object.getDataEntityType().getProperties());
                                    dataList.add(DynamicObjectUtil.object2Map(object, compareRequiresPropMap));
                                }
                            }
                        }
                    } catch (Throwable t) {
                        zipError = t;
                        throw t;
                    } finally {
                        if (zipInputStream != null) {
                            if (zipError != null) {
                                try {
                                    zipInputStream.close();
                                } catch (Throwable closeError) {
                                    zipError.addSuppressed(closeError);
                                }
                            } else {
                                zipInputStream.close();
                            }
                        }

                    }
                } catch (Throwable t) {
                    error = t;
                    throw t;
                } finally {
                    if (in != null) {
                        if (error != null) {
                            try {
                                in.close();
                            } catch (Throwable closeError) {
                                error.addSuppressed(closeError);
                            }
                        } else {
                            in.close();
                        }
                    }

                }
            } catch (Exception e) {
                // Logged here before being wrapped, which keeps the stack trace that the
                // KDException message alone drops.
                logger.error(e);
                throw new KDException(e.getMessage());
            }
        }

        return dataList;
    }

    /**
     * Expects a JSON object whose top-level keys are record ids, plus an optional "entityType"
     * marker. Each value holds a "data" section, a "bd" section and one section per entry
     * collection. OrderedField keeps the file's key order, so the returned list follows it. A
     * missing marker is only logged, and every remaining key is still treated as an id. Each
     * object is newly created for the entity given by the config item's page number, not by the
     * marker.
     */
    public static List<DynamicObject> buildDynamicObject(InputStream in, DynamicObject configItemObj) {
        String resStr = FileUtils.inputStreamToString(in);
        JSONObject dataMap = (JSONObject)JSON.parseObject(resStr, new TypeReference<JSONObject>() {
        }, new Feature[]{Feature.OrderedField});
        if (dataMap.containsKey("entityType") && dataMap.get("entityType") != null) {
            // Removed so that keySet below yields only record ids; a document with the marker and
            // two records gives two objects.
            dataMap.remove("entityType");
        } else {
            logger.error("文件中没有获取到实体类型entityType，请检查包文件是否被篡改或内容损坏。");
        }

        String entityName = configItemObj.getDynamicObject("page").getString("number");
        Set<String> idSet = dataMap.keySet();
        List<DynamicObject> objects = new ArrayList(idSet.size());

        for (Object id : idSet) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            // The key string becomes the primary key through JsonImportHelper.idCovert, a
            // different converter from this class's own idCovert.
            obj.set("id", JsonImportHelper.idCovert(entityName, id));
            Map<String, Object> alldata = (Map)dataMap.get(id);
            map2DynamicObject(obj, alldata, dataMap, entityName);
            objects.add(obj);
        }

        return objects;
    }

    /**
     * Builds one "in" condition per key property, over the values that property has across the
     * given record ids, and ANDs them together. Example: key properties number and org over two
     * records give number in {A01, A02} and org.number in {O1}. It returns null when queryKeyProps
     * is empty. A record whose value is null contributes nothing, and a property with no values
     * still adds an "in" over an empty set.
     */
    private static QFilter getKeyFieldFilter(JSONObject dataMap, List<Object> ids, Set<IDataEntityProperty> queryKeyProps) {
        QFilter filter = null;

        for (IDataEntityProperty prop : queryKeyProps) {
            Set<Object> valueSet = new HashSet(4);

            for (Object id : ids) {
                Object keyFieldValue = getPropValueFromDataMap(id.toString(), prop, dataMap);
                if (Objects.nonNull(keyFieldValue)) {
                    valueSet.add(keyFieldValue);
                }
            }

            String propName = prop.getName();
            if (prop instanceof BasedataProp) {
                // Base data is matched on its code because the packet's bd array carries the code,
                // not the target system's id.
                propName = prop.getName() + ".number";
            }

            // The first condition seeds the filter and later ones are ANDed onto it.
            if (filter == null) {
                filter = new QFilter(propName, "in", valueSet);
                continue;
            }

            filter.and(new QFilter(propName, "in", valueSet));
        }

        return filter;
    }

    /**
     * Keeps the entity properties whose names appear in keyFieldsSet. A name with no matching
     * property is dropped without notice, so the result can be smaller than the set.
     */
    private static Set<IDataEntityProperty> getQueryKeyProps(String entityName, Set<String> keyFieldsSet) {
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(entityName).getProperties();
        Set<IDataEntityProperty> queryKeyProps = new HashSet(4);

        for (IDataEntityProperty property : properties) {
            for (String keyField : keyFieldsSet) {
                if (property.getName().equals(keyField)) {
                    queryKeyProps.add(property);
                }
            }
        }

        return queryKeyProps;
    }

    /**
     * Reads the value that can be compared with a stored field: multilingual text in the request
     * language, base data by code, and anything else as the raw data value. The record must exist
     * in dataMap, and its "bd" section is only read for base data properties.
     */
    private static Object getPropValueFromDataMap(String id, IDataEntityProperty prop, JSONObject dataMap) {
        Object keyFiledValue = null;
        String name = prop.getName();
        JSONObject bdObject = dataMap.getJSONObject(id).getJSONObject("bd");
        JSONObject dataObject = dataMap.getJSONObject(id).getJSONObject("data");
        JSONObject jsonObject;
        if (prop instanceof MuliLangTextProp) {
            jsonObject = dataObject.getJSONObject(name);
            if (jsonObject != null) {
                // Multilingual values are keyed by the name of the request's language enum.
                keyFiledValue = jsonObject.get(RequestContext.get().getLang().name());
            }
        } else if (prop instanceof BasedataProp) {
            JSONArray jsonArray = bdObject.getJSONArray(name);
            if (jsonArray != null && !jsonArray.isEmpty()) {
                // A bd array holds entity number, number field, id and code, so this index picks
                // the code.
                keyFiledValue = jsonArray.toArray()[NUMBER_VAL_INDEX];
            }
        } else {
            keyFiledValue = dataObject.get(name);
        }

        return keyFiledValue;
    }

    /**
     * Loads existing records that match the packet's key fields and indexes them by a composite
     * key. The key concatenates each key field's value in keyFieldsSet iteration order. Example:
     * key fields number and org with values A01 and O1 give "A01O1". A caller must build its
     * lookup key from the same set in the same order. With no matching key properties the filter
     * is null and an empty map is returned without a query.
     */
    private static Map<String, DynamicObject> loadDynamicObject2Map(String entityName, JSONObject dataMap, List<Object> ids, Set<String> keyFieldsSet) {
        Set<IDataEntityProperty> queryKeyProps = getQueryKeyProps(entityName, keyFieldsSet);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        QFilter filter = getKeyFieldFilter(dataMap, ids, queryKeyProps);
        Map<String, DynamicObject> idsMap = new HashMap(4);
        if (filter != null) {
            // Primary keys are queried first, then the full objects are loaded for them.
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityName, filter.toArray(), (String)null, -1);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entityName));

            for (DynamicObject dy : dynamicObjects) {
                StringBuilder tarKey = new StringBuilder();

                for (String key : keyFieldsSet) {
                    IDataEntityProperty property = (IDataEntityProperty)entityType.getProperties().get(key);
                    if (property instanceof BasedataProp) {
                        // Base data contributes its "number", which matches the ".number"
                        // condition used in getKeyFieldFilter.
                        tarKey.append((Object)((DynamicObject)dy.get(key)).get("number"));
                    } else if (property instanceof MuliLangTextProp) {
                        tarKey.append(((Map)dy.get(key)).get(RequestContext.get().getLang().name()));
                    } else {
                        tarKey.append(dy.getString(key));
                    }
                }

                idsMap.put(tarKey.toString(), dy);
            }
        }

        return idsMap;
    }

    /**
     * Builds a template keyed by property name. Plain and flex fields map to "". Single base data
     * maps to its number property, "name" and "id"; multi base data maps to its number property
     * and "name"; an entry maps to a recursive template of its row properties. Localised and
     * attachment properties are left out. Example: a text field plus a base data field whose
     * number property is "number" give {text:"", bd:{number:"", name:"", id:""}}.
     */
    public static Map<String, Object> getCompareRequiresPropMap(DataEntityPropertyCollection properties) {
        Map<String, Object> propertyMap = new HashMap(4);

        for (IDataEntityProperty property : properties) {
            String propertyKey = property.getName();
            // Flex is tested first, so a flex field always maps to "" whatever other type it also
            // has.
            if (property instanceof FlexProp) {
                propertyMap.put(propertyKey, "");
            } else {
                if (property instanceof DynamicLocaleProperty || property instanceof AttachmentProp) {
                    continue;
                }

                String numberProp;
                if (property instanceof BasedataProp) {
                    Map<String, Object> baseDataMap = new HashMap(4);
                    numberProp = ((BasedataProp)property).getNumberProp();
                    baseDataMap.put(numberProp, "");
                    baseDataMap.put("name", "");
                    baseDataMap.put("id", "");
                    propertyMap.put(propertyKey, baseDataMap);
                } else if (property instanceof MulBasedataProp) {
                    Map<String, Object> mulBaseDataMap = new HashMap(4);
                    numberProp = ((MulBasedataProp)property).getNumberProp();
                    mulBaseDataMap.put(numberProp, "");
                    mulBaseDataMap.put("name", "");
                    propertyMap.put(propertyKey, mulBaseDataMap);
                } else if (property instanceof EntryProp) {
                    // The recursion also covers sub entries and any deeper collections.
                    DataEntityPropertyCollection entryProperties = ((EntryProp)property).getDynamicCollectionItemPropertyType().getProperties();
                    Map<String, Object> entryMap = getCompareRequiresPropMap(entryProperties);
                    propertyMap.put(propertyKey, entryMap);
                } else {
                    propertyMap.put(propertyKey, "");
                }
            }
        }

        return propertyMap;
    }

    /**
     * Copies one record's "data" section onto currentObj property by property, and ignores keys
     * that match no property. Base data values are not taken from "data" but resolved from the
     * "bd" section under the same property name. Entry rows take their base data from the
     * record-level section named after the entry. Nothing happens when currentObj or "data" is
     * null. The $pk and $id markers are removed from the parsed map itself.
     */
    public static void map2DynamicObject(DynamicObject currentObj, Map<String, Object> alldata, JSONObject dataMap, String entityNumber) {
        Map<String, Object> billMap = (Map)alldata.get("data");
        Map<String, Object> bdMap = (Map)alldata.get("bd");
        if (currentObj != null && billMap != null) {
            billMap.remove("$pk");
            billMap.remove("$id");
            DataEntityPropertyCollection properties = currentObj.getDataEntityType().getProperties();

            for (Map.Entry<String, Object> entry : billMap.entrySet()) {
                String key = (String)entry.getKey();
                // A key such as "org_id" resolves to the "org" base data property and takes the
                // base data branch.
                IDataEntityProperty prop = getProperty(properties, key);
                if (prop != null) {
                    // id and masterid skip the chain and are converted with this entity's number
                    // at the bottom, so "100" becomes 100L.
                    if (!prop.getName().equals("id") && !prop.getName().equals("masterid")) {
                        if (prop instanceof BasedataProp) {
                            Object bdValInfo = bdMap.get(prop.getName());
                            // Creator is tested inside the base data branch, so only base data
                            // subtypes reach it. Modifier is skipped and keeps the new object's
                            // default.
                            if (prop instanceof CreaterProp) {
                                setBillCreatorObjVal(currentObj, (List)bdValInfo, (BasedataProp)prop, dataMap);
                                continue;
                            }

                            if (prop instanceof ModifierProp) {
                                continue;
                            }

                            setBaseDataObjVal(currentObj, (List)bdValInfo, (BasedataProp)prop, dataMap);
                            continue;
                        }

                        // Attachment fields fail this test and continue down the chain to the
                        // later type checks.
                        if (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp)) {
                            Object bdValInfo = bdMap.get(prop.getName());
                            setMultiBaseDataObjVal(currentObj, bdValInfo, prop, dataMap);
                            continue;
                        }

                        if (prop instanceof DateTimeProp) {
                            if (prop instanceof CreateDateProp) {
                                setBillCreateDateVal(currentObj, entry.getValue(), prop);
                                continue;
                            }

                            // Modify date is never copied from the packet; creation date is.
                            if (prop instanceof ModifyDateProp) {
                                continue;
                            }

                            currentObj.set(prop, PacketValueConverter.toDate(entry.getValue()));
                            continue;
                        }

                        if (prop instanceof DecimalProp) {
                            currentObj.set(prop, PacketValueConverter.toDecimal(entry.getValue()));
                            continue;
                        }

                        if (prop instanceof BooleanProp) {
                            currentObj.set(prop, Boolean.valueOf(PacketValueConverter.toBoolean(entry.getValue())));
                            continue;
                        }

                        if (prop instanceof EntryProp) {
                            // The whole collection is rebuilt from billMap's list. Passing the key
                            // lets map2Entry find both the rows and the record-level bd section
                            // named after the entry.
                            map2Entry(currentObj, alldata, billMap, key, dataMap, entityNumber);
                            continue;
                        }

                        currentObj.set(prop, entry.getValue());
                        continue;
                    }

                    currentObj.set(prop, idCovert(entityNumber, entry.getValue()));
                }
            }

        }
    }

    /**
     * bdValInfo is a map with "type" (the base data entity), "numberField", and "content", a list
     * of [id, code] pairs. Existing rows are cleared, then one row per resolved item is added
     * through "fbasedataid". Items that cannot be resolved are dropped, so three pairs with one
     * unknown give two rows. A null bdValInfo leaves the collection untouched.
     */
    private static void setMultiBaseDataObjVal(DynamicObject currentObj, Object bdValInfo, IDataEntityProperty prop, JSONObject dataMap) {
        if (bdValInfo != null) {
            Map<String, String> bdValueMap = (Map)bdValInfo;
            String basedataEntityNumber = (String)bdValueMap.get("type");
            String numberField = (String)bdValueMap.get("numberField");
            JSONArray arrays = (JSONArray)JSON.toJSON(bdValueMap.get("content"));
            DynamicObjectCollection basedatas = currentObj.getDynamicObjectCollection(prop);
            basedatas.clear();

            for(int i = 0; i < arrays.size(); ++i) {
                JSONArray value = arrays.getJSONArray(i);
                String numberVal = value.getString(1);
                DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, value.getString(0), numberVal, dataMap);
                if (bd != null) {
                    DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                    newRow.set("fbasedataid", bd);
                    basedatas.add(newRow);
                }
            }
        }

    }

    /**
     * Prefers the base data property when the key ends in "_id": for "org_id" with an "org"
     * property it returns "org". Otherwise it returns the property with the exact name, or null.
     * lastIndexOf strips only the final suffix, so "a_id_id" looks up "a_id".
     */
    private static IDataEntityProperty getProperty(DataEntityPropertyCollection properties, String propkey) {
        IDataEntityProperty prop = (IDataEntityProperty)properties.get(propkey);
        if (propkey.endsWith("_id")) {
            String bdKey = propkey.substring(0, propkey.lastIndexOf("_id"));
            IDataEntityProperty bdProp = (IDataEntityProperty)properties.get(bdKey);
            if (bdProp != null) {
                prop = bdProp;
            }
        }

        return prop;
    }

    /**
     * Four entity numbers keep their ids as given, and any other id is parsed as a long. Example:
     * "42" becomes 42L, while "abc" is logged and returned unchanged.
     */
    private static Object idCovert(String entityName, Object id) {
        if (!"sch_job".equals(entityName) && !"sch_schedule".equals(entityName) && !"bos_entityobject".equals(entityName) && !"sch_taskdefine".equals(entityName)) {
            try {
                id = Long.parseLong(id.toString());
            } catch (NumberFormatException e) {
                logger.error("idCovert发生异常", e);
            }
        }

        return id;
    }

    /**
     * Takes the same four-slot list as setBaseDataObjVal: entity number, number field, id and
     * code. It sets both the reference and its "_id" companion to the found primary key. When
     * nothing is found, the creator stays unset.
     */
    private static void setBillCreatorObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap) {
        if (bdValInfo != null && !bdValInfo.isEmpty()) {
            DynamicObject user = getBdFromFilter((String)bdValInfo.get(0), (String)bdValInfo.get(1), bdValInfo.get(2), (String)bdValInfo.get(3), dataMap);
            if (user != null) {
                currentObj.set(prop, user);
                currentObj.set(prop.getName() + "_id", user.getPkValue());
            }

        }
    }

    /**
     * Creation date is copied from the packet for header and entry rows, whereas modify date is
     * never set by the mappers.
     */
    private static void setBillCreateDateVal(DynamicObject currentObj, Object dateObj, IDataEntityProperty prop) {
        currentObj.set(prop, PacketValueConverter.toDate(dateObj));
    }

    /**
     * The slots are entity, number field, id and code. Example: [bd_material, number, 1001, A01]
     * looks up bd_material by id 1001 and/or code A01, depending on the comparekey mode. A null or
     * empty list leaves the field unset.
     */
    private static void setBaseDataObjVal(DynamicObject currentObj, List<String> bdValInfo, BasedataProp prop, JSONObject dataMap) {
        if (bdValInfo != null && !bdValInfo.isEmpty()) {
            String basedataEntityNumber = (String)bdValInfo.get(0);
            String numberField = (String)bdValInfo.get(1);
            String numberVal = (String)bdValInfo.get(3);
            DynamicObject bd = getBdFromFilter(basedataEntityNumber, numberField, bdValInfo.get(2), numberVal, dataMap);
            if (bd != null) {
                currentObj.set(prop, bd);
                currentObj.set(prop.getName() + "_id", bd.getPkValue());
            }

        }
    }

    /**
     * Finds an existing base data record for a packet reference, first in bdCaches and then by
     * query. The filter depends on comparekey: 0 matches id, 1 matches code, 2 matches id or code,
     * and 3 or any other value matches id and code. That includes -1, returned when no config row
     * exists. The code condition is used only when the entity has numberField, and for modes 2 and
     * 3 only when the code is non-empty. Only non-null results are cached.
     */
    private static DynamicObject getBdFromFilter(String entityName, String numberField, Object id, String number, JSONObject dataMap) {
        Map<String, DynamicObject> bdCache = (Map)bdCaches.computeIfAbsent(entityName, (k) -> {
            return new ConcurrentHashMap<String, DynamicObject>(8);
        });
        // The key uses the raw id before conversion: bd_material, number, 1001 and A01 give
        // "bd_materialnumber1001A01".
        String cacheKey = entityName + numberField + id + number;
        DynamicObject cacheObj = (DynamicObject)bdCache.get(cacheKey);
        if (cacheObj != null) {
            return cacheObj;
        } else {
            QFilter filter = null;
            // Converted after the cache key is built, so the query compares a long against the
            // primary key of ordinary entities.
            id = idCovert(entityName, id);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            DataEntityPropertyCollection properties = entityType.getProperties();
            boolean containsNumber = properties.containsKey(numberField);
            // Read on every cache miss only, so a cached hit ignores any later change to the
            // setting.
            int bdQueryMethod = getBdQueryMethod();
            switch(bdQueryMethod) {
                case 0:
                    filter = new QFilter("id", "=", id);
                    break;
                case 1:
                    if (containsNumber) {
                        filter = new QFilter(numberField, "=", number);
                    } else {
                        return null;
                    }
                    break;
                case 2:
                    filter = new QFilter("id", "=", id);
                    if (containsNumber && !StringUtils.isEmpty(number)) {
                        filter.or(numberField, "=", number);
                    }
                    break;
                case 3:
                default:
                    filter = new QFilter("id", "=", id);
                    if (containsNumber && !StringUtils.isEmpty(number)) {
                        filter.and(numberField, "=", number);
                    }
            }

            // Results are keyed by primary key, which getBdFromCacheResult relies on when it looks
            // a record up by id.
            Map<Object, DynamicObject> baseDataMap = BusinessDataServiceHelper.loadFromCache(entityName, new QFilter[]{filter});
            DynamicObject bd = getBdFromCacheResult(numberField, id, number, entityType, containsNumber, baseDataMap);
            if (bd != null) {
                bdCache.put(cacheKey, bd);
            }

            return bd;
        }
    }

    /**
     * Picks one record from the query result. An empty result gives null, and a single row is
     * taken as is. With several rows and a usable code, the row whose code and primary key both
     * match returns at once; otherwise the last row with a matching code wins. Without a usable
     * code the row is found by id, which must be the converted id to match a long key. Example: in
     * mode 2, id 7 with code A01 returns pk 5 (A01) and pk 7 (B02), and pk 5 is chosen.
     */
    private static DynamicObject getBdFromCacheResult(String numberField, Object id, String number, MainEntityType entityType, boolean containsNumber, Map<Object, DynamicObject> baseDataMap) {
        DynamicObject bd = null;
        if (baseDataMap.isEmpty()) {
            return bd;
        } else {
            if (baseDataMap.size() == 1) {
                bd = (DynamicObject)baseDataMap.values().iterator().next();
            } else if (containsNumber && !StringUtils.isEmpty(number)) {
                int numberValueCount = 0;

                for (DynamicObject bdObj : baseDataMap.values()) {
                    String numberValue = bdObj.getString(numberField);
                    if (StringUtils.equals(numberValue, number)) {
                        bd = bdObj;
                        if (id.equals(bdObj.getPkValue())) {
                            return bdObj;
                        }

                        ++numberValueCount;
                    }
                }
            } else {
                bd = (DynamicObject)baseDataMap.get(id);
            }

            return bd;
        }
    }

    /**
     * Rebuilds the entry collection named entryKey: existing rows are cleared and one row is added
     * per element of billMap's list, in order. The record-level map under entryKey holds the bd
     * content by row position, so row i reads content[i]. The list must be present, since its size
     * drives the loop.
     */
    private static void map2Entry(DynamicObject currentObj, Map<String, Object> allData, Map<String, Object> billMap, String entryKey, JSONObject dataMap, String entityNumber) {
        Map<String, Object> entryBdMap = (Map)allData.get(entryKey);
        DynamicObjectCollection entrys = currentObj.getDynamicObjectCollection(entryKey);
        entrys.clear();
        List<Map<String, Object>> packetEntryDataList = (List)billMap.get(entryKey);
        DataEntityPropertyCollection properties = entrys.getDynamicObjectType().getProperties();

        for(int i = 0; i < packetEntryDataList.size(); ++i) {
            Map<String, Object> map = (Map)packetEntryDataList.get(i);
            map.remove("$pk");
            map.remove("$id");
            DynamicObject newEntry = entrys.addNew();

            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String propkey = (String)entry.getKey();
                IDataEntityProperty prop = getProperty(properties, propkey);
                if (prop != null) {
                    // Entry id and entryid are converted with the parent entity's number.
                    if (!prop.getName().equals("id") && !prop.getName().equals("entryid")) {
                        if (prop instanceof BasedataProp) {
                            List<String> bdValInfo = getEntryBdValInfo(entryBdMap, i, prop);
                            if (prop instanceof CreaterProp) {
                                setBillCreatorObjVal(newEntry, bdValInfo, (BasedataProp)prop, dataMap);
                                continue;
                            }

                            if (prop instanceof ModifierProp) {
                                continue;
                            }

                            setBaseDataObjVal(newEntry, bdValInfo, (BasedataProp)prop, dataMap);
                            continue;
                        }

                        // Inside an entry, multi base data is taken straight from the row. Each
                        // element's "id" goes into "fbasedataid" without lookup or conversion,
                        // unlike the header path.
                        if (prop instanceof MulBasedataProp && !(prop instanceof AttachmentProp)) {
                            Object bdValInfo = entry.getValue();
                            if (bdValInfo != null) {
                                JSONArray bdValInfoList = (JSONArray)bdValInfo;
                                DynamicObjectCollection basedatas = newEntry.getDynamicObjectCollection(prop);
                                basedatas.clear();

                                for (Object id : bdValInfoList) {
                                    DynamicObject newRow = new DynamicObject(basedatas.getDynamicObjectType());
                                    newRow.set("fbasedataid", ((JSONObject)id).get("id"));
                                    basedatas.add(newRow);
                                }

                                newEntry.set(prop, basedatas);
                            }
                            continue;
                        }

                        // Attachment fields are the only multi base data left at this point, and
                        // this test skips them.
                        if (!(prop instanceof MulBasedataProp)) {
                            Object value = entry.getValue();
                            if (prop instanceof DateTimeProp) {
                                if (prop instanceof CreateDateProp) {
                                    setBillCreateDateVal(newEntry, value, prop);
                                    continue;
                                }

                                if (prop instanceof ModifyDateProp) {
                                    continue;
                                }

                                newEntry.set(prop, PacketValueConverter.toDate(value));
                                continue;
                            }

                            if (prop instanceof DecimalProp) {
                                newEntry.set(prop, PacketValueConverter.toDecimal(value));
                                continue;
                            }

                            if (prop instanceof BooleanProp) {
                                newEntry.set(prop, Boolean.valueOf(PacketValueConverter.toBoolean(value)));
                                continue;
                            }

                            if (prop instanceof EntryProp) {
                                List<Map<String, Object>> packetSubEntryDataList = (List)value;
                                // The row index is passed so that sub entry bd content is read
                                // from content[i][j].
                                map2SubEntry(currentObj, allData, packetSubEntryDataList, newEntry, propkey, i, dataMap);
                                continue;
                            }

                            newEntry.set(prop, value);
                        }
                        continue;
                    }

                    newEntry.set(prop, idCovert(entityNumber, entry.getValue()));
                }
            }
        }

    }

    /**
     * Rebuilds one entry row's sub entry collection from packetSubEntryDataList. Unlike header and
     * entry rows, id fields are set as raw values and every date, creation and modify alike, goes
     * through the plain date branch. Multi base data is ignored and modifier is still skipped.
     * Base data comes from allData[subEntryKey], content[entryLine][subEntryIndex].
     */
    private static void map2SubEntry(DynamicObject currentObj, Map<String, Object> allData, List<Map<String, Object>> packetSubEntryDataList, DynamicObject newEntry, String subEntryKey, int entryLine, JSONObject dataMap) {
        DynamicObjectCollection subEntrys = newEntry.getDynamicObjectCollection(subEntryKey);
        subEntrys.clear();
        DataEntityPropertyCollection properties = subEntrys.getDynamicObjectType().getProperties();

        for(int subEntryIndex = 0; subEntryIndex < packetSubEntryDataList.size(); ++subEntryIndex) {
            Map<String, Object> subEntryData = (Map)packetSubEntryDataList.get(subEntryIndex);
            subEntryData.remove("$pk");
            subEntryData.remove("$id");
            DynamicObject newSubEntry = subEntrys.addNew();

            for (Map.Entry<String, Object> entryData : subEntryData.entrySet()) {
                String subEntryFieldKey = (String)entryData.getKey();
                IDataEntityProperty prop = getProperty(properties, subEntryFieldKey);
                if (prop != null) {
                    Object value = entryData.getValue();
                    if (prop instanceof BasedataProp) {
                        List<String> bdValInfo = getSubEntryBdValInfo(allData, subEntryKey, entryLine, subEntryIndex, prop);
                        if (prop instanceof CreaterProp) {
                            setBillCreatorObjVal(newSubEntry, bdValInfo, (BasedataProp)prop, dataMap);
                            continue;
                        }

                        if (prop instanceof ModifierProp) {
                            continue;
                        }

                        setBaseDataObjVal(newSubEntry, bdValInfo, (BasedataProp)prop, dataMap);
                        continue;
                    }

                    if (!(prop instanceof MulBasedataProp)) {
                        if (prop instanceof DateTimeProp) {
                            newSubEntry.set(prop, PacketValueConverter.toDate(value));
                        } else if (prop instanceof DecimalProp) {
                            newSubEntry.set(prop, PacketValueConverter.toDecimal(value));
                        } else if (prop instanceof BooleanProp) {
                            newSubEntry.set(prop, Boolean.valueOf(PacketValueConverter.toBoolean(value)));
                        } else {
                            newSubEntry.set(prop, value);
                        }
                    }
                }
            }
        }

    }

    /**
     * Reshapes row i of an entry's bd content into the four-slot list setBaseDataObjVal expects. A
     * content row is [id, code] or [id, code, entity], and a third element overrides the section's
     * "type". Example: type bd_unit, numberField number and row [9, KG] give [bd_unit, number, 9,
     * KG]. When the property has no section, the empty list leaves the field unset.
     */
    private static List<String> getEntryBdValInfo(Map<String, Object> bdMap, int i, IDataEntityProperty prop) {
        Map<String, String> bdValueMap = (Map)bdMap.get(prop.getName());
        List<String> bdValInfo = new ArrayList(4);
        if (bdValueMap != null) {
            JSONArray arrays = (JSONArray)JSON.toJSON(bdValueMap.get("content"));
            if (arrays.get(i) != null) {
                JSONArray value = arrays.getJSONArray(i);
                if (value.size() > 2) {
                    bdValInfo.add(value.getString(2));
                } else {
                    bdValInfo.add(bdValueMap.get("type"));
                }

                bdValInfo.add(bdValueMap.get("numberField"));
                bdValInfo.add(value.getString(0));
                bdValInfo.add(value.getString(1));
            }
        }

        return bdValInfo;
    }

    /**
     * Does the same reshaping for sub entries one level deeper: content is indexed first by the
     * parent row entryLine, then by subEntryIndex. A null slot returns an immutable empty list,
     * which leaves the field unset.
     */
    private static List<String> getSubEntryBdValInfo(Map<String, Object> allData, String subEntryKey, int entryLine, int subEntryIndex, IDataEntityProperty prop) {
        Map<String, Object> packetSubBdMap = (Map)allData.get(subEntryKey);
        if (packetSubBdMap == null) {
            return Collections.emptyList();
        }
        Map<String, String> bdValueMap = (Map)packetSubBdMap.get(prop.getName());
        if (bdValueMap == null) {
            return Collections.emptyList();
        }
        List<String> bdValInfo = new ArrayList(4);
        JSONArray arrays = (JSONArray)JSON.toJSON(bdValueMap.get("content"));
        arrays = arrays == null ? null : arrays.getJSONArray(entryLine);
        if (arrays != null && arrays.get(subEntryIndex) != null) {
            JSONArray v = arrays.getJSONArray(subEntryIndex);
            if (v.size() > 2) {
                bdValInfo.add(v.getString(2));
            } else {
                bdValInfo.add(bdValueMap.get("type"));
            }

            bdValInfo.add(bdValueMap.get("numberField"));
            bdValInfo.add(v.getString(0));
            bdValInfo.add(v.getString(1));
            return bdValInfo;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads comparekey from the ricc_initconfig row, or returns -1 when no row exists;
     * getBdFromFilter treats -1 as id-and-code matching.
     */
    private static int getBdQueryMethod() {
        int key = -1;
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache("ricc_initconfig", "id,comparekey", new QFilter[0]);
        if (data != null) {
            key = data.getInt("comparekey");
        }

        return key;
    }

    /**
     * Names for the comparekey values, which getBdFromFilter matches as literal case labels.
     */
    interface BaseDataQueryMethods {
        int ONLY_ID = 0;
        int ONLY_NUMBER = 1;
        int ID_OR_NUMBER = 2;
        int ID_AND_NUMBER = 3;
    }
}
