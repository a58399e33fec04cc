/*
 * Builds the default QFilter that limits bill-type choices by the business app of each bill form,
 * using the field billformid.bizappid.id. getFilter asks the permission service whether the
 * current user has an admin app range. If so, it keeps only those apps; otherwise it excludes
 * disabled apps. Both paths also drop the apps whose bos_devportal_bizapp masterid points at a
 * disabled app, and these are found by the shared getExtendAppIds(Set) query.
 */
package kd.sys.ricc.business.datapacket.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.AdminAppResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 基础资料下拉，过滤有对应发布应用的功能单据类型
 *
 */
public class BillTypeHelper {

    /**
     * 过滤单据应用未启用
     *
     * @return QFilter
     */
    public static QFilter getFilter() {

        // 提供基础资料高级过滤器属性的默认过滤条件
        // 用户对应系统管理员的单据类型
        AdminAppResult adminAppResult = PermissionServiceHelper.getAdminApps(RequestContext.get().getCurrUserId(), true);
        QFilter adminFilter;
        // With a range, the filter is an inclusion list, and an empty range still yields an
        // in-filter on an empty list rather than no filter at all.
        if (adminAppResult.needAdminAppRange()) {
            List<String> adminAppIds = adminAppResult.getAppIds();
            if (!CollectionUtils.isEmpty(adminAppIds)) {
                // 去除扩展应用和 ISV应用
                Set<String> extendAppIds = getExtendAppIds();
                // Apps whose masterid is a disabled app are removed from the admin list in place
                // before that list becomes the in-list.
                if (!extendAppIds.isEmpty()) {
                    adminAppIds.removeAll(extendAppIds);
                }
                adminFilter = new QFilter(
                        "billformid.bizappid.id", "in",
                        adminAppIds);
            } else {
                List objectList = Collections.emptyList();
                adminFilter = new QFilter("billformid.bizappid.id", "in", objectList);
            }
        } else {
            // 禁用的应用主库id
            Set<String> disableObjIds = getDisabledAppIds();
            // 接口对应系统管理员的单据类型
            adminFilter = new QFilter("billformid.bizappid.id", "not in", disableObjIds);
        }
        return adminFilter;
    }

    /**
     * 获取 ISV应用和扩展应用（ID）
     *
     * @return ISV应用和扩展应用( ID)
     */
    private static Set<String> getExtendAppIds() {
        // 禁用的应用主库id
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        return getExtendAppIds(disabledAppIds);
    }

    /**
     * 获取禁用应用 ID列表（扩展应用ID 加入 ISV应用 ID）
     *
     * @return:扩展应用 ID列表+ISV应用 ID列表
     */
    private static Set<String> getDisabledAppIds() {
        // The returned set is extended in place, so the result is the disabled ids plus the ids of
        // every app whose masterid is one of them.
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        Set<String> extendAppIds = getExtendAppIds(disabledAppIds);
        disabledAppIds.addAll(extendAppIds);
        return disabledAppIds;
    }

    /**
     * 获取ISV应用和扩展应用的所有应用ID
     *
     * @param bizAppId
     * @return ISV应用和扩展应用ID
     */
    private static Set<String> getExtendAppIds(Set<String> bizAppId) {
        // 查找元数据，挂在ISV应用的应用
        QFilter[] filters = new QFilter[]{new QFilter("masterid", "in", bizAppId)};
        // Selects only id from bos_devportal_bizapp where masterid is in the given set. Blank ids
        // are skipped and the HashSet drops duplicates, so an empty query result gives an empty
        // set.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_devportal_bizapp", "id", filters);
        // 获取应用ID
        Set<String> extendAppIds = new HashSet<>();
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                String id = dynamicObject.getString("id");
                if (StringUtils.isNotBlank(id)) {
                    extendAppIds.add(id);
                }
            }
        }
        return extendAppIds;
    }

}
