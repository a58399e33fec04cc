package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/**
 * Web Api 服务接口，由 ApiServiceFactory 按 apiName 取得
 */
public interface IWebApiService {

    /**
     * 执行服务
     *
     * @param params 请求参数
     * @return 结果
     */
    ApiResult service(Map<String, Object> params);
}
