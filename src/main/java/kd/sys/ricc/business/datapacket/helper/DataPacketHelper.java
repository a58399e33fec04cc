/*
 * Static helpers for the ricc_datapacket entity and the sub-packet rows in its subdatapacket
 * entry. Each sub-packet row can carry an attachment in subdatapacketfile whose fbasedataid holds
 * the stored file url. uploadDataPacketByTempUrl writes such attachments, while getFileUrl,
 * getPreViewParams and getMetaNumbers read them back. Other methods look up the current user's
 * latest packet version, turn selections or serialized filters into query data, collect bizobject
 * ids from loaded packets, and hand export to a plugin resolved by name. No state is shared beyond
 * the logger.
 */
package kd.sys.ricc.business.datapacket.helper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.devportal.util.AppPackageUtil;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

import org.apache.commons.io.FilenameUtils;

/**
 * DataPacketHelper 数据包工具类.
 *
 */

public class DataPacketHelper {
    private static final Log log = LogFactory.getLog(DataPacketHelper.class);
    /**
     * Field key used both in the select list and when reading the version back.
     */
    private static final String PACKET_VERSION = "packetversion";

    /**
     * Only static members are used, so instances are not created.
     */
    private DataPacketHelper() {
    }

    /**
     * getLatestPacketVersion 获取当前用户最新创建的数据包版本号.
     * 数据包是个人区数据
     */
    public static long getLatestPacketVersion() {
        // 这里版本（packetversion）有个逻辑：个人区数据，需要考虑创建人
        long currentUserId = UserServiceHelper.getCurrentUserId();
        QFilter packetFilter = new QFilter("creator.id", "=", currentUserId);
        // Sorted by createtime descending with a limit of 1, the query returns just the newest
        // packet, and its packetversion is returned, or 0 when the user has none. An older packet
        // with version 3 and a newer one with version 2 give 2, since creation time, not version,
        // decides.
        DynamicObjectCollection packets = QueryServiceHelper.query("ricc_datapacket", "id," + PACKET_VERSION,
                packetFilter.toArray(), "createtime desc", 1);
        if (CollectionUtils.isNotEmpty(packets)) {
            return packets.get(0).getLong(PACKET_VERSION);
        }
        return 0L;
    }

    /**
     * 从本地根据临时URL获取到文件对象，并上传到MFS服务器,并保存到附件字段.
     *
     * @param packetId     数据包ID
     * @param tempUrl      文件临时URL
     * @param uploadPath   上传路径
     * @param guideNumber  指引编码
     * @return 保存后的附件
     */
    public static List<DynamicObject> uploadDataPacketByTempUrl(Object packetId, String tempUrl, String uploadPath,
                                                               String guideNumber) {
        // The cached content supplies the original name and byte length, and the length is kept
        // for the attachment record even though the name is replaced.
        TempFileCacheDownloadable.Content cacheContentFromTempUrl = FileUtils.getCacheContentFromTempUrl(tempUrl);
        int length = cacheContentFromTempUrl.getLength();
        String fileName = cacheContentFromTempUrl.getFilename();
        // The suffix keeps the dot: "a.b.zip" gives ".zip". A name with no dot gets an empty suffix.
        int lastIndexOf = fileName.lastIndexOf('.');
        String suffix = lastIndexOf >= 0 ? fileName.substring(lastIndexOf) : "";
        // The stored name is rebuilt from the guide number and the current millis, keeping only
        // the suffix: guide number G01 and original name pack.zip give G01_<millis>.zip, so
        // repeated uploads of the same file get distinct names.
        fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;
        // The upload path is joined with the platform separator and ends with the new file name.
        uploadPath = uploadPath + File.separator + fileName;
        FileService fs = FileServiceFactory.getAttachmentFileService();

        String realUrl;
        // The stream is closed by try-with-resources, and any failure while uploading is wrapped
        // in a RiccBizException carrying the original cause, so no attachment is saved.
        try (InputStream in = cacheContentFromTempUrl.getInputStream()) {
            // 上传文件到MFS服务器
            FileItem fi = new FileItem(fileName, uploadPath, in);
            realUrl = fs.upload(fi);
        } catch (Exception ex) {
            //上传传输包失败
            throw new RiccBizException(ResManager.loadKDString("上传传输包失败", "DataPacketHelper_0",
                    "sys-ricc-platform"), ex);
        }

        // 将MFS服务器上的文件保存到附件字段
        Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket", packetId,
                "subdatapacketfile", realUrl, fileName, length, suffix.isEmpty() ? "" : suffix.substring(1));
        // The file type given to the map drops the leading dot, so .zip becomes zip and an empty
        // suffix stays empty. The single map is wrapped in a list because saveAttachments takes a
        // list, and the saved attachments are returned.
        List<Map<String, Object>> attachments = new ArrayList<>();
        attachments.add(uploadFileMap);
        return AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
    }


    /**
     * getFilters 从自定义参数中获取过滤条件.
     */
    public static String getFilters(Map<String, Object> param) {
        // 数据包行的过滤条件
        Object customParamObject = param.get("custparam");
        // Null is returned when custparam is missing or not a Map, or when it has no filters key.
        String filters = null;
        if (customParamObject instanceof Map) {
            Map<String, Object> customParamMap = (Map) customParamObject;
            filters = (String) customParamMap.get("filters");
        }
        log.info("批量打包过滤条件：{}", filters);
        return filters;
    }


    /**
     * 获取自定义参数
     *
     * @param entityNumber 实体标识
     * @param selectedRowsPk 选中行
     * @param fullFilters  全量过滤条件
     * @param fieldKeys    拉取字段
     */
    public static List<Map<String, Object>> getCustomParam(String entityNumber, Object[] selectedRowsPk, String fullFilters, Set<String> fieldKeys) {
        // 选中行
        QFilter filter = null;
        // Selected primary keys take precedence over the serialized filters, and with neither the
        // filter stays null and is passed on as is.
        if (selectedRowsPk != null && selectedRowsPk.length > 0) {
            filter = new QFilter("id", "in", selectedRowsPk);
        } else if (StringUtils.isNotBlank(fullFilters)) {
            // 全量处理
            filter = QFilter.fromSerializedString(fullFilters);
        }
        List<Map<String, Object>> customParam = new ArrayList<>(10);
        // Matching rows are appended to customParam in place, with fieldKeys naming the fields to
        // fetch.
        CommonQuery.getAllSelectData(entityNumber, filter, true, customParam, fieldKeys);
        return customParam;
    }

    /**
     * 获取子数据包行的文件URL.
     */
    public static String getFileUrl(DynamicObject row) {
        // Only the first attachment of the row is used. An empty attachment list or a missing
        // fbasedataid gives null, which getPreViewParams treats as no file.
        DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
        if (fileDy.isEmpty()) {
            return null;
        }
        DynamicObject file = fileDy.get(0);
        DynamicObject fileBaseDataId = file.getDynamicObject("fbasedataid");
        if (fileBaseDataId == null) {
            return null;
        }
        String fileUrl = fileBaseDataId.getString("url");

        fileUrl = CommonUtil.checkUrl(fileUrl);
        return fileUrl;
    }


    /**
     * 获取界面点选的数据包.
     *
     * @return 点选返回的数据包
     */
    public static DynamicObject[] getSelectedPackets(Object[] listSelectedRows) {
        // Loading with the full ricc_datapacket type yields objects with their subdatapacket
        // entries, which getItemIdsByPacket reads.
        DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        return BusinessDataServiceHelper.load(listSelectedRows, itemType);
    }

    /**
     * 根据点选的数据包获取所有的bizobject id
     *
     * @param packets        点选返回的数据包
     * @param needAbandoned  是否包括作废子包
     * @return bizobject id 列表
     */
    public static List<Object> getItemIdsByPacket(DynamicObject[] packets, boolean needAbandoned) {
        List<Object> itemIdList = new ArrayList<>(10);
        for (DynamicObject packet : packets) {
            DynamicObjectCollection subDataPack = packet.getDynamicObjectCollection("subdatapacket");
            for (DynamicObject subDataPackRow : subDataPack) {
                // Rows with entrystatus 1 are skipped only when needAbandoned is false, while rows
                // with no bizobject are always skipped.
                if (!needAbandoned) {
                    String entryStatus = subDataPackRow.getString("entrystatus");
                    // 如果"包括作废子包"未勾选，就不包含状态为作废的数据
                    if (StringUtils.equals("1", entryStatus)) {
                        continue;
                    }
                }
                DynamicObject bizObject = subDataPackRow.getDynamicObject("bizobject");
                if (bizObject == null) {
                    continue;
                }
                // Ids are added in packet and row order, and a bizobject referenced by two rows is
                // added twice.
                itemIdList.add(bizObject.getPkValue());
            }
        }
        return itemIdList;
    }

    /**
     * 获取预览参数.
     */
    public static Map<String, Object> getPreViewParams(DynamicObject subDataPackRow, String importType, int pageSize, int pageIndex) {
        // Every import type gets pageSize, pageIndex and isReturnAllData false, and the type then
        // decides which payload key is added. A null importType makes the String switch throw a
        // NullPointerException.
        Map<String, Object> param = new HashMap<>(4);
        param.put("pageSize", pageSize);
        param.put("pageIndex", pageIndex);
        // 仅返回分页数据
        param.put("isReturnAllData", false);
        switch (importType) {
            // excel和  json方式在一个字段存储
            case "excel":
            case "json":
                String customParam = (String) subDataPackRow.get("custparam_tag");
                String codeParam = "";
                // The literal text null counts as empty, so such a row throws instead of being
                // sent; otherwise the stored text is compressed and put under custparam.
                if (StringUtils.isNotBlank(customParam) && !StringUtils.equals(customParam, "null")) {
                    codeParam = StringUtils.compressString(customParam);
                    param.put("custparam", codeParam);
                } else {
                    // 预览数据为空，请重新打包或选择数据
                    throw new RiccBizException(ResManager.
                            loadKDString("预览数据为空，请重新打包或选择数据。", "DataPacketHelper_3",
                                    "sys-ricc-platform"));
                }
                break;
            case "custom":
            case "microService":
                String dataStream = null;
                // For custom and microService the sub-packet file itself is the payload, so its
                // url must resolve and the file must exist in the attachment service.
                String fileUrl = getFileUrl(subDataPackRow);
                // 获取文件流
                FileService fs = FileServiceFactory.getAttachmentFileService();
                if (fileUrl == null || !fs.exists(fileUrl)) {
                    //子包中无法找到有效文件。
                    throw new RiccBizException(ResManager.
                            loadKDString("子包中无法找到有效文件。", "DataPacketHelper_1",
                                    "sys-ricc-platform"));
                }
                // The whole file is read into memory and hex-encoded into filePathStream.
                try (InputStream inputStream = fs.getInputStream(fileUrl)) {
                    // 将文件转成字符流
                    byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
                    dataStream = Hex.encode(dataPacketBytes);
                } catch (Exception ex) {
                    // The cause is logged here because the thrown exception carries only the
                    // localized message.
                    log.info("文件转字符流失败", ex);
                    // 文件转字符流失败
                    throw new RiccBizException(
                            ResManager.loadKDString("文件转字符流失败", "DataPacketHelper_2",
                                    "sys-ricc-platform"));
                }
                param.put("filePathStream", dataStream);
                break;
            // Any other type returns only the paging keys.
            default:
                break;

        }
        return param;
    }

    /**
     * 获取包内所有元数据编码.
     */
    public static List<String> getMetaNumbers(List<Long> packetIds) {
        List<String> metaNumbers = new ArrayList<>();
        // A null or empty id list returns an empty list without loading anything, and rows without
        // an attachment or fbasedataid are skipped.
        if (CollectionUtils.isNotEmpty(packetIds)) {
            DynamicObject[] objs = BusinessDataServiceHelper.load(packetIds.toArray(), EntityMetadataCache.getDataEntityType("ricc_datapacket"));
            if (objs != null && objs.length > 0) {
                Arrays.stream(objs).forEach(obj -> {
                    DynamicObjectCollection subDataPackets = obj.getDynamicObjectCollection("subdatapacket");
                    if (CollectionUtils.isNotEmpty(subDataPackets)) {
                        for (DynamicObject row : subDataPackets) {
                            DynamicObjectCollection fileDy = (DynamicObjectCollection) row.get("subdatapacketfile");
                            if (CollectionUtils.isEmpty(fileDy)) {
                                continue;
                            }
                            DynamicObject dataPackage = fileDy.get(0);
                            DynamicObject fileBaseDataId = dataPackage.getDynamicObject("fbasedataid");
                            if (fileBaseDataId == null) {
                                continue;
                            }
                            String fileUrl = (String) fileBaseDataId.get("url");
                            //根据文件URL生成临时URL
                            String tempFileUrl = FileUtils.getTempUrlFormFileUrl(fileUrl, 3600 * 5);
                            TempFileCache fs = CacheFactory.getCommonCacheFactory().getTempFileCache();
                            try (InputStream in = fs.getInputStream(tempFileUrl);
                                 ZipInputStream zipInputStream = new ZipInputStream(in, Charset.forName("UTF-8"))) {

                                ZipEntry nextEntry = null;
                                while ((nextEntry = zipInputStream.getNextEntry()) != null) {


                                    String zipEntryFileName = nextEntry.getName();
                                    // Only entries whose name starts with dm and ends with .zip
                                    // are opened as nested archives, and other entries are passed
                                    // over.
                                    if (zipEntryFileName.endsWith(".zip") && zipEntryFileName.startsWith("dm")) { //如果 为指定zip 文件  且以dm开头
                                        try {
                                            // The current entry's bytes are read from the outer
                                            // stream into memory and opened as a second
                                            // ZipInputStream.
                                            byte[] ret = AppPackageUtil.readFileContentToByteArr(zipInputStream);
                                            ZipInputStream dmZipIn = new ZipInputStream(new ByteArrayInputStream(ret));
                                            ZipEntry dmZipEntry;
                                            while ((dmZipEntry = dmZipIn.getNextEntry()) != null) {
                                                if (!dmZipEntry.isDirectory()) {
                                                    String dmZipEntryFileName = dmZipEntry.getName();
                                                    // Non-directory entries ending in dym contribute
                                                    // their base name, so dm/abc.dym adds abc, and
                                                    // repeats across packets are kept.
                                                    if (dmZipEntryFileName.endsWith("dym")) {
                                                        metaNumbers.add(FilenameUtils.getBaseName(dmZipEntryFileName));
                                                    }
                                                }
                                            }
                                        } catch (Exception dmEx) {
                                            // Failures are rethrown with only their message, and
                                            // the outer catch then wraps this exception again,
                                            // still by message only.
                                            throw new RiccBizException(dmEx.getMessage());
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                                throw new RiccBizException(ex.getMessage());
                            }
                        }
                    }
                });
            }
        }
        return metaNumbers;
    }

    /**
     * Resolves the export plugin by name as a singleton ISubDataPacket, runs its exportPacket and
     * returns the export file path it reports.
     */
    public static String getMicroExportUrl(String exportPlugin, ListSelectedRowCollection selectRows,
                                           String entityNumber, String entityName, DynamicObject configItem) {
        // 调用拆封包插件接口
        ISubDataPacket service = (ISubDataPacket) TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
        // A new local directory is generated and created before the plugin runs, and its path and
        // the selected rows go into SdpInputParams.
        String localPath = FileUtils.generateLocalPath();
        FileUtils.checkAndCreateDir(localPath);
        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setSelectRows(selectRows);
        Map<String, Object> serviceParam = new HashMap<>(16);
        serviceParam.put("entitynumber", entityNumber);
        serviceParam.put("entityname", entityName);
        // guideId carries the whole config object, while pageenterparam and serviceconfig are
        // copied from its pageenterparam and plugin fields.
        serviceParam.put("guideId", configItem);
        serviceParam.put("pageenterparam", configItem.getString("pageenterparam"));
        serviceParam.put("serviceconfig", configItem.getString("plugin"));
        sdpInputParams.setParam(serviceParam);
        SdpOutputParams sdpOutputParams = service.exportPacket(sdpInputParams);
        return sdpOutputParams.getExportFilePath();
    }

}
