/*
 * Maps each base data change-permission setting to its stored string code, which getVal returns,
 * e.g. "2" for no add or change right.
 */
package kd.sys.ricc.common.enums;

/**
 * 基础资料变更权限类型（环境管控分录 changepermtype 字段的取值）
 */
public enum BaseDataRightEnum {

    /** 未配置（无数据） */
    NO_DATA("0"),

    /** 有新增和修改权限 */
    HAVE_NEWANDCHANGE_PERM("1"),

    /** 无新增和修改权限 */
    NO_NEWANDCHANGE_PERM("2");

    private final String val;

    BaseDataRightEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
