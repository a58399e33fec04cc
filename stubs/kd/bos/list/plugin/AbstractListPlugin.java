/* Stand-in for the host platform: base of list plugins (the list events and the list's selection). */
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BillClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin {

    /** Before the list queries its rows: filters and order can be changed. */
    public void setFilter(SetFilterEvent e) {
    }

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    /** The queried rows of the page, before they are shown. */
    public void beforePackageData(BeforePackageDataEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    public void billClosedCallBack(BillClosedCallBackEvent e) {
    }

    /** The rows selected in the list (empty when the view is not a list). */
    public ListSelectedRowCollection getSelectedRows() {
        if (getView() instanceof ListView) {
            return ((ListView) getView()).getSelectedRows();
        }
        return new ListSelectedRowCollection();
    }
}
