/* Stand-in for the host platform: the client answered a call (e.g. a local-storage read). */
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final Object param;

    public ClientCallBackEvent(Object source, String name, Object param) {
        super(source);
        this.name = name;
        this.param = param;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam() {
        return (T) param;
    }
}
