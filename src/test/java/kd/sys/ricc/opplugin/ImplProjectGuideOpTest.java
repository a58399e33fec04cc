/*
 * Checks what saving and deleting a controlled config item does beyond the item itself. Saving
 * adds a row to the app controlled list and adds permission rows in two business roles for each
 * app that owns the page or has it published. environment() sets up app 5001 owning form 101, a
 * publish of that form to app 5002, and a dev environment entry with change-permission type '2'.
 * Deleting the item removes both kinds of rows, and a missing role is reported and rolls the save
 * back.
 */
package kd.sys.ricc.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

/** The config item's save/delete side effects: the app controlled list and the disable-add/disable-edit roles. */
class ImplProjectGuideOpTest {

    private static final String SVC = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl ";
    /**
     * Role permission rows ordered by role and then app, so the expected block compares in a fixed
     * order.
     */
    private static final String ROLES = "sql select fid, fapp, fentitytype, fpermitem from t_perm_busirole_bizroledisperm order by fid, fapp";

    /** A page of app 5001 also published to app 5002, and an environment whose roles need upkeep. */
    private static ConsoleSession environment() {
        ConsoleSession console = new ConsoleSession();
        console.run("sql insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (5001, 'bd', 'b')",
                "sql insert into t_bos_formmeta (fid, fnumber, fname, fbizappid) values (101, 'bd_material', 'm', '5001')",
                "sql insert into t_bos_devportal_objpublish (fid, fbizobjid, fbizappid) values (7001, '101', '5002')",
                "sql insert into T_RICC_INITCONFIG (fid, fenvrole) values (1, 'dev')",
                "sql insert into T_RICC_ENVENTRY (fentryid, fid, fseq, fenvtypeinfo, fchangepermtype) values (11, 1, 1, 'dev', '2')");
        return console;
    }

    @Test
    void controlledItemIsListedAndDisabledInBothRoles() {
        ConsoleSession console = environment();
        String out = console.run(SVC + "saveConfigItem [[{\"id\":100000000001,\"number\":\"CI01\",\"name\":\"物料\","
                        + "\"page.number\":\"bd_material\",\"controlled\":true}]]",
                "sql select fapp, fpage, fopuser from t_ricc_appcontrolledlist", ROLES);
        // The list row records the owning app 5001, the page number and op user 1.
        assertTrue(out.contains("5001 | bd_material | 1\n(1 rows)"), out);
        // Two roles times two apps give four rows: form 101 appears under 5001, which owns it, and
        // under 5002, where it is published.
        assertTrue(out.contains("1407809474541912064 | 5001 | 101 | 4715a0df000000ac\n"
                + "1407809474541912064 | 5002 | 101 | 4715a0df000000ac\n"
                + "1407814994422136832 | 5001 | 101 | 47156aff000000ac\n"
                + "1407814994422136832 | 5002 | 101 | 47156aff000000ac\n(4 rows)"), out);
        // Deleting the item empties the controlled list and removes every role row it added.
        out = console.run(SVC + "delConfigItems [[100000000001]]",
                "sql select count(*) from t_ricc_appcontrolledlist", ROLES);
        assertTrue(out.contains("\"success\":true") && out.contains("\n0\n(1 rows)") && out.contains("(0 rows)"), out);
    }

    @Test
    void controlledItemOnAHostFormOfANewDataCentreIsListedUnderTheHostsApp() {
        ConsoleSession console = new ConsoleSession();
        // Saves the init config as prod and confirms, then saves a controlled item on bos_user
        // without seeding any app or form rows.
        String out = console.run("open ricc_initconfig", "set envrole prod", "item toolbarap:bar_save save", "confirm yes",
                SVC + "saveConfigItem [[{\"id\":3500000001,\"number\":\"G6U\",\"name\":\"users ctl\","
                        + "\"page.number\":\"bos_user\",\"controlled\":true}]]",
                "list ricc_appcontrolledlist", ROLES);
        assertTrue(out.contains("{\"success\":true}") && out.contains("(1 rows)\n  [0] ") && out.contains(" app=bos ")
                && out.contains(" page=bos_user"), out);
        // Only the app bos appears here, one row per role, since nothing publishes bos_user
        // elsewhere.
        assertTrue(out.contains("1407809474541912064 | bos | bos_user | 4715a0df000000ac\n"
                + "1407814994422136832 | bos | bos_user | 47156aff000000ac\n(2 rows)"), out);
    }

    @Test
    void missingRoleIsReported() {
        ConsoleSession console = environment();
        // Removing the first role makes the role upkeep fail during the save.
        String out = console.run("sql delete from t_perm_busirole where fid = 1407809474541912064",
                SVC + "saveConfigItem [[{\"number\":\"CI01\",\"name\":\"物料\",\"page.number\":\"bd_material\",\"controlled\":true}]]",
                ROLES, "sql select count(*) from t_ricc_appcontrolledlist");
        // The reply points to an environment that may not have been initialised.
        assertTrue(out.contains("可能是环境没有进行初始化配置"), out);
        // the rollback leaves no controlled-list row behind
        assertTrue(out.contains("(0 rows)") && out.contains("\n0\n(1 rows)"), out);
    }
}
