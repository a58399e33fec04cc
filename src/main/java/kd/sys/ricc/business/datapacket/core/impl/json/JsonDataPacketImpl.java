/*
 * Moves the records of one entity between environments as a JSON document. Export takes the
 * selected rows, or all rows matching the item's filters when none are selected. It loads each row
 * in full, turns it into the packet shape and writes "<entity>.json" under the local path,
 * returning preview rows and the key fields. Import reads a single JSON file, or each .json entry
 * of a zip except "*_attach.json". For each document, synOnBatchResumeMode matches every record
 * against existing data by the key fields, fills it through JsonImportHelper and saves the lot.
 * The output param "failedCount" is summed across documents before successCount is derived from
 * it.
 */
package kd.sys.ricc.business.datapacket.core.impl.json;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * JSON数据包执行实现类
 * Export writes the selected records of one entity as a JSON document
 * {"entityType": entity, "<id>": {"data": {...}, "bd": {...}, "<entry>": {...}}, ...}: "data" holds
 * the field values (references by id, entries as row lists), "bd" locates each reference in the
 * target environment as [entity, numberField, id, number], and each entry key holds the references
 * of the entry rows as {prop: {type, numberField, content: [[id, number], ...]}}.
 * Import reads such documents back through {@link JsonImportHelper} and saves them, matching
 * existing records by the item's key fields.
 */
public class JsonDataPacketImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(JsonDataPacketImpl.class);

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String ENTITY_TYPE = "entityType";

    private static final String JSON_SUFFIX = ".json";

    /**
     * 批量保存方式：AUTO 先整批保存，失败后逐条保存
     */
    public enum BatchSaveType {
        AUTO
    }

    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        // 与Excel方式相同，使用通用数据对比
        return DataCompareHelper.generalCompareDataImpl(params);
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // 与Excel方式相同，使用通用数据预览
        return ConfigItemHelper.generalProvideDataImpl(params);
    }

    /**
     * 解析子传输包的json文件为对比数据：引用为 {id, number}（数据包不带引用的名称），多语言取文本，
     * 关键字段取配置项的设置
     */
    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        // The file is read and parsed inside one try, so a missing file, bad JSON or a bad itemId
        // all end in the catch below.
        Map<String, Object> resultMap = new HashMap<>(4);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream((String) params.get("fileUrl"))) {
            // OrderedField keeps the file's record and field order, so the compare rows come out
            // in the same order as they were packed.
            JSONObject json = JSON.parseObject(new String(FileUtils.inputStreamToByte(in), StandardCharsets.UTF_8), Feature.OrderedField);
            // The entityType entry is document metadata, not a record; after removing it every
            // remaining key is a record id.
            json.remove(ENTITY_TYPE);
            List<Map<String, Object>> data = new ArrayList<>(json.size());
            for (String key : json.keySet()) {
                JSONObject record = json.getJSONObject(key);
                // Header rows pass index -1, because the index is read only when a nested entry
                // row is converted (record null).
                data.add(toCompareRow(record.getJSONObject("data"), record.getJSONObject("bd"), record, -1));
            }
            Map<String, Object> dataMap = new HashMap<>(4);
            dataMap.put("selectCount", data.size());
            dataMap.put("selectDatas", data);
            // The cast needs a Long itemId; any other type throws ClassCastException, which the
            // catch turns into success false.
            dataMap.put("keyFields", ConfigItemHelper.buildKeyFields((Long) params.get("itemId")));
            resultMap.put("data", dataMap);
            resultMap.put("success", true);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("errMessage", e.getMessage());
        }
        return resultMap;
    }

    /**
     * 数据（record 为空时为第 index 行分录）转为对比行：表头引用取 bd 的 [实体, 编码字段, id, 编码]，
     * 多选引用取 content 的各 [id, 编码]，分录引用取 content 第 index 个 [id, 编码, 实体]
     */
    private static Map<String, Object> toCompareRow(JSONObject data, JSONObject refs, JSONObject record, int index) {
        Map<String, Object> row = new LinkedHashMap<>(data.size());
        for (String key : data.keySet()) {
            Object value = data.get(key);
            // A list reference is a header basedata entry [entity, numberField, id, number], so
            // the id starts at position 2.
            if (refs.get(key) instanceof List) {
                value = refMap(refs.getJSONArray(key), 2);
            } else if (refs.get(key) instanceof Map) {
                JSONArray content = refs.getJSONObject(key).getJSONArray("content");
                List<Object> mul = new ArrayList<>(content.size());
                for (int i = 0; i < content.size(); i++) {
                    mul.add(refMap(content.getJSONArray(i), 0));
                }
                value = record == null ? mul.get(index) : mul;
            } else if (record != null && value instanceof List && record.get(key) instanceof Map) {
                JSONArray entryRows = data.getJSONArray(key);
                List<Object> rows = new ArrayList<>(entryRows.size());
                for (int i = 0; i < entryRows.size(); i++) {
                    rows.add(toCompareRow(entryRows.getJSONObject(i), record.getJSONObject(key), null, i));
                }
                value = rows;
            } else {
                // Any other value is reduced by keyValue, so a multi-language map becomes its text
                // in the current language.
                value = keyValue(value);
            }
            row.put(key, value);
        }
        return row;
    }

    /**
     * A null array gives null, e.g. an entry row left without a reference. Example:
     * ["bd_x","number","100","A01"] with from=2 gives {id:"100", number:"A01"}.
     */
    private static Map<String, Object> refMap(List<Object> ref, int from) {
        if (ref == null) {
            return null;
        }
        Map<String, Object> map = new HashMap<>(2);
        map.put(ID, ref.get(from));
        map.put(NUMBER, ref.get(from + 1));
        return map;
    }

    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> params = inParams.getParam();
        String entityNumber = (String) params.get("entitynumber");
        String entityName = (String) params.get("entityname");
        // At this step "guideId" carries the loaded guide object, not an id, and may be null.
        DynamicObject guide = (DynamicObject) params.get("guideId");
        String filters = DataPacketHelper.getFilters(params);
        ListSelectedRowCollection selectRows = inParams.getSelectRows();
        // Without a selection, every row of the entity that matches the item's filters is packed.
        if (selectRows == null || selectRows.isEmpty()) {
            selectRows = CommonQuery.getAllSelectData(entityNumber, filters);
        }
        Object[] pks = selectRows.getPrimaryKeyValues();
        // With nothing to pack no file is written; success is returned with the noDataExport flag.
        if (pks.length == 0) {
            result.getParam().put("noDataExport", true);
            return result.setSuccess(true);
        }
        String keyFields = ConfigItemHelper.disPoseKeyField(entityNumber,
                guide == null ? null : guide.getString("keyfields"), entityName);
        // Dropping the first comma and splitting gives the bare names; split discards the trailing
        // empty part, e.g. ",number,name," gives {number, name}.
        Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.replaceFirst(",", "").split(",")));
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Full objects are loaded so that entries and referenced base data, with their numbers,
        // are available to toPacketJson.
        DynamicObject[] rows = BusinessDataServiceHelper.load(pks, entityType);
        // entityType is put first, and each record follows under its primary key as text.
        Map<String, Object> doc = new LinkedHashMap<>(rows.length + 1);
        doc.put(ENTITY_TYPE, entityNumber);
        for (int i = 0; i < rows.length; i++) {
            doc.put(String.valueOf(rows[i].getPkValue()), toPacketJson(rows[i]));
            // Progress is reported after every row as i+1 of rows.length, e.g. 2 of 5 after the
            // second row.
            ScheduleUtil.addPacketFeedbackProgress(inParams.getAddPacketProgress(), rows.length, i + 1);
        }
        String filePath = inParams.getLocalPath() + File.separator + entityNumber + JSON_SUFFIX;
        try {
            Files.write(FileUtils.createFile(filePath).toPath(), JSON.toJSONString(doc,
                    SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A write failure returns at once, without a file path or preview data.
            return result.setSuccess(false).append(ResManager.loadKDString("数据写入json文件失败。",
                    "JsonDataPacketImpl_0", "sys-ricc-platform"), e);
        }
        result.setExportFilePath(filePath);
        // The preview rows and key fields go back alongside the file, and selectedInfo summarises
        // the same rows.
        List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber, pks, filters, keyFieldSet);
        result.getParam().put("previewData", previewData);
        result.getParam().put("keyFields", keyFieldSet);
        String selectedInfo = SubDataPacketDispatch.buildSelectedInfo(previewData, entityName);
        result.setSelectedInfo(selectedInfo);
        return result.setSuccess(true);
    }

    /**
     * 单据数据转为数据包JSON结构：data、bd 以及各分录的基础资料定位信息
     */
    public static Map<String, Object> toPacketJson(DynamicObject obj) {
        Map<String, Object> all = new LinkedHashMap<>(4);
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> bd = new LinkedHashMap<>();
        all.put("data", data);
        all.put("bd", bd);
        // Each property is handled by type: entries, multi-select references and single references
        // get their own shapes. Attachments and any other collection properties are left out, and
        // the rest are plain values.
        for (IDataEntityProperty prop : obj.getDataEntityType().getProperties()) {
            String name = prop.getName();
            // Entry rows are listed under data; the entry's reference positions sit at the top
            // level under the entry's name, beside data and bd.
            if (prop instanceof EntryProp) {
                DynamicObjectCollection entryRows = obj.getDynamicObjectCollection(name);
                List<Map<String, Object>> rowList = new ArrayList<>(entryRows.size());
                Map<String, Object> entryBd = new LinkedHashMap<>();
                for (int i = 0; i < entryRows.size(); i++) {
                    rowList.add(entryRowToMap(entryRows.get(i), entryBd, i, entryRows.size()));
                }
                data.put(name, rowList);
                all.put(name, entryBd);
            } else if (prop instanceof AttachmentProp) {
                continue;
            } else if (prop instanceof MulBasedataProp) {
                // A multi-select puts its list of ids in data and its [id, number] pairs in bd.
                // type comes from the referenced entity and is overwritten by each non-null
                // reference.
                Map<String, Object> mul = new LinkedHashMap<>(3);
                List<List<Object>> content = new ArrayList<>();
                List<Object> ids = new ArrayList<>();
                for (DynamicObject item : obj.getDynamicObjectCollection(name)) {
                    DynamicObject ref = item.getDynamicObject("fbasedataid");
                    if (ref != null) {
                        ids.add(ref.getPkValue());
                        content.add(Arrays.asList(ref.getPkValue(), refNumber(ref, (MulBasedataProp) prop)));
                        mul.put("type", ref.getDataEntityType().getName());
                    }
                }
                mul.put("numberField", numberProp(((MulBasedataProp) prop).getNumberProp()));
                mul.put("content", content);
                data.put(name, ids);
                // A bd entry exists only when at least one reference was non-null; an empty
                // selection leaves data [] and no bd entry.
                if (mul.containsKey("type")) {
                    bd.put(name, mul);
                }
            } else if (prop instanceof BasedataProp) {
                DynamicObject ref = obj.getDynamicObject(name);
                // data keeps the raw primary key, while bd stores it as text next to the entity,
                // number field and number used to find it again.
                data.put(name, ref == null ? null : ref.getPkValue());
                if (ref != null) {
                    bd.put(name, Arrays.asList(ref.getDataEntityType().getName(),
                            numberProp(((BasedataProp) prop).getNumberProp()), String.valueOf(ref.getPkValue()),
                            refNumber(ref, (BasedataProp) prop)));
                }
            } else if (!(prop instanceof ICollectionProperty)) {
                data.put(name, simpleValue(obj.get(name)));
            }
        }
        return all;
    }

    /**
     * Nested entries, attachments and collections other than multi-select are skipped for each
     * entry row.
     */
    private static Map<String, Object> entryRowToMap(DynamicObject row, Map<String, Object> entryBd, int index, int size) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
            String name = prop.getName();
            if (prop instanceof EntryProp || prop instanceof AttachmentProp
                    || (prop instanceof ICollectionProperty && !(prop instanceof MulBasedataProp))) {
                continue;
            }
            // A multi-select inside an entry keeps only a list of {id} maps; no numbers are
            // recorded for it.
            if (prop instanceof MulBasedataProp) {
                List<Map<String, Object>> ids = new ArrayList<>();
                for (DynamicObject item : row.getDynamicObjectCollection(name)) {
                    Object id = item.get("fbasedataid_id");
                    Map<String, Object> one = new HashMap<>(1);
                    one.put(ID, id);
                    ids.add(one);
                }
                map.put(name, ids);
            } else if (prop instanceof BasedataProp) {
                DynamicObject ref = row.getDynamicObject(name);
                map.put(name, ref == null ? null : ref.getPkValue());
                @SuppressWarnings("unchecked")
                Map<String, Object> propBd = (Map<String, Object>) entryBd.computeIfAbsent(name, k -> {
                    Map<String, Object> m = new LinkedHashMap<>(3);
                    m.put("numberField", numberProp(((BasedataProp) prop).getNumberProp()));
                    m.put("content", new ArrayList<Object>(Arrays.asList(new Object[size])));
                    return m;
                });
                if (ref != null) {
                    // type is written only from a non-null reference, so an entry where no row has
                    // one carries no type.
                    propBd.put("type", ref.getDataEntityType().getName());
                    @SuppressWarnings("unchecked")
                    List<Object> content = (List<Object>) propBd.get("content");
                    content.set(index, Arrays.asList(String.valueOf(ref.getPkValue()), refNumber(ref, (BasedataProp) prop),
                            ref.getDataEntityType().getName()));
                }
            } else {
                map.put(name, simpleValue(row.get(name)));
            }
        }
        return map;
    }

    /**
     * A reference whose number property is not set falls back to "number".
     */
    private static String numberProp(String numberProp) {
        return StringUtils.isEmpty(numberProp) ? NUMBER : numberProp;
    }

    private static String refNumber(DynamicObject ref, BasedataProp prop) {
        return ref.getString(numberProp(prop.getNumberProp()));
    }

    private static String refNumber(DynamicObject ref, MulBasedataProp prop) {
        return ref.getString(numberProp(prop.getNumberProp()));
    }

    /**
     * Dates become "yyyy-MM-dd HH:mm:ss" text in the JVM's default time zone, and multi-language
     * values become a JSON object of texts. Anything else is kept as it is.
     */
    private static Object simpleValue(Object value) {
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return JSON.toJSON(value);
        }
        return value;
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams inParams) {
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> params = inParams.getParam();
        String fileUrl = (String) params.get("fileUrl");
        String fileName = (String) params.get("fileName");
        DynamicObject guide = (DynamicObject) params.get("guideInfo");
        // The target entity is found as in ConfigItemHelper.getEntityNumberAndName: the page's
        // bound entity first, then the page itself.
        String entityNumber = guide.getString("page.basedatafield.number");
        if (StringUtils.isEmpty(entityNumber)) {
            entityNumber = guide.getString("page.number");
        }
        String keyFields = ConfigItemHelper.disPoseKeyField(entityNumber, guide.getString("keyfields"), guide.getString("name"));
        List<String> docs = new ArrayList<>(1);
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl)) {
            byte[] bytes = FileUtils.inputStreamToByte(in);
            if (fileName != null && fileName.endsWith(".zip")) {
                // Zip entry names are decoded as GBK. Reading from the zip stream stops at the end
                // of the current entry, so each .json entry becomes one document.
                ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes), Charset.forName("GBK"));
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().endsWith(JSON_SUFFIX) && !entry.getName().endsWith("_attach.json")) {
                        docs.add(new String(FileUtils.inputStreamToByte(zip), StandardCharsets.UTF_8));
                    }
                }
            } else {
                docs.add(new String(bytes, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            logger.error("读取json数据包失败", e);
            // Any read failure returns before anything is saved, naming the file.
            return result.setSuccess(false).append(String.format(ResManager.loadKDString("读取数据包文件“%s”失败。",
                    "JsonDataPacketImpl_1", "sys-ricc-platform"), fileName), e);
        }
        int total = 0;
        for (String doc : docs) {
            JSONObject json = JSON.parseObject(doc, Feature.OrderedField);
            Set<String> keys = new LinkedHashSet<>(json.keySet());
            keys.remove(ENTITY_TYPE);
            // total counts every record key, so a key that is skipped for lacking a data map still
            // counts toward successCount.
            total += keys.size();
            synOnBatchResumeMode(result, json, entityNumber, keys, keyFields, BatchSaveType.AUTO);
        }
        // failedCount holds the sum written by each synOnBatchResumeMode call, or 0 when nothing
        // has been written yet.
        Object failed = result.getParam().get("failedCount");
        int failedCount = failed instanceof Integer ? (Integer) failed : 0;
        result.getParam().put("successCount", total - failedCount);
        result.getParam().put("failedCount", failedCount);
        // Any appended error makes the whole import unsuccessful, even though the success and
        // failure counts are still returned.
        return result.setSuccess(result.getError().length() == 0);
    }

    /**
     * 按批量续存方式同步数据：每条数据按关键字段匹配当前环境数据，存在则更新，不存在则新增
     *
     * @param out 输出参数，错误信息写入其中，failedCount 记录失败条数
     * @param data 数据包JSON（键为数据id）
     * @param entityNumber 实体标识
     * @param keys 需要同步的数据键
     * @param keyField 关键字段，可为逗号分隔的多个字段
     * @param mode 保存方式
     */
    public void synOnBatchResumeMode(SdpOutputParams out, JSONObject data, String entityNumber, Set<String> keys,
            String keyField, BatchSaveType mode) {
        // One helper serves every record of the document; setIsNew is reset before each record is
        // filled.
        JsonImportHelper helper = new JsonImportHelper(entityNumber);
        List<String> keyFieldList = new ArrayList<>();
        // Example: ",number,name," gives [number, name]; blank parts from the outer commas are
        // dropped.
        for (String field : keyField.split(",")) {
            if (StringUtils.isNotBlank(field)) {
                keyFieldList.add(field.trim());
            }
        }
        // fillSuccessDyo maps each already-filled record's key value to its object and is handed
        // to map2DynamicObject for the records that follow.
        Map<String, DynamicObject> fillSuccessDyo = new HashMap<>(keys.size());
        List<DynamicObject> toSave = new ArrayList<>(keys.size());
        List<String> saveKeys = new ArrayList<>(keys.size());
        int failed = 0;
        for (String key : keys) {
            JSONObject record = data.getJSONObject(key);
            // Keys without a data map are skipped, and they are not counted as failures here.
            if (record == null || !(record.get("data") instanceof Map)) {
                continue;
            }
            JSONObject billData = record.getJSONObject("data");
            String keyValue = keyFieldsValue(billData, key, keyFieldList);
            // The computed key value is written back into the record before it is filled, so the
            // helper can read it there.
            record.put("keyfieldsValue", keyValue);
            try {
                DynamicObject current = findExisting(entityNumber, billData, key, keyFieldList);
                helper.setIsNew(current == null);
                if (current == null) {
                    current = BusinessDataServiceHelper.newDynamicObject(entityNumber);
                }
                // An existing record is overwritten in place; a new one starts from a blank object
                // of the entity.
                helper.map2DynamicObject(current, record, data, fillSuccessDyo, new ArrayList<>(0));
                fillSuccessDyo.put(keyValue, current);
                toSave.add(current);
                saveKeys.add(keyValue);
            } catch (Exception e) {
                // A record that fails to convert is logged and left out of the save, and the loop
                // moves on to the next one.
                failed++;
                logger.error("json数据转换失败：" + keyValue, e);
                out.append(String.format(ResManager.loadKDString("数据“%1$s”同步失败：%2$s", "JsonDataPacketImpl_2",
                        "sys-ricc-platform"), keyValue, e.getMessage()), CommonUtil.getExceptionDetailInfo(e));
            }
        }
        // Only records that converted reach the save, and the failures from saving are added to
        // those from converting.
        failed += save(out, toSave, saveKeys);
        Object before = out.getParam().get("failedCount");
        // The count is added to the earlier value, so several documents in one zip sum into one
        // failedCount.
        out.getParam().put("failedCount", (before instanceof Integer ? (Integer) before : 0) + failed);
    }

    /**
     * The whole batch is tried first. On any exception, each object is saved alone and only the
     * ones that fail again are counted. saveKeys lines up with toSave by index, so each message
     * names the right record.
     */
    private int save(SdpOutputParams out, List<DynamicObject> toSave, List<String> saveKeys) {
        if (toSave.isEmpty()) {
            return 0;
        }
        try {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            return 0;
        } catch (Exception e) {
            logger.error("json数据批量保存失败", e);
        }
        int failed = 0;
        for (int i = 0; i < toSave.size(); i++) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{toSave.get(i)});
            } catch (Exception e) {
                failed++;
                out.append(String.format(ResManager.loadKDString("数据“%1$s”保存失败：%2$s", "JsonDataPacketImpl_4",
                        "sys-ricc-platform"), saveKeys.get(i), e.getMessage()), CommonUtil.getExceptionDetailInfo(e));
            }
        }
        return failed;
    }

    /**
     * One equality filter is built per key field and the filters are joined by AND. The id field
     * uses the record's own id, or the JSON key when data has none, through idCovert; other fields
     * go through keyValue. With no key fields the record is treated as new.
     */
    private DynamicObject findExisting(String entityNumber, JSONObject billData, String key, List<String> keyFields) {
        QFilter filter = null;
        for (String field : keyFields) {
            Object value = ID.equals(field) ? JsonImportHelper.idCovert(entityNumber, billData.containsKey(ID) ? billData.get(ID) : key)
                    : keyValue(billData.get(field));
            QFilter one = new QFilter(field, "=", value);
            filter = filter == null ? one : filter.and(one);
        }
        if (filter == null) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entityNumber, ID, filter.toArray());
        // Only ids are loaded for the match; the first match is then loaded in full, so any
        // further matches are not used.
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entityNumber);
    }

    /**
     * A multi-language map gives the text for the current language. Failing that, it gives the
     * first value in map order, and an empty map gives null.
     */
    private static Object keyValue(Object value) {
        // A multi-language value is matched by its text in the current language.
        if (value instanceof Map) {
            Object text = ((Map<?, ?>) value).get(Lang.get().toString());
            if (text != null) {
                return text;
            }
            Collection<?> texts = ((Map<?, ?>) value).values();
            return texts.isEmpty() ? null : texts.iterator().next();
        }
        return value;
    }

    /**
     * Joins each key field's value followed by "|", e.g. number A01 and name Foo give "A01|Foo|".
     * An id field absent from data uses the JSON key, a null value appends "null", and an empty
     * field list returns the key itself.
     */
    private static String keyFieldsValue(JSONObject billData, String key, List<String> keyFields) {
        StringBuilder value = new StringBuilder();
        for (String field : keyFields) {
            Object v = ID.equals(field) && !billData.containsKey(ID) ? key : keyValue(billData.get(field));
            value.append(v).append('|');
        }
        return value.length() == 0 ? key : value.toString();
    }
}
