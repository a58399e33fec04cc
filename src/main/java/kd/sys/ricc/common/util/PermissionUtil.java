/*
 * Checks the current user's permissions and maintains the disabled-permission entry of two
 * business roles, whose rows hold an app, an entity type and a permission item. getRiccBizRole
 * loads those roles keyed by primary key; getPublishAppCollection finds the extra apps a page is
 * published to; addOneGuideToDisablePerm, bizObjPublishAppToDisblePerm and
 * removeoneGuideFromDisablePerm then add or remove rows in a role's collection. These three only
 * change the collection in memory and save nothing, so persisting the role is up to the caller.
 */
package kd.sys.ricc.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 权限工具类：功能权限校验、管理员校验，以及“禁用新增”“禁用修改”业务角色的维护
 */
public class PermissionUtil {

    /** 业务角色 */
    private static final String BUSI_ROLE = "perm_busirole";

    /** “禁用新增”业务角色 */
    private static final long DISABLE_ADD_ROLE_ID = 1407814994422136832L;

    /** “禁用修改”业务角色 */
    private static final long DISABLE_EDIT_ROLE_ID = 1407809474541912064L;

    /** 业务对象发布到的应用 */
    private static final String BIZOBJ_PUBLISH_APP = "bos_devportal_objpublish";

    /** 特殊数据权限规则 */
    private static final String SPECIAL_DATA_PERM = "perm_specialdataperm";

    private static final String APP = "app";

    private static final String ENTITY_TYPE = "entitytype";

    private static final String PERM_ITEM = "permitem";

    private PermissionUtil() {
    }

    /**
     * 当前用户在表单上是否拥有该权限项
     *
     * @param formNumber 表单标识
     * @param permItemId 权限项
     */
    public static boolean checkPagePermission(String formNumber, String permItemId) {
        // The app id comes from the form's metadata, so the check is scoped to the app that owns
        // the form.
        String appId = FormMetadataCache.getFormAppId(formNumber);
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), appId, formNumber,
                permItemId);
    }

    /**
     * 非管理员不允许打开页面
     */
    public static void preOpenFormIsAdmin(PreOpenFormEventArgs e) {
        // Cancelling the pre-open event keeps the form from opening and shows the localized
        // message instead.
        if (!PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是管理员，不能使用管理员功能。", "PermissionUtil_0",
                    "sys-ricc-platform"));
        }
    }

    /**
     * 查询特殊数据权限规则
     *
     * @param permItem     权限项，如"view"
     * @param onlyEntities 为true时只查询给出的实体
     * @param entities     实体标识
     * @return 每行包含entityType、objenabled
     */
    public static DynamicObjectCollection querySpecialDataPermData(String permItem, boolean onlyEntities,
            String[] entities) {
        QFilter filter = new QFilter(PERM_ITEM, "=", permItem);
        // With onlyEntities false or entities null, every rule for the permission item is
        // returned.
        if (onlyEntities && entities != null) {
            filter = filter.and(new QFilter(ENTITY_TYPE, "in", entities));
        }
        // The alias gives callers the key "entityType" in camel case instead of the stored column
        // name.
        return QueryServiceHelper.query(SPECIAL_DATA_PERM, "entitytype as entityType,objenabled", filter.toArray());
    }

    /**
     * 可选人员的过滤条件：已启用的用户
     */
    public static QFilter getUserQFilter() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * 获取实施配置中心的“禁用新增”“禁用修改”业务角色，键为角色主键
     */
    public static Map<Object, DynamicObject> getRiccBizRole() {
        // Only the header and the disabled-permission entry fields are loaded; a role not found in
        // the database is simply absent from the returned map.
        DynamicObject[] roles = BusinessDataServiceHelper.load(BUSI_ROLE,
                "id,number,name,bizroledisperm.app,bizroledisperm.entitytype,bizroledisperm.permitem",
                new QFilter("id", "in", new Object[]{DISABLE_ADD_ROLE_ID, DISABLE_EDIT_ROLE_ID}).toArray());
        Map<Object, DynamicObject> roleMap = new HashMap<>(4);
        for (DynamicObject role : roles) {
            // Keys are the primary key objects themselves, so lookups must use the same key type,
            // not their string form.
            roleMap.put(role.getPkValue(), role);
        }
        return roleMap;
    }

    /**
     * 获取业务对象发布到的应用
     *
     * @param pageIds 业务对象（页面）主键
     */
    public static DynamicObject[] getPublishAppCollection(List<String> pageIds) {
        // Null or empty input skips the query and returns an empty array that callers can iterate
        // directly.
        if (pageIds == null || pageIds.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(BIZOBJ_PUBLISH_APP, "id,bizobjid,bizappid",
                new QFilter("bizobjid", "in", pageIds).toArray());
    }

    /**
     * 把页面的一个权限项加入禁用权限分录（已存在时不重复添加）
     */
    public static void addOneGuideToDisablePerm(String pageId, String appId, DynamicObjectCollection disPerms,
            String permItemId) {
        // A row counts as present only when page, app and permission item all match, so one page
        // may hold one row per app and per permission item; e.g. page P with "view" in apps A and
        // B gives two rows.
        for (DynamicObject row : disPerms) {
            if (StringUtils.equals(pageId, row.getString(ENTITY_TYPE))
                    && StringUtils.equals(appId, row.getString(APP))
                    && StringUtils.equals(permItemId, row.getString(PERM_ITEM))) {
                return;
            }
        }
        // addNew creates the row inside the collection, so the three values are set on a row that
        // is already part of it.
        DynamicObject row = disPerms.addNew();
        row.set(APP, appId);
        row.set(ENTITY_TYPE, pageId);
        row.set(PERM_ITEM, permItemId);
    }

    /**
     * 页面发布到的其他应用也加入禁用权限分录
     */
    public static void bizObjPublishAppToDisblePerm(String pageId, String appId, DynamicObject[] publishApps,
            DynamicObjectCollection disPerms, String permItemId) {
        if (publishApps == null) {
            return;
        }
        // Only rows for this page with a non-empty app other than appId are added; e.g. page P
        // with home app A, published to A and B, adds one row for B, and the row for A comes from
        // a direct addOneGuideToDisablePerm call.
        for (DynamicObject publishApp : publishApps) {
            String publishAppId = publishApp.getString("bizappid");
            if (StringUtils.equals(pageId, publishApp.getString("bizobjid")) && StringUtils.isNotEmpty(publishAppId)
                    && !StringUtils.equals(appId, publishAppId)) {
                addOneGuideToDisablePerm(pageId, publishAppId, disPerms, permItemId);
            }
        }
    }

    /**
     * 从禁用权限分录移除页面的全部行
     */
    public static void removeoneGuideFromDisablePerm(String pageId, DynamicObjectCollection disPerms) {
        // Matches are gathered first and removed afterwards, so the collection is not changed
        // while it is iterated; every row of the page goes, whatever its app or permission item.
        List<DynamicObject> toRemove = new ArrayList<>();
        for (DynamicObject row : disPerms) {
            if (StringUtils.equals(pageId, row.getString(ENTITY_TYPE))) {
                toRemove.add(row);
            }
        }
        disPerms.removeAll(toRemove);
    }
}
