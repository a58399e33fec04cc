/*
 * Runs one data comparison plan as a serial background task: it loads the plan and its report
 * record, turns each plan entry row into a work item, and then compares each item's source data
 * with the target environment batch by batch. Source rows come either from the current database,
 * filtered per row when the compare type is "item", or from data packet files parsed by the item's
 * plugin. Target rows come from a remote target environment or from a local data service. Each
 * batch goes to the item's plugin for comparison, handleResult folds the results into a row model
 * that realExecute saves, and progress, status and errors are written straight to the report
 * table. Fields such as itemId, seq, keyFields and the two data counters carry per-row state
 * between methods, so the methods depend on the order in which realExecute calls them.
 */
package kd.sys.ricc.formplugin.batchdatacompare.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.FileInputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.ISubDataPacket;
import kd.sys.ricc.business.datapacket.core.SubDataPacketDispatch;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.common.enums.CompareDataResultEnum;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.ApiUtil;
import kd.sys.ricc.common.util.BatchSplitUtil;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.DynamicObjectUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.common.util.TimeCostUtil;
import kd.sys.ricc.common.util.TransferUtil;
import kd.sys.ricc.exception.RiccBizException;
import kd.sys.ricc.formplugin.batchdatacompare.model.CompareConfigRowModel;
import kd.sys.ricc.formplugin.batchdatacompare.model.CompareInfoRowModel;

/**
 * 数据对比任务
 *
 */
public class BatchDataCompareTask extends AbstractSerailTask {

    private static final Log logger = LogFactory.getLog(BatchDataCompareTask.class);

    /**
     * 当前配置项单据标识与单据实体名称
     */
    private Tuple<String, String> itemEntityInfo;
    /**
     * 当前配置项单据标识对应的单据实体元数据
     */
    private MainEntityType entityType;
    /**
     * 批次数据条数
     */
    private int batchCount;
    /**
     * 全量源数据条数
     */
    private int curDataCount = 0;
    /**
     * 全量目标数据条数
     */
    private int targetDataCount = 0;
    /**
     * 数据对比方式
     */
    private String compareType;
    /**
     * 登录参数
     */
    private Map<String, Object> loginParams;
    /**
     * 是否忽略创建人、创建时间、修改人、修改时间
     */
    private boolean isIgnoreCreateInfo;
    /**
     * 是否忽略所有key字段
     */
    private boolean isIgnoreKey;
    /**
     * 是否忽略所有基础资料主键内码
     */
    private boolean isIgnoreBdId;
    /**
     * 是否忽略多语言文本字段
     */
    private boolean isIgnoreMultilingual;
    /**
     * Primary key of the report record. Every SQL update and every saved row model targets this
     * id, so initTaskParam must set it before any progress is written.
     */
    private long dataCompareRptId;
    /**
     * Report record loaded once at start. It is only used in memory, to carry the dynamic-form
     * message from row to row.
     */
    private DynamicObject dataCompareRpt;
    /**
     * 数据包页面数据
     */
    private DynamicObject dataPacket;
    /**
     * 解析目标环境类型
     */
    private String tarCenterType;

    /**
     * 待执行计划
     */
    private List<Map<String, Object>> entryData = new ArrayList<>(10);
    /**
     * 参与执行计划配置项信息映射map
     */
    private Map<Long, DynamicObject> itemIpMapping;
    /**
     * 配置项分录key为配置项编码，value为单据标识与单据实体名称
     */
    private Map<String, Tuple<String, String>> entityInfoMapping = new HashMap<>(2);
    /**
     * 批次设置的匹配字段分隔拼接
     */
    private String keyFields;
    /**
     * 批次设置的匹配字段名称分隔拼接
     */
    private String keyFieldShow;
    /**
     * 当前配置项中设置的key字段对应的元数据属性
     */
    private Set<IDataEntityProperty> uniqueKeyProps = new HashSet<>(4);
    /**
     * Id of the configuration item being compared. It is set for each plan row and then stamped on
     * the compare request and on every detail row and config row saved for that item.
     */
    private long itemId;
    /**
     * 1-based number of the plan row being processed. realExecute advances it after each row, so
     * it ends one past the last finished row; completeUpdateProgress relies on that.
     */
    private int seq = 1;
    /**
     * Running line number for detail rows across all plan rows of the report. handleResult assigns
     * and increments it once per compared record, and it is not reset between items.
     */
    private int infoEntry = 1;
    /**
     * Overall report result. It starts as no-difference, becomes difference once any item has a
     * differing record, and is never switched back.
     */
    private String compareStatus = CompareDataResultEnum.NO_DIFFERENCE.getVal();
    /**
     * Result model of the current plan row. handleResult builds it and realExecute saves it.
     */
    CompareConfigRowModel configRowModel;

    /**
     * Drives the whole run. It initialises state and marks progress as 0 of N. Then, for each plan
     * row, it resolves the entity and its key properties, picks the compare path, saves the row
     * result and advances progress. Any exception stops the remaining rows and is recorded as an
     * abnormal stop. The finally block writes the final status, end time, elapsed time and overall
     * result on every exit, so after an error the status is written twice with the same value.
     */
    @Override
    public void realExecute(RequestContext requestContext, Map<String, Object> paramsMap) {
        // 任务执行开始时间
        long startTime = System.currentTimeMillis();
        // This stays not-started only when a throwable that is not an Exception escapes, because
        // the catch clause handles Exception only.
        String status = CompareStatusEnum.NO_START.getVal();
        try {
            // 初始化待执行任务对象信息
            this.initTaskParam(paramsMap);
            // 初始化更新进度
            this.initUpdateProgress(this.entryData.size(), startTime, this.taskId, RequestContext.get().getTraceId());
            StringBuilder dyName = new StringBuilder();
            for (Map<String, Object> planRowData : this.entryData) {
                DynamicObject configItem = (DynamicObject)planRowData.get("configItem");
                // itemId is shared state, read later by batchExecuteCompare, customCompareData and
                // handleResult for this row.
                itemId = configItem.getLong("id");
                String itemNumber = configItem.getString("number");
                logger.info(String.format("第%d行开始对比, 配置项编码为%s", seq, itemNumber));
                // 配置项的实体信息
                itemEntityInfo = entityInfoMapping.get(itemNumber);
                // Rows that compare nothing (dynamic form, other import type, no parsed data) leave
                // it null, so no row result is saved for them.
                configRowModel = null;
                // entityInfoMapping has an entry for every item in entryData, because
                // initTaskParam only adds rows whose entity resolved. item1 is the entity number
                // used for metadata, queries and comparison.
                entityType = EntityMetadataCache.getDataEntityType(itemEntityInfo.item1);
                // 配置项实体属性集合
                DataEntityPropertyCollection properties = entityType.getProperties();
                // 对比所需属性集合
                Map<String, Object> compareRequiresPropMap = DataCompareHelper.getCompareRequiresPropMap(properties);
                // 配置项导入方式
                String importType = configItem.getString("importtype");
                // 配置项执行处理插件
                String exportPlugin = SubDataPacketDispatch.getPluginByImportType(DataPacketTypeEnum.CONFIG.getVal(), configItem);
                this.keyFields = (String)planRowData.get("keyFields");
                this.keyFieldShow = (String)planRowData.get("keyfieldshow");
                // The stored key field text is trimmed, its first comma is dropped, and the rest
                // is split on commas, so ",number,name" yields {number, name}. keyFields must be
                // non-null here.
                Set<String> keyFieldsSet = new HashSet<>(Arrays.asList(this.keyFields.trim().replaceFirst(",", "").split(",")));
                // The set is shared across rows, so it is cleared each time. Keys are matched by
                // name against the entity's top-level properties only, so a key name with no such
                // property contributes no value to the target query.
                this.uniqueKeyProps.clear();
                for (IDataEntityProperty property : properties) {
                    for (String keyField : keyFieldsSet) {
                        if (property.getName().equals(keyField)) {
                            this.uniqueKeyProps.add(property);
                        }
                    }
                }
                // Request parameters for the target query. A new map is made per row, and the
                // compare methods fill it for each batch.
                Map<String, Object> param = new HashMap<>(2);
                if (StringUtils.equals(this.compareType, "item")) {
                    // 按数据对比项对比
                    QFilter filter = (QFilter)planRowData.get("filter");
                    String pageType = configItem.getString("pagetype");
                    if (!StringUtils.equals(pageType, "bos_dynamicform")) {
                        // Collects the ids of the rows that pass the entry row's filter. When no
                        // filter was built, an empty filter array is passed.
                        List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(itemEntityInfo.item1, filter == null ? new QFilter[0] : filter.toArray(), null, -1);
                        // Excel and JSON items are loaded directly as entity objects. Custom and
                        // micro-service items are first exported to a file by their plugin. Any
                        // other import type compares nothing. A switch on a string requires
                        // importtype to be non-null.
                        switch (importType) {
                            case "excel":
                            case "json":
                                this.generalItemCompare(compareRequiresPropMap, exportPlugin, param, pksList);
                                break;
                            case "custom":
                            case "microService":
                                this.customItemCompare(configItem, exportPlugin, param, pksList);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Dynamic-form pages have no entity data to compare, so only their names
                        // are collected, each followed by a full-width comma.
                        dyName.append(itemEntityInfo.item2).append('，');
                    }
                } else {
                    // 按数据包中上传的文件进行对比
                    this.dataPacketCompare(planRowData, configItem, exportPlugin, param);
                }
                // The message is rebuilt after every row from all names gathered so far, with the
                // trailing separator cut off; names A and B give "A，B".
                if (dyName.length() > 0) {
                    dataCompareRpt.set("errormessage",
                        ResManager.loadKDString("配置项“%1$s”配置表单为动态表单，暂不支持数据对比。",
                            "BatchDataCompareTask_3", "sys-ricc-platform",
                            new Object[] {dyName.substring(0, dyName.lastIndexOf("，"))}));
                }
                // The counters are per item. handleResult has already copied them into the row
                // model, so they are cleared before the next row adds to them.
                this.curDataCount = 0;
                this.targetDataCount = 0;
                if (configRowModel != null) {
                    configRowModel.save();
                }
                // Progress is reported as rows done over total, e.g. "2/5" after the second of
                // five rows. seq advances here even when the row compared nothing.
                this.updateProgress(entryData.size(), seq++);
            }
            // The dynamic-form message set on the report object is written, as the report object
            // itself is never saved.
            if (dyName.length() > 0) {
                this.updateErrorMessage(dataCompareRpt.getString("errormessage"));
            }
            status = CompareStatusEnum.FINISHED.getVal();
        } catch (Exception e) {
            // limitStringLength cuts the displayed message to 160 characters. The tagged message
            // keeps the full text plus the exception details.
            String titleMess = e.getMessage() == null ? "" : e.getMessage();
            String errorMessage = StringUtils.limitStringLength(160, titleMess);
            String tagErrorMessage = titleMess + CommonUtil.getExceptionDetailInfo(e);
            logger.error("数据对比日志", e);
            status = CompareStatusEnum.UNUSUAL_STOP.getVal();
            long endTime = System.currentTimeMillis();
            // Elapsed time for the error record. The finally block measures it again for the
            // completion update.
            String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
            // 生成进度记录异常更新日志
            this.errorUpdateProgress(errorMessage, tagErrorMessage, endTime, consumeTime);
        } finally {
            long endTime = System.currentTimeMillis();
            // Runs on both success and failure. The completion update also writes the overall
            // result gathered in compareStatus up to the point where the run stopped.
            String consumeTime = TimeCostUtil.getUsedTime(startTime, endTime);
            // 完成更新进度
            this.completeUpdateProgress(endTime, consumeTime, status);
        }
    }

    /**
     * 数据包间数据对比
     *
     * @param planRowData
     * @param configItem
     * @param exportPlugin
     * @param param
     */
    private void dataPacketCompare(Map<String, Object> planRowData, DynamicObject configItem, String exportPlugin,
        Map<String, Object> param) {
        // initTaskParam resolved this URL from the packet sub-row that matches the item and its
        // pack index.
        String fileUrl = (String)planRowData.get("fileurl");
        this.customCompareData(configItem, exportPlugin, param, fileUrl);
    }

    /**
     * 按导入方式为自定义或远程服务的配置项数据对比
     *
     * @param configItem
     * @param exportPlugin
     * @param param
     * @param fileUrl
     */
    private void customCompareData(DynamicObject configItem, String exportPlugin, Map<String, Object> param,
        String fileUrl) {
        // 自定义数据根据文件进行解析
        Map<String, Object> parseDataParam = new HashMap<>(2);
        // The plugin parses the file at its real storage path into source rows. It is given the
        // item id, its plugin configuration and the entity number so it knows how to read the
        // file.
        parseDataParam.put("itemId", configItem.getLong("id"));
        parseDataParam.put("fileUrl", FileServiceExtFactory.getAttachFileServiceExt().getRealPath(fileUrl));
        parseDataParam.put("serviceconfig", configItem.getString("plugin"));
        parseDataParam.put("entityNumber", this.itemEntityInfo.item1);
        Map<String, Object> returnDataMap = this.executeParseDataPackageData(parseDataParam, exportPlugin);
        // With no parse result or no rows there is nothing to compare. The method returns before
        // any target query and before handleResult.
        if (returnDataMap == null || !returnDataMap.containsKey("selectDatas") || returnDataMap.get("selectDatas") == null) {
            return;
        }
        List<Object> sourceData = (List<Object>)returnDataMap.get("selectDatas");
        logger.info("自定义配置项第{}行解析出的数量为：{}", seq, sourceData.size());
        // 获取目标端数据
        List<List<Object>> splitsData = BatchSplitUtil.splitBatch(sourceData, batchCount);
        // Batches are cut to batchCount rows, and each batch makes one target request.
        logger.info("自定义配置项第{}行共{}取数批次，每批次{}条数据", seq, splitsData.size(), batchCount);
        // For this item's comparison requests, the key fields reported by the parser replace the
        // plan row's key fields.
        keyFields = (String)returnDataMap.get("keyFields");
        int i = 1;
        // For special data, the whole batch is sent to the target as compressed JSON, so the
        // target side picks the matching rows. Otherwise the target is queried by the batch's
        // distinct key values.
        boolean isSpecialData = (boolean)returnDataMap.getOrDefault("isSpecialData", false);
        List<Map<String, Object>> dataRow = new ArrayList<>(splitsData.size());
        for (List<Object> oneParseList : splitsData) {
            // Source rows are counted before the target is queried, so a batch whose reply is null
            // still counts toward the source total.
            curDataCount += oneParseList.size();
            logger.info("自定义配置项第{}行第{}批次取数开始", seq, i++);
            param.put("itemEntityNumber", this.itemEntityInfo.item1);
            if (isSpecialData) {
                param.put("itemId", itemId);
                param.put("exportPlugin", exportPlugin);
                param.put("serviceconfig", configItem.getString("plugin"));
                // 直接传入压缩后的当前批次行数据
                String parseListStr = JSON.toJSONString(oneParseList);
                param.put("parseDataList", StringUtils.compressString(parseListStr));
            } else {
                // 按key字段的值构造取数条件
                List<Map<String, Object>> dataMap = oneParseList.stream().filter(Map.class::isInstance)
                    .map(obj -> (Map<String, Object>)obj).collect(Collectors.toList());
                // Rows that are not maps are left out of the key lookup only; the full batch still
                // goes to the comparison.
                Map<String, Object> keyValueMap = this.getKeyValueMapFromParse(dataMap);
                param.put("keyValueMap", JSON.toJSONString(keyValueMap));
            }
            Map<String, Object> oneBatchApiData;
            // For a "tar" target, the data is fetched remotely with the login parameters prepared
            // in initTaskParam. Any other target type is served by the local compare data service,
            // and toMap reshapes its result to the same status, message and data keys.
            if (StringUtils.equals(this.tarCenterType, "tar")) {
                oneBatchApiData = this.getApiData(param);
            } else {
                IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType("compareGetData");
                CustomApiResult<Object> customApiResult = service.obtainData(param);
                oneBatchApiData = toMap(customApiResult);
            }
            // Only a null reply skips this batch. A failed reply throws, which aborts the whole
            // run through the handler in realExecute.
            if (oneBatchApiData != null) {
                boolean success = (boolean)oneBatchApiData.get("status");
                if (success) {
                    String data = (String)oneBatchApiData.get("data");
                    // The target rows arrive as a JSON string holding a list of row objects.
                    List<Object> apiDataList = JSON.parseObject(data, new TypeReference<List<Object>>() {});
                    this.targetDataCount += apiDataList.size();
                    // Results of all batches are gathered into one list, and handleResult folds
                    // that list into a single row model for the item.
                    dataRow.addAll(this.batchExecuteCompare(exportPlugin, configItem.getString("plugin"), oneParseList, apiDataList));
                } else {
                    throw new RiccBizException((String)oneBatchApiData.get("message"));
                }
            }
        }
        // 处理计划结果
        this.handleResult(dataRow);
    }

    /**
     * 按数据对比项单据对配置项数据进行比较
     *
     * @param compareRequiresPropMap
     * @param exportPlugin
     * @param param
     * @param pks
     */
    private void generalItemCompare(Map<String, Object> compareRequiresPropMap, String exportPlugin,
        Map<String, Object> param, List<Object> pks) {
        // 数据源中符合筛选条件的数据
        DynamicObject[] currentDyo = BusinessDataServiceHelper.load(pks.toArray(), this.entityType);
        // 获取目标端数据
        List<List<DynamicObject>> splitsData = BatchSplitUtil.splitBatch(Arrays.asList(currentDyo), this.batchCount);
        // All matching entity objects were loaded at once above and split into batches of
        // batchCount, one target request per batch.
        logger.info("第{}行共{}取数批次，每批次{}条数据", seq, splitsData.size(), batchCount);
        int i = 1;
        List<Map<String, Object>> dataRow = new ArrayList<>(currentDyo.length);
        for (List<DynamicObject> oneBatchData : splitsData) {
            logger.info("第{}行第{}取数批次开始", seq, i++);
            // 获取本批次数据key字段的值
            Map<String, Object> keyValueMap = this.getKeyValueMap(oneBatchData);
            param.put("keyValueMap", JSON.toJSONString(keyValueMap));
            param.put("itemEntityNumber", this.itemEntityInfo.item1);
            // Each entity object is flattened to a map limited to the properties the comparison
            // needs, which puts source rows in the same list-of-maps form as the target rows.
            List<Object> sourceData =
                oneBatchData.stream().map(dyo -> DynamicObjectUtil.object2Map(dyo, compareRequiresPropMap))
                    .collect(Collectors.toList());
            this.curDataCount += sourceData.size();
            // Same target choice as customCompareData: remote only for a "tar" target.
            Map<String, Object> oneBatchApiData = StringUtils.equals(this.tarCenterType, "tar") ? this.getApiData(param)
                : toMap(RiccObtainDataServiceEnum.getServiceByType("compareGetData").obtainData(param));
            if (oneBatchApiData != null) {
                boolean success = (boolean)oneBatchApiData.get("status");
                if (success) {
                    String apiData = (String)oneBatchApiData.get("data");
                    List<Object> apiDataList = JSON.parseObject(apiData, new TypeReference<List<Object>>() {});
                    // Counts the target rows returned. Only these rows are compared, and an empty
                    // service configuration is passed for them, whereas the file path passes the
                    // item's plugin setting.
                    this.targetDataCount += apiDataList.size();
                    // 执行数据对比
                    dataRow.addAll(this.batchExecuteCompare(exportPlugin, "", sourceData, apiDataList));
                } else {
                    throw new RiccBizException((String)oneBatchApiData.get("message"));
                }
            }
        }
        // 处理计划结果
        this.handleResult(dataRow);
    }

    /**
     * 批次执行对比
     *
     * @param exportPlugin
     *            业务插件
     * @param serviceConfig
     *            特殊支持属性配置
     * @param sourceData
     *            经解析得到的源数据
     * @param apiData
     *            远程获取目标系统当前数据
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> batchExecuteCompare(String exportPlugin, String serviceConfig,
        List<Object> sourceData, List<Object> apiData) {
        // Packs both sides, the key fields, the entity number and the four ignore flags into one
        // request for the item's plugin.
        Map<String, Object> compareParam = new HashMap<>(4);
        compareParam.put("sourceData", sourceData);
        compareParam.put("itemId", itemId);
        compareParam.put("tarData", apiData);
        compareParam.put("keyFields", keyFields);
        compareParam.put("entityNumber", itemEntityInfo.item1);
        compareParam.put("isIgnore", this.getIsIgnoreMap());
        compareParam.put("serviceconfig", serviceConfig);
        // The plugin is looked up by class name as a shared singleton, so one instance serves
        // every row and batch of the run.
        ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
        logger.info("第{}行执行对比开始", seq);
        // The plugin reports the outcome in "success". On failure, "errMessage" becomes the
        // exception text. On success, "dataCompareResult" holds one map per compared record, in
        // the shape handleResult reads.
        Map<String, Object> result = service.compareData(compareParam);
        if (result != null) {
            boolean success = (boolean)result.get("success");
            if (!success) {
                String errMessage = (String)result.get("errMessage");
                throw new RiccBizException(errMessage);
            }
            return (List<Map<String, Object>>)result.get("dataCompareResult");
        } else {
            // A null result is treated as a failed call and stops the run.
            String errMessage = ResManager.loadKDString("调用对比方法失败，请检查。", "BatchDataCompareTask_0",
                "sys-ricc-platform", new Object[0]);
            throw new RiccBizException(errMessage);
        }
    }

    /**
     * 自定义配置项数据按照”按数据对比项“对比时的执行内容
     *
     * @param configItem
     *            配置项
     * @param exportPlugin
     *            业务插件
     * @param param
     *            对比通用入参
     * @param pksList
     *            符合源端过滤条件的单据ID集合
     */
    private void customItemCompare(DynamicObject configItem, String exportPlugin, Map<String, Object> param,
        List<Object> pksList) {
        // Wraps each matching id as a selected list row, the form the export helper takes.
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        for (Object pks : pksList) {
            ListSelectedRow selectedRow = new ListSelectedRow();
            selectedRow.setPrimaryKeyValue(pks);
            selectedRows.add(selectedRow);
        }
        // The item's plugin exports the selected records to a local file and returns its path.
        String exportFilePath = DataPacketHelper.getMicroExportUrl(exportPlugin, selectedRows,
            this.itemEntityInfo.item1, this.itemEntityInfo.item2, configItem);
        // 利用文件服务上传导出文件
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // The file is uploaded under the configured save path followed by the item number, with
        // the item number as the file name.
        String uploadPath = SysParaUtil.getSavePath() + configItem.get("number");
        String realUrl;
        // try-with-resources closes the local stream. Any read or upload failure is wrapped in
        // RiccBizException and stops the run.
        try (FileInputStream fileInputStream = new FileInputStream(exportFilePath)) {
            FileItem fi = new FileItem(configItem.getString("number"), uploadPath, fileInputStream);
            realUrl = fs.upload(fi);
        } catch (Exception e) {
            throw new RiccBizException(e);
        }
        // Compares through the same path used for data packets, using the uploaded file's URL.
        this.customCompareData(configItem, exportPlugin, param, realUrl);
    }

    /**
     * 解析数据
     *
     * @param param
     * @param exportPlugin
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    private Map<String, Object> executeParseDataPackageData(Map<String, Object> param, String exportPlugin) {
        // Returns the plugin's "data" map on success and throws with "errMessage" on failure. It
        // returns null when the plugin returns null, and the caller treats that as nothing to
        // compare.
        ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
        Map<String, Object> sourceData = null;
        Map<String, Object> result = service.parseUrlData(param);
        if (result != null) {
            boolean success = (boolean)result.get("success");
            if (success) {
                sourceData = (Map<String, Object>)result.get("data");
            } else {
                throw new RiccBizException((String)result.get("errMessage"));
            }
        }
        return sourceData;
    }

    /**
     * Loads the plan and the report and fills all run-wide fields before any row is processed.
     * planId and dataCompareRptId must be passed as long values. Plan rows become entryData items
     * in plan order; each item holds the config item and key fields, plus either a row filter or a
     * packet file URL.
     */
    private void initTaskParam(Map<String, Object> paramsMap) {
        long planId = (long)paramsMap.get("planId");
        DynamicObject comparePlan = BusinessDataServiceHelper.loadSingle(planId, "ricc_datacompare_plan");
        this.dataCompareRptId = (long)paramsMap.get("dataCompareRptId");
        this.dataCompareRpt =
            BusinessDataServiceHelper.loadSingle(this.dataCompareRptId, "ricc_datacompare_rpt");
        this.compareType = (String)paramsMap.get("compareType");
        this.batchCount = comparePlan.getInt("batchcount");
        this.tarCenterType = comparePlan.getString("tarcentertype");
        // Login parameters are prepared only for a "tar" target, which is the only case where
        // getApiData uses them.
        if (StringUtils.equals(this.tarCenterType, "tar")) {
            long destAccountPk = (long)((DynamicObject)comparePlan.get("targetdatacenter")).getPkValue();
            String targetCenterUser = comparePlan.getString("targetdatacenteruser");
            this.loginParams = TransferUtil.destAccountLoginParams(destAccountPk, targetCenterUser);
        }
        // The four ignore flags are passed unchanged to every plugin compare call through
        // getIsIgnoreMap.
        this.isIgnoreBdId = comparePlan.getBoolean("isignorebdid");
        this.isIgnoreCreateInfo = comparePlan.getBoolean("isignorecreateinfo");
        this.isIgnoreKey = comparePlan.getBoolean("isignorekey");
        this.isIgnoreMultilingual = comparePlan.getBoolean("isignoremultilingual");
        DynamicObjectCollection comparePlanEntry = comparePlan.getDynamicObjectCollection("ricc_compare_entry");
        // Config items must be mapped first, because the row loop below takes each row's item from
        // itemIpMapping.
        this.initItemsMapping(comparePlanEntry);
        // 如果含有数据包，预先缓存数据包中的文件地址
        Map<String, String> fileMap = new HashMap<>(2);
        if (!StringUtils.equals(this.compareType, "item")) {
            this.dataPacket = BusinessDataServiceHelper
                .loadSingle(comparePlan.getDynamicObject("datapacket").getLong("id"), "ricc_datapacket");
            DynamicObjectCollection subDataPacket = this.dataPacket.getDynamicObjectCollection("subdatapacket");
            // 累加数据包中附件分录行号
            int index = 1;
            // Files are keyed by item number joined with the 1-based sub-row position. The
            // position also advances for sub-rows without a business object, so sub-rows [A, none,
            // B] give keys "A1" and "B3".
            for (DynamicObject subDataRow : subDataPacket) {
                DynamicObject packItem = subDataRow.getDynamicObject("bizobject");
                if (packItem != null) {
                    fileMap.put(packItem.getString("number") + index, DataPacketHelper.getFileUrl(subDataRow));
                }
                index++;
            }
        }
        // 构造数据行参数结构
        for (int i = 0; i < comparePlanEntry.size(); i++) {
            DynamicObject rowData = (DynamicObject)comparePlanEntry.get(i);
            Map<String, Object> oneData = new HashMap<>(4);
            DynamicObject configItem = rowData.getDynamicObject("itemid");
            // The pack index picks which packet sub-row of this item the plan row refers to when
            // the same item appears more than once.
            Integer packIndex = (Integer)rowData.get("packindex");
            String itemNumber = configItem.getString("number");
            // Stores the queried config item from itemIpMapping, because it carries the fields the
            // compare steps read, such as importtype, pagetype and plugin.
            oneData.put("configItem", this.itemIpMapping.get(configItem.getLong("id")));
            oneData.put("keyFields", rowData.getString("keyfieldsentry"));
            oneData.put("keyfieldshow", rowData.getString("keyfieldshow"));
            Tuple<String, String> oneItemEntityInfo = ConfigItemHelper.getEntityNumberAndName(configItem.getPkValue());
            // A row whose entity cannot be resolved gets no entry and is not compared; later rows
            // still are.
            if (oneItemEntityInfo == null) {
                continue;
            }
            this.entityInfoMapping.put(itemNumber, oneItemEntityInfo);
            // An item compare keeps a filter built from the row's data selection setting and data
            // store.
            if (StringUtils.equals(this.compareType, "item")) {
                String dataStore = rowData.getString("datastore_tag");
                String dataSelectWay = rowData.getString("dataselection");
                oneData.put("filter",
                    DataCompareHelper.getEntryRowFilters(oneItemEntityInfo.item1, dataSelectWay, dataStore));
            } else {
                // A packet compare keeps the file URL stored under this item number and pack
                // index. The URL is null when no such sub-row exists.
                oneData.put("fileurl", fileMap.get(itemNumber + packIndex));
            }
            this.entryData.add(oneData);
        }
    }

    /**
     * Bundles the four plan ignore flags under fixed key names for the plugin's compare call.
     */
    private Map<String, Object> getIsIgnoreMap() {
        Map<String, Object> isIgnoreMap = new HashMap<>(4);
        isIgnoreMap.put("isIgnoreBdId", this.isIgnoreBdId);
        isIgnoreMap.put("isIgnoreCreateInfo", this.isIgnoreCreateInfo);
        isIgnoreMap.put("isIgnoreKey", this.isIgnoreKey);
        isIgnoreMap.put("isIgnoreMultilingual", this.isIgnoreMultilingual);
        return isIgnoreMap;
    }

    /**
     * Calls the compare data operation in the target environment with the login parameters from
     * initTaskParam, then parses the JSON reply into a map with status, message and data keys.
     */
    private Map<String, Object> getApiData(Map<String, Object> param) {
        String tarCenterData = ApiUtil.getDestAccountMetaLogData(param, this.loginParams, "compareGetData");
        return JSON.parseObject(tarCenterData, new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Turns one item's result rows into detail row models and a config row summary. Ignored
     * records are stored as no-difference but counted separately. For example, results
     * [no-difference, ignore, difference] give differentCount 1, ignoreCount 1 and an item result
     * of difference, which also sets the report result to difference.
     */
    private void handleResult(List<Map<String, Object>> compareRowDataList) {
        int differentCount = 0;
        int ignoreCount = 0;
        String configResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
        List<CompareInfoRowModel> compareInfoRowModelList = new ArrayList<>(compareRowDataList.size());
        for (int i = 0; i < compareRowDataList.size(); i++) {
            Map<String, Object> oneRowData = compareRowDataList.get(i);
            List<Map<String, Object>> dataRelList = (List<Map<String, Object>>)oneRowData.get("dataRelList");
            // Relation and detail lists are stored as JSON text, or as an empty string when they
            // are absent or empty.
            String dataRelStr = "";
            if (dataRelList != null && !dataRelList.isEmpty()) {
                dataRelStr = JSON.toJSONString(dataRelList);
            }
            List<Map<String, Object>> dataDetailList = (List<Map<String, Object>>)oneRowData.get("dataDetailList");
            String dataDetailStr = "";
            if (dataDetailList != null && !dataDetailList.isEmpty()) {
                dataDetailStr = JSON.toJSONString(dataDetailList);
            }
            Map<String, Object> curDataMap = (Map<String, Object>)oneRowData.get("curDataMap");
            // Every result row must carry the source record map. Its id is converted with
            // String.valueOf, so a missing id is stored as the text "null".
            String curId = String.valueOf(curDataMap.get("id"));
            String curNumber = (String)curDataMap.get("number");
            String curName = (String)curDataMap.get("name");
            // A record with no target counterpart keeps an empty target id, number and name.
            String tarId = "";
            String tarNumber = "";
            String tarName = "";
            if (oneRowData.containsKey("tarDataMap") && oneRowData.get("tarDataMap") != null) {
                Map<String, Object> tarDataMap = (Map<String, Object>)oneRowData.get("tarDataMap");
                tarId = String.valueOf(tarDataMap.get("id"));
                // Target fields go through String.valueOf, so a missing target number or name
                // becomes "null", while the source number and name are cast and may stay null.
                tarNumber = String.valueOf(tarDataMap.get("number"));
                tarName = String.valueOf(tarDataMap.get("name"));
            }
            String compareInfoResult = (String)oneRowData.get("compareResult");
            // Only difference and ignore are tallied. Every other result value is stored as it
            // came.
            if (StringUtils.equals(compareInfoResult, CompareDataResultEnum.DIFFERENCE.getVal())) {
                differentCount++;
            } else if (StringUtils.equals(compareInfoResult, CompareDataResultEnum.IGNORE.getVal())) {
                compareInfoResult = CompareDataResultEnum.NO_DIFFERENCE.getVal();
                ignoreCount++;
            }
            // 更新行任务结果
            if (compareInfoResult.equals(CompareDataResultEnum.DIFFERENCE.getVal())
                && configResult.equals(CompareDataResultEnum.NO_DIFFERENCE.getVal())) {
                // Once set to difference, the item result never returns to no-difference for the
                // remaining records.
                configResult = CompareDataResultEnum.DIFFERENCE.getVal();
            }
            // 更新报表对比结果
            if (configResult.equals(CompareDataResultEnum.DIFFERENCE.getVal())
                && compareStatus.equals(CompareDataResultEnum.NO_DIFFERENCE.getVal())) {
                // The report-wide result follows the item result and likewise never reverts.
                compareStatus = CompareDataResultEnum.DIFFERENCE.getVal();
            }
            String diffExplain = (String)oneRowData.get("diffExplain");
            CompareInfoRowModel compareInfoRow =
                new CompareInfoRowModel(dataCompareRptId, infoEntry++, itemId, curId, curNumber, curName, tarId,
                    tarNumber, tarName, compareInfoResult, diffExplain == null ? "" : diffExplain, dataDetailStr,
                    dataRelStr);
            compareInfoRowModelList.add(compareInfoRow);
        }
        // Uses the source and target counts accumulated over all batches of this item.
        configRowModel =
            new CompareConfigRowModel(dataCompareRptId, seq, itemId, keyFieldShow, configResult, curDataCount,
                targetDataCount, differentCount, ignoreCount);
        configRowModel.addAllInfo(compareInfoRowModelList);
    }

    /**
     * 初始化配置项数据
     *
     * @param comparePlanEntry
     */
    private void initItemsMapping(DynamicObjectCollection comparePlanEntry) {
        // Loads the listed fields of every config item referenced by a plan row in one query; rows
        // without an item are skipped.
        List<Long> idList = comparePlanEntry.stream().map(entryRow -> entryRow.getDynamicObject("itemid"))
            .filter(Objects::nonNull).map(item -> item.getLong("id")).collect(Collectors.toList());
        DynamicObjectCollection queryData = QueryServiceHelper.query("ricc_configitems",
            "id,number,name,page.number as formid,page.modeltype modeltype,pagetype, custompage, page.bizappid as bizappid, page.basedatafield.number as entityid,supportpreview," +
                "supportaddtopacket,custparampage,importtype,plugin,relylevel,importtemplateid,pageenterparam,dataimporttype,keyfields,isoverrideEntry,sortfield,sortway, istransferattach, attachmentfield",
            new QFilter[] {new QFilter("id", "in", idList)});
        // If an id appears more than once, the first record is kept instead of failing on the
        // duplicate key.
        this.itemIpMapping =
            queryData.stream().collect(Collectors.toMap(y -> y.getLong("id"), Function.identity(), (existing, replacement) -> existing));
    }

    /**
     * 更新进度
     */
    private void updateProgress(int allDataCount, int progress) {
        // 更新任务进度
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ? WHERE FID = ?";
        // Parameters are added in the order of the placeholders. The progress text is
        // "done/total", e.g. "3/7".
        List<SqlParameter> paraList = new ArrayList<>(6);
        // 当前进度
        paraList.add(new SqlParameter(":FPROGRESS", Types.VARCHAR, String.format("%d/%d", progress, allDataCount)));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[2]));
    }

    /**
     * Marks the report as 0 of N rows done and records the start time, task id and trace id, which
     * link the report to this run.
     */
    private void initUpdateProgress(int allDataCount, long startTime, String taskId, String traceId) {
        // 更新任务进度
        String progressDesc = String.format("%d/%d", 0, allDataCount);
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ?, FSTARTTIME = ?, FTASKID = ?, FTRACEID = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        // 当前进度
        paraList.add(new SqlParameter(":FPROGRESS", Types.VARCHAR, progressDesc));
        // 任务开始时间。
        paraList.add(new SqlParameter(":FSTARTTIME", Types.DATE, new Date(startTime)));
        paraList.add(new SqlParameter(":FTASKID", Types.VARCHAR, taskId));
        paraList.add(new SqlParameter(":FTRACEID", Types.VARCHAR, traceId));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[5]));
    }

    /**
     * 生成进度记录异常更新日志
     */
    private void errorUpdateProgress(String displayErrorMessage, String tagErrorMessage, long errorEndTime,
        String consumeTime) {
        // Records the shortened and full error texts, the end time, the elapsed time and the
        // abnormal-stop status. completeUpdateProgress writes the status and times again
        // afterwards.
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FERRORMESSAGE = ?, FERRORMESSAGE_TAG = ?, FENDTIME = ?, FCOMPARETIME = ?, FCOMPARESTATUS = ? WHERE FID = ?";
        List<SqlParameter> paraList = new ArrayList<>(6);
        // 异常信息
        paraList.add(new SqlParameter(":FERRORMESSAGE", Types.NVARCHAR, displayErrorMessage));
        paraList.add(new SqlParameter(":FERRORMESSAGE_TAG", Types.NVARCHAR, tagErrorMessage));
        // 任务结束时间
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(errorEndTime)));
        // 任务耗时
        paraList.add(new SqlParameter(":FCOMPARETIME", Types.NVARCHAR, consumeTime));
        // 任务状态
        paraList.add(new SqlParameter(":FCOMPARESTATUS", Types.VARCHAR, CompareStatusEnum.UNUSUAL_STOP.getVal()));
        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * 写入报告的提示信息
     */
    private void updateErrorMessage(String errorMessage) {
        // Writes only the message column and leaves progress and status to the other updates.
        String updateSql = "UPDATE T_RICC_DATACOMPARE_RPT SET FERRORMESSAGE = ? WHERE FID = ?";
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FERRORMESSAGE", Types.NVARCHAR, errorMessage),
            new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId)};
        DB.execute(DBRoute.of("sys"), updateSql, params);
    }

    /**
     * 完成更新进度
     */
    private void completeUpdateProgress(long endTime, String consumeTime, String status) {
        // 更新任务进度
        String updateSql =
            "UPDATE T_RICC_DATACOMPARE_RPT SET FCOMPAREPROGRESS = ?, FCOMPARESTATUS = ?, FENDTIME = ?, FCOMPARETIME = ?, FCOMPARERESULT = ? WHERE FID = ?";
        // Progress is written as seq - 1 over the number of work items. After all 5 rows it is
        // "5/5"; if row 3 of 5 fails, seq is still 3 and it shows "2/5".
        List<SqlParameter> paraList = new ArrayList<>(10);
        // 当前进度
        paraList.add(new SqlParameter(":FCOMPAREPROGRESS", Types.VARCHAR,
            String.format("%d/%d", this.seq - 1, this.entryData.size())));
        // 对比状态
        paraList.add(new SqlParameter(":FCOMPARESTATUS", Types.NVARCHAR, status));
        // 任务结束时间
        paraList.add(new SqlParameter(":FENDTIME", Types.DATE, new Date(endTime)));
        // 任务耗时
        paraList.add(new SqlParameter(":FCOMPARETIME", Types.NVARCHAR, consumeTime));
        // 对比结果
        paraList.add(new SqlParameter(":FCOMPARERESULT", Types.VARCHAR, this.compareStatus));

        paraList.add(new SqlParameter(":FID", java.sql.Types.BIGINT, this.dataCompareRptId));
        DB.execute(DBRoute.of("sys"), updateSql, paraList.toArray(new SqlParameter[6]));
    }

    /**
     * 根据当前所选数据key字段的值构造Map对象
     */
    private Map<String, Object> getKeyValueMap(List<DynamicObject> currentData) {
        // Builds one set of distinct values per key property over the batch, and the target uses
        // it to select matching rows. Because it is a set, duplicate values in a batch are sent
        // once.
        Map<String, Object> result = new HashMap<>(4);
        for (IDataEntityProperty prop : this.uniqueKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            String name = prop.getName();
            for (DynamicObject dy : currentData) {
                Object keyFieldsValue = this.getKeyFieldsValue(prop, dy);
                valueSet.add(keyFieldsValue);
            }
            // Base data keys are sent as "name.id" and carry the referenced records' ids; key org
            // gives "org.id" mapped to those ids.
            if (prop instanceof BasedataProp) {
                name = prop.getName() + ".id";
            }
            result.put(name, valueSet);
        }
        return result;
    }

    /**
     * 获取实体属性的key字段值
     *
     * @param prop
     *            实体key字段的元数据属性
     * @param srcData
     *            单行实体数据
     */
    private Object getKeyFieldsValue(IDataEntityProperty prop, DynamicObject srcData) {
        // Multilingual text is read as a string, base data as the id of the referenced record, and
        // anything else as its raw value. An empty key stops the whole run, because a null cannot
        // identify one target record.
        String name = prop.getName();
        Object keyFieldsValue;
        // Reading multilingual text as a plain string gives one comparable value instead of a
        // per-language structure.
        if (prop instanceof MuliLangTextProp) {
            keyFieldsValue = srcData.getString(name);
        } else if (prop instanceof BasedataProp) {
            DynamicObject propData = (DynamicObject)srcData.get(name);
            if (propData == null) {
                throw new RiccBizException(
                    ResManager.loadKDString("对比失败，%1$s所选数据中“%2$s”字段为空，不能作为数据匹配规则的唯一值，请检查数据或修改数据匹配规则的唯一值。",
                        "BatchDataCompareTask_1", "sys-ricc-platform",
                        new Object[] {itemEntityInfo.item1, name}));
            }
            keyFieldsValue = propData.get("id");
        } else {
            keyFieldsValue = srcData.get(name);
        }
        if (keyFieldsValue == null) {
            throw new RiccBizException(
                ResManager.loadKDString("对比失败，%1$s所选数据中“%2$s”字段为空，不能作为数据匹配规则的唯一值，请检查数据或修改数据匹配规则的唯一值。",
                    "BatchDataCompareTask_1", "sys-ricc-platform",
                    new Object[] {itemEntityInfo.item1, name}));
        }
        return keyFieldsValue;
    }

    /**
     * 通过解析得到的数据构造待取数的所有key字段的值
     *
     * @param currentData
     *            从包中获取的源端数据行集合数据
     * @return Map<String, Object>
     */
    private Map<String, Object> getKeyValueMapFromParse(List<Map<String, Object>> currentData) {
        // Parsed rows carry base data by number rather than id, so base data keys are sent as
        // "name.number" with those numbers.
        Map<String, Object> result = new HashMap<>(4);
        for (IDataEntityProperty prop : this.uniqueKeyProps) {
            Set<Object> valueSet = new HashSet<>(4);
            String name = prop.getName();
            for (Map<String, Object> dy : currentData) {
                Object keyFieldsValue = this.getKeyFieldsValue(prop, dy);
                valueSet.add(keyFieldsValue);
            }
            // The suffix must match what getKeyFieldsValue for maps returns, a number, so the
            // target filters on the matching column.
            if (prop instanceof BasedataProp) {
                name = prop.getName() + ".number";
            }
            result.put(name, valueSet);
        }
        return result;
    }

    /**
     * 获取解析得到行的key字段值
     *
     * @param prop
     *            实体key字段的元数据属性
     * @param srcData
     *            解析得到的单行数据
     */
    private Object getKeyFieldsValue(IDataEntityProperty prop, Map<String, Object> srcData) {
        // Same null rule as the entity variant, applied to a parsed row map.
        String name = prop.getName();
        Object keyFieldsValue;
        if (prop instanceof MuliLangTextProp) {
            keyFieldsValue = srcData.get(name);
        } else if (prop instanceof BasedataProp && (srcData.get(name) instanceof Map)) {
            // A base data value is unwrapped to its number only when the parsed value is a map. A
            // plain value, such as a number string, falls through and is used as is.
            Map<String, Object> propData = (Map<String, Object>)srcData.get(name);
            if (propData == null) {
                throw new RiccBizException(
                    ResManager.loadKDString("对比失败，%1$s所选数据中“%2$s”字段为空，不能作为数据匹配规则的唯一值，请检查数据或修改数据匹配规则的唯一值。",
                        "BatchDataCompareTask_1", "sys-ricc-platform",
                        new Object[] {itemEntityInfo.item1, name}));
            }
            keyFieldsValue = propData.get("number");
        } else {
            keyFieldsValue = srcData.get(name);
        }
        // 校验key字段必须为非空，空值无法进行唯一判断
        if (keyFieldsValue == null) {
            throw new RiccBizException(
                ResManager.loadKDString("对比失败，%1$s所选数据中“%2$s”字段为空，不能作为数据匹配规则的唯一值，请检查数据或修改数据匹配规则的唯一值。",
                    "BatchDataCompareTask_1", "sys-ricc-platform",
                    new Object[] {itemEntityInfo.item1, name}));
        }
        return keyFieldsValue;
    }

    /**
     * 将{@link CustomApiResult<Object> CustomApiResult}转换为{@code Map<String, Object>}对象
     *
     * @param customApiResult
     *            自定义API结果
     * @return {@link Map}<{@link String}, {@link Object}>
     */
    public static Map<String, Object> toMap(CustomApiResult<Object> customApiResult) {
        // Reshapes a local service result into the same status, message and data keys as the
        // remote reply, so one branch handles both. Callers cast "data" to String, so the local
        // data must be JSON text.
        Map<String, Object> map = new HashMap<>();
        map.put("status", customApiResult.isStatus());
        map.put("message", customApiResult.getMessage());
        map.put("data", customApiResult.getData());
        return map;
    }
}
