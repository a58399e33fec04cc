package kd.sys.ricc.api.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.result.CustomApiResult;
import kd.sys.ricc.api.IRiccObtainDataService;
import kd.sys.ricc.business.metadata.log.MetaLogDataHelper;

/**
 * 获取当前数据中心的元数据版本日志（metaLog）
 * <p>
 * Input: metaIds, the metadata ids whose logs are wanted. Result: the MetaLog list, as the local
 * branch of MetaLogDataHelper.getTarMetaLogDatas returns it.
 */
public class MetaLogApiServiceImpl implements IRiccObtainDataService {

    @Override
    public CustomApiResult<Object> obtainData(Map<String, Object> params) {
        Object ids = params.get("metaIds");
        List<String> metaIds = new ArrayList<>();
        // The ids arrive as a JSON array from another data center, so each item is read as text.
        if (ids instanceof Collection) {
            for (Object id : (Collection<?>) ids) {
                if (id != null) {
                    metaIds.add(id.toString());
                }
            }
        } else if (ids != null) {
            metaIds.add(ids.toString());
        }
        return CustomApiResult.success(MetaLogDataHelper.getMetaDataLog(metaIds));
    }
}
