/*
 * Exercises the data-packet list through a scripted console session. Each test seeds tables with
 * sql commands, opens or lists ricc_datapacket, selects rows, runs list operations, and then
 * asserts on the text the console prints. Most tests first insert the PARAMS rows, and the last
 * test shows that the list open is cancelled without them. Copy is checked four ways: what it
 * opens (an ADDNEW form carrying the source number), what it saves (reset counters and an
 * attachment of its own), which packet version it takes, and when it is refused.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.TwoDataCentres;

class PacketManageListPluginTest {

    /** The system parameters the list gates ask for: one config row and its environment row. */
    private static final String[] PARAMS = {
        "sql insert into t_ricc_initconfig (fid, fenvrole) values (1, 'dev')",
        "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcancreatepacket) values (11, 1, 1, 'dev', '1')"};

    @Test
    void listShowsSavedPacketsAndRunsCopyAndViewLogsOnTheSelectedRow() {
        ConsoleSession console = new ConsoleSession();
        // The list open is cancelled without these parameter rows, as the last test shows, so
        // every list test inserts them first.
        console.run(PARAMS);
        // Builds one packet through the form itself, with datasource 0 and one sub-packet row, and
        // closes it so that the list opens on a saved row.
        console.run("open ricc_datapacket", "set number P-001", "set name first", "set datasource 0",
                "newrow subdatapacket", "op save", "close");

        String list = console.run("list ricc_datapacket");
        // With the parameter rows in place, the list reports its new and copy buttons as enabled.
        assertTrue(list.contains("[enable=true] tblnew,tblcopy"), list);
        assertTrue(list.contains("(1 rows)") && list.contains("number=P-001"), list);
        // No row is selected yet, so viewlogs has to end in the select-data tip rather than an
        // error line.
        String none = console.run("op viewlogs");
        assertTrue(none.contains("[tip] 请选择要执行的数据") && !none.contains("error:"), none);

        // "select 0" picks the first list row, and "show" dumps the form that the copy opened.
        String copy = console.run("select 0", "op copy", "show");
        assertTrue(copy.contains("[form opened] ricc_datapacket"), copy);
        // The copy is an unsaved new bill (ADDNEW, id 0) that still carries the source number
        // P-001.
        assertTrue(copy.contains("status=ADDNEW") && copy.contains("id=0") && copy.contains("number=P-001"), copy);
        assertTrue(copy.contains("[visible=false] bar_new"), copy);

        // "back" returns to the list, so viewlogs runs on the still-selected row and opens a
        // bos_list over ricc_log.
        String logs = console.run("back", "op viewlogs");
        assertTrue(logs.contains("list ricc_log"), logs);
        assertTrue(logs.contains("[form opened] bos_list"), logs);
        assertFalse(logs.contains("error:") || copy.contains("error:"), copy + logs);
    }

    @Test
    void listCopySavedHasItsOwnAttachmentAndZeroCounters() {
        TwoDataCentres dc = new TwoDataCentres();
        dc.twoPackets();
        // Gives source packet 101 a download count of 3 and sync state '1' so a reset can be seen;
        // the final join counts attachments whose URL path contains the copy number C-1.
        String out = dc.console.run("sql update t_ricc_datapacket set fdltrcount = 3, fsyncstate = '1' where fid = 101",
                "list ricc_datapacket", "select 0", "op copy", "set number C-1", "op save",
                "sql select p.fdltrcount, p.fsyncstate, count(*) from t_ricc_datapacket p"
                        + " join t_ricc_datapacket_subdatapacket e on e.fid = p.fid"
                        + " join t_ricc_datapacket_subdatapacketfile f on f.fid = e.fentryid"
                        + " join t_bd_attachment a on a.fid = f.fbasedataid where a.furl like '%/C-1/%' group by p.fid");
        // "0 |  | 1" reads as count 0, empty sync state and one attachment under /C-1/, so the
        // saved copy neither inherits the counters nor shares the source's file path.
        assertTrue(out.contains("[op] save: success") && out.contains("0 |  | 1"), out);
    }

    @Test
    void returnPacketFromTheListOpenedByTheMetadataDesignerHandsThePacketBack() {
        ConsoleSession console = new ConsoleSession();
        console.run(PARAMS);
        console.run("sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus, fdatasource) values (78, 'P-2', 'two', 'A', '0')");
        // The JSON after the form name is the list's custom parameter, marking it as opened from
        // the metadata designer; returnpacket must then close the list.
        String out = console.run("list ricc_datapacket {\"dataPacketOpenFrom\":\"openFromMetadata\"}", "select 0", "op returnpacket");
        assertTrue(out.contains("[form closed] bos_list"), out);
    }

    @Test
    void copyTakesTheLatestPacketVersionOfTheUser() {
        ConsoleSession console = new ConsoleSession();
        console.run(PARAMS);
        // Two packets with the same creator: P-001, saved through the form at version 7, and
        // P-NEWER, inserted at version 8 with a create time five minutes ahead.
        console.run("open ricc_datapacket", "set number P-001", "set datasource 0", "set packetversion 7", "op save", "close",
                "sql insert into t_ricc_datapacket (fid, fnumber, fdatasource, fpacketversion, fcreator, fcreatetime)"
                        + " values (5, 'P-NEWER', '0', 8, 1, dateadd('MINUTE', 5, current_timestamp))");
        // Copying the second row keeps P-001's number but takes packetversion 8, the creator's
        // newest, rather than the 7 it was saved with.
        String copy = console.run("list ricc_datapacket", "select 1", "op copy", "show");
        assertTrue(copy.contains("number=P-001") && copy.contains("packetversion_id=8"), copy);
    }

    @Test
    void listIsRefusedWithoutParametersAndCopyOnlyForManualPackets() {
        ConsoleSession console = new ConsoleSession();
        // No parameter rows exist yet, so the bos_list open is cancelled.
        String refused = console.run("list ricc_datapacket");
        assertTrue(refused.contains("[open cancelled] bos_list"), refused);

        console.run(PARAMS);
        // This packet has datasource '1', unlike the '0' used by the copyable packets above.
        console.run("sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus, fdatasource) values (78, 'P-2', 'two', 'C', '1')");
        String out = console.run("list ricc_datapacket", "select 0", "op copy");
        assertTrue(out.contains("[tip]") && out.contains("[op cancelled] copy"), out);
        assertFalse(out.contains("[form opened]"), out);
    }
}
