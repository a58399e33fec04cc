/*
 * Stand-in for the host platform: apps and clouds disabled in the app centre or blacklisted by the run
 * mode, kept in the account's database (t_host_appcontrol: kind, id, number; kinds "disabledapp",
 * "disabledcloud", "blackapp", "blackcloud").
 */
package host.misc;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class HostAppControl {

    public static final String DISABLED_APP = "disabledapp";
    public static final String DISABLED_CLOUD = "disabledcloud";
    public static final String BLACK_APP = "blackapp";
    public static final String BLACK_CLOUD = "blackcloud";

    private HostAppControl() {
    }

    /** Ids of the kind (a new mutable set). */
    public static Set<String> ids(String kind) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : HostDb.query("SELECT fid FROM t_host_appcontrol WHERE fkind = ? ORDER BY fid", kind)) {
            ids.add(String.valueOf(row.get("fid")));
        }
        return ids;
    }

    /** Id to number of the kind (a new mutable map). */
    public static Map<String, String> numbers(String kind) {
        Map<String, String> map = new LinkedHashMap<>();
        for (Map<String, Object> row : HostDb.query("SELECT fid, fnumber FROM t_host_appcontrol WHERE fkind = ? ORDER BY fid", kind)) {
            map.put(String.valueOf(row.get("fid")), row.get("fnumber") == null ? null : row.get("fnumber").toString());
        }
        return map;
    }
}
