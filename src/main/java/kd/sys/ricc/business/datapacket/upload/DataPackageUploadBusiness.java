/*
 * Copies the sub-packet files of a packet into a new packet. Each file is read from the attachment
 * file service and uploaded again under the save path plus the new packet number. It is then
 * registered as a bd_attachment of ricc_datapacket, and the row's file field is pointed at that
 * new attachment. Uploads go through uploadToFileService, which turns a blank returned address
 * into a RiccBizException. If any row fails, the files and attachment records created so far are
 * removed, and the error is rethrown with that row's sequence number.
 */
package kd.sys.ricc.business.datapacket.upload;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * <p>传输包文件上传相关业务</p><br>
 * Stores sub-packet files in the file service under savePath/packetNumber/ and keeps them as
 * attachments (bd_attachment) of the packet's sub-packet rows.
 *
 * @see DataPackageUploader
 */
public class DataPackageUploadBusiness {

    private static final Log logger = LogFactory.getLog(DataPackageUploadBusiness.class);

    /**
     * Form key used as the owner of each new attachment and as the form passed to saveAttachments.
     */
    private static final String DATA_PACKET = "ricc_datapacket";

    /**
     * Attachment field of the sub-packet rows; it is also the field key given to each new
     * attachment record.
     */
    private static final String SUB_PACKET_FILE = "subdatapacketfile";

    private DataPackageUploadBusiness() {
    }

    /**
     * 上传文件到文件服务器
     *
     * @param fs       文件服务
     * @param fileItem 文件
     * @return 文件服务器上的地址
     */
    public static String uploadToFileService(FileService fs, FileItem fileItem) {
        String url = fs.upload(fileItem);
        // A blank address counts as a failed upload even when upload returns normally, so callers
        // get either a usable address or an exception.
        if (StringUtils.isBlank(url)) {
            throw new RiccBizException(ResManager.loadKDString("上传文件到文件服务器失败，未返回文件地址。",
                    "DataPackageUploadBusiness_0", "sys-ricc-platform", new Object[0]));
        }
        return url;
    }

    /**
     * 附件名称与附件id的对应关系
     *
     * @param attList 附件（bd_attachment）
     * @return key是附件名称，value是附件id
     */
    public static Map<String, String> attListToNameIdMap(List<DynamicObject> attList) {
        // Null input gives an empty map. With duplicate names the later attachment wins, e.g. two
        // records named "a.zip" with ids 1 and 2 map "a.zip" to "2". Ids are stored as text.
        Map<String, String> nameIdMap = new HashMap<>(attList == null ? 0 : attList.size());
        if (attList == null) {
            return nameIdMap;
        }
        for (DynamicObject att : attList) {
            nameIdMap.put(att.getString("name"), String.valueOf(att.getPkValue()));
        }
        return nameIdMap;
    }

    /**
     * 复制传输包时复制子传输包文件：每个子包的文件复制一份到新传输包的目录下，
     * 并作为新传输包的附件，子包同步状态重置为未同步
     *
     * @param packetId     新传输包id
     * @param packetNumber 新传输包编码
     * @param subPackets   子传输包分录（复制来的行，直接修改）
     */
    public static void processCopySubPacket(long packetId, String packetNumber, DynamicObjectCollection subPackets) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // With save path "/ricc/" and packet number "P001" this gives "/ricc/P001/", and each
        // row's file name is appended to it.
        String uploadPath = SysParaUtil.getSavePath() + packetNumber + File.separator;
        // Addresses and attachment ids created so far, kept so that a failure can roll them back.
        List<String> newUrls = new ArrayList<>(subPackets.size());
        List<Object> newAttIds = new ArrayList<>(subPackets.size());
        // Row being processed, used only to put its seq into the error message; it stays null if
        // the failure comes before the first row is reached.
        DynamicObject current = null;
        try {
            for (DynamicObject subPacket : subPackets) {
                current = subPacket;
                String fileUrl = DataPacketHelper.getFileUrl(subPacket);
                // A row without a file has nothing to copy and keeps its (empty) file field.
                if (fileUrl == null) {
                    continue;
                }
                DynamicObjectCollection files = subPacket.getDynamicObjectCollection(SUB_PACKET_FILE);
                // The old attachment supplies the fallback name and the size recorded for the
                // copy.
                DynamicObject oldFile = files.get(0).getDynamicObject("fbasedataid");
                String fileName = subPacket.getString("filename");
                // The row's own filename takes precedence; the old attachment's name is used only
                // when it is blank.
                if (StringUtils.isBlank(fileName)) {
                    fileName = oldFile.getString("name");
                }
                String newUrl;
                // The source stream is closed after the upload whether it succeeds or fails.
                try (InputStream in = fs.getInputStream(fileUrl)) {
                    newUrl = uploadToFileService(fs, new FileItem(fileName, uploadPath + fileName, in));
                }
                // Recorded straight after the upload, so a later failure on this same row still
                // removes the new file.
                newUrls.add(newUrl);
                // The type is the text after the last dot: "pack.v2.zip" gives "zip", and a name
                // without a dot gives "".
                int dotIndex = fileName.lastIndexOf('.');
                String type = dotIndex >= 0 ? fileName.substring(dotIndex + 1) : "";
                List<Map<String, Object>> attachments = new ArrayList<>(1);
                attachments.add(CommonUtil.createUploadFileMap(DATA_PACKET, packetId, SUB_PACKET_FILE, newUrl,
                        fileName, oldFile.getInt("size"), type));
                List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments(DATA_PACKET, "", attachments);
                // The primary key is converted through its text, so any numeric key type yields a
                // long.
                long attId = Long.parseLong(String.valueOf(attList.get(0).getPkValue()));
                newAttIds.add(attId);
                // The copied reference to the old attachment is replaced by one to the new
                // attachment, so the two packets do not point at the same attachment.
                subPacket.set(SUB_PACKET_FILE, CommonUtil.createAttachmentField(files.getDynamicObjectType(), attId));
                subPacket.set("filename", fileName);
                // The copy has not been synchronised yet, so its sync state goes back to "0".
                subPacket.set("entrysyncstate", "0");
            }
        } catch (Exception e) {
            // Any exception, from the file service or from saving attachments, leads to this
            // rollback; the cause is kept in the rethrown exception.
            logger.error("复制子传输包文件失败", e);
            deleteCopiedFiles(fs, newUrls, newAttIds);
            String msgTpl = ResManager.loadKDString("复制子传输包（序号：%1$s）文件失败：%2$s",
                    "DataPackageUploadBusiness_1", "sys-ricc-platform", new Object[0]);
            throw new RiccBizException(String.format(msgTpl, current == null ? "" : current.get("seq"),
                    e.getMessage()), e);
        }
    }

    /**
     * The stored files go first, then their bd_attachment records.
     */
    private static void deleteCopiedFiles(FileService fs, List<String> urls, List<Object> attIds) {
        // Each delete has its own try, so one failing file does not stop the others from being
        // removed; failures are only logged.
        for (String url : urls) {
            try {
                if (fs.exists(url)) {
                    fs.delete(url);
                }
            } catch (Exception ex) {
                logger.error("删除复制的子传输包文件失败：" + url, ex);
            }
        }
        // All records are removed in one delete with an "in" filter, which is skipped when no
        // attachment was saved.
        if (!attIds.isEmpty()) {
            DeleteServiceHelper.delete("bd_attachment", new QFilter("id", "in", attIds).toArray());
        }
    }
}
