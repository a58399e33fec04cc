/* Stand-in for the host platform: extension jars deployed into the account (table t_host_extjar). */
package kd.bos.upgrade;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.misc.HostDb;

public final class ExtJarApi {

    private ExtJarApi() {
    }

    /** The deployed jars: maps with id, number, name, version. */
    public static List<Map<String, Object>> list() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : HostDb.query("SELECT fid, fnumber, fname, fversion FROM t_host_extjar ORDER BY fid")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", row.get("fid"));
            m.put("number", row.get("fnumber"));
            m.put("name", row.get("fname"));
            m.put("version", row.get("fversion"));
            list.add(m);
        }
        return list;
    }

    public static void delete(long id) {
        HostDb.execute("DELETE FROM t_host_extjar WHERE fid = ?", id);
    }
}
