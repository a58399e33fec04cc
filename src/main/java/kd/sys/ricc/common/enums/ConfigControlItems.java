/*
 * Lists environment-control entry field keys as constants; getValue gives the key, such as
 * "changepermtype", whose stored values BaseDataRightEnum codes.
 */
package kd.sys.ricc.common.enums;

/**
 * 配置管控项，值为参数配置环境管控分录（enventry）中对应的字段标识
 */
public enum ConfigControlItems {

    /** 支持配置打包 */
    CAN_ADD_PACKET("canaddpacket"),

    /** 支持远程同步 */
    CAN_REMOTE_SYNC("canremotesync"),

    /** 基础资料变更权限 */
    CHANGE_PERM_TYPE("changepermtype");

    private final String value;

    ConfigControlItems(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
