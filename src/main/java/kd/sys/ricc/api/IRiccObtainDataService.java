package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;

/**
 * 数据获取服务（openapi obtainData 按 bizType 分派的实现接口）
 * <p>
 * Implemented per business type and registered in RiccObtainDataServiceEnum; called by the
 * open API on the target data center and in-process when the target is the current one.
 */
public interface IRiccObtainDataService {

    /**
     * 获取数据
     *
     * @param params 请求参数
     * @return 结果
     */
    CustomApiResult<Object> obtainData(Map<String, Object> params);
}
