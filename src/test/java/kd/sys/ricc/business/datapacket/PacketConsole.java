package kd.sys.ricc.business.datapacket;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ConsoleSession;
import kd.bos.cache.CacheFactory;

/** Console lines the packet tests share: two data centres, a config item on bd_demo, a filled packet. */
public final class PacketConsole {

    private PacketConsole() {
    }

    /** System parameters (environment role, packet secret), all rights, and the form of bd_demo. */
    public static String setUpCentre(ConsoleSession console, String role) {
        return console.run(
                "sql insert into t_ricc_initconfig (fid, fenvrole, fpacketsecret) values (1, '" + role + "', 'pw123')",
                "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcandownloadpacket, fcanuploadpacket,"
                        + " fcancreatepacket, fcanaddpacket, fuploadpacketstatus) values (11, 1, 1, '" + role + "', 1, 1, 1, 1, '')",
                "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, '*', '*', '*')",
                "sql update t_bos_formmeta set fid = '301', fname = 'Demo', fbizappid = 'app1', fbasedatafield = '301' where fnumber = 'bd_demo'");
    }

    /** The source centre: a config item (501) of the import type on bd_demo and two records 9001, 9002. */
    public static void setUpSource(ConsoleSession console, String importType) {
        setUpCentre(console, "dev");
        console.run("sql insert into t_ricc_configitems (fid, fnumber, fname, fenable, fpage, fimporttype, frelylevel, fkeyfields)"
                        + " values (501, 'CI-DEMO', 'Demo item', '1', 301, '" + importType + "', 1, 'number')",
                "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (9001, 'D-1', 'first', 3)",
                "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (9002, 'D-2', 'second', 4)");
    }

    /** The fast-add dialog as the business list opens it for the item and the selected records. */
    public static String openFastAdd(Object guideId, String selectedPks, String parentPageId) {
        StringBuilder rows = new StringBuilder();
        for (String pk : selectedPks.split(",")) {
            rows.append(rows.length() == 0 ? "" : ",").append("{\\\"pkv\\\":").append(pk.trim()).append('}');
        }
        return "open ricc_fastaddpacket {\"guideId\": " + guideId + ", \"guideName\": \"Demo item\", \"riccFormId\": \"bd_demo\","
                + " \"packettype\": \"1\", \"custParam\": {}, \"parentPageId\": \"" + parentPageId + "\","
                + " \"selectedData\": \"[" + rows + "]\"}";
    }

    /** Fills a new packet with both records through the fast-add dialog; returns what was printed. */
    public static String fillPacket(ConsoleSession console) {
        return console.run(openFastAdd(501, "9001,9002", ""), "set isnewdatapacket true", "set packetname Demo packet", "op ok");
    }

    /** Downloads the first packet of the list; returns the temp-file url of the zip. */
    public static String download(ConsoleSession console) {
        String out = console.run("list ricc_datapacket", "select 0", "op download");
        return find(out, "\\[download\\] (\\S+)");
    }

    /** Saves the zip a download url hands out as a local file, as the user's browser does; returns its path. */
    public static String saved(String url) {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            Path file = Files.createTempFile("packet", ".zip");
            file.toFile().deleteOnExit();
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Switches to a fresh target centre (role sit) holding no ricc data. */
    public static void toTarget(ConsoleSession console) {
        console.run("account b" + UUID.randomUUID().toString().replace("-", ""));
        setUpCentre(console, "sit");
    }

    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError("no " + regex + " in:\n" + text);
        }
        return m.group(1);
    }
}
