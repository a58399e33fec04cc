/*
 * Runs for each batch operation on implementation guide items and keeps two related stores in
 * step. First, for every item marked controlled, it creates, refreshes or deletes the matching
 * "ricc_appcontrolledlist" record for its page. An item whose step throws a business exception is
 * logged into the operation result and dropped from the batch. The items that passed are then
 * added to, or removed from, the "bizroledisperm" entries of two business roles inside one
 * transaction, and only those items continue through the rest of the operation.
 */
package kd.sys.ricc.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.common.enums.BaseDataRightEnum;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.PermissionUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * 实施配置中心配置项 操作插件
 */
public class ImplProjectGuideOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ImplProjectGuideOp.class);

    /**
     * The later steps read "controlled", "page" and "rightpage" from the data entities, so these
     * field keys are registered here for loading along with the others.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("controlled");
        e.getFieldKeys().add("page");
        e.getFieldKeys().add("rightpage");
        e.getFieldKeys().add("rely");
        e.getFieldKeys().add("relylevel");
    }

    /**
     * The order matters: the controlled-list step runs per object first, and only objects that got
     * through it reach the role update. For example, with three items where the second has no page
     * bound, an error is recorded for it and the role update and the remaining operation see only
     * the first and third.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        List<DynamicObject> successObjs = new ArrayList<>();
        for (DynamicObject obj : e.getDataEntities()) {
            try {
                doProceesAppControlledList(operationKey, obj);
                successObjs.add(obj);
            } catch (KDBizException exp) {
                // 批量操作不要抛异常中断，需要记录错误信息，然后跳过
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(obj, exp));
            }
        }
        // TX.required joins the current transaction or opens one, and markRollback undoes the role
        // save on failure. Such a failure is only recorded as an error and does not shrink
        // successObjs.
        try (TXHandle txHandle = TX.required()) {
            try {
                doBizRoleUpdate(successObjs.toArray(new DynamicObject[0]), e.getOperationKey());
            } catch (KDBizException exp) {
                txHandle.markRollback();
                logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", exp);
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null, exp));
            } catch (Exception ec) {
                txHandle.markRollback();
                logger.error("处理实施配置中心配置项加入禁用新增和禁用修改业务角色出错。", ec);
                // 构造友好的业务异常提示
                String message = ResManager.loadKDString("实施配置中心配置项加入禁用新增和禁用修改业务角色失败。",
                    "ImplProjectGuideOp_0", "sys-ricc-platform");
                // The caller sees the localized text followed directly by the underlying exception
                // message, wrapped as a business exception so CommonUtil can format it like the
                // other errors.
                KDBizException kdBizException = new KDBizException(new ErrorCode("save_impguide_error", message + ec.getMessage()));
                operationResult.addErrorInfo(CommonUtil.buildOpErrMessage(null, kdBizException));
            }
        }
        e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Rewrites the disable-permission entries of two business roles to match the given guide
     * items, then saves both roles in one "save" operation on "perm_busirole". Any failure is
     * raised as a KDBizException for the caller's transaction handling.
     */
    private void doBizRoleUpdate(DynamicObject[] datas, String operationKey) {
        // The system parameter decides whether roles are maintained at all: when it equals the
        // full-permission value or the no-data value, the method returns before loading any role.
        String basicsetchange = SysParaUtil.getChangePermType();
        // 有新增和修改权限或无数据时，不需要维护禁用新增和禁用修改业务角色
        if (BaseDataRightEnum.HAVE_NEWANDCHANGE_PERM.getVal().equals(basicsetchange) ||
            BaseDataRightEnum.NO_DATA.getVal().equals(basicsetchange)) {
            return;
        }
        Map<Object, DynamicObject> busRoleMap = PermissionUtil.getRiccBizRole();
        // Fewer than two roles returned is treated as an environment that has not been set up, and
        // the whole batch's role update fails with guidance to configure the roles first.
        if (busRoleMap.size() < 2) { //角色不全，说明环境还没有初始化
            throw new KDBizException(
                new ErrorCode("save_impguide_error", ResManager.loadKDString(
                    "实施配置中心配置项加入“禁用新增”和“禁用修改”业务角色失败，可能是环境没有进行初始化配置，请先前往“实施配置中心>基础设置>参数设置”配置相关环境角色后，在进行保存。",
                    "ImplProjectGuideOp_1", "sys-ricc-platform")));
        }
        // The two roles are picked by fixed ids, and their "bizroledisperm" collections are edited
        // in place and written back below.
        DynamicObject bizroledisAddPerm = busRoleMap.get(1407814994422136832L);
        DynamicObjectCollection bizroledisAddPermCollecction = bizroledisAddPerm.getDynamicObjectCollection("bizroledisperm");
        DynamicObject bizroledisEditPerm = busRoleMap.get(1407809474541912064L);
        DynamicObjectCollection bizroledisEditPermCollecction = bizroledisEditPerm.getDynamicObjectCollection("bizroledisperm");
        // Page ids of all items are gathered first, so the publish-app records come from one call
        // and are shared by every item in the loop.
        List<String> guidePageList = new ArrayList<>(datas.length);
        for (DynamicObject oneGuide : datas) {
            guidePageList.add(oneGuide.getString("rightpage.id")); //页面ID
        }
        DynamicObject[] bizPublishAppCollection = PermissionUtil.getPublishAppCollection(guidePageList);
        for (DynamicObject obj : datas) {
            String pageId = obj.getString("rightpage.id");
            String appId = obj.getString("rightpage.bizappid");
            // An item is added to both roles only when it is controlled and the operation is
            // neither delete nor disable, otherwise its page is removed from both. For example,
            // controlled with "save" adds it, controlled with "disable" removes it, and an
            // uncontrolled item is removed whatever the operation.
            if (obj.getBoolean("controlled") && !"delete".equals(operationKey) && !"disable".equals(operationKey)) {
                PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisEditPermCollecction, "4715a0df000000ac");
                PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,
                    bizroledisEditPermCollecction, "4715a0df000000ac");
                PermissionUtil.addOneGuideToDisablePerm(pageId, appId, bizroledisAddPermCollecction, "47156aff000000ac");
                PermissionUtil.bizObjPublishAppToDisblePerm(pageId, appId, bizPublishAppCollection,
                    bizroledisAddPermCollecction, "47156aff000000ac");
            } else {
                PermissionUtil.removeoneGuideFromDisablePerm(pageId, bizroledisEditPermCollecction);
                PermissionUtil.removeoneGuideFromDisablePerm(pageId, bizroledisAddPermCollecction);
            }

        }
        // The edited collections are set back on their roles before saving, so the single save
        // call persists both roles' changes together.
        bizroledisAddPerm.set("bizroledisperm", bizroledisAddPermCollecction);
        bizroledisEditPerm.set("bizroledisperm", bizroledisEditPermCollecction);
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "perm_busirole",
            new DynamicObject[] {bizroledisAddPerm, bizroledisEditPerm}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            String message = ResManager.loadKDString(
                "实施配置中心配置项加入禁用新增和禁用修改业务角色失败。请重新保存，如还是报错请联系管理员，错误原因：",
                "ImplProjectGuideOp_2", "sys-ricc-platform");
            // The message joins the localized prefix, the result message and, if any exist, the
            // error or validation entries followed by '。'.
            throw new KDBizException(new ErrorCode("save_impguide_error", message + operationResult.getMessage() + (
                operationResult.getAllErrorOrValidateInfo().isEmpty() ? "" :
                    operationResult.getAllErrorOrValidateInfo().toString() + '。')));
        }
    }

    /**
     * Keeps one "ricc_appcontrolledlist" record per page number for a controlled item: an upsert
     * for any operation other than delete, and a removal for delete. Uncontrolled items leave the
     * list untouched and never fail here.
     */
    private void doProceesAppControlledList(String operationKey, DynamicObject obj) {
        String number = obj.getString("number");
        String name = obj.getString("name");
        boolean controlled = obj.getBoolean("controlled");
        if (controlled) {
            DynamicObject pageInfo = (DynamicObject)obj.get("page");
            // A controlled item without a page cannot be listed, so it is rejected with its number
            // and name, and the caller skips it.
            if (pageInfo == null) {
                throw new KDBizException(new ErrorCode("error",
                    String.format(ResManager.loadKDString("编码“%1$s”名称“%2$s”的单据未绑定页面。",
                        "ImplProjectGuideOp_3", "sys-ricc-platform"), number, name)));
            }
            String pageNumber = pageInfo.getString("number");
            String bizappid = pageInfo.getString("bizappid");
            // The application is resolved from the page's bizappid through the cache, and its id
            // is what gets stored on the record.
            DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache(bizappid, "bos_devportal_bizapp");
            String appId = appInfo.getString("id");
            // All permission items defined for the page's entity are stored as one comma-separated
            // string in "perm".
            Set<String> permSet = EntityMetadataCache.getPermissionItems(pageNumber);
            QFilter qFilter = new QFilter("page", "=", pageNumber);
            DynamicObject appcontrolledlist = BusinessDataServiceHelper.loadSingle("ricc_appcontrolledlist",
                "id,app,page,perm,opuser,createtime", qFilter.toArray());
            // On every non-delete operation an existing record is overwritten, so "opuser" and
            // "createtime" reflect the latest save rather than the first.
            if (!"delete".equals(operationKey)) {
                if (appcontrolledlist == null) {
                    appcontrolledlist = BusinessDataServiceHelper.newDynamicObject("ricc_appcontrolledlist");
                }
                appcontrolledlist.set("app", appId);
                appcontrolledlist.set("page", pageNumber);
                appcontrolledlist.set("perm", StringUtils.join(permSet.toArray(), ","));
                appcontrolledlist.set("opuser", UserServiceHelper.getCurrentUserId());
                appcontrolledlist.set("createtime", System.currentTimeMillis());
                OperateOption option = OperateOption.create();
                OperationResult resultAppo = SaveServiceHelper.saveOperate("ricc_appcontrolledlist", new DynamicObject[] {appcontrolledlist},
                    option);
                if (!resultAppo.isSuccess()) {
                    throw new KDBizException(new ErrorCode("save_impguide_error",
                        String.format(ResManager.loadKDString("编码：%1$s，名称：%2$s，生成受控清单失败，请重试。",
                            "ImplProjectGuideOp_4", "sys-ricc-platform"), number, name)));
                }
            } else {
                // With delete and no existing record there is nothing to remove. A delete count of
                // zero or less means the record was not removed and is reported as a failure for
                // this item.
                if (appcontrolledlist != null) {
                    QFilter delFilter = new QFilter("id", "=", appcontrolledlist.getLong("id"));
                    int delNumber = DeleteServiceHelper.delete("ricc_appcontrolledlist", delFilter.toArray());
                    if (delNumber <= 0) {
                        throw new KDBizException(new ErrorCode("save_impguide_error",
                            String.format(ResManager.loadKDString("编码：%1$s 名称：%2$s 受控清单删除失败，请重试。",
                                "ImplProjectGuideOp_5", "sys-ricc-platform"), number, name)));
                    }
                }
            }
        }
    }
}
