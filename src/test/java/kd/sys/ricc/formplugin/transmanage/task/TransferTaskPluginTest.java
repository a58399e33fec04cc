/*
 * Drives the transfer-task form and list across two simulated data centres. TwoDataCentres
 * supplies two packets and a console that switches between the source and target accounts, and
 * taskOfTwoPackets saves a task that carries packets 101 and 102. The tests check three things:
 * the defaults and picker filter while editing, a full transfer-and-sync whose results are read
 * back in the target account, and a failure caused by a mismatched app secret on the web server.
 */
package kd.sys.ricc.formplugin.transmanage.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.TwoDataCentres;
import host.web.WebServer;

class TransferTaskPluginTest {

    /** A transfer task saved without a number (the code rule gives it one) to the default centre with packets 101 and 102. */
    private static TwoDataCentres taskOfTwoPackets() {
        TwoDataCentres dc = new TwoDataCentres();
        dc.twoPackets();
        // Row 0 gets packet 101, and newrow adds row 1 for packet 102; no number is set, so the
        // save depends on the code rule to supply one.
        dc.console.run("open ricc_transfertask", "set targetdatacenteruser 13800000000",
                "set datapacket 101 0", "newrow datapackettrans", "set datapacket 102 1", "op save", "close");
        return dc;
    }

    @Test
    void editDefaultsTheCentreResetsRowsOnChangeAndFiltersThePacketPicker() {
        TwoDataCentres dc = new TwoDataCentres();
        // Adds destination account 8 and an earlier task T0 by creator 1 to centre 7 with user u7,
        // whose entry already holds packet 101.
        dc.console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret, fenable) values (8, 'x', 'X', 'u', 's', '1')",
                "sql insert into t_ricc_transfertask (fid, fbillno, ftargetdatacenter, ftargetdatacenteruser, fcreator) values (50, 'T0', 7, 'u7', 1)",
                "sql insert into t_ricc_transfertask_datapackettrans (fentryid, fid, fseq, fdatapacket, ftransferstatus) values (51, 50, 1, 101, '0')");
        String out = dc.console.run("open ricc_transfertask", "show", "set datapacket 101 0", "set targetdatacenter 8", "show",
                "set targetdatacenter 7", "f7 datapacket");
        // A fresh task form opens with the centre and user that T0 used.
        assertTrue(out.contains("targetdatacenter={7 " + dc.target + " B}") && out.contains("targetdatacenteruser=u7"), out);
        // Switching the centre to 8 clears the entry back to one blank row, so packet 101 set just
        // before is gone.
        assertTrue(out.contains("targetdatacenter={8 x X}") && out.contains("entry datapackettrans (1 rows)\n    [0] seq=1\n"), out);
        // After switching back to 7, the packet picker's filter excludes id 101 and accepts only
        // packets that have at least one sub-packet.
        assertTrue(out.contains("filter=id not in [101] and (subpacketcount > 0)"), out);
    }

    @Test
    void transferAndSyncFromTheListMovesBothPacketsAndTheirRecords() {
        TwoDataCentres dc = taskOfTwoPackets();
        // "wait" lets the background job finish, after which the progress form reports COMPLETED
        // and shows its success panel.
        String out = dc.console.run("list ricc_transfertask", "select 0", "op transferandsyn", "wait", "show");
        assertTrue(out.contains("[form opened] ricc_transferprogress") && out.contains("PacketTransferTask: COMPLETED"), out);
        assertTrue(out.contains("[visible=true] successpanel"), out);

        // Switches the console to the target account to read the transferred demo rows and count
        // packets marked synced.
        String target = dc.console.run("account " + dc.target, "sql select fnumber, fname, fqty from t_bd_demo order by fnumber",
                "sql select count(*) from t_ricc_datapacket where fsyncstate = '1'");
        // "\n2\n" is the synced-packet count, meaning both packets arrived and were marked synced.
        assertTrue(target.contains("D-1 | first | 3") && target.contains("D-2 | second | 4") && target.contains("\n2\n"), target);

        String logs = dc.console.run("account " + dc.source, "close", "list ricc_transfertask", "select 0", "op viewlogs",
                "sql select ftransferstatus from t_ricc_transfertask_datapackettrans");
        // Back in the source account, the task's logs list shows two rows, and both entry rows now
        // have transfer status '4'.
        assertTrue(logs.matches("(?s).*list ricc_log page=\\S+ \\(2 rows\\).*") && logs.contains("\n4\n4\n"), logs);
    }

    @Test
    void wrongSecretFailsTheTransferWithTheCodesMessage() {
        TwoDataCentres dc = taskOfTwoPackets();
        // The target now expects the secret "right", which differs from what the task sends, so
        // the online transfer is rejected.
        WebServer.setAppSecret(dc.target, "right");
        String out = dc.console.run("list ricc_transfertask", "select 0", "op transferonline", "wait",
                "sql select fstate, fmessage, fdevmessage_tag from t_ricc_log where foptype = '1'");
        assertTrue(out.contains("[visible=true] failedpanel"), out);
        // The log keeps the general online-transfer failure message together with the server's
        // "wrong appSecret" detail.
        assertTrue(out.contains("传输包在线传输发生异常。") && out.contains("wrong appSecret"), out);
    }
}
