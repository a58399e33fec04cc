/*
 * Stand-in for the host platform: builds the entity types from the app's metadata (AppMeta) and the
 * default mapping (entity x -> table t_x, field f -> column ff, entry e -> table t_x_e with fentryid,
 * fid, fseq; a sub-entry s likewise in t_x_s; a multi-reference m in t_x_m with fpkid, fid,
 * fbasedataid), and learns properties from the values set on objects.
 */
package host.data;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.VarcharProp;

public final class Types {

    private static final Map<String, MainEntityType> MAINS = new ConcurrentHashMap<>();

    private Types() {
    }

    /** The main entity type by name (built on first use). */
    public static MainEntityType main(String name) {
        String key = name.trim().toLowerCase(Locale.ROOT);
        MainEntityType t = MAINS.get(key);
        if (t == null) {
            synchronized (MAINS) {
                t = MAINS.get(key);
                if (t == null) {
                    t = build(name.trim());
                    MAINS.put(key, t);
                }
            }
        }
        return t;
    }

    /** The entity type as the metadata declares it (no learned properties), built anew. */
    static MainEntityType declared(String name) {
        return build(name.trim());
    }

    /** An entity ("x") or the row type of an entry or sub-entry ("x.e", "x.e.s" or "x.s"). */
    public static DynamicObjectType of(String name) {
        String[] parts = name.trim().split("\\.");
        DynamicObjectType t = main(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            DynamicObjectType next = findEntry(t, parts[i]);
            if (next == null) {
                next = entry(t, parts[i]).getDynamicCollectionItemPropertyType();
            }
            t = next;
        }
        return t;
    }

    /** The row type of the named entry anywhere under a type, or null. */
    public static DynamicObjectType findEntry(DynamicObjectType t, String entryName) {
        IDataEntityProperty p = t.getProperties().get(entryName);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        for (IDataEntityProperty q : t.getProperties()) {
            if (q instanceof EntryProp) {
                DynamicObjectType r = findEntry(((EntryProp) q).getDynamicCollectionItemPropertyType(), entryName);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    private static MainEntityType build(String name) {
        JSONObject meta = AppMeta.entity(name);
        String kind = meta == null ? null : meta.getString("type");
        JSONObject fields = meta == null ? null : meta.getJSONObject("fields");
        MainEntityType t;
        if ("bill".equals(kind) || (kind == null && fields != null && fields.containsKey("billno"))) {
            t = new BillEntityType(name);
        } else if ("main".equals(kind)) {
            t = new MainEntityType(name);
        } else {
            t = new BasedataEntityType(name);
        }
        t.setAlias(meta != null && meta.getString("table") != null ? meta.getString("table") : "t_" + name);
        t.setPkColumn(column(meta, "id", "fid"));
        String appId = meta == null ? null : meta.getString("appId");
        if (appId == null) {
            appId = name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
        }
        t.setAppId(appId);
        if (meta != null && meta.getString("name") != null) {
            t.setDisplayName(new kd.bos.dataentity.entity.LocaleString(meta.getString("name")));
        }
        String idKind = fields == null ? null : fields.getString("id");
        DynamicProperty id = prop("id", idKind == null ? "long" : idKind);
        id.setAlias(t.getPkColumn());
        t.registerProperty(id);
        apply(t, meta, name, false);
        return t;
    }

    private static String column(JSONObject meta, String field, String dflt) {
        JSONObject cols = meta == null ? null : meta.getJSONObject("columns");
        String c = cols == null ? null : cols.getString(field);
        return c == null ? dflt : c;
    }

    private static void apply(DynamicObjectType t, JSONObject meta, String root, boolean inEntry) {
        if (meta == null) {
            return;
        }
        JSONObject fields = meta.getJSONObject("fields");
        JSONObject entries = meta.getJSONObject("entries");
        if (fields != null) {
            for (String f : fields.keySet()) {
                if ("id".equalsIgnoreCase(f)) {
                    continue;
                }
                String kind = fields.getString(f);
                if ("entry".equals(kind) || "subentry".equals(kind)) {
                    entry(t, f, entries == null ? null : entries.getJSONObject(f), "subentry".equals(kind) || inEntry);
                    continue;
                }
                DynamicProperty p = prop(f, kind);
                p.setAlias(column(meta, f, "f" + f));
                if (p instanceof MulBasedataProp) {
                    mulItem((MulBasedataProp) p, t, root);
                }
                t.registerProperty(p);
            }
        }
        if (entries != null) {
            for (String e : entries.keySet()) {
                if (!t.getProperties().containsKey(e)) {
                    entry(t, e, entries.getJSONObject(e), inEntry);
                }
            }
        }
    }

    /** The entry (or, under an entry row type, the sub-entry) of that name, made when missing. */
    public static synchronized DynamicCollectionProperty entry(DynamicObjectType owner, String name) {
        IDataEntityProperty p = owner.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        JSONObject meta = AppMeta.entity(owner.getRootType().getName());
        JSONObject entries = meta == null ? null : meta.getJSONObject("entries");
        return entry(owner, name, entries == null ? null : entries.getJSONObject(name), owner.getParent() != null);
    }

    private static DynamicCollectionProperty entry(DynamicObjectType owner, String name, JSONObject meta, boolean sub) {
        String root = owner.getRootType().getName();
        DynamicObjectType item = new DynamicObjectType(name);
        item.setParent(owner);
        item.setAlias(meta != null && meta.getString("table") != null ? meta.getString("table") : "t_" + root + "_" + name);
        item.setPkColumn(column(meta, "id", "fentryid"));
        item.setParentColumn(meta != null && meta.getString("parentColumn") != null ? meta.getString("parentColumn") : "fid");
        item.setSeqColumn(column(meta, "seq", "fseq"));
        LongProp id = new LongProp();
        id.setName("id");
        id.setAlias(item.getPkColumn());
        item.registerProperty(id);
        IntegerProp seq = new IntegerProp();
        seq.setName("seq");
        seq.setAlias(item.getSeqColumn());
        item.registerProperty(seq);
        EntryProp p = sub ? new SubEntryProp() : new EntryProp();
        p.setName(name);
        p.setItemType(item);
        owner.registerProperty(p);
        apply(item, meta, root, true);
        return p;
    }

    private static void mulItem(MulBasedataProp p, DynamicObjectType owner, String root) {
        DynamicObjectType item = new DynamicObjectType(p.getName());
        item.setParent(owner);
        item.setAlias("t_" + root + "_" + p.getName());
        item.setPkColumn("fpkid");
        item.setParentColumn("fid");
        LongProp id = new LongProp();
        id.setName("pkid");
        id.setAlias("fpkid");
        item.registerProperty(id);
        BasedataProp ref = new BasedataProp();
        ref.setName("fbasedataid");
        ref.setAlias("fbasedataid");
        ref.setRefEntity(p.getRefEntity());
        item.registerProperty(ref);
        p.setItemType(item);
    }

    /** A property of a field kind (text, int, long, decimal, boolean, date, datetime, multilang, ...). */
    public static DynamicProperty prop(String name, String kind) {
        String k = kind == null ? "text" : kind.trim();
        boolean mustInput = k.endsWith("!");
        k = mustInput ? k.substring(0, k.length() - 1) : k;
        String ref = null;
        int colon = k.indexOf(':');
        if (colon > 0) {
            ref = k.substring(colon + 1).trim();
            k = k.substring(0, colon).trim();
        }
        DynamicProperty p;
        switch (k) {
            case "int":
            case "integer":
                p = new IntegerProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "decimal":
                p = new DecimalProp();
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "date":
            case "datetime":
                p = "createtime".equals(name) ? new CreateDateProp()
                        : "modifytime".equals(name) ? new ModifyDateProp() : new DateTimeProp();
                p.setKind(k);
                break;
            case "multilang":
                p = new MuliLangTextProp();
                break;
            case "basedata":
                p = "creator".equals(name) ? new CreaterProp() : "modifier".equals(name) ? new ModifierProp()
                        : new BasedataProp();
                break;
            case "flex":
                p = new FlexProp();
                break;
            case "mulbasedata":
                p = new MulBasedataProp();
                break;
            case "attachment":
                p = new AttachmentProp();
                p.setKind("mulbasedata");
                if (ref == null) {
                    ref = "bd_attachment";
                }
                break;
            case "picture":
                p = new PictureProp();
                break;
            default:
                p = new VarcharProp();
                p.setKind("combo".equals(k) ? "combo" : "text");
                break;
        }
        p.setName(name);
        p.setRefEntity(ref);
        if (p instanceof FieldProp) {
            ((FieldProp) p).setMustInput(mustInput);
        }
        return p;
    }

    /** Learns a property of a type from a value set on an object. */
    public static synchronized DynamicProperty learn(DynamicObjectType t, String name, Object value) {
        IDataEntityProperty old = t.getProperties().get(name);
        if (old instanceof DynamicProperty) {
            return (DynamicProperty) old;
        }
        DynamicProperty p;
        if (t.getParent() == null && !t.isTransient() && ("creator".equals(name) || "modifier".equals(name)
                || "auditor".equals(name)) && !(value instanceof java.util.Date)) {
            p = prop(name, "basedata:bos_user");
            t.registerProperty(p);
            return p;
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            MulBasedataProp m = new MulBasedataProp();
            m.setName(name);
            DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
            if (rowType != null && rowType.getProperties().get("fbasedataid") instanceof DynamicComplexProperty) {
                m.setRefEntity(((DynamicComplexProperty) rowType.getProperties().get("fbasedataid")).getRefEntity());
            }
            mulItem(m, t, t.getRootType().getName());
            p = m;
        } else if (value instanceof DynamicObjectCollection || (value instanceof Collection && !isScalarList((Collection<?>) value))) {
            return entry(t, name);
        } else if (value instanceof DynamicObject) {
            BasedataProp b = new BasedataProp();
            b.setName(name);
            DynamicObjectType rt = ((DynamicObject) value).getDynamicObjectType();
            b.setRefEntity(rt == null || rt.isTransient() || rt.getParent() != null ? null : rt.getName());
            p = b;
        } else if (value instanceof Long || value instanceof Integer || value instanceof Short) {
            p = prop(name, "long");
        } else if (value instanceof BigDecimal || value instanceof Double || value instanceof Float) {
            p = prop(name, "decimal");
        } else if (value instanceof Boolean) {
            p = prop(name, "boolean");
        } else if (value instanceof Date) {
            p = prop(name, "datetime");
        } else if (value instanceof ILocaleString) {
            p = prop(name, "multilang");
        } else {
            p = new DynamicSimpleProperty(name, Object.class);
            p.setKind("text");
        }
        if (p.getName() == null) {
            p.setName(name);
        }
        t.registerProperty(p);
        return p;
    }

    private static boolean isScalarList(Collection<?> c) {
        for (Object o : c) {
            if (o != null && !(o instanceof DynamicObject)) {
                return true;
            }
        }
        return c.isEmpty();
    }
}
