/* Stand-in for the host platform: one operation link in an operation column cell. */
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {

    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;

    public OperationColItem(String operationKey, LocaleString operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
