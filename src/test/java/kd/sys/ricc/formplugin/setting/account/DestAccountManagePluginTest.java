/*
 * Tests the destination data centre account pages against TwoDataCentres, which provides a
 * console, a served target centre's account name and its URL. The assertions expect an existing
 * default, enabled account with id 7 and name B. Covers creating and testing a new default
 * account, listing the remote centres, masking the secret, testing and setting the default from
 * the list, and the error text for a wrong secret, an unreachable URL, a missing URL and an
 * unknown centre.
 */
package kd.sys.ricc.formplugin.setting.account;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.TwoDataCentres;
import host.web.WebServer;

class DestAccountManagePluginTest {

    @Test
    void editListsTheCentresTestsAndSavesAsTheNewDefault() {
        TwoDataCentres dc = new TwoDataCentres();
        // Saving the new account as default asks for confirmation because row B is already
        // default. After the save, B's default flag becomes 0 and only the new row is default.
        String saved = dc.console.run("list ricc_destaccount", "op new", "set evnurl " + dc.url, "set datacenter " + dc.target,
                "set appsecuret sec2", "set isdefault true", "op test", "op save", "confirm yes",
                "sql select fname, fisdefault, fenable from t_ricc_destaccount order by fid");
        assertTrue(saved.contains("[success] 连接成功。") && saved.contains("[confirm OKCancel] 已经存在默认的连接数据中心"), saved);
        assertTrue(saved.contains("[success] 保存成功。") && saved.contains("B | 0 | 1") && saved.contains(dc.target + " | 1 | 1"), saved);

        // The centre list opens in a content dialog whose JSON is shown escaped, hence the
        // backslash-quoted accountId match.
        String list = dc.console.run("open ricc_destaccount", "set evnurl " + dc.url, "op getdatacenterlist", "show");
        assertTrue(list.contains("[form opened] ricc_show_content_dialog") && list.contains("\\\"accountId\\\":\\\"" + dc.target), list);

        // Reopening the stored account 7 writes the secret field as asterisks instead of its
        // value.
        String masked = dc.console.run("open ricc_destaccount 7");
        assertTrue(masked.contains("setFieldProperty[appsecuret, v, ******]"), masked);
    }

    @Test
    void listTestsTheConnectionAndSetsTheDefault() {
        TwoDataCentres dc = new TwoDataCentres();
        // The extra row 8 is not default; the list is expected to show 7 then 8, so selecting
        // index 1 and setting the default moves the flag from 7 to 8.
        dc.console.run("sql insert into t_ricc_destaccount (fid, fnumber, fname, fevnurl, fappsecuret, fisdefault, fenable) values (8, 'x', 'X', 'u', 's', '0', '1')");
        String out = dc.console.run("list ricc_destaccount", "select 0", "op test", "select 1", "op setdefault", "confirm yes",
                "sql select fid, fisdefault from t_ricc_destaccount order by fid");
        assertTrue(out.contains("[success] 连接成功。") && out.contains("[success] 设置成功。"), out);
        assertTrue(out.contains("7 | 0") && out.contains("8 | 1"), out);
    }

    @Test
    void wrongSecretUnknownCentreUnreachableUrlAndMissingFieldsGiveTheCodesMessages() {
        TwoDataCentres dc = new TwoDataCentres();
        // The served centre now expects the secret "right", so the test of account 7 fails with
        // the centre's "wrong appSecret" reason. Setting row 0 as default is refused because it is
        // already default.
        WebServer.setAppSecret(dc.target, "right");
        String wrong = dc.console.run("list ricc_destaccount", "select 0", "op test", "op setdefault");
        assertTrue(wrong.contains("[message] 连接失败，请检查连接信息是否正确。") && wrong.contains("wrong appSecret"), wrong);
        assertTrue(wrong.contains("[tip] 您选择的已经是默认数据了。"), wrong);

        // The first test runs with no URL and only gives a tip. The second uses loopback port 1,
        // where no server listens, so it reports that the target cannot be reached.
        String edit = dc.console.run("open ricc_destaccount", "op test", "set evnurl http://127.0.0.1:1/ierp", "set number n",
                "set appsecuret s", "op test");
        assertTrue(edit.contains("[tip] 请先填写环境的连接地址。"), edit);
        assertTrue(edit.contains("[message] 连接失败") && edit.contains("无法连接目标环境"), edit);
        assertFalse(edit.contains("连接成功"), edit);

        // A reachable URL with a number the centre does not know fails with the centre's own
        // message.
        String unknown = dc.console.run("set evnurl " + dc.url, "set number nosuch", "op test");
        assertTrue(unknown.contains("[message] 连接失败") && unknown.contains("no data centre nosuch"), unknown);
        assertFalse(unknown.contains("连接成功"), unknown);
    }
}
