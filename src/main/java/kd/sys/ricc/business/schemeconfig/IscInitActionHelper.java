/*
 * Builds the integration set-up work in two parallel forms: a list of runnable Action objects and
 * a list of unsaved sub-task rows for the ricc_schemeconfig entry entity. The two lists are tied
 * together by the ACTION_*_PK constants. Each action's constructor sets its id to one of these
 * constants, as CreateIscLinkAction does, and each sub-task row uses the same constant as its id.
 * As a result, a row and the action it describes share a key. Both lists follow one fixed order:
 * import, enable, release, item write, create link, test link, deploy link.
 */
package kd.sys.ricc.business.schemeconfig;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.sys.ricc.business.schemeconfig.actions.CreateIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.DeployIscLinkAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeEnableAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeImportAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeItemWriteAction;
import kd.sys.ricc.business.schemeconfig.actions.IscSchemeReleaseAction;
import kd.sys.ricc.business.schemeconfig.actions.TestIscLinkAction;

public class IscInitActionHelper {

    /** 集成方案导入任务id */
    public static final long ACTION_SCHEMEIMPORT_PK = 1553603468705404928L;
    /** 启用集成方案任务id */
    public static final long ACTION_SCHEMEENABLE_PK = 1553603468705404929L;
    /** 发布集成方案任务id */
    public static final long ACTION_SCHEMERELEASE_PK = 1553603468705404930L;
    /** 集成方案数据回写任务id */
    public static final long ACTION_SCHEMEDATAWRITE_PK = 1553603468705404931L;
    /** 集成方案回写基础中心任务id */
    public static final long ACTION_SCHEMEITEMWRITE_PK = 1553603468705404935L;
    /** 创建集成云连接任务id */
    public static final long ACTION_CREATEISCLINK_PK = 1553603468705404932L;
    /** 测试集成云连接任务id*/
    public static final long ACTION_TESTISCLINK_PK = 1553603468705404933L;
    /** 部署集成云连接任务id*/
    public static final long ACTION_DEPLOYISCLINK_PK = 1553603468705404934L;

    /**
     * Every member is static, so the private constructor keeps the class from being instantiated.
     */
    private IscInitActionHelper() {

    }

    /**
     * 创建集成任务信息
     */
    public static List<Action> createIscInitActions() {
        // The capacity of 10 is only an initial size; the list holds seven actions, in the same
        // order as serial numbers 1 to 7 in createSubTaskEntries.
        List<Action> actions = new ArrayList<>(10);
        actions.add(new IscSchemeImportAction());
        actions.add(new IscSchemeEnableAction());
        actions.add(new IscSchemeReleaseAction());
        actions.add(new IscSchemeItemWriteAction());
        actions.add(new CreateIscLinkAction());
        actions.add(new TestIscLinkAction());
        actions.add(new DeployIscLinkAction());
        return actions;
    }

    /**
     * 创建初始化子任务实体
     */
    public static List<DynamicObject> createSubTaskEntries() {
        // Each call below passes the action id, a serial number, and three localized strings: the
        // task name, its description and the handling page.
        List<DynamicObject> subTasks = new ArrayList<>();
        subTasks.add(setSubTaskValue(ACTION_SCHEMEIMPORT_PK,1,
                ResManager.loadKDString("集成方案导入", "IscInitActionHelper_0", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("导入实施配置中心预置的星瀚与星瀚之间数据传输的集成方案。",
                        "IscInitActionHelper_1", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("数据集成方案", "IscInitActionHelper_2", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_SCHEMEENABLE_PK,2,
                ResManager.loadKDString("启用集成启动方案", "IscInitActionHelper_3", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("将导入后的集成启动方案进行启用。",
                        "IscInitActionHelper_4", "sys-ricc-platform", new Object[0]), ResManager.loadKDString("启动方案",
                        "IscInitActionHelper_5", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_SCHEMERELEASE_PK,3,
                ResManager.loadKDString("发布集成服务流程", "IscInitActionHelper_6", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("将导入后的集成服务流程进行发布。", "IscInitActionHelper_7", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("服务流程", "IscInitActionHelper_8", "sys-ricc-platform", new Object[0])));

        // Serial 4 is keyed by ACTION_SCHEMEITEMWRITE_PK, which matches the fourth action,
        // IscSchemeItemWriteAction, in createIscInitActions.
        subTasks.add(setSubTaskValue(ACTION_SCHEMEITEMWRITE_PK,4,
                ResManager.loadKDString("基础配置清单方案列表更新。", "IscInitActionHelper_12", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("集成方案与基础配置中心进行关联，关联后可在基础配置中心快速执行对应基础资料的集成方案。", "IscInitActionHelper_13", "sys-ricc-platform",
                        new Object[0]), ResManager.loadKDString("基础配置中心", "IscInitActionHelper_14", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_CREATEISCLINK_PK,5,
                ResManager.loadKDString("生成集成连接", "IscInitActionHelper_15", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("根据您所填写的环境信息生成对应的集成云连接器。", "IscInitActionHelper_16", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        // Tasks 5, 6 and 7 reuse resource key IscInitActionHelper_17, so all three show the same
        // handling page text.
        subTasks.add(setSubTaskValue(ACTION_TESTISCLINK_PK,6,
                ResManager.loadKDString("测试集成连接", "IscInitActionHelper_18", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("测试生成的集成云连接是否能正常连接？",
                        "IscInitActionHelper_19", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        subTasks.add(setSubTaskValue(ACTION_DEPLOYISCLINK_PK,7,
                ResManager.loadKDString("部署集成连接", "IscInitActionHelper_20", "sys-ricc-platform", new Object[0]),
                ResManager.loadKDString("调用集成连接的部署功能将源系统与目标系统进行连接，部署成功后就可以正常使用相关功能了。", "IscInitActionHelper_21", "sys-ricc-platform",
                        new Object[0]),
                ResManager.loadKDString("连接器配置", "IscInitActionHelper_17", "sys-ricc-platform", new Object[0])));
        return subTasks;
    }

    /**
     * Creates a row of the entryentity collection under ricc_schemeconfig and gives it an explicit
     * id, so the row id equals the action id passed in. Every row starts with taskstatus 1. The
     * row is only built here; nothing in this method attaches it to a parent or saves it.
     */
    private static DynamicObject setSubTaskValue(long id,int num,String name,String detail,String resultPage){
        DynamicObject subTask = ORM.create().newDynamicObject("ricc_schemeconfig.entryentity");
        subTask.set("id",id);
        subTask.set("fserialnum",num);
        subTask.set("task_name",name);
        subTask.set("task_description",detail);
        subTask.set("taskstatus",1);
        subTask.set("handlepage",resultPage);
        return subTask;
    }
}
