/*
 * Tests the fast add-to-packet form, which packs selected records of one config item into a new
 * packet. PacketConsole.setUpSource seeds a demo source with config item 501 in the given format
 * ("json" or "excel"). openFastAdd builds the command that opens ricc_fastaddpacket for a config
 * item id, a comma-separated pk list and a list page id. Each test confirms the dialog, then
 * checks the packet, sub-packet and log rows.
 */
package kd.sys.ricc.formplugin.fasttransfer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.business.datapacket.PacketConsole;

class FastAddToPacketPluginTest {

    @Test
    void selectedRecordsGoIntoNewPacketAsJsonSubPacket() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        String out = PacketConsole.fillPacket(console);
        assertTrue(out.contains("[form closed] ricc_fastaddpacket"), out);
        String rows = console.run("sql select p.fname, p.fsubpacketcount, s.fpacketnum, s.ffilename, s.fentrystatus"
                + " from t_ricc_datapacket p join t_ricc_datapacket_subdatapacket s on s.fid = p.fid",
                "sql select foptype, fstate, fsuccesscount from t_ricc_log");
        // Packet "Demo packet" has one sub-packet, and that sub-packet holds 2 records. It has a
        // file named CI-DEMO_<digits>.json and fentrystatus 0.
        assertTrue(rows.matches("(?s).*Demo packet \\| 1 \\| 2 \\| CI-DEMO_\\d+\\.json \\| 0.*"), rows);
        assertTrue(rows.contains("3 | 1 | 2"), rows);
    }

    @Test
    void excelItemExportsTheListSelectionThroughTheHostTask() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "excel");
        // Pulls the list page id out of the list output with the regex group. openFastAdd then
        // exports the records selected on that page.
        String page = PacketConsole.find(console.run("list bd_demo", "select 0,1"), "list bd_demo page=(\\S+)");
        console.run(PacketConsole.openFastAdd(501, "9001,9002", page), "set isnewdatapacket true", "op ok");
        String rows = console.run("sql select ffilename, fpacketnum, fpacketdata_tag from t_ricc_datapacket_subdatapacket");
        // The Excel path writes an .xlsx with 2 records. The tag holds the rows tab-separated, for
        // example D-2, an empty field, then "second".
        assertTrue(rows.matches("(?s).*CI-DEMO_\\d+\\.xlsx \\| 2 .*D-2\t\tsecond.*"), rows);
    }

    @Test
    void moreThan1000RecordsRunInTheProgressForm() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        // system_range(10001, 11001) is inclusive, so 1001 rows are inserted. The loop below lists
        // the same 1001 ids.
        console.run("sql insert into t_bd_demo (fid, fnumber, fname, fqty)"
                + " select x, concat('N-', x), concat('n', x), 1 from system_range(10001, 11001)");
        StringBuilder pks = new StringBuilder("10001");
        for (int i = 10002; i <= 11001; i++) {
            pks.append(',').append(i);
        }
        // With 1001 records the pack runs as AddDataPacketTask in the progress form. "wait 60"
        // lets it finish before the checks.
        String out = console.run(PacketConsole.openFastAdd(501, pks.toString(), ""), "set isnewdatapacket true", "op ok", "wait 60");
        assertTrue(out.contains("[form opened] ricc_addpacketprogress"), out);
        assertTrue(out.contains("AddDataPacketTask: COMPLETED"), out);
        assertTrue(out.contains("[form closed] ricc_fastaddpacket"), out);
        String rows = console.run("sql select fpacketnum from t_ricc_datapacket_subdatapacket",
                "sql select foptype, fstate, fsuccesscount from t_ricc_log");
        // Both the sub-packet and the log must count all 1001 records.
        assertTrue(rows.contains("1001") && rows.contains("3 | 1 | 1001"), rows);
    }

    @Test
    void missingItemFailsAndCustomAndMicroServiceTypesUseTheirPlugins() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        // Adds item 502 of type custom, whose fplugin names a class, and item 503 of type
        // microService, whose fplugin holds a JSON appid and service name.
        console.run("sql insert into t_ricc_configitems (fid, fnumber, fname, fenable, fpage, fimporttype, fkeyfields, fplugin)"
                        + " values (502, 'CI-CUSTOM', 'Custom', '1', 301, 'custom', 'number',"
                        + " 'kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl')",
                "sql insert into t_ricc_configitems (fid, fnumber, fname, fenable, fpage, fimporttype, fkeyfields, fplugin)"
                        + " values (503, 'CI-MS', 'Micro', '1', 301, 'microService', 'number', "
                        + "'{\"appid\":\"app1\",\"servicename\":\"DemoPacketService\"}')");
        // No config item row has id 599, so packing fails with an error tip.
        String missing = console.run(PacketConsole.openFastAdd(599, "9001", ""), "set isnewdatapacket true", "op ok");
        assertTrue(missing.contains("[error] 添加到传输包失败。原因：找不到对应的基础配置中心数据"), missing);
        String micro = console.run(PacketConsole.openFastAdd(503, "9001", ""), "set isnewdatapacket true", "op ok");
        assertTrue(micro.contains("DemoPacketService.exportPacket is not available"), micro);
        String custom = console.run(PacketConsole.openFastAdd(502, "9001,9002", ""), "set isnewdatapacket true", "op ok");
        assertFalse(custom.contains("[error]"), custom);
        String rows = console.run("sql select fbizobject, ffilename from t_ricc_datapacket_subdatapacket");
        assertTrue(rows.matches("(?s).*502 \\| CI-CUSTOM_\\d+\\.json.*"), rows);
        // The failed microservice item must leave no sub-packet, while the custom item gets its
        // own CI-CUSTOM_<digits>.json.
        assertFalse(rows.contains("503"), rows);
    }
}
