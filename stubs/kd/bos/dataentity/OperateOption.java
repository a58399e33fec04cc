/* Stand-in for the host platform: named options passed to an operation. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        String v = variables.get(name);
        return v == null ? defaultValue : v;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }

    public boolean tryGetVariableValue(String name, kd.bos.dataentity.RefObject<String> value) {
        if (!variables.containsKey(name)) {
            return false;
        }
        value.setValue(variables.get(name));
        return true;
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public void setCompatibleProductMode(boolean mode) {
        variables.put("compatibleProductMode", String.valueOf(mode));
    }

    public OperateOption copy() {
        OperateOption o = new OperateOption();
        o.variables.putAll(variables);
        return o;
    }
}
