/*
 * Runs the app once under Robolectric as a manual driver that asserts nothing. It can seed the
 * saved server address, then builds MainActivity through its full start-up and fires the page-load
 * callbacks by hand. Next it calls bridge methods named on the command line, draining the main
 * looper between steps so posted work runs. It then advances the clock past the delayed update
 * check. Finally it prints what a user would notice (error panel, last page script, dialog, toast,
 * started activity) and the line count of each log file.
 */
package com.mw.pda;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The host's part: starts the app as a fresh install (the manifest's Application, then the
 * launcher activity through create/start/resume) and prints what the screen shows. Options:
 * -Dpda.url=ADDRESS saves a server address first, as the settings screen would;
 * -Dpda.call=name,name|arg|arg calls methods of the page's AndroidInterface once the page has
 * loaded; -Dpda.accept=true presses a dialog's positive button; -Dscanner.input=FILE feeds the
 * scan engine's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Saved before the activity is built because the page address is read during setup;
        // without the property whatever is already stored, or the built-in default, is loaded.
        String url = System.getProperty("pda.url");
        if (url != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("pda_config", 0).edit()
                    .putString("webview_url", url).commit();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.webView;
        System.out.println("WebView loads: " + shadowOf(webView).getLastLoadedUrl());
        // The page has loaded (the host's WebView reports it).
        shadowOf(webView).getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
        // Fired after onPageStarted, as in a real load; deliveries to the page are held back until
        // a load has finished, so this must happen before the calls below.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        // The empty default splits into a single empty entry, which the isEmpty check skips, so no
        // calls are made.
        String calls = System.getProperty("pda.call", "");
        for (String call : calls.split(",")) {
            if (call.isEmpty()) continue;
            Object bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface");
            // Limit -1 keeps trailing empty fields, so "name|" passes one empty-string argument
            // rather than none; "rfidCodeWrite|x" gives parts [rfidCodeWrite, x] and args [x].
            String[] parts = call.split("\\|", -1);
            Object[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
            for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
                // Methods are matched by name and argument count only, so every overload with that
                // count is invoked and printed separately.
                if (!method.getName().equals(parts[0]) || method.getParameterCount() != args.length) continue;
                // Arguments arrive as strings; a single boolean parameter is converted, so
                // "notifySoftInputFocused|true" passes Boolean.TRUE.
                if (args.length == 1 && method.getParameterTypes()[0] == boolean.class) args[0] = Boolean.valueOf((String) args[0]);
                Object answer = method.invoke(bridge, args);
                System.out.println("AndroidInterface." + parts[0] + " -> " + (answer == null ? "" : answer));
            }
            // Twenty 25 ms pauses, each followed by a looper drain (about half a second), let work
            // the call posted from other threads reach the main thread and run.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The update check starts 3 s after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The real sleep gives background work started by the check time to post its result, which
        // the following idle then runs.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        if (activity.errorLayout.getVisibility() == View.VISIBLE) {
            System.out.println("Error shown: " + activity.errorText.getText());
        }
        // Skipped when no calls were made, or when the error panel has hidden the page.
        if (!calls.isEmpty() && webView.getVisibility() == View.VISIBLE) {
            System.out.println("Last script run in the page: " + shadowOf(webView).getLastEvaluatedJavascript());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            // Boolean.getBoolean is true only when the system property pda.accept is the text
            // "true", ignoring case.
            if (Boolean.getBoolean("pda.accept")) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Waits at most 200 × 25 ms (5 s) for the button to start an activity, stopping
                // early once one is queued.
                for (int i = 0; i < 200 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
                    Thread.sleep(25);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        Intent next = shadowOf(activity).peekNextStartedActivity();
        if (next != null) {
            System.out.println("Started: " + next);
        }
        // Flushed first so the line counts include entries still buffered.
        app.core.Logger.flush();
        for (java.io.File log : app.core.Logger.logDir.listFiles()) {
            System.out.println("Log " + log.getName() + ": " + java.nio.file.Files.readAllLines(log.toPath()).size() + " lines");
        }
    }
}
