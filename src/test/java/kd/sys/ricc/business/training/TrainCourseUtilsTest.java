/*
 * Tests TrainCourseUtils against a simulated training cloud through console service calls. The
 * first test uses TrainingConsole.assigned to get a synced course list with a quiz assigned to two
 * trainees. It then checks the stored list, assignment and detail rows and polls the cloud until
 * both trainees have joined. Next it removes a trainee, adds a role, lets a new role member open
 * the course page and hands permission over. The second test checks the failure replies when the
 * cloud cannot find an account or is stopped. Each test ends with the cloud stopped and user 1 set
 * again.
 */
package kd.sys.ricc.business.training;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.training.TrainingCloud;
import kd.sys.ricc.formplugin.training.TrainingConsole;

class TrainCourseUtilsTest {

    private static final String TCU = "service kd.sys.ricc.business.training.TrainCourseUtils ";

    @AfterEach
    void stopCloudAndRestoreTheDefaultUser() {
        // Stops the cloud first so the next test starts it afresh; user 1 is then set again
        // through a new session.
        TrainingCloud.get().stop();
        new ConsoleSession().run("user 1");
    }

    @Test
    void syncedCourseListIsAssignedToTraineesAndRolesAndPermissionHandedOver() throws Exception {
        ConsoleSession console = new ConsoleSession();
        // The map holds the ids the checks use: list, quiz, assign, uid1 and uid2.
        Map<String, String> v = TrainingConsole.assigned(console);
        String list = console.run("sql SELECT fname, fexistquiz, fquizid FROM t_ricc_courselist WHERE fcourselistid = '" + v.get("list") + "'");
        assertTrue(list.contains("Java basics | 1 | " + v.get("quiz")), list);
        String assign = console.run("sql SELECT ftraineecount FROM t_ricc_courseassign WHERE fid = " + v.get("assign"),
                "sql SELECT fuser, fstatus FROM t_ricc_learningdetail ORDER BY fuser", "sql SELECT fuser FROM t_ricc_quizdetail ORDER BY fuser");
        // Expects a trainee count of 2, four learning-detail rows (user 1002 "unstart" among them)
        // and two quiz-detail rows.
        assertTrue(assign.contains("\n2\n") && assign.contains("(4 rows)") && assign.contains("1002 | unstart") && assign.contains("(2 rows)"), assign);
        String joined = "";
        // Joins reach the cloud asynchronously, so this polls up to 50 times at 100 ms (about 5 s)
        // until uid2 appears.
        for (int i = 0; i < 50 && !joined.contains(v.get("uid2")); i++) {
            Thread.sleep(100);
            joined = TrainingConsole.find(console.run("trainingcloud show"), "(\"joins\":\\{[^}]*\\})");
        }
        assertTrue(joined.contains(v.get("uid1")) && joined.contains(v.get("uid2")), joined);

        // Passing only user 1001 as the trainee selection must drop user 1002's learning details.
        console.run(TCU + "updateTrainees [{\"@class\":\"kd.bos.entity.datamodel.ListSelectedRowCollection\",\"value\":[{\"pkv\":1001}]}," + v.get("assign") + "]");
        assertTrue(console.run("sql SELECT fuser FROM t_ricc_learningdetail WHERE fuser = 1002").contains("(0 rows)"));
        String role = console.run("sql INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'r1', 'Trainees')",
                "sql INSERT INTO t_host_perm_userrole (fuserid, froleid) VALUES (1002, 'r1')",
                TCU + "addRoles [{\"@class\":\"kd.bos.entity.datamodel.ListSelectedRowCollection\",\"value\":[{\"pkv\":\"r1\"}]},[{\"pkv\":" + v.get("assign") + "}]]",
                "sql SELECT frolecount FROM t_ricc_courseassign WHERE fid = " + v.get("assign"),
                "sql SELECT fuser FROM t_ricc_learningdetail WHERE fuser = 1002");
        // Splitting with limit -1 gives exactly 2 parts only when one course message went to 1002
        // through role r1. Two learning-detail rows are expected for 1002.
        assertTrue(role.split("\\[message mc\\] to \\[1002\\]", -1).length == 2 && role.contains("(2 rows)"), role);
        String joiner = console.run("sql INSERT INTO t_bos_user (fid, fnumber, fname, fenable, fisforbidden) VALUES (1003, 'carl', 'Carl', '1', '0')",
                "sql INSERT INTO t_bos_user_usertypes (fpkid, fid, fbasedataid) VALUES (3, 1003, 1)",
                "sql INSERT INTO t_host_perm_userrole (fuserid, froleid) VALUES (1003, 'r1')", "open ricc_mycourse", "open ricc_mycourse");
        // User 1003 joins role r1 and opens the course page twice. Exactly one message to 1003
        // shows that the second opening does not resend it.
        assertTrue(joiner.split("\\[message mc\\] to \\[1003\\]", -1).length == 2, joiner);

        String transfer = console.run(TCU + "transferPerm \"" + v.get("uid1") + "\"");
        // Handing permission over from the first trainee's cloud account must return status true.
        assertTrue(transfer.contains("{\"data\":\"移交成功。\",\"status\":true}"), transfer);
    }

    @Test
    void failedCloudCallsGiveTheFailureResultsAndChangeNothing() {
        ConsoleSession console = new ConsoleSession();
        TrainingConsole.bind(console);
        // An unknown cloud account must give the failure reply with status false.
        String transfer = console.run(TCU + "transferPerm \"no-such-account\"");
        assertTrue(transfer.contains("\"message\":\"移交失败。\",\"status\":false"), transfer);
        // The cloud offers a course list and then stops, so the following sync cannot reach it.
        console.run("trainingcloud list {\"title\":\"Unsynced\",\"quiz\":false}", "trainingcloud stop");
        String sync = console.run(TCU + "syncCourseList");
        // The sync reply carries errorCode 1001, and no course list row may be stored.
        assertTrue(sync.contains("\"errorCode\":\"1001\",\"message\":\"同步失败。\",\"status\":false"), sync);
        assertTrue(console.run("sql SELECT fid FROM t_ricc_courselist").contains("(0 rows)"));
    }
}
