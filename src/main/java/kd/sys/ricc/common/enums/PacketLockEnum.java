/*
 * Codes a transfer packet's lock state, "0" unlocked and "1" locked, as getVal returns it.
 */
package kd.sys.ricc.common.enums;

/**
 * 传输包锁定状态（ricc_datapacket.lockedstatus）
 */
public enum PacketLockEnum {

    /** 未锁定 */
    NOT_LOCKED("0"),

    /** 已锁定 */
    IS_LOCKED("1");

    private final String val;

    PacketLockEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
