/*
 * Acts as the uncaught-exception handler. It reports the crash, then synchronously commits a
 * crashed-last-run flag to a private preferences file, and last ends the process.
 */
package app.handlers;

import android.os.Process;

import com.mw.pda.App;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public final App app;

    public CrashHandler(App app) {
        this.app = app;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable crash) {
        try {
            // Each step has its own catch, so a failing report still lets the flag be written.
            try {
                App.reportUncaughtCrash(thread, crash);
            } catch (Throwable reportError) {
                App.logError("崩溃诊断处理失败，继续终止进程", reportError);
            }

            try {
                app.getSharedPreferences("pda_crash", App.MODE_PRIVATE).edit()
                        .putBoolean("crashed_last_run", true)
                        .commit();
            } catch (Throwable prefsError) {
                App.logError("写入崩溃标记失败，继续终止进程", prefsError);
            }
        } finally {
            // The nested finally runs System.exit(10) even if killProcess throws.
            try {
                Process.killProcess(Process.myPid());
            } finally {
                System.exit(10);
            }
        }
    }
}
