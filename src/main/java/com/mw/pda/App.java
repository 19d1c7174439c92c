/*
 * Sets up process-wide services when the application starts, and reports uncaught crashes before
 * the process ends. onCreate points the shared Logger static state (logDir, enabled,
 * writerExecutor) at a logs folder and installs CrashHandler as the default uncaught handler. It
 * also starts an exit-history reporter on Android 11 and later, lifts StrictMode thread limits and
 * logs device details. reportUncaughtCrash runs ReportTask on a daemon thread and waits at most
 * 3000 ms for it. logError is the last-resort Logcat writer and never throws.
 */
package com.mw.pda;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import app.core.LogCleanupTask;
import app.core.Logger;
import app.handlers.CrashHandler;

import app.tasks.ReportTask;

import pda.bridge.DispatchTask;

import java.io.File;

/**
 * 应用启动入口。
 * <p>
 * 初始化流程包括：Logger、全局异常捕获、进程退出历史、StrictMode
 * 以及设备信息日志。
 * </p>
 *
 * <ul>
 *   <li>{@link #onCreate()} — 初始化 Logger、异常捕获、StrictMode、输出设备信息</li>
 *   <li>{@link #reportUncaughtCrash(Thread, Throwable)} — 启动崩溃诊断线程并最多等待 3 秒</li>
 *   <li>{@link #logError(String, Throwable)} — 崩溃诊断兜底错误日志</li>
 * </ul>
 *
 * @see Logger
 */
public class App extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        // 第一步：初始化 Logger，确保日志目录就绪
        // Skips setup when Logger is already enabled, so a second onCreate in the same process
        // does not repeat the directory or cleanup work.
        if (!Logger.enabled.get()) {
            Context context = getApplicationContext();
            File externalDir = context.getExternalFilesDir(null);
            // getExternalFilesDir can return null, for example when shared storage is unavailable.
            // The internal files directory is then used, so logDir is always assigned in this
            // branch.
            File baseDir = externalDir == null ? context.getFilesDir() : externalDir;
            Logger.logDir = new File(baseDir, "logs");
            // When the folder is missing and cannot be created, enabled stays false. No cleanup
            // task is queued, and the device-info block further down is skipped.
            if (!Logger.logDir.exists() && !Logger.logDir.mkdirs()) {
                Log.e("Logger", "创建日志目录失败: " + Logger.logDir.getAbsolutePath());
            } else {
                // enabled is set before the cleanup task is queued on writerExecutor, so the task
                // runs with logging already switched on.
                Logger.enabled.set(true);
                LogCleanupTask task = new LogCleanupTask(0);
                Logger.writerExecutor.execute(task);
                Log.i("Logger", "Logger 初始化完成, 日志目录: " + Logger.logDir.getAbsolutePath());
            }
        }

        // 第二步：全局崩溃捕获，设置后由 CrashHandler 接管未捕获异常
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // 第三步：读取 Android 11+ 历史进程退出原因
        // ApplicationExitInfo history needs API 30 (Android 11), so older devices only get a note
        // in the log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.logInfo("ProcessExit", "历史进程退出原因: 当前 Android 版本不支持");
        } else {
            try {
                // Daemon thread, so the exit-history work cannot hold the process open. If
                // starting it fails, the error goes to Logger, then to Logcat, and is otherwise
                // dropped.
                Thread exitThread = new Thread(new DispatchTask(2, this), "pda-exit-reporter");
                exitThread.setDaemon(true);
                exitThread.start();
            } catch (Throwable startThrowable) {
                try {
                    Logger.log(Log.WARN, "ProcessExit", "启动历史进程退出原因线程失败", startThrowable, "NATIVE");
                } catch (Throwable logThrowable) {
                    try {
                        Log.e("ProcessExit", "启动历史进程退出原因线程失败", startThrowable);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        // 第四步：StrictMode 允许一切策略
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // 第五步：输出启动标识和完整设备信息到日志
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        Logger.logInfo("PdaApp", "PDA Shell 启动 | 设备: " + model + " | Android: " + release);
        if (Logger.enabled.get()) {
            Logger.logInfo("Logger", "========== 设备信息 ==========");
            Logger.logInfo("Logger", "厂商: " + Build.MANUFACTURER);
            Logger.logInfo("Logger", "型号: " + model);
            Logger.logInfo("Logger", "品牌: " + Build.BRAND);
            Logger.logInfo("Logger", "设备: " + Build.DEVICE);
            Logger.logInfo("Logger", "Android: " + release + " (SDK " + Build.VERSION.SDK_INT + ")");
            File logDir = Logger.logDir;
            // A null logDir prints as an empty path instead of throwing.
            Logger.logInfo("Logger", "日志目录: " + (logDir == null ? "" : logDir.getAbsolutePath()));
            Logger.logInfo("Logger", "==============================");
        }
    }

    /**
     * 记录 UncaughtExceptionHandler 捕获的未处理异常。
     *
     * @param thread    抛出异常的线程
     * @param throwable 未捕获的异常
     */
    public static void reportUncaughtCrash(Thread thread, Throwable throwable) {
        String message = "未捕获异常 on " + thread.getName();
        Thread reporterThread;
        try {
            // 创建独立的崩溃诊断线程
            reporterThread = new Thread(
                new ReportTask(message, throwable, 2),
                "pda-crash-diagnostics"
            );
            reporterThread.setDaemon(true);
            reporterThread.start();
        } catch (Throwable startThrowable) {
            // If the reporter thread cannot start, the original crash and the start failure both
            // go straight to Logcat, and the method returns without waiting.
            logError(message, throwable);
            logError("启动崩溃诊断线程失败，继续终止进程", startThrowable);
            return;
        }

        // 最多等待崩溃诊断线程 3 秒
        try {
            // join returns when the reporter ends or after 3000 ms. Example: if diagnostics finish
            // in 800 ms, isAlive is false and the method returns quietly; if they are still
            // running at 3000 ms, control falls through to the timeout message below.
            reporterThread.join(3000L);
            if (!reporterThread.isAlive()) {
                return;
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, which join cleared, before the crash path carries on.
            Thread.currentThread().interrupt();
            logError("等待崩溃诊断被中断，继续终止进程", interrupted);
            return;
        } catch (Throwable waitThrowable) {
            logError("等待崩溃诊断失败，继续终止进程", waitThrowable);
            return;
        }
        try {
            Log.e("PdaApp", "崩溃诊断超过 3000ms，继续终止进程");
        } catch (Throwable ignored) {
        }
    }

    /**
     * 崩溃诊断兜底错误日志，直接写入 Logcat。
     */
    public static void logError(String message, Throwable throwable) {
        try {
            // Every Throwable from Log.e is swallowed, so callers on the crash path can call this
            // without a guard.
            Log.e("PdaApp", message, throwable);
        } catch (Throwable ignored) {
            // 崩溃处理已处于最后阶段，日志系统异常不能继续抛出导致二次退出异常。
        }
    }
}
