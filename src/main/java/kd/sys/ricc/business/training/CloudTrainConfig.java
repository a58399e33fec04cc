package kd.sys.ricc.business.training;

import java.io.Serializable;

/**
 * 培训云端配置
 * <p>
 * Addresses of the training cloud: the REST interface, the training web site (learning list page)
 * and the single sign-on entry, plus the runtime tag the front SDK is started with.
 */
public class CloudTrainConfig implements Serializable {

    private static final long serialVersionUID = -1503650364117938531L;

    /**
     * 接口地址
     */
    private String apiHttp;

    /**
     * 培训站点地址
     */
    private String serviceHttp;

    /**
     * 单点登录地址
     */
    private String cloudHttp;

    /**
     * 前端sdk运行环境
     */
    private String runtime;

    public String getApiHttp() {
        return apiHttp;
    }

    public void setApiHttp(String apiHttp) {
        this.apiHttp = apiHttp;
    }

    public String getServiceHttp() {
        return serviceHttp;
    }

    public void setServiceHttp(String serviceHttp) {
        this.serviceHttp = serviceHttp;
    }

    public String getCloudHttp() {
        return cloudHttp;
    }

    public void setCloudHttp(String cloudHttp) {
        this.cloudHttp = cloudHttp;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }
}
