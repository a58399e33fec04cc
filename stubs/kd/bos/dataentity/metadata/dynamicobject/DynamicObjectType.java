/*
 * Stand-in for the host platform: a dynamic type (an entity, an entry's row, a query's row). Besides
 * the host's members it carries the stand-in's table mapping: the table, the row id column, and for
 * rows of an entry the parent id column and the sequence column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    protected String name;
    protected LocaleString displayName;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicObjectType parent;
    protected String table;
    protected String pkColumn = "fid";
    protected String parentColumn;
    protected String seqColumn;
    /** The stand-in's properties are learned from values set (false for a fixed type). */
    protected boolean open = true;
    /** A query's row type: not stored. */
    protected boolean transientType;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propName) {
        return properties.get(propName);
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = properties.get("id");
        if (p instanceof ISimpleProperty) {
            return (ISimpleProperty) p;
        }
        DynamicSimpleProperty pk = new DynamicSimpleProperty("id", Long.class);
        pk.setKind("long");
        pk.setAlias(pkColumn);
        return pk;
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The table (its alias in the host). */
    public String getAlias() {
        return table == null ? "t_" + name : table;
    }

    public void setAlias(String table) {
        this.table = table;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isTransient() {
        return transientType;
    }

    public void setTransient(boolean transientType) {
        this.transientType = transientType;
    }

    /** The main entity this type (or the entry it is a row of) belongs to. */
    public DynamicObjectType getRootType() {
        DynamicObjectType t = this;
        while (t.parent != null) {
            t = t.parent;
        }
        return t;
    }

    public void registerProperty(IDataEntityProperty p) {
        if (p instanceof DynamicProperty) {
            ((DynamicProperty) p).setParent(this);
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            if (item != null) {
                item.setParent(this);
            }
        }
        properties.add(p);
    }

    @Override
    public String toString() {
        return name == null ? "" : name.toLowerCase(Locale.ROOT);
    }
}
