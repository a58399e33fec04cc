package kd.sys.ricc.business.datapacket.core.impl.microservice;

import java.util.Map;

/**
 * 微服务调用参数
 * Which service of which cloud/app is called, with which method, and the one Map handed to it.
 */
public class MicroServiceParam {

    /** 云编码，为空时调用平台服务 */
    private String cloudNumber;

    /** 应用编码 */
    private String appNumber;

    /** 服务名称 */
    private String serviceName;

    /** 方法名称 */
    private String methodName;

    /** 方法入参，远程方法只接收这一个Map参数 */
    private Map<String, Object> paras;

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * The varargs of the dispatch call: one element, the parameter map.
     */
    public Object[] getParas() {
        return new Object[]{paras};
    }

    public void setParas(Map<String, Object> paras) {
        this.paras = paras;
    }

    @Override
    public String toString() {
        return "MicroServiceParam{cloudNumber=" + cloudNumber + ", appNumber=" + appNumber + ", serviceName="
                + serviceName + ", methodName=" + methodName + ", paraKeys="
                + (paras == null ? null : paras.keySet()) + "}";
    }
}
