/*
 * Defines the four environment roles with their stored codes and localized names and explanations;
 * fromVal turns a stored code back into a role, and getEnumExplain builds on it to give the
 * explanation text, or an empty string for an unknown code.
 */
package kd.sys.ricc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 环境角色（参数配置 envrole、环境管控分录 envtypeinfo、目标数据中心 evntype 的取值）
 */
public enum EnvRoleEnum {

    /** 开发环境 */
    DEV("dev"),

    /** 测试环境 */
    SIT("sit"),

    /** 用户验收环境 */
    UAT("uat"),

    /** 生产环境 */
    PROD("prod");

    private final String val;

    EnvRoleEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * 环境角色名称
     */
    public String getName() {
        // PROD is served by the default branch.
        switch (this) {
            case DEV:
                return ResManager.loadKDString("开发环境", "EnvRoleEnum_0", "sys-ricc-platform");
            case SIT:
                return ResManager.loadKDString("测试环境", "EnvRoleEnum_1", "sys-ricc-platform");
            case UAT:
                return ResManager.loadKDString("用户验收环境", "EnvRoleEnum_2", "sys-ricc-platform");
            default:
                return ResManager.loadKDString("生产环境", "EnvRoleEnum_3", "sys-ricc-platform");
        }
    }

    /**
     * 环境角色说明
     */
    private String getExplain() {
        // Private; reached only through getEnumExplain, and like getName it lets PROD use the
        // default branch.
        switch (this) {
            case DEV:
                return ResManager.loadKDString("开发环境：用于实施配置与二次开发，可新建、打包、下载传输包。",
                        "EnvRoleEnum_4", "sys-ricc-platform");
            case SIT:
                return ResManager.loadKDString("测试环境：用于集成测试，接收开发环境的传输包并验证配置。",
                        "EnvRoleEnum_5", "sys-ricc-platform");
            case UAT:
                return ResManager.loadKDString("用户验收环境：用于业务验收，仅同步已验证的传输包。",
                        "EnvRoleEnum_6", "sys-ricc-platform");
            default:
                return ResManager.loadKDString("生产环境：正式业务环境，仅允许上传同步已审核的传输包。",
                        "EnvRoleEnum_7", "sys-ricc-platform");
        }
    }

    /**
     * 按取值获取环境角色，找不到时返回null
     *
     * @param val 环境角色取值
     * @return EnvRoleEnum
     */
    public static EnvRoleEnum fromVal(String val) {
        // Matching is exact and case-sensitive: "DEV" or " dev" gives null, as does null itself.
        if (val == null) {
            return null;
        }
        for (EnvRoleEnum role : values()) {
            if (role.val.equals(val)) {
                return role;
            }
        }
        return null;
    }

    /**
     * 按取值获取环境角色说明，找不到时返回空字符串
     *
     * @param val 环境角色取值
     * @return 说明
     */
    public static String getEnumExplain(String val) {
        // An unknown or null code gives "" rather than null, e.g. getEnumExplain("qa") returns an
        // empty string.
        EnvRoleEnum role = fromVal(val);
        return role == null ? "" : role.getExplain();
    }
}
