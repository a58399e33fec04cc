/*
 * Tests the learning statistics page. aliceLearned assigns two users a two-course list with one
 * quiz. Alice then completes the custom course and passes the quiz, and the test returns to user
 * 1. The tests check the per-user counts and that they are saved. They also check that a refresh
 * keeps one row per user and that drill-down links open the detail lists. Reminders go only to
 * trainees with unfinished courses, and users without a quiz row show "/".
 */
package kd.sys.ricc.formplugin.training;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.training.TrainingCloud;

class LearningRecordEntryPluginTest {

    @AfterEach
    void stopCloudAndRestoreTheDefaultUser() {
        TrainingCloud.get().stop();
        new ConsoleSession().run("user 1");
    }

    /** Alice finishes the custom course and passes the quiz; Bob does nothing. */
    private static ConsoleSession aliceLearned() {
        ConsoleSession console = new ConsoleSession();
        Map<String, String> v = TrainingConsole.assigned(console);
        // Viewing the custom course item2 counts as completing it, so Alice ends with one course
        // complete and item1 not started.
        console.run("user 1001", "open ricc_mycourse", "event course:viewCourse {\"classId\":\"" + v.get("item2") + "\"}");
        // The cloud records a quiz attempt for Alice with score 90 and result 1, and the returned
        // answer id is passed to updateQuizStatus.
        String answer = TrainingConsole.find(console.run("trainingcloud quiz " + v.get("uid1") + " " + v.get("list") + " 90 1"), "\"answerId\":\"(\\w+)\"");
        console.run("event course:updateQuizStatus {\"id\":\"" + v.get("quiz") + "\",\"answerId\":\"" + answer + "\"}", "close", "user 1");
        return console;
    }

    @Test
    void statisticsShowTodaysRecordsDrillDownAndRemindTrainees() {
        ConsoleSession console = aliceLearned();
        // The empty EntryQFilter cached before opening means no rows are filtered out. Alice
        // should show total 2, complete 1, unstart 1 and a pass rate of 1, and Bob should show 0
        // complete with no quiz done.
        String stats = console.run("list ricc_learningrecord", "cache EntryQFilter []", "open ricc_learningrecordentry", "show");
        assertTrue(stats.contains("name_id=1001  total=2  complete=1  learning=0  unstart=1  totalquiz=1  completequiz=1  quizpassrate=1"), stats);
        assertTrue(stats.contains("name_id=1002  total=2  complete=0  learning=0  unstart=2  totalquiz=1  completequiz=0  quizpassrate=0"), stats);
        String saved = console.run("sql SELECT fuser, ftotal, fcomplete, fcompletequiz FROM t_ricc_learningrecord ORDER BY fuser");
        assertTrue(saved.contains("1001 | 2 | 1 | 1") && saved.contains("1002 | 2 | 0 | 0"), saved);
        // a refresh replaces today's rows
        assertTrue(console.run("op refreshdata", "sql SELECT COUNT(*) FROM t_ricc_learningrecord").contains("\n2\n"));

        // The unstart link on row 0 (Alice) lists her single unstarted detail. The completequiz
        // link on row 1 (Bob) lists nothing, because he has no passed quiz.
        String unstarted = console.run("link unstart 0");
        assertTrue(unstarted.contains("list ricc_learningdetail") && unstarted.contains("(1 rows)") && unstarted.contains("user=1001  status=unstart"), unstarted);
        String passed = console.run("back", "link completequiz 1");
        assertTrue(passed.contains("list ricc_quizdetail") && passed.contains("(0 rows)"), passed);

        // Only Bob (row 1) is selected, so the reminder message goes to user 1002 alone.
        String remind = console.run("back", "select 1", "op notify");
        assertTrue(remind.contains("[message mc] to [1002]") && remind.contains("课程学习提醒") && remind.contains("[success] 提醒成功。"), remind);
    }

    @Test
    void traineesWithEverythingDoneWithOrWithoutQuizAreNotRemindedAndUsersWithoutQuizShowSlash() {
        ConsoleSession console = aliceLearned();
        // Every detail is marked complete and Bob's quiz row is removed. His quiz cells then show
        // "/", his pass rate is null, and neither user has anything left to be reminded about.
        console.run("sql UPDATE t_ricc_learningdetail SET fstatus = 'complete'",
                "sql DELETE FROM t_ricc_quizdetail WHERE fuser = 1002");
        String stats = console.run("list ricc_learningrecord", "cache EntryQFilter []", "open ricc_learningrecordentry", "show");
        assertTrue(stats.contains("name_id=1002  total=2  complete=2  learning=0  unstart=0  totalquiz=/  completequiz=/  quizpassrate=null"), stats);
        String remind = console.run("select 0,1", "op notify");
        assertTrue(remind.contains("成员所有课程均为已完成，无需提醒。"), remind);
        assertFalse(remind.contains("[message mc]"), remind);
    }
}
