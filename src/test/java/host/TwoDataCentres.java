/*
 * Sets up two accounts in one console session so that a test can call from one data centre into
 * another over HTTP. The constructor takes the session's starting account as the source. It seeds
 * the target with a sit-role parameter row, an entry allowing packet upload and remote sync, a
 * grant of every right to user 1, and the bd_demo form meta. It then serves the target and keeps
 * its URL. Only after that does it seed the source, because the source's destination account row
 * has to carry that URL. twoPackets then builds two packets on the source and gives them fixed
 * ids.
 */
package host;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two data centres in one console: a target that serves the web API (its account switched to with
 * "account"), and the session's own account as the source, with demo records, system parameters and
 * a default destination account (id 7, secret "sec") pointing at the target's URL.
 */
public final class TwoDataCentres {

    /**
     * Building the session already switches to a fresh random account as user 1, and that account
     * becomes the source.
     */
    public final ConsoleSession console = new ConsoleSession();
    public final String source;
    public final String target = "t" + UUID.randomUUID().toString().replace("-", "");
    public final String url;

    public TwoDataCentres() {
        // A bare "account" line prints "account <name>", so removing that prefix leaves the name
        // of the current account.
        source = console.run("account").trim().substring("account ".length());
        console.run("account " + target,
                "sql insert into t_ricc_initconfig (fid, fenvrole, fpacketsecret) values (1, 'sit', 'pw123')",
                "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcanuploadpacket, fcanremotesync, fuploadpacketstatus) values (21, 1, 1, 'sit', 1, 1, '')",
                "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, '*', '*', '*')",
                "sql update t_bos_formmeta set fid = '301', fname = 'Demo', fbizappid = 'app1', fbasedatafield = '301' where fnumber = 'bd_demo'");
        // "serve 0" prints "serving <url>", and the regex takes the first non-blank token after
        // it; if nothing matches, url stays null and the destination row stores the text "null".
        Matcher m = Pattern.compile("serving (\\S+)").matcher(console.run("serve 0"));
        url = m.find() ? m.group(1) : null;
        // The source gets a dev entry (11) with every packet right, plus a sit entry (12) that may
        // sync remotely, which matches the target's role.
        console.run("account " + source,
                "sql insert into t_ricc_initconfig (fid, fenvrole, fpacketsecret) values (1, 'dev', 'pw123')",
                "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcandownloadpacket, fcanuploadpacket, fcancreatepacket, fcanaddpacket, fuploadpacketstatus) values (11, 1, 1, 'dev', 1, 1, 1, 1, '')",
                "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcanremotesync) values (12, 1, 2, 'sit', 1)",
                "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, '*', '*', '*')",
                "sql update t_bos_formmeta set fid = '301', fname = 'Demo', fbizappid = 'app1', fbasedatafield = '301' where fnumber = 'bd_demo'",
                "sql insert into t_ricc_configitems (fid, fnumber, fname, fenable, fpage, fimporttype, frelylevel, fkeyfields) values (501, 'CI-DEMO', 'Demo item', '1', 301, 'json', 1, 'number')",
                "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (9001, 'D-1', 'first', 3)",
                "sql insert into t_bd_demo (fid, fnumber, fname, fqty) values (9002, 'D-2', 'second', 4)",
                "sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret, fisdefault, fenable, fevntype) values (7, '"
                        + target + "', 'B', '" + url + "', 'sec', '1', '1', 'sit')");
    }

    /** Packs record D-1 into packet 101 and D-2 into packet 102 on the source, as a user does. */
    public void twoPackets() {
        // The loop runs twice: i = 1 selects pk 9001 ("900" + i) into packet 101, and i = 2
        // selects 9002 into packet 102.
        for (int i = 1; i <= 2; i++) {
            console.run("open ricc_fastaddpacket {\"guideId\": 501, \"guideName\": \"Demo item\", \"riccFormId\": \"bd_demo\", "
                    + "\"packettype\": \"1\", \"custParam\": {}, \"selectedData\": \"[{\\\"pkv\\\":900" + i + "}]\"}",
                    "set isnewdatapacket true", "set packetname Pk " + i, "op ok");
            // The subquery finds the packet just created as the highest id above 1000; the ids 101
            // and 102 are below 1000, so the second pass never picks up the first packet again.
            String packet = "(select max(fid) from t_ricc_datapacket where fid > 1000)";
            // The sub-packet rows are renumbered first because their where clause runs the same
            // subquery on t_ricc_datapacket. If the packet were renumbered first, that subquery
            // would no longer find it and the sub-packets would keep the old id.
            console.run("sql update t_ricc_datapacket_subdatapacket set fid = 10" + i + " where fid = " + packet,
                    "sql update t_ricc_datapacket set fid = 10" + i + " where fid = " + packet);
        }
    }
}
