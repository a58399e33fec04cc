package kd.sys.ricc.business.dataref;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 特殊引用类型的数据引用查询
 * <p>
 * Finds the data that refers to the given base data outside ordinary reference fields. Each row
 * has the report's seven columns: id, referencednumber, referencedname, datatype, referenceid,
 * referencenumber, referencename.
 */
public interface IDataRefQueryBusiness {

    /**
     * 查询引用数据
     *
     * @param baseDataType 基础资料实体标识
     * @param baseDataIds  基础资料主键（文本）
     * @param objectMap    已加载的基础资料，按主键
     * @return 报表行
     */
    Collection<Object[]> obtainDataRef(String baseDataType, String[] baseDataIds, Map<Object, DynamicObject> objectMap);
}
