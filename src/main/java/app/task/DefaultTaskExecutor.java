/*
 * Task base with a main-thread check: isMainThread is true only when the calling thread is the
 * main Looper's thread.
 */
package app.task;

import android.os.Looper;

import java.util.concurrent.Executors;

import executor.AbstractTaskBase;

public final class DefaultTaskExecutor extends AbstractTaskBase {

    public Object value;

    public DefaultTaskExecutor() {
        // The pool is created but not kept
        Executors.newFixedThreadPool(4, new PoolThreadFactory());
    }

    public final boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
