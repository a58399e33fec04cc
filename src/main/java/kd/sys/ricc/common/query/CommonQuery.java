/*
 * Reads platform records for the transfer features: the primary keys and optional detail columns
 * of any entity, the default destination account, and the target-center user for the current user.
 * getAllSelectData builds one select list, runs one query ordered by id, and fills both the
 * returned key rows and, when asked, the caller's dataList in the same order.
 * getTransferLatestUserPhone falls back to getCurrentUserPhone, so both resolve the current user
 * through UserServiceHelper.
 */
package kd.sys.ricc.common.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 公共查询
 */
public class CommonQuery {

    private static final String DEST_ACCOUNT = "ricc_destaccount";

    private static final String TRANSFER_TASK = "ricc_transfertask";

    private static final String TARGET_CENTER_USER = "targetdatacenteruser";

    private CommonQuery() {
    }

    /**
     * 按序列化的过滤条件查询单据的全部数据，过滤条件为空时查询全部
     *
     * @param entityNumber 单据标识
     * @param filters      序列化的过滤条件（QFilter.toSerializedString）
     * @return 选中行集合，仅包含主键
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, String filters) {
        // A blank string gives a null filter, which the overload turns into an empty filter array,
        // so every row of the entity is selected.
        QFilter filter = StringUtils.isBlank(filters) ? null : QFilter.fromSerializedString(filters);
        return getAllSelectData(entityNumber, filter, false, null, null);
    }

    /**
     * 按过滤条件查询单据的全部数据
     *
     * @param entityNumber 单据标识
     * @param filter       过滤条件，为空时查询全部
     * @param needData     是否需要将数据明细（id 及 fieldKeys 字段的值）放入 dataList
     * @param dataList     接收数据明细的集合，每行一个 Map，可为空
     * @param fieldKeys    需要的字段
     * @return 选中行集合，仅包含主键
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, QFilter filter, boolean needData,
            List<Map<String, Object>> dataList, Set<String> fieldKeys) {
        // The insertion-ordered set keeps id first and drops duplicates, so a field key such as
        // "number" that is already present is selected only once.
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        if (needData) {
            // 预览数据带上编码与名称（实体有这些字段时），再加上关键字段
            DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entityNumber).getProperties();
            for (String field : new String[]{"number", "name"}) {
                if (props.containsKey(field)) {
                    fields.add(field);
                }
            }
        }
        // Keys are trimmed and blank ones skipped, but they are not checked against the entity.
        // Example: fieldKeys {" code ", ""} on an entity with number but no name selects
        // "id,number,code".
        if (needData && fieldKeys != null) {
            for (String fieldKey : fieldKeys) {
                if (StringUtils.isNotBlank(fieldKey)) {
                    fields.add(fieldKey.trim());
                }
            }
        }
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        // Ordering by id makes the returned rows and the dataList entries ascending by primary key
        // and aligned index by index.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, String.join(",", fields), filters, "id");
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        List<String> fieldList = new ArrayList<>(fields);
        for (DynamicObject row : rows) {
            Object pk = row.get("id");
            selectedRows.add(new ListSelectedRow(pk));
            if (needData && dataList != null) {
                // Each map uses the trimmed select names as keys, for example id, number and code
                // from the case above.
                Map<String, Object> data = new HashMap<>(fieldList.size());
                for (String field : fieldList) {
                    data.put(field, row.get(field));
                }
                dataList.add(data);
            }
        }
        return selectedRows;
    }

    /**
     * 获取系统设置中的默认目标数据中心，没有时返回0
     */
    public static long getDefaultDataCenter() {
        // Accounts are scanned in id order, so if several are flagged default the one with the
        // lowest id wins; when none is flagged the result is 0.
        DynamicObjectCollection accounts = QueryServiceHelper.query(DEST_ACCOUNT, "id,isdefault", new QFilter[0], "id");
        for (DynamicObject account : accounts) {
            if (account.getBoolean("isdefault")) {
                return account.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取当前用户的手机号，没有时返回空字符串
     */
    public static String getCurrentUserPhone() {
        long userId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,phone",
                new QFilter[]{new QFilter("id", "=", userId)});
        // A missing user record and a null phone both give "".
        if (user == null) {
            return "";
        }
        String phone = user.getString("phone");
        return phone == null ? "" : phone;
    }

    /**
     * 获取当前用户在该目标数据中心最近一次传输任务的目标中心用户，没有时返回当前用户手机号
     *
     * @param centerId 目标数据中心id
     * @return 目标中心用户
     */
    public static String getTransferLatestUserPhone(long centerId) {
        long userId = UserServiceHelper.getCurrentUserId();
        QFilter filter = new QFilter("creator.id", "=", userId).and(new QFilter("targetdatacenter", "=", centerId));
        DynamicObjectCollection tasks = QueryServiceHelper.query(TRANSFER_TASK, TARGET_CENTER_USER,
                filter.toArray(), "createtime desc", 1);
        if (tasks != null && !tasks.isEmpty()) {
            String user = tasks.get(0).getString(TARGET_CENTER_USER);
            if (StringUtils.isNotEmpty(user)) {
                return user;
            }
        }
        return getCurrentUserPhone();
    }
}
