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
    void savedPacketIsSeenBySqlAndReopenedWithItsRows() {
        ConsoleSession console = new ConsoleSession();
        String saved = console.run("open ricc_datapacket", "set number P-001", "set name first",
                "newrow subdatapacket", "newrow subdatapacket", "set entrystatus 0 1", "op save");
        assertTrue(saved.contains("[op] save: success"), saved);
        String id = saved.replaceAll("(?s).*success ids=\\[(\\d+)].*", "$1");

        String rows = console.run("sql select fnumber, fname, fstatus from t_ricc_datapacket");
        assertTrue(rows.contains("P-001 | first | A"), rows);

        String reopened = console.run("open ricc_datapacket " + id, "show");
        assertTrue(reopened.contains("number=P-001"), reopened);
        assertTrue(reopened.contains("entry subdatapacket (2 rows)"), reopened);
        assertTrue(reopened.contains("entrystatus=0"), reopened);
    }

    @Test
    void rowInsertedBySqlIsLoadedByTheForm() {
        ConsoleSession console = new ConsoleSession();
        console.run("sql insert into t_ricc_datapacket (fid, fnumber, fname, fstatus) values (77, 'P-SQL', 'by sql', 'B')");
        String out = console.run("open ricc_datapacket 77", "show");
        assertTrue(out.contains("number=P-SQL"), out);
        assertTrue(out.contains("status=B"), out);
    }
}
