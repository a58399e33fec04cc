/*
 * Exposes an OpenAPI POST endpoint through which this data centre hands out data on request.
 * obtainData may set the request language from lang, then looks up an IRiccObtainDataService for
 * the bizType parameter through RiccObtainDataServiceEnum. When no service matches it returns a
 * 500 failure; otherwise it passes the whole parameter map to that service and returns its result
 * unchanged.
 */
package kd.sys.ricc.api;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.common.enums.RiccObtainDataServiceEnum;

/**
 * openapi 对外提供中台的数据获取
 */

@ApiController(value = "ricc", desc = "riccWeb")
@ApiMapping(value = "openApi/data")
public class RiccObtainDataApi {

    private static final Log logger = LogFactory.getLog(RiccObtainDataApi.class);

    /**
     * 获取目标数据中心的数据
     */
    @ApiPostMapping(value = "/obtainData", desc = "获取目标数据中心的数据")
    public CustomApiResult<Object> obtainData(@ApiRequestBody("需要的参数") Map<String, Object> params)
    {
        logger.info("目标数据中心接口调用成功，数据处理中...");
        // The language is set before any error text is loaded, so a failure message follows the
        // caller's locale.
        if (params.get("lang") != null)
        {
            String locale = (String)params.get("lang");
            RequestContext.getOrCreate().setLang(Lang.from(locale));
        }
        String type = (String) params.get("bizType");
        IRiccObtainDataService service = RiccObtainDataServiceEnum.getServiceByType(type);
        if(service == null)
        {
            String errorMsg = String.format(ResManager.loadKDString("参数类型异常，找不到类型为%s数据获取实现方法。","RiccObtainDataApi_2","sys-ricc-platform", new Object[0]), type);
            logger.info("kd.sys.ricc.api.RiccObtainDataApi.obtainData:" + errorMsg);
            return CustomApiResult.fail("500", errorMsg);
        }
        return service.obtainData(params);
    }
}
