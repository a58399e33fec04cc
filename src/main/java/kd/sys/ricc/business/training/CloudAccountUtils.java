/*
 * Gets a one-time sign-on code for a cloud community account. It resolves the account id, either
 * the one given or the one bound to the current user. It then posts that id with the environment
 * params to the training cloud's /account/auth-code endpoint. The authCode inside the reply's data
 * is wrapped in a CustomApiResult, or else a failure is returned with an error code and message.
 */
package kd.sys.ricc.business.training;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.util.StringUtils;

/**
 * 云社区账号登录工具类
 * <p>
 * Gets one-time single sign-on codes for a cloud community account from the sign-in service of
 * the training cloud. The code opens the training pages and the front SDK as that account.
 */
public class CloudAccountUtils {

    private static final Log log = LogFactory.getLog(CloudAccountUtils.class);

    private static final String SYS_RICC_PLATFORM = "sys-ricc-platform";

    private CloudAccountUtils() {
    }

    /**
     * 获取当前用户的单点登录授权码
     *
     * @return 授权码（data）
     */
    public static CustomApiResult<String> getCloudAuthCodeNew() {
        // A null id makes the overload look up the current user's bound account.
        return getCloudAuthCodeNew(null);
    }

    /**
     * 获取云社区账号的单点登录授权码
     *
     * @param kdCloudUId 云社区用户id，为空时取当前用户绑定的账号
     * @return 授权码（data）
     */
    public static CustomApiResult<String> getCloudAuthCodeNew(String kdCloudUId) {
        String uid = StringUtils.isEmpty(kdCloudUId) ? KdCloudUtils.getCurKdCloudUId() : kdCloudUId;
        // No id was given and none is bound, so the method fails with code 1001 before any HTTP
        // call.
        if (StringUtils.isEmpty(uid)) {
            return CustomApiResult.fail("1001",
                    ResManager.loadKDString("当前用户未绑定云社区账号。", "CloudAccountUtils_0", SYS_RICC_PLATFORM));
        }
        Map<String, String> param = new HashMap<>(16);
        param.put("uid", uid);
        TrainInterfaceUtils.addEnvParam(param, true, true);
        JSONObject jsonObject = TrainInterfaceUtils.doPostHttp(param, "/account/auth-code");
        if (TrainCourseUtils.checkIsInvokeFail(jsonObject)) {
            log.error("CloudAccountUtils_getCloudAuthCode: " + (jsonObject == null ? "" : jsonObject.toJSONString()));
            // With no JSON reply at all the code is 1002. Otherwise the service's own errorCode is
            // passed on, together with its message, or the generic text when that message is
            // blank.
            String errorCode = jsonObject == null ? "1002" : String.valueOf(jsonObject.get("errorCode"));
            String message = jsonObject == null ? null : jsonObject.getString("message");
            return CustomApiResult.fail(errorCode, StringUtils.isEmpty(message)
                    ? ResManager.loadKDString("获取授权码失败。", "CloudAccountUtils_1", SYS_RICC_PLATFORM) : message);
        }
        JSONObject data = jsonObject.getJSONObject("data");
        String authCode = data == null ? null : data.getString("authCode");
        // A reply that passes the invoke check but lacks data or authCode is still a failure, with
        // code 1002.
        if (StringUtils.isEmpty(authCode)) {
            return CustomApiResult.fail("1002",
                    ResManager.loadKDString("获取授权码失败。", "CloudAccountUtils_1", SYS_RICC_PLATFORM));
        }
        return CustomApiResult.success(authCode);
    }
}
