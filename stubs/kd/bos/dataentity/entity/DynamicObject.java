/*
 * Stand-in for the host platform: a data entity, a property bag over its type. Reads by name or
 * dotted path ("page.number"), "<ref>_id" for a reference's id, references settable by id or object
 * (resolved to the referenced row when read), entries as DynamicObjectCollection made on demand.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import host.data.Orm;
import host.data.Types;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public class DynamicObject extends DataEntityBase {

    private transient DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamicobject") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- metadata

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public DataEntityState getDataEntityState() {
        return new DataEntityState(this);
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    @Override
    public Object getPkValue() {
        String pk = type.getPrimaryKey() == null ? "id" : type.getPrimaryKey().getName();
        Object v = values.get(key(pk));
        if (v == null && !"id".equals(pk)) {
            v = values.get("id");
        }
        return v;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperties().containsKey(name);
    }

    // ---------------------------------------------------------------- reading

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String k = key(name);
        if (values.containsKey(k)) {
            return values.get(k);
        }
        IDataEntityProperty p = type.getProperties().get(k);
        int dot = k.indexOf('.');
        if (p == null && dot > 0) {
            return getPath(k.substring(0, dot), k.substring(dot + 1));
        }
        if (p instanceof DynamicComplexProperty) {
            Object id = values.get(k + "_id");
            if (Orm.isEmptyId(id)) {
                return null;
            }
            String ref = ((DynamicComplexProperty) p).getRefEntity();
            if (ref == null) {
                return null;
            }
            DynamicObject target = Orm.loadRef(ref, id);
            values.put(k, target);
            return target;
        }
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (k.endsWith("_id") && k.length() > 3) {
            String base = k.substring(0, k.length() - 3);
            Object b = values.get(base);
            if (b instanceof DynamicObject) {
                return ((DynamicObject) b).getPkValue();
            }
        }
        if (p instanceof kd.bos.entity.property.BooleanProp) {
            // a check box never set reads as unchecked
            return Boolean.FALSE;
        }
        if (p instanceof kd.bos.entity.property.MuliLangTextProp) {
            // a multilingual text never set reads as an empty one
            return new OrmLocaleValue();
        }
        if ((p instanceof kd.bos.entity.property.IntegerProp || p instanceof kd.bos.entity.property.LongProp)
                && !((DynamicProperty) p).getAlias().equalsIgnoreCase(type.getPkColumn())) {
            // an integer never set reads as 0, the value it holds from then on
            Object zero = p instanceof kd.bos.entity.property.IntegerProp ? (Object) 0 : (Object) 0L;
            values.put(k, zero);
            return zero;
        }
        // A name that is neither stored nor a property of the type gives null in this stub, unlike
        // the platform, which throws for a property its type does not define.
        return null;
    }

    private Object getPath(String head, String rest) {
        Object h = get(head);
        if (h == null) {
            if ("id".equals(rest)) {
                return values.get(head + "_id");
            }
            return null;
        }
        if (h instanceof DynamicObject) {
            return ((DynamicObject) h).get(rest);
        }
        if (h instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) h;
            return rows.isEmpty() ? null : rows.get(0).get(rest);
        }
        if (h instanceof Map) {
            return ((Map<?, ?>) h).get(rest);
        }
        return null;
    }

    public String getString(String name) {
        return asString(get(name));
    }

    public long getLong(String name) {
        return asLong(get(name));
    }

    public int getInt(String name) {
        return (int) asLong(get(name));
    }

    public boolean getBoolean(String name) {
        return asBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            // a stored null stays null; a decimal never set reads as 0
            return hasValue(name) ? null : BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = asString(v).trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public Date getDate(String name) {
        return asDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        OrmLocaleValue l = new OrmLocaleValue();
        if (v != null) {
            l.setLocaleValue(asString(v));
        }
        values.put(key(name), l);
        return l;
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty prop) {
        return getDynamicObjectCollection(prop.getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (k.indexOf('.') > 0 && !type.getProperties().containsKey(k)) {
            Object o = get(k);
            if (o instanceof DynamicObjectCollection) {
                return (DynamicObjectCollection) o;
            }
        }
        DynamicObjectCollection c = newCollection(name);
        values.put(k, c);
        return c;
    }

    private DynamicObjectCollection newCollection(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (!(p instanceof DynamicCollectionProperty)) {
            if (type.isTransient()) {
                return new DynamicObjectCollection(new DynamicObjectType(name), this);
            }
            p = Types.entry(type, name);
        }
        DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        if (p instanceof MulBasedataProp) {
            return new MulBasedataDynamicObjectCollection(item, this);
        }
        return new DynamicObjectCollection(item, this);
    }

    // ---------------------------------------------------------------- writing

    public void set(IDataEntityProperty prop, Object value) {
        set(prop.getName(), value);
    }

    public void set(String name, Object value) {
        String k = key(name);
        IDataEntityProperty p = type.getProperties().get(k);
        if (p == null && k.indexOf('.') > 0 && !values.containsKey(k)) {
            int dot = k.indexOf('.');
            Object head = get(k.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(k.substring(dot + 1), value);
                return;
            }
        }
        if (p == null && k.endsWith("_id") && k.length() > 3
                && type.getProperties().get(k.substring(0, k.length() - 3)) instanceof DynamicComplexProperty) {
            setRef(k.substring(0, k.length() - 3), value);
            return;
        }
        // Setting a name the type does not define does not fail in this stub, unlike the platform,
        // which throws for a property its type does not define.
        if (p == null) {
            if (!type.isOpen() || type.isTransient()) {
                values.put(k, value);
                return;
            }
            p = Types.learn(type, name.trim(), value);
        }
        if (p instanceof DynamicCollectionProperty) {
            setCollection((DynamicCollectionProperty) p, k, value);
        } else if (p instanceof DynamicComplexProperty) {
            setRef(k, value);
        } else {
            values.put(k, convert(p, value));
        }
    }

    private void setRef(String k, Object value) {
        if (value instanceof DynamicObject) {
            values.put(k, value);
            values.put(k + "_id", ((DynamicObject) value).getPkValue());
        } else if (value == null) {
            values.put(k, null);
            values.put(k + "_id", null);
        } else {
            Object id = value instanceof Map ? ((Map<?, ?>) value).get("id") : value;
            Object old = values.get(k);
            if (!(old instanceof DynamicObject) || !Orm.sameId(((DynamicObject) old).getPkValue(), id)) {
                values.remove(k);
            }
            values.put(k + "_id", id);
        }
    }

    @SuppressWarnings("unchecked")
    private void setCollection(DynamicCollectionProperty p, String k, Object value) {
        DynamicObjectType item = p.getDynamicCollectionItemPropertyType();
        if (value instanceof DynamicObjectCollection && (!(p instanceof MulBasedataProp)
                || value instanceof MulBasedataDynamicObjectCollection)) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            c.setParent(this);
            for (DynamicObject r : c) {
                if (r != null) {
                    r.setParent(this);
                }
            }
            values.put(k, c);
            return;
        }
        DynamicObjectCollection c = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(item, this)
                : new DynamicObjectCollection(item, this);
        if (value instanceof Collection) {
            for (Object o : (Collection<Object>) value) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                } else if (o != null && p instanceof MulBasedataProp) {
                    DynamicObject row = c.addNew();
                    row.set("fbasedataid", o);
                }
            }
        }
        values.put(k, c);
    }

    private static Object convert(IDataEntityProperty p, Object value) {
        if (value == null || !(p instanceof DynamicProperty)) {
            return value;
        }
        String kind = ((DynamicProperty) p).getKind();
        if ("id".equalsIgnoreCase(p.getName()) || "pkid".equalsIgnoreCase(p.getName())) {
            return value instanceof Integer || value instanceof Short ? Long.valueOf(((Number) value).longValue()) : value;
        }
        try {
            switch (kind == null ? "" : kind) {
                case "boolean":
                    return asBoolean(value);
                case "long":
                    if (value instanceof Number) {
                        return ((Number) value).longValue();
                    }
                    if (value instanceof String && ((String) value).trim().matches("-?\\d{1,18}")) {
                        return Long.valueOf(((String) value).trim());
                    }
                    return value;
                case "int":
                    if (value instanceof Number) {
                        return ((Number) value).intValue();
                    }
                    if (value instanceof String && ((String) value).trim().matches("-?\\d{1,9}")) {
                        return Integer.valueOf(((String) value).trim());
                    }
                    return value;
                case "decimal":
                    if (value instanceof BigDecimal) {
                        return value;
                    }
                    if (value instanceof Number || (value instanceof String && !((String) value).trim().isEmpty())) {
                        return new BigDecimal(value.toString().trim());
                    }
                    return value;
                case "date":
                case "datetime":
                    Date d = asDate(value);
                    return d == null ? value : d;
                case "multilang":
                    if (value instanceof OrmLocaleValue) {
                        return value;
                    }
                    OrmLocaleValue l = new OrmLocaleValue();
                    if (value instanceof Map) {
                        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                            l.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                        }
                    } else {
                        l.setLocaleValue(String.valueOf(value));
                    }
                    return l;
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            return value;
        }
    }

    // ---------------------------------------------------------------- stand-in access

    /** Stores a value as it is, without learning or converting (used by loads and queries). */
    public void putRaw(String name, Object value) {
        values.put(key(name), value);
    }

    /** Whether a value (maybe null) was stored under the name. */
    public boolean hasValue(String name) {
        return values.containsKey(key(name));
    }

    /** The stored values by lower-case name. */
    public Map<String, Object> rawValues() {
        return values;
    }

    // ---------------------------------------------------------------- conversions

    public static String asString(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return v.toString();
    }

    public static long asLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return asLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = asString(v).trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return s.contains(".") ? new BigDecimal(s).longValue() : Long.parseLong(s);
    }

    public static boolean asBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date asDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException ignored) {
                // next pattern
            }
        }
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type.getName()).append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            Object v = e.getValue();
            sb.append(e.getKey()).append('=');
            if (v instanceof DynamicObject) {
                sb.append(((DynamicObject) v).getDataEntityType().getName()).append('#')
                        .append(((DynamicObject) v).getPkValue());
            } else {
                sb.append(v);
            }
        }
        return sb.append('}').toString();
    }
}
