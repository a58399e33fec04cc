package kd.sys.ricc.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>Web Api 服务基类</p><br>
 * service wraps the request in {@link ApiArgs}, runs checkParam, and unless a check cancelled the
 * call runs doService; the result is whatever the steps put into the args.
 */
public abstract class RiccWebApiService implements IWebApiService {

    private static final Log logger = LogFactory.getLog(RiccWebApiService.class);

    @Override
    public ApiResult service(Map<String, Object> params) {
        ApiArgs apiArgs = new ApiArgs(params == null ? new HashMap<>(0) : params);
        checkParam(apiArgs);
        if (!apiArgs.isCancel()) {
            doService(apiArgs);
        }
        ApiResult result = apiArgs.getResult();
        if (result == null) {
            result = ApiResult.fail(ResManager.loadKDString("服务未返回结果。", "RiccWebApiService_0",
                    "sys-ricc-platform"), "500");
        }
        return result;
    }

    /**
     * 参数校验，不通过时设置 apiArgs.setCancel(true) 及结果
     */
    protected void checkParam(ApiArgs apiArgs) {
    }

    /**
     * 执行服务，结果放入 apiArgs.setResult
     */
    protected void doService(ApiArgs apiArgs) {
        logger.info(getClass().getName() + "开始执行，参数：" + apiArgs.getParam().keySet());
    }
}
