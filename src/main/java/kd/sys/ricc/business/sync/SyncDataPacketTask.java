/*
 * Synchronizes the selected data packets into the current environment. realExecute loads the
 * chosen packets and resolves each sub-packet's guide record (a base data item or config item) by
 * number, runs processPacket on each packet, then saves all packets at once. processPacket checks
 * one packet, hands its rows to processSubPacket, and sets the packet's sync state and lock status
 * from how many sub-packets succeeded. processSubPacket orders the rows by dependencies, using
 * sortSubDataPacketForRely and the depth-first sortDependencies, imports each through
 * SubDataPacketDispatch, and marks the row. The counters and the ConfigLogImpl are instance state
 * shared by these calls and feed the TransferPacketProgress bar.
 */
package kd.sys.ricc.business.sync;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.transfer.TransferPacketProgress;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.enums.PacketLockEnum;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 同步传输包
 *
 */
public class SyncDataPacketTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(SyncDataPacketTask.class);
    /**
     * Key in the task's parameter map whose value is the serialized ListSelectedRowCollection of
     * the chosen packet rows.
     */
    private static final String CUSTPARAM_SELECTROWS = "selectRows";
    /**
     * Properties fetched by querySyncData. The load returns only listed properties, so any new
     * packet or sub-packet field read later in this class must be added here.
     */
    private static final String SELECT_FILEDS = "syncstate," +
            "packettype," +
            "number," +
            "name," +
            "synmode," +
            "status," +
            "subdatapacket.subpackettype, " +
            "subdatapacket.bizobject," +
            "subdatapacket.relylevel," +
            "subdatapacket.filename," +
            "subdatapacket.subdatapacketfile," +
            "subdatapacket.entrysyncstate," +
            "subdatapacket.entryupdatetime," +
            "subdatapacket.seq," +
            "subdatapacket.entrystatus," +
            "subdatapacket.packetnum," +
            "subdatapacket.custparam," +
            "subdatapacket.custparam_tag," +
            "createtime," +
            "lockedstatus";
    /**
     * Sub-packet reference field whose number selects the guide record and whose primary key
     * drives dependency ordering.
     */
    private static final String BIZOBJECT = "bizobject";
    /**
     * Guide numbers whose logged success or failure count is taken from the row's packetnum
     * instead of the counts returned by the import plugin.
     */
    private static final List<String> SPECIAL_ENTITY = Arrays.asList(
            "bal_balanceupdaterule",
            "ai_vchtemplate_configs",
            "botp_writebackrule",
            "botp_crlist"
    );

    /**
     * 同步进度条
     */
    private TransferPacketProgress syncProgress;

    /**
     * Shared log builder. Per packet, preWriteLog opens a record, the validators and
     * processSubPacket add entry lines, and afterWriteLog or afterWriteEntryLog closes it. That
     * call order must be kept for every packet.
     */
    private final ConfigLogImpl configLog = new ConfigLogImpl();

    /**
     * 子传输包总数
     */
    private int subTotal = 0;

    /**
     * 勾选的总传输包数
     */
    private int selectedPacket = 0;

    /**
     * 成功的传输包总数
     */
    private int totalSuccessCount = 0;

    /**
     * 成功的子传输包总数
     */
    private int totalSubSuccessCount = 0;

    /**
     * Runs one synchronization over the selected packets: validate the selection, load packets and
     * guides, process each packet, then persist all packet states in one save.
     */
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> map) {
        // genTaskId must come before the first getSyncProgress call, because the progress object
        // is built once with whatever taskId holds at that moment.
        genTaskId();
        map.put("taskId",taskId);
        // 传输包选中行
        String selectRowsStr = (String) map.get(CUSTPARAM_SELECTROWS);
        // A missing or empty selection ends the run with a failed progress and no database access.
        if (StringUtils.isEmpty(selectRowsStr)) {
            getSyncProgress().fail(ResManager.loadKDString("请选择需要同步传输包。", "SyncDataPacketTask_0", "sys-ricc-platform", new Object[0]));
            return;
        }
        ListSelectedRowCollection listSelectedRows = ListSelectedRowCollection.deSerialize(selectRowsStr);

        // 勾选数据
        DynamicObject[] selectDataPacket = querySyncData(listSelectedRows.getPrimaryKeyValues());
        // The query can return no packets for a non-empty selection, because its filter also tests
        // the sub-packet entry status.
        if (selectDataPacket == null || selectDataPacket.length == 0) {
            getSyncProgress().fail(ResManager.loadKDString("勾选数据不存在，请确认。", "SyncDataPacketTask_1", "sys-ricc-platform", new Object[0]));
            return;
        }

        // Both totals are fixed before any packet runs and are the denominators in every
        // feedbackProgress call.
        subTotal = getTotalSubPacket(selectDataPacket);
        selectedPacket = selectDataPacket.length;
        // getGuides throws RiccBizException for any row without a business object, which ends the
        // run before any packet is imported.
        LinkedHashMap<String, DynamicObject> guideMap = getGuides(selectDataPacket);
        getSyncProgress().feedbackTitle(String.format(ResManager.loadKDString("共勾选 %1$s 个传输包，包含 %2$s 个子传输包。%n", "SyncDataPacketTask_2", "sys-ricc-platform", new Object[0]), this.selectedPacket, this.subTotal));
        // These counters are instance fields incremented by processPacket and processSubPacket, so
        // they are reset before the loop.
        totalSuccessCount = 0;
        totalSubSuccessCount = 0;
        // Packets run one after another in query order (packet type descending, then number), with
        // progress reported before and after each.
        for (DynamicObject packet : selectDataPacket) {
            getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
            // String.valueOf turns a missing pageId into the text "null" rather than a null
            // reference.
            this.processPacket(packet, guideMap, String.valueOf(map.get("pageId")));
            getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
        }

        // syncstate and lockedstatus set by processPacket reach the database only through this
        // single save after the loop. The option carries sync=true into the save operation.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("sync", Boolean.TRUE.toString());
        OperationResult operationResult = SaveServiceHelper.saveOperate("ricc_datapacket", selectDataPacket, operateOption);
        // A failed save does not undo imports already done. The message joins the operation
        // message with every error or validation info, then is logged and reported; complete is
        // still called afterwards.
        if (!operationResult.isSuccess()) {
            StringBuilder saveMsg = new StringBuilder(ResManager.loadKDString("勾选的传输包保存失败，数据可能已经同步成功，但是传输包状态修改失败，具体原因如下。", "SyncDataPacketTask_3", "sys-ricc-platform", new Object[0]));
            saveMsg.append(operationResult.getMessage());
            operationResult.getAllErrorOrValidateInfo().forEach(x -> saveMsg.append(x.getMessage()));
            logger.info(saveMsg.toString());
            getSyncProgress().fail(saveMsg.toString());
        }
        getSyncProgress().complete();
    }

    /**
     * Keeps an id already set on the task and generates a global long id only when none exists, so
     * repeated calls reuse one id.
     */
    private void genTaskId(){
        if(taskId == null){
            setTaskId(String.valueOf(DB.genGlobalLongId()));
        }
    }

    /**
     * 处理分录, 子传输包.
     *
     * @param packet   传输包
     */
    public void processPacket(DynamicObject packet, Map<String, DynamicObject> guideMap, String pageId) {
        // This recorder gets text from this method only on the two early returns. Any content it
        // holds at the end is prefixed with a title and passed to afterWriteEntryLog.
        LogRecorder errorMsg = new LogRecorder();
        String packetName = packet.getString("name");
        String packetNumber = packet.getString("number");

        // 预写入日志记录
        configLog.preWriteLog("0", taskId, (Long) packet.getPkValue(), 0L, "", null);

        // 同步方式
        String syncMod = packet.getString("synmode");
        // 子传输包
        DynamicObjectCollection subDataPackets = packet.getDynamicObjectCollection("subdatapacket");
        // A packet with no sub-packet rows is logged with zero totals, and its syncstate and lock
        // are left as loaded.
        if (subDataPackets.isEmpty()) {
            errorMsg.append(String.format(ResManager.loadKDString("传输包（编码：%1$s；名称：%2$s）导入失败，原因如下：%n 不存在子传输包。", "SyncDataPacketTask_4", "sys-ricc-platform", new Object[0]), packetNumber, packetName));
            configLog.afterWriteLog(0, 0, errorMsg);
            return;
        }
        int subDataPacketSize = subDataPackets.size();

        // 校验当前环境是否允许同步该状态的传输包
        String status = packet.getString("status");
        // A status rejected by SysParaUtil is logged with the full sub-packet count and zero
        // successes, and the packet keeps its loaded syncstate.
        if (!SysParaUtil.isAllowUploadWithPacketStatus(status)) {
            errorMsg.append(String.format(ResManager.loadKDString("%1$s（编码 ：%2$s）导入失败，原因如下：%n 当前环境不允许同步非审核状态传输包。", "SyncDataPacketTask_5", "sys-ricc-platform", new Object[0]), packetName, packetNumber));
            configLog.afterWriteLog(subDataPacketSize, 0, errorMsg);
            return;
        }

        // 子传输包执行
        Map<String, Object> packetInfo = new HashMap<>(4);
        // These three keys are merged into every sub-packet's import parameters by
        // processSubPacket.
        packetInfo.put("packetId", packet.getPkValue());
        packetInfo.put("packetNumber", packet.get("number"));
        packetInfo.put("packetName", packet.get("name"));

        // The returned count includes rows that were skipped as discarded or already synced, not
        // only rows imported now.
        int successCount = this.processSubPacket(subDataPackets, syncMod, guideMap, pageId, packetInfo);
        errorMsg.setEndTime(System.currentTimeMillis());

        // 传输包内容同步状态
        if (successCount == subDataPacketSize) {
            totalSuccessCount++;
            packet.set("syncstate", "1");
        }
        if (successCount > 0 && successCount < subDataPacketSize) {
            packet.set("syncstate", "3");
        }
        if (successCount == 0) {
            packet.set("syncstate", "2");
        }

        // 传输包锁定状态
        if (StringUtils.equals(status, "C")) {
            packet.set("lockedstatus", PacketLockEnum.IS_LOCKED.getVal());
        }

        // 记录错误日志
        if (errorMsg.length() > 0) {
            // The title picks the "all" wording when nothing succeeded and the "partial" wording
            // otherwise.
            String title = String.format(ResManager.loadKDString("传输包（编码：%1$s ；名称：%2$s）导入%3$s失败，原因如下：%n", "SyncDataPacketTask_6", "sys-ricc-platform", new Object[0]), packetNumber, packetName, successCount == 0 ? ResManager.loadKDString("全部","SyncDataPacketTask_7","sys-ricc-platform",new Object[0]):ResManager.loadKDString("部分","SyncDataPacketTask_15","sys-ricc-platform",new Object[0]));
            errorMsg.insert(0,title);
        }
        getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);

        // 写入日志记录
        configLog.afterWriteEntryLog(subDataPacketSize, successCount, errorMsg);
    }

    /**
     * 子包执行.
     *
     * @param subDataPackets 子传输包
     * @param guideMap       导入数据表
     * @param pageId         当前页面id
     * @param packetInfo     传输包id、编码、名称
     * @return 同步成功数量.
     */
    public int processSubPacket(DynamicObjectCollection subDataPackets,
                                String syncMod,
                                Map<String, DynamicObject> guideMap,
                                String pageId,
                                Map<String, Object> packetInfo) {
        int successCount = 0;

        // Rows are imported in dependency order, so an item whose dependency is also in this
        // packet comes after that dependency.
        DynamicObjectCollection newSubDataPackets = sortSubDataPacketForRely(subDataPackets, guideMap);

        // 子传输包id列表
        List<Object> entryIdList = (List<Object>) newSubDataPackets.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());

        // Each row ends in one of four ways: skipped and counted, skipped and not counted, failed
        // and logged, or succeeded and counted.
        for (DynamicObject row : newSubDataPackets) {
            // 同步之前验证子包状态
            int seq = row.getInt("seq");
            // The business object's number selects the guide and the SPECIAL_ENTITY handling
            // below.
            DynamicObject type = (DynamicObject) row.get(BIZOBJECT);

            // 校验同步之前子包的状态
            String fileName = row.getString("filename");
            String fileUrl = DataPacketHelper.getFileUrl(row);
            String subEntryStatus = (String) row.get("entrystatus");
            String subEntrySynStatus = row.getString("entrysyncstate");
            // A false result means skip. Discarded rows and rows already synced count as
            // successes, for this packet and for the run total, without being imported again.
            boolean validateStatus = this.validateSubPacketStatusBeforeSync(subEntryStatus, subEntrySynStatus, seq);
            if (!validateStatus) {
                this.totalSubSuccessCount++;
                successCount++;
                continue;
            }

            // 校验文件名和文件内容
            boolean validateFile = this.validateSubPacketFileBeforeSync(fileName, fileUrl, seq);
            // A row with a blank file name or no URL is skipped uncounted and keeps its previous
            // entrysyncstate, so its packet cannot reach the all-succeeded state.
            if (!validateFile) {
                continue;
            }
            String msg = null;

            // 同步子传输包状态
            row.set("entrysyncstate", "2");
            // The row is marked 2 with a fresh update time before import, so it stays that way if
            // the import throws or reports failure. Only success changes it to 1.
            row.set("entryupdatetime", System.currentTimeMillis());

            // 子包信息
            String guideNumber = type.getString("number");
            // Rows of type ricc_configitems dispatch as CONFIG packets; every other sub-packet
            // type dispatches as BASEDATA.
            String packetType = "ricc_configitems".equals(row.getString("subpackettype"))
                    ? DataPacketTypeEnum.CONFIG.getVal()
                    : DataPacketTypeEnum.BASEDATA.getVal();

            Map<String, Object> param = new HashMap<>(8);
            param.put("fileUrl", fileUrl);              // 文件路径
            param.put("fileName", fileName);            // 文件名称
            param.put("guideInfo", guideMap.get(guideNumber));
            param.put("synmode", syncMod);              // 数据同步方式
            param.put("pageId", pageId);                // 当前页面id
            param.put("curEntryId", row.getPkValue());  // 当前子包id
            // The importer receives the ids of all rows in sorted order together with the id of
            // the current one.
            param.put("entryIdList", entryIdList);      // 子包id
            // Both counts stay zero unless the plugin returns successCount and failedCount
            // together.
            int entrySuccessCount = 0;
            int entryFailedCount = 0;
            SdpOutputParams sdpOutputParams = null;
            try {
                // custparam_tag holds JSON that fastjson parses into the configuration snapshot
                // map. A parse error is caught below like any other import failure.
                String custparamStr = row.getString("custparam_tag");
                Map<String, Object> custParam = (Map<String, Object>) JSON.parse(custparamStr);
                param.put("custparam", custParam);      // 本次传输包配置项快照
                param.putAll(packetInfo);               // 传输包编码 名称
                // sdpOutputParams将插件的返回全部提取
                sdpOutputParams = SubDataPacketDispatch.importPacket(packetType, param);
                Map<String, Object> returnData = (Map<String, Object>) sdpOutputParams.getParam();
                Object successObj = returnData.get("successCount");
                Object failedObj = returnData.get("failedCount");
                if (!Objects.isNull(successObj) && !Objects.isNull(failedObj)) {
                    // These casts need Integer values. Any other type throws inside the try and is
                    // handled as a failed import.
                    entrySuccessCount = (int) successObj;
                    entryFailedCount = (int) failedObj;
                }
            } catch (Exception e) {
                // 同步状态：失败
                logger.error("同步失败: ", e);
                String msgTpl = ResManager.loadKDString("同步失败:%s", "SyncDataPacketTask_9", "sys-ricc-platform", new Object[0]);

                msg = String.format(msgTpl, e.getMessage());
                // 写入失败日志
                this.configLog.buildEntrySyncLogWithException("2", msg, e, seq, entrySuccessCount, entryFailedCount);
                // continue skips the result handling below, so a row whose import threw is neither
                // counted nor marked 1.
                continue;
            }

            // A failure reported by the plugin is logged with its user message and developer stack
            // text.
            if (!sdpOutputParams.isSuccess()) {
                String errorMsg = sdpOutputParams.getErrorStr();
                String stackTrace = sdpOutputParams.getDevErrorStr();
                // 特殊实体
                if (SPECIAL_ENTITY.contains(guideNumber)) {
                    // For SPECIAL_ENTITY guides, the failed count logged is the row's packetnum
                    // regardless of what the plugin returned.
                    entryFailedCount = row.getInt("packetnum");
                }
                // 写入失败日志
                this.configLog.buildEntrySyncLogWithException("2", errorMsg, stackTrace, seq, entrySuccessCount, entryFailedCount);
            } else {
                // 同步状态：成功
                row.set("entrysyncstate", "1");
                this.totalSubSuccessCount++;
                getSyncProgress().feedbackProgress(subTotal, selectedPacket, totalSubSuccessCount, totalSuccessCount);
                successCount++;

                // 特殊实体
                if (SPECIAL_ENTITY.contains(guideNumber)) {
                    entrySuccessCount = row.getInt("packetnum");
                }
                // On success, the plugin's error string is still recorded as the entry message.
                this.configLog.buildEntrySyncLogWithMsg("1", sdpOutputParams.getErrorStr(), seq, entrySuccessCount, entryFailedCount);
            }

        }

        return successCount;
    }

    /**
     * 根据子传输包对应的数据的依赖关系排序子传输包数据
     *
     * @param subDataPackets 子传输包
     * @param guideMap       引导数据
     * @return 排序后的子包
     */
    private DynamicObjectCollection sortSubDataPacketForRely(DynamicObjectCollection subDataPackets, Map<String, DynamicObject> guideMap) {
        // First pass: collect the primary keys of preset base data guides. Their dependencies come
        // from the config item that shares the same key.
        List<Object> baseDataIds = new ArrayList<>(10);
        for (DynamicObject subDataPacketRow : subDataPackets) {
            String subPacketType = subDataPacketRow.getString("subpackettype");
            DynamicObject bizObject = subDataPacketRow.getDynamicObject("bizobject");
            DynamicObject baseData = guideMap.get(bizObject.getString("number"));
            if (StringUtils.equals("ricc_basedata_item", subPacketType)) {
                boolean isPreset = baseData.getBoolean("ispreset");
                if (isPreset) {
                    Object baseDataId = baseData.getPkValue();
                    baseDataIds.add(baseDataId);
                }
            }
        }

        // 加载预设基础资料数据
        Map<Object, DynamicObject> configDataMap = new HashMap<>(16);
        // The preset ids are loaded as ricc_configitems records, so configDataMap matches a base
        // data row to the config item with its primary key.
        if (!baseDataIds.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("ricc_configitems");
            DynamicObject[] loadConfigData = BusinessDataServiceHelper.load(baseDataIds.toArray(), type);
            for (DynamicObject configItem : loadConfigData) {
                configDataMap.put(configItem.getPkValue(), configItem);
            }
        }

        // 依赖图
        Map<Object, List<Object>> sortMap = new LinkedHashMap<>(16);
        // 新的子包
        DynamicObjectCollection newSubDataPacket = new DynamicObjectCollection();
        // Second pass. Config rows put their guide's dependencies into the graph, and base data
        // rows with a matching config item do the same. Any other row goes straight into the
        // result, ahead of all graph-ordered rows and in its original order.
        for (DynamicObject subDataPacketRow : subDataPackets) {
            String subPacketType = subDataPacketRow.getString("subpackettype");
            DynamicObject bizObject = subDataPacketRow.getDynamicObject("bizobject");
            String number = bizObject.getString("number");
            DynamicObject configItem = guideMap.get(number);
            // 生成依赖图
            if (StringUtils.equals("ricc_configitems", subPacketType)) {
                // Keys and dependency values in the graph are guide primary keys, which equal the
                // rows' business object keys.
                List<Object> nodes = this.getRelyList(configItem);
                sortMap.put(configItem.getPkValue(), nodes);
            } else {
                Object baseDataId = configItem.getPkValue();
                DynamicObject baseDataShiftItem = configDataMap.get(baseDataId);
                if (baseDataShiftItem == null) {
                    newSubDataPacket.add(subDataPacketRow);
                    continue;
                }
                List<Object> nodes = getRelyList(baseDataShiftItem);
                sortMap.put(configItem.getPkValue(), nodes);
            }
        }
        // 排好序的依赖对象
        List<Object> sortList = sortDependencies(sortMap);
        // Rows are appended by walking the sorted keys and matching each against every row's
        // business object key. Keys that are only dependencies, with no row here, add nothing.
        // Example: sorted keys [B, A] with rows for A then B yields B's row, then A's row.
        for (Object itemPk : sortList) {
            subDataPackets.forEach(row -> {
                        DynamicObject bizObject1 = row.getDynamicObject("bizobject");
                        Object rowItemPk = bizObject1.getPkValue();
                        if (ObjectUtils.nullSafeEquals(itemPk, rowItemPk)) {
                            newSubDataPacket.add(row);
                        }
                    }
            );
        }
        return newSubDataPacket;
    }

    /**
     * 返回依赖图中的数据
     *
     * @param dependencies 依赖关系图
     * @return key 的排序结果
     */
    public List<Object> sortDependencies(Map<Object, List<Object>> dependencies) {
        // Depth-first post-order over the map in key order, adding each key after the items it
        // relies on. Example: {A:[B], B:[], C:[A]} visits A, then B, and gives [B, A, C].
        List<Object> result = new ArrayList<>(10);
        Set<Object> visited = new HashSet<>(16);

        for (Object key : dependencies.keySet()) {
            if (!visited.contains(key)) {
                loopSort(key, dependencies, result, visited);
            }
        }

        return result;
    }

    /**
     * 递归处理依赖项
     *
     * @param node         依赖图的key
     * @param dependencies 依赖关系
     * @param result       存放结果
     * @param visited      已经访问的
     */
    private void loopSort(Object node, Map<Object, List<Object>> dependencies, List<Object> result, Set<Object> visited) {
        // Marking before recursing stops cycles. A:[B], B:[A] gives [B, A] with no error, since a
        // visited node is never entered again.
        visited.add(node);

        // 获得当前key的依赖项
        List<Object> relyItems = dependencies.get(node);

        // 如果依赖项存在，遍历依赖项并处理它们
        if (relyItems != null) {
            // A dependency that is not a key in the map still recurses once, finds no entry, and
            // is added to the result.
            for (Object dependency : relyItems) {
                if (!visited.contains(dependency)) {
                    // 深度优先递归处理依赖项
                    loopSort(dependency, dependencies, result, visited);
                }
            }
        }
        // 将当前节点添加到结果中
        result.add(node);
    }

    /**
     * 获取指定对象的依赖项列表。
     *
     * @param bizObject 表示业务对象的 DynamicObject 实例
     * @return 依赖项的主键值列表
     */
    private List<Object> getRelyList(DynamicObject bizObject) {
        // For config guides, relyitementry comes from the field list in getGuides. For preset base
        // data, it comes from the full ricc_configitems load.
        DynamicObjectCollection relyItemEntry = bizObject.getDynamicObjectCollection("relyitementry");
        List<Object> nodes = new ArrayList<>(10);
        for (DynamicObject itemRelyRow : relyItemEntry) {
            // Dependency entries with no item are skipped. The list holds keys, not numbers.
            DynamicObject relyItem = itemRelyRow.getDynamicObject("relyitem");
            if (relyItem == null) {
                continue;
            }
            nodes.add(relyItem.getPkValue());
        }
        return nodes;
    }

    /**
     * Created lazily on first use and cached, so it is bound to the taskId present at that first
     * call.
     */
    public TransferPacketProgress getSyncProgress() {
        if (this.syncProgress == null) {
            syncProgress = new TransferPacketProgress(taskId, CommonConstant.getMsgTransferPacketName());
        }
        return syncProgress;
    }

    /**
     * Loads the selected packets with the fields in SELECT_FILEDS, ordered by packet type
     * descending and then number, to fix processing order.
     */
    private DynamicObject[] querySyncData(Object[] selectPackets) {
        QFilter qFilter = new QFilter("id", "in", selectPackets)
                .and(new QFilter("subdatapacket.entrystatus", "=", PacketEntryStatusEnum.NORMAL.getVal()));
        return BusinessDataServiceHelper.load("ricc_datapacket",
                SELECT_FILEDS,
                qFilter.toArray(), "packettype desc,number asc");
    }

    // 获得所有子包的个数
    public int getTotalSubPacket(DynamicObject[] selectDataPacket) {
        // Counts every loaded row, including rows later skipped as discarded, already synced or
        // missing a file.
        int total = 0;
        for (DynamicObject dynamicObject : selectDataPacket) {
            DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
            total += dCollection.size();
        }
        return total;
    }

    /**
     * Builds the number-to-guide map used for parameters and dependency lookup. Ids are
     * deduplicated per type, so a guide shared by many rows is loaded once.
     */
    private LinkedHashMap<String, DynamicObject> getGuides(DynamicObject[] packets) {
        Set<Object> bdItemIds = new HashSet<>();
        Set<Object> configIds = new HashSet<>();
        for (DynamicObject packet : packets) {
            String packetNumber = packet.getString("number");
            DynamicObjectCollection packetEntryRows = packet.getDynamicObjectCollection("subdatapacket");
            for (DynamicObject row : packetEntryRows) {
                String subPacketType = row.getString("subpackettype");
                DynamicObject bizObject = row.getDynamicObject(BIZOBJECT);
                // One row without a business object aborts the whole run, because this runs before
                // any packet is processed.
                if (Objects.isNull(bizObject)) {
                    throw new RiccBizException(String.format(ResManager.loadKDString("传输包%s分录存在脏数据，无法识别子包类型，请检查。", "SyncDataPacketTask_10", "sys-ricc-platform", new Object[0]), packetNumber));
                }
                Object bizObjectId = bizObject.getPkValue();
                // Sub-packet types other than these two get no guide entry.
                if ("ricc_basedata_item".equals(subPacketType)) {
                    bdItemIds.add(bizObjectId);
                } else if ("ricc_configitems".equals(subPacketType)) {
                    configIds.add(bizObjectId);
                }
            }
        }

        // Config items are put after base data items, so a config item with the same number
        // replaces the base data guide.
        LinkedHashMap<String, DynamicObject> guides = new LinkedHashMap<>();
        if (!bdItemIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", bdItemIds);
            DynamicObject[] bdItems = BusinessDataServiceHelper.load("ricc_basedata_item", "id,number,name,page.number,page.modeltype,pagetype, custompage, page.bizappid.number , canexcel,importtemplateid,pageenterparam,ispreset",
                    qFilter.toArray(), null);
            for (DynamicObject bdItem : bdItems) {
                guides.put(bdItem.getString("number"), bdItem);
            }
        }

        if (!configIds.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", configIds);
            DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_configitems", "id,number,name,page.number,page.modeltype modeltype,pagetype, custompage, page.bizappid, page.basedatafield.number, supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,relyitementry.relyitem,conditionmustfield, coverinfo, istransferattach, attachmentfield",
                    qFilter.toArray(), null);
            for (DynamicObject config : configs) {
                guides.put(config.getString("number"), config);
            }
        }
        return guides;
    }

    /**
     * 同步前校验当前子传输包状态
     *
     * @param subEntryStatus  子包状态
     * @param subSynstatus    子包同步状态 1-同步成功
     * @param seq             子包序号
     * @return 是否需要执行同步
     */
    private boolean validateSubPacketStatusBeforeSync(String subEntryStatus, String subSynstatus, int seq) {
        // Returns false when the row must not be imported. The discarded check comes first, so a
        // row that is discarded and already synced is logged as discarded.
        String msg = null;
        // 子传输包处于废弃状态，跳过
        if (StringUtils.equals(PacketEntryStatusEnum.INVALID.getVal(), subEntryStatus)) {
            msg = ResManager.loadKDString("子传输包已废弃，视为同步完成，跳过执行。", "SyncDataPacketTask_11", "sys-ricc-platform", new Object[0]);
            // The discarded case is logged with a blank state and zero counts.
            this.configLog.buildEntrySyncLogWithMsg(" ", msg, seq, 0, 0);
            return false;
        }
        // 子包已经同步成功过，跳过
        if (StringUtils.equals("1", subSynstatus)) {
            msg = ResManager.loadKDString("子传输包已经同步成功过，跳过执行。", "SyncDataPacketTask_12", "sys-ricc-platform", new Object[0]);
            this.configLog.buildEntrySyncLogWithMsg("1", msg, seq, 0, 0);
            return false;
        }
        return true;
    }

    /**
     * 同步前校验当前子传输包文件
     *
     * @param fileName 子传输包文件名称
     * @param fileUrl 子传输包文件访问路径
     * @param seq 子传输包序号
     * @return 文件是否正确
     */
    private boolean validateSubPacketFileBeforeSync(String fileName,String fileUrl, int seq) {
        // isBlank also rejects whitespace-only names. Both failures log state 2 with zero counts.
        if (StringUtils.isBlank(fileName)) {
            String msg = ResManager.loadKDString("无法获取子传输包文件名。", "SyncDataPacketTask_13", "sys-ricc-platform", new Object[0]);
            this.configLog.buildEntrySyncLogWithMsg("2", msg, seq, 0, 0);
            return false;
        }
        // Only null is rejected here, so an empty URL passes this check.
        if (fileUrl == null) {
            String msg = ResManager.loadKDString("找不到子传输包文件。", "SyncDataPacketTask_14", "sys-ricc-platform", new Object[0]);
            this.configLog.buildEntrySyncLogWithMsg("2", msg, seq, 0, 0);
            return false;
        }
        return true;
    }
}
