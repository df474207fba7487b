// Stand-in for the platform's thread pools; the stand-in runs work inline, in order, so a run's
// results are all there when the entry returns.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import com.google.common.util.concurrent.MoreExecutors;

public class ThreadPools {
    private ThreadPools() {
    }

    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool();
    }

    public static ExecutorService newCachedExecutorService(String name, int coreSize, int maxSize) {
        // The sizes are ignored and tasks run on the calling thread, where the platform's pool
        // runs them on its own threads.
        return MoreExecutors.newDirectExecutorService();
    }
}
