/* Stand-in for the host platform: receiver of a closed child form's callback. */
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {

    void closedCallBack(ClosedCallBackEvent e);
}
