/*
 * Pairs weak and strong control with their stored codes "1" and "2"; getMode returns the code.
 */
package kd.sys.ricc.common.enums;

/**
 * 配置管控模式（参数配置 configtype 字段的取值，也是预置管控分录数据的分组键）
 */
public enum ControlMode {

    /** 弱管控 */
    WEAK_CONTROL("1"),

    /** 强管控 */
    STRONG_CONTROL("2");

    private final String mode;

    ControlMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
