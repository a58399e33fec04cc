/* Stand-in for the host platform: the view of a bill or base-data form. */
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

    public BillView(FormShowParameter showParameter, BillModel model) {
        super(showParameter, model);
    }
}
