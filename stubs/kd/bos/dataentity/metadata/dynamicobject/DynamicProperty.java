/*
 * Stand-in for the host platform: a property of a dynamic type. Besides the host's members it carries
 * the stand-in's mapping: the column (alias) and the host kind (text, long, basedata, entry ...).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty {

    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected IDataEntityType parent;
    /** The stand-in's field kind: text, int, long, decimal, boolean, date, datetime, multilang, basedata, ... */
    protected String kind = "text";
    /** For references and multi-references: the referenced entity. */
    protected String refEntity;

    protected DynamicProperty() {
    }

    protected DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias == null ? "f" + name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public void setRefEntity(String refEntity) {
        this.refEntity = refEntity;
    }

    public String getBaseEntityId() {
        return refEntity;
    }

    @Override
    public String toString() {
        return name;
    }
}
