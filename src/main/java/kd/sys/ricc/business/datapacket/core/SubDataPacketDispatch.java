/*
 * Exports and imports sub data packets by handing the work to a plugin chosen from a configuration
 * item's import type, then turning the plugin's output into entry rows of a data packet. On
 * export, the item is looked up, a plugin class is chosen, and a parameter map is built and passed
 * to the shared plugin instance. The plugin's file is then uploaded and a sub packet row is built.
 * The plugin may also return dependency lists and multi-file lists, and these produce further
 * rows, in part by calling exportPacket again. Rows are only built here; saveSubDataPacket or
 * saveBatchSubDataPacket must be called afterwards to append them to the stored packet, with a
 * total file size check and attachment cleanup when that fails. Import copies the caller's
 * parameters, adds the extra keys the Excel plugin needs and hands them to the chosen plugin.
 */
package kd.sys.ricc.business.datapacket.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.business.datapacket.core.impl.impt.ExcelDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.impl.microservice.MicroServiceImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;
import kd.sys.ricc.business.impt.ImportParamAdapter;
import kd.sys.ricc.common.constant.CommonConstant;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;
import kd.sys.ricc.exception.RiccBizException;

/**
 * 子传输包分发类
 *
 */
public class SubDataPacketDispatch {

    private static final Log logger = LogFactory.getLog(SubDataPacketDispatch.class);
    /** 序列化插件类名 */
    private static final String SERIALIZED_PLUGIN = JsonDataPacketImpl.class.getName();
    /** 标准插件类名 */
    private static final String STANDARD_PLUGIN = ExcelDataPacketImpl.class.getName();
    /** 微服务插件类名 */
    private static final String MICROSERVICE_PLUGIN = MicroServiceImpl.class.getName();
    /** 导入类型 */
    private static final String IMPORT_TYPE = "importtype";
    /** 实体标识 */
    private static final String ENTITY_NUMBER = "entity_number";
    /**
     * Key of each dependency entry that holds the ids to export; getSubPacketByRelyBdList rejects
     * an entry whose value is null or an empty collection.
     */
    private static final String ID_LIST = "id_list";

    /**
     * Throwing here stops the class from being instantiated even through reflection, since all
     * members are static.
     */
    private SubDataPacketDispatch() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Shared by export and import as the message for a configuration item that cannot be resolved.
     */
    public static String getNotFoundGuideData() {
        return ResManager.loadKDString("找不到对应的基础配置中心数据。", "SubDataPacketDispatch_0", "sys-ricc-platform");
    }

    /**
     * 导出传输包
     *
     * @param packetType 传输包类型
     * @param guideId 配置项id
     * @param selectPacket 选择的传输包
     * @param selectRows 选中的数据
     * @param pageId 页面id，如果没有则为null
     * @param custParam 自定义参数
     * @param addPacketProgress 进度条
     */
    public static SdpOutputParams exportPacket(String packetType, Object guideId, ListSelectedRow selectPacket,
        ListSelectedRowCollection selectRows, String pageId, Map<String, Object> custParam,
        AddPacketProgress addPacketProgress) {

        // Lookup and plugin failures are reported through the returned object, with success set to
        // false, rather than thrown, so callers must check isSuccess.
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        DynamicObject guide = ConfigItemHelper.queryGuideById(guideId, packetType);
        // A missing item returns before the local working directory is created, so there is
        // nothing to clean up on this path.
        if (guide == null) {
            sdpOutputParams.append(String.format(
                ResManager.loadKDString("%1$s，配置项id：%2$s。", "SubDataPacketDispatch_1", "sys-ricc-platform"), getNotFoundGuideData(),
                guideId), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        String exportPlugin;
        // getPluginByImportType throws RiccBizException for a misconfigured item; catching it here
        // puts its message into the output for the caller.
        try {
            exportPlugin = getPluginByImportType(packetType, guide);
        } catch (Exception e) {
            logger.error(String.format("获取配置项打包实现时出现异常，guideId: %s", guideId), e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // The plugin writes its export into this directory, and the failure paths below delete it.
        String localPath = FileUtils.generateLocalPath();
        File localFile = FileUtils.checkAndCreateDir(localPath);
        String guideNumber = guide.getString("number");
        String importTemplateId = guide.getString("importtemplateid");
        String formid = guide.getString("formid");
        String bizAppId = guide.getString("bizappid");
        String pageEnterParams = guide.getString("pageenterparam");
        String entityId = guide.getString("entityid");

        SdpInputParams sdpInputParams = new SdpInputParams();
        sdpInputParams.setLocalPath(localPath);
        sdpInputParams.setSelectRows(selectRows);
        sdpInputParams.setAddPacketProgress(addPacketProgress);

        // This map is the contract with the plugin; note that "guideId" carries the whole guide
        // object, not its id.
        Map<String, Object> param = new HashMap<>(16);
        param.put("pageId", pageId);
        param.put("guidenumber", guideNumber);
        param.put("entitynumber", formid);
        // For config packets, a set entityid that differs from formid replaces it, e.g. formid
        // "x_list" with entityid "x" gives entitynumber "x".
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType) && (!StringUtils.isEmpty(entityId)
            && !StringUtils.equals(formid, entityId))) {
            param.put("entitynumber", entityId);
        }
        // This runs after the check above, so this form always maps to its fixed entity, whatever
        // the packet type.
        if (StringUtils.equals(formid, "ai_vchtemplate_configs")) {
            param.put("entitynumber", "ai_vchtemplate");
        }
        param.put("guideId", guide);
        param.put("entityname", guide.getString("name"));
        param.put("importtemplateid", importTemplateId);
        param.put("pageenterparam", pageEnterParams);
        param.put("bizappid", bizAppId);
        // The microservice plugin reads its target from the raw plugin JSON; getPluginByImportType
        // has already checked that appid and servicename are present.
        if (exportPlugin.equals(MICROSERVICE_PLUGIN)) {
            param.put("serviceconfig", guide.getString("plugin"));
        }

        // The target packet's id, number and name go to the plugin so it can refer to the packet
        // it is exporting into.
        param.put("packetId", selectPacket.getPrimaryKeyValue());
        param.put("packetNumber", selectPacket.getNumber());
        param.put("packetName", selectPacket.getName());
        param.put("custparam", custParam);
        // 设置排序字段和排序方式
        setSortFieldAndSortWay(guide, entityId, param);
        sdpInputParams.setParam(param);
        try {
            // 导出对应的数据包,注册服务实例对象
            ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            sdpOutputParams = service.exportPacket(sdpInputParams);
        } catch (Exception e) {
            logger.error("exportPacket 导出传输包发生异常", e);
            String message =
                String.format(ResManager.loadKDString("调用插件 %s 失败。%n", "SubDataPacketDispatch_2", "sys-ricc-platform"), exportPlugin);
            // If the plugin call throws, sdpOutputParams is still the object built at the start,
            // so the error is appended there.
            sdpOutputParams.append(e.getMessage() + message, CommonUtil.getExceptionDetailInfo(e));
            sdpOutputParams.setSuccess(false);
        }
        // A plugin that found nothing to export sets noDataExport; no file is uploaded and no row
        // is built, and getSubPacketByRelyBdList skips such results.
        boolean noDataExport = (Boolean)sdpOutputParams.getParam().getOrDefault("noDataExport", false);
        if (noDataExport) {
            // 无数据导出
            return sdpOutputParams;
        } else if (!sdpOutputParams.isSuccess()) {
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }

        // This can call exportPacket again for each dependency configuration, and it can switch
        // success to false, which is why success is checked again below.
        afterExportPacket(sdpOutputParams, selectPacket, packetType);

        if (!sdpOutputParams.isSuccess()) {
            if (localFile.exists()) {
                AppUtils.deleteKd(localFile);
            }
            return sdpOutputParams;
        }

        // 生成文件名称
        int lastIndexOf = sdpOutputParams.getExportFilePath().lastIndexOf('.');
        String suffix = sdpOutputParams.getExportFilePath().substring(lastIndexOf);
        String fileName = guideNumber + "_" + System.currentTimeMillis() + suffix;
        // 上传数据包 上传文件夹路径：保存路径/数据包编码/fileName
        String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();
        List<DynamicObject> listFile = null;
        try {
            listFile = CommonUtil.uploadDataPacket(selectPacket.getPrimaryKeyValue(), localPath,
                sdpOutputParams.getExportFilePath(), uploadPath, fileName);
        } catch (Exception e) {
            logger.error("exportPacket 上传文件失败！", e);
            sdpOutputParams.append(
                ResManager.loadKDString("上传文件失败，请重试。", "SubDataPacketDispatch_4", "sys-ricc-platform", e.getMessage()),
                e).append("\n");
            sdpOutputParams.setSuccess(false);

            return sdpOutputParams;
        }

        // An empty upload result is treated the same as an upload exception.
        if (listFile == null || listFile.isEmpty()) {
            sdpOutputParams
                .append(ResManager.loadKDString("上传文件失败，请重试。", "SubDataPacketDispatch_4", "sys-ricc-platform"), "")
                .append("\n");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // 创建分录
        long fileId = listFile.get(0).getLong("id");
        // Basedata packets always get relyLevel -1; every other packet type takes the guide's
        // relylevel.
        int relyLevel;
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            relyLevel = -1;
        } else {
            relyLevel = guide.getInt("relylevel");
        }
        int size = selectRows.size();
        // No selected rows means the export covered all data matching the filters in custParam, so
        // the count is re-queried with them; custParam must be non-null in that case.
        if (size == 0) {
            Map<String, Object> params = sdpInputParams.getParam();
            Map<String, Object> customerParam = (Map<String, Object>)params.get("custparam");
            String filters = (String)customerParam.get("filters");
            String entitynumber = (String)params.get("entitynumber");
            size = CommonQuery.getAllSelectData(entitynumber, filters).size();
        }

        // Preview rows and key fields from the plugin are written into custParam, which may be the
        // caller's own map, so that they are stored in the row's custparam JSON.
        Map<String, Object> outputParam = sdpOutputParams.getParam();
        List<Map<String, Object>> previewData = (List<Map<String, Object>>)outputParam.get("previewData");
        Set<String> keyFieldSet = (Set<String>)outputParam.get("keyFields");
        if (previewData != null) {
            if (custParam == null) {
                custParam = new HashMap<>(4);
            }
            custParam.put("previewData", previewData);
            custParam.put("keyFields", keyFieldSet);
        }
        // 插件返回了导出条数时以其为准
        Object newTotalSize = outputParam.get("packDataSize");
        // A count from the plugin wins, e.g. packDataSize "120" gives 120 even when 3 rows were
        // selected.
        size = (newTotalSize == null) ? size : Integer.parseInt(newTotalSize.toString());
        // The row is only built here; the caller has to persist it through saveSubDataPacket or
        // saveBatchSubDataPacket.
        DynamicObject subDataPacket =
            createEntryRow(packetType, guideId, relyLevel, fileId, fileName, custParam, sdpOutputParams.getSelectedInfo(), size);
        sdpOutputParams.getParam().put("subDataPacket", subDataPacket);
        return sdpOutputParams;
    }

    /**
     * Puts the extra rows under relyBdPacketList and multiDataPacketList in the output params, for
     * the caller to save with the main row.
     */
    private static void afterExportPacket(SdpOutputParams sdpOutputParams, ListSelectedRow selectPacket,
        String packetType) {
        Map<String, Object> outputParams = sdpOutputParams.getParam();

        try {
            // 处理打包后的依赖配置参数，生成依赖基础文档配置的子数据包
            List<Map<String, Object>> relybdList =
                (List<Map<String, Object>>)outputParams.getOrDefault("relybd_list", Collections.emptyList());
            List<DynamicObject> relyPacketList = getSubPacketByRelyBdList(relybdList, selectPacket,
                packetType, sdpOutputParams);
            outputParams.put("relyBdPacketList", relyPacketList);

            // 处理打包后多文件配置参数，生成多文件的子数据包
            List<Map<String, Object>> multiDataList =
                (List<Map<String, Object>>)outputParams.getOrDefault("multidata_list", Collections.emptyList());
            List<DynamicObject> multiPacketList = getSubPacketByMultiDataList(multiDataList, selectPacket,
                packetType, sdpOutputParams);
            outputParams.put("multiDataPacketList", multiPacketList);
        } catch (RiccBizException e) {
            // RiccBizException is thrown only after the callees have already appended their
            // message, so here only the success flag is set.
            logger.error("afterExportPacket 导入传输包发生RiccBizException异常", e);
            sdpOutputParams.setSuccess(false);
        } catch (Exception e) {
            logger.error("afterExportPacket 导入传输包发生未知异常", e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
        }
    }

    /**
     * 处理打包后的依赖配置参数，生成依赖基础文档配置的子数据包
     *
     * @param relyBdList 多个依赖基础文档配置数据
     */
    public static List<DynamicObject> getSubPacketByRelyBdList(List<Map<String, Object>> relyBdList,
        ListSelectedRow selectPacket, String packetType, SdpOutputParams sdpOutputParams) {
        // Null and empty lists both mean the export has no dependencies.
        if (relyBdList == null || relyBdList.isEmpty()) {
            // 无依赖项，返回空列表
            return new ArrayList<>();
        }
        // 对数据参数进行完整性校验
        boolean isExistEmptyEntityNumber = relyBdList.stream().anyMatch(p -> StringUtils.isEmpty(p.get(ENTITY_NUMBER)));
        if (isExistEmptyEntityNumber) {
            String tpl = ResManager.loadKDString(
                    "打包依赖配置数据发生错误，存在依赖配置实体标识（entity_number）参数未填写的数据，请确认。",
                    "SubDataPacketDispatch_14", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }
        // Both a missing id_list and an empty collection are rejected.
        boolean isExistEmptyIdList = relyBdList.stream().map(p -> p.get(ID_LIST))
                .anyMatch(idList -> idList == null || idList instanceof Collection && ((Collection<?>) idList).isEmpty());
        if (isExistEmptyIdList) {
            String tpl = ResManager.loadKDString(
                    "打包依赖配置数据发生错误，存在依赖配置勾选数据（id_list）参数未填写的数据，请确认。",
                    "SubDataPacketDispatch_15", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        // relyBdList每个元素数据的id_list非空
        // 根据依赖配置项的实体标识查出每个依赖配置项
        List<String> entityNumberList = relyBdList.stream().map(p -> (String)p.get(ENTITY_NUMBER)).collect(Collectors.toList());
        // One query loads the configuration items for all entity numbers; each loop pass then
        // picks from this map.
        Map<String, List<DynamicObject>> entityNumberConfigItemMap = getConfigInfoGroupByEntityNumber(entityNumberList);

        List<DynamicObject> subPacketList = new ArrayList<>(relyBdList.size());
        // 打包依赖配置
        String typeNameTpl = ResManager.loadKDString("依赖配置", "SubDataPacketDispatch_19", "sys-ricc-platform");
        // Each dependency is exported through a recursive exportPacket with an empty row
        // selection, so exportPacket counts its data through the filters put into customMap.
        for (Map<String, Object> relyBdMap : relyBdList) {
            String entityNumber = (String)relyBdMap.get(ENTITY_NUMBER);

            DynamicObject configItem = getConfigItemByEntityNumber(entityNumberConfigItemMap, entityNumber,
                typeNameTpl, sdpOutputParams);

            String entityName = configItem.getString("entityname");

            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            Map<String, Object> customMap = new HashMap<>(2);
            // 获取实体的主键字段
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
            String primaryKey = dataEntityType.getPrimaryKey().getName();

            @SuppressWarnings("unchecked")
            Collection<Object> idCollection = (Collection<Object>) relyBdMap.getOrDefault("id_list", Collections.emptyList());
            // 创建一个列表来收集所有ID
            List<Object> selectedData = new ArrayList<>(idCollection);

            // 构造查询条件
            QFilter exportFilter = new QFilter(primaryKey, "in", selectedData);
            // The serialized filter reaches the plugin through custparam and is also what
            // exportPacket uses for its count when no rows are selected.
            customMap.put("filters", exportFilter.toSerializedString());
            String pageType = configItem.getString("pagetype");
            // A custom page type is replaced by the configured custom page, matching what
            // importPacket does.
            if ("custom".equals(pageType)) {
                pageType = configItem.getString("custompage");
            }

            // 执行createFormView操作,生成pageid
            String pageId = createFormViewAndGetPageId(entityNumber, pageType, configItem.getString(IMPORT_TYPE));

            SdpOutputParams subSdpOutputParams =
                exportPacket(packetType, configItem.get("id"), selectPacket, listSelectedRows, pageId, customMap, null);
            if (!subSdpOutputParams.isSuccess()) {
                logger.error("afterExportPacket 导入传输包发生RiccBizException异常",
                    subSdpOutputParams.getDevErrorStr());
                sdpOutputParams.append(subSdpOutputParams.getErrorStr(), subSdpOutputParams.getDevErrorStr());
                // The first failing dependency stops the loop; the exception carries no message
                // because the sub export's errors were already appended.
                throw new RiccBizException();
            }
            // 该依赖配置没有数据，不会生成依赖配置分录，无需继续处理
            boolean noDataExport = (Boolean)subSdpOutputParams.getParam().getOrDefault("noDataExport", false);
            if (noDataExport) {
                continue;
            }
            DynamicObject subDataPacket = (DynamicObject)subSdpOutputParams.getParam().get("subDataPacket");
            // 获取依赖配置打包数据
            String selectedInfo = getRelyBdSelectedInfo(dataEntityType, entityName, exportFilter);
            String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
            // The short form drops blanks and keeps 25 characters, e.g. a 30-character text
            // becomes its first 25 characters plus "..."; the full text goes to packetdata_tag.
            subDataPacket.set("packetdata", selectedInfoNoBlank.length() > 25 ?
                selectedInfoNoBlank.substring(0, 25) + "..." : selectedInfoNoBlank);
            subDataPacket.set("packetdata_tag", selectedInfo);
            subPacketList.add(subDataPacket);
        }
        return subPacketList;
    }

    /**
     * 根据实体标识获取配置项对象
     *
     * @param entityNumberConfigItemMap 参数检查后的实体标识与配置项映射
     * @param entityNumber 实体标识
     * @param typeName 字符串枚举名称
     * @param sdpOutputParams 打包信息类
     */
    private static DynamicObject getConfigItemByEntityNumber(Map<String, List<DynamicObject>> entityNumberConfigItemMap,
        String entityNumber, String typeName, SdpOutputParams sdpOutputParams) {
        // 检查是否存在依赖配置的配置项
        List<DynamicObject> entityConfigList = entityNumberConfigItemMap.get(entityNumber);
        // No enabled item for this entity number aborts the whole packing with an error naming the
        // entity number.
        if (entityConfigList == null || entityConfigList.isEmpty()) {
            String tpl = ResManager.loadKDString("打包%1$s实体编码为”%2$s“的数据失败，原因：不存在配置表单编码为“%3$s”的配置项，请确认配置项是否已创建。",
                    "SubDataPacketDispatch_21", "sys-ricc-platform");
            sdpOutputParams.append(String.format(tpl, typeName, entityNumber, entityNumber));
            throw new RiccBizException();
        }
        // 优先使用非预设配置
        List<DynamicObject> notPresetData =
                entityConfigList.stream().filter(p -> !p.getBoolean("ispreset")).collect(Collectors.toList());
        // Two or more enabled non-preset items are ambiguous, so the error lists them as
        // "name(number)" joined with "、" and asks the user to remove or disable the extras.
        if (notPresetData.size() > 1) {
            String tpl = ResManager.loadKDString(
                    "打包依赖配置“%1$s”（编码：%2$s）数据失败，原因：该配置绑定了“%3$s”%4$s个配置项，"
                            + "系统无法确定最终使用哪个进行打包，请手工删除或者禁用不需要的配置项后重新执行添加到传输包。",
                    "SubDataPacketDispatch_16", "sys-ricc-platform");
            String entityName = notPresetData.get(0).getString("entityname");
            // 采用、分割
            String configNames = notPresetData.stream().map(p -> p.getString("name") + "(" + p.getString("number") + ")")
                    .collect(Collectors.joining("、"));
            sdpOutputParams.append(String.format(tpl, entityName, entityNumber, configNames, notPresetData.size()));
            throw new RiccBizException();
        }
        DynamicObject configItem;
        // With no non-preset item, the first preset one is taken; the lists keep the query's "id
        // desc" order, so that is the preset item with the highest id.
        if (notPresetData.isEmpty()) {
            // 仅存在预设配置项，使用预设配置项
            List<DynamicObject> presetData =
                    entityConfigList.stream().filter(p -> p.getBoolean("ispreset")).collect(Collectors.toList());
            configItem = presetData.get(0);
        } else {
            // 存在单个非预设配置项
            configItem = notPresetData.get(0);
        }
        return configItem;
    }

    /**
     * Lists the exported records as numbered lines of number and name under a title, reading only
     * the fields the entity actually has.
     */
    private static String getRelyBdSelectedInfo(MainEntityType dataEntityType, String entityName,
        QFilter exportFilter) {
        // 获取实体的主键字段
        ISimpleProperty primaryKeyPro = dataEntityType.getPrimaryKey();
        String primaryKey = primaryKeyPro.getName();

        Set<String> selectFieldSet = new HashSet<>(4);
        selectFieldSet.add(primaryKey);

        String numberField;
        String nameField;
        // Basedata entities name their number and name fields through metadata; other entities are
        // cast to BillEntityType and use their bill number with a fixed "name" field.
        if (dataEntityType instanceof BasedataEntityType) {
            BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
            numberField = basedataEntityType.getBillNo();
            nameField = basedataEntityType.getNameProperty();
        } else {
            numberField = ((BillEntityType)dataEntityType).getBillNo();
            nameField = "name";
        }
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // A field is selected only if the entity has it; otherwise number falls back to the
        // primary key value and name to an empty string.
        boolean isContainNumber = properties.containsKey(numberField);
        if (isContainNumber) {
            selectFieldSet.add(numberField);
        }
        boolean isContainName = properties.containsKey(nameField);
        if (isContainName) {
            selectFieldSet.add(nameField);
        }
        // The set's order does not matter because it only forms the select list.
        String selectFieldStr = String.join(",", selectFieldSet);

        DynamicObjectCollection data =
            QueryServiceHelper.query(dataEntityType.getName(), selectFieldStr, exportFilter.toArray());

        StringBuilder selectInfo = new StringBuilder();
        // The shared title template takes the entity name for both of its placeholders.
        selectInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        int i = 1;
        for (DynamicObject selectedData : data) {
            String number = isContainNumber ? selectedData.getString(numberField) : selectedData.getString(primaryKey);
            String name = isContainName ? selectedData.getString(nameField) : "";
            // Lines are numbered from 1, e.g. "1\t\tA001\t\tSteel " followed by the platform line
            // separator.
            selectInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i, number, name));
            i++;
        }
        return selectInfo.toString();
    }

    /**
     * 处理打包后的多文件配置参数，生成多文件的子数据包
     *
     * @param multiDataList 多文件依赖配置数据
     */
    public static List<DynamicObject> getSubPacketByMultiDataList(List<Map<String, Object>> multiDataList,
        ListSelectedRow selectPacket, String packetType, SdpOutputParams sdpOutputParams) {
        // Null and empty lists both mean there are no extra files.
        if (multiDataList == null || multiDataList.isEmpty()) {
            // 无多文件配置，返回空列表
            return new ArrayList<>();
        }
        // 对数据参数进行完整性校验
        boolean isExistEmptyEntityNumber =
            multiDataList.stream().anyMatch(p -> StringUtils.isEmpty(p.get(ENTITY_NUMBER)));
        if (isExistEmptyEntityNumber) {
            String tpl = ResManager.loadKDString(
                    "打包多文件配置数据发生错误，存在文件配置数据实体标识（entity_number）参数未填写的数据，请确认。",
                    "SubDataPacketDispatch_17", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }
        // Each entry must also point to the temporary file the plugin wrote, under export_url.
        boolean isExistEmptyExportUrl =
            multiDataList.stream().anyMatch(p -> StringUtils.isEmpty(p.get("export_url").toString()));
        if (isExistEmptyExportUrl) {
            String tpl = ResManager.loadKDString(
                    "打包多文件配置数据发生错误，存在文件配置数据临时文件路径（export_url）参数未填写的数据，请确认。",
                    "SubDataPacketDispatch_18", "sys-ricc-platform");
            sdpOutputParams.append(tpl);
            throw new RiccBizException();
        }

        // 存在依赖项，继续处理
        // 根据多文件的实体标识查出每个多文件配置项
        List<String> entityNumberList =
            multiDataList.stream().map(p -> (String)p.get(ENTITY_NUMBER)).collect(Collectors.toList());
        // One query for all entity numbers, resolved per entry through getConfigItemByEntityNumber
        // as for dependencies.
        Map<String, List<DynamicObject>> entityNumberConfigItemMap = getConfigInfoGroupByEntityNumber(entityNumberList);

        List<DynamicObject> subPacketList = new ArrayList<>(multiDataList.size());
        // 上传临时文件到文件管理，并生成子传输包条目记录
        String typeNameTpl = ResManager.loadKDString("多文件配置", "SubDataPacketDispatch_22", "sys-ricc-platform");
        // No plugin is called for these entries: the temporary file the plugin already wrote is
        // uploaded as it is, and a row is built from the entry's own selected_info.
        for (Map<String, Object> relyBdMap : multiDataList) {
            String entityNumber = (String)relyBdMap.get(ENTITY_NUMBER);
            DynamicObject configItem = getConfigItemByEntityNumber(entityNumberConfigItemMap, entityNumber,
                    typeNameTpl, sdpOutputParams);
            String guideNumber = configItem.getString("number");
            String entityName = configItem.getString("entityname");

            // 上传文件夹路径：保存路径/数据包编码
            String uploadPath = SysParaUtil.getSavePath() + selectPacket.getNumber();

            String exportUrl = relyBdMap.get("export_url").toString();

            // Each selected_info element is read for id, number and name; a missing list counts as
            // no data.
            List<Map<String, Object>> selectedDataList =
                (List<Map<String, Object>>)relyBdMap.getOrDefault("selected_info", Collections.emptyList());

            List<DynamicObject> fileList =
                DataPacketHelper.uploadDataPacketByTempUrl(selectPacket.getPrimaryKeyValue(), exportUrl,
                    uploadPath, guideNumber);
            // A failed upload aborts every remaining entry, with the item's entity name and number
            // in the message.
            if (fileList == null || fileList.isEmpty()) {
                String tpl =
                        ResManager.loadKDString("打包多文件配置“%1$s”（编码：%2$s）数据失败，将临时文件上传到文件服务器失败。",
                                "SubDataPacketDispatch_20", "sys-ricc-platform");
                sdpOutputParams.append(String.format(tpl, entityName, entityNumber));
                throw new RiccBizException();
            }
            DynamicObject fileInfo = fileList.get(0);

            // 子传输包记录
            long fileId = fileInfo.getLong("id");
            // Same relyLevel rule as exportPacket: -1 for basedata packets, otherwise the item's
            // relylevel.
            int relyLevel =
                DataPacketTypeEnum.BASEDATA.getVal().equals(packetType) ? -1 : configItem.getInt("relylevel");
            String selectedInfo = buildSelectedInfo(selectedDataList, entityName);
            Map<String, Object> customParam = new HashMap<>(8);
            List<Map<String, Object>> previewData = new ArrayList<>(10);
            // Preview rows take the same id, createorg, number and name shape, with createorg left
            // blank since the entry gives no organization.
            selectedDataList.forEach(data -> {
                Map<String, Object> dataMap = new HashMap<>(8);
                dataMap.put("id", data.get("id"));
                dataMap.put("createorg", "");
                dataMap.put("number", data.get("number"));
                dataMap.put("name", data.get("name"));
                previewData.add(dataMap);
            });
            customParam.put("previewData", previewData);
            // The file name comes from the uploaded file record, and the data count is the number
            // of selected_info elements.
            DynamicObject subDataPacket =
                createEntryRow(packetType, configItem.get("id"), relyLevel, fileId, fileInfo.getString("name"),
                    customParam, selectedInfo, selectedDataList.size());
            subPacketList.add(subDataPacket);
        }
        return subPacketList;

    }

    /**
     * 按实体标识分组查询启用的配置项
     *
     * @param entityNumberList 实体标识列表
     */
    private static Map<String, List<DynamicObject>> getConfigInfoGroupByEntityNumber(List<String> entityNumberList) {
        // Only enabled items whose page number is in the list are loaded, newest first.
        QFilter qFilter = new QFilter("page.number", "in", entityNumberList).and("enable", "=", "1");
        DynamicObjectCollection configItemColl = QueryServiceHelper.query("ricc_configitems",
            "id,enable,number,name,ispreset,page.number as entitynumber,page.name as entityname,importtype,pagetype,custompage,relylevel",
            qFilter.toArray(), "id desc");
        if (configItemColl == null || configItemColl.isEmpty()) {
            // 无配置项，返回空映射
            return Collections.emptyMap();
        }
        // groupingBy keeps the query order inside each list, which getConfigItemByEntityNumber
        // relies on when it takes the first preset item.
        return configItemColl.stream().collect(Collectors.groupingBy(p -> p.getString("entitynumber")));
    }

    /**
     * Only excel imports need a page: an import show parameter is built and its config registered,
     * then loadData is invoked through the form service so the page id handed to the plugin refers
     * to a view with data loaded.
     */
    private static String createFormViewAndGetPageId(String formId, String pageType, String importType) {
        if (!"excel".equals(importType)) {
            // 非excel导入类型无需创建页面
            return null;
        }
        FormShowParameter parameter = ImportParamAdapter.createFormShowParameter4Import(formId, pageType);
        FormConfigFactory.createConfig(parameter);
        DispatchServiceHelper.invokeBOSServiceByFormId(formId, "FormService", "batchInvokeAction",
            new Object[] {parameter.getPageId(),
                "[{\"key\":\"\",\"methodName\":\"loadData\",\"args\":[],\"postData\":[]}]"});
        return parameter.getPageId();
    }

    /**
     * 构建打包数据
     *
     * @param selectedDataList 选中的数据
     * @param entityName 配置项名称
     *
     */
    public static String buildSelectedInfo(List<Map<String, Object>> selectedDataList, String entityName) {
        // Returns null for a null or empty list, so the caller gets no summary text.
        if (selectedDataList == null || selectedDataList.isEmpty()) {
            return null;
        }
        StringBuilder selectInfo = new StringBuilder();
        selectInfo.append(String.format(CommonConstant.getSelectedTitle(), entityName, entityName));
        int i = 1;
        for (Map<String, Object> selectedData : selectedDataList) {
            String number = (String)selectedData.get("number");
            // Without a number, a Long id is used as its decimal text (1001L gives "1001"), a
            // String id as it is, and anything else as a single space.
            if (StringUtils.isEmpty(number)) {
                Object id = selectedData.get("id");
                if (id instanceof Long) {
                    number = String.valueOf(id);
                } else if (id instanceof String) {
                    number = (String)id;
                } else {
                    number = " ";
                }
            }
            selectInfo.append(String.format("%1$s\t\t%2$s\t\t%3$s %n", i, number, selectedData.get("name")));
            i++;
        }
        return selectInfo.toString();
    }

    /**
     * Sets sortfield and sortway in the plugin parameters, only for excel and json items.
     */
    private static void setSortFieldAndSortWay(DynamicObject guide, String entityId, Map<String, Object> param) {

        String importType = guide.getString("importtype");
        if ("excel".equals(importType) || "json".equals(importType)) {
            String sortField = guide.getString("sortfield");
            // With no configured sort field, entities whose form inherits the tree template are
            // sorted by "level" ascending, but only if that field has a database column.
            if (StringUtils.isEmpty(sortField)) {
                FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(
                    MetadataDao.getIdByNumber(entityId, MetaCategory.Form), MetaCategory.Form);
                boolean isExtendTreeModel = isExtendTreeModel(formMetadata);
                if (isExtendTreeModel) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
                    EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(
                        MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Entity),
                        MetaCategory.Entity);
                    String levelDbName = entityMetadata.getFieldByKey("level").getFieldName();
                    if (!StringUtils.isEmpty(levelDbName)) {
                        param.put("sortfield", "level");
                        param.put("sortway", "asc");
                    }
                }
            } else {
                // A configured sort field is used as it is, and its direction defaults to "asc"
                // when left empty.
                param.put("sortfield", sortField);
                String sortWay = guide.getString("sortway");
                if (StringUtils.isEmpty(sortWay)) {
                    param.put("sortway", "asc");
                } else {
                    param.put("sortway", sortWay);
                }
            }
        }
    }

    /**
     * 导入传输包
     *
     * @param packetType 传输包类型
     * @param param 导入的参数封装
     */
    public static SdpOutputParams importPacket(String packetType, Map<String, Object> param) {
        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // A null map returns at once with only the input error message.
        if (param == null) {
            sdpOutputParams.append(ResManager.loadKDString("输入参数异常，请确认。", "SubDataPacketDispatch_5", "sys-ricc-platform"));
            return sdpOutputParams;
        }

        DynamicObject guideInfo = (DynamicObject)param.get("guideInfo");
        if (guideInfo == null) {
            sdpOutputParams.append(getNotFoundGuideData(), "");
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }
        // The keyfields rewrite applies only when guideInfo is a ricc_configitems object whose
        // import type is excel or json.
        String typeName = guideInfo.getDataEntityType().getName();
        String entityId = guideInfo.getString("page.basedatafield.number");
        boolean baseDataTag = StringUtils.equals(typeName, "ricc_configitems");

        if (baseDataTag) {
            String importType = guideInfo.getString(IMPORT_TYPE);
            if (StringUtils.equals(importType, "excel") || StringUtils.equals(importType, "json")) {
                String keyFields = guideInfo.getString("keyfields");
                String guideName = guideInfo.getString("name");
                // This sets the value on the same guideInfo object that param holds, so the plugin
                // sees the processed key fields.
                guideInfo.set("keyfields", ConfigItemHelper.disPoseKeyField(entityId, keyFields, guideName));
            }
        }

        String exportPlugin;
        try {
            exportPlugin = getPluginByImportType(packetType, guideInfo);
        } catch (Exception e) {
            logger.error("获取导入导出插件发生异常", e);
            sdpOutputParams.append(e.getMessage(), e);
            sdpOutputParams.setSuccess(false);
            return sdpOutputParams;
        }

        SdpInputParams sdpInputParams = new SdpInputParams();
        // A shallow copy: keys added below stay out of the caller's map, while the values,
        // including guideInfo, are shared objects.
        Map<String, Object> paramMap = new HashMap<>(param.size());
        paramMap.putAll(param);
        sdpInputParams.setParam(paramMap);
        try {
            // Only the standard plugin needs the app, form, item number, packet type and page type
            // keys added here.
            if (exportPlugin.equals(STANDARD_PLUGIN)) {
                // 标准导入类型，补充必要参数
                String formId = guideInfo.getString("page.number");
                if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
                    // 导入配置项的传输包补充必要参数
                    logger.info(String.format("ricc_packetdispatch, formid:[%s], entityid:[%s]", formId, entityId));
                    // As on export, a set entity id that differs from the page number replaces it
                    // for config packets.
                    if (!StringUtils.isEmpty(entityId) && !StringUtils.equals(formId, entityId)) {
                        formId = entityId;
                    }
                }
                // 获取业务对象所属应用
                String appId = EntityMetadataCache.getDataEntityType(formId).getAppId();

                sdpInputParams.getParam().put("appId", appId);
                sdpInputParams.getParam().put("billFormId", formId);
                sdpInputParams.getParam().put("configItemNumber", guideInfo.getString("number"));
                sdpInputParams.getParam().put("packetType", packetType);
                String pageType = guideInfo.getString("pagetype");
                if ("custom".equals(pageType)) {
                    pageType = guideInfo.getString("custompage");
                }
                sdpInputParams.getParam().put("pageType", pageType);
            }
            // 导入数据包插件的实例对象
            ISubDataPacket service = (ISubDataPacket)TypesContainer.getOrRegisterSingletonInstance(exportPlugin);
            // 导入对应的数据包
            sdpOutputParams = service.importPacket(sdpInputParams);
        } catch (Exception e) {
            // The plugin name goes into the user message so a failing plugin can be identified.
            logger.error(e);
            sdpOutputParams.append(
                String.format(ResManager.loadKDString("调用插件 %s 进行数据处理发生异常。", "SubDataPacketDispatch_6", "sys-ricc-platform"),
                    exportPlugin), e);
            sdpOutputParams.setSuccess(false);
        }
        return sdpOutputParams;
    }

    /**
     * 创建子传输包条目行
     *
     * @param packetType 传输包类型
     * @param fileId 传输包文件ID
     * @param guideId 配置项ID
     * @param relyLevel 打包依赖深度
     * @param dataCount 传输包数据条数
     */
    public static DynamicObject createEntryRow(String packetType, Object guideId, int relyLevel, long fileId,
        String fileName, Map<String, Object> custParam, String selectedInfo, int dataCount) {
        // The id comes from the sequence of the sub packet table, and the object is created as an
        // entry of the data packet; nothing is saved here.
        long id = DB.genLongId("t_ricc_subdatapacket");
        DynamicObject subDataPacket = ORM.create().newDynamicObject("ricc_datapacket.subdatapacket");
        long lastModified = System.currentTimeMillis();
        subDataPacket.set("id", id);
        subDataPacket.set("bizobject", guideId);

        // Only config and basedata packets get a subpackettype; other packet types leave it unset.
        if (DataPacketTypeEnum.CONFIG.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_configitems");
        } else if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            subDataPacket.set("subpackettype", "ricc_basedata_item");
        }
        // Creation and update time share one timestamp, so a new row shows them equal.
        subDataPacket.set("entrycreatetime", lastModified);
        subDataPacket.set("entryupdatetime", lastModified);
        subDataPacket.set("entrystatus", PacketEntryStatusEnum.NORMAL.getVal());
        subDataPacket.set("packetnum", dataCount);
        subDataPacket.set("relylevel", relyLevel);
        subDataPacket.set("filename", fileName);
        // Both the summary and the parameters are stored twice: a 25-character blank-free short
        // form with "..." and the full text in the *_tag field.
        String selectedInfoNoBlank = StringUtils.replaceBlank(selectedInfo);
        subDataPacket.set("packetdata",
            selectedInfoNoBlank.length() > 25 ? selectedInfoNoBlank.substring(0, 25) + "..." : selectedInfoNoBlank);
        subDataPacket.set("packetdata_tag", selectedInfo);
        // custParam is stored as fastjson text, which includes any previewData and keyFields that
        // exportPacket put into it.
        String custParamStr = JSON.toJSONString(custParam);
        String custParamStrNoBlank = StringUtils.replaceBlank(custParamStr);
        subDataPacket.set("custparam",
            custParamStrNoBlank.length() > 25 ? custParamStrNoBlank.substring(0, 25) + "..." : custParamStrNoBlank);
        subDataPacket.set("custparam_tag", custParamStr);

        // Each row carries exactly one attachment, the uploaded file; getNewAttachments reads it
        // back as the first element.
        MulBasedataDynamicObjectCollection fileList =
            CommonUtil.createAttachmentField(subDataPacket.getDynamicObjectCollection("subdatapacketfile").getDynamicObjectType(), fileId);
        subDataPacket.set("subdatapacketfile", fileList);
        return subDataPacket;
    }

    /**
     * 保存子传输包
     *
     * @param selectedPacketId 选中的传输包ID
     * @param subDataPacket 新增的子传输包
     */
    public static void saveSubDataPacket(Object selectedPacketId, DynamicObject subDataPacket) {
        // The check is on the packet id; an empty id is rejected before anything is loaded.
        if (StringUtils.isBlank(selectedPacketId)) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空。", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(subDataPacket);
        saveBatchSubDataPacket(selectedPacketId, list);
    }

    /**
     * synchronized serializes callers within this JVM, so the read-modify-write of subpacketcount
     * and seq is not interleaved by concurrent saves here.
     */
    public static synchronized void saveBatchSubDataPacket(Object selectedPacketId, List<DynamicObject> subDataPackets) {
        if (subDataPackets.isEmpty()) {
            throw new RiccBizException(ResManager.loadKDString("要保存的子传输包为空。", "SubDataPacketDispatch_7", "sys-ricc-platform"));
        }
        // The whole packet is loaded and saved back with the new entries appended.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedPacketId, "ricc_datapacket");

        DynamicObjectCollection dCollection = dynamicObject.getDynamicObjectCollection("subdatapacket");
        // 检查文件大小是否超过限制，超过限制则删除上传到附件的文件
        List<DynamicObject> newAttachments = getNewAttachments(subDataPackets);
        validatePacketFileSize(dCollection, newAttachments);

        // subpacketcount grows by the number of rows added, whatever their status.
        int subpacketcount = dynamicObject.getInt("subpacketcount");
        int addSize = subDataPackets.size();
        dynamicObject.set("subpacketcount", subpacketcount + addSize);
        // Seq continues from the current entry count, e.g. with 3 entries, two new rows get seq 4
        // and 5.
        int seq = dCollection.size();
        for (int i = 0; i < addSize; i++) {
            DynamicObject subDataPacket = subDataPackets.get(i);
            subDataPacket.set("seq", seq + (i + 1));
            dCollection.add(subDataPacket);
        }
        dynamicObject.set("subdatapacket", dCollection);
        OperationResult operationResult =
            SaveServiceHelper.saveOperate("ricc_datapacket", new DynamicObject[] {dynamicObject},
                OperateOption.create());
        // When the save fails, the uploaded files are removed before the error is thrown, so no
        // stored file is left without a row.
        if (!operationResult.isSuccess()) {
            // 删除上传到附件的文件
            deleteNewAttachments(newAttachments);
            throw new RiccBizException(
                StringUtils.addPeriodIfMissing(String.format(ResManager.loadKDString("添加子传输包失败。%1$s%2$s", "SubDataPacketDispatch_8",
                    "sys-ricc-platform"), operationResult.getAllErrorInfo().toString(), operationResult.getAllErrorOrValidateInfo().toString())));
        }
    }

    /**
     * Reads each row's first attachment id and loads the matching bd_attachment records in one
     * call.
     */
    private static List<DynamicObject> getNewAttachments(List<DynamicObject> subDataPackets) {
        List<Object> attachmentIds = new ArrayList<>();
        subDataPackets.forEach(subPacket -> {
            Object attachmentId = subPacket.getDynamicObjectCollection("subdatapacketfile").get(0).get("fbasedataid");
            attachmentIds.add(attachmentId);
        });
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bd_attachment");
        DynamicObject[] loads = BusinessDataServiceHelper.load(attachmentIds.toArray(), dataEntityType);
        return new ArrayList<>(new ArrayList(Arrays.asList(loads)));
    }

    private static void validatePacketFileSize(DynamicObjectCollection dCollection,
        List<DynamicObject> newAttachments) {
        // The limit is configured in MB and compared in bytes, e.g. a limit of 100 gives
        // 104857600.
        int packSizeLimit = SysParaUtil.getPackSizeLimit();
        int allFileSize = 0;
        for (DynamicObject entry : dCollection) {
            String entryStatus = entry.getString("entrystatus");
            // Entries marked invalid do not count toward the limit; entries with no file or no
            // linked file record are skipped.
            if (!StringUtils.equals(entryStatus, PacketEntryStatusEnum.INVALID.getVal())) {
                DynamicObjectCollection attachments =
                    (DynamicObjectCollection)entry.get("subdatapacketfile");
                if (!attachments.isEmpty()) {
                    DynamicObject attachment = (DynamicObject)attachments.get(0);
                    DynamicObject fileBaseData = attachment.getDynamicObject("fbasedataid");
                    if (fileBaseData != null) {
                        int fileSize = fileBaseData.getInt("size");
                        allFileSize += fileSize;
                    }
                }
            }
        }
        // The new files' sizes are added, and exceeding the limit deletes them before throwing, so
        // nothing of this batch is kept.
        allFileSize += newAttachments.stream().mapToInt(attachment -> attachment.getInt("size")).sum();
        if (allFileSize > (packSizeLimit * 1024 * 1024)) {
            deleteNewAttachments(newAttachments);
            String msgTpl = ResManager.loadKDString(
                    "添加到传输包失败，为保障系统稳定性，传输包的总文件大小不得超过%sMB， 请添加到新的传输包传输或联系管理员在（参数设置）中调整限制。",
                    "SubDataPacketDispatch_12", "sys-ricc-platform");
            throw new RiccBizException(String.format(msgTpl, packSizeLimit));
        }
    }

    /**
     * Removes the stored files through the attachment file service, then deletes their
     * bd_attachment records.
     */
    private static void deleteNewAttachments(List<DynamicObject> newAttachments) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        newAttachments.forEach(att -> {
            String url = att.getString("url");
            if (fileService.exists(url)) {
                fileService.delete(url);
            }
        });
        List<Object> attIds = newAttachments.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        DeleteServiceHelper.delete("bd_attachment", new QFilter("id", "in", attIds).toArray());
    }

    /**
     * Basedata packets always use the standard plugin regardless of the item's settings; for other
     * packets, custom requires a class name in plugin and excel maps to the standard plugin.
     */
    public static String getPluginByImportType(String packetType, DynamicObject guide) {
        if (DataPacketTypeEnum.BASEDATA.getVal().equals(packetType)) {
            return STANDARD_PLUGIN;
        }

        String importType = guide.getString(IMPORT_TYPE);
        String guideName = guide.getString("name");
        String customConfig = guide.getString("plugin");
        String plugin = "";
        // Any unrecognized import type leaves plugin empty and ends in the error at the bottom.
        switch (importType) {
            case "custom":
                // 自定义导入插件逻辑
                if (StringUtils.isEmpty(customConfig)) {
                    throw new RiccBizException(
                            String.format(
                                    ResManager.loadKDString(
                                            "基础配置中心项%s设置的是自定义导入导出需要填写插件，请修改对应的基础配置中心项，填写二开插件。", "SubDataPacketDispatch_9",
                                            "sys-ricc-platform"),
                                    guideName));
                } else {
                    // 使用配置的自定义插件
                    plugin = customConfig;
                }
                break;
            case "excel":
                return STANDARD_PLUGIN;
            // json uses the serialized plugin unless plugin names a class whose new instance is a
            // JsonDataPacketImpl; any loading or instantiation error keeps the default.
            case "json":
                plugin = SERIALIZED_PLUGIN;
                try {
                    if (StringUtils.isNotBlank(customConfig)) {
                        Class<?> clz = Class.forName(customConfig);
                        // A throwaway instance is created only to check its type; the dispatcher
                        // later uses the registered singleton instead.
                        if (clz != null && clz.newInstance() instanceof JsonDataPacketImpl) {
                            plugin = customConfig;
                        }
                    }
                } catch (Exception e) {
                    // 加载失败时继续使用SERIALIZED_PLUGIN
                    break;
                }
                break;
            case "microService":
                // 导入类型为：微服务导入
                // 从plugin字段中获取微服务的配置信息，包含appid与servicename
                // 此处仅判断应用id与服务名是否存在，如果存在放行，不存在说明基础数据配置有误
                plugin = MICROSERVICE_PLUGIN;
                String serviceConfig = guide.getString("plugin");
                JSONObject obj = JSON.parseObject(serviceConfig);
                String appNumber = obj.getString("appid");
                String serviceName = obj.getString("servicename");
                if (StringUtils.isEmpty(appNumber) || StringUtils.isEmpty(serviceName)) {
                    throw new RiccBizException(String.format(
                        ResManager.loadKDString("基础配置中心项“%s”设置的是微服务导入导出，请确认对应的基础配置中心项是否填写微服务所在应用及微服务服务名。",
                            "SubDataPacketDispatch_10", "sys-ricc-platform"),
                        guideName));
                }
                break;
            default:
                break;
        }
        if (StringUtils.isEmpty(plugin)) {
            throw new RiccBizException(String.format(ResManager.loadKDString(
                "基础配置中心项“%s”中未设置导入导出方式，请维护后再操作。", "SubDataPacketDispatch_11", "sys-ricc-platform"), guideName));
        }

        return plugin;
    }

    /**
     * inheritPath lists ancestor form ids separated by commas; the result is true as soon as one
     * of them has the number bos_basetreetpl, and false for a blank path.
     */
    private static boolean isExtendTreeModel(FormMetadata formMetadata) {
        String inheritPath = formMetadata.getInheritPath();
        boolean isExtendTreeModel = false;
        if (StringUtils.isNotBlank(inheritPath)) {
            String[] parentIds = inheritPath.split(",");
            for (String parentId : parentIds) {
                String parentNumber = MetadataDao.getNumberById(parentId);
                if (StringUtils.equals(parentNumber, "bos_basetreetpl")) {
                    return true;
                }
            }
        }
        return isExtendTreeModel;
    }
}
