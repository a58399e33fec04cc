/*
 * Drives the edit form of a data packet (entity ricc_datapacket). After data binds or loads, it
 * shows, hides and enables toolbar buttons and the packettype field according to the user's create
 * and upload rights and the dataPacketOpenFrom custom parameter. Before an operation runs, view
 * logs, copy, save and invalid are each routed to their own handling. Copy leaves a flag in the
 * page cache that the later save reads to give the copy a new id and rebuild its sub-packet rows.
 * Invalidating sub-packet rows takes two steps: beforeDoOperation validates and asks for
 * confirmation, then confirmCallBack marks the selected rows, saves and reloads.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sys.ricc.business.datapacket.helper.DataPacketHelper;
import kd.sys.ricc.business.datapacket.upload.DataPackageUploadBusiness;
import kd.sys.ricc.common.enums.DataPacketTypeEnum;
import kd.sys.ricc.common.enums.PacketDataSourceTypeEnum;
import kd.sys.ricc.common.enums.PacketEntryStatusEnum;
import kd.sys.ricc.common.util.FormViewUtil;
import kd.sys.ricc.common.util.ShowParameterUtil;
import kd.sys.ricc.common.util.StringUtils;
import kd.sys.ricc.common.util.SysParaUtil;

public class PacketManageEditPlugin extends AbstractBasePlugIn {
    // key of button "new"
    private static final String BT_NEW = "bar_new";
    // key of button "copy"
    private static final String BT_COPY = "bar_copy";
    // key of button "delete"
    private static final String BT_DELETE = "bar_delete";
    // key of button "submit"
    private static final String BT_SUBMIT = "bar_submit";
    // key of button "synchronize"
    private static final String BT_SYNC = "tblsync";
    // key of button "view logs"
    private static final String BT_VIEWLOGS = "barlviewlogs";
    // operation "view logs"
    private static final String OP_VIEWLOGS = "viewlogs";
    // 定义作废操作
    private static final String OP_INVALID = "invalid";
    /**
     * Read both as a Boolean custom show parameter and as the string "true" in the page cache;
     * processCopyDatapacket accepts either.
     */
    private static final String IS_COPY = "iscopy";
    private static final String PACKET_VERSION = "packetversion";
    /**
     * Compared with the string form of the form's status, so only a brand-new bill matches.
     */
    private static final String ADDNEW = "ADDNEW";
    /**
     * Links the confirm dialog opened in beforeDoOperation to the branch in confirmCallBack that
     * performs the invalidation.
     */
    public static final String INVALID_CONFIRM = "invalidConfirm";

    @Override
    public void afterBindData(EventObject e) {
        // 根据用户权限设置界面按钮的可用性和提示信息
        disableBtAndHideTipsByRole();
        // 单据复制时，禁用业务类型字段
        if (getView().getFormShowParameter().getCustomParam(IS_COPY) != null) {
            // The cast expects the parameter to hold a Boolean; any other type throws
            // ClassCastException.
            boolean isCopy = (boolean) getView().getFormShowParameter().getCustomParam(IS_COPY);
            if (isCopy) {
                getView().setEnable(false, new String[] { "packettype" });
            }
        }

        // 特殊打开标识
        if (openFrom("openFromGuide")) {
            // 隐藏提交按钮、禁用业务类型字段
            getView().setVisible(false, new String[] {BT_SUBMIT});
            getView().setEnable(false, new String[] { "packettype"});
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 隐藏新增按钮
        getView().setVisible(false, new String[] {BT_NEW});
        // 新增时需要设置传输包版本
        if (getView().getFormShowParameter().getStatus().toString().equals(ADDNEW) ) {
            long packetVersionId = DataPacketHelper.getLatestPacketVersion();
            getModel().setValue(PACKET_VERSION, packetVersionId);
        }
        // 元数据包打开标识
        if (openFrom("openFromMetadata")) {
            // 仅保留【新增】按钮，隐藏【提交】【复制】【删除】按钮，并禁用业务类型字段
            getView().setVisible(false, new String[] {BT_SUBMIT,BT_COPY,BT_DELETE});
            // This must come after the earlier setVisible(false) on BT_NEW, or the metadata
            // opening would lose its new button.
            getView().setVisible(true, new String[] {BT_NEW});
            getView().setEnable(false, new String[] { "packettype"});
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 元数据包打开标识
        if (openFrom("openFromMetadata")) {
            // 业务类型 默认选中元数据
            getView().getModel().setValue("packettype",DataPacketTypeEnum.METADATA.getVal());
        }
    }


    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The event source is the bill model, so subDataPacket is the live entry collection and
        // removals change the copied bill itself.
        BillModel baseModel = (BillModel) e.getSource();
        DynamicObject dataEntity = baseModel.getDataEntity();
        DynamicObjectCollection subDataPacket = dataEntity.getDynamicObjectCollection("subdatapacket");
        // The count is set after the filtering, so it reflects the rows that remain; for example,
        // 5 rows with 2 at status 1 give 3.
        if (!subDataPacket.isEmpty()){
            processCopySubDataPacket(subDataPacket);
        }
        //修改子包行数
        getModel().setValue("subpacketcount",subDataPacket.size());
    }
    /**
     * New and copy follow canCreatePacket, and sync follows canUploadPacket. Tips are cleared only
     * for buttons left enabled, so a disabled button keeps its tip.
     */
    private void disableBtAndHideTipsByRole() {
        List<String> cleanTipsKeyList = new ArrayList<>();

        boolean canCreatePacket = SysParaUtil.canCreatePacket();
        getView().setEnable(canCreatePacket, new String[] {BT_NEW});
        getView().setEnable(canCreatePacket, new String[] {BT_COPY});
        if (canCreatePacket) {
            cleanTipsKeyList.add(BT_NEW);
            cleanTipsKeyList.add(BT_COPY);
        }

        boolean canUploadPacket = SysParaUtil.canUploadPacket();
        getView().setEnable(canUploadPacket, new String[] {BT_SYNC});
        // The view-logs button is never disabled here, so its tip is always cleared.
        cleanTipsKeyList.add(BT_VIEWLOGS);
        if (canUploadPacket) {
            cleanTipsKeyList.add(BT_SYNC);
        }

        FormViewUtil.cleanButtonTips(cleanTipsKeyList, getView());
    }

    /**
     * Returns true only when dataPacketOpenFrom equals key exactly; an absent or empty parameter
     * gives false.
     */
    private boolean openFrom(String key) {
        String openFrom = (String) getView().getFormShowParameter().getCustomParam("dataPacketOpenFrom");
        if (StringUtils.isEmpty(openFrom) || !key.equals(openFrom)) {
            return false;
        }
        return true;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations whose source is an AbstractOperate are inspected; other sources pass
        // through untouched.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String opKey = operate.getOperateKey();
            String dataSource = (String) getModel().getValue("datasource");
            // Computed once for every branch; copy and invalid both require a packet whose data
            // source is manual new.
            boolean isManualNew = StringUtils.equals(PacketDataSourceTypeEnum.DATASOURCE_NEW.getVal(), dataSource);
            if (StringUtils.equals(OP_VIEWLOGS, opKey)) {
                // Opens the log list filtered to this packet's id in a new main tab; the operation
                // itself is not cancelled.
                Object packetId = getModel().getValue("id");
                QFilter filter = new QFilter("packet.id", "=", packetId);
                ShowParameterUtil.showLogs(getView(), filter, ShowType.MainNewTabPage);

            } else if (StringUtils.equals("copy", opKey)) {
                // 仅手工新增的传输包才允许复制
                if (!isManualNew) {
                    getView().showTipNotification(ResManager.loadKDString("仅手工新增的传输包才允许复制。",
                            "PacketManageEditPlugin_0", "sys-ricc-platform", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // The flag stays in the page cache until a later save on the same page, where
                // processCopyDatapacket reads it.
                getPageCache().put(IS_COPY, "true");
            } else if (StringUtils.equals("save", opKey)) {
                // 保存操作 如果是复制
                processCopyDatapacket(args);
            }  else if (StringUtils.equals(OP_INVALID, opKey)) {
                Object pk = getModel().getDataEntity().getPkValue();
                // A Long key of 0 marks a bill that has not been saved yet.
                if(pk instanceof Long && ((Long)pk).longValue() == 0){
                    getView().showTipNotification(ResManager.loadKDString("请先保存后再操作",
                            "PacketManageEditPlugin_1", "sys-ricc-platform", new Object[0]));
                    return;
                }

                // 作废逻辑, 只有手工新增， 状态为暂存的单据才能作废
                String status = (String) getModel().getValue("status");
                // "A" is the status value this check treats as the draft state named in the
                // comment above.
                boolean isZc = StringUtils.equals("A", status);
                if (!isZc || !isManualNew) {
                    getView().showTipNotification(ResManager.loadKDString("只有手工新增且暂存的传输包可以作废。",
                            "PacketManageEditPlugin_2", "sys-ricc-platform", new Object[0]));
                    return;
                }
                EntryGrid entryGrid = this.getView().getControl("subdatapacket");
                // The selection is read here only to reject an empty one; the dialog is
                // asynchronous, so confirmCallBack reads it again.
                int[] rowIndexs = entryGrid.getSelectRows();
                int selectedCount = rowIndexs.length;
                if (selectedCount <= 0) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请勾选需要作废的数据", "PacketManageEditPlugin_4",
                                    "sys-ricc-platform", new Object[0]));
                    return;
                }
                String msgConfirm = ResManager.loadKDString("子传输包将作废，作废后将无法恢复，请确认。", "PacketManageEditPlugin_5",
                        "sys-ricc-platform",
                        new Object[0]);
                // The dialog returns asynchronously; the actual invalidation happens in
                // confirmCallBack under the INVALID_CONFIRM id.
                getView().showConfirm(msgConfirm, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener(INVALID_CONFIRM, this));
            }
        }

    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (INVALID_CONFIRM.equals(callBackId)){
            // Any other result leaves the rows unchanged.
            if(event.getResult() == MessageBoxResult.Yes){
                Object pk = getModel().getDataEntity().getPkValue();
                EntryGrid entryGrid = this.getView().getControl("subdatapacket");
                // Uses the selection as it stands when the user confirms, not as it stood when the
                // dialog opened.
                int[] rowIndexs = entryGrid.getSelectRows();
                invalidSubPacket(pk,rowIndexs);
            }
        }
    }
    /**
     * Loads a fresh copy of the packet from the database by pk and edits its entries by grid row
     * index. This assumes the grid rows are in the same order as the loaded subdatapacket
     * collection. It then saves through the save operation and reloads the form.
     */
    private void invalidSubPacket(Object pk,int[] rowIndexs) {
        DynamicObject packet = BusinessDataServiceHelper.loadSingle(pk, "ricc_datapacket");
        DynamicObjectCollection  entrys = packet.getDynamicObjectCollection("subdatapacket");
        // One timestamp is shared by every row invalidated in this call.
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        // Stops at the first row already invalid, before the save. For example, with indexes {1,
        // 4} selected and index 4 already invalid, the tip reports row 5, and index 1 is changed
        // only in memory and never saved.
        for(int i=0;i<rowIndexs.length;i++){
            String entryStatus = entrys.get(rowIndexs[i]).getString("entrystatus");
            if (PacketEntryStatusEnum.INVALID.getVal().equals(entryStatus)){
                getView().showTipNotification(String.format(ResManager.loadKDString("第%d行数据已经是作废状态了。",
                        "PacketManageEditPlugin_6", "sys-ricc-platform", new Object[0]), rowIndexs[i] + 1));
                return;
            }
            entrys.get(rowIndexs[i]).set("entrystatus", PacketEntryStatusEnum.INVALID.getVal());
            entrys.get(rowIndexs[i]).set("entryupdatetime", date);
        }
        // 没有中断数据，保存
        OperationResult result = OperationServiceHelper.executeOperate("save",
                "ricc_datapacket", new DynamicObject[] { packet }, OperateOption.create());
        if (result.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("作废成功",
                    "PacketManageEditPlugin_7", "sys-ricc-platform", new Object[0]));
        } else {
            getView().showErrorNotification(result.getAllErrorInfo().toString());
        }
        // The model is reloaded whether or not the save succeeded, so the form shows what was
        // persisted.
        BillModel model = (BillModel)this.getModel();
        model.load(packet.getPkValue());
        getView().updateView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        // Only guide and metadata openings close after save, by setting afterOperation=close on
        // the operation parameters.
        if (StringUtils.equals("save", operationKey) && (openFrom("openFromGuide") || openFrom("openFromMetadata"))) {
            // 保存之后关闭当前页面
            FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
            Map<String, Object> parameter = operate.getParameter();
            parameter.put("afterOperation", "close");
            operate.setParameter(parameter);
        }
        if (StringUtils.equals("audit", operationKey)) {
            // Refreshes the form after audit so it shows the state written by the audit.
            getView().invokeOperation("refresh");
        }
    }

    /**
     * A copy is detected from either the custom parameter or the page cache flag. It is processed
     * only while id is still 0, which means the copied bill has not been saved yet.
     */
    private void processCopyDatapacket(BeforeDoOperationEventArgs args) {
        long fid = (long) getModel().getValue("id");
        boolean iscopy = false;
        if (getView().getFormShowParameter().getCustomParam(IS_COPY) != null) {
            iscopy = (boolean) getView().getFormShowParameter().getCustomParam(IS_COPY);
        }
        // The page cache holds a string, and it can only turn iscopy on, never off.
        if (Boolean.parseBoolean(getPageCache().get(IS_COPY))) {
            iscopy = Boolean.parseBoolean(getPageCache().get(IS_COPY));
        }
        if (iscopy && fid == 0) {

            // The new id is generated before the save so that the sub-packet copy can reference
            // it.
            long id = DB.genLongId("ricc_datapacket");
            // 复制时修改ID和SYNCSTATE
            getModel().setValue("id", id);
            getModel().setValue("syncstate", "");
            // Clearing syncstate and dltrcount keeps the copy from inheriting the source packet's
            // sync results.
            getModel().setValue("dltrcount",0);
            DynamicObjectCollection subPackets = getModel().getEntryEntity("subdatapacket");
            String billNo = (String) getModel().getValue("number");
            if (!subPackets.isEmpty()) {
                try {
                    // Sub-packet rows are rebuilt under the new id and the bill number before
                    // being written back to the entry.
                    DataPackageUploadBusiness.processCopySubPacket(id, billNo, subPackets);
                    getModel().setValue("subdatapacket", subPackets);
                } catch (Exception e) {
                    args.setCancel(true);
                    // Resetting id to 0 keeps fid at 0, so a retried save goes through the copy
                    // path again.
                    getModel().setValue("id", "0");
                    getView().showErrorNotification(e.getMessage());
                }
            }
        }
    }

    /**
     * 复制传输包时，去掉状态为1的子包数据
     */
    private void  processCopySubDataPacket(DynamicObjectCollection subDataPacekts){
        // The i-- after a removal rechecks the element that shifted into slot i. For statuses [1,
        // 1, 0], index 0 is removed, i returns to 0 and the next 1 is removed, leaving [0].
        for (int i = 0; i < subDataPacekts.size(); i++) {
            DynamicObject subDataPacket = (DynamicObject) subDataPacekts.get(i);
            String status = subDataPacket.getString("entrystatus");
            if (PacketEntryStatusEnum.INVALID.getVal().equals(status)){
                subDataPacekts.remove(i);
                    i--;
            }
        }
    }
}
