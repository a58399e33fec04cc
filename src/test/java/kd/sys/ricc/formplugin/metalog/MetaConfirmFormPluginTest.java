/*
 * Exercises the metadata confirmation bill. openBill compares f1, generates the bill and selects
 * entry row 0, whose two sub-rows are the change logs for versions 1 and 2. The tests then check
 * confirming sub-rows, the row counters and status, the refusal to confirm or cancel rows already
 * in that state, and the two-row version diff.
 */
package kd.sys.ricc.formplugin.metalog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.formplugin.metadatacompare.MetaDataComparePluginTest;

class MetaConfirmFormPluginTest {

    private static ConsoleSession openBill() {
        ConsoleSession console = MetaDataComparePluginTest.compareWithChangedForm();
        console.run("set bizobjects f1", "op compare", "op generate", "select 0 entryentity");
        return console;
    }

    @Test
    void confirmingAllChangeLogsConfirmsTheRowAndCountsPerOperator() {
        ConsoleSession console = openBill();
        // Confirming one of two logs gives 1 confirmed and 1 unconfirmed and leaves the entry
        // status at 0; only when both are confirmed does the status become 1, and that value is
        // saved.
        String part = console.run("select 1 subentryentity", "op confirm", "show");
        assertTrue(part.contains("confirmednum=1  unconfirnum=1") && part.contains("entryconfirmstatus=0"), part);

        String all = console.run("select 0 subentryentity", "op confirm", "show");
        assertTrue(all.contains("confirmednum=2  unconfirnum=0") && all.contains("entryconfirmstatus=1"), all);
        assertTrue(console.run("sql select fentryconfirmstatus from t_ricc_meta_confirm_entryentity").contains("\n1\n"));

        // With both version rows selected, the diff form opens and takes the higher version, 2, as
        // the new commit.
        String diff = console.run("select 0,1 subentryentity", "op subcompare");
        assertTrue(diff.contains("[form opened] ricc_metadatadiff"), diff);
        assertTrue(console.run("show").contains("\"newCommitId\":\"2\"") , "higher version is the new side");
    }

    @Test
    void confirmAndCancelRefuseRowsAlreadyInThatStateAndCompareNeedsTwoRows() {
        ConsoleSession console = openBill();
        // Sub-row 0 starts unconfirmed, so cancelling is refused and the operation is cancelled;
        // after it is confirmed once, a second confirm is refused.
        String cancel = console.run("select 0 subentryentity", "op cancel");
        assertTrue(cancel.contains("[tip] 请选择已确认的数据进行取消确认。") && cancel.contains("[op cancelled] cancel"), cancel);
        String twice = console.run("op confirm", "op confirm");
        assertTrue(twice.contains("[tip] 请选择待确认的数据进行确认。"), twice);
        // Sub-row 0 is still the only row selected, so the compare asks for two rows.
        String one = console.run("op subcompare");
        assertTrue(one.contains("[tip] 请选择两行数据进行对比。"), one);
    }
}
