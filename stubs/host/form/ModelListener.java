/* Stand-in for the host platform: how a data model tells its view that a value changed or entry rows were added or deleted. */
package host.form;

public interface ModelListener {

    void propertyChanged(String key, Object oldValue, Object newValue, int rowIndex);

    void rowsAdded(String entry, int firstRow, int count);

    void rowsDeleted(String entry, int[] rows);
}
