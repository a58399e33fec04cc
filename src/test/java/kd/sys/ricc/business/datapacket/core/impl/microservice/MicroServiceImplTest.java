/*
 * Runs a microService config item end to end. Item 501 gets plugin JSON that names the sample app
 * packet service. Both bd_demo records are packed from a list page and the packet is downloaded.
 * The packet is then uploaded into a fresh target and synced. The test passes when the sync task
 * completes, the target's t_bd_demo holds both records with their names and quantities, and the
 * sub-packet's sync state is 1.
 */
package kd.sys.ricc.business.datapacket.core.impl.microservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.misc.SampleAppPacketService;
import kd.sys.ricc.business.datapacket.PacketConsole;

class MicroServiceImplTest {

    @Test
    void microServiceItemIsPackedInOneCentreAndSyncedIntoAnother() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "microService");
        // The plugin JSON sets batchcount "1" and byte file transfer for the named service.
        console.run("sql update t_ricc_configitems set fplugin = '{\"cloud\":\"ces\",\"appid\":\"demo\",\"servicename\":\""
                + SampleAppPacketService.NAME + "\",\"batchcount\":\"1\",\"filetransfertype\":\"byte\"}' where fid = 501");
        // The id of the open list page becomes the dialog's parentPageId, as happens when the
        // business list opens it.
        String page = PacketConsole.find(console.run("list bd_demo", "select 0,1"), "list bd_demo page=(\\S+)");
        String filled = console.run(PacketConsole.openFastAdd(501, "9001,9002", page), "set isnewdatapacket true", "op ok");
        String url = PacketConsole.download(console);
        PacketConsole.toTarget(console);
        console.run("list ricc_datapacket", "op upload", "event upload:upload " + PacketConsole.saved(url), "click btnok");
        // "wait 60" follows the sync confirmation; the printed output has to report
        // SyncDataPacketTask as COMPLETED.
        String out = console.run("select 0", "op sync", "click btnok", "wait 60");
        assertTrue(out.contains("SyncDataPacketTask: COMPLETED"), filled + out);
        String rows = console.run("sql select fnumber, fname, fqty from t_bd_demo order by fnumber",
                "sql select fentrysyncstate from t_ricc_datapacket_subdatapacket");
        assertTrue(rows.contains("D-1 | first | 3\nD-2 | second | 4"), filled + out + rows);
        // The "1" under the column header is the sync state of the sub-packet that was written.
        assertTrue(rows.contains("fentrysyncstate\n1"), rows);
    }
}
