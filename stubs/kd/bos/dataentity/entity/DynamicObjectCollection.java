/* Stand-in for the host platform: the rows of an entry (a list of data entities of one row type). */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private transient DynamicObjectType type;
    private transient Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null) {
            type = isEmpty() || get(0) == null ? new DynamicObjectType("entry") : get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            adopt(r);
        }
        return super.addAll(rows);
    }

    private void adopt(DynamicObject row) {
        if (row != null && parent instanceof DynamicObject && row.getParent() == null) {
            row.setParent(parent);
        }
    }
}
