/*
 * Edit form plugin for a transfer task, which pairs a target data center with a table of data
 * packets to send to it. When the form opens, it registers itself as the F7 selection listener on
 * the datapacket field, so that beforeF7Select can narrow the packet picker. Changing the target
 * data center resets the packet table, because which packets may be picked depends on that center.
 * The picker hides packets already sent successfully to the chosen center, packets already in this
 * task, and packets with no sub-packets.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sys.ricc.common.enums.TransferStatusEnum;
import kd.sys.ricc.common.query.CommonQuery;
import kd.sys.ricc.common.util.TransferUtil;

public class TransferTaskEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String TRANSFERSTATUS="transferstatus";
    private static final String DATAPACKET = "datapacket";
    /**
     * Key of the entry table holding one row per data packet, with its transfer status.
     */
    private static final String TASK_ENTRY="datapackettrans";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the datapacket control is a BasedataEdit; without this registration
        // beforeF7Select is never called.
        BasedataEdit mEdit = (BasedataEdit)this.getView().getControl(DATAPACKET);
        mEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Defaults for the target center and user come from TransferUtil; the values are not
        // chosen here.
        TransferUtil.setDefaultCenterAndUser(getView());
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if("targetdatacenter".equals(key)){
            // The old packet rows were picked against the previous center's exclusion list, so
            // they are dropped and one blank row is left for the user to fill.
            this.getModel().deleteEntryData(TASK_ENTRY);
            this.getModel().createNewEntryRow(TASK_ENTRY);
            this.getView().updateView();
            // The first entry of the change set holds the new value of targetdatacenter; it is
            // cast to a DynamicObject because the field holds a base data reference.
            DynamicObject newCenter = (DynamicObject)(e.getChangeSet()[0].getNewValue());
            // the target data center may have been cleared
            if(newCenter!=null){
                long newCenterId = newCenter.getLong("id");
                // Pre-fills the target user from CommonQuery for the chosen center's id; the user
                // can still edit it afterwards.
                this.getModel().setValue("targetdatacenteruser", CommonQuery.getTransferLatestUserPhone(newCenterId));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        DynamicObject targetdatacenter = (DynamicObject)this.getModel().getValue("targetdatacenter");
        // No filter can be built without a target center, so the method shows a tip and returns
        // early.
        if(targetdatacenter==null){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标数据中心", "TransferTaskEditPlugin_0", "sys-ricc-platform", new Object[0]));
            return;
        }
        QFilter filter = new QFilter("targetdatacenter", "=", targetdatacenter.getPkValue());
        // Each returned row is one task/entry pair. For example, a task with entries A (success)
        // and B (failed) yields two rows, and only A's packet is excluded.
        DynamicObjectCollection tasks = QueryServiceHelper.query("ricc_transfertask", "id, datapackettrans, datapackettrans.transferstatus, datapackettrans.datapacket", filter.toArray());
        Set<Object> pkgids = new HashSet<>();
        for(DynamicObject task:tasks){
            if( TransferStatusEnum.SUCCESS.getVal().equals(task.get("datapackettrans.transferstatus"))){
                pkgids.add(task.get("datapackettrans.datapacket"));
            }
        }
        final ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // Adds extra columns to the picker list so they are loaded for display and sorting.
        List<String> selectFields = showParameter.getListFilterParameter().getSelectFields();
        selectFields.add("number");
        selectFields.add("name");
        selectFields.add("allowchange");
        selectFields.add("createtime");
        // Reads the in-memory entity so that packets picked earlier in this edit, even if not yet
        // saved, are also excluded.
        DynamicObject currTask = this.getModel().getDataEntity(true);
        DynamicObjectCollection col = currTask.getDynamicObjectCollection("datapackettrans");
        for(DynamicObject row:col){
            DynamicObject pkg = row.getDynamicObject("datapacket");
            if(pkg!=null){
                pkgids.add(pkg.getLong("id"));
            }
        }
        // The not-in set combines packets sent successfully to this center with packets already on
        // this task.
        QFilter qFilter = new QFilter("id", "not in", pkgids);

        showParameter.setShowApproved(false);
        // Packets whose subpacketcount is 0 are hidden from the picker.
        qFilter.and(new QFilter("subpacketcount", ">", 0));
        showParameter.getListFilterParameter().setFilter(qFilter);
        showParameter.getListFilterParameter().setOrderBy("createtime desc");
    }
}
