/*
 * Checks data compare plans before an execute operation, then saves one compare report per plan
 * and hands the new report id back to the caller. The validator rejects a plan when
 * DataCompareHelper.existCompareTask returns false for it, when it is disabled, when an "item"
 * type plan has no target data center, when it has no entry rows, or when an "item" type plan's
 * rows select no data (via existDataCheck). Once validation passes, beginOperationTransaction
 * copies the plan's settings into a new ricc_datacompare_rpt record with status BEGINNING, saves
 * it, and puts the report id into the operation's custom data.
 */
package kd.sys.ricc.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.configitem.ConfigItemHelper;
import kd.sys.ricc.common.enums.CompareStatusEnum;
import kd.sys.ricc.common.helper.DataCompareHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据对比执行Op
 */
public class DataCompareExecuteOp extends AbstractOperationServicePlugIn {

    /**
     * Only delegates to the base class, so no extra fields are loaded for this operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator checks every entity on its own, and one entity can collect
        // several error messages.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object billPkId = dataEntity.getBillPkId();
                    String number = dataEntity.getBillNo();
                    String tip = null;

                    // A false result from existCompareTask blocks the plan, and the message names
                    // the plan by its bill number.
                    if (!DataCompareHelper.existCompareTask(billPkId)) {
                        // 编码为“%s”数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。
                        tip = ResManager.loadKDString("编码为“%s”数据对比方案正在执行数据对比，请等待，或新增数据对比方案再执行对比。", "DataCompareExecuteOp_0", "sys-ricc-platform", new Object[] {number});
                        addErrorMessage(dataEntity, tip);
                    }

                    // 校验生效状态
                    String enable = (String) dataEntity.getValue("enable");
                    // Only the exact string "0" counts as disabled, so a null or any other value
                    // passes this check.
                    if ("0".equals(enable)) {
                        // 执行对比失败，禁用的数据对比方案不允许执行对比，若要对比请先启用该对比方案。
                        tip = ResManager.loadKDString("执行对比失败，禁用的数据对比方案不允许执行对比，若要对比请先启用该对比方案。", "DataCompareExecuteOp_1", "sys-ricc-platform", new Object[0]);
                        addErrorMessage(dataEntity, tip);
                    }

                    // 对比类型为item时，目标数据中心不能为空
                    String compareType = (String) dataEntity.getValue("comparetype");
                    DynamicObject desAccountObj = (DynamicObject) dataEntity.getValue("targetdatacenter");
                    // Only "item" type plans need a target data center, so other compare types
                    // pass even when it is empty.
                    if (StringUtils.equals(compareType, "item") && desAccountObj == null) {
                        // 目标数据中心错误，请选择正确的目标数据中心。
                        tip = ResManager.loadKDString("目标数据中心错误，请选择正确的目标数据中心。", "DataCompareExecuteOp_2", "sys-ricc-platform", new Object[0]);
                        addErrorMessage(dataEntity, tip);
                    }

                    // 校验不要选空
                    tip = null;
                    // Resetting tip just above keeps the messages already added from being
                    // reported a second time by the check at the end.
                    DynamicObjectCollection entryData = (DynamicObjectCollection) dataEntity.getValue("ricc_compare_entry");
                    // An empty entry list reports the empty-config message, so the costlier data
                    // query below runs only when rows exist.
                    if (entryData.isEmpty()) {
                        tip = ResManager.loadKDString("对比配置信息为空，请选择需要对象的配置信息在对比。", "DataCompareExecuteOp_3", "sys-ricc-platform", new Object[0]);
                    } else if (StringUtils.equals(compareType, "item") && !existDataCheck(entryData)) {
                        // 选择进行对比的数据为空，请重新选择数据。
                        tip = ResManager.loadKDString("选择进行对比的数据为空，请重新选择数据。", "DataCompareExecuteOp_4", "sys-ricc-platform", new Object[0]);
                    }

                    // Adds at most one error for the entry checks, because the empty case and the
                    // no-data case exclude each other.
                    if (StringUtils.isNotBlank(tip)) {
                        addErrorMessage(dataEntity, tip);
                    }
                }
            }
        });
    }

    /**
     * 校验明细各行按数据选择与数据标记过滤后是否有数据
     * @param packEntity 当前明细
     * @return 是否有数据
     */
    private boolean existDataCheck(DynamicObjectCollection packEntity) {

        // Stops at the first row that fails, so one empty row fails the whole plan.
        for (DynamicObject row : packEntity) {
            DynamicObject item = (DynamicObject) row.get("itemid");
            // A row with no config item counts as having no data.
            if (item == null) {
                return false;
            }

            String importType = (String) item.get("importtype");
            // 自定义数据导入或者微服务导入则不校验
            if (StringUtils.equals(importType, "custom") || StringUtils.equals(importType, "microService")) {
                // Custom and microService imports are not checked here, so such rows always pass.
                continue;
            }

            String entityNumber = ConfigItemHelper.getEntityNumber(item.getPkValue());
            String dataSelection = row.getString("dataselection");
            String dataStore = row.getString("datastore_tag");
            // Builds the row's query from its entity number, its data selection and its data store
            // tag.
            QFilter dataFilter = DataCompareHelper.getEntryRowFilters(entityNumber, dataSelection, dataStore);

            // A null filter means the row adds no condition, so the row passes without running a
            // query.
            if (dataFilter != null) {

                List<Object> pksList = QueryServiceHelper.queryPrimaryKeys(entityNumber, dataFilter.toArray(), null, -1);
                // A filter that matches no primary keys means this row would compare nothing.
                if (pksList.isEmpty()) {
                    return false;
                }
            }
        }
        // Also reached when every row was skipped, so a plan with only custom or microService rows
        // passes.
        return true;
    }

    /**
     * Runs inside the operation transaction and saves one report for each plan.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 将对比记录id回传前端
        Map<String, String> customParam = new HashMap<>(2);
        // customParam is shared across loop turns under one key, so with plans A and B only B's
        // report id reaches the caller.
        for (DynamicObject dataEntity : dataEntities) {
            int batchCount = (int) dataEntity.get("batchcount");
            String tarCenterType = (String) dataEntity.get("tarcentertype");
            DynamicObject desAccountObj = (DynamicObject) dataEntity.get("targetdatacenter");
            // With no target data center the report stores 0 as its id, as the non-"item" compare
            // types may allow.
            long destAccountPk = desAccountObj == null ? 0L: (long) desAccountObj.getPkValue();
            String targetCenterUser = (String) dataEntity.get("targetdatacenteruser");
            Object isIgnoreCreateInfo = dataEntity.get("isignorecreateinfo");
            Object isIgnoreKey = dataEntity.get("isignorekey");
            Object isIgnoreBdId = dataEntity.get("isignorebdid");
            Object isIgnoreMultilingual = dataEntity.get("isignoremultilingual");
            String compareType = (String) dataEntity.get("comparetype");
            DynamicObject dataPacket = (DynamicObject) dataEntity.get("datapacket");
            String dataComparePlanNumber = (String) dataEntity.get("number");

            // 将对比记录保存到数据库中
            QFilter idFilter = new QFilter("number", "=", dataComparePlanNumber);
            // Reloads the plan by its number so that the report can link to that plan's primary
            // key.
            DynamicObject dataComparePlan = BusinessDataServiceHelper.loadSingleFromCache("ricc_datacompare_plan", idFilter.toArray());
            DynamicObject dataCompareRpt = BusinessDataServiceHelper.newDynamicObject("ricc_datacompare_rpt");
            // ID
            long dataCompareRptId = DB.genLongId("t_ricc_datacompare_rpt");
            // The id comes from the table's sequence before saving, so the same value can be
            // stored and also returned to the caller.
            dataCompareRpt.set("id", dataCompareRptId);
            // 编号
            String readNumber = CodeRuleServiceHelper.getNumber("ricc_datacompare_rpt", dataCompareRpt, null);
            // The bill number comes from the report entity's code rule, and only the id is set on
            // the report at this point.
            dataCompareRpt.set("billno", readNumber);
            // 对比类型
            dataCompareRpt.set("comparetype", compareType);
            // 数据包
            dataCompareRpt.set("datapacket_id", dataPacket == null ? 0 : dataPacket.getPkValue());
            // 目标数据中心类型
            dataCompareRpt.set("tarcentertype", tarCenterType);
            // 目标数据中心
            dataCompareRpt.set("targetdatacenter_id", destAccountPk);
            // 目标数据中心用户
            dataCompareRpt.set("targetdatacenteruser", targetCenterUser);
            // 对比状态
            dataCompareRpt.set("comparestatus", CompareStatusEnum.BEGINNING.getVal());
            // 数据对比方案
            dataCompareRpt.set("datacompareplan", dataComparePlan.getPkValue());
            // 忽略创建信息
            dataCompareRpt.set("isignorecreateinfo", isIgnoreCreateInfo);
            // 忽略主键
            dataCompareRpt.set("isignorekey", isIgnoreKey);
            // 忽略基础资料id
            dataCompareRpt.set("isignorebdid", isIgnoreBdId);
            // 忽略多语言文本
            dataCompareRpt.set("isignoremultilingual", isIgnoreMultilingual);
            // 批量大小
            dataCompareRpt.set("batchcount", batchCount);
            // 创建人
            dataCompareRpt.set("creator_id", UserServiceHelper.getCurrentUserId());

            // 保存
            SaveServiceHelper.saveOperate("ricc_datacompare_rpt", new DynamicObject[]{dataCompareRpt}, OperateOption.create());

            // The id is stored as a string in the shared map under the key "rptId".
            customParam.put("rptId", String.valueOf(dataCompareRptId));
            // Resets the same map on the result on each pass, so the last plan's id is what
            // remains.
            getOperationResult().setCustomData(customParam);
        }
    }
}
