/*
 * Tests the transfer of data packets into a target centre and their synchronisation. Each case
 * moves records 9001 and 9002 of bd_demo from a source centre into a packet through the
 * PacketConsole helpers. Sync is started either from the packet list dialog or from the
 * PackageServiceImpl.syncPackage micro service. The tests then read back the target's rows, the
 * packet's sync states and the log. Manual, unaudited packets and an empty id list are refused.
 * Attachments sent twice must not pile up.
 */
package kd.sys.ricc.business.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.sys.ricc.business.datapacket.PacketConsole;

class SyncDataPacketTaskTest {

    /** Fills a packet of the import type in a source centre, downloads it, uploads it into a target centre. */
    private static String uploadedPacket(ConsoleSession console, String importType) {
        // Sets up the source centre so that config item 501 exports with the given import type.
        PacketConsole.setUpSource(console, importType);
        // Selects the first two list rows and captures the list page id that the fast-add dialog
        // needs to read the selection.
        String page = PacketConsole.find(console.run("list bd_demo", "select 0,1"), "list bd_demo page=(\\S+)");
        // Adds the picked records 9001 and 9002 under item 501 to a new packet.
        console.run(PacketConsole.openFastAdd(501, "9001,9002", page), "set isnewdatapacket true", "op ok");
        String url = PacketConsole.download(console);
        PacketConsole.toTarget(console);
        // The saved download file is uploaded through the list's upload event and confirmed.
        String out = console.run("list ricc_datapacket", "op upload", "event upload:upload " + PacketConsole.saved(url), "click btnok");
        // Returns the id of the first list row, the uploaded packet, which the excel test passes
        // to syncPackage.
        return PacketConsole.find(out, "\\[0] id=(\\d+)");
    }

    @Test
    void syncDialogImportsTheJsonRecordsIntoTheTarget() {
        ConsoleSession console = new ConsoleSession();
        uploadedPacket(console, "json");
        // "wait 60" gives the background SyncDataPacketTask up to 60 seconds to finish before the
        // output is checked.
        String out = console.run("select 0", "op sync", "click btnok", "wait 60");
        assertTrue(out.contains("SyncDataPacketTask: COMPLETED"), out);
        String rows = console.run("sql select fnumber, fname, fqty from t_bd_demo order by fid",
                "sql select fsyncstate from t_ricc_datapacket", "sql select fentrysyncstate from t_ricc_datapacket_subdatapacket");
        assertTrue(rows.contains("D-1 | first | 3\nD-2 | second | 4"), rows);
        // Sync state 1 is expected on both the packet and its sub-packet rows once the task
        // completes.
        assertTrue(rows.contains("fsyncstate\n1"), rows);
        assertTrue(rows.contains("fentrysyncstate\n1"), rows);
    }

    @Test
    void excelPacketIsImportedThroughTheHostImportAndMicroServiceStartsTheSync() {
        ConsoleSession console = new ConsoleSession();
        String id = uploadedPacket(console, "excel");
        // The micro service takes a list of packet ids; the JSON reply must report success before
        // the task output is checked.
        String out = console.run("service kd.sys.ricc.mservice.impl.PackageServiceImpl syncPackage [[" + id + "]]", "wait 60");
        assertTrue(out.contains("\"success\":true"), out);
        assertTrue(out.contains("SyncDataPacketTask: COMPLETED"), out);
        String rows = console.run("sql select fnumber, fname from t_bd_demo order by fid",
                "sql select foptype, fstate, fsuccesscount from t_ricc_log where foptype = '0'");
        assertTrue(rows.contains("D-1 | first\nD-2 | second"), rows);
        // Expects a log row of operation type 0 with state 1 and a success count of 1.
        assertTrue(rows.contains("0 | 1 | 1"), rows);
    }

    @Test
    void manualPacketMustBeAuditedAndEmptyIdListIsRefused() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        PacketConsole.fillPacket(console);
        // A packet filled by hand in the source and never audited must be refused with a tip, and
        // the operation cancelled.
        String out = console.run("list ricc_datapacket", "select 0", "op sync");
        assertTrue(out.contains("[tip] 手工新增的传输包仅审核状态可同步。"), out);
        assertTrue(out.contains("[op cancelled] sync"), out);
        // An empty id list is rejected with the message "packageIds is empty".
        String empty = console.run("service kd.sys.ricc.mservice.impl.PackageServiceImpl syncPackage [[]]");
        assertTrue(empty.contains("packageIds is empty"), empty);
    }

    @Test
    void panelAttachmentsAreReplacedWhenTheRecordsAreTransferredAgain() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "excel");
        // Stores a real file under a random path, so each run gets its own URL for the attachment
        // row.
        String url = FileServiceFactory.getAttachmentFileService().upload(new FileItem("a.txt",
                "/demo/" + UUID.randomUUID() + "/a.txt", new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))));
        // Item 501 now transfers attachments of the panel attachmentpanel, and record 9001 gets
        // one such attachment.
        console.run("sql update t_ricc_configitems set fistransferattach = '1', fattachmentfield = ',attachmentpanel' where fid = 501",
                "sql insert into t_bd_attachment (fid, fname, furl, fsize, fentitynum, finterid, fattkey)"
                        + " values (7001, 'a.txt', '" + url + "', 5, 'bd_demo', '9001', 'attachmentpanel')");
        // Two packets are built from the same two records, so the same attachment travels twice.
        String[] zips = new String[2];
        for (int i = 0; i < zips.length; i++) {
            String page = PacketConsole.find(console.run("list bd_demo", "select 0,1"), "list bd_demo page=(\\S+)");
            console.run(PacketConsole.openFastAdd(501, "9001,9002", page), "set isnewdatapacket true", "op ok");
            zips[i] = PacketConsole.saved(PacketConsole.download(console));
        }
        PacketConsole.toTarget(console);
        StringBuilder out = new StringBuilder();
        // Each packet is uploaded and synced in turn; the newest upload is row 0 of the list.
        for (String zip : zips) {
            console.run("list ricc_datapacket", "op upload", "event upload:upload " + zip, "click btnok");
            String id = PacketConsole.find(console.run("list ricc_datapacket"), "\\[0] id=(\\d+)");
            out.append(console.run("service kd.sys.ricc.mservice.impl.PackageServiceImpl syncPackage [[" + id + "]]", "wait 60"));
        }
        String rows = console.run("sql select count(*) from t_bd_attachment where fattkey = 'attachmentpanel' and finterid = '9001'");
        // One attachment row after two syncs shows that the second sync replaced the panel's
        // attachment instead of adding a copy.
        assertTrue(rows.contains("count(*)\n1\n"), out + rows);
    }
}
