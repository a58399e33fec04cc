/* Stand-in for the host platform: an attachment panel on a form's design, with its upload size limit (MB). */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {

    private int maxAtmSize;

    public int getMaxAtmSize() {
        return maxAtmSize;
    }

    public void setMaxAtmSize(int maxAtmSize) {
        this.maxAtmSize = maxAtmSize;
    }
}
