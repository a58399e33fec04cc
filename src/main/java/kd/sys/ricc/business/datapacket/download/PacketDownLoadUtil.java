/*
 * Builds the contents of a packet export folder in four steps. writeSubPacketToFile downloads each
 * sub-packet file that is not invalid and fills the caller's signMap with file name to SHA-256
 * hex. findConfigAndTree collects the config items named by config-item sub-packets and every
 * ancestor tree node of their groups. writeItemsAndTreeToFile writes those as id-keyed JSON files.
 * writeToJson must run last, because it merges signMap into the descriptor and reads back the item
 * and tree files to sign them; sortTree only reorders the caller's tree list by level.
 */
package kd.sys.ricc.business.datapacket.download;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 传输包下载工具类
 * Writes the content of a packet into a folder that is then zipped: every sub-packet file, the
 * config items and config tree nodes the packet uses (carried so the target can create them), and
 * ricc_datapacket.json describing the packet with the SHA-256 sign of every file, which the upload
 * validator checks.
 */
public class PacketDownLoadUtil {

    private static final String DATA_PACKET_JSON = "ricc_datapacket.json";

    private static final String CONFIG_ITEM_JSON = "ricc_configitems.json";

    private static final String CONFIG_TREE_JSON = "ricc_configtree.json";

    /** 配置项子传输包的类型（subpackettype） */
    private static final String CONFIG_ITEM = "ricc_configitems";

    private PacketDownLoadUtil() {
    }

    /**
     * Only an entrystatus equal to the INVALID value counts as invalid; a null or any other status
     * is treated as valid, so that row is written, signed and listed.
     */
    private static boolean isInvalid(DynamicObject row) {
        return PacketEntryStatusEnum.INVALID.getVal().equals(row.getString("entrystatus"));
    }

    /**
     * 将子传输包文件写入目录，并记录每个文件的签名（文件名 -> SHA-256）
     */
    public static void writeSubPacketToFile(String dir, DynamicObjectCollection subRows, Map<String, String> signMap)
            throws IOException {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        for (DynamicObject row : subRows) {
            // Invalid rows get no file and no sign entry; writeToJson skips the same rows, so the
            // descriptor and the signs list the same files.
            if (isInvalid(row)) {
                continue;
            }
            String url = DataPacketHelper.getFileUrl(row);
            String fileName = row.getString("filename");
            // A valid row lacking a url or a file name stops the whole export with the row's seq;
            // files already downloaded stay in the folder.
            if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName)) {
                throw new RiccBizException(String.format("子传输包第%s行没有文件。", row.get("seq")));
            }
            // The file name is used as given under dir, so a second row with the same name
            // overwrites the earlier file and its sign entry.
            File file = new File(dir, fileName);
            // try-with-resources closes the stream before the file is read back, so the sign
            // covers the fully written bytes.
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                fileService.download(url, out, "ricc-agent");
            }
            // The sign is taken from the bytes on disk, with the whole file read into memory, and
            // stored as fileName -> hex digest.
            signMap.put(fileName, sign(Files.readAllBytes(file.toPath())));
        }
    }

    /**
     * 查找传输包引用的配置项及其所在的配置树节点（含上级节点）
     */
    public static void findConfigAndTree(DynamicObject packet, List<DynamicObject> items, List<DynamicObject> tree) {
        // The LinkedHashSet drops an id that several rows share and keeps first-seen order for the
        // batch load.
        Set<Object> itemIds = new LinkedHashSet<>();
        for (DynamicObject row : packet.getDynamicObjectCollection("subdatapacket")) {
            if (isInvalid(row) || !CONFIG_ITEM.equals(row.getString("subpackettype"))) {
                continue;
            }
            // bizobject_id is read first; the loaded reference's pk is the fallback, and rows with
            // neither are ignored.
            Object id = row.get("bizobject_id");
            if (id == null && row.getDynamicObject("bizobject") != null) {
                id = row.getDynamicObject("bizobject").getPkValue();
            }
            if (id != null) {
                itemIds.add(id);
            }
        }
        // With no referenced items, both output lists stay untouched and nothing is loaded.
        if (itemIds.isEmpty()) {
            return;
        }
        // One batch load for all ids; ids with no stored record are absent from the result, so
        // items can hold fewer entries than itemIds.
        DynamicObject[] loaded = BusinessDataServiceHelper.load(itemIds.toArray(),
                EntityMetadataCache.getDataEntityType("ricc_configitems"));
        // Keyed by pk, so a node shared by several items is loaded only once and each climb stops
        // where an earlier one already reached.
        Map<Object, DynamicObject> nodes = new LinkedHashMap<>();
        for (DynamicObject item : loaded) {
            items.add(item);
            DynamicObject node = item.getDynamicObject("group");
            // Climbs parent links until the root, a node already collected, or a node that cannot
            // be loaded; e.g. items in groups B and C under parent A collect B, A, then only C.
            while (node != null && !nodes.containsKey(node.getPkValue())) {
                // The node is reloaded by pk from ricc_configtree, and the loaded object, not the
                // reference, is stored and followed upward.
                DynamicObject full = BusinessDataServiceHelper.loadSingle(node.getPkValue(), "ricc_configtree");
                if (full == null) {
                    break;
                }
                nodes.put(full.getPkValue(), full);
                node = full.getDynamicObject("parent");
            }
        }
        // Nodes arrive child before parent; sortTree reorders them by level.
        tree.addAll(nodes.values());
    }

    /**
     * 按层级排序，上级节点在前
     */
    public static void sortTree(List<DynamicObject> tree) {
        // Sorts in place by level ascending; List.sort is stable, so nodes of equal level keep
        // their order, e.g. levels [3,1,2] become [1,2,3].
        tree.sort(Comparator.comparingInt(node -> node.getInt("level")));
    }

    /**
     * 写出携带的配置项与配置树（键为数据id的数据包JSON结构）
     */
    public static void writeItemsAndTreeToFile(String dir, List<DynamicObject> items, List<DynamicObject> tree)
            throws IOException {
        // A file is written only for a non-empty list; the hasItems and hasTree flags later given
        // to writeToJson must match, or carryInfo reads a file that was never written.
        if (!items.isEmpty()) {
            writeJsonFile(new File(dir, CONFIG_ITEM_JSON), toDoc(items));
        }
        if (!tree.isEmpty()) {
            writeJsonFile(new File(dir, CONFIG_TREE_JSON), toDoc(tree));
        }
    }

    private static Map<String, Object> toDoc(List<DynamicObject> rows) {
        // One entry per row keyed by String.valueOf(pk); a later row with the same id replaces the
        // earlier value but keeps its first position.
        Map<String, Object> doc = new LinkedHashMap<>(rows.size());
        for (DynamicObject row : rows) {
            doc.put(String.valueOf(row.getPkValue()), JsonDataPacketImpl.toPacketJson(row));
        }
        return doc;
    }

    /**
     * 写出 ricc_datapacket.json：传输包信息、子传输包、各文件签名以及携带数据的签名
     */
    public static void writeToJson(DynamicObject packet, String dir, Map<String, String> signMap, boolean hasItems,
            boolean hasTree) throws IOException {
        // LinkedHashMap keeps insertion order, so the serialized descriptor lists the fields in
        // the order they are put here.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", packet.getPkValue());
        json.put("number", packet.getString("number"));
        Object name = packet.get("name");
        // A multilingual name is written in its JSON form; a plain string is wrapped as {"zh_CN":
        // name}, so name is a JSON object either way.
        json.put("name", name instanceof ILocaleString || name instanceof Map ? JSON.toJSON(name)
                : localeName(packet.getString("name")));
        json.put("status", packet.getString("status"));
        json.put("srcdatacenter", packet.getString("srcdatacenter"));
        json.put("packettype", packet.getString("packettype"));
        DynamicObject version = packet.getDynamicObject("packetversion");
        json.put("packetversion_number", version == null ? null : version.getString("number"));
        json.put("remarks", packet.getString("remarks"));
        json.put("destdatacenter", packet.getString("destdatacenter"));
        List<Map<String, Object>> subs = new ArrayList<>();
        for (DynamicObject row : packet.getDynamicObjectCollection("subdatapacket")) {
            if (isInvalid(row)) {
                continue;
            }
            Map<String, Object> sub = new LinkedHashMap<>();
            // seq is written as a string while relylevel stays a number.
            sub.put("seq", String.valueOf(row.getInt("seq")));
            sub.put("entrycreatetime", row.getDate("entrycreatetime"));
            sub.put("subpackettype", row.getString("subpackettype"));
            DynamicObject bizObject = row.getDynamicObject("bizobject");
            // The loaded reference's pk is preferred, with the raw bizobject_id string as
            // fallback; configitemname is filled only when the reference is loaded.
            sub.put("bizobject", bizObject == null ? row.getString("bizobject_id") : String.valueOf(bizObject.getPkValue()));
            sub.put("configitemname", bizObject == null ? null : bizObject.getString("name"));
            sub.put("custparam", row.getString("custparam"));
            sub.put("custparam_tag", row.getString("custparam_tag"));
            sub.put("packetdata", row.getString("packetdata"));
            sub.put("packetdata_tag", row.getString("packetdata_tag"));
            sub.put("relylevel", row.getInt("relylevel"));
            sub.put("packetnum", row.get("packetnum"));
            sub.put("filename", row.getString("filename"));
            subs.add(sub);
        }
        json.put("subdatapacket", subs);
        // Each file sign becomes a top-level key equal to the file name, beside the packet fields
        // and not inside subdatapacket.
        json.putAll(signMap);
        // configInfo is always present and is an empty object when neither flag is set; configTree
        // is put before configItem.
        Map<String, Object> configInfo = new LinkedHashMap<>(2);
        if (hasTree) {
            // Signing reads the file from dir, so writeItemsAndTreeToFile must already have run on
            // the same folder.
            configInfo.put("configTree", carryInfo(new File(dir, CONFIG_TREE_JSON)));
        }
        if (hasItems) {
            configInfo.put("configItem", carryInfo(new File(dir, CONFIG_ITEM_JSON)));
        }
        json.put("configInfo", configInfo);
        writeJsonFile(new File(dir, DATA_PACKET_JSON), json);
    }

    private static Map<String, Object> localeName(String name) {
        Map<String, Object> map = new LinkedHashMap<>(1);
        map.put("zh_CN", name);
        return map;
    }

    private static Map<String, Object> carryInfo(File file) throws IOException {
        Map<String, Object> info = new LinkedHashMap<>(2);
        // Signed with the same SHA-256 hex as the sub-packet files, over the UTF-8 bytes that
        // writeJsonFile wrote.
        info.put("sign", sign(Files.readAllBytes(file.toPath())));
        info.put("name", file.getName());
        return info;
    }

    private static void writeJsonFile(File file, Object json) throws IOException {
        // DisableCircularReferenceDetect writes repeated objects in full instead of fastjson
        // "$ref" links, and WriteDateUseDateFormat writes dates such as entrycreatetime as
        // formatted text instead of epoch milliseconds; Files.write replaces any existing file.
        Files.write(file.toPath(), JSON.toJSONString(json, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteDateUseDateFormat).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 内容的 SHA-256 签名（十六进制），与上传校验 Sha256Util 一致
     */
    private static String sign(byte[] content) {
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to run.
            return Hex.encode(java.security.MessageDigest.getInstance("SHA-256").digest(content));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
