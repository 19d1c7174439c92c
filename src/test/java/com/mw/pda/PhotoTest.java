/*
 * Drives MainActivity's photo features under Robolectric, both through the page bridge's
 * selectPhoto and through the WebView file chooser, standing in for the camera and the gallery.
 * Each test opens the page with Page, picks an entry from the latest AlertDialog, checks the
 * intent and request code that were started, then writes a JPEG where the app reads it or passes a
 * Uri, and calls onActivityResult by hand. A photo for the page comes back as a base64 PNG inside
 * the last evaluated script, and a file-chooser answer comes back through a ValueCallback.
 * FileProvider's static root cache is cleared before each test so its roots follow that test's
 * folders.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.leyou.gongchuang.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    @Before
    public void freshInstall() throws Exception {
        Page.freshFileProvider();
    }

    /**
     * Without this grant, choosing the camera opens the permission dialogs that
     * cameraPermissionStates walks through, not the capture intent.
     */
    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    static void writeJpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A single opaque colour is enough, because the later checks read only the decoded
        // dimensions.
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The PNG the page received through selectPhotoResultFn. */
    static Bitmap deliveredPng(MainActivity activity) {
        // lastScript idles the main looper first, so the evaluate call the app posted has already
        // run.
        String script = Page.lastScript(activity);
        assertTrue(script.contains("window['selectPhotoResultFn']"));
        // The base64 sits between fn(' and ');}catch. For a script like "...fn('AbC=');}catch..."
        // the +4 skips the four characters of fn(' and the result is "AbC=".
        String base64 = script.substring(script.indexOf("fn('") + 4, script.indexOf("');}catch"));
        byte[] png = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    static void choose(int item) {
        // The item index is the entry's position in the list, and the idle afterwards runs the
        // work the click posted.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Page.idle();
    }

    static void click(int button) {
        // The button argument is a DialogInterface constant such as BUTTON_POSITIVE or
        // BUTTON_NEGATIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Page.idle();
    }

    @Test
    public void cameraPhotoReachesThePageAtAQuarterSize() throws Exception {
        grantCamera();
        MainActivity activity = Page.open();
        Page.bridge(activity).selectPhoto();
        // The chooser from the bridge has three entries with a cancel entry last, and entry 0 is
        // the camera, as the 1002 capture request below shows.
        assertArrayEquals(new CharSequence[]{"拍照", "从相册选择", "取消"},
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        choose(0);

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1002, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The first 44 characters are exactly the content scheme and the FileProvider authority
        // plus the trailing slash, so only where the Uri points is compared, not the file name.
        assertEquals("content://com.leyou.gongchuang.fileprovider/", output.toString().substring(0, 44));

        // No camera runs here, so the test writes the capture itself as output_image.jpg in the
        // external cache, where the app reads it back.
        writeJpeg(new File(activity.getExternalCacheDir(), "output_image.jpg"), 400, 300);
        // The data intent is null because the camera result is taken from the output file and not
        // from the intent.
        activity.onActivityResult(1002, Activity.RESULT_OK, null);
        Bitmap png = deliveredPng(activity);
        // The 400×300 capture arrives as 100×75, so each side is divided by 4.
        assertEquals(100, png.getWidth());
        assertEquals(75, png.getHeight());
    }

    @Test
    public void albumPhotoReachesThePageAndCancelSendsNothing() throws Exception {
        MainActivity activity = Page.open();
        Page.bridge(activity).selectPhoto();
        choose(1);
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        // Entry 1 is the album and starts a picker for result with request code 1003.
        assertEquals(1003, album.requestCode);

        File picked = new File(activity.getCacheDir(), "picked.jpg");
        writeJpeg(picked, 800, 600);
        Uri uri = Uri.fromFile(picked);
        activity.onActivityResult(1003, Activity.RESULT_OK, new Intent().setData(uri));
        // The host's media store decodes the picked image.
        int width = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri).getWidth();
        // The expected width comes from what the media store decodes, not from the 800 that was
        // written, so the check holds for any decoded size as long as the page gets a quarter of
        // it.
        assertEquals(width / 4, deliveredPng(activity).getWidth());

        // Earlier page callbacks are dropped so that the emptiness check below sees only what the
        // cancelled result queued.
        activity.jsCallbacks.pending.clear();
        activity.onActivityResult(1003, Activity.RESULT_CANCELED, null);
        // Idling lets any work posted by the cancel run before the queue is checked.
        Page.idle();
        assertTrue(activity.jsCallbacks.pending.isEmpty());
    }

    @Test
    public void cameraPermissionStates() {
        // A controller is kept so the activity can be paused and resumed later. Camera permission
        // is not granted in this test, so choosing the camera leads to the permission dialog.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Page.loaded(activity);
        Page.bridge(activity).selectPhoto();
        choose(0);
        assertEquals(activity.getString(R.string.camera_permission_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button of the first dialog asks the system for the camera permission with
        // request code 1004.
        assertEquals(1004, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] camera = {Manifest.permission.CAMERA};
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // -1 is PackageManager.PERMISSION_DENIED. A denial while a rationale should still be shown
        // brings up the retry dialog.
        activity.onRequestPermissionsResult(1004, camera, new int[]{-1});
        assertEquals(activity.getString(R.string.camera_permission_retry_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // A denial with no rationale to show, as after the user asked not to be asked again,
        // brings up the settings dialog instead.
        activity.onRequestPermissionsResult(1004, camera, new int[]{-1});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.camera_permission_settings_title), shadowOf(settings).getTitle().toString());

        click(DialogInterface.BUTTON_POSITIVE);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        // The settings screen opened is the app's own details page, addressed by a package: Uri.
        assertEquals("package:com.leyou.gongchuang", opened.getDataString());

        // Pausing and resuming stands for coming back from settings. The permission is still
        // missing, so the app shows a toast and answers the page with an empty result.
        controller.pause().resume();
        Page.idle();
        assertEquals(activity.getString(R.string.camera_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(Page.lastScript(activity).contains("fn('');"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void fileInputOfThePage() throws Exception {
        grantCamera();
        MainActivity activity = Page.open();
        Uri[][] received = new Uri[1][];
        boolean[] answered = new boolean[1];
        // One-element arrays let the lambda record both the value and the fact that it was called
        // at all, since a null value alone cannot tell a cancel from no answer.
        ValueCallback<Uri[]> callback = value -> { received[0] = value; answered[0] = true; };

        // A true return means the app takes over the chooser and will answer the callback itself.
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null));
        // This chooser has only two entries and no cancel entry. Cancelling goes through the
        // negative button, as the last round shows.
        assertArrayEquals(new CharSequence[]{"拍照", "从相册选择"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        choose(0);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1005, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(activity.getExternalCacheDir(), "webview_capture.jpg"), 40, 30);
        // With null data the callback receives the EXTRA_OUTPUT Uri itself, which names
        // webview_capture.jpg, the file the test wrote.
        activity.onActivityResult(1005, Activity.RESULT_OK, null);
        assertEquals(output, received[0][0]);
        assertTrue(output.toString().endsWith("webview_capture.jpg"));

        answered[0] = false;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        choose(1);
        // The album choice reuses request code 1005, the same code as the capture.
        assertEquals(1005, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content Uri goes back to the page as it is.
        activity.onActivityResult(1005, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, received[0][0]);

        answered[0] = false;
        shadowOf(activity.webView).getWebChromeClient().onShowFileChooser(activity.webView, callback, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(answered[0]);
        // The negative button answers the callback with null, so the page's chooser is ended as
        // cancelled rather than left waiting.
        assertNull(received[0]);
    }
}
