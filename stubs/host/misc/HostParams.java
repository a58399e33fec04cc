/*
 * Stand-in for the host platform: the public (system-wide) parameters, kept in the account's
 * database (t_host_pubparam: key, value text, type int/long/boolean/string). A parameter never set
 * has the host's default: maxuploadsize 0 (no size limit); others none (null).
 */
package host.misc;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HostParams {

    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("maxuploadsize", 0);
    }

    private HostParams() {
    }

    public static Object get(String key) {
        List<Map<String, Object>> rows = HostDb.query("SELECT fvalue, ftype FROM t_host_pubparam WHERE fkey = ?", key);
        if (rows.isEmpty()) {
            return DEFAULTS.get(key);
        }
        Object v = rows.get(0).get("fvalue");
        String type = String.valueOf(rows.get(0).get("ftype"));
        if (v == null) {
            return null;
        }
        switch (type) {
            case "int":
                return Integer.valueOf(v.toString());
            case "long":
                return Long.valueOf(v.toString());
            case "boolean":
                return Boolean.valueOf(v.toString());
            default:
                return v.toString();
        }
    }
}
