/*
 * Moves one configured entity's records between environments as Excel transfer packets. On export,
 * exportPacket queues the platform export task through the scheduler and waits for it to finish.
 * It then downloads the export file into the packet's local folder, optionally packs attachment
 * JSON files and the attachment folder into a zip, and records preview rows and a selection
 * summary. On import, importPacket checks the form's import operation and page permission, and
 * parses a single xlsx or an xlsx zip. It runs the batch Excel import and then replays any
 * "_attach.json" entries in the zip. parseUrlData resolves an uploaded xlsx into rows for a config
 * item, while comparison and data provision go to shared helpers.
 */
package kd.sys.ricc.business.datapacket.core.impl.impt;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.zip.ZipFile;
import kd.bos.zip.model.ZipParameters;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.AttachAndPictureTransHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ExcelExportHelper;
import kd.sys.ricc.business.impt.ExcelImportHelper;
import kd.sys.ricc.business.impt.ExcelImportResult;
import kd.sys.ricc.business.impt.ExcelResolveHelper;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.business.schedule.TaskHandler;
import kd.sys.ricc.business.schedule.TaskIf;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.SelfDependenceEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * Excel数据包执行实现类
 */
public class ExcelDataPacketImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(ExcelDataPacketImpl.class);

    /**
     * Appended to an export file name that has no extension when the row total stays below the
     * split threshold.
     */
    private static final String XLSX = ".xlsx";

    /**
     * Appended instead when the export reaches the split threshold; import also uses it to tell
     * zip packets apart.
     */
    private static final String ZIP = ".zip";

    /**
     * Only its presence in a file name is checked, to decide whether an extension is already
     * there.
     */
    private static final String SIGN = ".";

    /**
     * Guide-info property names, reused as keys in the parameter map handed to the batch Excel
     * import.
     */
    private static final String DATA_IMPORT_TYPE = "dataimporttype";
    private static final String KEY_FIELDS = "keyfields";
    private static final String IS_OVERRIDE_ENTRY = "isoverrideentry";

    @Override
    public SdpOutputParams exportPacket(SdpInputParams inParams) {
        // Every early return below hands back this object with success false and a localized
        // message.
        SdpOutputParams result = new SdpOutputParams();
        ListSelectedRowCollection listSelectedRows = inParams.getSelectRows();
        AddPacketProgress addPacketProgress = inParams.getAddPacketProgress();

        Map<String, Object> customParams = inParams.getParam();
        String entityName = (String) customParams.get("entityname");
        String entityNumber = (String) customParams.get("entitynumber");
        String pageId = (String) customParams.get("pageId");
        String importTemplateId = (String) customParams.get("importtemplateid");
        long longImportTemplateId = 0;
        // An empty template id leaves 0 in place and skips the existence check. A given id must
        // parse as a long and must exist in bos_importtemplate, or export stops before any task is
        // queued.
        if (!StringUtils.isEmpty(importTemplateId)) {
            longImportTemplateId = Long.parseLong(importTemplateId);
            boolean importTemplateExists = QueryServiceHelper.exists("bos_importtemplate", longImportTemplateId);
            if (!importTemplateExists) {
                return result.setSuccess(false)
                        .append(ResManager.loadKDString("导入导出模板已被删除或尚未配置，请进入基础配置中心重新配置模板。",
                                "ExcelDataPacketImpl_0", "sys-ricc-platform"));
            }
        }
        // The helper builds the base parameter map; sort, scope and filter entries are then added
        // to it before it goes to the scheduled job.
        Map<String, Object> exportParams = ExcelExportHelper
                .prepareExportParams(entityName, entityNumber, pageId, longImportTemplateId);

        // The page's view, without plugins, is passed to the job form so the export runs against
        // that page.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String sortField = (String) customParams.getOrDefault("sortfield", "");
        String sortWay = (String) customParams.getOrDefault("sortway", "");
        exportParams.put("sortfield", sortField);
        exportParams.put("sortway", sortWay);
        // 未勾选数据时导出全部
        exportParams.put("isExportAll", listSelectedRows.isEmpty());

        DynamicObject guideInfo = (DynamicObject) customParams.get("guideId");
        String entityId = guideInfo.getString("entityid");
        String keyFieldItem = guideInfo.getString("keyfields");
        String keyFields = ConfigItemHelper.disPoseKeyField(entityId, keyFieldItem, entityName);
        // Key fields arrive comma-wrapped, so the first comma is dropped before splitting:
        // ",number,name," becomes "number,name," and then ["number","name"], since split drops the
        // trailing empty item.
        Set<String> keyFieldSet = new HashSet<>(Arrays.asList(keyFields.trim().replaceFirst(",", "").split(",")));

        // The same filter string drives both the scheduled export and the preview query, so the
        // preview matches what gets exported.
        String filters = DataPacketHelper.getFilters(customParams);
        exportParams.put("filters", filters);
        // 预览数据
        List<Map<String, Object>> previewData = DataPacketHelper.getCustomParam(entityNumber, listSelectedRows.getPrimaryKeyValues(),
                filters, keyFieldSet);
        Map<String, Object> param = new HashMap<>(2);
        param.put("previewData", previewData);
        param.put("keyFields", keyFieldSet);
        Object[] ids = listSelectedRows.getPrimaryKeyValues();
        // With no selected rows, the ids come from the preview rows, so attachment collection
        // below covers the same records as an export of everything.
        if (ids.length == 0){
            ids = previewData.stream().map(data -> data.get("id")).toArray();
        }
        List<Object> pkIdList = Arrays.stream(ids).collect(Collectors.toList());
        boolean isTransferAttach = guideInfo.getBoolean("istransferattach");

        result.setParam(param);

        DynamicObject exportLogObj = null;
        // Blocks until the scheduled export finishes. A null return means no export log row was
        // found for the task.
        exportLogObj = excuteTaskByJob("kd.bd.gbs.plugin.imsc.ricc.task.RiccExportDataTask",
                addPacketProgress, exportParams, pageId, parentView);
        // bos_exportlog
        ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager
                .loadKDString("数据导出已完成，Excel数据处理中。", "ExcelDataPacketImpl_1", "sys-ricc-platform"));
        if (exportLogObj != null) {
            String downloadurl = exportLogObj.getString("downloadurl");
            int total = exportLogObj.getInt("total");
            String logs = exportLogObj.getString("logs");
            logger.info(String.format("标准导入导出获得到的下载链接：%s, 总数：%s, 日志：%s", downloadurl, total, logs));
            // An empty download link with total 0 means there was nothing to export. Any other
            // empty link is reported as an export error together with the log text.
            if (StringUtils.isEmpty(downloadurl)) {
                if (total == 0) {
                    return result.setSuccess(false).append(
                            ResManager.loadKDString("暂无数据可以导出。", "ExcelDataPacketImpl_2",
                                    "sys-ricc-platform"));
                }
                return result.setSuccess(false)
                        .append(ResManager.loadKDString("数据导出发生异常: ", "ExcelDataPacketImpl_3",
                                "sys-ricc-platform"))
                        .append(logs);
            }
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            downloadurl = CommonUtil.checkUrl(downloadurl);
            // The extension is chosen from the row total when the link's file name has none, so
            // the local copy gets a usable name.
            String fileName = getFileNameFormUrl(downloadurl, total);
            String outpath = inParams.getLocalPath() + File.separator + fileName;

            // 下载文件到本地
            try (OutputStream out = new FileOutputStream(outpath);) {
                fileService.download(downloadurl, out, "ricc-agent");
            } catch (Exception e) {
                logger.error("excel下载到本地出错。", e);
                return result.setSuccess(false).append(ResManager.loadKDString("excel下载到本地出错。",
                        "ExcelDataPacketImpl_4", "sys-ricc-platform"), e);
            }

            // Attachments travel only when the guide enables it and lists attachment fields. The
            // list is parsed the same way as the key fields.
            if (isTransferAttach) {
                List<String> attachKeys = new ArrayList<>(1);
                String attachFieldStr = guideInfo.getString("attachmentfield");
                if (!StringUtils.isEmpty(attachFieldStr)) {
                    attachKeys = new ArrayList<>(Arrays.asList(attachFieldStr.trim().replaceFirst(",", "").split(",")));
                }

                if (!attachKeys.isEmpty()) {
                    List<String> attachFilePaths = getAttachFilePaths(entityNumber, pkIdList, attachKeys,
                            inParams.getLocalPath(), result);
                    try {
                        // A zip export gets each attachment JSON file and the attachment folder
                        // added to it. A single xlsx instead has the whole local folder zipped
                        // under the file name, and outpath is replaced with that zip's path.
                        if (outpath.contains(".zip")) {
                            ZipFile zipFile = new ZipFile(outpath);
                            for (String attachFilePath : attachFilePaths) {
                                File newFile = new File(attachFilePath);
                                ZipParameters zipParameters = new ZipParameters();
                                FileUtils.addFileToZipFile(newFile, zipFile, fileName, true, zipParameters);
                            }
                        } else {
                            outpath = FileUtils.dirToZip(inParams.getLocalPath(), fileName);
                        }
                    } catch (Exception e) {
                        String errMsg = String.format(ResManager.loadKDString("传输包整体打包压缩为zip失败：%s。", "ExcelDataPacketImpl_14", "sys-ricc-platform"), e.getMessage());
                        result.append(errMsg, e);
                    }
                }
            }
            result.setExportFilePath(outpath);
            ScheduleUtil.buildAddPacketProgressDesc(addPacketProgress, logger, ResManager
                    .loadKDString("Excel数据处理完成，写入勾选数据中。", "ExcelDataPacketImpl_6", "sys-ricc-platform"));
            // The summary is built from the preview rows, not from the exported file.
            result.setSelectedInfo(getSelectedInfo(previewData, entityName).toString());
        } else {
            return result.setSuccess(false).append(ResManager.loadKDString("数据导出发生异常，" +
                    "未获取到导出的结果。", "ExcelDataPacketImpl_5", "sys-ricc-platform"));
        }

        return result.setSuccess(true);
    }

    /**
     * Loads the records in batches of 1000 ids and collects their attachment contents into the
     * "attach" folder. Each non-empty batch is written as "<millis>_attach.json" in the local
     * path. Example: 2500 ids give batches of 1000, 1000 and 500, and at most three JSON files.
     * The attach folder path is always added last, even when no batch had attachments.
     */
    private List<String> getAttachFilePaths(String entityNumber, List<Object> pkIdList, List<String> attachKeys,
                                            String localPath, SdpOutputParams result) {
        List<String> attApKeys = AttachAndPictureTransHelper.getAttApKeys(attachKeys);
        // 根据单据编号获取MainEntityType
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<List<Object>> spitBatchList = BatchSplitUtil.splitBatch(pkIdList, 1000);

        List<String> attachFilePaths = new ArrayList<>(spitBatchList.size());
        String localAttachPath = localPath + File.separator + "attach";
        FileUtils.checkAndCreateDir(localAttachPath);

        for (List<Object> splitList : spitBatchList) {
            DynamicObject[] splitDym = getSplitDym(splitList, entityType);
            Map<String, Object> attachContentMap = AttachAndPictureTransHelper.getAllAttContentMap(splitDym,
                    attachKeys, attApKeys, entityNumber, localAttachPath);
            // A batch with no attachment content produces no JSON file and no path entry.
            if (attachContentMap.isEmpty()) {
                continue;
            }

            long attachFileCreateTime = System.currentTimeMillis();
            String attachFileName = attachFileCreateTime + "_attach.json";
            String attachFilePath = localPath + File.separator + attachFileName;

            // The path is recorded before writing, so it stays in the list even if the write below
            // fails and only an error message is appended.
            attachFilePaths.add(attachFilePath);
            // 这里只处理本地序列化附件数据文件存储，之后压缩一起处理
            try {
                FileUtils.writeMap2File(attachFilePath, attachContentMap);
            } catch (Exception e) {
                String errMsg = String.format(ResManager.loadKDString("附件数据动态序列化方式写入文件出错，文件名%s。", "ExcelDataPacketImpl_13", "sys-ricc-platform"), attachFileName);
                result.append(errMsg, e);
            }
        }
        attachFilePaths.add(localAttachPath);
        return attachFilePaths;
    }

    private DynamicObject[] getSplitDym(List<Object> splitList, MainEntityType entityType) {
        return BusinessDataServiceHelper.load(splitList.toArray(), entityType);
    }

    /**
     * Keeps the link's own file name when it already has a dot. Otherwise it compares the total
     * with the tenant's "split.file.rowsize" setting, which defaults to 1000000. Example:
     * 1,200,000 rows get ".zip" and 5,000 rows get ".xlsx".
     */
    private String getFileNameFormUrl(String downloadurl, int total) {
        String fileName = FileUtils.getFileNameFromPath(downloadurl);
        int maxFileRowSize = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(),
                "split.file.rowsize", 1000000);
        if (!fileName.contains(SIGN)) {
            if (total >= maxFileRowSize) {
                fileName += ZIP;
            } else {
                fileName += XLSX;
            }
        }
        return fileName;
    }

    /**
     * Builds one tab-separated line per preview row, numbered from 1. A row lacking both number
     * and name shows its id. The header line is inserted at the front only after the loop, because
     * the id-style header is chosen once any row needed the id form.
     */
    private StringBuilder getSelectedInfo(List<Map<String, Object>> preViewData, String entityName) {
        StringBuilder stringBuilder = new StringBuilder();
        boolean emptyName = false;
        for (int i = 0; i < preViewData.size(); i++) {
            Map<String, Object> oneData = preViewData.get(i);
            if (StringUtils.isEmpty((String) oneData.get("number")) && StringUtils.isEmpty((String) oneData.get("name"))) {
                stringBuilder.append(String.format("%s\t\t%s\t\t%n", i + 1, oneData.get("id")));
                emptyName = true;
            } else {
                stringBuilder.append(String.format("%s\t\t%s\t\t%s%n", i + 1,
                        oneData.get("number"), oneData.get("name")));
            }
        }

        stringBuilder.insert(0, emptyName ?
                String.format("%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName)
                : String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        return stringBuilder;
    }

    /**
     * Dispatches the export as a scheduled job and waits for it. It then reads the "logid" the
     * task stored in its custom data and loads that bos_exportlog row.
     */
    private DynamicObject excuteTaskByJob(String taskName, AddPacketProgress addPacketProgress,
                                          Map<String, Object> params, String pageId, IFormView parentView) {
        logger.info("调度方式调用平台导入导出开始：");
        JobFormInfo jobFormInfo = ScheduleUtil.buildJobFormInfo(ResManager.loadKDString("添加到传输包进行导出操作。",
                        "ExcelDataPacketImpl_9", "sys-ricc-platform"), taskName, "kd.bos.form.plugin.expt.ExportTaskClick",
                parentView, params);
        jobFormInfo.setParentPageId(pageId);
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        logger.info("调度方式调用平台导入导出，调度id：" + taskId);
        TaskHandler taskHandler = new TaskHandler(taskId, new TaskIf() {
            @Override
            public void ifUpdate(TaskInfo taskInfo) {
                // Progress of 10 or more is forwarded one point lower, so 100 becomes 99, while
                // smaller values pass unchanged, together with the task description and custom
                // data.
                ScheduleUtil.addPacketFeedbackProgress(addPacketProgress,
                        taskInfo.getProgress() >= 10 ? taskInfo.getProgress() - 1 : taskInfo.getProgress(), taskInfo.getDesc(),
                        ScheduleUtil.getTaskCustData(taskInfo));
            }
        });
        // Blocks the calling thread until the scheduled task ends; the log lookup below depends on
        // the task having written its custom data.
        taskHandler.wait2End();
        Map<String, Object> data = ScheduleUtil.getTaskCustData(taskId);
        Object logId = data.get("logid");
        logger.info("调度方式调用平台导入导出，调度日志id：" + logId);
        return BusinessDataServiceHelper
                .loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // Success is set only after the batch import. Earlier failures for missing import
        // operations or permission return directly.
        SdpOutputParams result = new SdpOutputParams();
        Map<String, Object> paramMap = sdpInputParams.getParam();
        // excel文件或者excel zip包
        String fileUrl = (String) paramMap.get("fileUrl");
        String fileName = (String) paramMap.get("fileName");
        String appId = (String) paramMap.get("appId");
        String formId = (String) paramMap.get("billFormId");
        String pageType = (String) paramMap.get("pageType");
        String packetType = (String) paramMap.get("packetType");
        DynamicObject guideInfo = (DynamicObject) paramMap.get("guideInfo");
        // 页面进入参数
        String pageEnterParam = guideInfo.getString("pageenterparam");
        String entityName = guideInfo.getString("name");
        // 获取当前单据的自依赖字段
        String props = SelfDependenceEnum.getPropsByEntityName(formId);
        List<String> selfPropList = new ArrayList<>(1);
        if (StringUtils.isNotBlank(props)) {
            selfPropList = Arrays.asList(props.split(","));
        }

        String conditionMustStr = guideInfo.getString("conditionmustfield");
        List<String> conditionMustFields = new ArrayList<>(1);
        // Parsed like the export key fields: the first comma is stripped, then the rest is split.
        if (StringUtils.isNotEmpty(conditionMustStr)) {
            conditionMustFields = Arrays.asList(conditionMustStr.trim().replaceFirst(",", "").split(","));
        }
        // 覆盖用户信息设置
        String coverInfoStr = guideInfo.getString("coverinfo");
        List<String> coverUserFields = new ArrayList<>(1);
        // 获取系统参数中覆盖用户信息配置
        String coverConfig = SysParaUtil.getBillCreateInfoCoverConfig();
        // User-info fields are overridden only when the guide lists them and the system parameter
        // is "all"; otherwise the list stays empty.
        if (StringUtils.isNotEmpty(coverInfoStr) && "all".equals(coverConfig)) {
            coverUserFields = new ArrayList<>(Arrays.asList(coverInfoStr.trim().replaceFirst(",", "").split(",")));
        }
        // 数据导入类型
        Map<String, String> excelParams = new HashMap<>(3);
        // Config packets import with the guide's import type, key fields and entry-override flag.
        // Every other packet matches rows by id alone.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            String dataImportType = guideInfo.getString(DATA_IMPORT_TYPE);
            String keyFields = guideInfo.getString(KEY_FIELDS);
            boolean isOverrideEntry = guideInfo.getBoolean(IS_OVERRIDE_ENTRY);
            excelParams.put(DATA_IMPORT_TYPE,  dataImportType);
            excelParams.put(KEY_FIELDS, keyFields);
            excelParams.put(IS_OVERRIDE_ENTRY, String.valueOf(isOverrideEntry));
        } else {
            // 非配置类数据包以id作为关键字段
            excelParams.put(KEY_FIELDS, ",id,");
        }

        // 获取导入所依赖的操作配置
        Map<String, Object> importOpInfo = ExcelImportHelper.getImportOpInfo(formId);
        // Without an import operation for the form, nothing is parsed. The message names the
        // config item and suggests switching it to JSON transfer.
        if (importOpInfo == null || importOpInfo.isEmpty()) {
            result.setSuccess(false);
            String errorTips = ResManager.loadKDString("导入失败，配置项“%1$s”" +
                            "没有导入操作，请联系开发人员调整。" +
                            "也可将配置项传输方式修改为JSON导入导出后再重新添加传输包传输同步。",
                    "ExcelDataPacketImpl_12", "sys-ricc-platform");
            result.append(String.format(errorTips, entityName));
            return result;
        }
        String permission = (String) importOpInfo.get("permission");
        // 校验页面导入权限
        if (StringUtils.isNotEmpty(permission)
                && !PermissionUtil.checkPagePermission(formId, permission)) {

            return result.setSuccess(false)
                    .append(ResManager.loadKDString("导入失败，可能是用户没有对应页面的导入权限，请尝试更换登录用户或分配【导入数据】的权限之后再试试。"
                            , "ExcelDataPacketImpl_10", "sys-ricc-platform"));
        }
        List<Map<String, String>> fileInfos = new ArrayList<>();
        // 判断是压缩包，需要解压进行导入
        if (fileName.endsWith(ZIP)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                fileInfos = ExcelImportHelper.parseXlsxZipFile(new BufferedInputStream(inputStream),
                        formId, conditionMustFields, coverUserFields, result);
            } catch (Exception e) {
                logger.error(e);
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
            }
        } else if (fileName.endsWith(XLSX)) {
            fileInfos = ExcelImportHelper.parseXlsxFile(fileUrl, formId, fileName,
                    conditionMustFields, coverUserFields, selfPropList);
        } else { // 无法识别的文件类型
            String msgTpl = ResManager.loadKDString("文件“%s”无法识别为excel文件，请重新打包进行传输同步或联系管理员进行处理。",
                    "ExcelDataPacketImpl_11", "sys-ricc-platform");
            result.setSuccess(false).append(String.format(msgTpl, fileUrl));
        }

        ExcelImportResult excelImportResult = ExcelImportHelper.batchExecuteExcelImport(
                fileInfos, formId, pageEnterParam, pageType, excelParams);

        if (excelImportResult.isSuccess()) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            // With exactly one file, the report is cut at the first "】：" and only the segment
            // after it is kept. For example, "【a.xlsx】：row 3 error" becomes "row 3 error". Several
            // files keep the full report.
            if (fileInfos.size() == 1) { // 处理只有一个文件导入出错情况
                String report = excelImportResult.getReport();
                String[] splits = report.split("】：");
                if (splits.length > 1) {
                    result.append(splits[1]);
                } else {
                    result.append(splits[0]);
                }

            } else {
                result.append(excelImportResult.getReport());
            }
        }
        // Zip packets are opened a second time to replay attachment data. Entries are read with
        // GBK names, and only those ending in "_attach.json" are imported, which is the naming
        // used by export's attachment files.
        if (fileName.endsWith(ZIP)) {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                ZipInputStream zipInputStream = new ZipInputStream(inputStream, Charset.forName("GBK"));
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                while (nextEntry != null) {
                    String entryFileName = nextEntry.getName();
                    if (entryFileName.endsWith("_attach.json")) {
                        // 导入压缩包中的附件数据
                        AttachAndPictureTransHelper.importAttContent(zipInputStream, entryFileName, result);
                    }
                    nextEntry = zipInputStream.getNextEntry();
                }
            } catch (Exception e) {
                result.append(String.format(CommonConstant.getImportFileErrorTip(), fileName), e);
            }
        }

        Map<String, Object> param = new HashMap<>(2);

        int totalCount = excelImportResult.getTotal();
        int failedCount = excelImportResult.getFailed();
        // The success count is derived from the import result, e.g. 10 total rows with 3 failed
        // gives 7.
        param.put("successCount", (totalCount - failedCount));
        param.put("failedCount", failedCount);
        result.setParam(param);
        return result;
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Delegates to the general config-item data provider.
        return ConfigItemHelper.generalProvideDataImpl(params);
    }

    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        // Delegates to the shared data comparison logic.
        return DataCompareHelper.generalCompareDataImpl(params);

    }

    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        logger.info("fileUrl:{}", params.get("fileUrl"));
        logger.info("itemId:{}", params.get("itemId"));
        Map<String, Object> resultMap = new HashMap<>(4);
        // A missing or blank fileUrl or itemId returns success false with a message, before any
        // file is read.
        if (!params.containsKey("fileUrl") || StringUtils.isBlank(params.get("fileUrl"))) {
            resultMap.put("success", false);
            resultMap.put("errMessage", ResManager.loadKDString("fileUrl为空",
                    "ExcelDataPacketImpl_15", "sys-ricc-platform"));
            return resultMap;
        }
        if (!params.containsKey("itemId") || StringUtils.isBlank(params.get("itemId"))) {
            resultMap.put("success", false);
            resultMap.put("errMessage", ResManager.loadKDString("itemId为空",
                    "ExcelDataPacketImpl_16", "sys-ricc-platform"));
            return resultMap;
        }
        String filePath = (String) params.get("fileUrl");
        // itemId is cast to Long, so the caller must put a Long, not a string or other number
        // type, in the map.
        Long configItemId = (Long) params.get("itemId");
        try {
            // Any failure while resolving rows or building key fields is turned into success
            // false, with the exception message as errMessage.
            List<Map<String, Object>> data = ExcelResolveHelper.resolveXlsxFile(filePath, configItemId);
            Map<String, Object> dataMap = new HashMap<>(4);
            String keyFields = ConfigItemHelper.buildKeyFields(configItemId);
            dataMap.put("selectCount", data.size());
            dataMap.put("selectDatas", data);
            dataMap.put("keyFields", keyFields);
            resultMap.put("data", dataMap);
            resultMap.put("success", true);
        } catch (Exception e) {
            resultMap.put("success", false);
            resultMap.put("errMessage", e.getMessage());
        }
        return resultMap;
    }
}
