/* Stand-in for the host platform: the data model of a bill or base-data form (one stored data entity). */
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillModel extends AbstractFormDataModel {

    public BillModel(String entityName) {
        super(entityName);
    }

    /** The stored pk, or null while the data is new (not saved yet). */
    public Object getPKValue() {
        Object pk = getDataEntity().getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            return null;
        }
        return pk;
    }

    /** Loads the stored data entity with the given pk into the model. */
    public void load(Object pk) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, entityName);
        if (obj == null) {
            throw new IllegalArgumentException(entityName + ": no data with id " + pk);
        }
        setDataEntity(obj);
        setDataChanged(false);
    }
}
