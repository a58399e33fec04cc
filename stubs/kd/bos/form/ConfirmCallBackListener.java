/* Stand-in for the host platform: who is called back when a confirm box is answered. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    /** The plugin to receive confirmCallBack (null: all plugins of the view). */
    public Object getPlugin() {
        return plugin;
    }
}
