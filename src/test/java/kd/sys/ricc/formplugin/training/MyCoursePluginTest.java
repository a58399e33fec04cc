/*
 * Tests the trainee's course page with the assigned course list from TrainingConsole. The page
 * shows the list title and two courses. Viewing a custom course opens its URL and counts as
 * progress. Viewing the video course returns player parameters with an auth code. A status event
 * marks a course as learning, and a quiz answer is saved as the best paper. On reopening, a
 * background refresh picks up the completion recorded by the cloud. An unbound environment asks
 * for the secret first, and a user without a cloud account gets an error.
 */
package kd.sys.ricc.formplugin.training;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import host.ConsoleSession;
import host.training.TrainingCloud;

class MyCoursePluginTest {

    @AfterEach
    void stopCloudAndRestoreTheDefaultUser() {
        TrainingCloud.get().stop();
        new ConsoleSession().run("user 1");
    }

    @Test
    void traineeViewsCoursesReportsProgressAndFinishesAQuiz() {
        ConsoleSession console = new ConsoleSession();
        Map<String, String> v = TrainingConsole.assigned(console);
        // processTotal 2 matches the list's two items, the video course and the custom course.
        String page = console.run("user 1001", "open ricc_mycourse");
        assertTrue(page.contains("setData") && page.contains("\"className\":\"Java basics\"") && page.contains("\"processTotal\":2"), page);

        // The custom course opens its own URL and raises processCurrent to 1.
        String custom = console.run("event course:viewCourse {\"classId\":\"" + v.get("item2") + "\"}");
        assertTrue(custom.contains("[open url] http://example.invalid/page") && custom.contains("\"processCurrent\":1"), custom);
        // The video course does not open a URL; it returns viewParam data with an auth code in
        // mode 1.
        String play = console.run("event course:viewCourse {\"classId\":\"" + v.get("item1") + "\"}");
        assertTrue(play.contains("\"method\":\"viewParam\"") && play.contains("\"authCode\":\"") && play.contains("\"isMode\":1"), play);

        // Status 2 stores the video course as "learning" with no completion time.
        console.run("event course:updateCourseStatus {\"status\":2,\"courseId\":\"v-" + v.get("list") + "\",\"courseListId\":\"" + v.get("list") + "\"}");
        String learning = console.run("sql SELECT d.fstatus, d.fcompletetime FROM t_ricc_learningdetail d JOIN t_ricc_course c ON d.fcourse = c.fid"
                + " WHERE d.fuser = 1001 AND c.fcourseid = '" + v.get("item1") + "'");
        assertTrue(learning.contains("learning | null"), learning);

        // Viewing the quiz returns its id in mode 2.
        String quiz = console.run("event course:viewQuiz {\"quizId\":\"" + v.get("quiz") + "\"}");
        assertTrue(quiz.contains("\"quizId\":\"" + v.get("quiz") + "\"") && quiz.contains("\"isMode\":2"), quiz);
        // The cloud answer with score 85 and result 1 becomes Alice's best paper, with the same
        // paper id, score and result.
        String answer = TrainingConsole.find(console.run("trainingcloud quiz " + v.get("uid1") + " " + v.get("list") + " 85 1"), "\"answerId\":\"(\\w+)\"");
        console.run("event course:updateQuizStatus {\"id\":\"" + v.get("quiz") + "\",\"answerId\":\"" + answer + "\"}");
        String paper = console.run("sql SELECT q.fuser, p.fpaperid, p.fscore, p.fresult FROM t_ricc_quizdetail q JOIN t_ricc_paperdetail p ON q.fbestpaper = p.fid");
        assertTrue(paper.contains("1001 | " + answer + " | 85 | 1"), paper);

        // the background refresh on opening takes the player's completion from the cloud
        console.run("trainingcloud learn " + v.get("uid1") + " " + v.get("item1") + " 1", "close");
        String reopened = console.run("open ricc_mycourse");
        // After the cloud marks item1 learned, both items count as done (progress 2), the study
        // flag is true and the quiz status is 1.
        assertTrue(reopened.contains("\"processCurrent\":2") && reopened.contains("\"studyOk\":true") && reopened.contains("\"quizStatus\":1"), reopened);
        assertFalse(reopened.contains("error"), reopened);
    }

    @Test
    void unboundEnvironmentAsksForTheSecretAndCancellingClosesThePage() {
        ConsoleSession console = new ConsoleSession();
        console.run("trainingcloud 0", "user 1001");
        // With no bound environment, opening the course page opens the secret dialog, and closing
        // that dialog also closes the course page.
        String open = console.run("open ricc_mycourse");
        assertTrue(open.contains("[form opened] ricc_consumersecret"), open);
        String cancel = console.run("close");
        assertTrue(cancel.contains("[form closed] ricc_mycourse"), cancel);

        // User 1002 binds the environment but has no cloud account row, so the course page reports
        // that the user is not bound.
        String unboundUser = console.run("user 1002", "open ricc_consumersecret",
                "set secret " + TrainingConsole.find(console.run("trainingcloud secret KD-0001"), "secret (\\w+)"),
                "click btn_confirm", "open ricc_mycourse");
        assertTrue(unboundUser.contains("[error] 当前用户未绑定云社区账号，请先绑定后再使用。"), unboundUser);
    }
}
