/*
 * Checks the business-object tree beside the form metadata list. A second cloud c2, with app a3
 * and form f3, is added to the seed. The test then checks that the full list hides the new, edit
 * and delete buttons and shows f3. Clicking a cloud node or an app node should narrow the list,
 * and a search with no match should give a tip.
 */
package kd.sys.ricc.formplugin.metadatacompare;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.formplugin.bccenter.MetaDataExportFormPluginTest;

class RiccEntityTreePluginTest {

    @Test
    void cloudAndAppNodesFilterTheFormListAndSearchTellsWhenNothingMatches() {
        ConsoleSession console = new ConsoleSession();
        console.run(MetaDataExportFormPluginTest.seed());
        console.run("sql insert into t_bos_devportal_bizcloud (fid, fnumber, fname, fisv) values ('c2', 'cloud2', 'Cloud Two', 'dev')",
                "sql insert into t_bos_devportal_bizapp (fid, fnumber, fname, fisv, fbizcloud, fdeploystatus) values ('a3', 'app3', 'App Three', 'dev', 'c2', '2')",
                "sql insert into t_bos_formmeta (fid, fnumber, fname, fbizappid) values ('f3', 'ka_form3', 'Form Three', 'a3')");
        String all = console.run("list bos_formmeta");
        assertTrue(all.contains("[visible=false] btnnew,btnedit,btndel") && all.contains("id=f3"), all);

        // Cloud c1 should list exactly f1 and f2, two rows, so f3 under cloud c2 is filtered out.
        String cloud = console.run("event treeview:treeNodeClick c1");
        assertTrue(cloud.contains("(2 rows)") && cloud.contains("id=f1") && cloud.contains("id=f2"), cloud);
        // App a2 narrows the list further to its single form f2.
        String app = console.run("event treeview:treeNodeClick a2");
        assertTrue(app.contains("(1 rows)") && app.contains("id=f2"), app);
        String none = console.run("event treeview:search nothing");
        assertTrue(none.contains("[tip] 不存在与“nothing”的相关数据。"), none);
    }
}
