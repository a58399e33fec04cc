/*
 * Checks both sides of a packet download. An audited packet comes out as a zip encrypted with the
 * centre's packet secret "pw123" and holding ricc_datapacket.json. Its download count becomes 1,
 * it is locked, and a success entry is written to the log with op type 7. A packet with no
 * sub-packets is refused with an error naming the packet. The refusal is logged with state 2, and
 * the download count stays at zero.
 */
package kd.sys.ricc.business.datapacket.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.bos.cache.CacheFactory;
import kd.sys.ricc.business.datapacket.PacketConsole;
import net.lingala.zip4j.ZipFile;

class DataPacketDownLoaderTest {

    @Test
    void auditedPacketDownloadsAsEncryptedZipAndIsCountedAndLocked() throws Exception {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpSource(console, "json");
        PacketConsole.fillPacket(console);
        // Takes the first run of six or more digits, which is the generated packet id rather than
        // header text.
        String id = PacketConsole.find(console.run("sql select fid from t_ricc_datapacket"), "(\\d{6,})");
        // The packet is submitted and audited before it is downloaded.
        console.run("open ricc_datapacket " + id, "op submit", "op audit");
        String url = PacketConsole.download(console);

        Path zip = Files.createTempFile("packet", ".zip");
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
        }
        // Opening the zip needs the same secret that setUpCentre stored, "pw123".
        ZipFile file = new ZipFile(zip.toFile(), "pw123".toCharArray());
        assertTrue(file.isEncrypted());
        assertTrue(file.getFileHeader("ricc_datapacket.json") != null);
        String rows = console.run("sql select fdltrcount, flockedstatus from t_ricc_datapacket",
                "sql select fstate, fmessage from t_ricc_log where foptype = '7'");
        // "1 | 1" is the download count and the locked status after a single download.
        assertTrue(rows.contains("1 | 1"), rows);
        assertTrue(rows.contains("1 | 下载成功。"), rows);
        Files.delete(zip);
    }

    @Test
    void packetWithoutSubPacketsIsRefusedAndLogged() {
        ConsoleSession console = new ConsoleSession();
        PacketConsole.setUpCentre(console, "dev");
        // A packet saved by hand this way never gets a sub-packet, which is what the download
        // refuses.
        console.run("open ricc_datapacket", "set number P-EMPTY", "set name empty", "set enable 1", "op save");
        String out = console.run("list ricc_datapacket", "select 0", "op download");
        assertTrue(out.contains("[error] 下载失败，传输包“empty”不存在子传输包。"), out);
        // The log row is joined to its packet, and coalesce turns a null download count into 0 so
        // the expected text is "2 | 0".
        String rows = console.run("sql select fstate, coalesce(fdltrcount, 0) from t_ricc_log l join t_ricc_datapacket p on p.fid = l.fpacket");
        // Index 1 is the first data row after the column header.
        assertEquals("2 | 0", rows.split("\n")[1].trim(), rows);
    }
}
