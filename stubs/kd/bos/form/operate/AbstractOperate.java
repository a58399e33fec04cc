/* Stand-in for the host platform: an operation invoked from a form: its key, the view and its parameters. */
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public abstract class AbstractOperate {

    private String operateKey;
    private IFormView view;
    private Map<String, Object> parameter = new HashMap<>();

    protected AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    /** The live parameter map (e.g. "afterOperation" = "close" asks the host to close the form afterwards). */
    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter == null ? new HashMap<>() : parameter;
    }
}
