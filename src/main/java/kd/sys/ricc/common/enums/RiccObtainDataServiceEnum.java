/*
 * Routes an obtainData request to its service: each constant pairs a bizType key with an
 * implementation class name, getType exposes the key, and getServiceByType loads the matching
 * class as a singleton through TypesContainer.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.api.IRiccObtainDataService;

/**
 * 数据获取服务类型（openapi obtainData 的 bizType）与实现类的对应关系
 */
public enum RiccObtainDataServiceEnum {

    /** 数据对比：获取目标数据中心的数据 */
    COMPARE_GET_DATA("compareGetData", "kd.sys.ricc.api.service.CompareGetDataApiServiceImpl"),

    /** 元数据版本日志 */
    META_LOG("metaLog", "kd.sys.ricc.api.service.MetaLogApiServiceImpl");

    private static final Log logger = LogFactory.getLog(RiccObtainDataServiceEnum.class);

    private final String type;

    private final String serviceClass;

    RiccObtainDataServiceEnum(String type, String serviceClass) {
        this.type = type;
        this.serviceClass = serviceClass;
    }

    public String getType() {
        return type;
    }

    /**
     * 按类型获取数据获取服务，类型未知或实现类不可用时返回null
     *
     * @param type 服务类型
     * @return IRiccObtainDataService
     */
    public static IRiccObtainDataService getServiceByType(String type) {
        if (type == null) {
            return null;
        }
        // The type must match exactly, with no trimming or case folding, so "metaLog " or
        // "metalog" returns null.
        for (RiccObtainDataServiceEnum item : values()) {
            if (item.type.equals(type)) {
                // A failure to load, create or cast the class is logged and answered with null,
                // the same result as an unknown type.
                try {
                    return (IRiccObtainDataService) TypesContainer.getOrRegisterSingletonInstance(item.serviceClass);
                } catch (RuntimeException e) {
                    logger.error("数据获取服务实现类不可用：" + item.serviceClass, e);
                    return null;
                }
            }
        }
        return null;
    }
}
