/*
 * Runs one small job chosen by kind, and casts payload to the type that kind expects, so a
 * mismatched payload throws ClassCastException. Kind 0 resets a dispatcher's retries, kind 1
 * writes a log line while holding Logger.writeLock, and kind 2 reports the last process exit. Any
 * other kind switches a showing ProgressDialog to indeterminate.
 */
package pda.bridge;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import app.core.Logger;
import app.core.ProcessExitReporter;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> ((CallbackDispatcher) payload).resetRetries();
            case 1 -> {
                String entry = (String) payload;
                synchronized (Logger.writeLock) {
                    Logger.writeDailyLog(entry, true);
                }
            }
            case 2 -> {
                Context context = (Context) payload;
                Exception failure;
                try {
                    ProcessExitReporter.reportLastExit(context);
                    return;
                } catch (SecurityException ex) {
                    failure = ex;
                } catch (Exception ex) {
                    failure = ex;
                } catch (Throwable ex) {
                    try {
                        Log.e("ProcessExit", "历史进程退出原因后台任务异常", ex);
                    } catch (Throwable ignored) {
                    }
                    return;
                }
                try {
                    Logger.log(Log.WARN, "ProcessExit", "读取历史进程退出原因失败", failure, "NATIVE");
                } catch (Throwable ex) {
                    try {
                        Log.e("ProcessExit", "读取历史进程退出原因失败", failure);
                    } catch (Throwable ignored) {
                    }
                }
            }
            default -> {
                ProgressDialog pd = (ProgressDialog) payload;
                if (pd.isShowing()) {
                    pd.setIndeterminate(true);
                }
            }
        }
    }
}
