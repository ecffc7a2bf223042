/*
 * Offers two platform thread pools and a string map kept per thread. Each submitted task gets a
 * request context built for the thread pool when it is submitted, and the thread-local map has to
 * be cleared with removeThreadLocal when a task is done.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContextCreator;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public final class RecallThreadUtils {

    private RecallThreadUtils() {
    }

    /**
     * Fixed pool of 5 threads for fire-and-forget work through execute.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("chatbi-recall-vector-threadPool", 5, "gai");

    public static void execute(Runnable runnable) {
        THREAD_POOL.execute(runnable, RequestContextCreator.createForThreadPool());
    }

    private static final ThreadPool RECALL_THREAD_POOL = ThreadPools.newCachedThreadPool("chatbi-recall-threadPool",
            1, 10, "gai");

    public static <T> Future<T> sumbit(Callable<T> callable) {
        // Returns the Future so the caller can wait for the result; the context is created in the
        // calling thread when the task is submitted.
        return RECALL_THREAD_POOL.submit(callable, RequestContextCreator.createForThreadPool());
    }

    private static ThreadLocal<Map<String, String>> THREAD_LOCAL = new ThreadLocal<>();

    public static void setThreadLocal(String key, String value) {
        Map<String, String> cache = THREAD_LOCAL.get();
        if (cache == null) {
            // The map is created on the first write, so getThreadLocal returns null until some key
            // has been set on this thread.
            cache = new HashMap<>(2);
        }
        cache.put(key, value);
        THREAD_LOCAL.set(cache);
    }

    public static String getThreadLocal(String key) {
        Map<String, String> cache = THREAD_LOCAL.get();
        if (cache == null) {
            return null;
        } else {
            return cache.get(key);
        }
    }

    /**
     * Pool threads are reused, so values left in place would be seen by later tasks on the same
     * thread unless this is called.
     */
    public static void removeThreadLocal() {
        THREAD_LOCAL.remove();
    }
}
