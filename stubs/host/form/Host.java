/* Stand-in for the host platform: the form engine's shared state (open views by page id, the view the console works on, where output goes) and the client's progress ticks. */
package host.form;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mvc.form.FormView;

public final class Host {

    private static volatile PrintStream out = System.out;
    private static final Map<String, FormView> VIEWS = new ConcurrentHashMap<>();
    private static final AtomicLong PAGE_SEQ = new AtomicLong(1000);
    private static volatile FormView current;

    private Host() {
    }

    public static void setOut(PrintStream stream) {
        out = stream;
    }

    /** Prints one line of what the host shows. */
    public static void print(String line) {
        out.println(line);
    }

    public static String newPageId() {
        return "page" + PAGE_SEQ.incrementAndGet();
    }

    public static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static void unregister(FormView view) {
        VIEWS.remove(view.getPageId());
        if (current == view) {
            current = view.getParentFormView();
        }
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    public static FormView current() {
        return current;
    }

    public static void setCurrent(FormView view) {
        current = view;
    }

    /**
     * Ticks the started progress bars of the open pages, as the client does while a progress page
     * shows, until none is started (or a confirm waits, or host.progressTimeout seconds, default 600, pass).
     */
    public static void tickProgress() throws InterruptedException {
        long end = System.currentTimeMillis() + Long.getLong("host.progressTimeout", 600L) * 1000L;
        while (System.currentTimeMillis() < end) {
            boolean ticked = false;
            for (FormView view : new java.util.ArrayList<>(VIEWS.values())) {
                ticked |= view.tickProgress();
            }
            if (!ticked) {
                return;
            }
            Thread.sleep(100L);
        }
        print("[progress] still running after the timeout");
    }
}
