/*
 * List page plugin for transfer tasks that checks, launches and follows transfers from the list.
 * When the page is opened with a dataPacketNumber parameter, the filter is preset to that packet
 * number, and a tip appears once if the user's own tasks are fewer than the passed total. For
 * transfer-and-sync, beforeDoOperation cancels the operation unless every selected task's target
 * environment type is known and allows remote sync. After a successful transfer operation,
 * afterDoOperation checks each selected task again, then opens a modal progress form. When that
 * form closes, closedCallBack refreshes the list. The viewlogs operation opens the log viewer for
 * one task that has already been transferred.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.common.enums.ConfigControlItems;
import kd.sys.ricc.common.enums.EnvRoleEnum;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

/**
 * @Description 数据传输-传输任务列表页面
 */
public class TransferTaskListPlugin extends AbstractListPlugin {

    /**
     * Callback id that closedCallBack uses to recognise that the transfer progress form has
     * closed.
     */
    private static final String ACTION_TRANSFER = "transfer";
    private static final String OP_VIEWLOGS = "viewlogs";
    private static final String OP_TRANSFER_ONLINE = "transferonline";
    private static final String TRANSFER_STATUS = "transferstatus";
    private static final String OP_TRANSFERANDSYN = "transferandsyn";
    /**
     * Page cache key that marks the permission-filter tip as already shown, so it appears only
     * once per page.
     */
    public static final String TIP_IS_SHOW = "tipIsShow";

    @Override
    public void beforePackageData(BeforePackageDataEvent args) {
        super.beforePackageData(args);
        // The parameter is set only when the list is opened for one packet; without it this hook
        // does nothing.
        String dataPacketNumber = (String)this.getView().getFormShowParameter().getCustomParam("dataPacketNumber");
        if(!StringUtils.isEmpty(dataPacketNumber)){
            long creator = UserServiceHelper.getCurrentUserId();
            QFilter creatorFilter = new QFilter("creator.id", "=", creator);
            QFilter numberFilter = new QFilter("datapackettrans.datapacket.number","=",dataPacketNumber);
            // Counts only tasks created by the current user for that packet. If the caller passed
            // count 5 and this query finds 3, the tip is shown.
            int filteredTransferTaskCount = ORM.create().count("transfertaskcount", "ricc_transfertask", new QFilter[]{creatorFilter, numberFilter});
            int allTransferTaskCount = (Integer)this.getView().getFormShowParameter().getCustomParam("count");
            String tipIsShow = this.getPageCache().get(TIP_IS_SHOW);
            // The cache flag is set before the tip is shown, so later data packaging on the same
            // page skips the tip even when the counts still differ.
            if(filteredTransferTaskCount < allTransferTaskCount && StringUtils.isEmpty(tipIsShow)){
                this.getPageCache().put(TIP_IS_SHOW, "1");
                this.getView().showTipNotification(ResManager.loadKDString("已按照当前用户权限过滤出所有传输任务。", "TransferTaskListPlugin_0", "sys-ricc-platform", new Object[0]));
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String dataPacketNumber = (String)formShowParameter.getCustomParam("dataPacketNumber");
        if(!StringUtils.isEmpty(dataPacketNumber)){
            FilterColumn filter = args.getFilterColumn("datapacket.number");
            // Presets the packet number filter to the packet the page was opened for.
            filter.setDefaultValue(dataPacketNumber);
            FilterColumn dataFilter = args.getFilterColumn("createtime");
            // Clears the default create-time value so the date filter does not narrow the packet's
            // tasks.
            dataFilter.setDefaultValue(null);
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only platform operations carry an operate key here; any other event source passes
        // through unchecked.
        if (args.getSource() instanceof AbstractOperate){
            AbstractOperate op = (AbstractOperate)args.getSource();
            String opKey = op.getOperateKey();
            if(StringUtils.equals(opKey, OP_TRANSFERANDSYN)){
                ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
                // Tasks are loaded in full by primary key so that each target data center's fields
                // can be read.
                for (DynamicObject task : getSelectedTransferTasks(listSelectedRows)) {
                    DynamicObject tarAccount = task.getDynamicObject("targetdatacenter");
                    String destEnvType = tarAccount.getString("evntype");
                    EnvRoleEnum tarEnvRole = EnvRoleEnum.fromVal(destEnvType);
                    // An evntype value that EnvRoleEnum cannot map to a role stops the whole
                    // operation at the first such task.
                    if(tarEnvRole==null){
                        String msgtpl = ResManager.loadKDString("您选择的传输任务%s的目标数据中心的环境类型无法识别，请联系管理员处理。", "TransferTaskListPlugin_1", "sys-ricc-platform", new Object[0]);
                        String taskNo = task.getString("billno");
                        this.getView().showMessage(String.format(msgtpl,taskNo));
                        args.setCancel(true);
                        return;
                    }
                    String evnTypeName = tarEnvRole.getName();
                    // The remote-sync permission is looked up for the destination's environment
                    // type. If it is missing, the user is told to transfer online and then sync in
                    // the target center.
                    boolean canRemoteSyn = SysParaUtil.hasPermInEnvType(destEnvType, ConfigControlItems.CAN_REMOTE_SYNC.getValue());
                    if(!canRemoteSyn){
                        String msgTpl = ResManager.loadKDString("您选择的目标数据中心%1$s环境类型为%2$s，不能直接传输并同步，请使用在线传输后在目标数据中心中同步，或联系管理员处理。", "TransferTaskListPlugin_2", "sys-ricc-platform", new Object[0]);
                        this.getView().showErrorNotification(String.format(msgTpl, tarAccount.getString("name"), evnTypeName));
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        boolean isTransferOp = StringUtils.equals(opKey,OP_TRANSFER_ONLINE) || StringUtils.equals(opKey,OP_TRANSFERANDSYN);
        // The checks below run after the operation has already succeeded, so a failed check only
        // shows a tip and returns, and the progress form is not opened.
        if(isTransferOp && args.getOperationResult().isSuccess()){
            ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
            DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
            Set<String> taskKeySet = new HashSet<>(listSelectedRows.size());
            for (DynamicObject selectedTransferTask : selectedTransferTasks) {
                String taskNo = selectedTransferTask.getString("billno");
                // The key has the form transfer plus bill number, for example bill T001 gives
                // transferT001. The same key is passed to the progress form and looked up in
                // TaskSerailHelper to detect a run already in progress.
                String taskKey = "transfer" + taskNo;
                if( TaskSerailHelper.taskExist(taskKey)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>已经在执行传输了，请检查后台任务查看详情或等待任务结束。", "TransferTaskListPlugin_3", "sys-ricc-platform", new Object[0]), taskNo));
                    return;
                }
                String targetUser = selectedTransferTask.getString("targetdatacenteruser");
                if(StringUtils.isEmpty(targetUser)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%s>传输的目标数据中心用户没有填写。", "TransferTaskListPlugin_4", "sys-ricc-platform", new Object[0]), taskNo));
                    return;
                }
                DynamicObject targetCenter = selectedTransferTask.getDynamicObject("targetdatacenter");
                String targetCenterEnable = targetCenter.getString("enable");
                String targetCenterName = targetCenter.getString("name");
                // An enable value of "0" counts as disabled; any other value, including empty,
                // lets the transfer continue.
                if("0".equals(targetCenterEnable)){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的目标数据中心<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_5", "sys-ricc-platform", new Object[0]), taskNo, targetCenterName));
                    return;
                }
                DynamicObjectCollection taskPkgs = selectedTransferTask.getDynamicObjectCollection("datapackettrans");
                // Every packet row is checked, and the first disabled packet blocks the whole
                // batch, not just its own task.
                for (DynamicObject entry: taskPkgs) {
                    DynamicObject pkg = entry.getDynamicObject("datapacket");
                    String pkgName = pkg.getString("name");
                    String pkgEnable = pkg.getString("enable");
                    if("0".equals(pkgEnable)){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务<%1$s>传输的传输包<%2$s>已禁用，无法进行传输。", "TransferTaskListPlugin_6", "sys-ricc-platform", new Object[0]), taskNo, pkgName));
                        return;
                    }
                }
                // A key is collected only for a task that passed every check, but any failure
                // returns early, so the form opens only when all selected tasks pass.
                taskKeySet.add(taskKey);
            }

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("ricc_transferprogress");
            // The progress form gets the serialized selection, which mode to run (transfer for
            // online, transferandsyn otherwise) and the set of task keys.
            formShowParameter.setCustomParam("selectRows", listSelectedRows.serialize());
            String transferType = StringUtils.equals(opKey,OP_TRANSFER_ONLINE)? "transfer" : "transferandsyn";
            formShowParameter.setCustomParam("transfertype", transferType);
            formShowParameter.setCustomParam("ricconcekey",taskKeySet);
            // Closing the progress form triggers closedCallBack with ACTION_TRANSFER, which
            // refreshes the list.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_TRANSFER));

            this.getView().showForm(formShowParameter);
        }
        
        // This check is separate from the transfer branch, and viewlogs runs whatever the
        // operation result.
        if(StringUtils.equals(opKey, OP_VIEWLOGS)){
            viewLogs();
        }
    }

    private DynamicObject[] getSelectedTransferTasks(ListSelectedRowCollection listSelectedRows) {
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        DynamicObjectType transferTaskType = EntityMetadataCache.getDataEntityType("ricc_transfertask");
        // Loads full task objects, with their entry rows and referenced centers and packets, for
        // the selected primary keys.
        return BusinessDataServiceHelper.load(primaryKeyValues, transferTaskType);
    }

    /**
     * 校验并查看传输中的日志
     */
    private void viewLogs(){
        ListSelectedRowCollection listSelectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
        // Log viewing handles one task at a time, so a selection of two or more is rejected.
        if(primaryKeyValues.length>1){
            this.getView().showTipNotification(ResManager.loadKDString("请勿勾选多条传输任务进行日志查看。", "TransferTaskListPlugin_7", "sys-ricc-platform", new Object[0]));
            return;
        }
        DynamicObject[] selectedTransferTasks = getSelectedTransferTasks(listSelectedRows);
        for (DynamicObject selectedTransferTask : selectedTransferTasks) {
            String taskNo = selectedTransferTask.getString("billno");
            if(!this.isTransferred(selectedTransferTask)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("传输任务 %s 还未执行在线传输，没有传输日志。", "TransferTaskListPlugin_8", "sys-ricc-platform", new Object[0]), taskNo));
                return;
            }
        }
        // After the length check at most one row remains, and the log query is keyed on that row's
        // bill number.
        String billNo = listSelectedRows.get(0).getBillNo();
        QFilter filter = new QFilter("billno", "=",billNo);
        ShowParameterUtil.showLogs(this.getView(),filter,ShowType.Modal);
    }

    /**
     * 任务是否已执行过在线传输：单据状态为C，或首个分录的传输状态不为空
     */
    private boolean isTransferred(DynamicObject task) {
        String billStatus = task.getString("billstatus");
        // Bill status "C" alone counts as transferred, whatever the entry statuses are.
        if(StringUtils.equals(billStatus,"C")){
            return true;
        }
        DynamicObjectCollection entrys = task.getDynamicObjectCollection("datapackettrans");
        if (entrys == null || entrys.isEmpty()) {
            return false;
        }

        // Only the first entry row is inspected; later rows do not affect the result.
        DynamicObject entry = entrys.get(0);
        String entryStatus = entry.getString(TRANSFER_STATUS);
        return !StringUtils.isEmpty(entryStatus);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if(StringUtils.equals(actionId, ACTION_TRANSFER)){
            AbstractListView view = ((AbstractListView)this.getView());
            // Refreshes the list rows without reloading the tree, so the new transfer statuses
            // appear after the progress form closes.
            view.setNeedRefreshTree(false);
            view.refresh();
        }
    }
}
