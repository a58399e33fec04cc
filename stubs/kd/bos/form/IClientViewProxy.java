/* Stand-in for the host platform: the client side of a view (calls sent to the browser). */
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String methodName, Object... args);

    /** Asks the client for a local-storage value; it answers with a clientCallBack named by the key. */
    void getClientLocalStorage(String key);

    void setClientLocalStorage(String key, String value);
}
