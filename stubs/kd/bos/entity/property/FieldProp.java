/* Stand-in for the host platform: a simple field, with its must-input flag (a field type ending in "!" in the app's metadata). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public abstract class FieldProp extends DynamicSimpleProperty implements IFieldHandle {

    private boolean mustInput;

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
