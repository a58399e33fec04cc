/*
 * Gives each compare outcome its stored code, "0" to "2"; DataCompareHelper writes these into each
 * row's compareResult.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据对比结果
 */
public enum CompareDataResultEnum {

    /** 无差异 */
    NO_DIFFERENCE("0"),

    /** 有差异 */
    DIFFERENCE("1"),

    /** 忽略 */
    IGNORE("2");

    private final String val;

    CompareDataResultEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
