/* Stand-in for the host platform: what a list (or F7 list) is opened with. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean showApproved;
    private boolean showUsed;
    private boolean multiSelect;
    private boolean lookUp;
    private int f7Style;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection == null ? new ListSelectedRowCollection()
                : listSelectedRowCollection;
    }
}
