/*
 * Holds the string codes of a compare report's run state; DataCompareHelper treats reports still
 * at BEGINNING ("1") as possibly running.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据对比报告的执行状态（comparestatus）
 */
public enum CompareStatusEnum {

    /** 未开始 */
    NO_START("0"),

    /** 对比中 */
    BEGINNING("1"),

    /** 已完成 */
    FINISHED("2"),

    /** 异常终止 */
    UNUSUAL_STOP("3");

    private final String val;

    CompareStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
