// Stand-in for the host platform's thread pool: each task runs with the given request context set
// on its worker thread; a task that fails is logged.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {

    private static final Log log = LogFactory.getLog(ThreadPool.class);

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable runnable, RequestContext context) {
        executor.execute(() -> {
            RequestContext.set(context);
            try {
                runnable.run();
            } catch (RuntimeException e) {
                log.error("Task failed: {}", e.getMessage(), e);
            } finally {
                RequestContext.remove();
            }
        });
    }

    public <T> Future<T> submit(Callable<T> callable, RequestContext context) {
        return executor.submit(() -> {
            RequestContext.set(context);
            try {
                return callable.call();
            } finally {
                RequestContext.remove();
            }
        });
    }
}
