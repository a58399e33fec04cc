/*
 * Tests the data compare report form on a report written straight into the tables. REPORT makes
 * plan 7 and report 70 with one plan row for item 101 and two data rows. CNY is equal; USD carries
 * a sign difference and relevancy data on a related unit record. The tests open report 70 and
 * check the difference detail, the headers, the hidden relevancy view and the jump back to the
 * plan. Opening the relevancy compare is also checked. A report linked to a task that failed must
 * be marked stopped when refreshed.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class DataCompareRptPluginTest {

    /** A finished report as the compare task writes it: one plan row, an equal row and a differing row with a related record. */
    private static final String[] REPORT = {
        "sql insert into t_ricc_datacompare_plan (fid, fnumber, fcomparetype) values (7, 'PLAN-7', 'item')",
        "sql insert into t_ricc_datacompare_rpt (fid, fbillno, fcomparetype, fcomparestatus, fcompareresult, fdatacompareplan) "
            + "values (70, 'R-70', 'item', '2', '1', 7)",
        "sql insert into T_RICC_PLANDATA_ENTRY (FID, FENTRYID, FSEQ, FITEMID, FKEYFIELDS, FRESULT, FCURCOUNT, FTARCOUNT, "
            + "FDIFFERENTCOUNT, FIGNORECOUNT) values (70, 701, 1, 101, 'number', '1', 2, 2, 1, 0)",
        "sql insert into t_ricc_datacompare_entry (FID, FENTRYID, FSEQ, FCURDATANUMBER, FTARDATANUMBER, FENTRYRESULT, "
            + "FDIFFERENCEDATA_TAG, FRELEVANCYDATA_TAG) values (70, 711, 1, 'CNY', 'CNY', '0', '', ''), (70, 712, 2, 'USD', 'USD', '1', "
            + "'[{\"fieldName\":\"sign\",\"fieldKey\":\"sign\",\"curValue\":\"$\",\"tarValue\":\"US$\",\"diffType\":\"modify\",\"describe\":\"d\"}]', "
            + "'[{\"fieldKey\":\"unit\",\"fieldName\":\"unit\",\"entityNumber\":\"bd_measureunits\",\"curData\":{\"id\":21,\"number\":\"kg\",\"name\":\"千克\"},"
            + "\"tarData\":{\"id\":22,\"number\":\"g\",\"name\":\"克\"}}]')"};

    @Test
    void reportShowsTheFirstDifferenceAndTheClickedRows() {
        ConsoleSession console = new ConsoleSession();
        console.run(REPORT);
        String out = console.run("open ricc_datacompare_rpt 70", "show");
        // The single plan row shows one differing row.
        assertTrue(out.contains("entry ricc_plandata_entry (1 rows)") && out.contains("differentcountentry=1"), out);
        assertTrue(out.contains("entry ricc_diffdetail_entry (1 rows)"), out);
        // On opening, the detail grid shows the differences of the first differing row, USD ($
        // against US$).
        assertTrue(out.contains("fieldname=sign  fieldkey=sign  currentvalue=$  targetvalue=US$"), out);
        // an item compare names the current data centre in the headers; rows without relevancy data hide its view
        assertTrue(out.contains("curcount={header=当前环境数量}") && out.contains("currentdcentry={header=当前数据中心}"), out);
        // Row 0 (CNY) has empty relevancy data, so its viewrelevancy operation is hidden.
        assertTrue(out.contains("[cell] ricc_datacompare_entry[0].operate hidden [viewrelevancy]"), out);

        String clicked = console.run("select 0 ricc_datacompare_entry", "show");
        // Selecting the equal CNY row empties the difference detail.
        assertTrue(clicked.contains("entry ricc_diffdetail_entry (0 rows)"), clicked);

        String plan = console.run("op viewscheme", "show");
        // viewscheme opens the linked plan 7, shown by its number PLAN-7.
        assertTrue(plan.contains("[form opened] ricc_datacompare_plan") && plan.contains("number=PLAN-7"), plan);
    }

    @Test
    void viewRelevancyShowsTheRelatedRecordsOfBothSides() {
        ConsoleSession console = new ConsoleSession();
        console.run(REPORT);
        // Row 1 is USD, the only row with relevancy data.
        String out = console.run("open ricc_datacompare_rpt 70", "select 1 ricc_datacompare_entry", "op viewrelevancy", "show");
        assertTrue(out.contains("[form opened] ricc_releation_compare"), out);
        // Both sides' related unit records appear: kg/千克 against g/克.
        assertTrue(out.contains("fieldname=unit  curnumber=kg  curname=千克  tarnumber=g  tarname=克"), out);
    }

    @Test
    void refreshMarksTheReportOfAFailedTaskAsStopped() {
        ConsoleSession console = new ConsoleSession();
        console.run(REPORT);
        // Starts a task with the class java.lang.String, which the test expects to end FAILED, to
        // get a failed task id.
        String failed = console.run("task java.lang.String {}", "wait");
        assertTrue(failed.contains("FAILED"), failed);
        // Pulls the task id from the "task <id>" text in the output.
        String taskId = failed.replaceAll("(?s).*task (\\d+) .*", "$1");
        // Report 70 is set to running (status 1) and linked to the failed task.
        console.run("sql update t_ricc_datacompare_rpt set fcomparestatus = '1', ftaskid = '" + taskId + "' where fid = 70");
        String refreshed = console.run("open ricc_datacompare_rpt 70", "op refresh", "show");
        // Refresh must show status 3 and also store it, as the following query checks.
        assertTrue(refreshed.contains("comparestatus=3"), refreshed);
        String stored = console.run("sql select fcomparestatus from t_ricc_datacompare_rpt where fid = 70");
        assertTrue(stored.contains("\n3\n"), stored);
    }
}
