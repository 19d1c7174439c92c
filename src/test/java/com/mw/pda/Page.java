package com.mw.pda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import app.core.Logger;
import pda.bridge.AndroidJsInterface;

/** Test helpers: the app started as the host starts it, a page that has loaded, waiting. */
final class Page {

    static MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loaded(activity);
        return activity;
    }

    /** The WebView reports that the page it loads has finished. */
    static void loaded(MainActivity activity) {
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, activity.webView.getUrl(), null);
        client.onPageFinished(activity.webView, activity.webView.getUrl());
    }

    /**
     * FileProvider keeps its roots in a static cache; each test has its own temporary app folders,
     * as a new install has.
     */
    static void freshFileProvider() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static AndroidJsInterface bridge(MainActivity activity) {
        return (AndroidJsInterface) shadowOf(activity.webView).getJavascriptInterface("AndroidInterface");
    }

    static String lastScript(MainActivity activity) {
        idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads post. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Logging pointed at this test's app folder again, as a new process starts it. */
    static void restartLogging() {
        Logger.flush();
        Logger.enabled.set(false);
        Logger.todayLogFile = null;
        ((App) RuntimeEnvironment.getApplication()).onCreate();
    }

    static String log(String suffix) throws Exception {
        Logger.flush();
        File file = new File(Logger.logDir, LocalDate.now() + suffix + ".log");
        return file.exists() ? Files.readString(file.toPath()) : "";
    }
}
