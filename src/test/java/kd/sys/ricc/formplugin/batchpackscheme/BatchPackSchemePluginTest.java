/*
 * Tests the batch pack scheme form and the one-key pack it starts, through console commands. SETUP
 * grants rights and turns on one-key packing for the dev environment. It defines config items CI-A
 * (bd_demo, filter qty >= 5), CI-B (packets) and CI-C (versions), with CI-B depending on CI-C
 * through packetversion. savedScheme opens the add-to-packet dialog for packets P-1 and P-2 and
 * jumps to a new scheme, then adds CI-A and saves. The result is three rows: CI-B hand-picked,
 * CI-C as its dependency with V-1, and CI-A by filter. The tests go on from that saved scheme to
 * packing, hand-picking, batch filters, smart adding of dependency data, preview and the
 * keep/discard confirm.
 */
package kd.sys.ricc.formplugin.batchpackscheme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class BatchPackSchemePluginTest {

    /** Rights, parameters, three json config items (B depends on C through packetversion) and their data. */
    private static final String[] SETUP = {
        "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, 'ricc', 'ricc_configitems', '2EQ14YWDAHC7')",
        "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, '*', 'ricc_datapacket', '*')",
        "sql insert into t_ricc_initconfig (fid, fenvrole, fimporttemplatehasid) values (1, 'dev', true)",
        "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcanonekeypack) values (11, 1, 1, 'dev', true)",
        "sql update t_bos_formmeta set fid = 'F1', fname = 'Packets', fbasedatafield = 'F1' where fnumber = 'ricc_datapacket'",
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbasedatafield) values ('F2', 'ricc_packetversion', 'Versions', 'F2')",
        "sql update t_bos_formmeta set fid = 'F3', fname = 'Demo', fbasedatafield = 'F3' where fnumber = 'bd_demo'",
        "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype, fcanexportall, fenable, fexportfiltersdesc_l, fexportfilters_tag)"
            + " values (101, 'CI-A', 'Demo', 'F3', 'json', true, '1', 'qty >= 5',"
            + " '{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"qty\",\"compareType\":\">=\",\"value\":[5]}]},\"exprDesc\":\"qty >= 5\"}')",
        "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype, fcanexportall, fenable) values (102, 'CI-B', 'Packets', 'F1', 'json', true, '1')",
        "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype, fcanexportall, fenable) values (103, 'CI-C', 'Versions', 'F2', 'json', true, '1')",
        "sql insert into t_ricc_configitems_relyitementry (fentryid, fid, fseq, frelyitem, frelyrelationfield) values (1021, 102, 1, 103, 'packetversion')",
        "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (301, 'D-1', 'one', 1)",
        "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (302, 'D-2', 'two', 7)",
        "sql insert into t_ricc_packetversion (fid, fnumber, fname) values (401, 'V-1', 'v one')",
        "sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus, fpacketversion) values (201, 'P-1', 'first', 'A', 401)",
        "sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus, fpacketversion) values (202, 'P-2', 'second', 'A', 401)",
        "list ricc_datapacket"};

    /** The add-to-packet dialog of two picked packets (item CI-B), opened from the packet list. */
    private static final String ADD_DIALOG = "open ricc_fastaddpacket {\"selectedData\":"
            + "\"[{\\\"pkv\\\":201,\\\"nu\\\":\\\"P-1\\\"},{\\\"pkv\\\":202,\\\"nu\\\":\\\"P-2\\\"}]\","
            + "\"number\":\"CI-B\",\"guideName\":\"Packets\",\"guideId\":102,\"canexportall\":%s}";

    /** Jump to the scheme page, add the filter item, save: three rows. */
    private static ConsoleSession savedScheme() {
        // SETUP ends by opening the packet list, so the dialog below opens from it.
        ConsoleSession console = new ConsoleSession();
        console.run(SETUP);
        // iconclick jumps from the dialog to the scheme form. additem then offers items, of which
        // the first, CI-A, is picked and returned before the save.
        console.run(String.format(ADD_DIALOG, "true"), "click iconclick", "item additem", "select 0", "op returndata",
                "set number S-1", "set name Scheme one", "set enable 1", "op save");
        return console;
    }

    @Test
    void schemeWithFilterHandPickedAndDependencyRowsIsSaved() {
        ConsoleSession console = savedScheme();
        String out = console.run("show");
        // the prefilled hand-picked row opens without a data-selection confirm
        assertFalse(out.contains("[confirm"), out);
        // Three rows: the picked CI-B, the CI-C dependency row it brought in and the added CI-A.
        assertTrue(out.contains("entry packschemeentry (3 rows)"), out);
        // The self-join compares each row's parent id with its parent row's id: 1 (true) for a
        // child row, null for a row without a parent.
        String rows = console.run("sql select e.fseq, e.fitem, e.fdataselection, e.fmanualselectdata_tag, e.fpid = p.fentryid"
                + " from t_ricc_packscheme_packschemeentry e left join t_ricc_packscheme_packschemeentry p on p.fentryid = e.fpid order by e.fseq");
        assertTrue(rows.contains("1 | 102 | B | {201:\"P-1\",202:\"P-2\"} | null"), rows);
        // Row 2 is CI-C, hand-picked with V-1 (the version both packets reference), and it is the
        // child of row 1.
        assertTrue(rows.contains("2 | 103 | B | {401:\"V-1\"} | 1"), rows);
        // Row 3 (CI-A) uses the filter way (A) and has no picks.
        assertTrue(rows.contains("3 | 101 | A | null | null"), rows);
    }

    @Test
    void startPackFillsTheNewPacketAndWritesTheLog() {
        ConsoleSession console = savedScheme();
        // Packs into a new packet named "Batch one"; the one-key pack form reports all 3 items
        // packed.
        String out = console.run("op startpack", "set isnewdatapacket true", "set packetname Batch one", "op ok");
        assertTrue(out.contains("[form opened] ricc_onekeypack"), out);
        assertTrue(out.contains("3项配置打包全部成功"), out);
        String packet = console.run("sql select fname, fsubpacketcount from t_ricc_datapacket where fname = 'Batch one'");
        // The new packet has 3 sub-packets, one per scheme row.
        assertTrue(packet.contains("Batch one | 3"), packet);
        String subs = console.run("sql select fbizobject from t_ricc_datapacket_subdatapacket order by fseq");
        assertTrue(subs.contains("102") && subs.contains("103") && subs.contains("101"), subs);
        String log = console.run("sql select foptype, fsuccesscount, ffailedcount from t_ricc_log");
        // The log row has operation type 2, 3 successes and 0 failures.
        assertTrue(log.contains("2 | 3 | 0"), log);
    }

    @Test
    void startPackStopsOnAManualRowWithNoDataPicked() {
        ConsoleSession console = savedScheme();
        // Row 3 (index 2) is switched to hand-picking and confirmed, but no data is picked, so the
        // pack stops at row 3.
        String out = console.run("set dataselection B 2", "confirm yes", "op startpack");
        assertTrue(out.contains("第3行数据选择方式为“手工选择”，请先选择数据。"), out);
        assertTrue(out.contains("[op cancelled] startpack"), out);
    }

    @Test
    void handPickOnARowWritesThatRowsPicks() {
        ConsoleSession console = savedScheme();
        // Row 3 is switched to hand-picking, its pick list opened, and the second bd_demo record
        // (302, D-2) picked.
        String out = console.run("set dataselection B 2", "confirm yes", "select 0", "link manualsel 2", "select 1",
                "op returndata", "show");
        assertTrue(out.contains("list bd_demo"), out);
        assertTrue(out.contains("manualsel=已选1条  manualselectdata_tag={302:\"D-2\"}"), out);
        // Row 1's picks of P-1 and P-2 are unchanged by picking on row 3.
        assertTrue(out.contains("manualselectdata_tag={201:\"P-1\",202:\"P-2\"}"), out);
    }

    @Test
    void batchAddFilterOffersTheSchemeItemsAndNeedsACondition() {
        ConsoleSession console = savedScheme();
        String out = console.run("op batchaddfilter", "show", "click btnok");
        // The dialog gets the scheme's item ids in row order (102, 103, 101), with the first as
        // default. Confirming with no condition gives a tip.
        assertTrue(out.contains("itemIdList\":\"[102,103,101]"), out);
        assertTrue(out.contains("defaultconfig={102 CI-B Packets}"), out);
        assertTrue(out.contains("[tip] 请选择过滤条件。"), out);
    }

    @Test
    void batchAddFilterAppendsTheConditionToFilterRowsHavingItsFields() {
        ConsoleSession console = savedScheme();
        // Row 1 is first switched to the filter way so that it can take the condition name =
        // 'second'.
        String out = console.run("set dataselection A 0", "confirm yes", "op batchaddfilter",
                "event ffiltergrid:setfilter {\"filterRow\":[{\"fieldName\":\"name\",\"compareType\":\"=\",\"value\":[\"second\"]}]}",
                "click btnok", "confirm yes", "show");
        assertTrue(out.contains("[form closed] ricc_batchaddfilter"), out);
        // row 1 (packets) gets the condition; row 3 (bd_demo, no name field) is skipped; row 2 is hand-picked
        assertTrue(out.contains("filterterm=name = 'second'  filterterm_l=name = 'second'  dataselection=A"), out);
        assertTrue(out.contains("filterterm=qty >= 5  filterterm_l=qty >= 5"), out);
        assertTrue(out.contains("item={103 CI-C Versions}  item_id=103  relyconfigitem=  filterterm=null"), out);
        // a second condition is appended to the one row 1 now has
        String again = console.run("op batchaddfilter",
                "event ffiltergrid:setfilter {\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[\"P-2\"]}]}",
                "click btnok", "confirm yes", "show");
        // A second batch condition is joined to row 1's earlier one with "and".
        assertTrue(again.contains("filterterm=name = 'second' and number = 'P-2'"), again);
    }

    @Test
    void smartAddRebuildsTheDependencyRowWithTheReferencedRecords() {
        ConsoleSession console = savedScheme();
        // A second version V-2 is now referenced by packet P-2. Smart add on row 1 must rebuild
        // the CI-C row with both versions after a confirm.
        String out = console.run("sql insert into t_ricc_packetversion (fid, fnumber, fname) values (402, 'V-2', 'v two')",
                "sql update t_ricc_datapacket set fpacketversion = 402 where fid = 202",
                "select 0", "op intelligentaddrelydata", "confirm yes", "show");
        assertTrue(out.contains("entry packschemeentry (3 rows)"), out);
        assertTrue(out.contains("item={103 CI-C Versions}  item_id=103  relyconfigitem=  filterterm=null  filterterm_l=  dataselection=B"
                + "  manualselectdata_tag={401:\"V-1\",402:\"V-2\"}"), out);
    }

    @Test
    void smartAddNeedsAPickedHandSelectedRow() {
        ConsoleSession console = savedScheme();
        // With no row selected, smart add is cancelled with a tip.
        String none = console.run("op intelligentaddrelydata");
        assertTrue(none.contains("请先在配置信息分录选择配置项。") && none.contains("[op cancelled]"), none);
        String filterRow = console.run("select 2", "op intelligentaddrelydata");
        // A filter-way row (row 3) is refused and must be switched to hand-picking first.
        assertTrue(filterRow.contains("第3行的数据选择方式为过滤条件选择，请切换为手工选择并选择数据。"), filterRow);
    }

    @Test
    void previewListsTheRowDataWithinItsFilter() {
        ConsoleSession console = savedScheme();
        String out = console.run("select 2", "op datapreview");
        // Row 3's filter qty >= 5 lets only D-2 (qty 7) through, leaving out D-1 (qty 1).
        assertTrue(out.contains("list bd_demo") && out.contains("(1 rows)") && out.contains("[0] id=302"), out);
        assertTrue(out.contains("[form opened] bos_listf7"), out);
    }

    @Test
    void previewOfABillTypeRowLeavesOutTypesOfDisabledApps() {
        ConsoleSession console = savedScheme();
        // Bill types BT-1 and BT-2 point at forms of apps APP1 and APP2, and APP2 is disabled.
        // Item CI-D for bos_billtype becomes scheme row 4 (index 3).
        console.run("sql insert into t_bos_devportal_bizapp (fid, fnumber, fname) values ('APP1', 'appa', 'App A'), ('APP2', 'appb', 'App B')",
                "sql insert into t_host_appcontrol (fkind, fid, fnumber) values ('disabledapp', 'APP2', 'appb')",
                "sql update t_bos_formmeta set fid = 'F4', fname = 'Bill types', fbasedatafield = 'F4' where fnumber = 'bos_billtype'",
                "sql insert into t_bos_formmeta (fid, fnumber, fname, fbizappid) values ('F5', 'bd_billa', 'Bill A', 'APP1'), ('F6', 'bd_billb', 'Bill B', 'APP2')",
                "sql insert into t_bos_billtype (fid, fnumber, fname, fbillformid) values (501, 'BT-1', 'type one', 'F5'), (502, 'BT-2', 'type two', 'F6')",
                "sql insert into t_ricc_configitems (fid, fnumber, fname, fpage, fimporttype, fcanexportall, fenable) values (104, 'CI-D', 'Bill types', 'F4', 'json', true, '1')",
                "item additem", "select 3", "op returndata");
        String out = console.run("select 3", "op datapreview");
        // The preview of row 4 lists only BT-1, the type of the enabled app.
        assertTrue(out.contains("list bos_billtype") && out.contains("(1 rows)") && out.contains("number=BT-1"), out);
    }

    /** A pack where item CI-C fails (no import type): the keep/discard confirm opens with its log line; returns the packet number. */
    private static String partlyFailedPack(ConsoleSession console) {
        // An unknown import type for CI-C makes its export fail while CI-A and CI-B succeed, so
        // the pack waits for the keep/discard choice.
        String out = console.run("sql update t_ricc_configitems set fimporttype = 'bogus' where fid = 103",
                "op startpack", "set isnewdatapacket true", "set packetname Batch one", "op ok", "wait", "show");
        assertTrue(out.contains("[form opened] ricc_onekeypackconfirm"), out);
        assertTrue(out.contains("（成功2项，失败1项）") && out.contains("message=Versions导出发生异常"), out);
        // Pulls the packet number out of the JSON shown on the confirm form; without a match,
        // replaceAll returns the whole output.
        return out.replaceAll("(?s).*\"packetNumber\":\"([^\"]+)\".*", "$1");
    }

    @Test
    void discardOnTheConfirmDeletesThePartlyFailedPacket() {
        ConsoleSession console = savedScheme();
        partlyFailedPack(console);
        // Discarding removes the packet, leaving no packet named "Batch one".
        String out = console.run("click btndiscard");
        assertTrue(out.contains("[tip] 批量打包任务结果已丢弃。"), out);
        String left = console.run("sql select count(*) from t_ricc_datapacket where fname = 'Batch one'");
        assertTrue(left.contains("\n0\n"), left);
    }

    @Test
    void keepOrNoChoiceOnTheConfirmLeavesThePacket() {
        ConsoleSession console = savedScheme();
        String packet = partlyFailedPack(console);
        // Keeping confirms with the packet number; "back" then leaves the form before a second
        // partly failed pack.
        String kept = console.run("click btnsave");
        assertTrue(kept.contains("[success] 批量打包任务已完成,编码：" + packet + "。"), kept);
        console.run("back");
        partlyFailedPack(console);
        // Closing the confirm without a choice prints no tip or success message.
        String none = console.run("close");
        assertFalse(none.contains("[tip]") || none.contains("[success]"), none);
        String left = console.run("sql select count(*) from t_ricc_datapacket where fname = 'Batch one'");
        // Both kept packets remain: the one saved explicitly and the one left by closing.
        assertTrue(left.contains("\n2\n"), left);
    }

    @Test
    void jumpFromTheAddDialogOpensTheSchemeWithThePickedRecords() {
        ConsoleSession console = new ConsoleSession();
        console.run(SETUP);
        // With canexportall false, the jump is refused with a tip and the scheme form does not
        // open.
        String refused = console.run(String.format(ADD_DIALOG, "false"), "click iconclick");
        assertTrue(refused.contains("[tip]") && !refused.contains("ricc_packscheme"), refused);
        // The refused dialog is closed before opening one that allows the jump.
        String out = console.run("close", String.format(ADD_DIALOG, "true"), "click iconclick", "show");
        assertTrue(out.contains("[form closed] ricc_fastaddpacket"), out);
        assertTrue(out.contains("form ricc_packscheme"), out);
        assertTrue(out.contains("manualselectdata_tag={201:\"P-1\",202:\"P-2\"}"), out);
        // The jump also brings in the CI-C dependency row of the picked packets.
        assertTrue(out.contains("item={103 CI-C Versions}"), out);
    }
}
