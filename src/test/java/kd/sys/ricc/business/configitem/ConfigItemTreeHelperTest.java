/*
 * Builds a small config tree through saveConfigTree, one node per call, with parents given by
 * "parent.number": CLOUD1 > APPA > A_SUB, APPB > B_SUB, APPC, and KEEP. With nothing hidden,
 * getInvisibleTreeNumbers prints an empty list. After a cloud is blacklisted, an app is disabled
 * and APPC gets a deploy-status row, every node except KEEP must be listed, including each hidden
 * node's descendants.
 */
package kd.sys.ricc.business.configitem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.ConsoleSession;

/** The config tree's invisible numbers: blacklisted, undeployed or disabled apps and clouds, and the nodes under them. */
class ConfigItemTreeHelperTest {

    private static final String TREE = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl saveConfigTree ";
    private static final String INVISIBLE = "service kd.sys.ricc.business.configitem.ConfigItemTreeHelper getInvisibleTreeNumbers";

    @Test
    void hiddenAppsAndCloudsHideTheirSubtrees() {
        ConsoleSession console = new ConsoleSession();
        console.run(TREE + "[[{\"number\":\"CLOUD1\",\"name\":\"c\"}]]",
                TREE + "[[{\"number\":\"APPA\",\"name\":\"a\",\"parent.number\":\"CLOUD1\"}]]",
                TREE + "[[{\"number\":\"A_SUB\",\"name\":\"as\",\"parent.number\":\"APPA\"}]]",
                TREE + "[[{\"number\":\"APPB\",\"name\":\"b\"}]]",
                TREE + "[[{\"number\":\"B_SUB\",\"name\":\"bs\",\"parent.number\":\"APPB\"}]]",
                TREE + "[[{\"number\":\"APPC\",\"name\":\"c\"}]]",
                TREE + "[[{\"number\":\"KEEP\",\"name\":\"k\"}]]");
        // nothing hidden yet: an empty list
        assertTrue(console.run(INVISIBLE).trim().endsWith("[]"));
        // The control rows name the cloud in lower case and the disabled app only by id 5002,
        // which the bizapp row ties to number appb. The expected result therefore requires those
        // to match the upper-case tree numbers CLOUD1 and APPB.
        console.run("sql insert into t_bos_devportal_bizapp (fid, fnumber, fname) values (5002, 'appb', 'b')",
                "sql insert into t_host_appcontrol (fkind, fid, fnumber) values ('blackcloud', 'c1', 'cloud1')",
                "sql insert into t_host_appcontrol (fkind, fid, fnumber) values ('disabledapp', '5002', null)",
                "sql insert into T_META_BIZAPP (fid, fnumber, fdeploystatus) values (9, 'APPC', '1')");
        String out = console.run(INVISIBLE).trim();
        // The list is parsed from the last '[' so that any text printed before it is skipped, and
        // both sides are compared as sets so order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("CLOUD1", "APPA", "A_SUB", "APPB", "B_SUB", "APPC")),
                new HashSet<>(JSON.parseArray(out.substring(out.lastIndexOf('[')), String.class)), out);
    }
}
