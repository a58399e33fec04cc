package kd.sys.ricc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 恢复出厂设置操作插件
 * Clears the eight groups of data that the parameter settings form lists in its confirm
 * (InitConfigFormPlugin.restoreFactorySettingConfirm), in that order; preset pack schemes stay, and
 * the preset scheme configuration row is put back in its preset state (its key alone).
 * Nothing is saved afterwards, so the form's following "new" starts from the presets.
 */
public class ClearDataOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 参数配置、连接数据中心、集成同步方案设置、传输包、日志
        for (String entity : new String[] {"ricc_initconfig", "ricc_destaccount", "ricc_schemeconfig",
                "ricc_datapacket", "ricc_log"}) {
            DeleteServiceHelper.delete(entity, new QFilter[0]);
        }
        // 预置的集成同步方案配置（集成初始化与方案升级读取）恢复为预置状态
        DynamicObject schemeConfig = BusinessDataServiceHelper.newDynamicObject("ricc_schemeconfig");
        schemeConfig.set("id", 1384008697021203456L);
        SaveServiceHelper.save(new DynamicObject[] {schemeConfig});
        // 非预置的批量打包方案
        DeleteServiceHelper.delete("ricc_packscheme", new QFilter("ispreset", "!=", Boolean.TRUE).toArray());
        // 数据对比报告、数据对比方案
        DeleteServiceHelper.delete("ricc_datacompare_rpt", new QFilter[0]);
        DeleteServiceHelper.delete("ricc_datacompare_plan", new QFilter[0]);
        e.setDataEntities(new DynamicObject[0]);
    }
}
