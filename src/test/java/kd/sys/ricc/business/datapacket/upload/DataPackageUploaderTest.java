/*
 * Covers uploading a downloaded packet into a fresh target. downloadedPacket fills and downloads a
 * json packet on a source, switches to a new sit centre and returns the temp-file url. The packet
 * can then be uploaded through the dialog, which also creates the config item the packet carries,
 * or by url through PackageServiceImpl. Uploading without a file, with a changed secret, or with
 * an empty url list is refused.
 */
package kd.sys.ricc.business.datapacket.upload;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.bos.url.UrlService;
import kd.sys.ricc.business.datapacket.PacketConsole;

class DataPackageUploaderTest {

    private static final String SERVICE = "service kd.sys.ricc.mservice.impl.PackageServiceImpl ";

    /**
     * On return the console is already on the target centre, so every later line runs there.
     */
    private static String downloadedPacket(ConsoleSession console) {
        PacketConsole.setUpSource(console, "json");
        PacketConsole.fillPacket(console);
        String url = PacketConsole.download(console);
        PacketConsole.toTarget(console);
        return url;
    }

    @Test
    void uploadDialogCreatesThePacketAndItsCarriedConfigItem() {
        ConsoleSession console = new ConsoleSession();
        String url = downloadedPacket(console);
        // The saved zip goes to the upload widget, and confirming closes the dialog with a success
        // message.
        String out = console.run("list ricc_datapacket", "op upload", "event upload:upload " + PacketConsole.saved(url), "click btnok");
        assertTrue(out.contains("[form closed] ricc_packageupload"), out);
        assertTrue(out.contains("[success]"), out);
        String rows = console.run("sql select fname, fdatasource, fsubpacketcount from t_ricc_datapacket",
                "sql select fnumber, fimporttype from t_ricc_configitems",
                "sql select foptype, fstate from t_ricc_log");
        // The packet arrives with data source 1 and one sub-packet, keeping its name "Demo
        // packet".
        assertTrue(rows.contains("Demo packet | 1 | 1"), rows);
        assertTrue(rows.contains("CI-DEMO | json"), rows);
        // Op type 6 with state 1 is the logged upload.
        assertTrue(rows.contains("6 | 1"), rows);
    }

    @Test
    void microServiceUploadsByUrl() {
        ConsoleSession console = new ConsoleSession();
        // The temp-file url is relative, so the domain context url is put in front of it before
        // the service receives it.
        String url = UrlService.getDomainContextUrl() + downloadedPacket(console);
        String out = console.run(SERVICE + "upload [[\"" + url + "\"]]");
        // successData maps a number starting with RD to a numeric id.
        assertTrue(out.matches("(?s).*\"successData\":\\{\"RD\\d+\":\\d+}.*\"success\":true.*"), out);
    }

    @Test
    void missingFileWrongSecretAndEmptyUrlListAreRefused() {
        ConsoleSession console = new ConsoleSession();
        String url = downloadedPacket(console);
        // Confirming before any file has been given shows a tip and uploads nothing.
        String none = console.run("list ricc_datapacket", "op upload", "click btnok");
        assertTrue(none.contains("[tip] 请先上传传输包文件。"), none);
        // The zip was encrypted with "pw123", so once the target's secret is changed, opening it
        // fails.
        String wrong = console.run("sql update t_ricc_initconfig set fpacketsecret = 'other'",
                "event upload:upload " + PacketConsole.saved(url), "click btnok");
        assertTrue(wrong.contains("传输包加密密钥不正确"), wrong);
        // An empty url list is refused, and the count query then finds no packet rows.
        String empty = console.run(SERVICE + "upload [[]]", "sql select count(*) from t_ricc_datapacket");
        assertTrue(empty.contains("{\"msg\":\"urls is empty\",\"success\":false}"), empty);
        assertTrue(empty.contains("\n0\n"), empty);
    }
}
