/*
 * Reads the cloud community account ids bound to local users from ricc_cloudaccount, matching its
 * user field and returning its uid field. It works either for one user, the current one by
 * default, or for a collection of users.
 */
package kd.sys.ricc.business.training;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 云社区账号工具类
 * <p>
 * Maps local users to their bound cloud community account ids (ricc_cloudaccount: user, uid).
 */
public class KdCloudUtils {

    private static final String ENTITY = "ricc_cloudaccount";

    private KdCloudUtils() {
    }

    /**
     * 当前用户绑定的云社区用户id，未绑定时为null
     *
     * @return 云社区用户id
     */
    public static String getCurKdCloudUId() {
        return getKdCloudUId(UserServiceHelper.getCurrentUserId());
    }

    /**
     * 用户绑定的云社区用户id，未绑定时为null
     *
     * @param userId 用户id
     * @return 云社区用户id
     */
    public static String getKdCloudUId(long userId) {
        QFilter qFilter = new QFilter("user", "=", userId);
        DynamicObjectCollection accounts = QueryServiceHelper.query(ENTITY, "uid", qFilter.toArray());
        // If several rows match the user, the first non-empty uid in query order is returned. Rows
        // with an empty uid are skipped, and null means no usable binding.
        for (DynamicObject account : accounts) {
            String uid = account.getString("uid");
            if (StringUtils.isNotEmpty(uid)) {
                return uid;
            }
        }
        return null;
    }

    /**
     * 用户绑定的云社区用户id，未绑定的用户跳过
     *
     * @param userIds 用户id
     * @return 云社区用户id
     */
    public static List<String> getBindingCloudUserUIds(Collection<?> userIds) {
        List<String> uids = new ArrayList<>(16);
        // Null or empty input returns an empty list without querying.
        if (userIds == null || userIds.isEmpty()) {
            return uids;
        }
        // Ids may arrive as Long or String. Each non-null value is parsed through its string form,
        // so a value that is not a number, such as "abc", throws NumberFormatException. Duplicates
        // are dropped before the "in" query.
        List<Long> ids = userIds.stream().filter(e -> e != null && StringUtils.isNotEmpty(String.valueOf(e)))
                .map(e -> Long.valueOf(String.valueOf(e))).distinct().collect(Collectors.toList());
        QFilter qFilter = new QFilter("user", "in", ids);
        DynamicObjectCollection accounts = QueryServiceHelper.query(ENTITY, "uid", qFilter.toArray());
        for (DynamicObject account : accounts) {
            String uid = account.getString("uid");
            // Two users bound to the same uid give it only once, and the list keeps the order in
            // which each uid is first seen.
            if (StringUtils.isNotEmpty(uid) && !uids.contains(uid)) {
                uids.add(uid);
            }
        }
        return uids;
    }
}
