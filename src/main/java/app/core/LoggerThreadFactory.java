/*
 * Names every executor thread "Logger-IO" and stores it in Logger.loggerThread, which logFatal
 * uses to detect it is running on the writer.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LoggerThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable r) {
        Thread thread = Executors.defaultThreadFactory().newThread(r);
        thread.setName("Logger-IO");
        Logger.loggerThread.set(thread);
        return thread;
    }
}
