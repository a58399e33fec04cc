/* Stand-in for the host platform: how a data model tells its view that a value changed. */
package host.form;

public interface ModelListener {

    void propertyChanged(String key, Object oldValue, Object newValue, int rowIndex);
}
