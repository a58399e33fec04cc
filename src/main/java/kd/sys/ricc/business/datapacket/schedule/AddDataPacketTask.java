/*
 * Adds the chosen records to a target transfer packet as a scheduled task, reporting progress and
 * log results. realExecute reads the task parameters and resolves the target packet. It then takes
 * one of three paths: a cloud metadata export for the metadata export form, one export per
 * creating org for voucher templates, or a single dispatch export for any other form. All paths
 * report through one lazily created AddPacketProgress, which must exist before realExecute reads
 * its field for the log totals. In direct-add mode a log record is opened before exporting and
 * closed by addLog afterwards with total and success counts.
 */
package kd.sys.ricc.business.datapacket.schedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.log.AbstractLogRecord;
import kd.sys.ricc.business.log.ConfigLog;
import kd.sys.ricc.business.log.LogRecorder;
import kd.sys.ricc.business.log.impl.ConfigLogImpl;
import kd.sys.ricc.business.metadata.MetaDataExportHandler;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.PackMode;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

public class AddDataPacketTask extends AbstractSerailTask {
    private final static Log logger = LogFactory.getLog(AddDataPacketTask.class);

    /**
     * Form id that sends realExecute to the cloud metadata export path instead of the record
     * export path.
     */
    private final static String RICC_METADATA_EXPORT = "ricc_metadata_export";

    /**
     * Created on first use by getAddPacketProgress; realExecute reads the field directly only
     * after that getter has already run.
     */
    private AddPacketProgress addPacketProgress;

    /**
     * preWriteLog opens the record in direct-add mode, and addLog later closes it through
     * afterWriteLog.
     */
    private final ConfigLog configLog = new ConfigLogImpl();

    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> params) {
        // When the caller passed custParam, this is that same map, so the filters entry and the
        // later org entries are also written into the task parameters.
        Map<String, Object> custParam = getCustParam(params);
        String filterStr = (String) params.get("filters");
        custParam.put("filters", filterStr);
        String formId = (String) params.get("formId");
        Object selectGuideId = params.get("guideId");
        String pageId = (String) params.get("parentPageId");
        String packMode = (String) params.get("packmode");
        String packetType = (String) params.get("packettype");
        //导出的目标传输包数据
        ListSelectedRow selectedPacket = getSelectedPacket(params);
        // Without a target packet nothing can be exported, so progress is marked failed and the
        // task ends before any log record is opened.
        if (selectedPacket == null) {
            String msg = ResManager.loadKDString("添加到传输包失败, 请先创建或选择传输包再执行任务。",
                    "AddDataPacketTask_0", "sys-ricc-platform", new Object[0]);
            logger.error("AddDataPacketTask.getSelectedPacket.error:配置项id:" + selectGuideId + msg);
            getAddPacketProgress().fail(msg);
            return;
        }
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            //先插入数据，更新日志
            configLog.preWriteLog("3", taskId, (Long) selectedPacket.getPrimaryKeyValue(), 0L, "", null);
        }
        // The metadata path does its own logging and completion, which is why the method returns
        // right after it.
        if (RICC_METADATA_EXPORT.equals(formId)) {
            //云端的传输包
            metadataPacket(pageId, selectedPacket);
            return;
        }
        ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
        String selectedDataStr = (String) params.get("selectedData");
        // With no selected data the collection stays empty, so the progress total starts at 0.
        if (!StringUtils.isEmpty(selectedDataStr)) {
            //反序列化选中数据
            listSelectedRows = ListSelectedRowCollection.deSerialize((String) params.get("selectedData"));
        }
        //总数先赋值，后面计数完毕后进行更新
        getAddPacketProgress().feedbackProgress(listSelectedRows.size(), 0);
        //组装sdp输出参数
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // Starts unsuccessful so that, if the export throws, the object passed down still reports
        // failure and collects the error.
        sdpOutputParams.setSuccess(false);
        // Prefix that handleFailure inserts ahead of the export error text.
        StringBuilder errMessage = new StringBuilder();
        // Voucher templates are exported per creating org: the records matching the serialized
        // filter are queried, and each distinct createorg becomes one export.
        if (StringUtils.equals("ai_vchtemplate", formId)) {
            // A blank filter string means no filter, so every template is queried.
            QFilter[] filter = StringUtils.isBlank(filterStr) ? new QFilter[0] : new QFilter[]{QFilter.fromSerializedString(filterStr)};
            DynamicObjectCollection queryData = QueryServiceHelper.query(formId, "id,number,name,createorg,createorg.number", filter);
            // When nothing matches, the normal export of the selected rows is used instead.
            if (queryData.isEmpty()) {
                sdpOutputParams = getSubDataPacks(custParam, selectGuideId, pageId, packetType, selectedPacket, listSelectedRows, sdpOutputParams, errMessage);
            } else {
                List<DynamicObject> subDataPackets = new ArrayList<>(10);
                sdpOutputParams = processGroupedData(custParam, selectGuideId, pageId, packetType, selectedPacket, queryData, subDataPackets);
                sdpOutputParams.setEndTime();
                // Each successful org adds exactly one packet, so the packets are saved only when
                // their count equals the distinct org count. For example, 3 orgs with 2 packets
                // means one org failed or threw, and nothing is saved.
                long createOrgCount = queryData.stream()
                        .map(l -> l.getLong("createorg"))
                        .distinct()
                        .count();
                if (createOrgCount == subDataPackets.size()) {
                    // The list holds at least one packet here, so the batch save is taken and the
                    // null main packet is not used.
                    saveSubDataPackets(selectedPacket, sdpOutputParams, null, subDataPackets);
                }
            }
        } else {
            sdpOutputParams = getSubDataPacks(custParam, selectGuideId, pageId, packetType, selectedPacket, listSelectedRows, sdpOutputParams, errMessage);
        }
        if (PackMode.ADD_DIRECTLY.getValue().equals(packMode)) {
            int total = addPacketProgress.getProgressTotalCount();
            int selectRows = listSelectedRows.size();
            // The logged total is the larger of the progress total and the selected row count. For
            // example, a progress total of 4 with 6 selected rows logs 6.
            total = total > selectRows ? total : selectRows;
            addLog(total, sdpOutputParams.getLogRecordBuilder());
        }

        getAddPacketProgress().complete();
    }


    /**
     * Runs one dispatch export and, on success, saves the produced packets under the target
     * packet. If the export throws, the passed-in unsuccessful params hold the error and are
     * returned.
     */
    private SdpOutputParams getSubDataPacks(Map<String, Object> custParam, Object selectGuideId, String pageId, String packetType,
                                            ListSelectedRow selectedPacket, ListSelectedRowCollection listSelectedRows, SdpOutputParams sdpOutputParams,
                                            StringBuilder errMessage) {
        try {
            sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket, listSelectedRows, pageId, custParam, getAddPacketProgress());
        } catch (Exception e) {
            handleException(e, sdpOutputParams);
        }
        sdpOutputParams.setEndTime();
        // On failure the prefix is inserted, the developer error is logged, and progress fails
        // with the serialized log record.
        if (!sdpOutputParams.isSuccess()) {
            handleFailure(sdpOutputParams, errMessage);
        } else {
            //承接基础资料里面的noDataExport，无需保存
            boolean noDataExport = (Boolean) sdpOutputParams.getParam().getOrDefault("noDataExport", false);
            // A noDataExport flag in the result means there is nothing to save, so the result is
            // returned as is.
            if (noDataExport) {
                return sdpOutputParams;
            }
            //主数据
            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            //子数据
            @SuppressWarnings("unchecked")
            List<DynamicObject> relyPacketList = (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("relyBdPacketList", Collections.emptyList());
            //多关联
            @SuppressWarnings("unchecked")
            List<DynamicObject> multiPacketList = (List<DynamicObject>) sdpOutputParams.getParam().getOrDefault("multiDataPacketList", Collections.emptyList());
            //同步保存传输包和转换包数据
            if (relyPacketList.isEmpty() && multiPacketList.isEmpty()) {
                // When there are no related packets, the save gets a one-element list that holds
                // only the main packet.
                relyPacketList = new ArrayList<>(Collections.singletonList(subDataPacket));
            } else {
                logger.info("配置项 {} 存在需要打包的依赖数据，选择的数据是 {}", selectGuideId, listSelectedRows.getPrimaryKeyValues());
                // Order is the dependency packets, then the multi-relation packets, then the main
                // packet last. The rely list taken from the result map is extended in place.
                relyPacketList.addAll(multiPacketList);
                relyPacketList.add(subDataPacket);
            }
            // The list is never empty here, so this always goes through the batch save.
            saveSubDataPackets(selectedPacket, sdpOutputParams, subDataPacket, relyPacketList);
        }
        return sdpOutputParams;
    }

    /**
     * Uses a single save of the main packet when the list is empty, and otherwise one batch save
     * under the target packet's key. Only RiccBizException is caught and turned into a failure on
     * the params and progress; other exceptions reach the caller.
     */
    private void saveSubDataPackets(ListSelectedRow selectedPacket, SdpOutputParams sdpOutputParams, DynamicObject subDataPacket, List<DynamicObject> relyPacketList) {
        try {
            if (relyPacketList.isEmpty()) {
                SubDataPacketDispatch.saveSubDataPacket(selectedPacket.getPrimaryKeyValue(), subDataPacket);
            } else {
                SubDataPacketDispatch.saveBatchSubDataPacket(selectedPacket.getPrimaryKeyValue(), relyPacketList);
            }
        } catch (RiccBizException e) {
            logger.error("添加到传输包后保存时失败", e);
            handleException(e, sdpOutputParams);
        }
    }

    private void handleFailure(SdpOutputParams sdpOutputParams, StringBuilder errMessage) {
        // insert at 0 puts the prefix ahead of any error text the export already recorded.
        sdpOutputParams.getError().insert(0, errMessage);
        logger.error(sdpOutputParams.getDevErrorStr());
        getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
    }

    /**
     * Logs the exception and appends a localized failure message carrying the exception's message
     * to the params. Progress then fails with that record serialized to JSON.
     */
    private void handleException(Exception e, SdpOutputParams sdpOutputParams) {
        logger.error(e);
        sdpOutputParams.append(String.format(ResManager.loadKDString("添加到传输包失败。原因：%s",
                "AddDataPacketTask_1", "sys-ricc-platform", new Object[0]), e.getMessage()), e);
        getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
    }

    /**
     * Runs one export per createorg. The org and org_number values are written into custParam,
     * which is the caller's map, so later calls see the last org. An exception stops the remaining
     * orgs. An unsuccessful org is skipped and the loop goes on. The result returned is from the
     * last unsuccessful org, or else from the last org processed.
     */
    private SdpOutputParams processGroupedData(Map<String, Object> custParam, Object selectGuideId, String pageId, String packetType,
                                               ListSelectedRow selectedPacket, DynamicObjectCollection queryData, List<DynamicObject> subDataPackets) {
        // Groups template rows by createorg id. groupingBy gives no guaranteed order, so orgs are
        // not processed in query order.
        Map<Long, List<DynamicObject>> groupedData = queryData.stream()
                .collect(Collectors.groupingBy(l -> l.getLong("createorg")));

        // When one org id appears on several rows, the merge function keeps the number from the
        // later row.
        Map<Long, String> orgIdToNumberMap = queryData.stream()
                .collect(Collectors.toMap(l -> l.getLong("createorg"), l -> l.getString("createorg.number"), (value1, value2) -> value2));
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        sdpOutputParams.setSuccess(false);
        SdpOutputParams failedParams = null;
        for (Map.Entry<Long, List<DynamicObject>> oneSubEntry : groupedData.entrySet()) {
            Long createOrg = oneSubEntry.getKey();
            custParam.put("org", createOrg);
            custParam.put("org_number", orgIdToNumberMap.get(createOrg));
            List<DynamicObject> value = oneSubEntry.getValue();
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();

            // Each template row becomes a selected row with its id, number and name, so each
            // export sees only that org's templates.
            for (DynamicObject oneData : value) {
                ListSelectedRow listSelectedRow = new ListSelectedRow();
                listSelectedRow.setPrimaryKeyValue(oneData.get("id"));
                listSelectedRow.setNumber(oneData.getString("number"));
                listSelectedRow.setName(oneData.getString("name"));
                listSelectedRows.add(listSelectedRow);
            }

            try {
                sdpOutputParams = SubDataPacketDispatch.exportPacket(packetType, selectGuideId, selectedPacket, listSelectedRows,
                        pageId, custParam, getAddPacketProgress());
            } catch (Exception e) {
                // The error goes onto the current params: the fresh object on the first org,
                // otherwise the previous org's result.
                handleException(e, sdpOutputParams);
                return sdpOutputParams;
            }

            if (!sdpOutputParams.isSuccess()) {
                logger.error(sdpOutputParams.getDevErrorStr());
                getAddPacketProgress().fail(SerializationUtils.toJsonString(sdpOutputParams.getLogRecordBuilder()));
                failedParams = sdpOutputParams;
                continue;
            }

            DynamicObject subDataPacket = (DynamicObject) sdpOutputParams.getParam().get("subDataPacket");
            // One packet per successful org; realExecute compares this count with the org count
            // before saving.
            subDataPackets.add(subDataPacket);
        }

        return failedParams != null ? failedParams : sdpOutputParams;
    }

    /**
     * Accepts the target packet either as a ListSelectedRow or as a JSONObject with keys na, pkv
     * and nu. Any other value or a missing entry yields null. In the JSON case a missing pkv
     * becomes 0, because getLongValue returns 0 for absent values.
     */
    private ListSelectedRow getSelectedPacket(Map<String, Object> map) {
        ListSelectedRow selectedPacket;
        Object packetObj = map.get("selectedPacket");
        if (packetObj instanceof ListSelectedRow) {
            selectedPacket = (ListSelectedRow) packetObj;
        } else if (packetObj instanceof JSONObject) {
            JSONObject obj = (JSONObject) packetObj;
            selectedPacket = new ListSelectedRow();
            selectedPacket.setName(obj.getString("na"));
            selectedPacket.setPrimaryKeyValue(obj.getLongValue("pkv"));
            selectedPacket.setNumber(obj.getString("nu"));
        } else {
            return null;
        }
        return selectedPacket;
    }

    /**
     * 获取自定义参数
     */
    private Map<String, Object> getCustParam(Map<String, Object> map) {
        // 自定义参数
        Object custParamObject = map.get("custParam");
        Map<String, Object> custParam;
        // A missing custParam gets a new empty map. Otherwise the passed map itself is used, not a
        // copy, so later puts are visible to the caller.
        if (custParamObject == null) {
            custParam = new HashMap<>(2);
        } else {
            custParam = (Map<String, Object>) custParamObject;
        }
        return custParam;
    }

    /**
     * 添加日志
     */
    private void addLog(int total, AbstractLogRecord sdpOutputParam) {
        int successCount = 0;
        // Success is all or nothing. With total 5, any recorded message logs 0 of 5, while an
        // empty or null message logs 5 of 5.
        if (sdpOutputParam.getMessageStr() == null || sdpOutputParam.getMessageStr().length() <= 0) {
            successCount = total;
        }
        configLog.afterWriteLog(total, successCount, sdpOutputParam);
    }

    public AddPacketProgress getAddPacketProgress() {
        // Creates the progress lazily and binds it to this task's taskId; later calls return the
        // same object, so every update shares one custData.
        if (this.addPacketProgress == null) {
            addPacketProgress = new AddPacketProgress(taskId);
        }
        return addPacketProgress;
    }

    private void metadataPacket(String pageId, ListSelectedRow selectedPacket) {
        // The app ids come from the selectappids entry in the page cache of the parent view that
        // pageId identifies in the current session.
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(pageId);
        String selectAppIds = parentView.getPageCache().get("selectappids");
        List<String> selectAppList = (List<String>) SerializationUtils.fromJsonString(selectAppIds, List.class);
        MetaDataExportHandler metaDataExportHandler = new MetaDataExportHandler(parentView, getAddPacketProgress());
        LogRecorder message = new LogRecorder();
        String result = "";
        try {
            result = metaDataExportHandler.exportMetadataByCloud(selectedPacket, selectAppList);
        } catch (Exception e) {
            String err = String.format(ResManager.loadKDString("导出应用出现错误，任务已失败，请关闭页面重试。失败原因：%s。",
                    "AddDataPacketTask_2", "sys-ricc-platform", new Object[0]), e.getMessage());
            message.append(err, e);
            getAddPacketProgress().fail(SerializationUtils.toJsonString(message));
        } finally {
            // When the result lacks "success", the target ricc_datapacket record is deleted. This
            // includes a thrown export, where result stays empty.
            if (!result.contains("success")) {
                QFilter filter = new QFilter("id", "=", selectedPacket.getPrimaryKeyValue());
                DeleteServiceHelper.delete("ricc_datapacket", filter.toArray());
            }
        }
        message.setEndTime(System.currentTimeMillis());
        // The log total is the number of selected apps, and the success count follows addLog's
        // all-or-nothing rule.
        addLog(selectAppList.size(), message);
        getAddPacketProgress().complete();
    }
}
