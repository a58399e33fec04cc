/*
 * Stand-in for the host platform: the ORM over the data centre's tables. Saves data entities (header,
 * entries, sub-entries, multi-references) into their tables, loads them back (references resolved when
 * read), filters them with QFilter, and projects query rows ("a.b as c", order by, top).
 */
package host.data;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

public final class Orm {

    private Orm() {
    }

    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L && !(id instanceof BigDecimal && ((BigDecimal) id).signum() != 0);
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public static boolean sameId(Object a, Object b) {
        return Filters.eq(a, b);
    }

    // ================================================================ save

    private static final class RowWrite {
        final String table;
        final String pkCol;
        final Map<String, Object> cols = new LinkedHashMap<>();
        final Map<String, String> types = new HashMap<>();

        RowWrite(String table, String pkCol) {
            this.table = table;
            this.pkCol = pkCol.toUpperCase(Locale.ROOT);
        }
    }

    private static final class ChildSync {
        final DynamicObjectType itemType;
        final Object parentId;
        final List<Object> keepIds = new ArrayList<>();

        ChildSync(DynamicObjectType itemType, Object parentId) {
            this.itemType = itemType;
            this.parentId = parentId;
        }
    }

    /** Saves the objects (ids kept; 0/null ids generated), their entries and sub-entries. */
    public static DynamicObject[] save(DynamicObject[] objs) {
        if (objs == null || objs.length == 0) {
            return objs;
        }
        List<RowWrite> writes = new ArrayList<>();
        List<ChildSync> syncs = new ArrayList<>();
        for (DynamicObject o : objs) {
            if (o != null) {
                plan(o, o.getDynamicObjectType(), null, 0, writes, syncs);
            }
        }
        // schema first, on its own connection, then the rows in one transaction
        for (RowWrite w : writes) {
            // This stub builds the schema as it saves: a table or column that is missing is added
            // from the value's type, and a column whose type cannot hold the new value is widened
            // to text. The host's tables come from the entities' metadata and are not altered by a
            // save.
            Sql.ensureTable(w.table);
            for (Map.Entry<String, Object> e : w.cols.entrySet()) {
                ensureColumn(w.table, e.getKey(), w.types.get(e.getKey()), e.getValue());
            }
        }
        for (ChildSync s : syncs) {
            ensureRowTable(s.itemType);
        }
        inTransaction(c -> {
            for (ChildSync s : syncs) {
                deleteObsolete(c, s);
            }
            for (RowWrite w : writes) {
                merge(c, w);
            }
            return null;
        });
        for (DynamicObject o : objs) {
            if (o != null) {
                o.setFromDatabase(true);
            }
        }
        return objs;
    }

    private static void ensureRowTable(DynamicObjectType t) {
        Sql.ensureColumn(t.getAlias(), t.getPkColumn(), "BIGINT");
        if (t.getParentColumn() != null) {
            Sql.ensureColumn(t.getAlias(), t.getParentColumn(), "BIGINT");
        }
        if (t.getSeqColumn() != null) {
            Sql.ensureColumn(t.getAlias(), t.getSeqColumn(), "INT");
        }
    }

    private static void ensureColumn(String table, String col, String type, Object value) {
        Map<String, String> cols = Sql.columns(table);
        String have = cols == null ? null : cols.get(col);
        if (have == null) {
            Sql.ensureColumn(table, col, type != null ? type : Sql.typeOf(value));
        } else if (!fits(have, value)) {
            Sql.widenToText(table, col);
        }
    }

    private static boolean fits(String sqlType, Object v) {
        if (v == null || sqlType.contains("CHAR") || sqlType.contains("CLOB")) {
            return true;
        }
        if (sqlType.contains("INT") || sqlType.contains("DECIMAL") || sqlType.contains("NUMERIC")
                || sqlType.contains("DOUBLE") || sqlType.contains("REAL")) {
            if (v instanceof Number) {
                return !(sqlType.contains("INT") && v instanceof BigDecimal && ((BigDecimal) v).scale() > 0
                        && ((BigDecimal) v).stripTrailingZeros().scale() > 0);
            }
            return v.toString().trim().matches("-?\\d+(\\.\\d+)?");
        }
        if (sqlType.contains("TIMESTAMP") || sqlType.contains("DATE")) {
            return v instanceof Date;
        }
        if (sqlType.contains("BOOLEAN")) {
            return v instanceof Boolean;
        }
        return true;
    }

    private static String sqlType(IDataEntityProperty p, Object jdbcValue) {
        if (!(p instanceof DynamicProperty)) {
            return null;
        }
        String kind = ((DynamicProperty) p).getKind();
        if (p instanceof DynamicComplexProperty || "id".equalsIgnoreCase(p.getName())
                || "pkid".equalsIgnoreCase(p.getName())) {
            return jdbcValue == null || jdbcValue instanceof Number ? "BIGINT" : "VARCHAR";
        }
        return kindType(kind);
    }

    /** The SQL type of a field of the kind (long, int, decimal, date/datetime; else text). */
    static String kindType(String kind) {
        switch (kind == null ? "" : kind) {
            case "long":
                return "BIGINT";
            case "int":
                return "INT";
            case "decimal":
                return "DECIMAL(38,10)";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    private static void plan(DynamicObject o, DynamicObjectType t, Object parentId, int index, List<RowWrite> writes,
            List<ChildSync> syncs) {
        String pkName = t.getPrimaryKey().getName();
        Object id = o.getPkValue();
        if (isEmptyId(id)) {
            IDataEntityProperty pk = t.getProperties().get(pkName);
            boolean text = pk instanceof DynamicProperty && "text".equals(((DynamicProperty) pk).getKind());
            long gen = DB.genLongId(t.getAlias());
            id = text ? (Object) String.valueOf(gen) : (Object) gen;
            o.putRaw(pkName, id);
        }
        RowWrite w = new RowWrite(t.getAlias(), t.getPkColumn());
        put(w, t.getPkColumn(), Sql.toJdbc(id), id instanceof Number ? "BIGINT" : "VARCHAR");
        if (t.getParentColumn() != null) {
            put(w, t.getParentColumn(), Sql.toJdbc(parentId), parentId == null || parentId instanceof Number ? "BIGINT" : "VARCHAR");
            o.setParent(o.getParent());
        }
        if (t.getSeqColumn() != null) {
            int seq = index + 1;
            o.putRaw("seq", seq);
            put(w, t.getSeqColumn(), seq, "INT");
        }
        Set<String> done = new LinkedHashSet<>();
        done.add(pkName.toLowerCase(Locale.ROOT));
        done.add("seq");
        List<DynamicCollectionProperty> children = new ArrayList<>();
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            String name = p.getName().toLowerCase(Locale.ROOT);
            if (done.contains(name)) {
                continue;
            }
            done.add(name);
            String col = ((DynamicProperty) p).getAlias();
            if (p instanceof DynamicCollectionProperty) {
                if (o.hasValue(name)) {
                    children.add((DynamicCollectionProperty) p);
                }
            } else if (p instanceof DynamicComplexProperty) {
                done.add(name + "_id");
                if (o.hasValue(name) || o.hasValue(name + "_id")) {
                    Object v = o.rawValues().get(name);
                    Object ref = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : o.rawValues().get(name + "_id");
                    Object j = Sql.toJdbc(ref);
                    put(w, col, j, sqlType(p, j));
                }
            } else if (o.hasValue(name)) {
                Object j = Sql.toJdbc(o.rawValues().get(name));
                put(w, col, j, sqlType(p, j));
            }
        }
        for (Map.Entry<String, Object> e : o.rawValues().entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (done.contains(name) || name.contains(".") || v instanceof DynamicObject || v instanceof DynamicObjectCollection) {
                continue;
            }
            Object j = Sql.toJdbc(v);
            put(w, "f" + name, j, null);
        }
        writes.add(w);
        for (DynamicCollectionProperty cp : children) {
            DynamicObjectType item = cp.getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = o.getDynamicObjectCollection(cp.getName());
            ChildSync sync = new ChildSync(item, id);
            int i = 0;
            for (DynamicObject r : rows) {
                if (r == null) {
                    continue;
                }
                DynamicObjectType rt = r.getDynamicObjectType() == item || r.getDynamicObjectType().getParent() != null
                        ? r.getDynamicObjectType() : item;
                if (rt.getParentColumn() == null) {
                    rt = item;
                }
                plan(r, rt, id, i++, writes, syncs);
                sync.keepIds.add(r.getPkValue());
            }
            syncs.add(sync);
        }
    }

    private static void put(RowWrite w, String col, Object value, String type) {
        String c = col.toUpperCase(Locale.ROOT);
        w.cols.put(c, value);
        if (type != null) {
            w.types.put(c, type);
        }
    }

    private static void merge(Connection c, RowWrite w) throws SQLException {
        StringBuilder sql = new StringBuilder("MERGE INTO ").append(w.table.toUpperCase(Locale.ROOT)).append(" (");
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : w.cols.entrySet()) {
            if (!params.isEmpty()) {
                sql.append(", ");
                marks.append(", ");
            }
            sql.append(e.getKey());
            marks.append('?');
            params.add(e.getValue());
        }
        sql.append(") KEY (").append(w.pkCol).append(") VALUES (").append(marks).append(')');
        try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** Deletes the child rows of a parent that the saved collection no longer has (and their own rows). */
    private static void deleteObsolete(Connection c, ChildSync s) throws SQLException {
        DynamicObjectType t = s.itemType;
        List<Object> gone = new ArrayList<>();
        String sql = "SELECT " + t.getPkColumn() + " FROM " + t.getAlias() + " WHERE " + t.getParentColumn() + " = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, Sql.toJdbc(s.parentId));
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object id = rs.getObject(1);
                    boolean keep = false;
                    for (Object k : s.keepIds) {
                        if (sameId(k, id)) {
                            keep = true;
                            break;
                        }
                    }
                    if (!keep) {
                        gone.add(id);
                    }
                }
            }
        }
        deleteRows(c, t, gone);
    }

    private static void deleteRows(Connection c, DynamicObjectType t, List<Object> ids) throws SQLException {
        if (ids.isEmpty() || Sql.columns(t.getAlias()) == null) {
            return;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                Map<String, String> cols = Sql.columns(item.getAlias());
                if (cols == null || !cols.containsKey(item.getParentColumn().toUpperCase(Locale.ROOT))) {
                    continue;
                }
                List<Object> childIds = new ArrayList<>();
                for (Object id : ids) {
                    try (PreparedStatement ps = c.prepareStatement("SELECT " + item.getPkColumn() + " FROM "
                            + item.getAlias() + " WHERE " + item.getParentColumn() + " = ?")) {
                        ps.setObject(1, Sql.toJdbc(id));
                        try (java.sql.ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                childIds.add(rs.getObject(1));
                            }
                        }
                    }
                }
                deleteRows(c, item, childIds);
            }
        }
        for (Object id : ids) {
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?")) {
                ps.setObject(1, Sql.toJdbc(id));
                ps.executeUpdate();
            }
        }
    }

    // ================================================================ delete

    /** Deletes the entity's rows meeting the filters (null: all), with their entries; gives the count. */
    public static int delete(String entity, QFilter[] filters) {
        return delete(entity, filters, -1);
    }

    /** Deletes at most max (max < 0: all) of the matching rows; gives the count. */
    public static int delete(String entity, QFilter[] filters, int max) {
        DynamicObjectType t = Types.main(entity);
        List<DynamicObject> objs = load(entity, filters, null, max);
        if (objs.isEmpty()) {
            return 0;
        }
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add(o.getPkValue());
        }
        inTransaction(c -> {
            deleteRows(c, t, ids);
            return null;
        });
        return ids.size();
    }

    /** Runs the work on the current transaction's connection (a new one when none), rolled back when it fails. */
    private static void inTransaction(Sql.ConnWork<Void> work) {
        Sql.Tx tx = Sql.begin(false);
        try {
            Sql.withConnection(work);
        } catch (RuntimeException e) {
            Sql.markRollback(tx);
            throw e;
        } finally {
            Sql.end(tx);
        }
    }

    // ================================================================ load

    /** The referenced row (with its entries), or null when it is not stored. */
    public static DynamicObject loadRef(String entity, Object id) {
        List<DynamicObject> found = loadByIds(Types.main(entity), Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** The objects with those ids, in the order of the ids. */
    public static List<DynamicObject> loadByIds(DynamicObjectType t, List<?> ids) {
        List<DynamicObject> out = new ArrayList<>();
        if (ids == null || ids.isEmpty() || Sql.columns(t.getAlias()) == null) {
            return out;
        }
        Map<String, String> cols = Sql.columns(t.getAlias());
        if (!cols.containsKey(t.getPkColumn().toUpperCase(Locale.ROOT))) {
            return out;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object id : ids) {
            if (id == null) {
                continue;
            }
            Object jid = Sql.toJdbc(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
            String pkType = cols.get(t.getPkColumn().toUpperCase(Locale.ROOT));
            if (!fits(pkType, jid)) {
                continue;
            }
            if (jid instanceof Number && pkType.contains("CHAR")) {
                // a text key is compared as text (a number would make the database read every key as one)
                jid = jid.toString();
            }
            rows.addAll(Sql.query("SELECT * FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?",
                    new Object[] {jid}, Sql::rows));
        }
        return build(t, rows);
    }

    private static List<DynamicObject> loadAll(DynamicObjectType t) {
        if (Sql.columns(t.getAlias()) == null) {
            return new ArrayList<>();
        }
        return build(t, Sql.query("SELECT * FROM " + t.getAlias(), null, Sql::rows));
    }

    private static List<DynamicObject> build(DynamicObjectType t, List<Map<String, Object>> rows) {
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            out.add(toObject(t, r));
        }
        loadChildren(t, out);
        return out;
    }

    private static void loadChildren(DynamicObjectType t, List<DynamicObject> parents) {
        if (parents.isEmpty()) {
            return;
        }
        for (IDataEntityProperty p : new ArrayList<>(t.getProperties())) {
            if (!(p instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            Map<String, String> cols = item == null ? null : Sql.columns(item.getAlias());
            if (cols == null || !cols.containsKey(item.getParentColumn().toUpperCase(Locale.ROOT))) {
                continue;
            }
            Map<String, List<DynamicObject>> byParent = new HashMap<>();
            List<DynamicObject> all = new ArrayList<>();
            String order = item.getSeqColumn() != null && cols.containsKey(item.getSeqColumn().toUpperCase(Locale.ROOT))
                    ? " ORDER BY " + item.getSeqColumn() : "";
            if (parents.size() <= 20) {
                for (DynamicObject parent : parents) {
                    Object jid = Sql.toJdbc(parent.getPkValue());
                    if (jid == null) {
                        continue;
                    }
                    for (Map<String, Object> r : Sql.query("SELECT * FROM " + item.getAlias() + " WHERE "
                            + item.getParentColumn() + " = ?" + order, new Object[] {jid}, Sql::rows)) {
                        DynamicObject row = toObject(item, r);
                        byParent.computeIfAbsent(key(jid), k -> new ArrayList<>()).add(row);
                        all.add(row);
                    }
                }
            } else {
                for (Map<String, Object> r : Sql.query("SELECT * FROM " + item.getAlias() + order, null, Sql::rows)) {
                    DynamicObject row = toObject(item, r);
                    byParent.computeIfAbsent(key(r.get(item.getParentColumn().toLowerCase(Locale.ROOT))),
                            k -> new ArrayList<>()).add(row);
                    all.add(row);
                }
            }
            for (DynamicObject parent : parents) {
                DynamicObjectCollection c = parent.getDynamicObjectCollection(p.getName());
                c.clear();
                List<DynamicObject> mine = byParent.get(key(Sql.toJdbc(parent.getPkValue())));
                if (mine != null) {
                    c.addAll(mine);
                    for (DynamicObject m : mine) {
                        m.setParent(parent);
                    }
                }
            }
            loadChildren(item, all);
        }
    }

    private static String key(Object id) {
        if (id instanceof Number) {
            return new BigDecimal(id.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(id);
    }

    private static DynamicObject toObject(DynamicObjectType t, Map<String, Object> row) {
        DynamicObject o = new DynamicObject(t);
        Map<String, IDataEntityProperty> byCol = new HashMap<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && p instanceof DynamicProperty) {
                byCol.put(((DynamicProperty) p).getAlias().toLowerCase(Locale.ROOT), p);
            }
        }
        String parentCol = t.getParentColumn() == null ? null : t.getParentColumn().toLowerCase(Locale.ROOT);
        String seqCol = t.getSeqColumn() == null ? null : t.getSeqColumn().toLowerCase(Locale.ROOT);
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String col = e.getKey();
            Object v = fromJdbc(e.getValue());
            if (col.equals(t.getPkColumn().toLowerCase(Locale.ROOT))) {
                o.putRaw(t.getPrimaryKey().getName(), v);
                continue;
            }
            if (col.equals(seqCol)) {
                o.putRaw("seq", v instanceof Number ? ((Number) v).intValue() : v);
                continue;
            }
            if (col.equals(parentCol)) {
                continue;
            }
            IDataEntityProperty p = byCol.get(col);
            if (p == null) {
                String name = col.startsWith("f") && col.length() > 1 ? col.substring(1) : col;
                if (!o.hasValue(name)) {
                    o.putRaw(name, v);
                }
                continue;
            }
            String name = p.getName();
            if (p instanceof DynamicComplexProperty) {
                o.putRaw(name + "_id", refId((DynamicProperty) p, v));
                continue;
            }
            String kind = ((DynamicProperty) p).getKind();
            if ("boolean".equals(kind)) {
                v = v == null ? Boolean.FALSE : DynamicObject.asBoolean(v);
            } else if ("multilang".equals(kind)) {
                OrmLocaleValue l = new OrmLocaleValue();
                if (v != null) {
                    l.setLocaleValue(DynamicObject.asString(v));
                }
                v = l;
            } else if ("int".equals(kind) && (v instanceof Number || v == null)) {
                // an integer column never written reads 0, as the host's do
                v = v == null ? 0 : ((Number) v).intValue();
            } else if ("long".equals(kind) && (v instanceof Number || v == null)) {
                v = v == null ? 0L : ((Number) v).longValue();
            }
            o.putRaw(name, v);
        }
        o.setFromDatabase(true);
        return o;
    }

    /** A reference's id as the referenced entity's primary key holds it (text columns give long ids back as longs). */
    private static Object refId(DynamicProperty p, Object v) {
        if (v instanceof String && p.getRefEntity() != null && ((String) v).trim().matches("-?\\d{1,18}")
                && Types.main(p.getRefEntity()).getPrimaryKey() instanceof kd.bos.entity.property.LongProp) {
            return Long.valueOf(((String) v).trim());
        }
        return v;
    }

    private static Object fromJdbc(Object v) {
        if (v instanceof Clob) {
            return DynamicObject.asString(v);
        }
        if (v instanceof java.sql.Timestamp || v instanceof java.sql.Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    /** The entity's objects meeting the filters, ordered and cut to top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Types.main(entity);
        List<DynamicObject> all;
        List<Object> ids = idsOnly(filters);
        all = ids != null ? loadByIds(t, ids) : loadAll(t);
        List<DynamicObject> out = new ArrayList<>();
        // Every condition is checked in memory on loaded objects, and the rows are sorted and cut
        // to top the same way. Unlike the host, whose ORM turns a QFilter into SQL for the
        // database, this stub reads the whole table, or only the listed rows when idsOnly finds an
        // id condition.
        for (DynamicObject o : all) {
            if (Filters.matchesAll(o, filters, Collections.<String, DynamicObject>emptyMap())) {
                out.add(o);
            }
        }
        sort(out, orderBy, null);
        if (top >= 0 && out.size() > top) {
            return new ArrayList<>(out.subList(0, top));
        }
        return out;
    }

    /** When the only condition is "id = x" or "id in (...)", those ids. */
    private static List<Object> idsOnly(QFilter[] filters) {
        if (filters == null) {
            return null;
        }
        for (QFilter f : filters) {
            if (f != null && "id".equalsIgnoreCase(f.getProperty()) && f.getNests(false).isEmpty()
                    && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                return new ArrayList<>(new LinkedHashSet<>(Filters.flatten(f.getValue())));
            }
        }
        return null;
    }

    private static void sort(List<DynamicObject> objs, String orderBy, Map<DynamicObject, Map<String, DynamicObject>> bound) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            String path = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<DynamicObject> c = (a, b) -> Filters.compare(first(a, path, bound), first(b, path, bound));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            objs.sort(cmp);
        }
    }

    private static Object first(DynamicObject o, String path, Map<DynamicObject, Map<String, DynamicObject>> bound) {
        Map<String, DynamicObject> b = bound == null ? null : bound.get(o);
        List<Object> v = Filters.values(o, path, b == null ? Collections.<String, DynamicObject>emptyMap() : b);
        return v.isEmpty() ? null : v.get(0);
    }

    // ================================================================ query

    /** One selected field: its path and the name the row gives it. */
    private static final class Sel {
        final String path;
        final String alias;

        Sel(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    private static List<Sel> parseFields(String fields, DynamicObjectType t) {
        List<Sel> out = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            for (IDataEntityProperty p : t.getProperties()) {
                if (!(p instanceof DynamicCollectionProperty)) {
                    out.add(new Sel(p.getName(), p.getName()));
                }
            }
            return out;
        }
        for (String part : fields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] w = s.split("\\s+");
            String path = w[0];
            String alias = w.length >= 3 && "as".equalsIgnoreCase(w[1]) ? w[2] : w.length == 2 ? w[1] : path;
            out.add(new Sel(path, alias));
        }
        return out;
    }

    /** The names query rows give the selected fields. */
    public static List<String> selectNames(String entity, String fields) {
        List<String> names = new ArrayList<>();
        for (Sel s : parseFields(fields, Types.main(entity))) {
            names.add(s.alias);
        }
        return names;
    }

    /** The entry (path of entry names) the selected fields go through, or null. */
    private static String entryOf(DynamicObjectType t, List<Sel> sels) {
        for (Sel s : sels) {
            String p = Filters.redirect(t, s.path.toLowerCase(Locale.ROOT));
            String[] segs = p.split("\\.");
            DynamicObjectType cur = t;
            String entry = null;
            for (int i = 0; i < segs.length - 1; i++) {
                IDataEntityProperty prop = cur.getProperties().get(segs[i]);
                if (prop instanceof kd.bos.entity.property.EntryProp) {
                    entry = entry == null ? segs[i] : entry + "." + segs[i];
                    cur = ((DynamicCollectionProperty) prop).getDynamicCollectionItemPropertyType();
                } else {
                    break;
                }
            }
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /** Flat rows of the selected fields (one per entry row when entry fields are selected). */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType t = Types.main(entity);
        List<Sel> sels = parseFields(fields, t);
        String entry = entryOf(t, sels);
        List<Object> ids = idsOnly(filters);
        // As in load, the filters, the order and top are applied here in memory on the loaded
        // objects, not by the database as on the host.
        List<DynamicObject> all = ids != null ? loadByIds(t, ids) : loadAll(t);
        List<DynamicObject> heads = new ArrayList<>();
        Map<DynamicObject, Map<String, DynamicObject>> bound = new HashMap<>();
        for (DynamicObject o : all) {
            for (Map<String, DynamicObject> b : bindings(o, entry)) {
                if (Filters.matchesAll(o, filters, b)) {
                    DynamicObject key = b.isEmpty() ? o : new DynamicObject(o.getDynamicObjectType());
                    if (key != o) {
                        key.rawValues().putAll(o.rawValues());
                    }
                    heads.add(key);
                    bound.put(key, b);
                }
            }
        }
        sort(heads, orderBy, bound);
        if (top >= 0 && heads.size() > top) {
            heads = heads.subList(0, top);
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setTransient(true);
        rowType.setOpen(false);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        for (DynamicObject h : heads) {
            DynamicObject row = new DynamicObject(rowType);
            for (Sel s : sels) {
                List<Object> v = Filters.values(h, s.path, bound.get(h));
                Object val = v.isEmpty() ? null : v.get(0);
                row.putRaw(s.alias, val instanceof OrmLocaleValue ? ((OrmLocaleValue) val).getLocaleValue() : val);
            }
            out.add(row);
        }
        return out;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject o, String entry) {
        List<Map<String, DynamicObject>> out = new ArrayList<>();
        if (entry == null) {
            out.add(Collections.<String, DynamicObject>emptyMap());
            return out;
        }
        String[] names = entry.split("\\.");
        expand(o, names, 0, new HashMap<>(), out);
        return out;
    }

    private static void expand(DynamicObject o, String[] names, int i, Map<String, DynamicObject> cur,
            List<Map<String, DynamicObject>> out) {
        if (i == names.length) {
            out.add(new HashMap<>(cur));
            return;
        }
        DynamicObjectCollection rows = o.getDynamicObjectCollection(names[i]);
        if (rows.isEmpty()) {
            out.add(new HashMap<>(cur));
            return;
        }
        for (DynamicObject r : rows) {
            cur.put(names[i], r);
            expand(r, names, i + 1, cur, out);
            cur.remove(names[i]);
        }
    }
}
