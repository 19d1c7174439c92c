package app.core;

public final class LogCleanupTask implements Runnable {
    // 0 = delete expired logs, anything else = no-op.
    public final int action;

    /**
     * Action 0 deletes expired logs under the write lock; any other action does nothing.
     */
    public LogCleanupTask(int action) {
        this.action = action;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0:
                synchronized (Logger.writeLock) {
                    Logger.deleteExpiredLogs();
                    return;
                }
            // Flush submits this no-op and waits on it, and the single-thread writer runs tasks in
            // order.
            default:
                {
                    // No-op; lets callers wait for earlier queued writes.
                    return;
                }
        }
    }
}
