/*
 * Stand-in for the host platform: the list of a bill or base-data entity. On opening it fires
 * afterCreateNewData and filterContainerInit (filter-panel default values filter the rows). Queries
 * the stored rows (with the list's and the plugins' filters), fires the list events (setFilter,
 * beforeCreateListColumns, beforePackageData), keeps the selection, and runs list operations on
 * the selected rows: new/modify/view/copy open the bill form (beforeShowBill, then
 * billClosedCallBack when it closes), the others run the entity operation.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import host.form.FieldMeta;
import host.form.Host;
import host.form.OperationRunner;
import host.form.ViewFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.filter.FilterColumn;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.list.IListColumn;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import host.form.HostListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends AbstractListView {

    /** Action id of the close callback a list sets on the bills it opens. */
    public static final String BILL_CALLBACK = "host_billclosed";

    private final String billFormId;
    private final String entity;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<String> columns = new ArrayList<>();
    private List<FilterColumn> filterColumns = new ArrayList<>();

    public ListView(ListShowParameter showParameter, String billFormId, String entity) {
        super(showParameter);
        this.billFormId = billFormId;
        this.entity = entity;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getEntityId() {
        return entity;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    @Override
    public void loadData(Object pk, boolean copy) {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
        FilterContainerInitArgs filterArgs = new FilterContainerInitArgs(this, new ArrayList<FilterColumn>());
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(filterArgs);
        }
        filterColumns = filterArgs.getFilterColumns();
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        refresh();
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    @Override
    public void refresh() {
        ListShowParameter lp = (ListShowParameter) showParameter;
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        for (FilterColumn column : filterColumns) {
            if (column.getDefaultValue() != null && !"".equals(column.getDefaultValue())) {
                filters.add(defaultFilter(column.getFieldName(), column.getDefaultValue()));
            }
        }
        SetFilterEvent setFilter = new SetFilterEvent(filters);
        setFilter.setOrderBy(lp.getListFilterParameter().getOrderBy());
        for (AbstractListPlugin p : listPlugins()) {
            p.setFilter(setFilter);
        }
        List<IListColumn> listColumns = new ArrayList<>();
        for (String f : FieldMeta.fields(entity, new ArrayList<String>())) {
            listColumns.add(new HostListColumn(f));
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, listColumns);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListColumns(columnArgs);
        }
        columns = new ArrayList<>();
        for (IListColumn c : columnArgs.getListColumns()) {
            if (!"id".equals(c.getListFieldKey())) {
                columns.add(c.getListFieldKey());
            }
        }
        StringBuilder select = new StringBuilder("id");
        for (String c : columns) {
            select.append(',').append(c);
        }
        String orderBy = setFilter.getOrderBy();
        rows = QueryServiceHelper.query(entity, select.toString(), setFilter.getQFilters().toArray(new QFilter[0]),
                orderBy == null || orderBy.isEmpty() ? "id" : orderBy);
        BeforePackageDataEvent pack = new BeforePackageDataEvent(this, rows);
        for (AbstractListPlugin p : listPlugins()) {
            p.beforePackageData(pack);
        }
        show();
    }

    @Override
    public void show() {
        // Unlike the platform's list, which draws its rows as a grid on the client page, this stub
        // only prints them as text lines through Host.print: one header line, then one line per
        // row with the id first and then each column in the order left by beforeCreateListColumns,
        // and a count of the selected rows if any are selected.
        Host.print("list " + billFormId + " page=" + getPageId() + " (" + rows.size() + " rows)");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            StringBuilder sb = new StringBuilder("  [" + i + "] id=" + row.get("id"));
            for (String c : columns) {
                sb.append("  ").append(c).append('=').append(ViewFactory.text(row.get(c)));
            }
            Host.print(sb.toString());
        }
        if (!selectedRows.isEmpty()) {
            Host.print("  selected: " + selectedRows.getPrimaryKeyValues().length + " row(s)");
        }
    }

    /**
     * The filter a filter-panel column's default value sets: "ref.name" or "ref.number" of a
     * base-data field with a numeric value filters the referenced id, other fields their value.
     */
    private QFilter defaultFilter(String field, Object value) {
        int dot = field.lastIndexOf('.');
        if (dot > 0 && value.toString().matches("\\d+")) {
            String type = FieldMeta.type(entity, field.substring(0, dot));
            if (type != null && type.startsWith("basedata:")) {
                return new QFilter(field.substring(0, dot) + ".id", "=", Long.valueOf(value.toString()));
            }
        }
        return new QFilter(field, "=", value);
    }

    /** Selects the rows at the given indexes of the shown page. */
    public void select(int[] indexes) {
        selectedRows.clear();
        for (int i : indexes) {
            if (i < 0 || i >= rows.size()) {
                throw new IndexOutOfBoundsException("no list row " + i);
            }
            DynamicObject row = rows.get(i);
            ListSelectedRow r = new ListSelectedRow(row.get("id"));
            if (row.containsProperty("number") && row.get("number") != null) {
                r.setNumber(String.valueOf(row.get("number")));
            }
            if (row.containsProperty("name") && row.get("name") != null) {
                r.setName(String.valueOf(row.get("name")));
            }
            if (row.containsProperty("billno") && row.get("billno") != null) {
                r.setBillNo(String.valueOf(row.get("billno")));
            }
            selectedRows.add(r);
        }
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return selectedRows;
    }

    /** An operation the metadata marks as acting on the selected rows ("needSelection") is refused with none selected. */
    @Override
    public OperationResult invokeOperation(String opKey, OperateOption option) {
        if (selectedRows.isEmpty() && ViewFactory.names(billFormId, "needSelection").contains(opKey)) {
            showTipNotification("请选择要执行的数据");
            return null;
        }
        return super.invokeOperation(opKey, option);
    }

    @Override
    protected OperationResult doOperation(String opKey, OperateOption option) {
        if ("close".equals(opKey)) {
            close();
            return null;
        }
        if ("refresh".equals(opKey)) {
            refresh();
            return null;
        }
        if ("returndata".equals(opKey)) {
            // a lookup (F7) list gives its selected rows back to the page that opened it
            returnDataToParent(selectedRows);
            close();
            return null;
        }
        if ("new".equals(opKey)) {
            showBill(null, OperationStatus.ADDNEW, false, opKey);
            return null;
        }
        if ("modify".equals(opKey) || "view".equals(opKey) || "copy".equals(opKey)) {
            if (selectedRows.isEmpty()) {
                showTipNotification("select a row first");
                return null;
            }
            Object pk = selectedRows.get(0).getPrimaryKeyValue();
            showBill(pk, "copy".equals(opKey) ? OperationStatus.ADDNEW
                    : ("view".equals(opKey) ? OperationStatus.VIEW : OperationStatus.EDIT), "copy".equals(opKey), opKey);
            return null;
        }
        boolean builtIn = Arrays.asList("submit", "audit", "unsubmit", "unaudit", "delete", "enable", "disable", "save")
                .contains(opKey);
        if (!builtIn && OperationRunner.opPlugins(entity, opKey).isEmpty()) {
            return null;
        }
        OperationResult result = OperationRunner.run(opKey, entity,
                OperationRunner.load(entity, selectedRows.getPrimaryKeyValues()), option);
        if (builtIn) {
            refresh();
        }
        return result;
    }

    private void showBill(Object pk, OperationStatus status, boolean copy, String opKey) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(billFormId);
        p.setStatus(status);
        if (copy) {
            p.setCustomParam(ViewFactory.COPY_FROM, pk);
            // the host's list copy tells the bill form it is a copy
            p.setCustomParam("iscopy", true);
        } else {
            p.setPkId(pk);
        }
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // the list's callback names the class of the operation that opened the bill (e.g. kd.bos.form.operate.New)
        p.setCloseCallBack(new CloseCallBack("kd.bos.form.operate." + Character.toUpperCase(opKey.charAt(0))
                + opKey.substring(1), BILL_CALLBACK));
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
        for (AbstractListPlugin lp : listPlugins()) {
            lp.beforeShowBill(e);
        }
        if (e.isCancel()) {
            Host.print("[show bill cancelled] " + billFormId);
            return;
        }
        showForm(p);
    }

    @Override
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (BILL_CALLBACK.equals(callBack.getActionId())) {
            FormView closedBill = lastClosedChild;
            Object pk = closedBill == null || closedBill.getModel() == null ? null
                    : closedBill.getModel().getDataEntity().getPkValue();
            BillClosedCallBackEvent e = new BillClosedCallBackEvent(this, callBack, pk, data);
            for (AbstractListPlugin p : listPlugins()) {
                p.billClosedCallBack(e);
            }
            refresh();
            return;
        }
        super.fireClosedCallBack(callBack, data);
    }

    private FormView lastClosedChild;

    /** Called by a child bill as it closes, before the callback. */
    public void childClosing(FormView child) {
        lastClosedChild = child;
    }
}
