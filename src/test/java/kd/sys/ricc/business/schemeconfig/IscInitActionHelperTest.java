/*
 * Drives the ISC initialisation of a data centre through the console and checks the per-step
 * status lines it prints. The full test starts a local server on a free port, reads the current
 * account name, and fills and saves the preset scheme configuration with that address. It then
 * adds a preset config item, runs iscinit and queries the created service flow and database link.
 * The second test runs without a scheme configuration, then with one that has no server address.
 */
package kd.sys.ricc.business.schemeconfig;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

class IscInitActionHelperTest {

    private static final String CONFIG_ITEM = "sql insert into t_ricc_configitems (fid, fnumber, fispreset) values (501, 'bd_currency', '1')";

    @Test
    void initialisationRunsItsSevenStepsAndRecordsEachStatus() {
        ConsoleSession console = new ConsoleSession();
        // "serve 0" lets the console pick a port and print it as "(port N)"; the regex captures N
        // for the server_port field.
        Matcher port = Pattern.compile("\\(port (\\d+)\\)").matcher(console.run("serve 0"));
        assertTrue(port.find());
        // The console prints "account <name>"; cutting the prefix leaves the name to put into the
        // account field.
        String account = console.run("account").trim().substring("account ".length());
        // the preset scheme configuration of a new data centre, filled in through its form
        String out = console.run("open ricc_schemeconfig 1384008697021203456", "set server_ip 127.0.0.1",
                "set server_port " + port.group(1), "set account " + account, "set appsecret s3cret", "op save", CONFIG_ITEM, "iscinit",
                "sql select fenable from t_isc_service_flow", "sql select fdeploystatus from t_isc_database_link where fid = 1437037436273191936");
        // Steps 1 to 7 must each have a line starting with their number and reporting status=3.
        for (int step = 1; step <= 7; step++) {
            assertTrue(Pattern.compile("(?m)^" + step + " .*: status=3 ").matcher(out).find(), out);
        }
        assertTrue(out.contains("集成连接部署成功"), out);
        assertFalse(out.contains("status=4") || out.contains("error:"), out);
        // The last query must end with the single row 1 as the link's deploy status.
        assertTrue(out.endsWith("1\n(1 rows)\n"), out);
    }

    @Test
    void needsTheSchemeConfigurationAndFailsTheLinkStepsWithoutAServerAddress() {
        // With the scheme configuration rows deleted, iscinit must print an error.
        assertTrue(new ConsoleSession().run("sql delete from t_ricc_schemeconfig", "iscinit").contains("error:"));

        // the preset scheme configuration as a new data centre holds it: no server address
        String out = new ConsoleSession().run(CONFIG_ITEM, "iscinit");
        // Without a server address, step 5 (generating the link) still gets status=3, while steps
        // 6 and 7, which test and deploy it, get status=4.
        assertTrue(out.contains("5 生成集成连接: status=3"), out);
        assertTrue(out.contains("6 测试集成连接: status=4") && out.contains("7 部署集成连接: status=4"), out);
    }
}
