/*
 * Serves bill Web API calls by routing them to a named service: the apiName parameter is resolved
 * through ApiServiceFactory, and that service's result is returned as it is.
 */
package kd.sys.ricc.api;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;

public class RiccWebApi implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        ApiResult apiResult = new ApiResult();
        Object apiName = params.get("apiName");
        // A missing apiName yields a failed result with code 400 and a "no data" payload.
        if (apiName==null) {
            //请求参数里面没有找到服务的名称
            apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform", new Object[0]));
            apiResult.setSuccess(false);
            apiResult.setErrorCode("400");
            apiResult.setMessage(ResManager.loadKDString("请求参数中API名称：apiName为空，无法获取服务端的相应服务。", "RiccWebApi_1", "sys-ricc-platform", new Object[0]));
            return apiResult;
        }
        // A blank name makes the factory return null, which is answered here with code 404, while
        // an unregistered name throws from the factory and never reaches that branch.
        RiccWebApiService apiService = (RiccWebApiService) ApiServiceFactory.getService(apiName.toString());
        if(apiService == null){
            //根据服务的名称没有找到相应服务
            apiResult.setData(ResManager.loadKDString("没有数据", "RiccWebApi_0", "sys-ricc-platform", new Object[0]));
            apiResult.setSuccess(false);
            apiResult.setErrorCode("404");
            apiResult.setMessage(MessageFormat.format(ResManager.loadKDString("请求参数中API名称：{0}没有找到相应服务，可能是未定义服务，或服务插件不存在，或服务实例化失败，请检查 API服务注册表。" , "RiccWebApi_2", "sys-ricc-platform", new Object[0]),apiName));
            return apiResult;
            
        }

        apiResult = apiService.service(params);
        return apiResult;
    }
}
