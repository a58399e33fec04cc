/*
 * Codes where a transfer packet came from: "0" created by hand, "1" uploaded, "2" transferred
 * online; getVal returns the code.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包数据来源（ricc_datapacket.datasource）
 */
public enum PacketDataSourceTypeEnum {

    /** 手工新建 */
    DATASOURCE_NEW("0"),

    /** 上传 */
    DATASOURCE_UPLOAD("1"),

    /** 在线传输 */
    DATASOURCE_TRANSFER("2");

    private final String val;

    PacketDataSourceTypeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
