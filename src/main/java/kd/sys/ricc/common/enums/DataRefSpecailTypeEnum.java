/*
 * Looks up the query implementation for a special reference type: each constant pairs a type key
 * with an implementation class name, and getServiceByType loads the matching class as a singleton
 * through TypesContainer.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sys.ricc.business.dataref.IDataRefQueryBusiness;

/**
 * 数据引用查询的特殊引用类型（specialtype）与查询实现类的对应关系
 */
public enum DataRefSpecailTypeEnum {

    /** 凭证模板 */
    VCHTEMPLATE("ai_vchtemplate", "kd.sys.ricc.business.dataref.VchtemplateRefQueryBusinessImpl");

    private static final Log logger = LogFactory.getLog(DataRefSpecailTypeEnum.class);

    private final String type;

    private final String serviceClass;

    DataRefSpecailTypeEnum(String type, String serviceClass) {
        this.type = type;
        this.serviceClass = serviceClass;
    }

    /**
     * 按特殊引用类型获取查询实现，类型未知时返回null
     *
     * @param type 特殊引用类型
     * @return IDataRefQueryBusiness
     */
    public static IDataRefQueryBusiness getServiceByType(String type) {
        if (type == null) {
            return null;
        }
        // Only the argument is trimmed, so " ai_vchtemplate " matches while a differently cased
        // key does not.
        String key = type.trim();
        for (DataRefSpecailTypeEnum item : values()) {
            if (item.type.equals(key)) {
                try {
                    // A class that cannot be loaded, created or cast to IDataRefQueryBusiness is
                    // logged and answered with null, the same result as an unknown type.
                    return (IDataRefQueryBusiness) TypesContainer.getOrRegisterSingletonInstance(item.serviceClass);
                } catch (RuntimeException e) {
                    logger.error("数据引用查询实现类不可用：" + item.serviceClass, e);
                    return null;
                }
            }
        }
        return null;
    }
}
