/*
 * Holds one request's parameter map with a cancel flag and a result slot, so a check step can stop
 * the later steps and any step can leave the result that the caller reads back.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Web Api 服务参数：请求参数、是否中断、结果
 */
public class ApiArgs {

    private final Map<String, Object> param;

    /**
     * Starts false, so the service step runs unless a check sets it.
     */
    private boolean cancel;

    private ApiResult result;

    public ApiArgs(Map<String, Object> param) {
        this.param = param;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
