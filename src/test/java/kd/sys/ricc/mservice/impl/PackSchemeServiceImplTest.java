/*
 * Saves, finds and deletes pack schemes through the service command. withItems gives two form rows
 * text ids and adds a config item over each of them. Each scheme entry names an item id and
 * selects data either by filter (A) or by hand-pick (B). The tests read the entry table directly
 * and take the id returned by getSchemesByNumber to drive deletion.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class PackSchemeServiceImplTest {

    private static final String SERVICE = "service kd.sys.ricc.mservice.impl.PackSchemeServiceImpl ";

    /** A filter item over bd_demo and a hand-pick item over the form metadata (text keys). */
    private static ConsoleSession withItems() {
        ConsoleSession console = new ConsoleSession();
        // Gives the form rows text ids FM and F3, and the two config items point at them through
        // fpage.
        console.run("sql update t_bos_formmeta set fid = 'FM', fname = 'Forms', fbasedatafield = 'FM' where fnumber = 'bos_formmeta'",
                "sql update t_bos_formmeta set fid = 'F3', fname = 'Demo', fbasedatafield = 'F3' where fnumber = 'bd_demo'",
                "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype) values (9000000101, 'CI-A', 'Demo', 'F3', 'json')",
                "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype) values (9000000102, 'CI-F', 'Forms', 'FM', 'json')");
        return console;
    }

    @Test
    void savedSchemeIsFoundByNumberAndDeleted() {
        ConsoleSession console = withItems();
        // Entry 1 selects by a filter of qty >= 5, and entry 2 hand-picks with a map keyed by form
        // id F3.
        String saved = console.run(SERVICE + "savePackScheme [[{\"number\":\"S-9\",\"name\":\"By service\",\"packschemeentry\":["
                + "{\"itemid\":9000000101,\"dataselection\":\"A\",\"exportfilters\":\"{\\\"filterCondition\\\":{\\\"filterRow\\\":"
                + "[{\\\"fieldName\\\":\\\"qty\\\",\\\"compareType\\\":\\\">=\\\",\\\"value\\\":[5]}]},\\\"exprDesc\\\":\\\"qty >= 5\\\"}\"},"
                + "{\"itemid\":9000000102,\"dataselection\":\"B\",\"manualselectdata\":{\"F3\":\"bd_demo\"}}]}]]");
        assertTrue(saved.contains("{\"success\":true}"), saved);
        String rows = console.run("sql select e.fitem, e.fdataselection, e.ffilterterm_l, e.fmanualselectdata_tag from t_ricc_packscheme s"
                + " join t_ricc_packscheme_packschemeentry e on e.fid = s.fid where s.fnumber = 'S-9' order by e.fseq");
        // A filter entry keeps the filter's description in ffilterterm_l and no pick, while a
        // hand-pick entry keeps its JSON map and no filter.
        assertTrue(rows.contains("9000000101 | A | qty >= 5 | null") && rows.contains("9000000102 | B | null | {\"F3\":\"bd_demo\"}"), rows);

        // S-0 does not exist, yet the call still succeeds and returns S-9.
        String found = console.run(SERVICE + "getSchemesByNumber [[\"S-9\",\"S-0\"]]");
        assertTrue(found.contains("\"number\":\"S-9\"") && found.contains("\"success\":true"), found);
        // Takes the digits of the first "id" that is directly followed by "creator", so it depends
        // on that key order in the reply.
        String id = found.replaceAll("(?s).*?\"id\":(\\d+),\"creator.*", "$1");
        String deleted = console.run(SERVICE + "deletePackScheme [[" + id + "]]");
        assertTrue(deleted.contains("\"successPkIds\":[" + id + "]"), deleted);
        assertTrue(console.run("sql select count(*) from t_ricc_packscheme").contains("\n0\n"));
        // deleting it again: the record no longer exists
        String again = console.run(SERVICE + "deletePackScheme [[" + id + "]]");
        // A second delete of the same id comes back under notExistRecords instead of as a success.
        assertTrue(again.contains("notExistRecords"), again);
    }

    @Test
    void schemeWithAnEmptyHandPickOrNoParamsIsRefused() {
        ConsoleSession console = withItems();
        // Hand-pick (B) with no manualselectdata is refused with the must-select-data message.
        String empty = console.run(SERVICE + "savePackScheme [[{\"number\":\"S-8\",\"name\":\"Empty pick\","
                + "\"packschemeentry\":[{\"itemid\":9000000102,\"dataselection\":\"B\"}]}]]");
        assertTrue(empty.contains("数据选择方式为手工选择时，必须选择数据。") && empty.contains("\"success\":false"), empty);
        // An empty number list is rejected as a parameter error.
        String none = console.run(SERVICE + "getSchemesByNumber [[]]");
        assertTrue(none.contains("参数错误，请输入打包方案编码。"), none);
        assertTrue(console.run("sql select count(*) from t_ricc_packscheme").contains("\n0\n"));
    }
}
