/*
 * Tests the transfer forms that move demo records from a source to a target data centre.
 * TwoDataCentres provides one console with two accounts, dc.source and dc.target; twoPackets
 * prepares two packets on the source. Each test runs the flow on the source, waits for the
 * background task, then switches to the target account to check the synced rows. The third test
 * covers the preview and its refusal when no centre is set.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.TwoDataCentres;

class TransferPluginsTest {

    /**
     * Opens ricc_addtransfer for config item 501 on bd_demo. selectedData is a JSON array of pk
     * 9001 and 9002, escaped into a string within the JSON argument.
     */
    private static final String ADD_TRANSFER = "open ricc_addtransfer {\"guideId\": 501, \"guideName\": \"Demo item\", "
            + "\"riccFormId\": \"bd_demo\", \"packettype\": \"1\", \"custParam\": {}, "
            + "\"selectedData\": \"[{\\\"pkv\\\":9001},{\\\"pkv\\\":9002}]\"}";

    @Test
    void fastTransferFromThePacketListSyncsBothPacketsIntoTheTarget() {
        TwoDataCentres dc = new TwoDataCentres();
        dc.twoPackets();
        // Selects both packet rows and creates one fast transfer. The target user is set on row 0,
        // and "show" before and after captures the form states.
        String out = dc.console.run("list ricc_datapacket", "select 0,1", "op createtransfer", "show",
                "set targetdatacenteruser 13800000000 0", "op ok", "confirm yes", "wait", "show");
        assertTrue(out.contains("[form opened] ricc_fasttransfer") && out.contains("transfertype=transferandsyn"), out);
        assertTrue(out.contains("[form opened] ricc_transferprogress") && out.contains("[visible=true] successpanel"), out);

        String target = dc.console.run("account " + dc.target, "sql select fnumber, fqty from t_bd_demo order by fnumber",
                "sql select count(*) from t_ricc_datapacket where fsyncstate = '1'");
        // "\n2\n" is the count row: both source packets are marked fsyncstate '1'.
        assertTrue(target.contains("D-1 | 3") && target.contains("D-2 | 4") && target.contains("\n2\n"), target);
    }

    @Test
    void addTransferPacksSubmitsAuditsAndSyncsTheSelectedRecords() {
        TwoDataCentres dc = new TwoDataCentres();
        // One run packs, submits, audits and syncs. The queries then read the packet status and
        // the log row it wrote.
        String out = dc.console.run(ADD_TRANSFER, "set targetdatacenteruser 13800000000 0", "op ok", "confirm yes", "wait", "show",
                "sql select fstatus, fsubpacketcount from t_ricc_datapacket",
                "sql select foptype, fstate, fmessage, ftargetdatacenter, fsuccesscount from t_ricc_log");
        assertTrue(out.contains("[form opened] ricc_addtransferprogress") && out.contains("AddTransferTask: COMPLETED"), out);
        assertTrue(out.contains("[visible=true] successpanel") && out.contains("C | 1"), out);
        // The log row carries the success message, target centre 7 and a success count of 2.
        assertTrue(out.contains("4 | 1 | 传输成功，同步成功。 | 7 | 2"), out);

        String target = dc.console.run("account " + dc.target, "sql select fnumber, fqty from t_bd_demo order by fnumber");
        assertTrue(target.contains("D-1 | 3") && target.contains("D-2 | 4"), target);
    }

    @Test
    void previewShowsTheTargetsOwnRowsAndNeedsACentre() {
        TwoDataCentres dc = new TwoDataCentres();
        // Puts a D-1 row with its own name into the target, then returns to the source. The
        // preview must show the target's row, not the source's.
        dc.console.run("account " + dc.target, "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (9001, 'D-1', 'first there', 3)",
                "account " + dc.source);
        String out = dc.console.run(ADD_TRANSFER, "set targetdatacenteruser u1 0", "op preview", "show");
        assertTrue(out.contains("[form opened] ricc_dapacket_preview") && out.contains("entry entryentity (1 rows)"), out);
        assertTrue(out.contains("number=D-1  name=first there"), out);

        // Clears the centre on row 0. Preview and ok both refuse with a tip and a per-row message,
        // and no form opens.
        String refused = dc.console.run("close", "set targetdatacenter null 0", "op preview", "op ok");
        assertTrue(refused.contains("[tip] 请填写目标数据中心或目标数据中心用户。"), refused);
        assertTrue(refused.contains("第1行：请填写目标数据中心。"), refused);
        assertFalse(refused.contains("[form opened]"), refused);
    }
}
