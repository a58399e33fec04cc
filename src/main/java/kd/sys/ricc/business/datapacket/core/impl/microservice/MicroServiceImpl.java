/*
 * Exports and imports data packets by calling a microservice named in a JSON service
 * configuration. On export, the chosen rows (or, if none are chosen, all rows matching the packet
 * filters) are split into batches. Each batch is sent through the shared MicroServiceHandler, and
 * the file the service returns is written into the local directory, which is then zipped. On
 * import, the uploaded file, or each entry of an uploaded zip, is passed to the service as bytes
 * or as a temp-file URL, and the files that succeed are counted. The remaining interface methods
 * forward their parameters to a service method of the same name.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.schedule.ScheduleUtil;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.FileTransferType;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * @Description 微服务方式
 * 所有微服务打包、加载时的入参都包含了方法内容是JSON类型，方法中需要从中获取服务信息和分批数量
 *   "cloud":"ces",
 *   "appid":"sys",
 *   "servicename":"sdpMicroSaasServicePlugin",
 *   "batchcount":"20",
 *   "filetransfertype":"file",
 *   "params":"123456"
 */
public class MicroServiceImpl implements ISubDataPacket {

    private static final Log logger = LogFactory.getLog(MicroServiceImpl.class);
    /** 微服务导出打包方法 */
    public static final String EXPORT_PACKET = "exportPacket";
    /** 微服务导入加载方法 */
    public static final String IMPORT_PACKET = "importPacket";
    /** 云环境标识 */
    public static final String CLOUD = "cloud";
    /** 服务标识 */
    public static final String APP_ID = "appid";
    /** 服务名称 */
    public static final String SERVICE_NAME = "servicename";
    /** 批次数量 */
    public static final String BATCH_COUNT = "batchcount";
    /** 自定义微服务参数 */
    public static final String PARAMS = "params";

    /**
     * One handler instance serves every call on this object; each call describes its target
     * through a MicroServiceParam built by getMicroServiceParam.
     */
    private final MicroServiceHandler microServiceHandler = new MicroServiceHandler();

    /** 字节数组传输时的参数名 */
    public static final String BYTE_ARR = "byte_arr";

    /**
     * The %s receives the 1-based batch number, and callers append the failure reason after the
     * formatted text.
     */
    private String getMicroFail(){
        return ResManager.loadKDString("微服务分批处理数据出错，批次编号：%s，错误原因：","MicroServiceImpl_0","sys-ricc-platform");
    }
    /**
     * 打包导出数据
     *
     * @param sdpInputParams 打包入参
     * @return 输出参数
     */
    @Override
    public SdpOutputParams exportPacket(final SdpInputParams sdpInputParams) {
        final SdpOutputParams sdpOutputParams = new SdpOutputParams();
        ListSelectedRowCollection selectedRows = sdpInputParams.getSelectRows();
        final Map<String, Object> param = sdpInputParams.getParam();
        final String entityNumber = (String) param.get("entitynumber");
        final String entityName = (String) param.get("entityname");
        // An empty selection means "export everything that matches the packet filters"; the rows
        // are queried here instead.
        if (selectedRows.isEmpty()) {
            // 未选择数据时，按打包过滤条件查询数据
            logger.info("微服务方式批量打包导出数据开始");
            final String filters = DataPacketHelper.getFilters(param);
            logger.info("微服务批量打包过滤条件：{}", filters);
            // selectedRows is reassigned, so the size count, the batching and the preview below
            // all use the queried rows.
            selectedRows = CommonQuery.getAllSelectData(entityNumber, filters);
            if (selectedRows.isEmpty()) {
                sdpOutputParams.setSuccess(false);
                sdpOutputParams.append(ResManager.loadKDString("暂无数据可以导出",
                        "MicroServiceImpl_18", "sys-ricc-platform"));
                return sdpOutputParams;
            }
        }
        logger.info(String.format("%s微服务打包查询的数据id为：{}", entityNumber), selectedRows.getPrimaryKeyValues());
        // totalSize is taken before any bizdataid filtering, and the final success test compares
        // successCount against it.
        final int totalSize = selectedRows.size();
        final String serviceConfig = (String) param.get("serviceconfig");
        final com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(serviceConfig);
        // fastjson's getIntValue yields 0 when batchcount is absent from the configuration.
        final int batchCount = obj.getIntValue(BATCH_COUNT);
        final String fileTransferType = obj.getString("filetransfertype");
        final String custParamStr = obj.getString(PARAMS);
        // 构建微服务参数
        final MicroServiceParam microServiceParam = getMicroServiceParam(obj, EXPORT_PACKET);
        // 分批处理
        List<List<ListSelectedRow>> splitList = BatchSplitUtil.splitBatch(selectedRows, batchCount);
        // 打包和解包时，服务入参都会有参数：entity_number（元数据对象编码）、entity_name（元数据对象名称）、file_transfer_type（文件传输类型）、params（自定义参数）
        final Map<String, Object> microParamMap = new HashMap<>(5);
        microParamMap.put("entity_number", entityNumber);
        microParamMap.put("entity_name", entityName);
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put("params", custParamStr);
        // putAll runs after the four fixed keys, so an input parameter with the same key (for
        // example "params") replaces the value set above.
        microParamMap.putAll(param);
        // The same map is handed over here and is then updated for every batch below.
        microServiceParam.setParas(microParamMap);
        AddPacketProgress addPacketProgress = sdpInputParams.getAddPacketProgress();
        int successCount = 0;
        List<Map<String, Object>> relyBdList = new ArrayList<>(2);
        List<Map<String, Object>> multiDataList = new ArrayList<>(2);
        int newTotalSize = 0;
        // Stays true only while every processed batch returned an empty bizdataid list; a batch
        // with a null or non-empty list clears it.
        boolean isTerminate = true;
        List<Object> allBizDataId = new ArrayList<>(1000);
        for (int i = 0; i < splitList.size(); i++) {
            List<ListSelectedRow> oneBatchList = splitList.get(i);
            // Each batch replaces the previous batch's rows under the same key before the service
            // is called.
            microParamMap.put("listSelectedRowList", oneBatchList);
            Map<String, Object> resultMap;
            try {
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception ex) {
                // The first batch that throws ends the whole export: later batches are not sent,
                // and progress is never marked complete.
                sdpOutputParams.append(String.format(getMicroFail(), i + 1) + ex.getMessage(), ex);
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            // The check returns true when the response is unusable, and it has already appended
            // the reason to the output.
            if (isRightMicroServiceParams(resultMap, EXPORT_PACKET, fileTransferType, sdpOutputParams)) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            // bizdataid lets the service narrow the export. Null means it did not filter, so the
            // whole batch counts. An empty list skips the batch: no file is fetched and no progress
            // is reported for it, but its rows count as done. A non-empty list keeps only those ids.
            List<Object> bizDataId = (List<Object>) resultMap.get("bizdataid");
            if (bizDataId != null) {
                if (bizDataId.isEmpty()) {
                    // Because of the continue, the code and file checks below are never applied to
                    // a skipped batch.
                    successCount += oneBatchList.size();
                    continue;
                } else {
                    isTerminate = false;
                    allBizDataId.addAll(bizDataId);
                }
            } else {
                isTerminate = false;
            }
            // The key is known to exist at this point; a value that is not numeric makes parseInt
            // throw NumberFormatException.
            int code = Integer.parseInt(resultMap.get("code").toString());
            if (code != 0) {
                // A non-zero code passed validation only because msg is present; dev_msg is
                // optional and goes in as the detail text.
                sdpOutputParams.append(String.format(getMicroFail(), i + 1) + resultMap.get("msg"),
                        (String)resultMap.get("dev_msg"));
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            final String localDir = sdpInputParams.getLocalPath();
            // Writes this batch's file into the local directory; a missing URL content or empty
            // byte array ends the export.
            if (!getFileToLocal(localDir, sdpOutputParams, fileTransferType, resultMap, i)) {
                sdpOutputParams.setSuccess(false);
                return sdpOutputParams;
            }
            List<Map<String, Object>> batchRelybdList = (List<Map<String, Object>>) resultMap
                    .getOrDefault("relybd_list", new ArrayList<Map<String, Object>>());
            relyBdList.addAll(batchRelybdList);
            List<Map<String, Object>> batchMultDataList = (List<Map<String, Object>>) resultMap
                    .getOrDefault("multidata_list", new ArrayList<Map<String, Object>>());
            multiDataList.addAll(batchMultDataList);
            successCount += oneBatchList.size();
            // Progress is reported as the running count against the original total; for example,
            // with 45 rows and a first batch of 20 it reports 20 of 45.
            ScheduleUtil.addPacketFeedbackProgress(addPacketProgress, totalSize, successCount);
        }
        // Reached when every batch returned an empty bizdataid: no zip is built, the noDataExport
        // flag is set, and the result is a success.
        if (isTerminate) {
            logger.info("微服务返回数据为空，无需导出数据");
            sdpOutputParams.getParam().put("noDataExport",true);
            return sdpOutputParams.setSuccess(true);
        }
        List<List<ListSelectedRow>> newSplitList = new ArrayList<>();
        // Keeps only the rows whose primary key some batch returned; contains() scans the whole id
        // list for each row.
        if (!allBizDataId.isEmpty()) {
            for (List<ListSelectedRow> listSelectedRows : splitList) {
                List<ListSelectedRow> newListSelectedRows = new ArrayList<>();
                for (ListSelectedRow listSelectedRow : listSelectedRows) {
                    if (allBizDataId.contains(listSelectedRow.getPrimaryKeyValue())) {
                        newListSelectedRows.add(listSelectedRow);
                        newTotalSize++;
                    }
                }
                // The test is on the original batch, so a batch whose rows were all dropped still
                // adds an empty list and shows as an empty batch in the info text.
                if (!listSelectedRows.isEmpty()) {
                    newSplitList.add(newListSelectedRows);
                }
            }
            splitList = newSplitList;
        } else {
            // With no ids collected, no batch narrowed the export, so every selected row counts.
            newTotalSize = totalSize;
        }
        String selectedInfo = setBatchSelectedInfo(splitList, newTotalSize,entityName);
        // successCount grows for batches that passed every check and had their file saved, and
        // for batches the service skipped with an empty bizdataid. The export counts as successful
        // only when it equals the number of selected rows.
        sdpOutputParams.setSuccess(totalSize == successCount);
        if (sdpOutputParams.isSuccess()) {
            sdpOutputParams.setSelectedInfo(selectedInfo);
            // Zips the entire local directory, which holds one file per exported batch, under a
            // name derived from entityName.
            String zipName = FileUtils.dirToZip(sdpInputParams.getLocalPath(), entityName);
            sdpOutputParams.setExportFilePath(zipName);
            Map<String, Object> outputParams = sdpOutputParams.getParam();
            outputParams.put("relybd_list", duplicate(relyBdList));
            outputParams.put("multidata_list",multiDataList);
            // 仅用于预览待导出数据数据
            List<Map<String, Object>> previewData = new ArrayList<>(10);
            // The preview lists every selected row, including rows that bizdataid filtering
            // removed from the batches.
            selectedRows.forEach(row -> {
                Map<String, Object> map = new HashMap<>(5);
                map.put("id", row.getPrimaryKeyValue());
                map.put("createorg", "");
                map.put("number", row.getNumber());
                map.put("name", row.getName());
                previewData.add(map);
            });
            outputParams.put("previewData", previewData);
            // newTotalSize is 0 only if none of the returned ids matched a selected row; for
            // example, ids [7, 8] against rows 1 to 5 give 0, and the count falls back to
            // totalSize.
            outputParams.put("packDataSize", newTotalSize == 0 ? totalSize : newTotalSize);
        }
        // Only runs on the normal exit path; each early return above skips it.
        ScheduleUtil.addPacketProgressComplete(addPacketProgress);
        return sdpOutputParams;
    }

    /**
     * 按entity_number合并，并对id_list去重
     *
     * @param relyBdList 集合
     * @return 去重后数据
     */
    private static List<Map<String, Object>> duplicate(List<Map<String, Object>> relyBdList) {
        // Groups entries by entity_number. LinkedHashMap keeps the first-seen order, and a
        // collision merges the second id_list into the first with duplicates removed. For example,
        // A:[1,2] and A:[2,3] become one entry A:[1,2,3]. Because the merge writes into the first
        // entry's existing list, the first map object is changed in place.
        return new ArrayList<>(relyBdList.stream().collect(Collectors.toMap(o -> o.get("entity_number"), o -> o, (o1, o2) -> {
            List<Object> idList = (List<Object>) o1.get("id_list");
            List<Object> idList2 = (List<Object>) o2.get("id_list");
            idList.addAll(idList2);
            idList = idList.stream().distinct().collect(Collectors.toList());
            o1.put("id_list", idList);
            return o1;
        }, LinkedHashMap::new)).values());
    }

    /**
     * 从微服务返回信息中获取返回文件，并执行流的转换和关闭
     *
     * @param localDir 本地文件路径（解压后文件）
     * @param sdpOutputParams 输出参数
     * @param fileTransferType 文件传输类型
     * @param resultMap 微服务返回结果
     * @param i 当前批次顺序 用于消息提示 从0开始需要加一
     * @return 是否成功
     */
    public boolean getFileToLocal(String localDir, SdpOutputParams sdpOutputParams, String fileTransferType, Map<String, Object> resultMap, int i) {
        // The timestamp name is kept only when the byte-array branch gets no file_name from the
        // service.
        String fileName = System.currentTimeMillis() + "";
        InputStream fileInputStream = null;
        // Only the byte-array type reads byte_arr. Any other type reads export_url, as the check requires.
        if (!FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
            final String exportUrl = (String) resultMap.get("export_url");
            // A null content means nothing could be read from the temp URL, and the batch is
            // treated as failed.
            final TempFileCacheDownloadable.Content content = FileUtils.getCacheContentFromTempUrl(exportUrl);
            if (content == null) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams
                        .append(String.format(ResManager.loadKDString("从临时文件地址：%s，获取文件失败。",
                                        "MicroServiceImpl_2", "sys-ricc-platform"),
                                exportUrl));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            // The 0-based batch index is prefixed so that files from different batches do not
            // collide; for example, batch index 2 returning "data.json" is saved as "2_data.json".
            fileName = i + "_" + content.getFilename();
            fileInputStream = content.getInputStream();
        } else {
            byte[] byteArr = (byte[]) resultMap.get("byte_arr");
            String returnFileName = (String) resultMap.get("file_name");
            if(returnFileName != null){
                // Only the last path segment of the returned name is used, so service-side
                // directories are not recreated locally.
                fileName = i + "_" + FileUtils.getFileNameFromPath(returnFileName);
            }
            // The presence of byte_arr was checked earlier, but a null or zero-length value is
            // only rejected here.
            if (byteArr == null || byteArr.length == 0) {
                sdpOutputParams.append(String.format(getMicroFail(), i + 1));
                sdpOutputParams
                        .append(ResManager.loadKDString("获取文件失败，从返回的byte 数组中获取不到文件。",
                                "MicroServiceImpl_3", "sys-ricc-platform"));
                sdpOutputParams.setSuccess(false);
                return false;
            }
            fileInputStream = new ByteArrayInputStream(byteArr);
        }
        File tmpFile = FileUtils.createFile(localDir + File.separator + fileName);
        // The output file is closed by try-with-resources, while the input stream is closed in the
        // finally block whether or not copying failed; a close failure is only logged.
        try (OutputStream outputStream = new FileOutputStream(tmpFile);) {
            FileUtils.inputStreamToOutputStream(fileInputStream, outputStream);
        } catch (IOException ex) {
            sdpOutputParams.append(String.format(
                    ResManager.loadKDString("%s获取文件失败。", "MicroServiceImpl_4","sys-ricc-platform"),String.format(getMicroFail(), i + 1)), ex);
            sdpOutputParams.setSuccess(false);
            return false;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException ex) {
                logger.error("微服务流关闭失败。", ex);
            }
        }
        return true;
    }

    /**
     * 分批导出设置提示信息
     *
     * @param splitList 分批的数据
     * @param totalSize 总数据size
     * @param entityName 设置表头
     * @return 提示信息
     */
    public String setBatchSelectedInfo(List<List<ListSelectedRow>> splitList, int totalSize,String entityName) {
        // 分批设置提示信息
        final StringBuilder selectedInfo = new StringBuilder();
        // Serial numbers keep counting across batches, so batches of 2 and 2 print rows 1–2 under
        // batch 1 and rows 3–4 under batch 2.
        int batchNum = 1;
        int serialNum = 1;
        boolean emptyName = false;
        for (List<ListSelectedRow> listSelectedRows : splitList) {
            selectedInfo.append(String.format(ResManager
                    .loadKDString("----分批数据，批次编号：%s----%n", "MicroServiceImpl_5", "sys-ricc-platform"),
                    batchNum));
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                // A row with neither number nor name is listed by primary key, and this switches
                // the header for the whole text to the id layout.
                if(StringUtils.isEmpty(listSelectedRow.getNumber()) && StringUtils.isEmpty(listSelectedRow.getName())){
                    selectedInfo.append(String.format("%s\t\t%s\t\t%n", serialNum++, listSelectedRow.getPrimaryKeyValue()));
                    emptyName = true;
                }else{
                    selectedInfo.append(String.format("%s\t\t%s\t\t%s%n", serialNum++, listSelectedRow.getNumber(), listSelectedRow.getName()));
                }
            }
            batchNum++;
        }
        // The headers are inserted at position 0 after the body is built: first the column header,
        // then the total line, so the total line ends up first.
        selectedInfo.insert(0, emptyName ?
                String.format( "%1$s\t\t%2$sid%n", CommonConstant.getSerialNumTitle(), entityName)
                 : String.format( CommonConstant.getSelectedTitle(), entityName,entityName));
        selectedInfo.insert(0,
                String.format(ResManager.loadKDString("总数据：%d条%n", "MicroServiceImpl_1", "sys-ricc-platform"),
                        totalSize));
        return selectedInfo.toString();
    }

    /**
     * 判断微服务返回参数是否符合规则。
     * 返回参数不符合规则时返回true。
     *
     * @param resultMap 微服务返回参数
     * @param method 方法
     * @param fileTransferType 文件传输类型
     * @param sdpOutputParams 出参
     * @return true 返回参数不符合规则，中断操作；false 继续执行
     */
    public boolean isRightMicroServiceParams(Map<String, Object> resultMap, String method, String fileTransferType,
            SdpOutputParams sdpOutputParams) {
        // An empty response fails the check. The message lists the required keys, with the file
        // keys only for the export method.
        if (resultMap == null || resultMap.isEmpty()) {
            sdpOutputParams.append(String.format(
                    ResManager.loadKDString("微服务返回参数为空，请确认。%1$s方法需要返回map参数为%2$s。", "MicroServiceImpl_7",
                            "sys-ricc-platform"),
                    method, EXPORT_PACKET.equals(method) ? ResManager.loadKDString("code,msg,export_url（传输类型为临时文件时），byte_arr（传输类型为byte数组时）。", "MicroServiceImpl_8","sys-ricc-platform") : "code,msg"));
            return true;
        }
        if (!resultMap.containsKey("code")) {
            sdpOutputParams.append(ResManager.loadKDString(
                    "微服务返回参数异常，必须返回code（微服务执行状态）。", "MicroServiceImpl_9","sys-ricc-platform"));
            return true;
        }
        // containsKey was checked above, so the default of 1 applies only if code maps to null, in
        // which case toString would still be reached.
        int code = Integer.parseInt(resultMap.getOrDefault("code", 1).toString());
        if (code != 0 && !resultMap.containsKey("msg")) {
            sdpOutputParams.append(ResManager.loadKDString(
                    "处理的数据未成功时，必须返回msg（错误信息），可选返回dev_msg（堆栈信息）。", "MicroServiceImpl_10","sys-ricc-platform"));
            return true;
        }
        // Only a successful export response must also carry a file key; import responses need only
        // code, plus msg on failure.
        if (code == 0 && EXPORT_PACKET.equals(method)) {
            // 导出数据 正确的 多一层判断
            return !isRightExportMicroServiceParams(resultMap, fileTransferType, sdpOutputParams);
        }
        return false;
    }

    /**
     * 判断微服务返回参数是否符合导出规则。
     *
     * @param resultMap 微服务返回参数
     * @param fileTransferType 文件传输类型
     * @param sdpOutputParams 出参
     * @return true 符合导出规则；false 不符合
     */
    public boolean isRightExportMicroServiceParams(Map<String, Object> resultMap, String fileTransferType,
            SdpOutputParams sdpOutputParams) {
        // Only the presence of the key is checked here; a null or empty byte array passes and is
        // rejected later in getFileToLocal.
        if (FileTransferType.ByteArray.getValue().equals(fileTransferType)) {
            if (!resultMap.containsKey("byte_arr")) {
                sdpOutputParams.append(
                        ResManager.loadKDString("导出数据必须返回byte_arr（导出的byte数组）。", "MicroServiceImpl_11","sys-ricc-platform"));
                return false;
            }
        } else {
            if (!resultMap.containsKey("export_url")) {
                sdpOutputParams.append(
                        ResManager.loadKDString("导出数据必须返回export_url（导出的临时文件地址）。", "MicroServiceImpl_12","sys-ricc-platform"));
                return false;
            }
        }
        return true;
    }

    /**
     * 导入数据
     *
     * @param sdpInputParams 加载入参
     * @return 输出参数
     */
    @Override
    public SdpOutputParams importPacket(final SdpInputParams sdpInputParams) {
        final Map<String, Object> param = sdpInputParams.getParam();
        // Optional caller-supplied parameters, merged into the service parameters after the
        // standard keys.
        final Map<String, Object> customParam = (Map<String, Object>)param.get("custparam");
        final String fileUrl = (String) param.get("fileUrl");
        final String fileName = (String) param.get("fileName");
        final DynamicObject guide = (DynamicObject) param.get("guideInfo");
        // On import, the service configuration comes from the guide's plugin field rather than
        // from a serviceconfig parameter.
        final String serviceConfig = guide.getString("plugin");
        final com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(serviceConfig);
        final String fileTransferType = obj.getString("filetransfertype");
        final String microCustomParamStr = obj.getString(PARAMS);
        // 构建微服务参数
        final MicroServiceParam microServiceParam = getMicroServiceParam(obj, IMPORT_PACKET);
        final SdpOutputParams sdpOutputParams = new SdpOutputParams();
        final FileService fileService = FileServiceFactory.getAttachmentFileService();
        int totalFileNum = 0;
        int successFileNum = 0;
        boolean readFailed = false;
        final Map<String, Object> microParamMap = new HashMap<>(8);
        microParamMap.put("entity_number", guide.getString("page.number"));
        microParamMap.put("entity_name", guide.getString("name"));
        microParamMap.put("file_transfer_type", fileTransferType);
        microParamMap.put("params", microCustomParamStr);
        microParamMap.putAll(param);
        // The guide DynamicObject was copied in by putAll and is removed so it is not passed to
        // the service.
        microParamMap.remove("guideInfo");
        microServiceParam.setParas(microParamMap);
        // 导入时自定义参数
        if (customParam != null){
            // Applied last, so custom keys replace both the standard keys and the copied input
            // parameters.
            microParamMap.putAll(customParam);
        }
        // Each zip entry, including any directory entry, counts as one file and is passed on as
        // the positioned ZipInputStream, so only that entry's bytes are read. A failed entry does
        // not stop the loop.
        if (fileName.endsWith(".zip")) {
            try (InputStream inputStream = fileService.getInputStream(fileUrl);
                    ZipInputStream zipInputStream = new ZipInputStream(inputStream);) {
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    totalFileNum++;
                    boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams,
                            microParamMap, zipInputStream, entry.getName());
                    if(importSuccess){
                        successFileNum++;
                    }
                }
            } catch (IOException ex) {
                // An IOException stops the loop, so the file counts cover only the entries reached
                // before the error.
                logger.error(ex);
                readFailed = true;
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常。", "MicroServiceImpl_15","sys-ricc-platform"), ex);
                sdpOutputParams.setSuccess(false);
            }
        }else {
            try (InputStream inputStream = fileService.getInputStream(fileUrl)) {
                // A non-zip upload is sent to the service as one file.
                totalFileNum = 1;
                boolean importSuccess = executeMicroImportPacket(fileTransferType, microServiceParam, sdpOutputParams, microParamMap, inputStream,
                        fileName);
                if(importSuccess){
                    successFileNum = 1;
                }
            } catch (IOException ex) {
                logger.error(ex);
                readFailed = true;
                sdpOutputParams.append(ResManager.loadKDString("获取文件发生异常。", "MicroServiceImpl_15","sys-ricc-platform"), ex);
                sdpOutputParams.setSuccess(false);
            }
        }
        // When the stream could not be opened, both counts are 0 and getFileImportTips reports
        // success, which is why readFailed forces failure afterwards.
        getFileImportTips(sdpOutputParams, totalFileNum, successFileNum);
        if (readFailed) {
            sdpOutputParams.setSuccess(false);
        }
        return sdpOutputParams;
    }

    /**
     * 执行微服务导入
     *
     * @param fileTransferType 文件传输类型
     * @param microServiceParam 微服务参数
     * @param sdpOutputParams 出参
     * @param microParamMap 导入参数
     * @param fileInputStream 解压后的文件
     * @param fileName 文件名称
     * @return true 成功; false 失败
     */
    private boolean executeMicroImportPacket(String fileTransferType, MicroServiceParam microServiceParam,
            SdpOutputParams sdpOutputParams, Map<String, Object> microParamMap, InputStream fileInputStream, String fileName) throws IOException {
        // 将当前文件名称放进去
        microParamMap.put("file_name", fileName);
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // The whole file is buffered in memory before being handed to the service.
            FileUtils.inputStreamToOutputStream(fileInputStream, byteArrayOutputStream);
            getImportFileParams(fileTransferType, microParamMap, fileName, byteArrayOutputStream);
            Map<String, Object> resultMap;
            try {
                resultMap = (Map<String, Object>) microServiceHandler.execute(microServiceParam);
            } catch (Exception ex) {
                sdpOutputParams.append(String.format(
                        ResManager.loadKDString("微服务分批导入数据出错，批次文件：%1$s, 错误原因：%2$s。", "MicroServiceImpl_13","sys-ricc-platform"),
                        fileName, ex.getMessage()),ex);
                sdpOutputParams.setSuccess(false);
                return false;
            }
            if (isRightMicroServiceParams(resultMap, IMPORT_PACKET, fileTransferType, sdpOutputParams)) {
                // A failed validation returns false without calling setSuccess(false); the overall
                // result is set later by getFileImportTips.
                return false;
            }
            int code = Integer.parseInt(resultMap.get("code").toString());
            if(code == 0){
                return true;
            }
            // A non-zero code is reported with the file name and msg, and a period is added when
            // missing; dev_msg goes in as the detail.
            sdpOutputParams.append(StringUtils.addPeriodIfMissing(String.format(
                    ResManager.loadKDString("文件名：%1$s, 数据处理出错，错误原因：%2$s", "MicroServiceImpl_14","sys-ricc-platform"), fileName,
                    resultMap.get("msg"))),(String) resultMap.get("dev_msg"));
            sdpOutputParams.setSuccess(false);
            return false;
        }
    }

    /**
     * 加载时向微服务传入参数
     *
     * @param fileTransferType 传输类型
     * @param microParamMap 参数
     * @param fileName 文件名称
     * @param byteArrayOutputStream 字节流
     */
    public void getImportFileParams(String fileTransferType, Map<String, Object> microParamMap, String fileName,
            ByteArrayOutputStream byteArrayOutputStream) {
        // Only the temp-file type produces import_url. Any other value, including an unknown one,
        // sends the bytes as byte_arr, while export treats every non-byte-array type as a temp
        // file.
        if (FileTransferType.TempFile.getValue().equals(fileTransferType)) {
            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // 临时文件缓存8小时，8*3600=28800
            String tempFileUrl = cache.saveAsUrl(fileName, byteArrayOutputStream.toByteArray(), 28800);
            // A relative "tempfile..." address is prefixed with the domain context URL, so the
            // service receives an absolute URL.
            if(tempFileUrl.startsWith("tempfile") && !tempFileUrl.contains("http")){
                tempFileUrl = UrlService.getDomainContextUrl() + "/" + tempFileUrl;
            }
            microParamMap.put("import_url", tempFileUrl);
        } else {
            microParamMap.put("byte_arr", byteArrayOutputStream.toByteArray());
        }
    }

    /**
     * 设置加载提示信息
     *
     * @param sdpOutputParams 出参
     * @param totalFileNum 总文件数量
     * @param successFileNum 成功文件数量
     */
    public void getFileImportTips(SdpOutputParams sdpOutputParams, int totalFileNum, int successFileNum) {
        // Equal counts mean success, including the 0-of-0 case. Otherwise the summary is put in
        // front of the per-file errors; for example, 3 files with 2 successes give successCount 2
        // and failedCount 1 with a partial-failure message.
        if(successFileNum == totalFileNum){
            sdpOutputParams.setSuccess(true);
        } else if (successFileNum > 0) {
            sdpOutputParams.getError().insert(0,
                    String.format(
                            ResManager.loadKDString("存在导入不成功的文件，总文件数：%1$s,成功文件数：%2$s。", "MicroServiceImpl_16","sys-ricc-platform"),
                            totalFileNum, successFileNum));
            sdpOutputParams.setSuccess(false);
        } else {
            sdpOutputParams.getError().insert(0, String
                    .format(ResManager.loadKDString("文件全部导入不成功的，总文件数：%s；", "MicroServiceImpl_17","sys-ricc-platform"), totalFileNum));
            sdpOutputParams.setSuccess(false);
        }
        Map<String, Object> param = sdpOutputParams.getParam();
        param.put("successCount", successFileNum);
        param.put("failedCount", totalFileNum - successFileNum);
        sdpOutputParams.setParam(param);
    }

    /**
     * 构建微服务参数
     *
     * @param obj 方法内容
     * @param methodName 方法名称
     * @return 微服务参数对象
     */
    public MicroServiceParam getMicroServiceParam(com.alibaba.fastjson.JSONObject obj, String methodName) {
        // The cloud, application and service names select the target service, and methodName
        // selects the operation; the three keys are read straight from the configuration JSON.
        final String cloudNumber = obj.getString(CLOUD);
        final String appNumber = obj.getString(APP_ID);
        final String serviceName = obj.getString(SERVICE_NAME);
        final MicroServiceParam microServiceParam = new MicroServiceParam();
        microServiceParam.setCloudNumber(cloudNumber);
        microServiceParam.setAppNumber(appNumber);
        microServiceParam.setServiceName(serviceName);
        microServiceParam.setMethodName(methodName);
        return microServiceParam;
    }

    /**
     * 根据云环境、appid、参数servicename，ServiceNumber为参数中的servicename的值，MethodName为provideData
     * 远程调用微服务
     *
     * @param params 入参
     * @return 微服务返回结果
     */
    @Override
    public Map<String, Object> provideData(Map<String, Object> params) {
        // Delegates to the shared invoker, which reads the target from the serviceconfig entry of
        // params.
        return executeMicroserviceMethod(params, "provideData");
    }

    /**
     * 构建微服务参数，根据方法调用微服务，并返回执行结果
     * @param params 方法入参
     * @param methodName 方法名称
     * @return 返回调用微服务结果，并在result中加上errMessage
     */
    private Map<String, Object> executeMicroserviceMethod(Map<String, Object> params, String methodName) {
        final String serviceConfig = (String) params.get("serviceconfig");
        // The configuration is parsed and the target built before the null check below, which only
        // decides whether to remove the key.
        final com.alibaba.fastjson.JSONObject obj = com.alibaba.fastjson.JSON.parseObject(serviceConfig);
        // 构建微服务参数
        final MicroServiceParam microServiceParam = getMicroServiceParam(obj, methodName);
        if (serviceConfig != null) {
            // serviceconfig is removed from the caller's own map, so the service receives
            // everything else but not the configuration.
            params.remove("serviceconfig");
        }
        microServiceParam.setParas(params);
        // This empty map is the result when the call throws, so callers always receive a map with
        // errMessage.
        Map<String, Object> resultMap = new HashMap<>(2);
        StringBuilder errMessage = new StringBuilder();
        try {
            // 调用微服务
            resultMap = (Map<String, Object>)microServiceHandler.execute(microServiceParam);
        } catch (Exception ex) {
            // 调用微服务异常
            logger.error("调用"+methodName+"微服务方法出错", ex);
            errMessage.append(ex.getMessage());
        }
        // putIfAbsent leaves any errMessage returned by the service in place; after a normal call
        // without one, it adds an empty string.
        resultMap.putIfAbsent("errMessage", errMessage.toString());
        return resultMap;
    }

    /**
     * 调用微服务的parseUrlData方法
     *
     * @param params 入参
     * @return 微服务返回结果
     */
    @Override
    public Map<String, Object> parseUrlData(Map<String, Object> params) {
        // Same invocation path as provideData, using the parseUrlData service method.
        return executeMicroserviceMethod(params, "parseUrlData");
    }

    /**
     * 调用微服务的compareData方法
     *
     * @param params 入参
     * @return 微服务返回结果
     */
    @Override
    public Map<String, Object> compareData(Map<String, Object> params) {
        // Same invocation path as provideData, using the compareData service method.
        return executeMicroserviceMethod(params, "compareData");
    }

    /**
     * 调用微服务的getTargetEntityData方法
     *
     * @param params 参数
     * @return 微服务返回结果
     */
    @Override
    public Map<String, Object> getTargetEntityData(Map<String, Object> params) {
        // Same invocation path as provideData, using the getTargetEntityData service method.
        return executeMicroserviceMethod(params, "getTargetEntityData");
    }
}
