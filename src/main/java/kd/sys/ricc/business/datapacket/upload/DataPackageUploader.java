/*
 * Imports a transfer package zip, given either as a temp-file-cache URL or as an open zip stream,
 * and saves it as a ricc_datapacket record with its sub-package files as attachments. The
 * constructor parses the zip at once: the packet JSON and optional config item and config tree
 * JSON are kept in fields, and every other entry becomes a temp file tracked in
 * nameTempFileInfoMap. doUpload then validates the package, imports the carried config data,
 * checks references again, uploads the temp files to the attachment file service, and creates a
 * new record or adds entries to one with the same number. Any failure goes through setFailure,
 * which turns off the success flag and deletes uploaded files and temp files, and each doUpload
 * call ends by writing a ricc_log row. The calls share state only through instance fields, so each
 * instance handles one package: construct it, set the datasource type, then call doUpload.
 */
package kd.sys.ricc.business.datapacket.upload;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.zip.io.inputstream.ZipInputStream;
import kd.bos.zip.model.LocalFileHeader;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 数据包上传
 */
public class DataPackageUploader {
    private static final Log logger = LogFactory.getLog(DataPackageUploader.class);
    private static final String CONFIG_KEY = "configKey";
    /**
     * Base folder for uploaded sub-packages; uploadSubPackage adds packageName and a separator
     * after it, so each package gets its own folder.
     */
    private final String storagePath = SysParaUtil.getSavePath();
    /**
     * Empty until uploadSubPackage puts "isupload" and "urls" (file name to file-service URL)
     * together; saveAttachInfo reads the URLs and setFailure uses them to delete files that were
     * already uploaded.
     */
    private final HashMap<String, Object> uploadResult = new HashMap<>(2);
    /**
     * User-facing error text that builds up across failures; recordLog writes it as the log
     * message when the upload failed.
     */
    private final StringBuilder msg = new StringBuilder();
    /**
     * Exception details gathered next to msg; recordLog stores them in devmessage_tag, cut off
     * after 10000 characters.
     */
    private final StringBuilder devMsg = new StringBuilder();
    /**
     * Starts true and is only ever set to false, by setFailure; nothing sets it back.
     */
    private boolean success = true;
    private String url;
    private JSONObject dataPacketJson;
    private String configItemJson;
    private String configTreeJson;
    /**
     * File name to byte count, measured while uploading, and passed on as the attachment size in
     * saveAttachInfo.
     */
    private Map<String, Integer> nameSizeMap;
    /**
     * Taken from the packet JSON's "number"; getJsonFromFile throws if it is missing, so it is set
     * whenever parsing succeeded.
     */
    private String packageName;
    /**
     * Held only while parsing: init closes and clears a stream it opened from the URL, while a
     * stream passed in by the caller stays open unless setFailure closes it.
     */
    private ZipInputStream zipInputStream;
    /**
     * Zip entry name to the temp-file-cache info (the configKey and id keys) for each sub-package
     * file; addPackageEntry removes names that the existing record already has.
     */
    private final Map<String, Map<String, String>> nameTempFileInfoMap = new HashMap<>();
    /**
     * Set when parsing starts, so the logged duration covers parsing as well as the upload.
     */
    private Date startTime;
    /**
     * Must be set before doUpload reaches record creation or update, because createBillHead and
     * updateBillHead both read its value.
     */
    private PacketDataSourceTypeEnum packetDataSourceTypeEnum;

    /**
     * Stays 0 until a record is found or saved; recordLog writes it as the packet reference either
     * way.
     */
    private long packetId;
    private static final String LOCKED_STATUS = "lockedstatus";
    private static final String DATASOURCE = "datasource";

    public long getPacketId() {
        return this.packetId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * @param packetDataSourceTypeEnum 数据包来源
     */
    public void setDatasourceType(PacketDataSourceTypeEnum packetDataSourceTypeEnum) {
        this.packetDataSourceTypeEnum = packetDataSourceTypeEnum;
    }

    /**
     * 从临时文件缓存的url中获取传输包，解析失败时不抛错，记录提示信息
     *
     * @param url
     */
    public DataPackageUploader(String url) {
        // Parsing runs right away; errors are not thrown but recorded, so callers should check
        // isSuccess and getMsg before or after doUpload.
        this.url = url;
        init();
    }

    /**
     * 适用于 页面上传过来的压缩包
     *
     * @param zipInputStream
     */
    public DataPackageUploader(ZipInputStream zipInputStream) {
        // The stream is read to its end during construction; on success it is not closed here, so
        // its owner still has to close it.
        this.zipInputStream = zipInputStream;
        init();
    }

    /**
     * 初始化方法，解析上传的数据包进来
     */
    private void init() {
        startTime = new Date();
        logger.info("开始解析包文件，url：" + url);

        try {
            // Opening the stream from the URL must come first, since getJsonFromFile throws when
            // no stream is held; with a stream passed in, the URL step returns early.
            getZipFileFromUrl();
            getJsonFromFile();
            // Only a stream this class opened from the URL is closed here; setting it to null
            // stops setFailure from closing it a second time.
            if (StringUtils.isNotBlank(url) && zipInputStream != null) {
                try {
                    this.zipInputStream.close();
                } catch (IOException e) {
                    logger.error("上传关流失败init。", e);
                }
                this.zipInputStream = null;
            }
        } catch (RiccBizException e) {
            // Business errors keep their own message in msg, with the URL added when there is one
            // so the failing cache entry can be found.
            logger.info("解析包文件时发生异常。", e);
            String errorMessage = ResManager.loadKDString("解析包文件时发生异常。", "DataPackageUploader_0", "sys-ricc-platform");
            if (StringUtils.isNotBlank(url)) {
                msg.append(errorMessage).append(e.getMessage()).append("url:").append(url);
            } else {
                msg.append(errorMessage).append(e.getMessage());
            }
            devMsg.append(CommonUtil.getExceptionDetailInfo(e));
            setFailure();
        } catch (Exception e) {
            logger.info("解析包文件时发生未知异常。", e);
            setFailure();
            devMsg.append(CommonUtil.getExceptionDetailInfo(e));
            msg.append(ResManager.loadKDString("解析包文件时发生未知异常，请检查服务端日志获取详情。", "DataPackageUploader_1", "sys-ricc-platform")).append(e.getMessage());
        }
    }


    public boolean isSuccess() {
        return success;
    }

    /**
     * 设置上传失败/异常
     */
    public void setFailure() {
        // May run more than once, from init, from doUpload or from a caller; each run closes the
        // held stream and removes temp files again.
        success = false;
        if (zipInputStream != null) {
            try {
                this.zipInputStream.close();
            } catch (IOException e) {
                logger.error("上传关流失败setfail。", e);
            }
        }
        // 删除上传过的附件
        if (!uploadResult.isEmpty()) {
            // uploadResult is non-empty only after uploadSubPackage, which puts both keys at once,
            // so "isupload" and "urls" are both present here.
            boolean isupload = (boolean) uploadResult.get("isupload");
            if (isupload) {
                FileService fs = FileServiceFactory.getAttachmentFileService();
                Map<String, String> nameUrlMap = (Map<String, String>) uploadResult.get("urls");
                // Deletes every file uploaded in this run from the attachment file service, so a
                // failed import leaves no stray files behind.
                nameUrlMap.values().forEach(fs::delete);
            }
        }
        removeSubPacketTempFiles();
    }

    public String getMsg() {
        return msg.toString();
    }

    /**
     * 将解析出的传输包保存至服务端
     */
    public void doUpload() {
        // A failed parse still writes a failure log but skips all data changes.
        logger.info("开始执行上传，文件数：" + this.nameTempFileInfoMap.size());
        if (!isSuccess()) {
            recordLog();
            return;
        }

        // The order matters: the package is validated before any config data is written; carried
        // config items and tree nodes are imported before the reference check, so references to
        // items in the same package pass; the record is created last.
        try {
            // 单据内容校验
            validate();
            // 同步携带的基础配置项
            synCarryData();
            // 校验包内容引用的配置项是否存在
            afterSynCarryValidate();

            dealUpload();
        } catch (RiccBizException e) {
            logger.error("上传时出现异常。", e);
            msg.append(ResManager.loadKDString("上传时出现异常。", "DataPackageUploader_2", "sys-ricc-platform")).append(e.getMessage());
            devMsg.append(CommonUtil.getExceptionDetailInfo(e));
            setFailure();
        } catch (Exception e) {
            logger.error("上传逻辑出现代码未检查异常。", e);
            msg.append(ResManager.loadKDString("上传逻辑出现异常，请检查服务端日志获取详情。", "DataPackageUploader_3", "sys-ricc-platform"))
                    .append(CommonUtil.getExceptionDetailInfo(e));
            devMsg.append(CommonUtil.getExceptionDetailInfo(e));
            setFailure();
        } finally {
            // Runs on success too: by this point the temp file contents are in the file service,
            // so the temp copies are no longer needed.
            recordLog();
            this.removeSubPacketTempFiles();
        }
    }

    /**
     * 处理数据包中携带的基础配置项
     */
    private void synCarryData() {
        if (StringUtils.isNotEmpty(this.configTreeJson)) {
            logger.info("基础配置左树携带数据: {}", this.configTreeJson);
            // 解析顺序 保证树形结构
            LinkedHashMap<String, Map<String, Object>> configTreeMap = JSON.parseObject(this.configTreeJson, new TypeReference<LinkedHashMap<String, Map<String, Object>>>() {}, Feature.OrderedField);
            for (Map.Entry<String, Map<String, Object>> tree : configTreeMap.entrySet()) {
                // 逐条 处理 树上的节点
                JSONObject oneTree = new JSONObject();
                oneTree.put(tree.getKey(), tree.getValue());
                SdpOutputParams treeSynResult = executeImport(oneTree, "ricc_configtree");
                // 执行结果
                boolean treeSuccess = treeSynResult.getError().length() <= 0;
                if (!treeSuccess) {
                    logger.error(treeSynResult.getError() + treeSynResult.getDevErrorStr());
                    String message = ResManager.loadKDString("携带左树数据同步异常：", "DataPackageUploader_15", "sys-ricc-platform");
                    throw new RiccBizException(message + treeSynResult.getError());
                }
            }
        }

        if (StringUtils.isNotEmpty(this.configItemJson)) {
            logger.info("基础配置项携带数据: {}", this.configItemJson);
            JSONObject configItemMap = (JSONObject) JSON.parse(this.configItemJson);

            // 备份未移除relyitementry的数据
            JSONObject copyConfigItem = deepCopyJsonObject(configItemMap);

            // Only object values are changed; each one must carry a "data" object, from which
            // relyitementry is also removed.
            for (Map.Entry<String, Object> stringObjectEntry : configItemMap.entrySet()) {
                // 移除relyitementry
                if (stringObjectEntry.getValue() instanceof JSONObject) {
                    JSONObject value = (JSONObject) stringObjectEntry.getValue();
                    value.remove("relyitementry");
                    JSONObject dataMap = (JSONObject) value.get("data");
                    dataMap.remove("relyitementry");
                }
            }

            // 先同步不含relyitementry的数据
            SdpOutputParams itemFirstSynResult = executeImport(configItemMap, "ricc_configitems");
            boolean itemFirstSuccess = itemFirstSynResult.getError().length() <= 0;
            String message = ResManager.loadKDString("携带配置数据同步异常：", "DataPackageUploader_16", "sys-ricc-platform");
            if (!itemFirstSuccess) {
                logger.error(itemFirstSynResult.getError() + itemFirstSynResult.getDevErrorStr());
                throw new RiccBizException(message + itemFirstSynResult.getError());
            }

            // 再同步完整数据
            SdpOutputParams itemSecSynResult = executeImport(copyConfigItem, "ricc_configitems");
            boolean secSuccess = itemSecSynResult.getError().length() <= 0;
            if (!secSuccess) {
                logger.error(itemSecSynResult.getError() + itemSecSynResult.getDevErrorStr());
                throw new RiccBizException(message + itemSecSynResult.getError());
            }
        }
    }

    /**
     * 通过递归实现深复制的方法
     *
     * @param originalObject 原始对象
     * @return
     */
    private JSONObject deepCopyJsonObject(JSONObject originalObject) {
        // Only nested JSONObjects are copied; arrays and scalars are shared. For
        // {"a":{"data":{"relyitementry":[..]}}} the copy has new objects for "a" and "data" but
        // the same array, which holds because the removal step deletes keys and never changes the
        // arrays.
        JSONObject copiedObject = new JSONObject();

        originalObject.keySet().forEach(key -> {
            Object value = originalObject.get(key);
            // 如果值仍然是JSONObject，递归地复制
            if (value instanceof JSONObject) {
                copiedObject.put(key, deepCopyJsonObject((JSONObject) value));
            } else {
                copiedObject.put(key, value);
            }
        });
        return copiedObject;
    }

    /**
     * 执行入参结构的同步
     *
     * @param json 要导入的入参
     * @param entityType 数据包类型
     * @return
     */
    private SdpOutputParams executeImport(JSONObject json, String entityType) {
        // Treats every top-level key of the input as one record in the batch, with "id" as the key
        // field and the AUTO batch save mode; errors come back in the returned params.
        JsonDataPacketImpl impl = new JsonDataPacketImpl();
        SdpOutputParams outputParams = new SdpOutputParams();
        // 单独处理 执行导入
        impl.synOnBatchResumeMode(outputParams, json, entityType, json.keySet(), "id", JsonDataPacketImpl.BatchSaveType.AUTO);
        return outputParams;
    }

    /**
     * 单据生成
     */
    private void dealUpload() throws IOException {
        // Packets are matched by number: a new number uploads the files and creates a record,
        // while a known number keeps the existing id and adds entries to that record.
        String number = dataPacketJson.getString("number");
        QFilter[] packetFilter = new QFilter[]{new QFilter("number", "=", number)};
        boolean isExist = QueryServiceHelper.exists("ricc_datapacket", packetFilter);
        if (!isExist) {
            uploadSubPackage();
            createDataPackageObject();
        } else {
            DynamicObject curPkg = BusinessDataServiceHelper.loadSingleFromCache("ricc_datapacket", packetFilter);
            this.packetId = (long) curPkg.getPkValue();
            updateBillHead(curPkg);
            // json中状态不为A时才更新状态
            String jsonStatus = dataPacketJson.getString("status");
            // The stored status is kept when the incoming status is "A"; any other value replaces
            // it.
            if (!"A".equals(jsonStatus)) {
                curPkg.set("status", jsonStatus);
            }
            addPackageEntry(curPkg);
        }
    }

    /**
     * 追加数据包分录，并将新的子包附件上传到fileService中
     *
     * @param pkg 单据
     */
    private void addPackageEntry(DynamicObject pkg) throws IOException {
        // Removes from the JSON entries and the temp map every file name the record already has,
        // and deletes those temp files, so only new sub-packages are uploaded and added.
        DynamicObjectCollection pkgEntrys = pkg.getDynamicObjectCollection("subdatapacket");
        JSONArray jsonEntrys = dataPacketJson.getJSONArray("subdatapacket");
        for (DynamicObject pkgEntry : pkgEntrys) {
            String pkgEntryFileName = pkgEntry.getString("filename");
            for (int j = 0; j < jsonEntrys.size(); j++) {
                String jsonEntryFileName = jsonEntrys.getJSONObject(j).getString("filename");
                if (pkgEntryFileName.equals(jsonEntryFileName)) {
                    // 重复的子包不上传，同样删除相应的临时文件
                    Map<String, String> tempFileInfo = nameTempFileInfoMap.remove(jsonEntryFileName);
                    removeTempFile(tempFileInfo);
                    // 根据json删除这些条目
                    jsonEntrys.remove(j);
                    // Steps back after a removal so the element that moved into slot j is checked
                    // too; for entries [x, y] with x a duplicate, x is removed, j goes to -1, and
                    // the next pass reads y at 0.
                    j--;
                }
            }
        }
        // When every sub-package was a duplicate, nothing is uploaded and only the header changes
        // are saved below.
        if (!nameTempFileInfoMap.isEmpty()) {
            uploadSubPackage();
            Map<String, String> filenameAttId = saveAttachInfo(pkg.getPkValue().toString(), jsonEntrys);
            createBillEntry(pkgEntrys, jsonEntrys, filenameAttId);
            // 加入entry后，总数量发生变化
            pkg.set("subpacketcount", pkgEntrys.size());
            String pkgSyncState = pkg.getString("syncstate");
            // The sync state becomes "3" unless it is "0"; the entry count above is also recounted
            // from the collection.
            if (!StringUtils.equals(pkgSyncState, "0")) {
                pkg.set("syncstate", "3");
            }
        }
        savePacket(pkg);
    }

    /**
     * 开始数据校验
     */
    private void validate() {
        // 校验器
        PackageUploadValidator uploadValidator = new PackageUploadValidator();
        // Passes the sub-package files, both config JSON texts and the packet JSON to the
        // validator; its collected error text becomes the exception message.
        if (!uploadValidator.validate(this.nameTempFileInfoMap, this.configTreeJson, this.configItemJson, this.dataPacketJson)) {
            throw new RiccBizException(uploadValidator.errorMessage.toString());
        }
    }

    /**
     * 携带的基础资料存在性校验
     */
    private void afterSynCarryValidate() {
        // 校验器
        PackageUploadValidator uploadValidator = new PackageUploadValidator();
        // Runs after the carried data is imported, so items brought in by this same package count
        // as existing.
        if (!uploadValidator.jsonItemExistCheck(this.dataPacketJson)) {
            throw new RiccBizException(uploadValidator.errorMessage.toString());
        }
    }

    /**
     * 通过接口传输时解压
     */
    private void getZipFileFromUrl() throws MalformedURLException {
        // 从文件上传过来时不用解压
        if (StringUtils.isEmpty(this.url)) {
            return;
        }
        RiccBizException bizException = null;
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Splits the URL query into pairs; for "...?configKey=k&id=7" this gives {configKey=k,
        // id=7}, the two values the temp-file cache needs to find the file.
        String[] queryParams = new URL(this.url).getQuery().split("&");
        Map<String, String> downloadFileParams = new HashMap<>(queryParams.length);
        for (String queryParam : queryParams) {
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        try {
            TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get(CONFIG_KEY), downloadFileParams.get("id"));
            InputStream in = content.getInputStream();
            String packetSecret = SysParaUtil.getPacketSecret();
            // A non-blank packet password from system settings opens an encrypted stream;
            // otherwise the zip is read without one. Both use the GBK charset.
            if (StringUtils.isNotBlank(packetSecret)) {
                zipInputStream = new ZipInputStream(in, packetSecret.toCharArray(), Charset.forName("GBK"));
            } else {
                zipInputStream = new ZipInputStream(in, Charset.forName("GBK"));
            }
        } catch (Exception e) {
            logger.error("传输包从临时文件上传出现异常", e);
            String msgTpl = ResManager.loadKDString("传输包从redis缓存 %s中下载失败，无法导入。", "DataPackageUploader_6", "sys-ricc-platform");
            // The cause is wrapped with the URL in the message and thrown after the try block, so
            // init reports it as a business error.
            bizException = new RiccBizException(String.format(msgTpl, url), e);
        }
        if (bizException != null) {
            throw bizException;
        }
    }

    /**
     * 上传子包
     */
    private void uploadSubPackage() throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Each file is stored under storagePath/packageName/fileName.
        String uploadPath = this.storagePath + packageName + File.separator;
        boolean upload = true;
        Map<String, Integer> uploadNameSizeMap = new HashMap<>(this.nameTempFileInfoMap.size());
        Map<String, String> nameUrlMap = new HashMap<>(this.nameTempFileInfoMap.size());
        for (Map.Entry<String, Map<String, String>> entry : nameTempFileInfoMap.entrySet()) {
            String fileName = entry.getKey();
            String fileFullPath = uploadPath + fileName;
            Map<String, String> tempFileInfo = entry.getValue();
            TempFileCacheDownloadable.Content content = downLoad.get(tempFileInfo.get(CONFIG_KEY), tempFileInfo.get("id"));
            //此处inputStream用于直接上传到文件服务器，必须要关闭
            try (InputStream inputStream = content.getInputStream()) {
                // The stream's available() count at open is recorded as the file size for the
                // attachment record.
                uploadNameSizeMap.put(fileName, inputStream.available());
                FileItem fileItem = new FileItem(fileName, fileFullPath, inputStream);
                String realUrl = DataPackageUploadBusiness.uploadToFileService(fs, fileItem);
                nameUrlMap.put(fileName, realUrl);
            }
        }

        // Published only after every file is uploaded; these maps are what saveAttachInfo and
        // setFailure read.
        uploadResult.put("isupload", upload);
        uploadResult.put("urls", nameUrlMap);
        this.nameSizeMap = uploadNameSizeMap;
    }

    /**
     * 创建一个新的包对象
     */
    private void createDataPackageObject() {
        DynamicObject newPkg = ORM.create().newDynamicObject("ricc_datapacket");
        // The header is filled first because it sets the id, and saveAttachInfo needs that primary
        // key to link the attachments.
        createBillHead(dataPacketJson, newPkg);
        DynamicObjectCollection dCollection = newPkg.getDynamicObjectCollection("subdatapacket");
        JSONArray jsonEntrys = dataPacketJson.getJSONArray("subdatapacket");
        // 保存附件信息，得到文件名与附件id的映射
        Map<String, String> filenameAttId = saveAttachInfo(newPkg.getPkValue().toString(), jsonEntrys);
        createBillEntry(dCollection, jsonEntrys, filenameAttId);

        // 加入entry条目后，总数量发生变化
        newPkg.set("subpacketcount", dCollection.size());
        // The id reported by the save operation is what later goes into the log.
        this.packetId = (long) savePacket(newPkg);
    }

    private Object savePacket(DynamicObject pkg) {
        OperateOption option = OperateOption.create();
        // 标识数据源导入
        option.setVariableValue("importtag_of_datasource", "true");
        OperationResult result = SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[]{pkg}, option);
        if (!result.isSuccess()) {
            StringBuilder opErr = new StringBuilder();
            opErr.append(result.getMessage());
            // The result message and every error or validation message are joined into one text
            // for the exception.
            result.getAllErrorOrValidateInfo().forEach(validateInfo -> {
                opErr.append(validateInfo.getMessage());
            });
            String msgTpl = ResManager.loadKDString("保存上传传输包时失败：%s", "DataPackageUploader_7", "sys-ricc-platform");
            throw new RiccBizException(StringUtils.addPeriodIfMissing(String.format(msgTpl, opErr)));
        }
        // A single record is saved, so the first returned primary key is the packet's id.
        return result.getSuccessPkIds().get(0);
    }

    /**
     * 创建 数据包单据体信息
     *
     * @param dCollection   数据集合
     * @param jsonEntrys    数据包中附件的配置项
     * @param filenameAttId key是文件名，value是附件id
     */
    private void createBillEntry(DynamicObjectCollection dCollection, JSONArray jsonEntrys, Map<String, String> filenameAttId) {
        List<DynamicObject> entryList = new ArrayList<>();
        for (Object jsonEntry : jsonEntrys) {
            JSONObject value = (JSONObject) jsonEntry;
            // "seq" is read as a string and parsed, so it must hold an integer.
            int index = Integer.parseInt(value.getString("seq"));
            DynamicObject entry = new DynamicObject(dCollection.getDynamicObjectType());
            entry.set("seq", index);
            entry.set("entrycreatetime", value.getDate("entrycreatetime"));
            entry.set("entryupdatetime", System.currentTimeMillis());
            entry.set("subpackettype", value.getString("subpackettype"));
            entry.set("bizobject_id", value.getString("bizobject"));
            // New entries always start with sync state "0", normal status and the current time as
            // their update time.
            entry.set("entrysyncstate", "0");
            entry.set("entrystatus", PacketEntryStatusEnum.NORMAL.getVal());
            entry.set("custparam", value.getString("custparam"));
            entry.set("custparam_tag", value.getString("custparam_tag"));
            entry.set("packetdata", value.getString("packetdata"));
            entry.set("packetdata_tag", value.getString("packetdata_tag"));
            entry.set("relylevel", value.getIntValue("relylevel"));
            entry.set("packetnum", value.get("packetnum"));
            String filename = value.getString("filename");
            // The attachment id comes from saveAttachInfo's map for the same file name, so it must
            // have been built from these same JSON entries.
            MulBasedataDynamicObjectCollection fileList = CommonUtil.createAttachmentField(entry.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), Long.parseLong(filenameAttId.get(filename)));
            entry.set("filename", filename);
            entry.set("subdatapacketfile", fileList);
            entryList.add(entry);
        }
        // Entries are added only after all of them are built, so a bad entry partway through
        // leaves the collection unchanged.
        dCollection.addAll(entryList);
    }

    /**
     * 创建 数据包单据头信息
     *
     * @param fileJson 数据源
     * @param newPkg   单据
     */
    private void createBillHead(JSONObject fileJson, DynamicObject newPkg) {
        newPkg.set("name", fileJson.getJSONObject("name"));

        Object id = fileJson.get("id");
        // id不是Long时重新生成
        if (!(id instanceof Long)) {
            id = DB.genLongId("ricc_datapacket");
        }
        newPkg.set("id", id);
        newPkg.set("status", fileJson.getString("status"));
        newPkg.set("creator", RequestContext.get().getCurrUserId());
        newPkg.set("createtime", System.currentTimeMillis());
        newPkg.set("dltrcount", 0);
        newPkg.set("enable", "1");
        newPkg.set("srcdatacenter", fileJson.getString("srcdatacenter"));
        newPkg.set("number", fileJson.getString("number"));
        newPkg.set("syncstate", "0");
        newPkg.set("packettype", fileJson.getString("packettype"));
        newPkg.set("packetversion_id", this.queryVersionIdByNumber(fileJson.getString("packetversion_number")));
        newPkg.set("remarks", fileJson.getString("remarks"));
        newPkg.set(LOCKED_STATUS, PacketLockEnum.NOT_LOCKED.getVal());
        newPkg.set(DATASOURCE, this.packetDataSourceTypeEnum.getVal());
        // 设置目标数据中心
        QFilter filter = new QFilter("enable", "=", "1").and("status", "=", "C");
        DynamicObjectCollection dests = QueryServiceHelper.query("ricc_destaccount", "id, number", filter.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyo : dests) {
            sb.append(dyo.get("number")).append(" | ");
        }
        // Drops the trailing separator: two accounts D1 and D2 build "D1 | D2 | " and give "D1 |
        // D2"; with no accounts the field is left unset.
        if (sb.length() > 3) {
            newPkg.set("destdatacenter", sb.substring(0, sb.length() - 3));
        }

        newPkg.set("synmode", "ResumeOnError");
    }

    /**
     * 修改 数据包头信息
     *
     * @param pkg 单据
     */
    private void updateBillHead(DynamicObject pkg) {
        // Only the name, version, type, remarks and datasource are refreshed; number, creator and
        // creation time of the existing record stay as they were.
        pkg.set("name", dataPacketJson.getJSONObject("name"));
        pkg.set("packetversion_id", queryVersionIdByNumber(dataPacketJson.getString("packetversion_number")));
        pkg.set("packettype", dataPacketJson.getString("packettype"));
        pkg.set("remarks", dataPacketJson.getString("remarks"));
        pkg.set(DATASOURCE, this.packetDataSourceTypeEnum.getVal());
    }

    /**
     * 上传附件信息
     *
     * @param pkgId     包对象id
     * @param jsonEntrys json包
     * @return key是文件名，value是附件id
     */
    private Map<String, String> saveAttachInfo(Object pkgId, JSONArray jsonEntrys) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        Map<String, String> nameUrlMap = (Map<String, String>) uploadResult.get("urls");
        for (Object jsonEntry : jsonEntrys) {
            JSONObject value = (JSONObject) jsonEntry;
            String fileName = value.getString("filename");
            // Each JSON entry needs a URL from this run's upload; a missing one means the JSON
            // lists a file that the zip did not carry.
            String realUrl = nameUrlMap.get(fileName);
            if (StringUtils.isEmpty(realUrl)) {
                String errTpl = ResManager.loadKDString("通过文件名“%1$s”获取上传文件地址失败，可能是传输包内容已被篡改，请重新到配置环境下载传输包上传。", "DataPackageUploader_14", "sys-ricc-platform");
                String error = String.format(errTpl, fileName);
                throw new RiccBizException(error);
            }
            // The file type is the text after the last dot, so "a.zip" gives "zip", and a name
            // with no dot gives the whole name.
            String type = fileName.substring(fileName.lastIndexOf('.') + 1);
            // 构建附件信息
            Map<String, Object> uploadFileMap = CommonUtil.createUploadFileMap("ricc_datapacket", pkgId, "subdatapacketfile", realUrl, fileName, nameSizeMap.get(fileName), type);
            attachments.add(uploadFileMap);
        }
        // All attachments are saved in one call, and the result is turned into a map from file
        // name to attachment id.
        List<DynamicObject> attList = AttachmentFieldServiceHelper.saveAttachments("ricc_datapacket", "", attachments);
        return DataPackageUploadBusiness.attListToNameIdMap(attList);
    }

    private void getJsonFromFile() {
        if (this.zipInputStream == null) {
            throw new RiccBizException(ResManager.loadKDString("在线传输服务端接收到的压缩文件为空，请重新上传。",
                    "DataPackageUploader_8", "sys-ricc-platform"));
        }
        String jsonStr = "";
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        LocalFileHeader entry;
        try {
            // 获取压缩包下包内容：ricc_datapacket.json
            while ((entry = this.zipInputStream.getNextEntry()) != null) {
                String entryName = entry.getFileName();
                byte[] fileBytes = FileUtils.inputStreamToByte(this.zipInputStream);
                // 1、获取json 装配json内容
                if ("ricc_datapacket.json".equals(entryName)) {
                    jsonStr = new String(fileBytes, StandardCharsets.UTF_8);
                }
                // 2、获取json 基础配置项
                else if (StringUtils.equals("ricc_configitems.json", entryName)) {
                    String configItemJsonStr = new String(fileBytes, StandardCharsets.UTF_8);
                    this.configItemJson = configItemJsonStr;
                }
                // 3、获取json 基础配置树
                else if (StringUtils.equals("ricc_configtree.json", entryName)) {
                    String configTreeJsonStr = new String(fileBytes, StandardCharsets.UTF_8);
                    this.configTreeJson = configTreeJsonStr;
                }
                //4. 包文件 生成临时文件
                else {
                    // 生成临时文件,有效时间5小时
                    Map<String, String> tempFileInfo = tempFileCache.save(entryName, fileBytes, 18000);
                    this.nameTempFileInfoMap.put(entryName, tempFileInfo);
                }
            }
            // A zip without ricc_datapacket.json is rejected, even when it holds sub-package
            // files.
            if (StringUtils.isEmpty(jsonStr)) {
                throw new RiccBizException(ResManager.loadKDString("包文件中获取不到子包配置信息，请检查处理后上传。",
                        "DataPackageUploader_9", "sys-ricc-platform"));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            String errorTips = String.format(ResManager.loadKDString("解压处理异常 %s", "DataPackageUploader_10", "sys-ricc-platform"), e.getMessage());
            // Password errors from the zip reader are detected by their message text and given a
            // clearer hint about matching encryption keys.
            if (message != null && (message.contains("Wrong Password") || message.contains("empty or null password"))) {
                errorTips = ResManager.loadKDString("解压处理异常，传输包加密密钥不正确，请确保配置环境和目标环境的传输包加密密钥一致。", "DataPackageUploader_17", "sys-ricc-platform");
            }
            throw new RiccBizException(errorTips, e);
        }
        JSONObject fileJsonObj;
        try {
            // 按 JSONObject 解析
            fileJsonObj = (JSONObject) JSON.parse(jsonStr);
        } catch (JSONException e) {
            String msgTpl = ResManager.loadKDString("Json格式化异常：%1$s。%n", "DataPackageUploader_11", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, jsonStr), e);
        }
        this.dataPacketJson = fileJsonObj;
        if (fileJsonObj.containsKey("number")) {
            this.packageName = fileJsonObj.getString("number");
        } else {
            throw new RiccBizException(ResManager.loadKDString("传输包配置文件中未获取到编码number，无法上传。", "DataPackageUploader_12", "sys-ricc-platform"));
        }
    }

    private long queryVersionIdByNumber(String number) {
        // Returns 0 when the number is empty or no version record matches it.
        long versionId = 0;
        if (StringUtils.isNotEmpty(number)) {
            QFilter qFilter = new QFilter("number", "=", number);
            DynamicObject versionObject = QueryServiceHelper.queryOne("ricc_version", "id", qFilter.toArray());
            if (versionObject != null) {
                versionId = versionObject.getLong("id");
            }
        }
        return versionId;
    }

    /**
     * 记录日志
     */
    private void recordLog() {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("ricc_log");
        // The log gets a new id before the code rule runs, then a bill number from the ricc_log
        // code rule.
        log.set("id", DB.genLongId("ricc_log"));
        String logNumber = CodeRuleServiceHelper.getNumber("ricc_log", log, null);
        log.set("billno", logNumber);
        log.set("packet", this.packetId);
        log.set("opuser", UserServiceHelper.getCurrentUserId());
        log.set("optime", startTime);
        long opEndTime = System.currentTimeMillis();
        log.set("opendtime", opEndTime);
        // Duration runs from startTime, set at construction, to now.
        String timeCost = TimeCostUtil.getUsedTime(startTime.getTime(), opEndTime);
        log.set("usetime", timeCost);
        log.set("optype", "6");

        String message;
        if (this.isSuccess()) {
            message = ResManager.loadKDString("上传成功。", "DataPackageUploader_13", "sys-ricc-platform");
            log.set("state", "1");
            log.set("successcount", 1);
            log.set("failedcount", 0);
        } else {
            // A failed upload logs the text gathered in msg; a successful one logs a fixed success
            // text.
            message = this.msg.toString();
            log.set("state", "2");
            log.set("successcount", 0);
            log.set("failedcount", 1);
        }
        if (StringUtils.isNotEmpty(this.devMsg.toString())) {
            if (devMsg.length() > 10000) {
                String tpl = ResManager.loadKDString("当前堆栈错误提示信息超长，已做截断处理，如需查询详细信息，请联系管理员协助查看monitor。", "DataPackageUploader_18", "sys-ricc-platform");
                log.set("devmessage_tag", devMsg.substring(0, 10000) + tpl);
            } else {
                log.set("devmessage_tag", devMsg);
            }
        }
        // 过长异常截取，200长度，完整异常可通过长文本字段查看
        log.set("message", message.length() > 255 ? (message.substring(0, 200) + "...") : message);
        log.set("message_tag", message);
        log.set("traceid", RequestContext.get().getTraceId());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /**
     * 删除子包临时文件
     */
    private void removeSubPacketTempFiles() {
        // The map is not cleared afterwards, so a second call sends the same removals to the cache
        // again.
        if (this.nameTempFileInfoMap.isEmpty()){
            return;
        }
        for (Map.Entry<String, Map<String, String>> nameTempFileInfo : this.nameTempFileInfoMap.entrySet()) {
            Map<String, String> tempFileInfo = nameTempFileInfo.getValue();
            removeTempFile(tempFileInfo);
        }
    }

    /**
     * 删除临时文件
     *
     * @param tempFileInfo
     */
    private void removeTempFile(Map<String, String> tempFileInfo) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String tempUrl = getTempUrl(tempFileInfo);
        // The cache entry is removed by its download URL, built from its configKey and id.
        tempFileCache.remove(tempUrl);
    }

    /**
     * 获取临时路径
     *
     * @param tempFileInfo
     * @return
     */
    private static String getTempUrl(Map<String, String> tempFileInfo) {
        // For configKey k and id 7 this gives "tempfile/download.do?configKey=k&id=7".
        return String.format("tempfile/download.do?configKey=%s&id=%s", tempFileInfo.get(CONFIG_KEY), tempFileInfo.get("id"));
    }

}
