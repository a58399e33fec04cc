/* Stand-in for the host platform: reading host rows (DynamicObject) without knowing every field they carry. */
package host.misc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Rows {

    private Rows() {
    }

    /** The row of the entity with this id (all its fields), or null when there is none. */
    public static DynamicObject load(String entity, Object id) {
        if (id == null || id.toString().isEmpty()) {
            return null;
        }
        if (!QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("id", "=", id)})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The value of the property, or null when the row has no such property. */
    public static Object value(DynamicObject row, String name) {
        if (row == null) {
            return null;
        }
        try {
            return row.get(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** An id: the primary key of a referenced row, or the value as text; null stays null. */
    public static String id(Object v) {
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    public static String text(DynamicObject row, String name) {
        Object v = value(row, name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Map) {
            return locale(v).getLocaleValue();
        }
        return id(v);
    }

    /** A multi-language value as a LocaleString (a map keyed by locale is read in the current language). */
    public static LocaleString locale(Object v) {
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            Object s = m.get(Lang.get().name());
            if (s == null) {
                s = m.get(Lang.defaultLang().name());
            }
            if (s == null && !m.isEmpty()) {
                s = m.values().iterator().next();
            }
            return new LocaleString(s == null ? null : s.toString());
        }
        return new LocaleString(v == null ? null : v.toString());
    }
}
