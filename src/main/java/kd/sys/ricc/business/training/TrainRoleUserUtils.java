/*
 * Stores, for each role id, a set of user ids as one sorted comma-separated text row, and reads
 * all rows back into a role-to-user-set map. Callers may change that map and pass it to
 * saveRoleUserMap together with the roles they touched; only those roles are written back.
 */
package kd.sys.ricc.business.training;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 角色人员快照工具类
 * <p>
 * Keeps the last seen enabled users of each role used by course assignments
 * (ricc_trainroleuser: roleid, userids as comma-separated ids), so a later look can tell which
 * users are new to a role.
 */
public class TrainRoleUserUtils {

    private static final String ENTITY = "ricc_trainroleuser";

    private TrainRoleUserUtils() {
    }

    /**
     * 读取角色对应用户的快照（可修改的map）
     *
     * @return 角色id - 用户id
     */
    public static Map<String, Set<Long>> getRoleUserMap() {
        // If two rows share a role id, the row loaded later replaces the earlier one.
        Map<String, Set<Long>> roleUserMap = new HashMap<>(16);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "roleid, userids", null);
        for (DynamicObject row : rows) {
            roleUserMap.put(row.getString("roleid"), toUserSet(row.getString("userids")));
        }
        return roleUserMap;
    }

    /**
     * 保存指定角色的用户快照
     *
     * @param roleIds     角色id
     * @param roleUserMap 角色id - 用户id
     */
    public static void saveRoleUserMap(List<String> roleIds, Map<String, Set<Long>> roleUserMap) {
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        // Duplicate role ids are removed first, so each role is written once.
        List<String> ids = roleIds.stream().distinct().collect(Collectors.toList());
        QFilter qFilter = new QFilter("roleid", "in", ids);
        DynamicObject[] rows = BusinessDataServiceHelper.load(ENTITY, "roleid, userids", qFilter.toArray());
        // Duplicate stored rows of one role collapse to the last one loaded, and only that row is
        // updated.
        Map<String, DynamicObject> rowMap = Arrays.stream(rows)
                .collect(Collectors.toMap(e -> e.getString("roleid"), e -> e, (n1, n2) -> n2));
        DynamicObject[] toSaves = ids.stream().map(roleId -> {
            DynamicObject row = rowMap.get(roleId);
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("roleid", roleId);
            }
            // A role absent from the map is saved with an empty user list rather than skipped.
            Set<Long> users = roleUserMap.getOrDefault(roleId, new HashSet<>(16));
            // Ids are sorted ascending, so {30, 4, 12} is stored as "4,12,30".
            row.set("userids", users.stream().sorted().map(String::valueOf).collect(Collectors.joining(",")));
            return row;
        }).toArray(DynamicObject[]::new);
        SaveServiceHelper.save(toSaves);
    }

    private static Set<Long> toUserSet(String text) {
        Set<Long> users = new HashSet<>(16);
        if (StringUtils.isEmpty(text)) {
            return users;
        }
        // Blank pieces, such as the one in "1,,2", are skipped; a non-numeric piece makes
        // Long.valueOf throw NumberFormatException.
        for (String id : text.split(",")) {
            if (StringUtils.isNotEmpty(id.trim())) {
                users.add(Long.valueOf(id.trim()));
            }
        }
        return users;
    }
}
