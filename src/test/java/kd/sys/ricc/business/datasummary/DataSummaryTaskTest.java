/*
 * Runs the data summary task through a console session and checks what it writes to
 * t_ricc_datasummary. itemsAndData seeds three form metadata rows, the entity rows behind them and
 * three config items saved through the config item service, the third with enable "0". The first
 * test runs the task twice with a new material row in between, then reads the summary. The second
 * registers the task key in TaskSerailHelper before triggering the task. It expects nothing
 * written and the key still present, then removes the key itself.
 */
package kd.sys.ricc.business.datasummary;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import kd.sys.ricc.business.schedule.TaskSerailHelper;

/** The data summary task: one ricc_datasummary row per enabled item, with its entity's row count. */
class DataSummaryTaskTest {

    /**
     * Console command prefix that calls saveConfigItem; each use appends one JSON item wrapped in
     * [[...]] as the method's argument list.
     */
    private static final String SVC = "service kd.sys.ricc.mservice.impl.ConfigItemServiceImpl saveConfigItem ";

    private static ConsoleSession itemsAndData() {
        ConsoleSession console = new ConsoleSession();
        // Seeds 3 materials, 1 unit and 1 customer. CI03 (customer) is saved with enable "0", so
        // the expected summary holds only CI01 and CI02.
        console.run("sql insert into t_bos_formmeta (fid, fnumber, fname) values (101, 'bd_material', 'm')",
                "sql insert into t_bos_formmeta (fid, fnumber, fname) values (102, 'bd_unit', 'u')",
                "sql insert into t_bos_formmeta (fid, fnumber, fname) values (103, 'bd_customer', 'c')",
                "sql insert into t_bd_material (fid, fnumber) values (1, 'M1'), (2, 'M2'), (3, 'M3')",
                "sql insert into t_bd_unit (fid, fnumber) values (1, 'kg')",
                "sql insert into t_bd_customer (fid, fnumber) values (1, 'C1')",
                SVC + "[[{\"number\":\"CI01\",\"name\":\"物料\",\"configtype\":\"basedata\",\"page.number\":\"bd_material\"}]]",
                SVC + "[[{\"number\":\"CI02\",\"name\":\"单位\",\"configtype\":\"basedata\",\"page.number\":\"bd_unit\"}]]",
                SVC + "[[{\"number\":\"CI03\",\"name\":\"客户\",\"configtype\":\"bill\",\"page.number\":\"bd_customer\",\"enable\":\"0\"}]]");
        return console;
    }

    @Test
    void enabledItemsAreRecounted() {
        ConsoleSession console = itemsAndData();
        // The task runs, M4 is inserted, and the task runs again. The expected count of 4 for
        // CI01, not 3, shows that the second run recounts. The total of 2 rows shows that it
        // replaces rather than adds rows.
        String out = console.run("task kd.sys.ricc.business.datasummary.DataSummaryTask", "wait",
                "sql insert into t_bd_material (fid, fnumber) values (4, 'M4')",
                "task kd.sys.ricc.business.datasummary.DataSummaryTask", "wait",
                "sql select fdatatype, fnumber, fname, fcount from t_ricc_datasummary order by fnumber");
        assertTrue(out.contains("basedata | CI01 | 物料 | 4\nbasedata | CI02 | 单位 | 1\n(2 rows)"), out);
    }

    @Test
    void aSecondTriggerLeavesTheRunningTasksKey() {
        ConsoleSession console = itemsAndData();
        // a summary run is in progress in this data centre
        TaskSerailHelper.putTaskKey("ricc_data_summary_task");
        // The key is put before the try so that the finally block can always remove it.
        try {
            String out = console.run("task kd.sys.ricc.business.datasummary.DataSummaryTask", "wait",
                    "sql select count(*) from t_ricc_datasummary");
            // A count of 0 means the triggered run found the key and wrote nothing.
            assertTrue(out.contains("\n0\n(1 rows)"), out);
            assertTrue(TaskSerailHelper.taskExist("ricc_data_summary_task"));
        } finally {
            // Removing the key in finally keeps a failed assertion from leaving later summary runs
            // blocked.
            TaskSerailHelper.taskKeyDelete("ricc_data_summary_task");
        }
    }
}
