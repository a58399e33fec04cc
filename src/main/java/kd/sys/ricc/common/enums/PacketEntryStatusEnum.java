/*
 * Codes a sub-packet entry as normal ("0") or voided ("1"); getVal returns the stored code.
 */
package kd.sys.ricc.common.enums;

/**
 * 子数据包分录状态（subdatapacket.entrystatus）
 */
public enum PacketEntryStatusEnum {

    /** 正常 */
    NORMAL("0"),

    /** 作废 */
    INVALID("1");

    private final String val;

    PacketEntryStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
