package kd.sys.ricc.business.training;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 培训配置工具类
 * <p>
 * Reads the environment binding (ricc_trainconfig: the secret and the environment id, both kept
 * encrypted) and the training cloud's addresses. The addresses are settings: the system property
 * "ricc.training.url" gives the base of all three; "ricc.training.api", "ricc.training.service" and
 * "ricc.training.sso" override one each, and "ricc.training.runtime" gives the front SDK's runtime.
 */
public class TrainConfigUtils {

    private static final String KEY_URL = "ricc.training.url";

    private static final String KEY_API = "ricc.training.api";

    private static final String KEY_SERVICE = "ricc.training.service";

    private static final String KEY_SSO = "ricc.training.sso";

    private static final String KEY_RUNTIME = "ricc.training.runtime";

    private static final String DEFAULT_RUNTIME = "production";

    private TrainConfigUtils() {
    }

    /**
     * 获取培训配置（唯一一条），没有时返回null
     *
     * @return 培训配置
     */
    public static DynamicObject getTrainConfig() {
        DynamicObject[] configs = BusinessDataServiceHelper.load("ricc_trainconfig", "id, secret, environmentid", null);
        if (configs == null || configs.length == 0) {
            return null;
        }
        return configs[0];
    }

    /**
     * 环境是否已绑定（已保存密钥和环境id）
     */
    public static boolean isEnvBound() {
        DynamicObject config = getTrainConfig();
        return config != null && StringUtils.isNotEmpty(config.getString("secret"))
                && StringUtils.isNotEmpty(config.getString("environmentid"));
    }

    /**
     * 解密后的密钥，未绑定时为null
     */
    public static String getSecret() {
        DynamicObject config = getTrainConfig();
        return config == null ? null : getDecryptString(config.getString("secret"));
    }

    /**
     * 解密后的环境id，未绑定时为null
     */
    public static String getEnvironmentId() {
        DynamicObject config = getTrainConfig();
        return config == null ? null : getDecryptString(config.getString("environmentid"));
    }

    /**
     * 加密
     *
     * @param plain 明文
     * @return 密文
     */
    public static String getEncryptString(String plain) {
        return Encrypters.encode(plain);
    }

    /**
     * 解密
     *
     * @param cipherText 密文
     * @return 明文
     */
    public static String getDecryptString(String cipherText) {
        return Encrypters.decode(cipherText);
    }

    /**
     * 获取云端地址配置
     *
     * @return 云端配置
     */
    public static CloudTrainConfig getCloudConfig() {
        String base = trimSlash(System.getProperty(KEY_URL));
        CloudTrainConfig config = new CloudTrainConfig();
        config.setApiHttp(setting(KEY_API, base));
        config.setServiceHttp(setting(KEY_SERVICE, base));
        config.setCloudHttp(setting(KEY_SSO, base));
        config.setRuntime(setting(KEY_RUNTIME, DEFAULT_RUNTIME));
        if (StringUtils.isEmpty(config.getApiHttp())) {
            throw new KDBizException(ResManager.loadKDString("未配置培训云端地址。", "TrainConfigUtils_0", "sys-ricc-platform"));
        }
        return config;
    }

    private static String setting(String key, String dflt) {
        String value = trimSlash(System.getProperty(key));
        return StringUtils.isEmpty(value) ? dflt : value;
    }

    private static String trimSlash(String url) {
        if (url == null) {
            return null;
        }
        String value = url.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }
}
