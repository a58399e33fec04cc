/*
 * Computes the next order code for a new tree node or a new config item. It queries the existing
 * siblings or group members, adds rows from the current save that are not yet stored, and lets
 * nextSegment take the highest number at the node's level plus one. The parent's or group's own
 * code becomes the prefix, so codes nest as 001, 001.003 and so on. Both public methods only read
 * through QueryServiceHelper and the given lists.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排序号工具类。排序号按层级以“.”分段，每段三位，如 001.003
 */
public class ImplOrderUtil {

    private static final String SEPARATOR = ".";

    private ImplOrderUtil() {
    }

    /**
     * 获取树节点在上级节点下的新排序号：上级排序号加上同级（含本次尚未保存的）最大段号加一
     *
     * @param entity      树实体标识
     * @param orderField  排序号字段
     * @param parentLevel 上级节点层级，根节点为0
     * @param parentId    上级节点主键，根节点为0
     * @param unsaved     本次保存中新增、尚未保存的节点
     */
    public static String getTreeNewOrder(String entity, String orderField, int parentLevel, long parentId,
            List<DynamicObject> unsaved) {
        String prefix = "";
        // A parentId of 0 means the root, so no prefix is looked up; a parent without a code also
        // leaves the prefix empty.
        if (parentId != 0L) {
            DynamicObject parent = QueryServiceHelper.queryOne(entity, orderField,
                    new QFilter("id", "=", parentId).toArray());
            if (parent != null && StringUtils.isNotEmpty(parent.getString(orderField))) {
                prefix = parent.getString(orderField) + SEPARATOR;
            }
        }
        // Root siblings are rows whose parent is 0 or null.
        QFilter filter = parentId == 0L ? new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))
                : new QFilter("parent", "=", parentId);
        List<DynamicObject> siblings = new ArrayList<>(QueryServiceHelper.query(entity, orderField, filter.toArray()));
        // Unsaved rows count only if their parent_id equals parentId and they already carry a
        // code, because nextSegment skips empty codes.
        unsaved.stream().filter(row -> row.getLong("parent_id") == parentId).forEach(siblings::add);
        return prefix + nextSegment(siblings, orderField, parentLevel + 1);
    }

    /**
     * 获取分组下配置项的新排序号：分组排序号加上组内（含本次尚未保存的）最大段号加一
     *
     * @param entity          配置项实体标识
     * @param orderField      配置项排序号字段
     * @param groupOrderField 分组排序号字段
     * @param groupEntity     分组实体标识
     * @param group           分组，可为空
     * @param unsaved         本次保存中尚未保存的配置项
     */
    @SafeVarargs
    public static String getNewOder(String entity, String orderField, String groupOrderField, String groupEntity,
            DynamicObject group, List<DynamicObject>... unsaved) {
        String prefix = "";
        int level = 1;
        QFilter filter;
        if (group != null) {
            Object groupId = group.getPkValue();
            String groupOrder = null;
            DynamicObject groupData = QueryServiceHelper.queryOne(groupEntity, groupOrderField,
                    new QFilter("id", "=", groupId).toArray());
            if (groupData != null) {
                groupOrder = groupData.getString(groupOrderField);
            }
            if (StringUtils.isNotEmpty(groupOrder)) {
                prefix = groupOrder + SEPARATOR;
                // The level follows the depth of the group's code. For example, group "002.001"
                // gives level 3 and prefix "002.001."; a group without a code keeps level 1 and an
                // empty prefix.
                level = groupOrder.split("\\.").length + 1;
            }
            filter = new QFilter("group", "=", groupId);
        } else {
            // Without a group, the members are items whose group is 0 or null.
            filter = new QFilter("group", "=", 0L).or(new QFilter("group", "is null", null));
        }
        List<DynamicObject> items = new ArrayList<>(QueryServiceHelper.query(entity, orderField, filter.toArray()));
        // Unsaved items are matched on group_id against this id, which is 0 when there is no
        // group.
        long groupId = group == null ? 0L : group.getLong("id");
        for (List<DynamicObject> rows : unsaved) {
            rows.stream().filter(row -> row.getLong("group_id") == groupId).forEach(items::add);
        }
        return prefix + nextSegment(items, orderField, level);
    }

    /**
     * 同级排序号中指定层级段的最大值加一，格式化为三位
     */
    private static String nextSegment(List<DynamicObject> rows, String orderField, int level) {
        int max = 0;
        for (DynamicObject row : rows) {
            String order = row.getString(orderField);
            if (StringUtils.isEmpty(order)) {
                continue;
            }
            String[] segments = order.split("\\.");
            // A code shorter than the level falls back to its last segment. For example, "001.002"
            // and "001.007" at level 2 give max 7 and the result "008"; with no usable codes the
            // result is "001".
            String segment = segments.length >= level ? segments[level - 1] : segments[segments.length - 1];
            try {
                max = Math.max(max, Integer.parseInt(segment.trim()));
            } catch (NumberFormatException e) {
                // A segment that is not a number does not take part in the numbering.
            }
        }
        // %03d pads to three digits but does not cap, so a max of 999 gives "1000".
        return String.format("%03d", max + 1);
    }
}
