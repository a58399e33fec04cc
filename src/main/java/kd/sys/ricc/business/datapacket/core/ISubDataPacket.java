package kd.sys.ricc.business.datapacket.core;

import java.util.Map;

import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * <p>子传输包插件</p><br>
 * A plugin packs the data of one configuration item into a sub-packet file (export) and puts
 * such a file into this environment (import). Plugins are created by class name as shared
 * singletons, so they must have a public no-arg constructor and keep no per-call state.
 * The data compare services are optional: their default gives null, which callers take as
 * "nothing"; an implementation returns a map with a boolean "success", and "errMessage" or
 * "data" / "dataCompareResult".
 *
 * @see SubDataPacketDispatch
 */
public interface ISubDataPacket {

    /**
     * 导出数据，生成子传输包文件
     *
     * @param sdpInputParams 输入参数
     * @return 导出结果
     */
    SdpOutputParams exportPacket(SdpInputParams sdpInputParams);

    /**
     * 导入子传输包文件
     *
     * @param sdpInputParams 输入参数
     * @return 导入结果
     */
    SdpOutputParams importPacket(SdpInputParams sdpInputParams);

    /**
     * 提供数据（数据对比/预览的数据源）
     *
     * @param params 参数
     * @return 结果，不支持时为null
     */
    default Map<String, Object> provideData(Map<String, Object> params) {
        return null;
    }

    /**
     * 数据对比
     *
     * @param params 参数
     * @return 结果，不支持时为null
     */
    default Map<String, Object> compareData(Map<String, Object> params) {
        return null;
    }

    /**
     * 解析子传输包文件中的数据
     *
     * @param params 参数
     * @return 结果，不支持时为null
     */
    default Map<String, Object> parseUrlData(Map<String, Object> params) {
        return null;
    }

    /**
     * 获取目标环境中对应的实体数据
     *
     * @param params 参数
     * @return 结果，不支持时为null
     */
    default Map<String, Object> getTargetEntityData(Map<String, Object> params) {
        return null;
    }
}
