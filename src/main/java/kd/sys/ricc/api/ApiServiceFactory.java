/*
 * Resolves a Web API name to a service instance: a static table maps each name to a class name,
 * and that class is fetched or registered as a singleton through TypesContainer.
 */
package kd.sys.ricc.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.exception.RiccBizException;

/**
 * Web Api 服务工厂
 */
public class ApiServiceFactory {

    private static Map<String,String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("transfer","kd.sys.ricc.api.service.DataPkgTransferAndSynService");
    }

    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String apiName) {

        // An empty name yields null rather than an error, so callers must check for null.
        if (StringUtils.isEmpty(apiName)) {
            return null;
        }
        String serviceName = serviceMap.get(apiName);

        // A name absent from the table, that is anything other than "transfer", throws instead of
        // returning null.
        if (StringUtils.isEmpty(serviceName)) {
            throw new RiccBizException(String.format(ResManager.loadKDString("%s对应的服务实现在ApiServiceFactory中未找到。",  "ApiServiceFactory_0", "sys-ricc-platform", new Object[0]), apiName));
        }

        IWebApiService apiService = (IWebApiService) TypesContainer.getOrRegisterSingletonInstance(serviceName);

        return apiService;
    }

    private ApiServiceFactory() {
    }
}
