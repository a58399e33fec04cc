/*
 * Drives the metadata export page through a scripted ConsoleSession and checks the packet,
 * attachment, Git and target data that each path leaves behind. Every test builds its own session,
 * runs SEED first, then opens ricc_metadata_export and uses tree events to move app and form nodes
 * from the treeviewap tree onto the treeviewselect tree. The tests then fire an item or operation
 * on the page. Console output and SQL queries over the resulting tables, the stored attachment or
 * a local bare Git repository are asserted afterwards. SEED and PICK_TWO_APPS are shared, and
 * their command order matters: the node ids checked in PICK_TWO_APPS are the seeded apps (a1, a2)
 * and forms (f1, f2).
 */
package kd.sys.ricc.formplugin.bccenter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.ConsoleSession;
import kd.bos.fileservice.FileServiceFactory;

public class MetaDataExportFormPluginTest {

    /** System parameters, permissions, and a cloud with two apps of one form each. */
    static final String[] SEED = {
        "sql insert into t_ricc_initconfig (fid, fenvrole) values (1, 'dev')",
        "sql insert into t_ricc_enventry (fentryid, fid, fseq, fenvtypeinfo, fcancreatepacket, fcanmetapack, fcanuploadpacket, fcanremotesync) values (11, 1, 1, 'dev', '1', '1', '1', '1')",
        "sql insert into t_host_perm_grant (fuserid, froleid, fappid, fentity, fpermitem) values (1, null, '*', '*', '*')",
        "sql insert into t_bos_devportal_bizcloud (fid, fnumber, fname, fisv) values ('c1', 'cloud1', 'Cloud One', 'dev')",
        "sql insert into t_bos_devportal_bizapp (fid, fnumber, fname, fisv, fbizcloud, fdeploystatus) values ('a1', 'app1', 'App One', 'dev', 'c1', '2')",
        "sql insert into t_bos_devportal_bizapp (fid, fnumber, fname, fisv, fbizcloud, fdeploystatus) values ('a2', 'app2', 'App Two', 'dev', 'c1', '2')",
        "sql insert into t_bos_devportal_bizunit (fid, fname, fbizappid, ftype, fseq) values ('u1', 'Unit One', 'a1', '0', 1)",
        "sql insert into t_bos_devportal_bizunit (fid, fname, fbizappid, ftype, fseq) values ('u2', 'Unit Two', 'a2', '0', 1)",
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbizappid, fversion, fisv) values ('f1', 'ka_form1', 'Form One', 'a1', 1, 'dev')",
        "sql insert into t_bos_formmeta (fid, fnumber, fname, fbizappid, fversion, fisv) values ('f2', 'ka_form2', 'Form Two', 'a2', 1, 'dev')",
        "sql insert into t_bos_devportal_unitrelform (fid, fbizapp, fbizunit, fform) values ('r1', 'a1', 'u1', 'f1')",
        "sql insert into t_bos_devportal_unitrelform (fid, fbizapp, fbizunit, fform) values ('r2', 'a2', 'u2', 'f2')"};

    /**
     * Returns a copy of the array, so a caller that changes its elements leaves the shared SEED
     * used by every test unchanged.
     */
    public static String[] seed() {
        return SEED.clone();
    }

    /** Opens the export page and puts both apps' info and forms on the right tree. */
    static final String[] PICK_TWO_APPS = {"open ricc_metadata_export", "event treeviewap:expand a1", "event treeviewap:expand a2",
        "event treeviewap:check a1#f1_page,a2#f2_page,a1#app,a2#app", "click btn_addnode"};

    /** Exports the two apps into a new packet and gives the console. */
    static ConsoleSession exportTwoApps(ConsoleSession console) {
        console.run(SEED);
        console.run(PICK_TWO_APPS);
        // The metaconfirm item opens a dialog. Setting isnewdatapacket to true makes a new packet
        // named metapack instead of adding to an existing one, and "op ok" confirms it.
        console.run("item metaconfirm", "set isnewdatapacket true", "set packetname metapack", "op ok");
        return console;
    }

    @Test
    void exportsTwoAppsIntoOneMetadataPacket() {
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        // Joins the picking output with a later "show" so one assertion sees the right-hand tree.
        // Form nodes are labelled fname-fnumber from the seed, for example "Form One-ka_form1".
        String tree = console.run(PICK_TWO_APPS).concat(console.run("show"));
        assertTrue(tree.contains("a1#f1_page  Form One-ka_form1") && tree.contains("tree treeviewselect:"), tree);

        String out = console.run("item metaconfirm", "set isnewdatapacket true", "set packetname metapack", "op ok");
        assertTrue(out.contains("[success] 添加到传输包成功。"), out);
        // Joins each packet to its sub-packets. A single row named metapack means both apps went
        // into one sub-packet of one packet, and the 2 after the name is the fpackettype column
        // value.
        String rows = console.run("sql select p.fname, p.fpackettype, s.fcustparam from t_ricc_datapacket p join t_ricc_datapacket_subdatapacket s on s.fid = p.fid");
        assertTrue(rows.contains("metapack | 2 |") && rows.contains("(1 rows)"), rows);
    }

    @Test
    void aCloudNodeExpandsWithoutErrorAndKeepsItsIdOnTheRightTree() {
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        // Gives cloud c1 a base app, so expanding the cloud node has an app under it to load.
        console.run("sql update t_bos_devportal_bizcloud set fbaseapp = 'a1' where fid = 'c1'");
        String out = console.run("open ricc_metadata_export", "event treeviewap:expand c1", "event treeviewap:expand a1");
        assertFalse(out.contains("error:") || out.contains("加载异常"), out);
        console.run("event treeviewap:check c1#cld,a1#app", "click btn_addnode");
        String right = console.run("show");
        // Cuts the output at the right-hand tree so the checks cannot match the same label on the
        // left tree.
        right = right.substring(right.indexOf("tree treeviewselect:"));
        // The cloud node must keep the id c1#cld exactly; a doubled suffix would show up as
        // "#cld#cld".
        assertTrue(right.contains("c1#cld  Cloud One") && !right.contains("#cld#cld"), right);
    }

    @Test
    void aFormRemovedFromTheRightTreeIsLeftOutOfThePacket() {
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        console.run(PICK_TWO_APPS);
        // Checks f1 on the right tree and deletes it there before confirming. Only app2's form
        // should then reach fpacketdata_tag.
        console.run("event treeviewselect:check a1#f1_page", "click btn_delnode",
                "item metaconfirm", "set isnewdatapacket true", "set packetname metapack", "op ok");
        String rows = console.run("sql select s.fpacketdata_tag from t_ricc_datapacket_subdatapacket s");
        assertTrue(rows.contains("Form Two-ka_form2") && !rows.contains("ka_form1"), rows);
    }

    @Test
    void exportRefusesWithoutPickedMetadataAndDropsThePacketWithoutItsConfigItem() {
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        // Fires four actions with nothing picked, and each gives its own tip. The uploaddbsql item
        // must not open a form while no app info has been chosen.
        String none = console.run("open ricc_metadata_export", "item metaconfirm", "click btn_addnode", "click appseqbutton", "item uploaddbsql");
        assertTrue(none.contains("[tip] 请先添加要打包的元数据。") && none.contains("[tip] 请选择需要制作的元数据。"), none);
        assertTrue(none.contains("[tip] 请选择需要导出的元数据。") && none.contains("[tip] 请先在“配置元数据”环节选中要导出的应用信息。")
                && !none.contains("[form opened]"), none);

        // With every config item row deleted, the export has nothing to resolve against and fails.
        console.run("sql delete from t_ricc_configitems");
        console.run("event treeviewap:expand a1", "event treeviewap:check a1#app", "click btn_addnode");
        String out = console.run("item metaconfirm", "set isnewdatapacket true", "set packetname p", "op ok");
        assertTrue(out.contains("导出元数据异常"), out);
        // The count row on its own line, "\n0\n", shows that the failed export kept no packet.
        assertTrue(console.run("sql select count(*) from t_ricc_datapacket").contains("\n0\n"));
    }

    @Test
    void deploysTheExportedPacketIntoASecondDataCentre() {
        // A random account name keeps repeated runs from reusing the same target data centre.
        String target = "b" + UUID.randomUUID().toString().replace("-", "");
        ConsoleSession console = new ConsoleSession();
        console.run("account " + target);
        // The target gets only the first four seed rows (config, env entry, permission, cloud) and
        // no apps or forms. Apps found there later can only have come from the packet.
        console.run(SEED[0], SEED[1], SEED[2], SEED[3]);
        // "serve 0" prints "serving <url>". The captured url becomes the target's fevnurl in
        // t_ricc_destaccount below.
        Matcher url = Pattern.compile("serving (\\S+)").matcher(console.run("serve 0"));
        assertTrue(url.find());
        // Switches to a separate source account (target name plus "src") before exporting, so
        // source and target data stay apart.
        console.run("account " + target + "src");
        exportTwoApps(console);
        console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret, fenable) values (900, '" + target
                + "', 'B', '" + url.group(1) + "', 'secret', '1')");
        // Takes the packet from the list through submit and audit. It then creates a transfer to
        // destination 900, with the target user and transfer type set on row 0.
        console.run("list ricc_datapacket", "select 0", "op submit", "op audit", "op createtransfer",
                "set targetdatacenter 900 0", "set targetdatacenteruser admin 0", "set transfertype transferandsyn 0", "op ok", "confirm yes");
        // Waits for the background import; the result JSON must report success.
        String done = console.run("wait");
        assertTrue(done.contains("AppImportTask: COMPLETED") && done.contains("\"success\":\"true\""), done);

        // Switches to the target account. Both apps must sit under cloud c1, and each form must
        // belong to its own app.
        String deployed = console.run("account " + target, "sql select fnumber, fbizcloud from t_bos_devportal_bizapp order by fnumber",
                "sql select fnumber, fbizappid from t_bos_formmeta order by fnumber");
        assertTrue(deployed.contains("app1 | c1") && deployed.contains("app2 | c1"), deployed);
        assertTrue(deployed.contains("ka_form1 | a1") && deployed.contains("ka_form2 | a2"), deployed);
    }

    @Test
    void commitAndPushLandsTheMetadataInTheGitRepository(@TempDir Path dir) throws Exception {
        File remote = dir.resolve("remote.git").toFile();
        // A bare remote with a master branch stands in for the code repository.
        Git.init().setBare(true).setDirectory(remote).setInitialBranch("master").call().close();
        // Clones the remote and pushes one commit, so master exists on the remote before the page
        // commits to it.
        try (Git seed = Git.cloneRepository().setURI(remote.toURI().toString()).setDirectory(dir.resolve("seed").toFile()).call()) {
            Files.write(dir.resolve("seed/README"), "seed".getBytes());
            seed.add().addFilepattern(".").call();
            seed.commit().setMessage("seed").call();
            seed.push().call();
        }
        ConsoleSession console = new ConsoleSession();
        // Derives the account name from the low 16 bits of nanoTime plus 900000, giving a value
        // from 900000 to 965535. For example, 0x1234 gives 904660.
        console.run("account " + (900000 + (System.nanoTime() & 0xffff)));
        console.run(SEED);
        // Picks only app1's form and app info, so app2 must not appear in the pushed tree.
        console.run("open ricc_metadata_export", "event treeviewap:expand a1", "event treeviewap:check a1#f1_page,a1#app", "click btn_addnode");
        // Committing before login only gives a tip asking for a KingCode account.
        String notLoggedIn = console.run("item commitmeta");
        assertTrue(notLoggedIn.contains("[tip] 请先登录KingCode账号。"), notLoggedIn);

        // Logs in through the switch dialog with the user, then sets the password, the remote's
        // file URI and the branch. Each btnok confirms one step.
        String login = console.run("click switch", "set username dev", "click btnok", "set password pw",
                "set giturl " + remote.toURI(), "set gitbranch master", "click btnok");
        assertTrue(login.contains("[tip]") && login.contains("account {\"text\":\"dev\"}"), login);
        String out = console.run("item commitmeta", "confirm yes");
        assertTrue(out.contains("打包并提交代码仓成功"), out);
        // fcommitstatus reads 1 once the packet has been committed.
        assertTrue(console.run("sql select fcommitstatus from t_ricc_datapacket").contains("\n1\n"));

        // Walks the newest commit's tree recursively and collects every file path. The form's .dym
        // file and kdpkgs.json must be there, and nothing from app2.
        try (Git git = Git.open(remote)) {
            RevCommit head = git.log().call().iterator().next();
            TreeWalk walk = new TreeWalk(git.getRepository());
            walk.addTree(head.getTree());
            walk.setRecursive(true);
            StringBuilder files = new StringBuilder();
            while (walk.next()) {
                files.append(walk.getPathString()).append('\n');
            }
            assertTrue(files.toString().contains("datamodel/cloud1/1.5/main/app1/ka_form1.dym") && files.toString().contains("kdpkgs.json"),
                    files.toString());
            assertFalse(files.toString().contains("app2"), files.toString());
        }
    }

    @Test
    void packsMoreThanFiveAppsInTheBackground() {
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        // SEED has a1 and a2. The loop adds a3 to a6, giving six apps, and adds each one's #app
        // node to one check event.
        StringBuilder check = new StringBuilder("event treeviewap:check a1#app,a2#app");
        for (int i = 3; i <= 6; i++) {
            console.run("sql insert into t_bos_devportal_bizapp (fid, fnumber, fname, fisv, fbizcloud, fdeploystatus) values ('a" + i + "', 'app" + i
                    + "', 'App " + i + "', 'dev', 'c1', '2')");
            check.append(",a").append(i).append("#app");
        }
        console.run("open ricc_metadata_export");
        // Expands all six apps before the single check event that names their nodes.
        for (int i = 1; i <= 6; i++) {
            console.run("event treeviewap:expand a" + i);
        }
        // With this many apps the pack runs as AddDataPacketTask behind the ricc_addpacketprogress
        // form. "wait" lets the task finish and the form close.
        String out = console.run(check.toString(), "click btn_addnode",
                "item metaconfirm", "set isnewdatapacket true", "set packetname bigpack", "op ok", "wait");
        assertTrue(out.contains("[form opened] ricc_addpacketprogress") && out.contains("AddDataPacketTask: COMPLETED")
                && out.contains("[form closed] ricc_addpacketprogress") && !out.contains("error:"), out);
        // The like test yields 1 only when app6 is in fpacketdata_tag, proving the last added app
        // was packed.
        String rows = console.run("sql select p.fname, p.fpackettype, s.fpacketdata_tag like '%app6%' from t_ricc_datapacket p"
                + " join t_ricc_datapacket_subdatapacket s on s.fid = p.fid");
        assertTrue(rows.contains("bigpack | 2 | 1") && rows.contains("(1 rows)"), rows);
    }

    @Test
    void packsInTheChosenInstallOrderWithTheAttachedSqlFile(@TempDir Path dir) throws Exception {
        Path sql = dir.resolve("t_ka.sql");
        Files.write(sql, "create table t_ka (fid bigint);".getBytes());
        ConsoleSession console = new ConsoleSession();
        console.run(SEED);
        console.run(PICK_TWO_APPS);
        // Closes the appseqbutton dialog with a2 before a1 as the install order. The uploaddbsql
        // dialog is closed with a file-name-to-path map, where backslashes become slashes, plus
        // owner app a1 and source type dbschema.
        console.run("click appseqbutton", "close {\"a2\":\"app2\",\"a1\":\"app1\"}", "item uploaddbsql",
                "close {\"urlinfo\":[{\"t_ka.sql\":\"" + sql.toString().replace('\\', '/') + "\"}],\"belongappid\":\"a1\",\"sourcetype\":\"dbschema\",\"database\":\"sys\"}");
        // The attached SQL shows on the page with its file name, owning app name and type.
        assertTrue(console.run("show").contains("sqlname=t_ka.sql  sqlappname=App One  sqltype=建表SQL"));
        String out = console.run("item metaconfirm", "set isnewdatapacket true", "set packetname ordered", "op ok");
        assertTrue(out.contains("[success] 添加到传输包成功。"), out);

        String url = console.run("sql select furl from t_bd_attachment").split("\n")[1].trim();
        StringBuilder files = new StringBuilder();
        // Reads the packet zip from the attachment service. Each entry's bytes are read in full
        // before the next entry, so the stream stays positioned correctly.
        try (ZipInputStream zip = new ZipInputStream(FileServiceFactory.getAttachmentFileService().getInputStream(url))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                byte[] bytes = IOUtils.toByteArray(zip);
                files.append(entry.getName()).append('\n');
                // Keeps appInfo.xml as text and lists the entry names inside the nested app1 zip.
                // The order and SQL placement can then be checked.
                if (entry.getName().equals("appInfo.xml")) {
                    files.append(new String(bytes, StandardCharsets.UTF_8));
                } else if (entry.getName().equals("dm/cloud1-app1-dm.zip")) {
                    try (ZipInputStream app = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                        for (ZipEntry inner = app.getNextEntry(); inner != null; inner = app.getNextEntry()) {
                            files.append(inner.getName()).append('\n');
                        }
                    }
                }
            }
        }
        // app2 listed before app1 in appInfo.xml matches the order chosen through appseqbutton.
        assertTrue(files.toString().contains("<app number=\"app2\"/>\n  <app number=\"app1\"/>"), files.toString());
        assertTrue(files.toString().contains("datamodel/1.5/main/app1/dbschema/t_ka.sql"), files.toString());
    }
}
