/* Stand-in for the host platform: files were uploaded to a control. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }
}
