/*
 * Records which entities refer to themselves and through which fields; getPropsByEntityName
 * returns the comma-separated field keys, e.g. "parent" for ricc_configtree, or null for an
 * unlisted entity.
 */
package kd.sys.ricc.common.enums;

/**
 * 自依赖单据：单据中引用自身的字段（如上级），导入时需要先导入被引用的数据
 */
public enum SelfDependenceEnum {

    /** 配置项分类树 */
    CONFIG_TREE("ricc_configtree", "parent");

    private final String entityName;

    /** 自依赖字段，多个用逗号分隔 */
    private final String props;

    SelfDependenceEnum(String entityName, String props) {
        this.entityName = entityName;
        this.props = props;
    }

    /**
     * 获取单据的自依赖字段
     *
     * @param entityName 单据标识
     * @return 逗号分隔的字段标识，非自依赖单据返回null
     */
    public static String getPropsByEntityName(String entityName) {
        if (entityName == null) {
            return null;
        }
        for (SelfDependenceEnum item : values()) {
            if (item.entityName.equals(entityName)) {
                // The lookup is exact and case-sensitive; the first constant with an equal entity
                // name wins.
                return item.props;
            }
        }
        return null;
    }
}
