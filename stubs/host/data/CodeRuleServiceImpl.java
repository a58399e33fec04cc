/*
 * Stand-in for the host platform: the code rule service. Numbers are PREFIX + yyyyMMdd + a running
 * sequence kept per entity in the data centre's table t_host_coderule_seq, so they are unique. Code
 * rules themselves are the stored rows of entity bos_coderule (id, number, name, bizobjectid, appid).
 */
package host.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceImpl implements ICodeRuleService {

    private static final String SEQ_TABLE = "t_host_coderule_seq";

    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        return getBatchNumber(entityNumber, dataEntity, orgId, 1).get(0);
    }

    /**
     * Unlike the host's service, which builds a number from the code rule set up for the entity,
     * this stub ignores dataEntity and orgId and any bos_coderule rows. A number here is the
     * initials of the entity's underscore parts, then the date as yyyyMMdd, then a six-digit
     * sequence. For example, the first number for ricc_schemeconfig is RS, then the date, then
     * 000001.
     */
    public List<String> getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        long first = next(entityNumber, Math.max(1, count));
        String prefix = prefix(entityNumber) + new SimpleDateFormat("yyyyMMdd").format(new Date());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < Math.max(1, count); i++) {
            numbers.add(prefix + String.format("%06d", first + i));
        }
        return numbers;
    }

    private static String prefix(String entity) {
        StringBuilder sb = new StringBuilder();
        for (String part : entity.split("_")) {
            if (!part.isEmpty()) {
                sb.append(Character.toUpperCase(part.charAt(0)));
            }
        }
        return sb.toString();
    }

    private static synchronized long next(String entity, int count) {
        Sql.ensureColumn(SEQ_TABLE, "fentity", "VARCHAR");
        Sql.ensureColumn(SEQ_TABLE, "fseq", "BIGINT");
        String key = entity.toLowerCase(Locale.ROOT);
        Long cur = Sql.query("SELECT fseq FROM " + SEQ_TABLE + " WHERE fentity = ?", new Object[] {key},
                rs -> rs.next() ? rs.getLong(1) : null);
        if (cur == null) {
            Sql.execute("INSERT INTO " + SEQ_TABLE + " (fentity, fseq) VALUES (?, ?)", new Object[] {key, (long) count});
            return 1;
        }
        Sql.execute("UPDATE " + SEQ_TABLE + " SET fseq = ? WHERE fentity = ?", new Object[] {cur + count, key});
        return cur + 1;
    }

    public List<CodeRuleInfo> getAllCodeRuleByAppId(List<String> appIds) {
        List<CodeRuleInfo> out = new ArrayList<>();
        if (appIds == null || appIds.isEmpty()) {
            return out;
        }
        for (DynamicObject row : Orm.query("bos_coderule", "id,number,name,bizobjectid,appid",
                new QFilter[] {new QFilter("appid", "in", appIds)}, null, -1)) {
            out.add(info(row));
        }
        return out;
    }

    private static CodeRuleInfo info(DynamicObject row) {
        CodeRuleInfo info = new CodeRuleInfo();
        info.setId(row.getString("id"));
        info.setNumber(row.getString("number"));
        info.setName(row.getString("name"));
        info.setBizObjectId(row.getString("bizobjectid"));
        info.setAppId(row.getString("appid"));
        return info;
    }

    public List<CoderuleFile> exportCodeRuleByCoderuleID(List<String> codeRuleIds) {
        List<CoderuleFile> out = new ArrayList<>();
        if (codeRuleIds == null || codeRuleIds.isEmpty()) {
            return out;
        }
        for (DynamicObject o : Orm.load("bos_coderule", new QFilter[] {new QFilter("id", "in", codeRuleIds)}, null, -1)) {
            List<String> lines = new ArrayList<>();
            lines.add(Json.toJson(o).toJSONString());
            String name = o.getString("number") == null ? String.valueOf(o.getPkValue()) : o.getString("number");
            out.add(new CoderuleFile(name + ".cr", lines));
        }
        return out;
    }
}
