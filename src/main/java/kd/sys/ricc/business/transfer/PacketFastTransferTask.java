/*
 * Sends each selected data packet to each chosen target data center and may have the target sync
 * it. It writes one log per packet–target pair and reports progress as it goes. realExecute runs
 * initTask, which loads the packets from the serialized selection and builds one login map per
 * target. It then runs handleDataPackets, which for each pair writes a pre-log, zips and
 * hex-encodes the packet, calls the transfer API and hands the parsed reply to processApiResult.
 * Transfer types are matched to login maps by list position. successTransferCount is reset for
 * each packet and compared with the number of targets to count failed packets.
 */
package kd.sys.ricc.business.transfer;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.sys.ricc.business.datapacket.download.DataPackageDownLoadBusiness;
import kd.sys.ricc.business.datapacket.download.DataPacketDownLoader;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.Hex;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 传输包快捷传输（传输及同步）
 */
public class PacketFastTransferTask extends AbstractSerailTask {
    private static final Log log = LogFactory.getLog(PacketFastTransferTask.class);
    private static final String ZIP_SUFFIX = ".zip";
    /**
     * One log writer shared by all pairs. preWriteLog starts the record for the current pair, and
     * each path through the inner loop and through processApiResult ends with one afterWriteLog or
     * afterWriteEntryLog call.
     */
    private final ConfigLogImpl configLog = new ConfigLogImpl();
    /**
     * Created lazily by getProcess, because taskId is only used once the task runs.
     */
    private TransferPacketFastProgress transferProcess;
    /** 选中单据总数 */
    private int selectedPacketCount = 0;
    /** 传输成功次数 */
    private int successTransferCount = 0;
    /** 传输失败的包个数 */
    private int failPacketCount = 0;
    /** 选中的单据数据包 */
    private DynamicObject[] selectedDataPackets;
    /** 目标数据中心登录参数 */
    private List<Map<String, Object>> loginParamList = new ArrayList<>(16);
    /**
     * The i-th entry gives the transfer type for the i-th login map in loginParamList.
     */
    private List<String> transferTypeList;

    /**
     * Optional map from target data center id to a packet log id, passed on to preWriteLog. It is
     * null when the input map has no packetLogIdMap entry.
     */
    private Object packetLogs;

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // Initialization must come first, because handleDataPackets reads the packets, login maps
        // and transfer types it fills in.
        initTask(map);
        handleDataPackets();
        getProcess().complete();
    }

    /**
     * 任务初始化
     *
     */
    private void initTask(Map<String, Object> map) {
        packetLogs = map.get("packetLogIdMap");
        // 1、初始化参数及对象 (包含：传输方式、登录参数)
        // 1.1、加载选中的数据包
        String selectRowsStr = (String)map.get("selectRows");
        // The selection arrives as a serialized ListSelectedRowCollection. Only its primary keys
        // are used, to reload full ricc_datapacket objects.
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        DynamicObjectType dataPacketType = EntityMetadataCache.getDataEntityType("ricc_datapacket");
        selectedDataPackets = BusinessDataServiceHelper.load(primaryKeyValues, dataPacketType);
        selectedPacketCount = selectedDataPackets.length;
        String msgTpl = ResManager.loadKDString("共勾选 %1$s 个传输包。%n", "PacketFastTransferTask_2", "sys-ricc-platform");
        getProcess().feedbackTitle(String.format(msgTpl, selectedPacketCount));
        // 1.2、初始化：传输方式、登录参数
        transferTypeList = (List<String>) map.get("transfertype");
        // getLoginParamList appends to the field's own list and returns that same list.
        loginParamList = getLoginParamList(map);
    }

    /**
     * 获取登录数据中心参数
     *
     */
    private List<Map<String, Object>> getLoginParamList(Map<String, Object> map) {
        Object targetData = map.get("targetdata");
        // With no targets the list stays empty. Packets are then loaded and progress is reported,
        // but nothing is transferred.
        if (targetData == null) {
            return this.loginParamList;
        }
        Map<String, String> targetDataMap = (Map<String, String>)targetData;
        // The keys of targetdata are data center ids held as strings, and the values are login
        // user names. The ids are converted to Long for the "in" filter and for lookups in the
        // loaded map.
        List<Long> targetDataCenterIdList = targetDataMap.keySet().stream().map(Long::valueOf).collect(Collectors.toList());
        Map<Object, DynamicObject> targetDataCenterDymMap = BusinessDataServiceHelper.loadFromCache(
            "ricc_destaccount", new QFilter("id", "in", targetDataCenterIdList).toArray());
        for (Map.Entry<String, String> targetDataEntry : targetDataMap.entrySet()) {
            Long targetDataCenterId = Long.valueOf(targetDataEntry.getKey());
            String targetDataCenterUser = targetDataEntry.getValue();
            Map<String, Object> loginParamMap = new HashMap<>(6);
            DynamicObject targetDataCenter = targetDataCenterDymMap.get(targetDataCenterId);
            // A target id with no ricc_destaccount record gets no login map.
            if (targetDataCenter == null) {
                continue;
            }
            loginParamMap.put("evnurl", targetDataCenter.getString("evnurl"));
            loginParamMap.put("appsecuret", targetDataCenter.getString("appsecuret"));
            loginParamMap.put("targetdatacenteruser", targetDataCenterUser);
            loginParamMap.put("accountId", targetDataCenter.getString("number"));
            loginParamMap.put("evntype", targetDataCenter.getString("evntype"));
            // Kept as a Long so beforePacketTransfer can unbox it and look up the packet log id.
            loginParamMap.put("tarDataCenterPk", targetDataCenterId);
            loginParamList.add(loginParamMap);
        }
        return loginParamList;
    }

    /**
     * 处理数据包
     *
     */
    private void handleDataPackets() {
        // 执行传输或同步
        for (int i = 0; i < selectedDataPackets.length; i++) {
            DynamicObject dataPacket = selectedDataPackets[i];
            // The count is per packet, so it restarts before looping over the targets.
            successTransferCount = 0;
            int index = 0;
            for (Map<String, Object> loginParam : loginParamList) {
                // 错误消息
                LogRecorder errMsg = new LogRecorder();
                Object packetId = dataPacket.get("id");
                String datapacketNum = dataPacket.getString("number");
                String transferType = transferTypeList.get(index);
                // The pre-log is written before any check, so the early continue branches below
                // still close it with afterWriteLog.
                beforePacketTransfer((long)packetId,loginParam, transferType);
                DynamicObjectCollection subPackets = dataPacket.getDynamicObjectCollection(
                    "subdatapacket");
                // A packet without sub-packets is logged as 1 processed and 0 succeeded for this
                // target.
                if (Objects.isNull(subPackets) || subPackets.isEmpty()) {
                    errMsg.append(ResManager.loadKDString("传输包不存在子传输包。",
                        "PacketFastTransferTask_6", "sys-ricc-platform"));
                    configLog.afterWriteLog(1, 0, errMsg);
                    index++;
                    continue;
                }
                int subDataPacketSize = subPackets.size();
                boolean needSyn = "transferandsyn".equals(transferType) || "onlysyn".equals(
                    transferType);
                // Sync types count every sub-packet in the log, while other types count the packet
                // once. For example, 3 sub-packets with onlysyn gives 3, and with any other type
                // gives 1.
                int totalInLog = needSyn ? subDataPacketSize : 1;
                // The zip is rebuilt and re-encoded for every target, and its temporary directory
                // is removed each time.
                String dataStream = compressPacketToHexStr(dataPacket,datapacketNum,errMsg);
                // 如果压缩包打包失败，就直接进入下次循环
                if (dataStream == null) {
                    configLog.afterWriteLog(totalInLog, 0, errMsg);
                    index++;
                    continue;
                }

                // A null response means the API call threw. That failure is already in errMsg, so
                // it is only logged as failed.
                Map<String, Object> response = invokeTransferApi(loginParam, dataStream,datapacketNum,errMsg,transferType);
                if (response != null) {
                    processApiResult(response, packetId, subDataPacketSize, totalInLog, errMsg);
                } else {
                    configLog.afterWriteLog(totalInLog, 0, errMsg);
                }
                index++;
            }
            // A packet counts as failed unless every target reported success. For example, with 2
            // targets and 1 success, 1 ≠ 2 and failPacketCount rises. With no targets, 0 equals 0
            // and nothing is counted.
            if (successTransferCount != loginParamList.size()) {
                failPacketCount++;
            }
            // i is zero-based, so i + 1 packets are done; complete() in realExecute finishes the task.
            getProcess().feedbackProgress(selectedPacketCount, i + 1, failPacketCount);
        }
    }

    /**
     * 压缩，编码
     *
     */
    private String compressPacketToHexStr(DynamicObject dataPacket,String dataPacketNum,LogRecorder errMsg) {
        String dataStream = null;
        try {
            // Each call works in a freshly generated local path, so the zip name only needs to be
            // unique within it.
            String zipPath = FileUtils.generateLocalPath();
            File zipFileDir = FileUtils.checkAndCreateDir(zipPath);
            String zipName = dataPacketNum + ZIP_SUFFIX;
            String zipFilePath = DataPacketDownLoader.packetToZip(dataPacket, zipPath, zipName);
            // The try-with-resources closes the stream before the finally deletes the directory
            // holding the zip.
            try (InputStream inputStream = Files.newInputStream(Paths.get(zipFilePath))) {
                byte[] dataPacketBytes = FileUtils.inputStreamToByte(inputStream);
                // The zip bytes are sent as a hex string, twice the byte count in characters.
                dataStream = Hex.encode(dataPacketBytes);
            } finally {
                // 删除zip文件
                FileUtils.deleteLocalFile(zipFileDir);
            }
        } catch (Exception e) {
            // Any failure in path creation, zipping or reading lands here. Returning null tells
            // the caller to log the pair as failed and move on.
            log.info("打包压缩失败。", e);
            String msgTpl = ResManager.loadKDString("传输包“%s”文件数据压缩失败，请联系管理员进行处理：",
                    "PacketFastTransferTask_10", "sys-ricc-platform");
            errMsg.append(String.format(msgTpl, dataPacketNum), e);
            return null;
        }
        return dataStream;
    }

    /**
     * 写入传输或同步日志前置操作
     *
     */
    private void beforePacketTransfer(long id, Map<String, Object> loginParam, String transferType) {
        // Both values come from the login map built in getLoginParamList. tarDataCenterPk was
        // stored as a Long, which the cast unboxes.
        String tarLoginUser = loginParam.get("targetdatacenteruser").toString();
        long tarDataCenterPk = (long) loginParam.get("tarDataCenterPk");
        Object packetLogId = null;
        if (packetLogs != null) {
            Map<Long, Long> packetLogIdMap = (Map<Long, Long>)packetLogs;
            // Looked up with the Long target id. packetLogId stays null when there is no map or no
            // entry for this target.
            packetLogId = packetLogIdMap.get(tarDataCenterPk);
        }

        // Only transferandsyn uses log code "5". Every other type, onlysyn included, uses "1".
        if ("transferandsyn".equals(transferType)) {
            configLog.preWriteLog("5",taskId,id,tarDataCenterPk,tarLoginUser, packetLogId);
        } else {
            configLog.preWriteLog("1",taskId,id,tarDataCenterPk,tarLoginUser, packetLogId);
        }
    }

    /**
     * 调用在线传输接口
     *
     */
    private Map<String, Object> invokeTransferApi(Map<String, Object> loginParam, String dataStream, String
            datapacketNum, LogRecorder errMsg, String transferType) {
        // The request carries the hex payload, the packet number and the transfer type as
        // methodName.
        Map<String, String> data = new HashMap<>(4);
        data.put("data", dataStream);
        data.put("packetNumber", datapacketNum);
        data.put("methodName", transferType);
        String response = null;
        try {
            response = ApiUtil.transfer(data, loginParam);
        } catch (Exception e) {
            log.error("传输包编码：" + datapacketNum + "类型：" + transferTypeList + "，在线传输接口调用异常。", e);
            errMsg.append(ResManager.loadKDString("传输包在线传输发生异常。", "PacketFastTransferTask_8", "sys-ricc-platform"), e);
            return null;
        }
        log.info("在线传输接口返回数据信息：" + response);
        return (Map<String, Object>) JSON.parseObject(response, Map.class);
    }

    /**
     * 处理API响应结果
     *
     */
    private void processApiResult(Map<String, Object> resp, Object packetId, int subPacketSize, int totalInLog,
        LogRecorder errMsg) {
        // 包级别 数据中心返回状态
        String transferResult = (String) resp.get("data");
        // 3、调用传输接口返回结果
        LogRecorder syncMessage;
        try {
            // If the message is not a valid LogRecorder JSON, its raw value is wrapped in a new
            // LogRecorder so its text can still be reported.
            syncMessage = SerializationUtils.fromJsonString((String) resp.get("message"), LogRecorder.class);
        } catch (Exception e) {
            log.error("转成LogRecorder对象失败。", e);
            syncMessage = new LogRecorder();
            syncMessage.append(resp.get("message"));
        }

        // 4、传输失败
        if (transferResult == null) {
            String msgTpl = ResManager.loadKDString("传输失败，原因：%s", "PacketFastTransferTask_0", "sys-ricc-platform");
            errMsg.append(StringUtils.addPeriodIfMissing(String.format(msgTpl, syncMessage.getMessageStr())),
                syncMessage.getDevMessageStr());
            configLog.afterWriteLog(totalInLog, 0, errMsg);
            return;
        }
        // 5、解析传输结果
        log.info("传输或同步设置最后状态：" + transferResult);
        int entrySynSuccessCount = 0;
        String entryLogsStr = syncMessage.getEntryLogs();
        // Only codes "4" and "0" increase successTransferCount. Codes "3", "4" and "0" all run
        // afterDownload, since the packet reached the target.
        switch (transferResult) {
            // 5.1、传输失败
            case "1": {
                errMsg.append(syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
                configLog.afterWriteLog(totalInLog, 0, errMsg);
                break;
            }
            // 5.2、表示：传输成功，同步失败
            case "3": {
                afterDownload(packetId);
                // entryLogs为分录同步日志
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(entryLogsStr)) {
                    errMsg.append(syncMessage.getMessageStr(), syncMessage.getDevMessageStr());
                } else {
                    errMsg.append(ResManager.loadKDString("传输成功，同步失败。", "PacketFastTransferTask_14", "sys-ricc-platform"));
                    errMsg.appendDev(syncMessage.getDevMessageStr());
                    entrySynSuccessCount = parseEntrySynLog(entryLogsStr);
                }
                configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
                break;
            }
            // 5.3、传输和同步都成功
            case "4": {
                afterDownload(packetId);
                errMsg.setMessage(ResManager.loadKDString("传输成功，同步成功。", "PacketFastTransferTask_15", "sys-ricc-platform"));
                // Entries are parsed into configLog before afterWriteEntryLog, so the entry
                // details are part of the record it writes.
                entrySynSuccessCount = parseEntrySynLog(entryLogsStr);
                configLog.afterWriteEntryLog(subPacketSize, entrySynSuccessCount, errMsg);
                successTransferCount = successTransferCount + 1;
                break;
            }
            // 5.4、包级别传输成功
            case "0": {
                errMsg.append(ResManager.loadKDString("传输成功。", "PacketFastTransferTask_7", "sys-ricc-platform"));
                // A transfer-only success is always logged as 1 of 1, whatever totalInLog is.
                configLog.afterWriteLog(1, 1, errMsg);
                afterDownload(packetId);
                successTransferCount = successTransferCount + 1;
                break;
            }
            default: {
                // An unknown code is logged as a failure of totalInLog items and quoted in the
                // message.
                String msgTpl = ResManager.loadKDString("出现未知返回结果：%s，请联系管理员。", "PacketFastTransferTask_9", "sys-ricc-platform");
                errMsg.append(String.format(msgTpl, transferResult), syncMessage.getDevMessageStr());
                configLog.afterWriteLog(totalInLog, 0, errMsg);
                break;
            }
        }
    }

    /**
     * 获取进度对象
     *
     */
    public TransferPacketFastProgress getProcess() {
        if (transferProcess == null) {
            transferProcess =
                new TransferPacketFastProgress(taskId, CommonConstant.getMsgTransferTaskName());
        }
        return transferProcess;
    }

    /**
     * 下载后处理
     *
     */
    private void afterDownload(Object packetId) {
        // DataPackageDownLoadBusiness.afterDownload takes a list of packet ids, so the single id
        // is wrapped in one.
        List<Object> addDownloadPacketList = new ArrayList<>(1);
        // 传输包主键id
        addDownloadPacketList.add(packetId);
        // 下载后处理
        DataPackageDownLoadBusiness.afterDownload(addDownloadPacketList);
    }

    /**
     * 解析分录同步日志，返回同步成功的分录数
     *
     */
    private int parseEntrySynLog(String entryLogsStr) {
        int successEntryCount = 0;
        if (!kd.bos.dataentity.utils.StringUtils.isEmpty(entryLogsStr)) {
            // The entry type is taken from the synlogentry collection of a new, unsaved ricc_log
            // object, so the serialized entries are read with that collection's type.
            Object[] entryLogs = DynamicObjectSerializeUtil.deserialize(entryLogsStr, BusinessDataServiceHelper.
                newDynamicObject("ricc_log").getDynamicObjectCollection("synlogentry").
                getDynamicObjectType());
            for (Object entryLogObj : entryLogs) {
                DynamicObject entryLog = (DynamicObject) entryLogObj;
                String entrySynStatus = entryLog.getString("entrysynstatus");
                String entryLogTag = entryLog.getString("synlog_tag");
                int entrySuccessCount = entryLog.getInt("entrysuccesscount");
                int entryFailedCount = entryLog.getInt("entryfailedcount");
                // Only status "1" counts as a synced entry. Every entry, whatever its status, is
                // still added to configLog with its counts and sequence number.
                if ("1".equals(entrySynStatus)) {
                    successEntryCount = successEntryCount + 1;
                }
                int seq = entryLog.getInt("seq");
                configLog.buildEntrySyncLogWithMsg(entrySynStatus, entryLogTag, seq, entrySuccessCount,
                    entryFailedCount);
            }
        }
        return successEntryCount;
    }
}
