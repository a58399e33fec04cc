/* Stand-in for the host platform: a toolbar item is about to be clicked (can be cancelled). */
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
