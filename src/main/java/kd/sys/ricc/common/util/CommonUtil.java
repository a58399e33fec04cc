/*
 * Static helpers shared by the transfer features: stack-trace text and operation error messages,
 * permission and tenant switches, entity lookup by form, and attachment handling for transfer
 * packets. uploadDataPacket chains the attachment steps: it resolves the local file, uploads it
 * through the attachment file service, builds the panel map with createUploadFileMap and saves it
 * to the packet's attachment field. No state is shared besides constants.
 */
package kd.sys.ricc.common.util;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 公共工具类
 */
public class CommonUtil {

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    private static final String DATA_PACKET = "ricc_datapacket";

    private static final String SUB_PACKET_FILE = "subdatapacketfile";

    /** 批量打包功能权限项 */
    private static final String BATCH_PACK_PERM_ITEM = "2EQ14YWDAHC7";

    private CommonUtil() {
    }

    /**
     * 获取异常的完整堆栈信息
     */
    public static String getExceptionDetailInfo(Throwable e) {
        // A null throwable gives "" rather than an exception.
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        // Closing the PrintWriter flushes the trace into the StringWriter before its text is read.
        try (PrintWriter printWriter = new PrintWriter(writer)) {
            e.printStackTrace(printWriter);
        }
        return writer.toString();
    }

    /**
     * 当前用户是否有批量打包的功能权限
     */
    public static boolean whetherBatchPack() {
        PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
        // The check is for the current request user against the ricc application, the
        // ricc_configitems form and the batch-pack permission item.
        return permissionService.hasSpecificPerm(RequestContext.get().getCurrUserId(), "ricc", "ricc_configitems",
                BATCH_PACK_PERM_ITEM);
    }

    /**
     * 可选的目标数据中心：已启用的连接
     */
    public static QFilter getDataCenterFilter() {
        // enable is compared with the string "1" rather than with a boolean value.
        return new QFilter("enable", "=", "1");
    }

    /**
     * 读取租户级系统属性，作为开关值返回
     */
    public static Boolean getTenantProperty(String key) {
        // A missing property defaults to "false"; only "true" in any letter case or "1" count as
        // on, and the result is never null.
        String value = SystemPropertyUtils.getProperty(RequestContext.get().getTenantId(), key, "false");
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 根据表单标识获取主实体类型，表单不存在时返回null
     */
    public static MainEntityType getEntityTypeByFormId(String formId) {
        if (StringUtils.isEmpty(formId)) {
            return null;
        }
        try {
            // The form's configured entity type is used when present; otherwise the form id itself
            // is taken as the entity number.
            String entityId = formId;
            FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
            if (formConfig != null && StringUtils.isNotEmpty(formConfig.getEntityTypeId())) {
                entityId = formConfig.getEntityTypeId();
            }
            return EntityMetadataCache.getDataEntityType(entityId);
        } catch (Exception e) {
            logger.info("获取表单" + formId + "的实体类型失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 将业务异常构建为操作的错误信息
     *
     * @param dataEntity 出错的数据，可为空
     * @param exception  业务异常
     */
    public static ValidationErrorInfo buildOpErrMessage(DynamicObject dataEntity, KDBizException exception) {
        // With no data entity the error has no primary key; a missing error code becomes "", and
        // the row and sub-row indexes are 0.
        Object pkValue = dataEntity == null ? null : dataEntity.getPkValue();
        String errorCode = exception.getErrorCode() == null ? "" : exception.getErrorCode().getCode();
        String title = ResManager.loadKDString("操作失败", "CommonUtil_0", "sys-ricc-platform");
        return new ValidationErrorInfo("", pkValue, 0, 0, errorCode, title, exception.getMessage(), ErrorLevel.Error);
    }

    /**
     * 将附件地址规整为文件服务中的路径：
     * 下载地址中带path参数的取出并解码，其他地址原样返回（去掉首尾空白）
     */
    public static String checkUrl(String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String path = url.trim();
        // The first "path=" anywhere in the string is used, cut at the next "&" and URL-decoded,
        // which also turns "+" into a space. Example: "/download.do?path=%2Fricc%2Fa.zip&x=1"
        // gives "/ricc/a.zip". If decoding fails, the still-encoded value is returned.
        int pathIndex = path.indexOf("path=");
        if (pathIndex >= 0) {
            path = path.substring(pathIndex + "path=".length());
            int ampIndex = path.indexOf('&');
            if (ampIndex >= 0) {
                path = path.substring(0, ampIndex);
            }
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                logger.error(e);
            }
        }
        return path;
    }

    /**
     * 构建附件面板保存所需的附件信息
     *
     * @param formId 表单标识
     * @param pkId   单据主键
     * @param attKey 附件字段标识
     * @param url    文件服务中的地址
     * @param name   文件名
     * @param size   文件大小（字节）
     * @param type   文件扩展名，不含点
     */
    public static Map<String, Object> createUploadFileMap(String formId, Object pkId, String attKey, String url,
            String name, Number size, String type) {
        Map<String, Object> fileMap = new HashMap<>(16);
        fileMap.put("entityNum", formId);
        fileMap.put("billPkId", pkId);
        fileMap.put("attKey", attKey);
        fileMap.put("url", url);
        fileMap.put("name", name);
        // A null size is stored as 0.
        fileMap.put("size", size == null ? 0L : size.longValue());
        fileMap.put("type", type);
        // The uid combines the current time in milliseconds with the absolute hash of the URL; a
        // null URL is hashed as the text "null".
        fileMap.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + Math.abs(String.valueOf(url).hashCode()));
        fileMap.put("status", "success");
        fileMap.put("creator", RequestContext.get().getCurrUserId());
        fileMap.put("createdate", System.currentTimeMillis());
        return fileMap;
    }

    /**
     * 上传本地的传输包文件到文件服务器，并保存为传输包的附件
     *
     * @param packetPk  传输包主键
     * @param localDir  本地目录，文件路径为相对路径时以它为基准
     * @param localFile 本地文件路径
     * @param uploadDir 文件服务器上的目录
     * @param fileName  上传后的文件名
     * @return 保存的附件数据，失败时为空集合
     */
    public static List<DynamicObject> uploadDataPacket(Object packetPk, String localDir, String localFile,
            String uploadDir, String fileName) {
        File file = new File(FileUtils.cleanString(localFile));
        // A relative path that does not exist as given is looked up under localDir; an absolute
        // path is used as is.
        if (!file.isAbsolute() && !file.exists() && localDir != null) {
            file = new File(FileUtils.cleanString(localDir), localFile);
        }
        // A missing file is logged and yields an empty list without an exception, so callers have
        // to check the result.
        if (!file.isFile()) {
            logger.error("待上传的传输包文件不存在：" + file.getPath());
            return new ArrayList<>(0);
        }
        // A trailing slash is added only when missing. Example: uploadDir "/ricc/pkg" and fileName
        // "a.zip" upload to "/ricc/pkg/a.zip".
        String dir = uploadDir.endsWith("/") ? uploadDir : uploadDir + "/";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String realUrl;
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // The URL returned by the file service is the one stored on the attachment.
            realUrl = fileService.upload(new FileItem(fileName, dir + fileName, in));
        } catch (Exception e) {
            throw new RiccBizException(ResManager.loadKDString("上传传输包文件失败。", "CommonUtil_1", "sys-ricc-platform"), e);
        }
        // The type is the text after the last dot: "pkg.v2.zip" gives "zip", and a name without a
        // dot gives "".
        int dotIndex = fileName.lastIndexOf('.');
        String type = dotIndex >= 0 ? fileName.substring(dotIndex + 1) : "";
        List<Map<String, Object>> attachments = new ArrayList<>(1);
        attachments.add(createUploadFileMap(DATA_PACKET, packetPk, SUB_PACKET_FILE, realUrl, fileName, file.length(), type));
        // One attachment row is saved against the packet's subdatapacketfile field; a null result
        // is turned into an empty list.
        List<DynamicObject> result = AttachmentFieldServiceHelper.saveAttachments(DATA_PACKET, "", attachments);
        return result == null ? new ArrayList<>(0) : result;
    }

    /**
     * 构建附件字段（多选基础资料）的值，一行对应一个附件
     *
     * @param rowType      附件字段行的类型
     * @param attachmentId 附件（bd_attachment）主键
     */
    public static MulBasedataDynamicObjectCollection createAttachmentField(DynamicObjectType rowType, long attachmentId) {
        // The returned collection holds exactly one row, for the given attachment.
        MulBasedataDynamicObjectCollection fileList = new MulBasedataDynamicObjectCollection();
        DynamicObject row = new DynamicObject(rowType);
        // The row holds the attachment id itself, so it can be used directly as a primary key.
        row.set("fbasedataid_id", attachmentId);
        row.set("fbasedataid", attachmentId);
        fileList.add(row);
        return fileList;
    }
}
