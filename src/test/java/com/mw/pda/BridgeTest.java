/*
 * Exercises the page bridge and the native-to-page callback channel of MainActivity. Bridge
 * methods are called directly on the AndroidJsInterface object, and results are read from the
 * shadow WebView's last script or the shadow activity's next started intent. callJs sends a script
 * wrapping a page function in a once-only guard and keeps the call in jsCallbacks.pending. answer
 * then feeds back the page's reply (not_ready, invoked_failed, delivered), which decides whether
 * the call is retried or dropped. runInPage executes the same wrapper in Node.js to check its page
 * side.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import app.util.AppUtils;
import pda.bridge.AndroidJsInterface;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Hands the reply to the callback the last evaluateJavascript registered, as the WebView
     * would, then idles so any retry or cleanup it triggers runs; replies are JSON-encoded
     * strings, hence the inner quotes at call sites.
     */
    static void answer(MainActivity activity, String result) {
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        Page.idle();
    }

    @Test
    public void pageOpensSettingsScreens() {
        MainActivity activity = Page.open();
        AndroidJsInterface bridge = Page.bridge(activity);
        bridge.openConfig();
        Intent config = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), config.getComponent().getClassName());
        // openConfig leaves this activity running beneath the settings screen, unlike reconfigure
        // below, which clears the task and finishes it.
        assertFalse(activity.isFinishing());

        bridge.openPrinterConfig();
        assertEquals(PrinterConfigActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        bridge.reconfigure();
        Intent only = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfigActivity.class.getName(), only.getComponent().getClassName());
        assertTrue((only.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rfidCommandsGiveEmptyReplies() {
        MainActivity activity = Page.open();
        Page.bridge(activity).rfidCodeRead();
        // RFID requests are answered at once with two empty fields, so the page callback still
        // runs.
        assertEquals("javascript:rfidCodeReadResultFn('','')", Page.lastScript(activity));
        Page.bridge(activity).rfidCodeWrite("x");
        assertEquals("javascript:rfidCodeWriteResultFn('','')", Page.lastScript(activity));
    }

    @Test
    public void printerSettingsForThePage() {
        MainActivity activity = Page.open();
        // With no printer saved the getter returns an empty string and shows a toast instead of
        // JSON.
        assertEquals("", Page.bridge(activity).getPrinterConfig());
        assertEquals("获取打印机失败", ShadowToast.getTextOfLatestToast());

        PrinterConfigActivity printer = Robolectric.buildActivity(PrinterConfigActivity.class).setup().get();
        printer.nameEdit.setText("仓库1");
        printer.ipEdit.setText("127.0.0.1");
        printer.findViewById(com.leyou.gongchuang.R.id.btnSave).performClick();
        String json = Page.bridge(activity).getPrinterConfig();
        // The port was never typed, yet comes back as 9100, so saving fills a default; the saved
        // settings are what the main activity's bridge reads.
        assertTrue(json.contains("\"ipAddress\":\"127.0.0.1\"") && json.contains("\"port\":\"9100\""));
    }

    @Test
    public void keyboardFocusFitsThenRestoresTheWebView() {
        MainActivity activity = Page.open();
        Page.bridge(activity).notifySoftInputFocused(true);
        assertTrue(activity.keyboardVisible);
        // While the keyboard is up the WebView gets a fixed height instead of filling its parent.
        assertNotEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.webView.getLayoutParams().height);

        Page.bridge(activity).notifySoftInputFocused(false);
        // The restore is posted rather than immediate, so a second of clock is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.keyboardVisible);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.webView.getLayoutParams().height);
    }

    @Test
    public void callbackIsDeliveredOnceWithArgumentsIntact() {
        MainActivity activity = Page.open();
        activity.callJs("x", 0, "myFn", "a'b");
        String script = Page.lastScript(activity);
        // The quote in a'b must reach the page escaped as a\'b inside a single-quoted literal, and
        // the call stays pending until a reply arrives.
        assertTrue(script.contains("window['myFn']") && script.contains("fn('a\\'b');"));
        assertEquals(1, activity.jsCallbacks.pending.size());
        answer(activity, "\"delivered\"");
        assertTrue(activity.jsCallbacks.pending.isEmpty());
    }

    /** The page's side of the once-only wrapper, run by Node.js as the page's engine would. */
    static String runInPage(String... scripts) throws Exception {
        // Makes window the global object so setup scripts that assign window.x define names the
        // evaluated wrapper can find; out gathers the results.
        StringBuilder page = new StringBuilder("globalThis.window=globalThis;const out=[];");
        for (String script : scripts) {
            // Scripts starting with window. are setup and run unchanged; any other script is a
            // wrapper whose eval result is pushed onto out.
            page.append(script.startsWith("window.") ? script : "out.push(eval(" + JSONObject.quote(script) + "));");
        }
        Process node = new ProcessBuilder("node", "-e", page.append("console.log(out.join(','));").toString())
                .redirectErrorStream(true).start();
        // Stderr is merged so a Node failure appears in the compared string instead of being lost.
        return new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void deliveryScriptRunsThePageFunctionOnce() throws Exception {
        String call = AppUtils.wrapCallback("pda-native-1", new String[]{"a'b", "x\\\"y"}, "myFn");
        // Trace: the first run finds no myFn and yields not_ready; the second calls it (calls=1,
        // arguments intact, pushed by myFn itself) then yields delivered; the third yields
        // delivered without a second call.
        assertEquals("not_ready,1:a'b|x\\\"y,delivered,delivered", runInPage(call,
                "window.calls=0;window.myFn=function(a,b){calls++;out.push(calls+':'+a+'|'+b);};", call, call));
        String failing = AppUtils.wrapCallback("pda-native-2", new String[0], "badFn");
        // A throwing page function makes the wrapper report invoked_failed on each run instead of
        // throwing out of eval.
        assertEquals("invoked_failed,invoked_failed", runInPage(
                "window.badFn=function(){throw new Error('x');};", failing, failing));
    }

    @Test
    public void deliveryRules() {
        // The update check that starts after 3 s stays on this machine.
        RuntimeEnvironment.getApplication().getSharedPreferences("pda_config", 0).edit()
                .putString("webview_url", "http://127.0.0.1:9/").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Held back until the page has finished loading.
        activity.callJs("held", 0, "fnA");
        Page.idle();
        // Null means nothing at all has been evaluated yet, not even the wrapper.
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        Page.loaded(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(Page.lastScript(activity).contains("fnA"));

        // No answer: tried again every 250 ms, dropped after 5 s.
        Object firstTry = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        answer(activity, "\"not_ready\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // A different callback object shows a new evaluation was made for the retry.
        assertNotEquals(firstTry, shadowOf(activity.webView).getLastEvaluatedJavascriptCallback());
        assertEquals(1, activity.jsCallbacks.pending.size());
        // Five more seconds pass the give-up limit, so the entry is dropped without ever receiving
        // a reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(activity.jsCallbacks.pending.isEmpty());

        // A function that threw is not called again.
        activity.callJs("failing", 0, "fnB");
        Page.idle();
        answer(activity, "\"invoked_failed\"");
        // invoked_failed removes the entry at once, with no retry.
        assertTrue(activity.jsCallbacks.pending.isEmpty());
    }

    @Test
    public void nothingIsDeliveredAfterDestroy() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Page.loaded(activity);
        // The 1000 ms delay keeps this call pending when destroy runs, so the test sees destroy
        // clear it.
        activity.callJs("late", 1000, "fnC");
        Page.idle();
        controller.pause().stop().destroy();
        assertTrue(activity.jsCallbacks.pending.isEmpty());
        // Calls made after destroy are never queued, even after two seconds of clock.
        activity.callJs("after", 0, "fnD");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(activity.jsCallbacks.pending.isEmpty());
    }
}
