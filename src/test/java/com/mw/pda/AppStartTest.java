/*
 * Checks the logging done at app start: old log files are swept, a device summary is written, and
 * entries reach the daily and error logs according to their level. Each test restarts logging
 * through Page, then reads files back with Page.log, where "" selects the daily log and "-error"
 * the error log.
 */
package com.mw.pda;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.core.Logger;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLogsDeviceAndRemovesLogsOlderThanSevenDays() throws Exception {
        File logs = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "logs");
        logs.mkdirs();
        // Eight days in milliseconds (691,200,000), one day past the seven-day limit the test name
        // sets.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 3600 * 1000;
        File oldLog = new File(logs, "2020-01-01-error.log");
        File oldCrash = new File(logs, "crash-2020-01-01-101010-001.log");
        File otherFile = new File(logs, "notes.txt");
        // The .txt file is aged too, so its survival shows removal depends on the name pattern and
        // not on age alone; the recent .log stays because its time is now.
        for (File f : new File[]{oldLog, oldCrash, otherFile}) {
            f.createNewFile();
            f.setLastModified(eightDaysAgo);
        }
        File recent = new File(logs, "2020-01-02.log");
        recent.createNewFile();

        // Restarting after the files exist makes the start-up sweep run over them.
        Page.restartLogging();

        String daily = Page.log("");
        assertTrue(daily.contains("[INFO/PdaApp]"));
        assertTrue(daily.contains("PDA Shell 启动"));
        assertTrue(daily.contains("========== 设备信息 =========="));
        assertFalse(oldLog.exists());
        assertFalse(oldCrash.exists());
        assertTrue(otherFile.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void entriesGoToTheDailyLogAndErrorsAlsoToTheErrorLog() throws Exception {
        Page.restartLogging();
        Logger.logWarn("T", "warn-entry");
        Logger.logError("T", "error-entry", new IllegalStateException("boom"));
        Logger.logError("T", "plain-error");
        // Flushed before reading because entries may still be buffered.
        Logger.flush();

        String daily = Page.log("");
        String errors = Page.log("-error");
        assertTrue(daily.contains("[WARN/T]") && daily.contains("warn-entry"));
        assertFalse(errors.contains("warn-entry"));
        assertTrue(errors.contains("[ERROR/T]") && errors.contains("error-entry"));
        assertTrue(errors.contains("java.lang.IllegalStateException: boom"));
        assertTrue(errors.contains("plain-error") && daily.contains("plain-error"));
    }

    @Test
    public void fatalEntryWritesCrashFileDailyAndErrorLog() throws Exception {
        Page.restartLogging();
        // No flush here: the assertions expect a fatal entry to be on disk as soon as the call
        // returns.
        Logger.logFatal("fatal-entry", new RuntimeException("dead"));

        assertTrue(Page.log("").contains("[FATAL/PdaApp]"));
        assertTrue(Page.log("-error").contains("fatal-entry"));
        File[] crashes = Logger.logDir.listFiles((d, n) -> n.startsWith("crash-"));
        // A fatal entry also produces its own crash- file, separate from the daily and error logs.
        assertEquals(1, crashes.length);
    }
}
