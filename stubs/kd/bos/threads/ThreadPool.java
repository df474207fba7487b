// Stand-in for the platform's named thread pool; the stand-in runs work inline, in order.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {
    public <T> Future<T> submit(Callable<T> task, RequestContext context) {
        CompletableFuture<T> future = new CompletableFuture<>();
        try {
            future.complete(task.call());
        } catch (Exception e) {
            future.completeExceptionally(e);
        }
        return future;
    }

    public void execute(Runnable task, RequestContext context) {
        task.run();
    }
}
