/* Stand-in for the host platform: the data model of a form: values of the form's data entity and its entries. */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();

    boolean getDataChanged();

    void setDataChanged(boolean dataChanged);

    /** A header value, or the value in the entry's current row for an entry field. */
    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, int index, DynamicObject rowData);

    int insertEntryRow(String entryKey, int index);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    void deleteEntryData(String entryKey);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void updateEntryCache(DynamicObjectCollection rows);
}
