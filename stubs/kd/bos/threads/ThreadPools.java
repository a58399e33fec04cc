/* Stand-in for the host platform: factory of thread pools and one-off threads. */
package kd.bos.threads;

import host.schedule.Contexts;
import kd.bos.context.RequestContext;

public final class ThreadPools {

    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    /** Runs the work once on a new thread carrying the caller's context. */
    public static void executeOnce(String name, Runnable task) {
        RequestContext ctx = Contexts.capture();
        Thread t = new Thread(() -> {
            Contexts.install(ctx);
            task.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
