/*
 * Checks an uploaded transfer packet before it is accepted, using its descriptor JSON, the
 * extracted files held in the temp-file cache, and any carried configuration text. The checks
 * cover a non-empty number, a matching SHA-256 signature in the descriptor for each extracted file
 * and each piece of carried data, system parameters and the packet status, the absence of an
 * audited record with the same number, and the data source of any local record with the same id.
 * Each failed check appends a localized message to the shared errorMessage builder. validate calls
 * six of the checks and combines their results; jsonItemExistCheck is separate and is not called
 * by validate.
 */
package kd.sys.ricc.business.datapacket.upload;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.util.MD5Util;
import kd.sys.ricc.common.util.Sha256Util;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @description 校验上传的传输包
 */
public class PackageUploadValidator {

    /**
     * Public and shared by every check on this instance, so messages accumulate across calls. It
     * starts with a generic failure sentence, so it is never empty even when every check passes;
     * callers should read it only after a false result.
     */
    public StringBuilder errorMessage =
            new StringBuilder(
                    ResManager.loadKDString(
                            "校验失败。", "PackageUploadValidator_0", "sys-ricc-platform",
                            new Object[0]));

    /**
     * 校验解压后的文件
     *
     * @param nameByteMap key是文件名， value是文件在缓存中内容key和id
     * @param treeJSON    配置树携带文件内容
     * @param itemJSON    基础数据项和配置项携带信息
     * @param jsonObject  输出包文件内容
     * @return 文件内容是否正常，true表示校验通过。
     */
    @SuppressWarnings("java:S3776")
    public boolean validate(
            Map<String, Map<String, String>> nameByteMap, String treeJSON, String itemJSON,
            JSONObject jsonObject) {
        // 校验ricc_datapacket.json的number字段
        boolean numberIsAvailiable = jsonContainNumberCheck(jsonObject);
        // 校验子文件的签名信息
        boolean subfileIsAvailiable = subFileCheck(nameByteMap, jsonObject);
        // 校验配置携带数据的签名信息
        boolean treeIsAvailiable = carryDataCheck(treeJSON, jsonObject, "configTree");
        // The tree and item strings go through the same check under their own keys inside
        // configInfo, so a null string skips only its own part.
        boolean itemIsAvailiable = carryDataCheck(itemJSON, jsonObject, "configItem");
        boolean canUpload = packetUploadCheck(jsonObject);

        // All six checks run into locals before they are combined, so a later check still runs and
        // appends its message after an earlier one fails.
        boolean existsPacket = isExistsPacket(jsonObject);

        // A single false result rejects the upload, and errorMessage then holds the text of every
        // check that failed.
        return numberIsAvailiable && treeIsAvailiable && itemIsAvailiable && subfileIsAvailiable && canUpload && existsPacket;
    }


    /**
     * 校验是否可以上传
     *
     * @param jsonObject 包描述，（ricc_datapacket.json的内容）
     * @return 是否允许上传
     */
    public boolean packetUploadCheck(JSONObject jsonObject) {

        // 系统参数检查
        boolean canUploadPacket = SysParaUtil.canUploadPacket();
        // The environment-wide switch is tested first, so a disabled environment reports only this
        // message and makes no database query.
        if (!canUploadPacket) {
            String msg = ResManager.loadKDString
                    ("当前环境不支持上传传输包，如需支持，请先到“实施配置中心>基础设置>参数设置”进行配置。", "PackageUploadValidator_1", "sys-ricc-platform");
            errorMessage.append(msg);
            return false;
        }

        // 包状态检查
        // 根据参数设置，检查上传的包状态是否允许
        String jsonStatus = jsonObject.getString("status");
        // The packet's own status field is checked against what the system parameters allow.
        boolean jsonPacketStatus = SysParaUtil
                .isAllowUploadWithPacketStatus(jsonStatus);
        if (!jsonPacketStatus) {
            String msg = ResManager.loadKDString
                    ("当前环境只能上传审核状态的传输包。如需支持其它状态传输包上传，请先到“实施配置中心>基础设置>参数设置”进行配置。",
                            "PackageUploadValidator_2", "sys-ricc-platform");
            errorMessage.append(msg);
            return false;
        }

        // 已审核的包不可修改
        String number = jsonObject.getString("number");
        // The number and status filters are combined, so a record with the same number but a
        // status other than "C", which the message treats as audited, does not block the upload.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("number", "=", number),
                new QFilter("status", "=", "C")
        };
        // Only existence matters here, so no fields are loaded.
        boolean existAuditPacket = QueryServiceHelper
                .exists("ricc_datapacket", qFilters);
        if (existAuditPacket) {
            String msg = ResManager.loadKDString(
                    "目标环境已经存在已审核的相同编码的传输包，不允许修改。",
                    "PackageUploadValidator_3", "sys-ricc-platform", new Object[0]);
            errorMessage.append(msg);
            return false;
        }

        return true;

    }


    /**
     * 不允许手工新增的传输包传回当前环境
     *
     * @param jsonObject 包描述，（ricc_datapacket.json的内容）
     * @return 校验是否通过
     */
    public boolean isExistsPacket(JSONObject jsonObject) {

        // The id comes from the packet descriptor and is looked up as a local ricc_datapacket
        // primary key.
        long packetId = jsonObject.getLong("id");
        QFilter qFilter = new QFilter("id", "=", packetId);
        DynamicObject packet = QueryServiceHelper
                .queryOne("ricc_datapacket", "datasource", qFilter.toArray());
        // If no local record has this id, the check passes. Only a local record whose datasource
        // equals DATASOURCE_NEW blocks the upload.
        if (packet != null) {
            String dataSourceType = packet.getString("datasource");
            if (StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), dataSourceType)) {

                String msg = ResManager.loadKDString
                        ("禁止手工新增的传输包从当前环境传输到当前环境。",
                                "PackageUploadValidator_4", "sys-ricc-platform");
                errorMessage.append(msg);
                return false;
            }
        }

        return true;
    }

    /**
     * 校验Json文件是否含有number字段
     *
     * @param object 包描述
     * @return number字段存在且不为空时返回true
     */
    public boolean jsonContainNumberCheck(JSONObject object) {
        // Two cases give different messages: if the key is absent, the second message is used; if
        // the key is present but its value is null or an empty string, the first message is used.
        if (object.containsKey("number")) {
            String number = object.getString("number");
            if (StringUtils.isEmpty(number)) {
                String msg = ResManager.loadKDString
                        ("传输包中的编号信息为空，请重试。", "PackageUploadValidator_5", "sys-ricc-platform");
                errorMessage.append(msg);
                return false;
            } else {
                return true;
            }
        } else {
            String msg = ResManager.loadKDString("传输包中未记录编码信息，请重试。", "PackageUploadValidator_6", "sys-ricc-platform");
            errorMessage.append(msg);
            return false;
        }
    }

    /**
     * 校验UploadItem集合中的Item在本地数据库中是否存在
     *
     * @return 所有项都存在时返回true
     */
    public boolean jsonItemExistCheck(JSONObject object) {
        // Each subpacket entry is sorted by subpackettype. Entries of type ricc_configitems are
        // checked against ricc_configitems, and all other entries are checked against
        // ricc_basedata_item.
        JSONArray subDataPacket = object.getJSONArray("subdatapacket");
        Set<Long> bdConfigItemIds = new HashSet<>();
        Set<Long> ccConfigItemIds = new HashSet<>();
        Map<Long, String> configItemId2Name = new HashMap<>(subDataPacket.size());
        for (Object o : subDataPacket) {
            JSONObject subObject = (JSONObject) o;
            // bizobject is stored as a string and parsed to a long, so a non-numeric value throws
            // NumberFormatException.
            long bizObjectId = Long.parseLong(subObject.getString("bizobject"));
            if ("ricc_configitems".equals(subObject.getString("subpackettype"))) {
                ccConfigItemIds.add(bizObjectId);
            } else {
                bdConfigItemIds.add(bizObjectId);
            }
            // Duplicate bizobject ids collapse in the sets, and the map keeps the name from the
            // last entry with that id.
            configItemId2Name.put(bizObjectId, subObject.getString("configitemname"));
        }

        if (!bdConfigItemIds.isEmpty()) {
            QFilter bdConfigItemFilter = new QFilter("id", "in", bdConfigItemIds);
            List<Object> objects = QueryServiceHelper
                    .queryPrimaryKeys("ricc_basedata_item", bdConfigItemFilter.toArray(), null, -1);
            // The method compares counts before it builds names. For example, if the ids are {1,
            // 2} and the query returns only [1], then 1 < 2, so the loop finds that id 2 is
            // missing and adds its configitemname.
            if (objects.size() < bdConfigItemIds.size()) {
                StringBuilder noExistBdConfigItemsNames = new StringBuilder();
                for (long bdConfigitemId : bdConfigItemIds) {
                    // Missing names are joined with '、', and no separator is placed before the
                    // first name.
                    if (!objects.contains(bdConfigitemId)) {
                        if (noExistBdConfigItemsNames.length() > 0) {
                            noExistBdConfigItemsNames.append('、');
                        }
                        noExistBdConfigItemsNames.append(configItemId2Name.get(bdConfigitemId));
                    }
                }
                String msg = ResManager.loadKDString
                        ("传输包中存在查询不到的基础数据项：%s，请确认是否有基础数据项没有先同步上传，参考社区知识：https://community.example/link/s/lzS4O。"
                        , "PackageUploadValidator_7", "sys-ricc-platform");
                // The base-data branch returns before the config-item branch runs, so at most one
                // of the two messages is added.
                errorMessage.append(String.format(msg, noExistBdConfigItemsNames));
                return false;
            }
        }

        // This branch runs the same counting and naming steps against ricc_configitems for
        // subpackets of that type.
        if (!ccConfigItemIds.isEmpty()) {
            QFilter bdConfigItemFilter = new QFilter("id", "in", ccConfigItemIds);
            List<Object> objects = QueryServiceHelper
                    .queryPrimaryKeys("ricc_configitems", bdConfigItemFilter.toArray(), null, -1);
            if (objects.size() < ccConfigItemIds.size()) {
                StringBuilder noExistCcConfigItemsNames = new StringBuilder();
                for (long bcConfigitemId : ccConfigItemIds) {
                    if (!objects.contains(bcConfigitemId)) {
                        if (noExistCcConfigItemsNames.length() > 0) {
                            noExistCcConfigItemsNames.append('、');
                        }
                        noExistCcConfigItemsNames.append(configItemId2Name.get(bcConfigitemId));
                    }
                }
                String msg = ResManager.loadKDString
                        ("传输包中存在查询不到的基础配置项：%s，请确认是否有基础配置项没有先同步上传，参考社区知识：https://community.example/link/s/lzS4O。"
                        , "PackageUploadValidator_8", "sys-ricc-platform");
                errorMessage.append(String.format(msg, noExistCcConfigItemsNames));
                return false;
            }
        }


        return true;
    }


    /**
     * 校验子文件JSON文件内容是否被篡改
     */
    @SuppressWarnings("java:S2095")
    public boolean subFileCheck(Map<String, Map<String, String>> nameByteMap, JSONObject object) {
        // The extracted files were written to the common temp-file cache earlier. Each file is
        // read back here by its configKey and id.
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            for (Map.Entry<String, Map<String, String>> entry : nameByteMap.entrySet()) {
                String fileNameWithSuffix = entry.getKey();
                // The descriptor file is the source of the signatures, so it is skipped and not
                // checked against itself.
                if (fileNameWithSuffix.equals("ricc_datapacket.json")) {
                    continue;
                }
                // Every other extracted file must have an entry in the descriptor, keyed by its
                // full file name, that holds its signature. A missing entry rejects the upload.
                if (object.containsKey(fileNameWithSuffix)) {
                    String signStr = object.getString(fileNameWithSuffix);
                    Map<String, String> fileInfo = entry.getValue();
                    // Iteration stops at the first file that fails, so errorMessage names only one
                    // bad file.
                    TempFileCacheDownloadable.Content fileResult = downLoad.get(fileInfo.get("configKey"), fileInfo.get("id"));
                    // The stream is closed by try-with-resources after hashing. The SHA-256 check
                    // is tried first because stored signatures may be either SHA-256 or MD5.
                    try (InputStream fileInputStream = fileResult.getInputStream()) {
                        // 因为此处存量数据sign中既有sha256，也有md5。为兼容存量数据，此处先判断sign是否是sha256的，如果是走sha256验证；如果不是再走md5验证
                        boolean sha256Check = Sha256Util.signCheckForInputStream(fileInputStream, signStr);

                        // SHA-256 failure always ends in false. The MD5 check only decides which
                        // message is shown.
                        if (!sha256Check) {
                            // 重新获取一次输入流
                            fileResult = downLoad.get(fileInfo.get("configKey"), fileInfo.get("id"));
                            try (InputStream md5FileInputStream = fileResult.getInputStream()) {
                                boolean md5Check = MD5Util.md5CheckForInputStream(md5FileInputStream, signStr);
                                // A match under MD5 means the file is unchanged but was signed
                                // with the older algorithm, so the user is told to download or
                                // transfer it again rather than told it was tampered with.
                                if (md5Check) {
                                    errorMessage.append(ResManager.loadKDString("传输包验证算法已升级，请重新下载或重新在线传输。",
                                            "PackageUploadValidator_9", "sys-ricc-platform"));
                                } else {
                                    errorMessage.append(String.format(ResManager.loadKDString(
                                            "子包文件%s与配置文件中记录的签名信息不匹配，传输包内容被篡改不允许上传。", "PackageUploadValidator_10", "sys-ricc-platform"),
                                            fileNameWithSuffix));
                                }
                            }
                            // This return covers both the MD5-match case and the mismatch case.
                            return false;
                        }
                    }
                } else {
                    errorMessage.append(String.format(ResManager.loadKDString(
                            "配置文件中找不到子文件%s的数字签名信息，传输包内容被篡改不允许上传。", "PackageUploadValidator_11", "sys-ricc-platform"), fileNameWithSuffix));
                    return false;
                }
            }
        } catch (IOException e) {
            String msg = ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_12", "sys-ricc-platform");
            errorMessage.append(msg).append(e).append("。");
            return false;
        }
        return true;
    }

    /**
     * 校验配置携带数据与configInfo中记录的签名是否一致
     */
    @SuppressWarnings({"java:S2095", "java:S1141"})
    public boolean carryDataCheck(String carryData, JSONObject object, String key) {
        // Null means no carried data of this kind exists, so there is nothing to verify and the
        // check passes.
        if (carryData == null) {
            return true;
        }

        // configInfo must be a JSON object. Its key entry ("configTree" or "configItem") holds the
        // expected sign and the display name.
        Object itemInfoValue = object.get("configInfo");
        if (itemInfoValue == null) {
            String message = ResManager.loadKDString(
                    "ricc_dataPacket.json文件中缺少configInfo信息，请检查后再上传。",
                    "PackageUploadValidator_13", "sys-ricc-platform", new Object[0]);
            errorMessage.append(message);
            return false;
        }
        JSONObject itemInfo = (JSONObject) itemInfoValue;
        JSONObject carryItemInfo = itemInfo.getJSONObject(key);
        if (carryItemInfo == null) {
            String message = ResManager.loadKDString(
                    "ricc_dataPacket.json文件中缺少配置携带信息，请检查后再上传。",
                    "PackageUploadValidator_14", "sys-ricc-platform", new Object[0]);
            errorMessage.append(message);
            return false;
        }

        // The carried string is hashed as its UTF-8 bytes, so the sign must have been computed
        // over the same encoding.
        try (InputStream fileInputStream = new ByteArrayInputStream(carryData.getBytes(StandardCharsets.UTF_8))) {
            String signStr = carryItemInfo.getString("sign");
            // Unlike subFileCheck, this check has no MD5 fallback: only a SHA-256 match is
            // accepted.
            boolean sha256Check = Sha256Util.signCheckForInputStream(fileInputStream, signStr);

            if (!sha256Check) {
                // The message reuses the sub-file mismatch text and names the carried data by its
                // recorded name, not by a file name.
                errorMessage.append(String.format(ResManager.loadKDString(
                        "子包文件%s与配置文件中记录的签名信息不匹配，传输包内容被篡改不允许上传。", "PackageUploadValidator_10", "sys-ricc-platform"),
                        carryItemInfo.getString("name")));
                return false;
            }
        } catch (IOException e) {
            String msg = ResManager.loadKDString("子文件内容校验发生异常： ", "PackageUploadValidator_12", "sys-ricc-platform");
            errorMessage.append(msg).append(e).append("。");
            return false;
        }
        return true;

    }

}
