/* Stand-in for the host platform: a bill opened from a list closed; carries the callback, the bill's pk and returned data. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.CloseCallBack;

public class BillClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final CloseCallBack closeCallBack;
    private final Object pkId;
    private final Object returnData;

    public BillClosedCallBackEvent(Object source, CloseCallBack closeCallBack, Object pkId, Object returnData) {
        super(source);
        this.closeCallBack = closeCallBack;
        this.pkId = pkId;
        this.returnData = returnData;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public Object getPkId() {
        return pkId;
    }
}
