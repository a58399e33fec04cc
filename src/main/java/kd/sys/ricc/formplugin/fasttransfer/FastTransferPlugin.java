/*
 * Backs the fast-transfer dialog, where the user sends the packets chosen in the list to one or
 * more target data centers. Each entry row holds a target center, the user for that center and a
 * transfer type; choosing a center fills the user and recomputes the transfer types. The ok
 * operation checks the required fields and the permission, and asks for confirmation when a row
 * syncs. After that the modal progress form is opened with the packets, the filled targets and one
 * task key per packet. It can be opened either after the operation succeeds or after the confirm
 * box is answered Yes. When the progress form closes, its close callback closes this dialog as
 * well.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sys.ricc.business.schedule.AbstractSerailTask;
import kd.sys.ricc.business.schedule.TaskSerailHelper;
import kd.sys.ricc.business.sync.SyncUtil;
import kd.sys.ricc.business.transfer.PacketTransferTask;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.CommonUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.TransferUtil;

/**
 * <p>快速传输-动态表单插件（ricc_fasttransfer）</p><br>
 * Opened from the packet list with the selected packets ("selectRows") and their transfer tips
 * ("transtips"). The user picks target data centers, users and transfer types in the entry
 * targetdataentry; ok (after a confirm when a row syncs) opens the transfer progress form
 * ricc_transferprogress, which runs the transfer in the background. Closing it closes this dialog.
 */
public class FastTransferPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String OK = "ok";

    private static final String TARGET_DATA_ENTRY = "targetdataentry";

    private static final String TARGET_DATA_CENTER = "targetdatacenter";

    private static final String TARGET_DATA_CENTER_USER = "targetdatacenteruser";

    private static final String TRANSFER_TYPE = "transfertype";

    private static final String PROGRESS_CLOSE = "transferProgressClose";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit targetDataCenter = this.getControl(TARGET_DATA_CENTER);
        targetDataCenter.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults are set first, so that the transfer types are computed for the rows they fill.
        TransferUtil.setDefaultCenterAndUserMulti(this.getView());
        TransferUtil.setEntryTransferType(this.getView());
        String transTipStr = (String) this.getView().getFormShowParameter().getCustomParam("transtips");
        if (StringUtils.isNotEmpty(transTipStr)) {
            // The tips come in as a JSON string; a LinkedHashMap keeps their order when they are
            // filled into the entry.
            LinkedHashMap<String, String> transTipMap = SerializationUtils.fromJsonString(transTipStr,
                    LinkedHashMap.class);
            TransferUtil.fillTransTipEntry(this.getView(), transTipMap);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!TARGET_DATA_CENTER.equals(e.getProperty().getName())) {
            return;
        }
        // A cleared center returns here, so the user already on that row stays as it was.
        DynamicObject newCenter = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if (newCenter == null) {
            return;
        }
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        // The user is written to the row whose center changed, taken from the latest transfer user
        // recorded for that center id.
        this.getModel().setValue(TARGET_DATA_CENTER_USER,
                CommonQuery.getTransferLatestUserPhone(newCenter.getLong("id")), rowIndex);
        // The types are recomputed for the whole entry, not only for the changed row.
        TransferUtil.setEntryTransferType(this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!TARGET_DATA_CENTER.equals(event.getProperty().getName())) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Collects the centers already chosen in any row, the row being edited included, so that a
        // center cannot be picked twice. For example, rows holding centers 101 and 102 add the
        // filter id not in [101, 102].
        List<Long> selectedIds = new ArrayList<>(4);
        for (DynamicObject row : getTargetRows()) {
            DynamicObject center = row.getDynamicObject(TARGET_DATA_CENTER);
            if (center != null) {
                selectedIds.add(center.getLong("id"));
            }
        }
        // With no centers chosen yet, no "not in" filter is added.
        if (!selectedIds.isEmpty()) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", selectedIds));
        }
        showParameter.setCustomParam("openStyle", "openStyle_f7");
        // The data-center filter is added in every case, on top of the exclusion above.
        showParameter.getListFilterParameter().getQFilters().add(CommonUtil.getDataCenterFilter());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        if (!StringUtils.equals(OK, op.getOperateKey())) {
            return;
        }
        // Checks run in this order: required fields, then the permission, then the sync
        // confirmation; a failed check cancels the operation.
        DynamicObjectCollection rows = getTargetRows();
        String errMsg = TransferUtil.mustInputValidate(rows);
        if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showTipNotification(errMsg);
            args.setCancel(true);
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.checkPermission(currUserId, "ricc", "ricc_datapacket", "1VXY8XGP/EFK")) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有“在线传输”或“同步”的权限，请联系管理员。",
                    "FastTransferPlugin_0", "sys-ricc-platform"));
            args.setCancel(true);
            return;
        }
        // When any row syncs, SyncUtil shows the confirm box, and a Yes answer reaches
        // confirmCallBack, which opens the progress form.
        if (TransferUtil.isHasSyn(rows)) {
            SyncUtil.showSyncMessageBox(this.getView(), args, this.getPluginName());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The progress form opens only when the ok operation returned a successful result.
        if (OK.equals(args.getOperateKey()) && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()) {
            showTransferProgress();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (SyncUtil.CALLBACK_TRANSFER_AND_SYN.equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            showTransferProgress();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the progress form carries this action id, so the dialog closes together with the
        // transfer progress.
        if (PROGRESS_CLOSE.equals(e.getActionId())) {
            this.getView().close();
        }
    }

    private DynamicObjectCollection getTargetRows() {
        // getDataEntity(true) loads the entity with its entry rows.
        return this.getModel().getDataEntity(true).getDynamicObjectCollection(TARGET_DATA_ENTRY);
    }

    /**
     * 打开传输进度界面，同一传输包同一时间只能有一个传输在执行
     */
    private void showTransferProgress() {
        String selectRows = (String) this.getView().getFormShowParameter().getCustomParam("selectRows");
        ListSelectedRowCollection packets = ListSelectedRowCollection.deSerialize(selectRows);
        // One key per packet, "transferpacket" plus its primary key; for example, packets 1001 and
        // 1002 give transferpacket1001 and transferpacket1002. The LinkedHashSet keeps the list
        // order and drops duplicates.
        Set<String> taskKeys = new LinkedHashSet<>(packets.size());
        for (ListSelectedRow packet : packets) {
            String taskKey = "transferpacket" + packet.getPrimaryKeyValue();
            // If any packet already has a running task, nothing starts, even for the other
            // packets.
            if (TaskSerailHelper.taskExist(taskKey)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "所选传输包已经在执行传输了，请检查后台任务查看详情或等待任务结束。", "FastTransferPlugin_1",
                        "sys-ricc-platform"));
                return;
            }
            taskKeys.add(taskKey);
        }
        List<Map<String, Object>> targets = new ArrayList<>(4);
        for (DynamicObject row : getTargetRows()) {
            DynamicObject center = row.getDynamicObject(TARGET_DATA_CENTER);
            // Rows without a center or a user are left out of the targets rather than rejected.
            if (center == null || StringUtils.isEmpty(row.getString(TARGET_DATA_CENTER_USER))) {
                continue;
            }
            Map<String, Object> target = new HashMap<>(4);
            target.put(TARGET_DATA_CENTER, center.getLong("id"));
            target.put(TARGET_DATA_CENTER_USER, row.getString(TARGET_DATA_CENTER_USER));
            target.put(TRANSFER_TYPE, row.getString(TRANSFER_TYPE));
            targets.add(target);
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("ricc_transferprogress");
        // The progress form opens as a modal dialog.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("selectRows", selectRows);
        showParameter.setCustomParam(PacketTransferTask.KEY_TARGETS, targets);
        // The packet task keys travel under ONCE_KEY together with the targets.
        showParameter.setCustomParam(AbstractSerailTask.ONCE_KEY, taskKeys);
        showParameter.setCloseCallBack(new CloseCallBack(this, PROGRESS_CLOSE));
        this.getView().showForm(showParameter);
    }
}
