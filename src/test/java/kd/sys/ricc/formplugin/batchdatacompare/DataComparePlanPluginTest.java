/*
 * Tests the data compare plan form and the comparison it starts, through console commands. The
 * string arrays are command batches joined in order: ITEMS (metadata and two config items), GRANT
 * (query permission), SOURCE_DATA, TARGET_DATA and PLAN (a plan saved against target centre 501).
 * Comparisons between two centres first seed a second account ending in "b" and serve it. They
 * then switch back and point t_ricc_destaccount row 501 at the served URL. The checks cover
 * hand-picked data, the key-field dialog and refusals of save and compare. They also cover the
 * filled report rows, the target user's permission, packet-based comparison and a packet row with
 * no item.
 */
package kd.sys.ricc.formplugin.batchdatacompare;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.business.datapacket.PacketConsole;

class DataComparePlanPluginTest {

    /** Form metadata and the two config items (currency: excel, unit: json) of a data centre. */
    private static final String[] ITEMS = {"user 1",
        "sql update t_bos_formmeta set fid = '9001', fname = '币别', fbasedatafield = '9001' where fnumber = 'bd_currency'",
        "sql update t_bos_formmeta set fid = '9002', fname = '计量单位', fbasedatafield = '9002' where fnumber = 'bd_measureunits'",
        "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype, fkeyfields, fsupportcompare, fcomparetype, fenable) values "
            + "(101, 'CI-CUR', '币别', 9001, 'excel', ',number', true, 'item,packet', '1'), (102, 'CI-UNIT', '计量单位', 9002, 'json', ',number', true, 'item,packet', '1')"};

    /** The user may query the compared entities. */
    private static final String[] GRANT = {
        "sql CREATE TABLE IF NOT EXISTS t_host_perm_grant (fuserid BIGINT, froleid VARCHAR(64), fappid VARCHAR(64), fentity VARCHAR(128), fpermitem VARCHAR(64))",
        "sql insert into t_host_perm_grant (fuserid, fappid, fentity, fpermitem) values (1, '*', '*', '47150e89000000ac')"};

    /**
     * Source centre data: currencies CNY, USD and EUR; units kg and g.
     */
    private static final String[] SOURCE_DATA = {
        "sql insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (11, 'CNY', '人民币', '¥', 2), (12, 'USD', '美元', '$', 2), (13, 'EUR', '欧元', '€', 2)",
        "sql insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (21, 'kg', '千克', 2), (23, 'g', '克', 0)"};

    /**
     * Target data differs from the source: USD's sign becomes US$, EUR is missing, g is missing
     * and m exists only in the target.
     */
    private static final String[] TARGET_DATA = {
        "sql insert into t_bd_currency (fid, fnumber, fname, fsign, famtprecision) values (11, 'CNY', '人民币', '¥', 2), (12, 'USD', '美元', 'US$', 2)",
        "sql insert into t_bd_measureunits (fid, fnumber, fname, fprecision) values (21, 'kg', '千克', 2), (22, 'm', '米', 3)"};

    /** A plan comparing both items with the target centre 501. */
    private static final String[] PLAN = {"open ricc_datacompare_plan", "set number PLAN-1", "set name two items",
        "set comparetype item", "set tarcentertype tar", "set targetdatacenter 501", "set targetdatacenteruser 13800000000",
        "set batchcount 100", "set enable 1", "newrow ricc_compare_entry", "set itemid 101 0",
        "newrow ricc_compare_entry", "set itemid 102 1", "op save"};

    /**
     * Concatenates the command batches in argument order, so ITEMS must come before the data that
     * its metadata updates describe.
     */
    private static String[] join(String[]... parts) {
        java.util.List<String> all = new java.util.ArrayList<>();
        for (String[] p : parts) {
            all.addAll(java.util.Arrays.asList(p));
        }
        return all.toArray(new String[0]);
    }

    @Test
    void planRowTakesKeyFieldsAndHandPickedData() {
        ConsoleSession console = new ConsoleSession();
        // Only item and source data are needed here; the plan is built on the form without being
        // saved.
        console.run(join(ITEMS, SOURCE_DATA));
        String out = console.run("open ricc_datacompare_plan", "set comparetype item", "newrow ricc_compare_entry",
                "set itemid 101 0", "set dataselection B 0", "select 0 ricc_compare_entry", "link manualselitem 0",
                "select 0,1", "op returndata", "show");
        // The hand-pick list of bd_currency must show all 3 source currencies.
        assertTrue(out.contains("list bd_currency") && out.contains("(3 rows)"), out);
        // The key fields default to the item's ",number" and are stored with a trailing comma.
        assertTrue(out.contains("keyfieldsentry=,number,"), out);
        assertTrue(out.contains("manualselitem=已选2条"), out);
        // The picked rows are kept as id-to-number pairs: 11 to CNY and 12 to USD.
        assertTrue(out.contains("datastore_tag={") && out.contains("11:\"CNY\"") && out.contains("12:\"USD\""), out);

        // going back to the filter way asks first; "no" keeps the picked data
        String kept = console.run("set dataselection A 0", "confirm no", "show");
        // The output must contain the OK/Cancel confirm, and after "no" the row stays on
        // hand-picking (B).
        assertTrue(kept.contains("[confirm OKCancel]") && kept.contains("dataselection=B"), kept);
        assertTrue(kept.contains("manualselitem=已选2条"), kept);
    }

    @Test
    void keyFieldDialogReturnsTheCheckedFieldsIntoThePlanRow() {
        ConsoleSession console = new ConsoleSession();
        console.run(ITEMS);
        String dialog = console.run("open ricc_datacompare_plan", "set comparetype item", "newrow ricc_compare_entry",
                "set itemid 101 0", "select 0 ricc_compare_entry", "click keyfieldshow", "show");
        // The key-field dialog lists number as checked by default.
        assertTrue(dialog.matches("(?s).*fieldkey=number  fieldname=number  checked=true.*"), dialog);
        // Pulls the row index of the sign field out of the dialog listing; if there is no such
        // row, replaceAll leaves the whole text and the next set command fails.
        String signRow = dialog.replaceAll("(?s).*\\[(\\d+)\\] seq=\\d+  fieldkey=sign .*", "$1");
        String out = console.run("set checked true " + signRow, "click btnok", "show");
        // Both checked fields come back in either order, with keyfieldsentry keeping the leading
        // and trailing commas.
        assertTrue(out.matches("(?s).*keyfieldsentry=,(number,sign|sign,number),  keyfieldshow=(number,sign|sign,number) .*"), out);
    }

    @Test
    void planSaveIsRefusedWhileItsComparisonRuns() {
        ConsoleSession console = new ConsoleSession();
        console.run(ITEMS);
        // The plan's target centre must exist as row 501 before the plan can be saved.
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname) values (501, 'B', 'target B')");
        String saved = console.run(PLAN);
        assertTrue(saved.contains("[op] save: success"), saved);
        // A report with status 1 linked to PLAN-1 marks its comparison as running.
        console.run("sql insert into t_ricc_datacompare_rpt (fid, fbillno, fdatacompareplan, fcomparestatus) "
                + "select 999, 'R-RUN', fid, '1' from t_ricc_datacompare_plan where fnumber = 'PLAN-1'");
        String out = console.run("set name again", "op save");
        // While that report runs, saving the plan again must fail with a message naming PLAN-1.
        assertTrue(out.contains("[op] save: failed"), out);
        assertTrue(out.contains("编码为“PLAN-1”数据对比方案正在执行数据对比"), out);
    }

    @Test
    void comparisonOfTwoCentresFillsTheReport() {
        ConsoleSession console = new ConsoleSession();
        // Takes the current account name; the target centre is a new account with "b" appended.
        String source = console.run("account").trim().replace("account ", "");
        String target = source + "b";
        console.run("account " + target);
        // The target gets the query grant so the serving administrator may read both entities.
        console.run(join(GRANT, ITEMS, TARGET_DATA));
        String served = console.run("serve 0");
        // Keeps the URL that "serve" prints after "serving", for the destination row's fevnurl.
        String url = served.replaceAll("(?s).*serving (\\S+) .*", "$1");
        console.run("account " + source);
        console.run(join(ITEMS, SOURCE_DATA));
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret) values (501, '"
                + target + "', 'target', '" + url + "', 'secret')");
        console.run(PLAN);
        String run = console.run("op compare", "wait", "op refresh", "show");
        assertTrue(run.contains("[form opened] ricc_datacompare_rpt"), run);
        // The run ends with status 2 and progress 2/2 (both items), and result 1 because
        // differences exist.
        assertTrue(run.contains("comparestatus=2") && run.contains("compareprogress=2/2") && run.contains("compareresult=1"), run);

        String counts = console.run("sql select fitemid, fresult, fcurcount, ftarcount, fdifferentcount from T_RICC_PLANDATA_ENTRY order by fseq");
        // Currency: 3 source rows, 2 target rows, 2 differences (USD sign, missing EUR). Unit: 2
        // source rows, target count 1 (m, present only in the target, is not counted), 1
        // difference (g).
        assertTrue(counts.contains("101 | 1 | 3 | 2 | 2") && counts.contains("102 | 1 | 2 | 1 | 1"), counts);
        String rows = console.run("sql select fcurdatanumber, ftardatanumber, fentryresult from t_ricc_datacompare_entry order by fseq");
        // Rows missing from the target have an empty target number and result 1; equal rows have
        // result 0.
        assertTrue(rows.contains("CNY | CNY | 0") && rows.contains("USD | USD | 1") && rows.contains("EUR |  | 1")
                && rows.contains("kg | kg | 0") && rows.contains("g |  | 1"), rows);
        // the report form shows the first difference
        assertTrue(run.contains("entry ricc_diffdetail_entry (1 rows)") && run.contains("currentvalue=$  targetvalue=US$"), run);
    }

    @Test
    void comparisonQueriesTheTargetAsThePlansTargetUser() {
        ConsoleSession console = new ConsoleSession();
        String source = console.run("account").trim().replace("account ", "");
        String target = source + "b";
        console.run("account " + target);
        console.run(join(ITEMS, TARGET_DATA));
        // the administrator serves; user 2 (the plan's phone) may not query, user 3 may
        console.run("user 2", "user 3", "sql update t_bos_user set fphone = '13800000000' where fid = 2",
                "sql update t_bos_user set fphone = '13900000000' where fid = 3",
                "sql insert into t_host_perm_grant (fuserid, fappid, fentity, fpermitem) values (3, '*', '*', '47150e89000000ac')", "user 1");
        String url = console.run("serve 0").replaceAll("(?s).*serving (\\S+) .*", "$1");
        console.run("account " + source);
        console.run(join(ITEMS, SOURCE_DATA));
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret) values (501, '"
                + target + "', 'target', '" + url + "', 'secret')");
        console.run(PLAN);
        // The first compare runs as target user 13800000000 (user 2, no grant). The plan is then
        // changed to 13900000000 (user 3), saved and compared again.
        console.run("op compare", "wait", "back", "set targetdatacenteruser 13900000000", "op save", "op compare", "wait");
        String reports = console.run("sql select ftargetdatacenteruser, fcomparestatus, ferrormessage from t_ricc_datacompare_rpt order by fbillno");
        // Each report keeps its target user; the first stops with status 3 and the permission
        // message for bd_currency.
        assertTrue(reports.contains("13800000000 | 3 | 数据对比查询目标环境失败，目标数据中心用户没有“bd_currency”的查询权限"), reports);
        // The second report finishes with status 2 and no error message.
        assertTrue(reports.contains("13900000000 | 2 | null"), reports);
    }

    @Test
    void comparisonByPacketReportsTheJsonItem() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        // Lets the packet item take part in both item and packet comparison.
        console.run("sql update t_ricc_configitems set fsupportcompare = true, fcomparetype = 'item,packet'");
        PacketConsole.fillPacket(console);
        // Captures the packet's id from the one-row query result.
        String packet = PacketConsole.find(console.run("sql select fid from t_ricc_datapacket"), "\n(\\d+)\n");
        // After the packet is filled, record 9001 gets qty 5, so D-1 must differ from its packet
        // copy while D-2 stays equal. The plan compares the packet with the current centre.
        console.run("sql update t_bd_demo set fqty = 5 where fid = 9001", "open ricc_datacompare_plan", "set number PLAN-P",
                "set comparetype packet", "set tarcentertype cur", "set batchcount 100", "set enable 1",
                "set datapacket " + packet, "op save", "op compare", "wait");
        String rows = console.run("sql select fcurdatanumber, fentryresult from t_ricc_datacompare_entry order by fseq");
        assertTrue(rows.contains("D-1 | 1") && rows.contains("D-2 | 0"), rows);
    }

    @Test
    void packetWithASubPacketRowOfNoItemFillsThePlanFromItsOtherRows() {
        ConsoleSession console = new ConsoleSession();
        console.run(ITEMS);
        // Packet 777 has a sub-packet row without a business object (seq 1) and one for item 101
        // (seq 2).
        console.run("sql insert into t_ricc_datapacket (fid, fnumber, fname) values (777, 'P-1', 'p')",
                "sql insert into t_ricc_datapacket_subdatapacket (fentryid, fid, fseq, fsubpackettype) values (7771, 777, 1, 'ricc_configitems')",
                "sql insert into t_ricc_datapacket_subdatapacket (fentryid, fid, fseq, fsubpackettype, fbizobject, fpacketnum) values (7772, 777, 2, 'ricc_configitems', 101, 3)");
        String out = console.run("open ricc_datacompare_plan", "set comparetype packet", "set datapacket 777", "show");
        assertFalse(out.contains("error:"), out);
        // Only the seq-2 row becomes a plan row, with packindex 2, and no error is printed.
        assertTrue(out.contains("entry ricc_compare_entry (1 rows)") && out.contains("packindex=2"), out);
    }

    @Test
    void comparisonRefusedOrStoppedWithTheCodesMessages() {
        ConsoleSession console = new ConsoleSession();
        console.run(join(ITEMS, SOURCE_DATA));
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname) values (501, 'B', 'target B')");
        // A plan saved without entry rows must fail to compare with the empty-configuration
        // message.
        String empty = console.run("open ricc_datacompare_plan", "set number PLAN-0", "set comparetype item",
                "set targetdatacenter 501", "set enable 1", "op save", "op compare");
        assertTrue(empty.contains("[op] compare: failed") && empty.contains("对比配置信息为空"), empty);

        // Changing a field after saving blocks compare until the plan is saved again.
        String unsaved = console.run("set name changed", "op compare");
        assertTrue(unsaved.contains("当前页面已发生值改变，请先保存后再执行对比。"), unsaved);

        // against this centre itself with the batch count left blank, but the user (2, no administrator) may not query
        // the entity: the run stops with the message
        String[] local = PLAN.clone();
        local[1] = "set number PLAN-L";
        local[4] = "set tarcentertype cur";
        local[7] = "set name local";
        // User 2 has no query grant in this centre, so the local run must stop on bd_currency.
        console.run("user 2");
        console.run(local);
        console.run("op compare", "wait");
        String report = console.run("sql select fcomparestatus, ferrormessage from t_ricc_datacompare_rpt");
        assertTrue(report.contains("3 | 数据对比查询目标环境失败，目标数据中心用户没有“bd_currency”的查询权限"), report);
        // No report may reach the finished status 2.
        assertFalse(report.contains("| 2 |"), report);
    }
}
