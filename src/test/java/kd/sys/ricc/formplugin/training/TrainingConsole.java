package kd.sys.ricc.formplugin.training;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.ConsoleSession;

/** Console steps the training tests share: a bound environment, a synced course list and two assigned users. */
public final class TrainingConsole {

    private TrainingConsole() {
    }

    /** The first group of the pattern in the text. */
    public static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) {
            throw new AssertionError("no " + regex + " in " + text);
        }
        return m.group(1);
    }

    /** Starts the cloud on a free port and binds this data centre with a secret issued for it. */
    public static void bind(ConsoleSession console) {
        console.run("trainingcloud 0");
        String secret = find(console.run("trainingcloud secret KD-0001"), "secret (\\w+)");
        console.run("open ricc_consumersecret", "set secret " + secret, "click btn_confirm");
    }

    /**
     * Binds, adds a cloud list with a quiz, a player course and a custom course, two users (1001 Alice,
     * 1002 Bob) with cloud accounts, syncs and assigns both users. Gives list, quiz, item1 (video
     * course), item2 (custom course), uid1, assign.
     */
    public static Map<String, String> assigned(ConsoleSession console) {
        Map<String, String> v = new HashMap<>();
        bind(console);
        v.put("uid1", find(console.run("trainingcloud account Alice"), "uid (\\S+)"));
        v.put("uid2", find(console.run("trainingcloud account Bob"), "uid (\\S+)"));
        String list = console.run("trainingcloud list {\"title\":\"Java basics\",\"recommendation\":\"start\",\"quiz\":true,\"requirement\":0.6}");
        v.put("list", find(list, "\"id\":\"(\\d+)\""));
        v.put("quiz", find(list, "\"quizId\":\"(\\d+)\""));
        v.put("item1", find(console.run("trainingcloud item {\"list\":\"" + v.get("list") + "\",\"category\":\"intro\",\"title\":\"Video one\","
                + "\"sourceType\":\"video\",\"num\":\"30\",\"resourceType\":\"video\",\"resourceId\":\"v-" + v.get("list") + "\"}"), "\"id\":\"(\\d+)\""));
        v.put("item2", find(console.run("trainingcloud item {\"list\":\"" + v.get("list") + "\",\"category\":\"intro\",\"title\":\"Own page\","
                + "\"sourceType\":\"doc\",\"num\":\"3\",\"resourceType\":\"customization\",\"url\":\"http://example.invalid/page\"}"), "\"id\":\"(\\d+)\""));
        console.run("sql INSERT INTO t_bos_usertype (fid, fcategory) VALUES (1, '1')",
                "sql INSERT INTO t_bos_user (fid, fnumber, fname, fenable, fisforbidden) VALUES (1001, 'alice', 'Alice', '1', '0'), (1002, 'bob', 'Bob', '1', '0')",
                "sql INSERT INTO t_bos_user_usertypes (fpkid, fid, fbasedataid) VALUES (1, 1001, 1), (2, 1002, 1)",
                "sql INSERT INTO t_ricc_cloudaccount (fid, fuser, fuid) VALUES (1, 1001, '" + v.get("uid1") + "'), (2, 1002, '" + v.get("uid2") + "')");
        console.run("service kd.sys.ricc.business.training.TrainCourseUtils syncCourseList");
        v.put("assign", find(console.run("sql SELECT a.fid FROM t_ricc_courseassign a JOIN t_ricc_courselist l ON a.fcourselist = l.fid WHERE l.fcourselistid = '"
                + v.get("list") + "'"), "\n(\\d+)"));
        console.run("service kd.sys.ricc.business.training.TrainCourseUtils addTrainees [{\"@class\":\"kd.bos.entity.datamodel.ListSelectedRowCollection\","
                + "\"value\":[{\"pkv\":1001},{\"pkv\":1002}]},[{\"pkv\":" + v.get("assign") + "}]]");
        return v;
    }
}
