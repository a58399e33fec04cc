/*
 * Stand-in for the host platform: console commands of the outside training cloud.
 *
 *   trainingcloud PORT                  start the cloud on 127.0.0.1 (0 = any free port); sets the
 *                                       app's setting ricc.training.url and prints the URL
 *   trainingcloud stop
 *   trainingcloud secret PRODUCTNO      issue a secret (what the community gives for a serial number)
 *   trainingcloud account NAME          open a cloud account; prints its uid
 *   trainingcloud list JSON             add/change a course list {id?, title, recommendation, quiz, requirement}
 *   trainingcloud removelist ID
 *   trainingcloud item JSON             add/change an item {id?, list, category, title, sourceType, num,
 *                                       resourceType, url, resourceId}
 *   trainingcloud removeitem ID
 *   trainingcloud learn UID ITEMID STATUS   a learning report (1 = complete, else learning)
 *   trainingcloud quiz UID LISTID SCORES PASS  a quiz answer (PASS 1/0)
 *   trainingcloud show                  the cloud's state
 */
package host.training;

import java.io.PrintStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class TrainingCommands {

    private TrainingCommands() {
    }

    public static boolean handle(String cmd, String arg, PrintStream out) throws Exception {
        if (!"trainingcloud".equals(cmd)) {
            return false;
        }
        TrainingCloud cloud = TrainingCloud.get();
        String a = arg == null ? "" : arg.trim();
        int sp = a.indexOf(' ');
        String sub = sp < 0 ? a : a.substring(0, sp);
        String rest = sp < 0 ? "" : a.substring(sp + 1).trim();
        String[] w = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        if (sub.matches("\\d+")) {
            out.println("trainingcloud " + cloud.start(Integer.parseInt(sub)));
            return true;
        }
        switch (sub) {
            case "stop":
                cloud.stop();
                out.println("trainingcloud stopped");
                break;
            case "secret":
                out.println("secret " + cloud.issueSecret(rest));
                break;
            case "account":
                out.println("uid " + cloud.addAccount(rest));
                break;
            case "list":
                out.println("list " + cloud.putList(JSON.parseObject(rest)).toJSONString());
                break;
            case "removelist":
                out.println(cloud.removeList(rest) ? "removed" : "no such list");
                break;
            case "item":
                out.println("item " + cloud.putItem(JSON.parseObject(rest)).toJSONString());
                break;
            case "removeitem":
                out.println(cloud.removeItem(rest) ? "removed" : "no such item");
                break;
            case "learn":
                need(w, 3, "trainingcloud learn UID ITEMID STATUS");
                out.println("learn " + cloud.learn(w[0], w[1], Integer.parseInt(w[2])).toJSONString());
                break;
            case "quiz":
                need(w, 4, "trainingcloud quiz UID LISTID SCORES PASS");
                out.println("quiz " + cloud.answer(w[0], w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3])).toJSONString());
                break;
            case "show":
                JSONObject s = cloud.snapshot();
                out.println(JSON.toJSONString(s, SerializerFeature.PrettyFormat));
                break;
            default:
                throw new IllegalArgumentException("usage: trainingcloud PORT|stop|secret|account|list|removelist|item|removeitem|learn|quiz|show");
        }
        return true;
    }

    private static void need(String[] w, int n, String usage) {
        if (w.length < n) {
            throw new IllegalArgumentException("usage: " + usage);
        }
    }
}
