/*
 * Calls exportPack on the metadata pack service after seeding with the
 * MetaDataExportFormPluginTest fixture. The argument is a leading 0 and then a map from app key to
 * lists of content. One test expects two apps to produce one packet of type 2 with a single
 * sub-packet; the other expects an unknown content key to fail and leave no packet.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.formplugin.bccenter.MetaDataExportFormPluginTest;

class MetaDataPackServiceImplTest {

    private static final String SERVICE = "service kd.sys.ricc.mservice.impl.MetaDataPackServiceImpl exportPack ";

    @Test
    void exportPackPutsTheAppsOfOneCloudIntoOneSubPacket() {
        ConsoleSession console = new ConsoleSession();
        console.run(MetaDataExportFormPluginTest.seed());
        // a1 brings appInfo and page content and a2 brings only a page, yet the join below expects
        // one sub-packet row in total.
        String out = console.run(SERVICE + "[0, {\"a1\": {\"appInfo\": [\"a1\"], \"page\": [\"f1\"]}, \"a2\": {\"page\": [\"f2\"]}}]");
        assertTrue(out.contains("\"success\":true"), out);
        String rows = console.run("sql select p.fpackettype, s.ffilename from t_ricc_datapacket p join t_ricc_datapacket_subdatapacket s on s.fid = p.fid");
        assertTrue(rows.contains("2 | ricc_metadata_export_") && rows.contains("(1 rows)"), rows);
    }

    @Test
    void anUnknownPackTypeFailsAndDropsTheNewPacket() {
        ConsoleSession console = new ConsoleSession();
        console.run(MetaDataExportFormPluginTest.seed());
        // "bogus" is not a known content key, so the call fails with the key named in the reply.
        String out = console.run(SERVICE + "[0, {\"a1\": {\"bogus\": [\"x\"]}}]");
        assertTrue(out.contains("\"success\":false") && out.contains("bogus"), out);
        // The packet created for the export is gone after the failure.
        assertTrue(console.run("sql select count(*) from t_ricc_datapacket").contains("\n0\n"));
    }
}
