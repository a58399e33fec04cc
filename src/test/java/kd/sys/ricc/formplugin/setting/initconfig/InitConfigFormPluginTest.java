/*
 * Tests the initial configuration page and how the settings it saves are read back. Without saved
 * settings the packet list refuses to open. After a save, the chosen environment role decides
 * which packet toolbar buttons are enabled. Only administrators may open the page, and the user
 * picker leaves out the current user. A save without template ids is refused, controlled users are
 * stored, and clearing data removes settings, packets and own schemes.
 */
package kd.sys.ricc.formplugin.setting.initconfig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class InitConfigFormPluginTest {

    @Test
    void settingsSavedPerRoleAreReadBackByTheListGateAndThePacketButtons() {
        ConsoleSession console = new ConsoleSession();
        // No settings have been saved yet, so the packet list open is cancelled.
        assertTrue(console.run("list ricc_datapacket").contains("[open cancelled] bos_list"));

        // The dev role enables download, new and copy; the save reports the configuration's fixed
        // id.
        String dev = console.run("open ricc_initconfig", "set envrole dev", "item toolbarap:bar_save save",
                "list ricc_datapacket");
        assertTrue(dev.contains("[op] save: success ids=[1367275628033736704]"), dev);
        assertTrue(dev.contains("[enable=true] tbldownload") && dev.contains("[enable=true] tblnew,tblcopy"), dev);

        // Changing to config type 2 with role uat asks for confirmation on save. The list then
        // enables sync and upload and disables download, new and copy, which is the reverse of
        // dev.
        String uat = console.run("open ricc_initconfig", "set configtype 2", "set envrole uat",
                "item toolbarap:bar_save save", "confirm yes", "list ricc_datapacket");
        assertTrue(uat.contains("[confirm OKCancel]"), uat);
        assertTrue(uat.contains("[enable=true] tblsync,tblupload") && uat.contains("[enable=false] tbldownload")
                && uat.contains("[enable=false] tblnew,tblcopy"), uat);
        assertFalse(dev.contains("error:") || uat.contains("error:"), dev + uat);
    }

    @Test
    void addUserButtonOpensTheUserPickerLeavingOutTheCurrentUser() {
        ConsoleSession console = new ConsoleSession();
        // The add-user picker filters out id 1, the session's default user.
        String out = console.run("open ricc_initconfig", "item usertoolbar:adduser");
        assertTrue(out.contains("[f7] userf7 -> bos_listf7 filters=[id not in [1]]"), out);
    }

    @Test
    void refusesNonAdminsAndASaveWithoutTemplateIdsAndRestoresAFreshRecord() {
        ConsoleSession console = new ConsoleSession();
        // User 2 is refused the page, while user 1 is used for the rest of the test.
        assertTrue(console.run("user 2", "open ricc_initconfig").contains("[open cancelled] ricc_initconfig"));

        console.run("user 1");
        // Turning off the import-template id option makes the save stop with a tip and cancels the
        // toolbar item.
        String off = console.run("open ricc_initconfig", "set envrole dev", "set importtemplatehasid false",
                "item toolbarap:bar_save save");
        assertTrue(off.contains("[tip]") && off.contains("[item cancelled] bar_save"), off);

        // The user chosen in userf7 is saved as exactly one row in the controlled users table.
        String users = console.run("set importtemplatehasid true", "set userf7 2", "set packetsecret k1", "item toolbarap:bar_save save",
                "sql select fuser from t_ricc_controlledusers");
        assertTrue(users.contains("[message]") && users.contains("(1 rows)"), users);

        // Adds a packet, a preset and an own scheme, an account on the fixed scheme configuration
        // and an extra configuration 31, so the clear below has something of each kind to remove
        // or keep.
        console.run("sql insert into t_ricc_datapacket (fid, fnumber) values (11, 'P-1')",
                "sql insert into t_ricc_packscheme (fid, fnumber, fispreset) values (21, 'S-PRESET', '1'), (22, 'S-OWN', '0')",
                "sql update t_ricc_schemeconfig set faccount = 'acc1' where fid = 1384008697021203456",
                "sql insert into t_ricc_schemeconfig (fid, faccount) values (31, 'acc2')");
        // The query joins four results with "/": the configuration count, the packet count, the
        // remaining scheme numbers, and each configuration id with its account. The expected
        // 0/0/S-PRESET/1384008697021203456 also shows that row 31 is gone and the kept row's
        // account is empty.
        String restore = console.run("open ricc_initconfig", "item toolbarap:bar_cleardata cleardata", "confirm yes", "show",
                "sql select (select count(*) from t_ricc_initconfig) || '/' || (select count(*) from t_ricc_datapacket)"
                        + " || '/' || (select listagg(fnumber) from t_ricc_packscheme)"
                        + " || '/' || (select listagg(fid || coalesce(faccount, '')) from t_ricc_schemeconfig) as left_over");
        // After clearing, the page shows a new record in ADDNEW status with the environment type
        // prod.
        assertTrue(restore.contains("[success]") && restore.contains("status=ADDNEW") && restore.contains("envtypeinfo=prod"), restore);
        // the settings, packets and own schemes are cleared; the preset scheme and scheme configuration stay
        assertTrue(restore.contains("\n0/0/S-PRESET/1384008697021203456\n"), restore);
    }
}
