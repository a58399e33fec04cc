/*
 * Carries attachments of exported records across a packet. On export, for each record and each
 * attachment key, attachment records come either from an attachment field, whose collection rows
 * point at bd_attachment, or from a panel, as bd_attachment rows queried by entity, record id and
 * key; each file is downloaded locally and described. On import, uploadAttachTemp must handle the
 * attach entries before importAttContent reads the descriptions, since both share the attachFiles
 * map (zip entry name -> url) kept in the result's param map. importAttContent saves new
 * attachment records from those urls and then replaces the panel's or the field's old ones; parse,
 * upload and lookup failures are appended to the result rather than thrown.
 */
package kd.sys.ricc.business.datapacket.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 附件及图片传输帮助类
 * Export: the files of the attachment fields and attachment panels of the exported records are
 * copied into the packet's "attach/" folder, and a JSON description ("*_attach.json") tells which
 * record (id and number) and which field each file belongs to, e.g.
 * {"entityNumber":"x","data":[{"id":1,"number":"A","field":"att","panel":false,
 * "files":[{"name":"a.png","size":10,"file":"attach/11_a.png"}]}]}.
 * Import: the "attach/" entries are stored in the file service first (uploadAttachTemp), then
 * each description recreates the attachment records on the matching records (importAttContent).
 */
public class AttachAndPictureTransHelper {

    private static final Log logger = LogFactory.getLog(AttachAndPictureTransHelper.class);

    /**
     * On import, a description's "file" value is looked up in attachFiles, which is keyed by zip
     * entry name, so the two match only when the files sit under this prefix in the zip.
     */
    private static final String ATTACH_DIR = "attach/";

    /** 导入时附件文件地址在输出参数中的键：zip条目名 -> 文件服务地址 */
    private static final String ATTACH_FILES = "attachFiles";

    private static final String ATTACHMENT = "bd_attachment";

    private AttachAndPictureTransHelper() {
    }

    /**
     * 附件面板标识（附件面板不是实体字段，按控件命名约定识别）
     */
    public static List<String> getAttApKeys(List<String> attachKeys) {
        // Decided from the key text alone, ignoring case: prefix attachmentpanel or suffix ap,
        // e.g. "attachmentpanel1" and "myAP" count as panels and "attfield" does not; any key
        // ending in ap counts.
        List<String> apKeys = new ArrayList<>(attachKeys.size());
        for (String key : attachKeys) {
            String lower = key.toLowerCase();
            if (lower.startsWith("attachmentpanel") || lower.endsWith("ap")) {
                apKeys.add(key);
            }
        }
        return apKeys;
    }

    /**
     * 收集一批数据的附件：文件复制到本地附件目录，返回附件描述，没有附件时返回空Map
     */
    public static Map<String, Object> getAllAttContentMap(DynamicObject[] rows, List<String> attachKeys,
            List<String> attApKeys, String entityNumber, String localAttachDir) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Decides whether each entry carries a number; importAttContent makes the same check on
        // the target entity to choose number or id matching.
        boolean hasNumber = entityType.getProperties().containsKey("number");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject row : rows) {
            for (String key : attachKeys) {
                boolean panel = attApKeys.contains(key);
                List<DynamicObject> atts = panel ? getPanelAttachments(entityNumber, row.getPkValue(), key)
                        : getFieldAttachments(row, key);
                if (atts.isEmpty()) {
                    continue;
                }
                List<Map<String, Object>> files = new ArrayList<>(atts.size());
                for (DynamicObject att : atts) {
                    String name = att.getString("name");
                    // Prefixing the attachment pk keeps two attachments with the same file name
                    // from overwriting each other locally, e.g. pk 11 and a.png give 11_a.png; the
                    // "name" entry keeps the original name.
                    String localName = att.getPkValue() + "_" + FileUtils.getFileNameFromPath(name);
                    try (OutputStream out = Files.newOutputStream(new File(localAttachDir, localName).toPath())) {
                        fileService.download(CommonUtil.checkUrl(att.getString("url")), out, "ricc-agent");
                    } catch (Exception e) {
                        logger.error("附件下载失败：" + att.getString("url"), e);
                        continue;
                    }
                    Map<String, Object> file = new LinkedHashMap<>(4);
                    file.put("name", name);
                    file.put("size", att.getLong("size"));
                    file.put("file", ATTACH_DIR + localName);
                    files.add(file);
                }
                // A key with no downloaded files adds no entry for this record.
                if (files.isEmpty()) {
                    continue;
                }
                Map<String, Object> one = new LinkedHashMap<>(6);
                one.put("id", row.getPkValue());
                if (hasNumber) {
                    one.put("number", row.getString("number"));
                }
                one.put("field", key);
                one.put("panel", panel);
                one.put("files", files);
                data.add(one);
            }
        }
        // With no data the map is empty rather than null, without entityNumber.
        Map<String, Object> result = new HashMap<>(2);
        if (!data.isEmpty()) {
            result.put("entityNumber", entityNumber);
            result.put("data", data);
        }
        return result;
    }

    private static List<DynamicObject> getFieldAttachments(DynamicObject row, String key) {
        List<DynamicObject> atts = new ArrayList<>();
        // A key that is not a property of the row's entity yields no attachments instead of an
        // error.
        if (!row.getDataEntityType().getProperties().containsKey(key)) {
            return atts;
        }
        Object value = row.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            return atts;
        }
        for (DynamicObject item : (DynamicObjectCollection) value) {
            // The loaded reference is used when present, otherwise bd_attachment is loaded by the
            // stored id; rows with neither are skipped.
            DynamicObject att = item.getDynamicObject("fbasedataid");
            if (att == null && item.get("fbasedataid_id") != null) {
                att = BusinessDataServiceHelper.loadSingle(item.get("fbasedataid_id"), ATTACHMENT);
            }
            if (att != null) {
                atts.add(att);
            }
        }
        return atts;
    }

    private static List<DynamicObject> getPanelAttachments(String entityNumber, Object pk, String panelKey) {
        // interid is compared with the string form of the pk, so pk 1 matches "1".
        QFilter filter = new QFilter("entitynum", "=", entityNumber).and("interid", "=", String.valueOf(pk))
                .and("attkey", "=", panelKey);
        // Only id, name, url and size are queried: enough to download on export and to delete by
        // id on import.
        DynamicObjectCollection rows = QueryServiceHelper.query(ATTACHMENT, "id,name,url,size", filter.toArray());
        return new ArrayList<>(rows);
    }

    /**
     * 导入时将压缩包中 attach/ 目录下的附件文件上传到文件服务，地址记录在输出参数中
     */
    public static void uploadAttachTemp(String entryName, ZipInputStream in, SdpOutputParams result) {
        try {
            // Reads the bytes of the ZipInputStream's current entry into memory.
            byte[] bytes = FileUtils.inputStreamToByte(in);
            String fileName = FileUtils.getFileNameFromPath(entryName);
            // A random folder per upload keeps files with the same name from different entries
            // apart in the file service.
            String path = "ricc/attach/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
            String url = FileServiceFactory.getAttachmentFileService()
                    .upload(new FileItem(fileName, path, new ByteArrayInputStream(bytes)));
            // Keyed by the full entry name, e.g. "attach/11_a.png", the same form as the "file"
            // value in a description.
            getAttachFiles(result).put(entryName, url);
        } catch (IOException e) {
            String msg = ResManager.loadKDString("附件文件“%s”上传失败。", "AttachAndPictureTransHelper_0", "sys-ricc-platform");
            result.append(String.format(msg, entryName), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> getAttachFiles(SdpOutputParams result) {
        // computeIfAbsent creates the map on first use and returns the same instance afterwards,
        // which is how uploads and imports share their results.
        return (Map<String, String>) result.getParam().computeIfAbsent(ATTACH_FILES, k -> new HashMap<String, String>());
    }

    /**
     * 按附件描述文件重建附件：找到对应的数据（有编码时按编码，否则按id），替换其附件
     */
    public static void importAttContent(InputStream zipEntryStream, String entryName, SdpOutputParams result) {
        JSONObject content;
        try {
            // Any parse failure is reported with the stack and the whole description is skipped.
            content = JSON.parseObject(new String(FileUtils.inputStreamToByte(zipEntryStream), StandardCharsets.UTF_8));
        } catch (Exception e) {
            result.append(String.format(ResManager.loadKDString("附件数据文件“%s”解析失败。",
                    "AttachAndPictureTransHelper_1", "sys-ricc-platform"), entryName), e);
            return;
        }
        // A description without data, such as the empty map export returns when nothing was found,
        // is skipped.
        if (content == null || content.getJSONArray("data") == null) {
            return;
        }
        String entityNumber = content.getString("entityNumber");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        boolean hasNumber = entityType.getProperties().containsKey("number");
        Map<String, String> attachFiles = getAttachFiles(result);
        JSONArray data = content.getJSONArray("data");
        for (int i = 0; i < data.size(); i++) {
            JSONObject one = data.getJSONObject(i);
            // Matches by number when the entity has one and the entry carries a non-empty number,
            // otherwise by id; e.g. {"id":1,"number":"A"} looks up number = "A".
            QFilter filter = hasNumber && StringUtils.isNotEmpty(one.getString("number"))
                    ? new QFilter("number", "=", one.getString("number")) : new QFilter("id", "=", one.get("id"));
            DynamicObject target = BusinessDataServiceHelper.loadSingle(entityNumber, filter.toArray());
            if (target == null) {
                result.append(String.format(ResManager.loadKDString("附件导入失败，找不到数据：%s。",
                        "AttachAndPictureTransHelper_2", "sys-ricc-platform"), one.get(hasNumber ? "number" : "id")));
                continue;
            }
            String field = one.getString("field");
            List<Map<String, Object>> attMaps = new ArrayList<>();
            JSONArray files = one.getJSONArray("files");
            for (int j = 0; j < files.size(); j++) {
                JSONObject file = files.getJSONObject(j);
                String url = attachFiles.get(file.getString("file"));
                // A file not uploaded is reported and skipped; the record's other files are still
                // imported.
                if (url == null) {
                    result.append(String.format(ResManager.loadKDString("附件文件“%s”在传输包中不存在。",
                            "AttachAndPictureTransHelper_3", "sys-ricc-platform"), file.getString("file")));
                    continue;
                }
                String name = file.getString("name");
                // The extension is the text after the last dot, e.g. "a.png" gives "png"; a name
                // with no dot, or a null name, gives "".
                int dot = name == null ? -1 : name.lastIndexOf('.');
                attMaps.add(CommonUtil.createUploadFileMap(entityNumber, target.getPkValue(), field, url, name,
                        file.getLong("size"), dot >= 0 ? name.substring(dot + 1) : ""));
            }
            // Old attachments are gathered only for panels; field attachments are replaced through
            // the collection below.
            List<DynamicObject> old = one.getBooleanValue("panel")
                    ? getPanelAttachments(entityNumber, target.getPkValue(), field) : new ArrayList<>();
            List<DynamicObject> saved = AttachmentFieldServiceHelper.saveAttachments(entityNumber,
                    entityType.getAppId(), attMaps);
            // Old panel attachments are deleted only after at least one new one was saved, so a
            // failed or empty import keeps the existing ones; they were queried before saving, so
            // the new ones are not in the delete list.
            if (!saved.isEmpty() && !old.isEmpty()) {
                List<Object> oldIds = new ArrayList<>(old.size());
                for (DynamicObject att : old) {
                    oldIds.add(att.get("id"));
                }
                DeleteServiceHelper.delete(ATTACHMENT, new QFilter("id", "in", oldIds).toArray());
            }
            // Panels are finished here; for a field, an empty save leaves the record untouched.
            if (one.getBooleanValue("panel") || saved.isEmpty()) {
                continue;
            }
            DynamicObjectCollection atts = target.getDynamicObjectCollection(field);
            // Clearing the collection drops all current field attachments, and each saved
            // attachment is set both by id and as the object.
            atts.clear();
            for (DynamicObject att : saved) {
                DynamicObject row = atts.addNew();
                row.set("fbasedataid_id", att.getPkValue());
                row.set("fbasedataid", att);
            }
            // Each description entry saves its record on its own, one save per entry.
            SaveServiceHelper.save(new DynamicObject[]{target});
        }
    }
}
