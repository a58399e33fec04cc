package kd.sys.ricc.business.configitem.check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.configitem.check.configcheckitems.ConditionMustFieldCheck;
import kd.sys.ricc.business.configitem.check.configcheckitems.ConfigItemsNumberCheck;
import kd.sys.ricc.business.configitem.check.configcheckitems.DataBaseFieldsCheck;

/**
 * 配置项健康检查处理器
 * <p>
 * Built once per check bill; check runs every check item on one configuration item and keeps
 * one result row per (bill, item, check) in ricc_config_checkresult. A re-run of the same bill
 * replaces the item's earlier rows. A check item that throws is recorded as failed with the
 * error text, so one faulty page does not stop the whole run.
 */
public class ConfigCheckProcessor {

    private static final Log logger = LogFactory.getLog(ConfigCheckProcessor.class);

    /** 检查结果实体 */
    private static final String CHECK_RESULT_ENTITY = "ricc_config_checkresult";

    /** 全部检查项，按执行顺序 */
    private static final List<Class<? extends AbstractConfigCheckItem>> ALL_CHECK_ITEMS = Collections.unmodifiableList(
            Arrays.asList(ConfigItemsNumberCheck.class, DataBaseFieldsCheck.class, ConditionMustFieldCheck.class));

    private ConfigCheckProcessor() {
    }

    /**
     * 按检查单构造处理器
     *
     * @param checkBill 检查单（ricc_config_checktask）
     * @return 处理器
     */
    public static ConfigCheckProcessor build(DynamicObject checkBill) {
        return new ConfigCheckProcessor();
    }

    /**
     * 检查一个配置项并保存结果
     *
     * @param configItem  配置项（ricc_configitems）
     * @param billNo      检查单编号
     * @param checkBillId 检查单主键
     */
    public void check(DynamicObject configItem, String billNo, long checkBillId) {
        Object itemId = configItem.getPkValue();
        QFilter oldFilter = new QFilter("checktask", "=", checkBillId).and(new QFilter("configitem", "=", itemId));
        DeleteServiceHelper.delete(CHECK_RESULT_ENTITY, oldFilter.toArray());
        List<DynamicObject> results = new ArrayList<>(ALL_CHECK_ITEMS.size());
        Date checkTime = new Date();
        for (Class<? extends AbstractConfigCheckItem> itemClass : ALL_CHECK_ITEMS) {
            Map<String, Object> paramsMap = new HashMap<>(4);
            paramsMap.put("configItem", configItem);
            paramsMap.put("billNo", billNo);
            paramsMap.put("checkBillId", checkBillId);
            String checkResult;
            String log;
            try {
                AbstractConfigCheckItem checkItem = itemClass.getDeclaredConstructor().newInstance();
                checkItem.doAction(paramsMap);
                checkResult = checkItem.getCheckResult() == null ? AbstractConfigCheckItem.RESULT_SUCCESS
                        : checkItem.getCheckResult();
                log = checkItem.getLog();
            } catch (Exception e) {
                logger.error("配置项检查异常：" + itemClass.getName(), e);
                checkResult = AbstractConfigCheckItem.RESULT_FAILED;
                log = String.format(ResManager.loadKDString("检查异常：%s", "ConfigCheckProcessor_0",
                        "sys-ricc-platform"), e.getMessage() == null ? e.toString() : e.getMessage());
            }
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(CHECK_RESULT_ENTITY);
            result.set("checktask", checkBillId);
            result.set("taskno", billNo);
            result.set("configitem", itemId);
            result.set("checkitem", itemClass.getSimpleName());
            result.set("checkresult", checkResult);
            result.set("log", log == null ? "" : log);
            result.set("checktime", checkTime);
            results.add(result);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }
}
