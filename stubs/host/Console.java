/*
 * Stand-in for the host platform: the program's start. Reads commands from standard input, one a
 * line (no prompt, so a session can be piped), and prints what the host would show. Lines starting
 * with '#' are comments. A failing command prints its message and the loop goes on.
 *
 * Form commands: open FORMID [PK] [JSON custom params] | list FORMID [JSON] | set FIELD VALUE [ROW] | newrow ENTRY |
 * select ROWS [ENTRY] | click KEY | item KEY [OPKEY] | op KEY | link FIELD ROW | f7 FIELD |
 * event NAME ARGS | confirm yes|no | close [JSON] | back | show | cache KEY VALUE | report FORMID JSON | quit.
 * (item TOOLBAR:ITEM names the toolbar; event KEY:NAME ARGS on a tree view clicks the node ARGS, on a
 * search box searches ARGS; event KEY:upload FILE uploads the local FILE through the upload control.) After each command the started progress bars are ticked until they stop.
 * Any other command goes to the handlers in HANDLERS, tried in order.
 */
package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSON;

import host.form.Host;
import host.form.Reports;
import host.form.ViewFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Console {

    /** A handler of console commands; true when it handled the command. */
    public interface Handler {
        boolean handle(String cmd, String arg, PrintStream out) throws Exception;
    }

    /** Handlers of the commands the form engine does not know, tried in order. Later areas add theirs here. */
    public static final List<Handler> HANDLERS = new ArrayList<>(Arrays.<Handler>asList(
            host.data.DataCommands::handle, host.training.TrainingCommands::handle,
            UpgradeCommands::handle,
            ServiceCommands::handle, IscInitCommands::handle, host.schedule.TaskCommands::handle, host.web.WebCommands::handle));

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        Host.setOut(out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if ("quit".equals(line) || "exit".equals(line)) {
                break;
            }
            try {
                run(line, out);
            } catch (Throwable e) {
                Throwable cause = e;
                while (cause instanceof java.lang.reflect.InvocationTargetException && cause.getCause() != null) {
                    cause = cause.getCause();
                }
                out.println("error: " + (cause.getMessage() == null ? cause.toString() : cause.getMessage()));
                if (Boolean.getBoolean("host.trace")) {
                    cause.printStackTrace(out);
                }
            }
        }
        out.flush();
        System.exit(0);
    }

    /** Runs one command line; then, as the client does, ticks the progress bars that are started. */
    public static void run(String line, PrintStream out) throws Throwable {
        try {
            dispatch(line, out);
        } finally {
            Host.tickProgress();
        }
    }

    private static void dispatch(String line, PrintStream out) throws Throwable {
        int sp = line.indexOf(' ');
        String cmd = sp < 0 ? line : line.substring(0, sp);
        String arg = sp < 0 ? "" : line.substring(sp + 1).trim();
        String[] a = arg.isEmpty() ? new String[0] : arg.split("\\s+");
        switch (cmd) {
            case "open": {
                BillShowParameter p = new BillShowParameter();
                p.setFormId(a[0]);
                int brace = arg.indexOf('{');
                if (brace > 0) {
                    // custom params of the opener: open FORMID [PK] JSON
                    p.setCustomParams(JSON.parseObject(arg.substring(brace)));
                    a = arg.substring(0, brace).trim().split("\\s+");
                }
                if (host.misc.HostMeta.idByNumber(a[0]) == null) {
                    // neither the app's metadata nor the data centre's designer metadata holds the form
                    throw new IllegalArgumentException("form " + a[0] + " does not exist");
                }
                if (a.length > 1) {
                    p.setPkId(parsePk(a[1]));
                    p.setStatus(kd.bos.bill.OperationStatus.EDIT);
                }
                FormView view = ViewFactory.open(p, Host.current());
                if (view != null) {
                    out.println("opened " + view.getFormId() + " page=" + view.getPageId());
                }
                return;
            }
            case "list": {
                ListShowParameter p = new ListShowParameter();
                p.setFormId("bos_list");
                p.setBillFormId(a[0]);
                if (arg.indexOf('{') > 0) {
                    // custom params of the opener: list FORMID JSON
                    p.setCustomParams(JSON.parseObject(arg.substring(arg.indexOf('{'))));
                }
                ViewFactory.open(p, Host.current());
                return;
            }
            case "set": {
                FormView view = view();
                String field = a[0];
                String rest = arg.substring(field.length()).trim();
                Integer row = null;
                String value = rest;
                int last = rest.lastIndexOf(' ');
                if (last > 0 && rest.substring(last + 1).matches("\\d+")
                        && ViewFactory.entryOf(view.getEntityId(), field) != null) {
                    row = Integer.valueOf(rest.substring(last + 1));
                    value = rest.substring(0, last);
                }
                if ("null".equals(value)) {
                    value = null;
                }
                if (row == null) {
                    view.getModel().setValue(field, value);
                } else {
                    // the edited cell's row becomes the focused row, as a click on it does
                    view.selectEntryRows(ViewFactory.entryOf(view.getEntityId(), field), new int[] {row});
                    view.getModel().setValue(field, value, row);
                }
                out.println(field + " = " + ViewFactory.text(row == null ? view.getModel().getValue(field)
                        : view.getModel().getValue(field, row)));
                return;
            }
            case "newrow": {
                FormView view = view();
                int row = view.getModel().createNewEntryRow(a[0]);
                out.println(a[0] + " row " + row);
                return;
            }
            case "select": {
                FormView view = view();
                int[] rows = parseRows(a.length == 0 ? "" : a[0]);
                if (view instanceof ListView) {
                    ((ListView) view).select(rows);
                    out.println("selected " + Arrays.toString(rows));
                    return;
                }
                String entry = a.length > 1 ? a[1] : firstEntry(view);
                if (entry == null) {
                    throw new IllegalArgumentException("select: name the entry (select ROWS ENTRY)");
                }
                view.selectEntryRows(entry, rows);
                out.println("selected " + entry + " " + Arrays.toString(rows));
                return;
            }
            case "click":
                view().fireClick(a[0]);
                return;
            case "item":
                view().fireItemClick(a[0], a.length > 1 ? a[1] : null);
                return;
            case "op":
                view().invokeOperation(a[0]);
                return;
            case "link":
                view().fireHyperLink(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 0);
                return;
            case "f7":
                view().fireF7(a[0]);
                return;
            case "event": {
                String name = a[0];
                String rest = arg.substring(name.length()).trim();
                int dot = name.indexOf(':');
                String key = dot > 0 ? name.substring(0, dot) : name;
                String eventName = dot > 0 ? name.substring(dot + 1) : name;
                view().fireCustomEvent(key, eventName, rest);
                return;
            }
            case "confirm":
                view().answerConfirm("yes".equalsIgnoreCase(arg) || "ok".equalsIgnoreCase(arg) || "y".equalsIgnoreCase(arg));
                return;
            case "close": {
                FormView view = view();
                if (!arg.isEmpty()) {
                    // Keys stay in the order typed: a returned map's order can carry meaning (install order).
                    view.returnDataToParent(JSON.parse(arg, com.alibaba.fastjson.parser.Feature.OrderedField));
                }
                view.close();
                current(out);
                return;
            }
            case "back": {
                FormView view = view();
                if (view.getParentFormView() == null) {
                    throw new IllegalStateException("no parent page");
                }
                Host.setCurrent(view.getParentFormView());
                current(out);
                return;
            }
            case "show":
                view().show();
                return;
            case "cache": {
                // what a page that is not in the app keeps for the pages it opens (e.g. a parent's filter)
                String key = a[0];
                view().getPageCache().put(key, arg.substring(key.length()).trim());
                out.println("page cache " + key + " = " + view().getPageCache().get(key));
                return;
            }
            case "report":
                Reports.query(a[0], arg.substring(a[0].length()).trim(), out);
                return;
            default:
                for (Handler h : HANDLERS) {
                    if (h.handle(cmd, arg, out)) {
                        return;
                    }
                }
                throw new IllegalArgumentException("unknown command: " + cmd);
        }
    }

    private static void current(PrintStream out) {
        FormView view = Host.current();
        out.println(view == null ? "no open page" : "current " + view.getFormId() + " page=" + view.getPageId());
    }

    private static FormView view() {
        FormView view = Host.current();
        if (view == null) {
            throw new IllegalStateException("no open page (use open or list)");
        }
        return view;
    }

    private static Object parsePk(String s) {
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    private static int[] parseRows(String s) {
        if (s.isEmpty()) {
            return new int[0];
        }
        String[] parts = s.split(",");
        int[] rows = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            rows[i] = Integer.parseInt(parts[i].trim());
        }
        return rows;
    }

    private static String firstEntry(FormView view) {
        List<String> entries = host.form.FieldMeta.entries(view.getEntityId(), new ArrayList<String>());
        return entries.isEmpty() ? null : entries.get(0);
    }
}
