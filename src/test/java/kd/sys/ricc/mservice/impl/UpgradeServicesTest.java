/*
 * Runs app-upgrade services through the console's upgrade command, each against rows seeded just
 * before, and then checks the rows they leave. The cases covered are pruning scheduler job forms
 * of ricc tasks, switching config-item pages from form number to form id, and removing a
 * hot-deployed jar. They also cover importing the transfer API preset only once, rebuilding
 * environment rows, and the scheme-config services that need the preset scheme row.
 */
package kd.sys.ricc.mservice.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;

/** The upgrade services as the host runs them on an app upgrade (console `upgrade CLASS`). */
class UpgradeServicesTest {

    @Test
    void staleJobFormsOfRiccTasksAreRemoved() {
        ConsoleSession console = new ConsoleSession();
        // Three job forms: t1 and t3 have ricc log rows, t2 has none, and only t3 has status '1'.
        console.run("sql create table T_SCH_JOBFORM (FTASKID varchar(50), FSTATUS varchar(10), FCREATETIME timestamp)",
                "sql insert into T_SCH_JOBFORM values ('t1', '0', now()), ('t2', '0', now()), ('t3', '1', now())",
                "sql insert into t_ricc_log (fid, ftaskid, foptime) values (1, 't1', now()), (2, 't3', now())");
        String out = console.run("upgrade kd.sys.ricc.mservice.impl.UpgradeRiccScheduleDataServiceImpl",
                "sql select FTASKID from T_SCH_JOBFORM order by FTASKID");
        // t1: created, still in Create status and a ricc task; t2 is no ricc task, t3 is running
        assertTrue(out.contains("[t1]"), out);
        // Only t1 is gone, because t2 lacks a ricc log row and t3 is not in status '0'.
        assertTrue(out.contains("t2\nt3\n(2 rows)"), out);
    }

    @Test
    void configItemPagesChangeFromFormNumberToFormId() {
        ConsoleSession console = new ConsoleSession();
        // Gives bd_currency the form id 0ABC, so the service has an id to swap in for the number.
        console.run("sql update t_bos_formmeta set fid = '0ABC' where fnumber = 'bd_currency'",
                "sql insert into t_ricc_configitems (fid, fpage, frightpage) values (1, 'bd_currency', 'other')");
        String out = console.run("upgrade kd.sys.ricc.api.service.UpgradeConfigItemServiceImpl",
                "sql select fpage, frightpage from t_ricc_configitems");
        // fpage now holds the form id, while frightpage keeps its value.
        assertTrue(out.contains("0ABC | other"), out);
    }

    @Test
    void hotDeployedJarIsRemovedByBothJarServices() {
        ConsoleSession console = new ConsoleSession();
        console.run("sql insert into t_host_extjar (fid, fnumber) values (5, 'bamp-ricc-dynamic-1.0.jar'), (6, 'other.jar')");
        // The first service removes row 5; row 7 is then inserted with the same jar name and the
        // second service removes it, leaving only other.jar.
        String out = console.run("upgrade kd.sys.ricc.api.service.UpgradeExtJarServiceImpl",
                "sql insert into t_host_extjar (fid, fnumber) values (7, 'bamp-ricc-dynamic-1.0.jar')",
                "upgrade kd.sys.ricc.mservice.impl.NewUpgradeExtJarServiceImpl",
                "sql select fnumber from t_host_extjar");
        assertTrue(out.contains("other.jar\n(1 rows)"), out);
    }

    @Test
    void transferApiPresetIsImportedOnce() {
        ConsoleSession console = new ConsoleSession();
        // Runs the import twice; the count of 1 and the absence of success=false show that the
        // second run neither duplicates the row nor fails.
        String out = console.run("upgrade kd.sys.ricc.mservice.impl.InsertTransferApiImpl",
                "upgrade kd.sys.ricc.mservice.impl.InsertTransferApiImpl",
                "sql select count(*) from T_OPENAPI_3RDAPPS where fid = 1221565576556577792");
        assertTrue(out.contains("\n1\n(1 rows)"), out);
        assertFalse(out.contains("success=false"), out);
    }

    @Test
    void environmentRowsAreRebuiltFromThePresetWithTheirRemarks() {
        ConsoleSession console = new ConsoleSession();
        String out = console.run("sql insert into t_ricc_initconfig (fid, fenvrole) values (1367275628033736704, 'dev')",
                "upgrade kd.sys.ricc.mservice.impl.InsertEntryServiceImpl",
                "sql select fenvtypeinfo, fenvtyperemark from t_ricc_enventry order by fseq");
        // The service writes four environment rows, including dev and prod, each with a remark.
        assertTrue(out.contains("dev | 开发环境：") && out.contains("prod | 生产环境：") && out.contains("(4 rows)"), out);
    }

    @Test
    void schemeServicesNeedThePresetScheme() {
        ConsoleSession console = new ConsoleSession();
        // With the scheme config table emptied, the service reports that the sync scheme config
        // data is empty.
        String empty = console.run("sql delete from T_RICC_SCHEMECONFIG", "upgrade kd.sys.ricc.mservice.impl.UpgradeSchemeConfigServiceImpl");
        assertTrue(empty.contains("同步方案配置数据为空"), empty);

        // Restores the preset row with its deployed and imported flags set to '1'.
        console.run("sql insert into T_RICC_SCHEMECONFIG (FID, FISDEPLOYOK, FISIMPORTED) values (1384008697021203456, '1', '1')");
        String out = console.run("upgrade kd.sys.ricc.mservice.impl.UpgradeSchemeConfigServiceImpl",
                "upgrade kd.sys.ricc.mservice.impl.UpgradeScAddItemEntryServiceImpl",
                "upgrade kd.sys.ricc.mservice.impl.BaseDataHiddenServiceImpl",
                "sql select count(*) from T_RICC_SCHEMECONENTRY where FID = 1384008697021203456");
        assertFalse(out.contains("success=false"), out);
        // After the three services, the preset scheme has seven entry rows.
        assertTrue(out.contains("\n7\n(1 rows)"), out);
    }
}
