/*
 * Drives the metadata compare page through a console session and checks both the printed output
 * and the tables it writes. compareWithChangedForm is the shared fixture that the other tests
 * build on. It seeds a target account and serves it over HTTP, then seeds a source account from
 * the same data and registers the target as destination centre 900. In the source, form f1 is
 * raised to version 2 with two change logs, and the compare page opens on forms f1 and f2. Each
 * test builds a fresh fixture, so no state carries over between tests.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.formplugin.bccenter.MetaDataExportFormPluginTest;

public class MetaDataComparePluginTest {

    /**
     * A target centre holding both forms at version 1 (served over HTTP), and a source centre where
     * form f1 was changed to version 2 with its two change logs; the compare page is open on both forms.
     */
    public static ConsoleSession compareWithChangedForm() {
        // The target account name is "b" followed by the 32 hex digits of a random UUID, so every
        // fixture gets its own account; the source account reuses the name with "src" appended.
        String target = "b" + UUID.randomUUID().toString().replace("-", "");
        ConsoleSession console = new ConsoleSession();
        console.run("account " + target);
        console.run(MetaDataExportFormPluginTest.seed());
        // The serve command must print "serving <url>"; group 1 is that URL, which becomes the
        // destination row's fevnurl so the compare can reach the target account.
        Matcher url = Pattern.compile("serving (\\S+)").matcher(console.run("serve 0"));
        assertTrue(url.find());
        // Both accounts get the same seed, so the only differences between source and target are
        // the rows changed below.
        console.run("account " + target + "src");
        console.run(MetaDataExportFormPluginTest.seed());
        // Destination id 900 is the value later set as targetdatacenter. Log entries 501 and 502
        // each carry one version row for f1 (versions 1 and 2), and these two become the bill's
        // change-log sub-rows.
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret, fenable) values (900, '" + target
                        + "', 'B', '" + url.group(1) + "', 'secret', '1')",
                "sql update t_bos_formmeta set fversion = 2, fname = 'Form One v2' where fid = 'f1'",
                "sql insert into t_log_metaoperate (fid, fisv, ftype, foperator, foperatetime, fversion, fcontent) values (501, 'dev', 'save', 1, '2026-01-01 10:00:00', '1', 'created')",
                "sql insert into t_log_metaoperate (fid, fisv, ftype, foperator, foperatetime, fversion, fcontent) values (502, 'dev', 'save', 1, '2026-01-02 10:00:00', '2', 'renamed')",
                "sql insert into t_log_metaversion (fentryid, fid, fmetaid, fmetaver, fdata, fbizappid, fmetanumber, ftype) values (601, 501, 'f1', '1', '{\"v\":1}', 'a1', 'ka_form1', 'form')",
                "sql insert into t_log_metaversion (fentryid, fid, fmetaid, fmetaver, fdata, fbizappid, fmetanumber, ftype) values (602, 502, 'f1', '2', '{\"v\":2}', 'a1', 'ka_form1', 'form')");
        // Selecting f1 and f2 makes the compare cover one changed form and one unchanged form.
        console.run("open ricc_metadatacompare", "set targetdatacenter 900", "set targetdatacenteruser admin", "set bizobjects f1,f2");
        return console;
    }

    @Test
    void compareFindsTheChangedFormAndTheBillRecordsItsChangeLogs() {
        ConsoleSession console = compareWithChangedForm();
        String compared = console.run("op compare", "show");
        assertTrue(compared.contains("srcid=f1  srcnumber=ka_form1  srcname=Form One v2  srcisv=dev  srcversion=2  tarid=f1"), compared);
        assertTrue(compared.contains("tarversion=1  hasdiff=true"), compared);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one equals
        // the number of "hasdiff=true" matches; exactly one means f2 was not flagged.
        assertEquals(1, compared.split("hasdiff=true", -1).length - 1, compared);

        String bill = console.run("op generate");
        assertTrue(bill.contains("[form opened] ricc_meta_confirm") && bill.contains("生成成功"), bill);
        // Grouping the bill entries joined to their sub-entries gives one row per compared form
        // with its change-log count, expected here as ka_form1, source version 2, target version
        // 1, two logs.
        String rows = console.run("sql select e.fsrcnumber, e.fsrcversion, e.ftarversion, count(s.fentryid) from t_ricc_meta_confirm_entryentity e"
                + " join t_ricc_meta_confirm_subentryentity s on s.fid = e.fentryid group by e.fsrcnumber, e.fsrcversion, e.ftarversion");
        assertTrue(rows.contains("ka_form1 | 2 | 1 | 2") && rows.contains("(1 rows)"), rows);
    }

    @Test
    void compareNeedsDataAndGenerateNeedsChangeLogsAndPackNeedsCompareRows() {
        ConsoleSession console = compareWithChangedForm();
        // Pack is tried before any compare has filled the entry, so it must stop at the tip
        // without opening a form.
        String noRows = console.run("op pack", "confirm yes");
        assertTrue(noRows.contains("[tip] 请先进行元数据对比") && !noRows.contains("[form opened]"), noRows);
        // With no business objects selected, the compare finds nothing to compare.
        String empty = console.run("set bizobjects null", "op compare");
        assertTrue(empty.contains("未获取到可对比的元数据信息。"), empty);

        // With the version logs deleted, a compare of f1 still succeeds, but generate has no
        // change logs to put on the bill and opens nothing.
        console.run("sql delete from t_log_metaversion", "set bizobjects f1", "op compare");
        String noLogs = console.run("op generate");
        assertTrue(noLogs.contains("日志环境中未查询到相关元数据变更日志。") && !noLogs.contains("[form opened]"), noLogs);
    }

    @Test
    void packsTheSelectedComparedMetadataIntoANewMetadataPacket() {
        ConsoleSession console = compareWithChangedForm();
        // Only compare row 0 is selected before packing, and the packet is named so the query
        // below can find it.
        String out = console.run("op compare", "set compareisv true", "select 0 metadatacompareentry", "op pack", "confirm yes",
                "set packetname comparepack", "op ok");
        assertTrue(out.contains("[form opened] ricc_fastaddpacket") && out.contains("[success] 添加到传输包成功。"), out);
        String rows = console.run("sql select p.fname, p.fpackettype, s.fpacketdata_tag like '%ka_form1%', s.fpacketdata_tag like '%ka_form2%'"
                + " from t_ricc_datapacket p join t_ricc_datapacket_subdatapacket s on s.fid = p.fid");
        // Expected packet type 2, with a sub-packet tag that mentions ka_form1 but not ka_form2,
        // so only the selected row was packed.
        assertTrue(rows.contains("comparepack | 2 | 1 | 0") && rows.contains("(1 rows)"), rows);
        // compare by the packet: the metadata it carries is compared again
        String packet = console.run("sql select fid from t_ricc_datapacket").split("\n")[1].trim();
        // Opening with datatype "package" and the packet id makes the compare take its source
        // metadata from the packet instead of from bizobjects.
        String byPacket = console.run("open ricc_metadatacompare {\"datatype\":\"package\",\"packetId\":" + packet + "}",
                "set targetdatacenter 900", "set targetdatacenteruser admin", "op compare", "show");
        assertTrue(byPacket.contains("srcnumber=ka_form1") && !byPacket.contains("srcnumber=ka_form2"), byPacket);
    }
}
