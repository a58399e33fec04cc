/*
 * Codes the two packing modes, "1" direct add and "2" one-key pack, returned by getValue.
 */
package kd.sys.ricc.common.enums;

/**
 * 打包方式
 */
public enum PackMode {

    /** 直接添加到传输包 */
    ADD_DIRECTLY("1"),

    /** 一键打包 */
    ONE_KEY_PACK("2");

    private final String value;

    PackMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
