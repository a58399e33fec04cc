/*
 * Runs ConfigCheckTask as a background task on a saved ricc_config_checktask bill, then reads the
 * bill's status, its progress text and its result rows by SQL. billWithItems builds two form metas
 * and three config items and saves a bill listing all three under a fixed id. That id is used both
 * in the task parameter and in the suspend cache key. In the first test the run goes to the end;
 * in the second the suspend flag is set before the run.
 */
package kd.sys.ricc.business.configitem.check;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.bos.entity.cache.AppCache;

/** The configuration health check, run on a ricc_config_checktask bill as a background task. */
class ConfigCheckTaskTest {

    private static final String SVC = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl saveConfigItem ";

    /** Three items (two sharing number CI01, one a dynamic form) on a saved check bill of the given id. */
    private static ConsoleSession billWithItems(long billId) {
        ConsoleSession console = new ConsoleSession();
        // Items 1 and 2 share number CI01 and item 2's page type is a dynamic form, while item 3
        // has its own number, CI03.
        console.run("sql insert into t_bos_formmeta (fid, fnumber, fname) values (101, 'bd_material', '物料')",
                "sql insert into t_bos_formmeta (fid, fnumber, fname) values (102, 'bd_unit', '单位')",
                SVC + "[[{\"id\":100000000001,\"number\":\"CI01\",\"name\":\"a\",\"page.number\":\"bd_material\","
                        + "\"supportaddtopacket\":true,\"importtype\":\"excel\"}]]",
                SVC + "[[{\"id\":100000000002,\"number\":\"CI01\",\"name\":\"b\",\"page.number\":\"bd_unit\","
                        + "\"pagetype\":\"bos_dynamicform\",\"supportaddtopacket\":true,\"importtype\":\"json\"}]]",
                SVC + "[[{\"id\":100000000003,\"number\":\"CI03\",\"name\":\"c\",\"page.number\":\"bd_unit\","
                        + "\"supportaddtopacket\":true,\"importtype\":\"json\"}]]",
                "open ricc_config_checktask", "set id " + billId, "set billno CK001",
                "set checkconfigs 100000000001,100000000002,100000000003", "op save");
        return console;
    }

    @Test
    void eachItemIsCheckedAndProgressWritten() {
        ConsoleSession console = billWithItems(200000000001L);
        // "wait" blocks until the task ends, so the SQL lines that follow read the final state.
        String out = console.run("task kd.sys.ricc.business.configitem.check.ConfigCheckTask {\"checkbillid\":200000000001}",
                "wait",
                "sql select ftaskstatus, fprogressdesc from T_RICC_CONFIG_CHECKTASK",
                "sql select fconfigitem, fcheckitem, fcheckresult from t_ricc_config_checkresult order by fconfigitem, fcheckitem");
        // The progress text gives the total and the checked count, here 3 of 3, with status
        // complete.
        assertTrue(out.contains("complete | 总共：3项，已检查3项。"), out);
        // the duplicate number fails on both items that share it
        assertTrue(out.contains("100000000001 | ConfigItemsNumberCheck | failed\n"), out);
        assertTrue(out.contains("100000000002 | ConfigItemsNumberCheck | failed\n"), out);
        // Item 2, the dynamic-form item, has its DataBaseFieldsCheck marked ignore rather than
        // failed.
        assertTrue(out.contains("100000000002 | DataBaseFieldsCheck | ignore\n"), out);
        // Item 3's ConditionMustFieldCheck is also recorded as ignore.
        assertTrue(out.contains("100000000003 | ConditionMustFieldCheck | ignore\n"), out);
        // Item 3's number is unique, so its number check succeeds.
        assertTrue(out.contains("100000000003 | ConfigItemsNumberCheck | success\n"), out);
        // Nine result rows in all across the three items.
        assertTrue(out.contains("(9 rows)"), out);
    }

    @Test
    void suspendFlagStopsBeforeTheNextItem() {
        ConsoleSession console = billWithItems(200000000002L);
        // what the check bill's suspend button stores
        AppCache.get("ricc").put("ITEMCHECK_SUSPEND_200000000002", "1");
        // The flag is in place before the first item, so the task ends as suspend with 0 of 3
        // checked and writes no number-check row.
        try {
            String out = console.run("task kd.sys.ricc.business.configitem.check.ConfigCheckTask {\"checkbillid\":200000000002}",
                    "wait",
                    "sql select ftaskstatus, fprogressdesc from T_RICC_CONFIG_CHECKTASK",
                    "sql select count(*) from t_ricc_config_checkresult");
            assertTrue(out.contains("suspend | 总共：3项，已检查0项。"), out);
            assertFalse(out.contains("| ConfigItemsNumberCheck |"), out);
        } finally {
            // The flag is cleared in finally because the app cache outlives the session, and a
            // leftover flag would stop any later run on this bill id.
            AppCache.get("ricc").put("ITEMCHECK_SUSPEND_200000000002", null);
        }
    }
}
