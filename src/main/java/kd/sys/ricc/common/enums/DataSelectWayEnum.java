/*
 * Pairs each way of choosing data with the one-letter code that is stored in the field.
 */
package kd.sys.ricc.common.enums;

/**
 * 数据选择方式（分录 dataselection 字段的取值）
 */
public enum DataSelectWayEnum {

    /** 按条件过滤 */
    FILTER_SELECT_WAY("A"),

    /** 手工选择 */
    MANUAL_SELECT_WAY("B");

    /**
     * Compare stored field values with this code, not with the constant's name.
     */
    private final String val;

    DataSelectWayEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
