// Stand-in for the host platform's distributed lock, within this process: one lock per key, which
// unlock or forceUnlock may release from any thread.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DLock {

    private static final Map<String, Semaphore> LOCKS = new ConcurrentHashMap<>();

    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    private static Semaphore lockOf(String key) {
        return LOCKS.computeIfAbsent(key, k -> new Semaphore(1));
    }

    public boolean tryLock(long waitMillis) throws InterruptedException {
        return lockOf(key).tryAcquire(waitMillis, TimeUnit.MILLISECONDS);
    }

    public void unlock() {
        forceUnlock(key);
    }

    public static void forceUnlock(String key) {
        Semaphore lock = lockOf(key);
        synchronized (lock) {
            if (lock.availablePermits() == 0) {
                lock.release();
            }
        }
    }
}
