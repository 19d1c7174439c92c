/*
 * Runs UpdateChecker against a local HttpServer that serves a JSON manifest and a random APK,
 * checking when an update is offered, how the download reaches the installer, and what failed
 * checks and downloads show. Setup stores a page address on this server under pda_config, and
 * UpdateChecker.resolveUpdateUrl turns it into a URL the /app/ handler answers. Each test sets the
 * manifest text before its check runs. checkRunning and downloadRunning are static flags shared
 * across tests, so setup waits for an earlier check to end, and a test that sets a flag by hand
 * clears it again.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.leyou.gongchuang.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import app.core.UpdateChecker;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    HttpServer server;
    /**
     * Counts every request to /app/, including those answered with 404.
     */
    final AtomicInteger requests = new AtomicInteger();
    final byte[] apk = new byte[200_000];
    String manifest;

    @Before
    public void updateServer() throws Exception {
        Page.freshFileProvider();
        // A check started by an earlier test may still be running on a background thread, and the
        // flag is static.
        Page.await(() -> !UpdateChecker.checkRunning.get());
        // The fixed seed 7 gives the same 200,000 bytes on every run, which the install check
        // compares byte for byte.
        new Random(7).nextBytes(apk);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/app/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // update.json gets the manifest and pda.apk gets the APK bytes. Any other path gets
            // null and is answered with 404.
            byte[] body = path.endsWith("update.json") ? manifest.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("pda.apk") ? apk : null;
            // The APK goes without a length, as a streamed download does.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : path.endsWith(".apk") ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("pda_config", 0).edit()
                .putString("webview_url", origin() + "/pda/").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    void manifest(int versionCode, String file) {
        // The manifest carries version code, version name 2.0, a download URL on this server and
        // release notes.
        manifest = "{\"versionCode\":" + versionCode + ",\"versionName\":\"2.0\",\"downloadUrl\":\""
                + origin() + "/app/" + file + "\",\"releaseNotes\":\"修复扫码\"}";
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndOpenedForInstall() throws Exception {
        manifest(2, "pda.apk");
        MainActivity activity = Page.open();
        // Opening the page starts a check with no direct call, so the clock is moved on 3 seconds
        // to let delayed startup work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_title), shadowOf(offer).getTitle().toString());
        // The message is the formatted name and code, followed by a blank line and the release
        // notes.
        assertEquals(activity.getString(R.string.update_dialog_message, "2.0", 2) + "\n\n修复扫码",
                shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Page.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The progress dialog is indeterminate because the download has no length.
        assertTrue(progress.isIndeterminate());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the APK's content Uri.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            // The file behind the install Uri must match every served byte.
            assertArrayEquals(apk, in.readAllBytes());
        }
        assertTrue(!UpdateChecker.downloadRunning.get());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        manifest(1, "pda.apk");
        MainActivity activity = Page.open();
        // A check with false is silent. Version code 1 offers nothing, and the server sees exactly
        // one request.
        new UpdateChecker(activity, UpdateChecker.resolveUpdateUrl(activity)).checkForUpdate(false);
        Page.await(() -> !UpdateChecker.checkRunning.get());
        Page.idle();
        assertEquals(1, requests.get());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkFailuresAndASecondCheck() throws Exception {
        MainActivity activity = Page.open();
        // With the server stopped the check fails, and the silent mode shows no toast.
        server.stop(0);
        UpdateChecker checker = new UpdateChecker(activity, origin() + "/app/update.json");
        checker.checkForUpdate(false);
        Page.await(() -> !UpdateChecker.checkRunning.get());
        Page.idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // A check with true reports the same failure as a toast.
        checker.checkForUpdate(true);
        Page.await(() -> activity.getString(R.string.update_check_failed).equals(ShadowToast.getTextOfLatestToast()));

        // With the flag already set, a new check does nothing and shows no toast. The flag is
        // cleared afterwards, or the next setup's wait would time out.
        UpdateChecker.checkRunning.set(true);
        ShadowToast.reset();
        checker.checkForUpdate(true);
        Thread.sleep(200);
        Page.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        UpdateChecker.checkRunning.set(false);
    }

    @Test
    public void failedDownloadDismissesAndToasts() throws Exception {
        // Version code 3 is offered, but missing.apk is answered with 404, so the download fails.
        manifest(3, "missing.apk");
        MainActivity activity = Page.open();
        new UpdateChecker(activity, UpdateChecker.resolveUpdateUrl(activity)).checkForUpdate(false);
        Page.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        Page.await(() -> "下载更新失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        // A failed download closes the progress dialog and starts no installer.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
