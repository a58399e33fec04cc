/* Stand-in for the host platform: who is called back when a shown form closes: a plugin object, or a class name. */
package kd.bos.form;

public class CloseCallBack {

    private Object plugin;
    private String className;
    private String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    /** The plugin object given at construction, or null when made from a class name. */
    public Object getPlugin() {
        return plugin;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }
}
