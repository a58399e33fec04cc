/*
 * Stand-in for the host platform: evaluates QFilter conditions on loaded data entities, with dotted
 * paths through references, entries and multi-references ("creator.id", "entry.ref.number").
 */
package host.data;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean matchesAll(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, f, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** SQL precedence: the nests split into or-groups of and-ed conditions. */
    public static boolean matches(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        boolean group = test(obj, f, bound);
        boolean any = false;
        for (QFilter.QFilterNest n : f.getNests(false)) {
            if ("or".equalsIgnoreCase(n.getOp())) {
                any = any || group;
                group = matches(obj, n.getFilter(), bound);
            } else {
                group = group && matches(obj, n.getFilter(), bound);
            }
        }
        return any || group;
    }

    private static boolean test(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        String cp = f.getCP();
        if (f.getProperty() == null) {
            return true;
        }
        if ("1".equals(f.getProperty()) || "0".equals(f.getProperty())) {
            return eq(f.getProperty(), f.getValue());
        }
        // Full-text matching here is only a case-insensitive substring test of each word against
        // each field, not the word-based matching of a database full-text index. A row passes when
        // any value of any field contains any word.
        if ("ftlike".equals(cp)) {
            String[] fields = f.getFtFields() == null ? new String[] {f.getProperty()} : f.getFtFields();
            List<Object> words = flatten(f.getValue());
            for (String field : fields) {
                for (Object v : values(obj, field, bound)) {
                    String s = text(v);
                    for (Object w : words) {
                        if (s != null && w != null && s.toLowerCase(Locale.ROOT).contains(text(w).toLowerCase(Locale.ROOT))) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        List<Object> vals = values(obj, f.getProperty(), bound);
        switch (cp) {
            case "is null":
            case "emptyornotexists":
                for (Object v : vals) {
                    if (isNull(v) || ("emptyornotexists".equals(cp) && text(v).trim().isEmpty())) {
                        return true;
                    }
                }
                return vals.isEmpty();
            case "is not null":
                for (Object v : vals) {
                    if (!isNull(v)) {
                        return true;
                    }
                }
                return false;
            case "in":
            case "not in": {
                List<Object> set = flatten(f.getValue());
                boolean in = false;
                for (Object v : vals) {
                    for (Object s : set) {
                        if (eq(v, s)) {
                            in = true;
                            break;
                        }
                    }
                }
                // Null counts as a value here, unlike SQL. A missing value, or an entry with no
                // rows (which collect reports as null), passes "not in". It also passes "in" when
                // the set holds null. SQL's NOT IN and IN would both leave such a row out.
                return "in".equals(cp) ? in : !in;
            }
            case "!=":
            case "<>": {
                for (Object v : vals) {
                    if (v != null && !eq(v, f.getValue())) {
                        return true;
                    }
                }
                return false;
            }
            case "not like": {
                for (Object v : vals) {
                    if (v != null && !like(v, f.getValue())) {
                        return true;
                    }
                }
                return false;
            }
            default:
                for (Object v : vals) {
                    if (compareOp(v, cp, f.getValue())) {
                        return true;
                    }
                }
                return false;
        }
    }

    private static boolean compareOp(Object v, String cp, Object x) {
        if (v == null) {
            return false;
        }
        switch (cp) {
            case "=":
            case "==":
                return eq(v, x);
            case "like":
                return like(v, x);
            case ">":
                return x != null && compare(v, x) > 0;
            case ">=":
                return x != null && compare(v, x) >= 0;
            case "<":
                return x != null && compare(v, x) < 0;
            case "<=":
                return x != null && compare(v, x) <= 0;
            default:
                throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private static boolean like(Object v, Object pattern) {
        if (pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : text(pattern).toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text(v)).matches();
    }

    public static boolean isNull(Object v) {
        return v == null || (v instanceof DynamicObject && ((DynamicObject) v).getPkValue() == null);
    }

    public static List<Object> flatten(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof Character || v instanceof Enum) {
            return v.toString();
        }
        if ("true".equals(v)) {
            return "1";
        }
        if ("false".equals(v)) {
            return "0";
        }
        return v;
    }

    private static String text(Object v) {
        Object n = norm(v);
        return n == null ? "" : DynamicObject.asString(n);
    }

    private static BigDecimal num(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    public static boolean eq(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null && y == null;
        }
        if (x instanceof Date || y instanceof Date) {
            Date dx = DynamicObject.asDate(x);
            Date dy = DynamicObject.asDate(y);
            return dx != null && dy != null && dx.getTime() == dy.getTime();
        }
        BigDecimal nx = num(x);
        BigDecimal ny = num(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny) == 0;
        }
        return text(x).equals(text(y));
    }

    /** Orders values: nulls first, numbers by value, dates by time, others as text. */
    public static int compare(Object a, Object b) {
        Object x = norm(a);
        Object y = norm(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date || y instanceof Date) {
            Date dx = DynamicObject.asDate(x);
            Date dy = DynamicObject.asDate(y);
            if (dx != null && dy != null) {
                return dx.compareTo(dy);
            }
        }
        BigDecimal nx = num(x);
        BigDecimal ny = num(y);
        if (nx != null && ny != null) {
            return nx.compareTo(ny);
        }
        return text(x).compareTo(text(y));
    }

    /** The values a path reaches from an object (several through entries; bound entries give their one row). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        String p = path.trim().toLowerCase(Locale.ROOT);
        if (obj.hasValue(p)) {
            out.add(obj.get(p));
            return out;
        }
        collect(obj, redirect(obj.getDynamicObjectType(), p).split("\\."), 0, bound, out);
        return out;
    }

    /** A bare entry field ("bizobject") becomes its entry path ("subdatapacket.bizobject"). */
    public static String redirect(DynamicObjectType type, String path) {
        String first = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (type.getProperties().containsKey(first) || first.endsWith("_id") && type.getProperties().containsKey(
                first.substring(0, first.length() - 3))) {
            return path;
        }
        String prefix = entryPrefix(type, first);
        return prefix == null ? path : prefix + "." + path;
    }

    private static String entryPrefix(DynamicObjectType type, String field) {
        for (IDataEntityProperty q : type.getProperties()) {
            if (q instanceof kd.bos.entity.property.EntryProp) {
                DynamicObjectType item = ((DynamicCollectionProperty) q).getDynamicCollectionItemPropertyType();
                if (item.getProperties().containsKey(field)) {
                    return q.getName();
                }
                String deeper = entryPrefix(item, field);
                if (deeper != null) {
                    return q.getName() + "." + deeper;
                }
            }
        }
        return null;
    }

    private static void collect(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        IDataEntityProperty p = o.getDynamicObjectType().getProperties().get(seg);
        if (p instanceof DynamicCollectionProperty) {
            List<DynamicObject> rows;
            DynamicObject b = bound.get(seg);
            if (b != null) {
                rows = Collections.singletonList(b);
            } else {
                rows = o.getDynamicObjectCollection(seg);
            }
            if (rows.isEmpty()) {
                out.add(null);
                return;
            }
            for (DynamicObject r : rows) {
                if (last) {
                    out.add(r.hasValue("fbasedataid_id") ? r.get("fbasedataid_id") : r.getPkValue());
                } else {
                    collect(r, segs, i + 1, bound, out);
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty) {
            if (last) {
                out.add(refId(o, seg));
                return;
            }
            if (i + 1 == segs.length - 1 && "id".equals(segs[i + 1])) {
                out.add(refId(o, seg));
                return;
            }
            Object v = o.get(seg);
            if (v instanceof DynamicObject) {
                collect((DynamicObject) v, segs, i + 1, bound, out);
            } else {
                out.add(null);
            }
            return;
        }
        Object v = o.get(seg);
        if (last) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, segs, i + 1, bound, out);
        } else if (v instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) v) {
                collect(r, segs, i + 1, bound, out);
            }
        } else if (v == null && "id".equals(segs[i + 1]) && o.hasValue(seg + "_id")) {
            out.add(o.get(seg + "_id"));
        } else {
            out.add(null);
        }
    }

    private static Object refId(DynamicObject o, String seg) {
        if (o.hasValue(seg + "_id")) {
            return o.get(seg + "_id");
        }
        Object v = o.rawValues().get(seg);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
    }
}
