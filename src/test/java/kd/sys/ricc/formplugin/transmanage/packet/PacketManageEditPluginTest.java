/*
 * Tests the data packet edit page. A new packet opens in ADDNEW status with no sub-packets, and
 * new, copy and sync are disabled while no system parameters exist. Marking a sub-packet invalid
 * needs a selected row. It then asks for confirmation, changes only that row's status, saves and
 * reloads.
 */
package kd.sys.ricc.formplugin.transmanage.packet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class PacketManageEditPluginTest {

    @Test
    void newPacketOpensThroughThePlugin() {
        ConsoleSession console = new ConsoleSession();
        String out = console.run("open ricc_datapacket", "show");
        // no system parameters yet: the plugin disables new, copy and sync
        assertTrue(out.contains("[enable=false] bar_new"), out);
        assertTrue(out.contains("[enable=false] tblsync"), out);
        assertTrue(out.contains("status=ADDNEW"), out);
        assertTrue(out.contains("entry subdatapacket (0 rows)"), out);
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void invalidOnSelectedSubPacketAsksThenMarksSavesAndReloads() {
        ConsoleSession console = new ConsoleSession();
        // Packet 77 has two sub-packets, 771 and 772, both with entry status 0.
        console.run("sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus, fdatasource) values (77, 'P-1', 'one', 'A', '0')",
                "sql insert into t_ricc_datapacket_subdatapacket (fentryid, fid, fseq, fentrystatus) values (771, 77, 1, '0')",
                "sql insert into t_ricc_datapacket_subdatapacket (fentryid, fid, fseq, fentrystatus) values (772, 77, 2, '0')",
                "open ricc_datapacket 77");
        // With no sub-packet selected, invalid only gives a tip and never reaches the
        // confirmation.
        String none = console.run("op invalid");
        assertTrue(none.contains("[tip]") && !none.contains("[confirm"), none);

        // Selecting index 1 (sub-packet 772) asks for confirmation. Confirming sets its status to
        // 1 in the reloaded page and in the table, while 771 stays at 0.
        String asked = console.run("select 1 subdatapacket", "op invalid");
        assertTrue(asked.contains("[confirm OKCancel]"), asked);
        String done = console.run("confirm yes", "show");
        assertTrue(done.contains("[success]"), done);
        assertTrue(done.contains("entrystatus=1"), done);
        String rows = console.run("sql select fentryid, fentrystatus from t_ricc_datapacket_subdatapacket order by fentryid");
        assertTrue(rows.contains("771 | 0") && rows.contains("772 | 1"), rows);
    }
}
