/*
 * Stand-in for the host platform: a query condition (field, operator, value) with nested and/or
 * conditions. and/or change the receiver and return it. Evaluated on loaded rows by host.data.Filters.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.data.Filters;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A nested condition joined by "and" or "or". */
    public static final class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();
    /** Stand-in: an ftlike over several fields. */
    private String[] ftFields;

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? null : property.trim();
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A condition over several fields: any field contains any of the values. */
    public static QFilter ftlike(String[] values, String[] fields) {
        QFilter f = new QFilter(fields == null || fields.length == 0 ? null : fields[0], "ftlike", values);
        f.ftFields = fields;
        return f;
    }

    /** True where the field is null or empty (or the entry has no rows). */
    public static QFilter emptyOrNotExists(String property) {
        return new QFilter(property, "emptyornotexists", null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public String[] getFtFields() {
        return ftFields;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("p", property);
        o.put("cp", cp);
        Object v = value;
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Object[]) {
            v = JSONArray.toJSON(v);
        }
        if (v instanceof Collection) {
            JSONArray arr = new JSONArray();
            for (Object x : (Collection<?>) v) {
                arr.add(x instanceof DynamicObject ? ((DynamicObject) x).getPkValue() : x);
            }
            v = arr;
        }
        if (v instanceof java.util.Date) {
            o.put("date", Boolean.TRUE);
            v = ((java.util.Date) v).getTime();
        }
        o.put("v", v);
        if (ftFields != null) {
            o.put("ft", JSONArray.toJSON(ftFields));
        }
        JSONArray ns = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = new JSONObject(true);
            j.put("op", n.op);
            j.put("f", n.filter.toJson());
            ns.add(j);
        }
        o.put("n", ns);
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        Object v = o.get("v");
        if (Boolean.TRUE.equals(o.getBoolean("date")) && v instanceof Number) {
            v = new java.util.Date(((Number) v).longValue());
        }
        if (v instanceof JSONArray) {
            v = new ArrayList<Object>((JSONArray) v);
        }
        QFilter f = new QFilter(o.getString("p"), o.getString("cp"), v);
        JSONArray ft = o.getJSONArray("ft");
        if (ft != null) {
            f.ftFields = ft.toArray(new String[0]);
            if (v instanceof List) {
                f.value = ((List<?>) v).stream().map(String::valueOf).toArray(String[]::new);
            }
        }
        JSONArray ns = o.getJSONArray("n");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                f.nests.add(new QFilterNest(j.getString("op"), fromJson(j.getJSONObject("f"))));
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (value instanceof Object[]) {
            sb.append(' ').append(java.util.Arrays.toString((Object[]) value));
        } else if (value != null) {
            sb.append(' ').append(value instanceof String ? "'" + value + "'" : value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(" (").append(n.filter).append(')');
        }
        return sb.toString();
    }
}
