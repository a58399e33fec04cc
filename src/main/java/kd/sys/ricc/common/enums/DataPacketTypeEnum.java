/*
 * Gives the stored code of each packet type, config "1", metadata "2" and base data "3", returned
 * by getVal.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包类型（ricc_datapacket.packettype），子包导入类型也沿用此取值
 */
public enum DataPacketTypeEnum {

    /** 配置 */
    CONFIG("1"),

    /** 元数据 */
    METADATA("2"),

    /** 基础资料 */
    BASEDATA("3");

    private final String val;

    DataPacketTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
