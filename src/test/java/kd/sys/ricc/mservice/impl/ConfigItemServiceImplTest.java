/*
 * Calls the config-item microservice through the console's service command and reads the saved
 * rows back with sql. saveConfigTree gives top-level groups three-digit orders, and a child group
 * appends a segment to its parent's order. saveConfigItem takes its order from its group and
 * resolves page numbers to form rows. It reports each invalid item with a reason instead of saving
 * it. delConfigItems is checked for refusing an empty id list.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

/** The config-item microservice, called as a service (console `service CLASS METHOD JSON`). */
class ConfigItemServiceImplTest {

    /**
     * The method name and a JSON array follow this prefix; the outer array is the argument list
     * and the inner array holds the records.
     */
    private static final String SVC = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl ";

    @Test
    void treeAndItemsAreSavedWithOrderAndLevel() {
        ConsoleSession console = new ConsoleSession();
        // Form row 101 lets the item's page.number bd_material resolve to a form id.
        console.run("sql insert into t_bos_formmeta (fid, fnumber, fname) values (101, 'bd_material', '物料')",
                SVC + "saveConfigTree [[{\"number\":\"G01\",\"name\":\"基础资料\"}]]",
                SVC + "saveConfigTree [[{\"number\":\"G02\",\"name\":\"业务\"}]]");
        String out = console.run(SVC + "saveConfigTree [[{\"number\":\"G0201\",\"name\":\"子\",\"parent.number\":\"G02\"}]]",
                SVC + "saveConfigItem [[{\"id\":7,\"number\":\"CI01\",\"name\":\"物料\",\"group.number\":\"G02\","
                        + "\"page.number\":\"bd_material\",\"supportaddtopacket\":true,\"importtype\":\"excel\","
                        + "\"ricc_schemeentry\":[{\"isctype\":\"1\",\"scheme.id\":\"5\",\"entryexplain\":\"x\"}]}]]",
                "sql select fnumber, forderfield, flevel from t_ricc_configtree order by forderfield",
                "sql select fid, fnumber, forderfield, fpagetype, fimporttype, frightpage from t_ricc_configitems",
                "sql select fscheme, fentryexplain from t_ricc_configitems_ricc_schemeentry");
        // G01 and G02 get 001 and 002 at level 1; G0201 under G02 appends .001, giving 002.001 at
        // level 2.
        assertTrue(out.contains("G01 | 001 | 1\nG02 | 002 | 1\nG0201 | 002.001 | 2\n"), out);
        // CI01 is the first item in group G02 (002), so its order is 002.001; frightpage holds
        // form id 101 looked up from bd_material.
        assertTrue(out.contains("7 | CI01 | 002.001 | bos_list | excel | 101\n"), out);
        assertTrue(out.contains("\n5 | x\n(1 rows)"), out);
        // an edit that leaves out the group keeps the item's group and order
        out = console.run(SVC + "saveConfigItem [[{\"id\":7,\"number\":\"CI01\",\"name\":\"renamed\"}]]",
                "sql select fnumber, forderfield from t_ricc_configitems where fispreset = '0'");
        assertTrue(out.contains("CI01 | 002.001\n(1 rows)"), out);
    }

    @Test
    void groupsAndItemsSavedInOneCallGetSuccessiveOrders() {
        ConsoleSession console = new ConsoleSession();
        String out = console.run("sql insert into t_bos_formmeta (fid, fnumber, fname) values (101, 'bd_material', '物料')",
                SVC + "saveConfigTree [[{\"number\":\"G01\",\"name\":\"a\"},{\"number\":\"G02\",\"name\":\"b\"}]]",
                SVC + "saveConfigItem [[{\"number\":\"CI01\",\"name\":\"a\",\"group.number\":\"G02\",\"page.number\":\"bd_material\"},"
                        + "{\"number\":\"CI02\",\"name\":\"b\",\"group.number\":\"G02\",\"page.number\":\"bd_material\"}]]",
                "sql select fnumber, forderfield from t_ricc_configtree order by fnumber",
                "sql select fnumber, forderfield from t_ricc_configitems order by fnumber");
        assertTrue(out.contains("G01 | 001\nG02 | 002\n"), out);
        // Items saved together continue the sequence under their group: CI01 gets 002.001 and CI02
        // gets 002.002 under G02's 002.
        assertTrue(out.contains("CI01 | 002.001\nCI02 | 002.002\n"), out);
    }

    @Test
    void itemOnAHostFormIsSavedWithNoFormRowTypedIn() {
        // No form row is inserted for bos_user, yet the save succeeds and fpage keeps the number
        // bos_user.
        String out = new ConsoleSession().run(SVC + "saveConfigItem [[{\"number\":\"CI06\",\"name\":\"用户\",\"page.number\":\"bos_user\",\"importtype\":\"json\"}]]",
                "sql select fnumber, fpage from t_ricc_configitems where fispreset = '0'");
        assertTrue(out.contains("{\"success\":true}") && out.contains("CI06 | bos_user\n(1 rows)"), out);
    }

    @Test
    void invalidItemsAreSkippedWithTheirReasons() {
        ConsoleSession console = new ConsoleSession();
        // With bd_unit present, CI04 and CI05 can fail only for the reasons their own fields give.
        console.run("sql insert into t_bos_formmeta (fid, fnumber, fname) values (101, 'bd_unit', '单位')");
        // Four items, each invalid in one way: CI07 has no page, CI03 names a missing group, CI04
        // asks for ftp import on a packet-addable item, and CI05 leaves setCaption's caption
        // empty.
        String out = console.run(SVC + "saveConfigItem [[{\"number\":\"CI07\",\"name\":\"no form\"},"
                        + "{\"number\":\"CI03\",\"name\":\"a\",\"group.number\":\"NOPE\"},"
                        + "{\"number\":\"CI04\",\"name\":\"b\",\"page.number\":\"bd_unit\",\"supportaddtopacket\":true,\"importtype\":\"ftp\"},"
                        + "{\"number\":\"CI05\",\"page.number\":\"bd_unit\",\"pageenterparam\":\"{\\\"params\\\":{\\\"setCaption\\\":{\\\"caption\\\":\\\"\\\"}}}\"}]]",
                SVC + "delConfigItems [[]]",
                "sql select count(*) from t_ricc_configitems where fispreset = '0'");
        assertTrue(out.contains("配置项（CI07：no form）保存失败"), out);
        assertTrue(out.contains("分组（编码：NOPE）在当前环境未找到"), out);
        // The reason text must end in an escaped newline inside the JSON, with no unformatted %n
        // left over.
        assertTrue(out.contains("传输方式错误请确认。\\n") && !out.contains("%n"), out);
        assertTrue(out.contains("setCaption的值未填写"), out);
        assertTrue(out.contains("请输入删除配置项所需的参数"), out);
        // None of the four items was saved, so the count is 0.
        assertTrue(out.contains("\n0\n(1 rows)"), out);
    }
}
