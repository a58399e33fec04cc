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
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbasedatafield) values ('F1', 'ricc_datapacket', 'Packets', 'F1')",
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbasedatafield) values ('F2', 'ricc_packetversion', 'Versions', 'F2')",
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbasedatafield) values ('F3', 'bd_demo', 'Demo', 'F3')",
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
        ConsoleSession console = new ConsoleSession();
        console.run(SETUP);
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
        assertTrue(out.contains("entry packschemeentry (3 rows)"), out);
        String rows = console.run("sql select e.fseq, e.fitem, e.fdataselection, e.fmanualselectdata_tag, e.fpid = p.fentryid"
                + " from t_ricc_packscheme_packschemeentry e left join t_ricc_packscheme_packschemeentry p on p.fentryid = e.fpid order by e.fseq");
        assertTrue(rows.contains("1 | 102 | B | {201:\"P-1\",202:\"P-2\"} | null"), rows);
        assertTrue(rows.contains("2 | 103 | B | {401:\"V-1\"} | 1"), rows);
        assertTrue(rows.contains("3 | 101 | A | null | null"), rows);
    }

    @Test
    void startPackFillsTheNewPacketAndWritesTheLog() {
        ConsoleSession console = savedScheme();
        String out = console.run("op startpack", "set isnewdatapacket true", "set packetname Batch one", "op ok");
        assertTrue(out.contains("[form opened] ricc_onekeypack"), out);
        assertTrue(out.contains("3项配置打包全部成功"), out);
        String packet = console.run("sql select fname, fsubpacketcount from t_ricc_datapacket where fname = 'Batch one'");
        assertTrue(packet.contains("Batch one | 3"), packet);
        String subs = console.run("sql select fbizobject from t_ricc_datapacket_subdatapacket order by fseq");
        assertTrue(subs.contains("102") && subs.contains("103") && subs.contains("101"), subs);
        String log = console.run("sql select foptype, fsuccesscount, ffailedcount from t_ricc_log");
        assertTrue(log.contains("2 | 3 | 0"), log);
    }

    @Test
    void startPackStopsOnAManualRowWithNoDataPicked() {
        ConsoleSession console = savedScheme();
        String out = console.run("set dataselection B 2", "confirm yes", "op startpack");
        assertTrue(out.contains("第3行数据选择方式为“手工选择”，请先选择数据。"), out);
        assertTrue(out.contains("[op cancelled] startpack"), out);
    }

    @Test
    void batchAddFilterOffersTheSchemeItemsAndNeedsACondition() {
        ConsoleSession console = savedScheme();
        String out = console.run("op batchaddfilter", "show", "click btnok");
        assertTrue(out.contains("itemIdList\":\"[102,103,101]"), out);
        assertTrue(out.contains("defaultconfig={102 CI-B Packets}"), out);
        assertTrue(out.contains("[tip] 请选择过滤条件。"), out);
    }

    @Test
    void jumpFromTheAddDialogOpensTheSchemeWithThePickedRecords() {
        ConsoleSession console = new ConsoleSession();
        console.run(SETUP);
        String refused = console.run(String.format(ADD_DIALOG, "false"), "click iconclick");
        assertTrue(refused.contains("[tip]") && !refused.contains("ricc_packscheme"), refused);
        String out = console.run("close", String.format(ADD_DIALOG, "true"), "click iconclick", "show");
        assertTrue(out.contains("[form closed] ricc_fastaddpacket"), out);
        assertTrue(out.contains("form ricc_packscheme"), out);
        assertTrue(out.contains("manualselectdata_tag={201:\"P-1\",202:\"P-2\"}"), out);
        assertTrue(out.contains("item={103 CI-C Versions}"), out);
    }
}
