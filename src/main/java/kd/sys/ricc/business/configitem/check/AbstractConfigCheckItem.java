package kd.sys.ricc.business.configitem.check;

import java.util.Map;

/**
 * 配置项检查项基类
 * <p>
 * A check item looks at one configuration item (paramsMap "configItem") in doAction and records
 * its outcome through setCheckResult ("success", "failed" or "ignore") and an optional log text.
 * ConfigCheckProcessor makes a new instance for every check it runs, so nothing carries over.
 */
public abstract class AbstractConfigCheckItem {

    /** 检查结果：通过 */
    public static final String RESULT_SUCCESS = "success";

    /** 检查结果：不通过 */
    public static final String RESULT_FAILED = "failed";

    private String checkResult;

    private String log;

    /**
     * 执行检查
     *
     * @param paramsMap 参数，configItem 为待检查的配置项
     */
    public abstract void doAction(Map<String, Object> paramsMap);

    protected void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    protected void setLog(String log) {
        this.log = log;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public String getLog() {
        return log;
    }
}
