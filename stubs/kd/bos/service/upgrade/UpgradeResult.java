/* Stand-in for the host platform: the outcome of an upgrade step (success, log text, error text). */
package kd.bos.service.upgrade;

import java.io.Serializable;

public class UpgradeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String log;
    private String errorInfo;

    public UpgradeResult() {
    }

    public UpgradeResult(boolean success) {
        this.success = success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", log=" + log + ", errorInfo=" + errorInfo + "}";
    }
}
