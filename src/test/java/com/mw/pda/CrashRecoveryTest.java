/*
 * Covers what follows an uncaught exception: the handler logs it, writes a crash file and sets
 * crashed_last_run in pda_crash, and the next MainActivity start shows a recovery dialog.
 * crashOnThread throws on a real background thread under a security manager that vetoes exit, so
 * the handler's logging and flag steps complete while the test JVM survives. setCrashed sets the
 * flag directly to test the dialog on its own, and locale qualifiers pick the dialog's language.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.Permission;

import app.core.Logger;

@RunWith(RobolectricTestRunner.class)
public class CrashRecoveryTest {

    /** Stops only the final System.exit, so the handler's own steps all run. */
    static void crashOnThread(Throwable crash) throws Exception {
        // The previous manager is restored after the join so later tests run without the exit
        // veto.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // All other permission checks pass, so only exit is affected.
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        // The thread name is what the error log later reports; the cast expects the given crash to
        // be a RuntimeException.
        Thread thread = new Thread(() -> { throw (RuntimeException) crash; }, "worker-7");
        thread.start();
        // join waits until the handler has finished on that thread before the checks read its
        // output.
        thread.join();
        System.setSecurityManager(previous);
    }

    static void setCrashed() {
        RuntimeEnvironment.getApplication().getSharedPreferences("pda_crash", 0).edit()
                .putBoolean("crashed_last_run", true).commit();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void uncaughtCrashIsLoggedAndNextStartOffersRecovery() throws Exception {
        Page.restartLogging();
        crashOnThread(new IllegalStateException("scanner exploded"));

        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("pda_crash", 0)
                .getBoolean("crashed_last_run", false));
        File[] crashes = Logger.logDir.listFiles((d, n) -> n.startsWith("crash-"));
        assertEquals(1, crashes.length);
        assertTrue(Page.log("").contains("[FATAL/PdaApp]"));
        assertTrue(Page.log("-error").contains("未捕获异常 on worker-7"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用异常重启", shadowOf(dialog).getTitle().toString());
        assertEquals("重新加载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("重新配置", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The neutral button reconfigures: the config screen opens on a cleared task and this
        // activity finishes.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Page.idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void recoveryDialogIsEnglishForEnglishLocaleAndExitFinishes() {
        setCrashed();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App Recovered", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recoveryIsOfferedOnlyOnceAndNotWithoutCrash() {
        setCrashed();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Clears the first start's dialog so any dialog seen now could only come from the second
        // start; none appears, so one start uses up the flag.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }
}
