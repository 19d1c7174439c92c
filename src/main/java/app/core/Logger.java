/*
 * Writes each entry to logcat and, once enabled is true and logDir is set, also to per-day files
 * in logDir. Ordinary entries are formatted on the caller's thread and queued on a single-threaded
 * executor whose thread is recorded in loggerThread. Fatal entries also get a timestamped crash
 * file, and a caller on another thread waits until its queued task finishes. writeLock guards the
 * shared day-file state. A change of date switches to new file names and prunes files older than
 * seven days.
 */
package app.core;

import android.util.Log;

import app.handlers.DateFormatUtils;
import app.util.StringUtils;
import pda.bridge.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class Logger {
    /**
     * Values 2 to 6 equal android.util.Log's VERBOSE through ERROR constants; 100 is a separate
     * fatal level that logcat receives as an error with a "[FATAL]" prefix.
     */
    private static final int LOG_VERBOSE = 2;
    private static final int LOG_DEBUG = 3;
    private static final int LOG_INFO = 4;
    private static final int LOG_WARN = 5;
    private static final int LOG_ERROR = 6;
    private static final int LOG_FATAL = 100;

    /**
     * False by default; until it is set, log and logFatal reach logcat only and flush returns at
     * once.
     */
    public static final AtomicBoolean enabled = new AtomicBoolean(false);
    /**
     * Set by LoggerThreadFactory. logFatal compares against it because blocking on a future from
     * the executor's only thread would deadlock.
     */
    public static final AtomicReference<Thread> loggerThread = new AtomicReference<>();

    public static final DateTimeFormatter dateFormat = DateFormatUtils.dateFormatter();
    public static final DateTimeFormatter timeFormat = DateFormatUtils.timeFormatter();
    public static final DateTimeFormatter fileStampFormat = DateFormatUtils.fileTimestampFormatter();

    /**
     * A single thread runs queued tasks one at a time in submission order.
     */
    public static final ExecutorService writerExecutor =
            Executors.newSingleThreadExecutor(new LoggerThreadFactory());

    /**
     * Null keeps log and logFatal logcat-only even while enabled is true.
     */
    public static File logDir;
    /**
     * Day cache: writeDailyLog rebuilds both file names whenever the formatted date differs from
     * this value.
     */
    public static String currentLogDate;
    public static File todayLogFile;
    public static File todayErrorLogFile;
    public static final Object writeLock = new Object();
    /**
     * Generated once when the class loads and stamped into every entry, so lines from different
     * process runs can be told apart.
     */
    public static final String sessionId = UUID.randomUUID().toString();

    public static void logFatal(String tag, Throwable throwable) {
        if (!enabled.get() || logDir == null) {
            logToLogcat(LOG_FATAL, "PdaApp", tag, throwable);
            return;
        }

        final String entry;
        try {
            entry = formatEntry(LOG_FATAL, "PdaApp", tag, throwable, "NATIVE");
            // Off the writer thread, the entry is queued as a DispatchTask, the crash file is
            // written here, and then the caller blocks until the queued task completes.
            if (Thread.currentThread() != loggerThread.get()) {
                DispatchTask dispatchTask = new DispatchTask(1, entry);
                Future<?> future = null;
                try {
                    future = writerExecutor.submit(dispatchTask);
                } catch (RejectedExecutionException e) {
                    logToLogcat(LOG_ERROR, "Logger", "致命日志队列不可用，改为同步写入", e);
                }
                synchronized (writeLock) {
                    writeCrashFile(entry);
                }
                if (future == null) {
                    dispatchTask.run();
                } else {
                    awaitFatalTask(future);
                }
            } else {
                synchronized (writeLock) {
                    writeDailyLog(entry, true);
                }
                synchronized (writeLock) {
                    writeCrashFile(entry);
                }
            }
        } catch (Exception e) {
            logToLogcat(LOG_ERROR, "Logger", "记录致命日志失败", e);
        } finally {
            // Runs on every enabled path, including after a failure, so logcat always gets the
            // fatal entry once.
            logToLogcat(LOG_FATAL, "PdaApp", tag, throwable);
        }
    }

    /**
     * An interrupt does not end the wait: it is remembered, get is retried, and the interrupt flag
     * is restored on exit. A task failure or cancellation is logged and ends the wait.
     */
    private static void awaitFatalTask(Future<?> future) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    future.get();
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (ExecutionException e) {
                    logToLogcat(LOG_ERROR, "Logger", "致命日志任务执行失败", e);
                    return;
                } catch (CancellationException e) {
                    logToLogcat(LOG_ERROR, "Logger", "致命日志任务被取消", e);
                    return;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Logcat gets the entry at once, while file output is queued; ERROR and FATAL levels are
     * flagged for the error file as well. Formatting happens before queuing, so the recorded time
     * and thread name are the caller's, not the writer thread's.
     */
    public static void log(int level, String tag, String message, Throwable throwable, String source) {
        logToLogcat(level, tag, message, throwable);
        if (!enabled.get() || logDir == null) {
            return;
        }

        String entry = formatEntry(level, tag, message, throwable, source);
        boolean error = level == LOG_ERROR || level == LOG_FATAL;
        writerExecutor.execute(new BackgroundTask(entry, error, 3));
    }

    public static void logInfo(String tag, String message) {
        log(LOG_INFO, tag, message, null, "NATIVE");
    }

    public static void logWarn(String tag, String message) {
        log(LOG_WARN, tag, message, null, "NATIVE");
    }

    public static void logError(String tag, String message) {
        log(LOG_ERROR, tag, message, null, "NATIVE");
    }

    public static void logError(String tag, String message, Throwable throwable) {
        log(LOG_ERROR, tag, message, throwable, "NATIVE");
    }

    /**
     * Returns at once when disabled; any exception while waiting, an interrupt included, is
     * swallowed.
     */
    public static void flush() {
        if (!enabled.get()) {
            return;
        }
        try {
            // The no-op task completes only after all earlier queued writes.
            writerExecutor.submit(new LogCleanupTask(1)).get();
        } catch (Exception ignored) {
        }
    }

    /**
     * tag must be non-null because isEmpty is called on it; an empty tag becomes "Unknown" and a
     * null message an empty string. Levels outside the known set log at info.
     */
    public static void logToLogcat(int level, String tag, String message, Throwable throwable) {
        String safeTag = tag.isEmpty() ? "Unknown" : tag;
        String safeMessage = message == null ? "" : message;
        switch (level) {
            case LOG_VERBOSE:
                if (throwable == null) {
                    Log.v(safeTag, safeMessage);
                } else {
                    Log.v(safeTag, safeMessage, throwable);
                }
                break;
            case LOG_DEBUG:
                if (throwable == null) {
                    Log.d(safeTag, safeMessage);
                } else {
                    Log.d(safeTag, safeMessage, throwable);
                }
                break;
            case LOG_INFO:
                if (throwable == null) {
                    Log.i(safeTag, safeMessage);
                } else {
                    Log.i(safeTag, safeMessage, throwable);
                }
                break;
            case LOG_WARN:
                if (throwable == null) {
                    Log.w(safeTag, safeMessage);
                } else {
                    Log.w(safeTag, safeMessage, throwable);
                }
                break;
            case LOG_ERROR:
                if (throwable == null) {
                    Log.e(safeTag, safeMessage);
                } else {
                    Log.e(safeTag, safeMessage, throwable);
                }
                break;
            case LOG_FATAL:
                // Example: message "boom" prints as "[FATAL] boom", while an empty or null message
                // prints just "[FATAL]".
                String fatalMessage = safeMessage.isEmpty() ? "[FATAL]" : "[FATAL] " + safeMessage;
                if (throwable == null) {
                    Log.e(safeTag, fatalMessage);
                } else {
                    Log.e(safeTag, fatalMessage, throwable);
                }
                break;
            default:
                if (throwable == null) {
                    Log.i(safeTag, safeMessage);
                } else {
                    Log.i(safeTag, safeMessage, throwable);
                }
                break;
        }
    }

    /**
     * Example: level 5, tag "Net", message "timeout" and a null source give "[<time>] [WARN/Net]
     * [pid=<pid>] [thread=<name>] [session=<id>] [source=NATIVE] timeout". Level 4 and any unknown
     * level print as INFO.
     */
    public static String formatEntry(int level, String tag, String message, Throwable throwable, String source) {
        String time = LocalDateTime.now().format(timeFormat);
        int pid = android.os.Process.myPid();
        String thread = Thread.currentThread().getName();
        String levelName;
        switch (level) {
            case LOG_VERBOSE:
                levelName = "VERBOSE";
                break;
            case LOG_DEBUG:
                levelName = "DEBUG";
                break;
            case LOG_WARN:
                levelName = "WARN";
                break;
            case LOG_ERROR:
                levelName = "ERROR";
                break;
            case LOG_FATAL:
                levelName = "FATAL";
                break;
            default:
                levelName = "INFO";
                break;
        }

        String stack = "";
        if (throwable != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            throwable.printStackTrace(printWriter);
            printWriter.flush();
            stack = writer.toString();
            // Trim trailing CR/LF.
            int end = stack.length();
            // Walks back past every trailing CR and LF, so a trace ending in "\r\n" loses both
            // characters and appendLine's single newline is the only one after the entry.
            while (end > 0) {
                char c = stack.charAt(end - 1);
                if (c != '\n' && c != '\r') break;
                end -= 1;
            }
            if (end != stack.length()) {
                stack = stack.substring(0, end);
            }
        }

        StringBuilder sb = new StringBuilder(192);
        sb.append('[')
                .append(StringUtils.orDefault(time, "unknown-time"))
                .append("] [")
                .append(levelName)
                .append('/')
                .append(StringUtils.orDefault(tag, "Unknown"))
                .append("] [pid=")
                .append(pid)
                .append("] [thread=")
                .append(StringUtils.orDefault(thread, "unknown"))
                .append("] [session=")
                .append(StringUtils.orDefault(sessionId, "unknown"))
                .append("] [source=")
                .append(StringUtils.orDefault(source, "NATIVE"))
                .append("] ")
                .append(StringUtils.orDefault(message, ""));
        // The trace follows on new lines, so one entry can span several lines of the file.
        if (stack != null && !stack.isEmpty()) {
            sb.append('\n').append(stack);
        }
        return sb.toString();
    }

    /**
     * Not synchronized itself; logFatal holds writeLock around it. Each append is caught on its
     * own, so a failure on the error file still leaves the main file written, and the other way
     * round.
     */
    public static void writeDailyLog(String entry, boolean writeErrorLog) {
        try {
            String today = LocalDate.now().format(dateFormat);
            // On the first call, or when an entry is written after the date string changes, both
            // names move to the new day and expired files are pruned once for that switch.
            if (todayLogFile == null || !today.equals(currentLogDate)) {
                currentLogDate = today;
                todayLogFile = new File(logDir, today + ".log");
                todayErrorLogFile = new File(logDir, today + "-error.log");
                deleteExpiredLogs();
            }

            try {
                appendLine(todayLogFile, entry);
            } catch (Exception e) {
                logToLogcat(LOG_ERROR, "Logger", "写入完整日志文件失败", e);
            }
            if (writeErrorLog) {
                try {
                    appendLine(todayErrorLogFile, entry);
                } catch (Exception e) {
                    logToLogcat(LOG_ERROR, "Logger", "写入错误日志文件失败", e);
                }
            }
        } catch (Exception e) {
            logToLogcat(LOG_ERROR, "Logger", "准备日志文件失败", e);
        }
    }

    /**
     * Deletes only files that LogFileFilter accepts. A missing directory or a failed or null
     * listing returns quietly, and one file's failure is logged without stopping the rest.
     */
    public static void deleteExpiredLogs() {
        if (logDir == null || !logDir.exists()) {
            return;
        }

        File[] files;
        try {
            files = logDir.listFiles(new LogFileFilter());
        } catch (Exception e) {
            logToLogcat(LOG_ERROR, "Logger", "读取日志目录失败", e);
            return;
        }

        if (files == null) {
            return;
        }

        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, so a file last modified eight days ago is
        // deleted and one from six days ago is kept.
        long cutoff = System.currentTimeMillis() - 7L * 24L * 60L * 60L * 1000L;
        for (File file : files) {
            try {
                // The && means delete runs only for files past the cutoff, and the info line is
                // logged only when the delete succeeds.
                if (file.lastModified() < cutoff && file.delete()) {
                    logToLogcat(LOG_INFO, "Logger", "清理过期日志: " + file.getName(), null);
                }
            } catch (Exception e) {
                logToLogcat(LOG_ERROR, "Logger", "清理过期日志失败: " + file.getName(), e);
            }
        }
    }

    /**
     * Each call names its file from the current fileStampFormat value, and two calls within the
     * same stamp append to the same file. The sweep prunes these files only if the stamp matches
     * LogFileFilter's crash pattern.
     */
    public static void writeCrashFile(String entry) {
        try {
            String stamp = LocalDateTime.now().format(fileStampFormat);
            File file = new File(logDir, "crash-" + stamp + ".log");
            try {
                appendLine(file, entry);
            } catch (Exception e) {
                logToLogcat(LOG_ERROR, "Logger", "写入崩溃日志失败", e);
            }
        } catch (Exception e) {
            logToLogcat(LOG_ERROR, "Logger", "准备崩溃日志文件失败", e);
        }
    }

    /**
     * Opens the file in append mode and closes it through try-with-resources on every call, so no
     * handle stays open between entries. Each entry is written as UTF-8 followed by one newline.
     */
    public static void appendLine(File file, String entry) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

}
