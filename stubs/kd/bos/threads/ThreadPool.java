/* Stand-in for the host platform: a named pool of worker threads that carry the caller's context. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import host.schedule.Contexts;
import kd.bos.context.RequestContext;

public class ThreadPool {

    private final String name;
    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        this.name = name;
        AtomicInteger n = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(Math.max(1, size), r -> {
            Thread t = new Thread(r, name + "-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext ctx = Contexts.capture();
        return executor.submit(() -> {
            Contexts.install(ctx);
            return task.call();
        });
    }

    public Future<?> submit(Runnable task) {
        RequestContext ctx = Contexts.capture();
        return executor.submit(() -> {
            Contexts.install(ctx);
            task.run();
        });
    }

    /** No new work; running work finishes. */
    public void close() {
        executor.shutdown();
    }
}
