/*
 * Covers the two ways scans reach the page. The hardware scanner takes its reads from a text file
 * named by the scanner.input system property and answers through window.onScanResult with a JSON
 * object. The camera path goes through QrScanActivity and comes back on request code 1001 to a
 * page callback. Real ZXing encoding and decoding produce the BarcodeResult handed to the scan
 * screen's decode callback. The tests also check the error and cancel answers, and that scans
 * arriving after the activity is destroyed reach nothing.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.leyou.gongchuang.R;
import com.mw.pda.qr.QrScanActivity;
import com.seuic.scanner.Scanner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @After
    public void noScannerInput() {
        // Clearing the property keeps one test's scan file from feeding a later test in the same
        // JVM.
        System.clearProperty("scanner.input");
    }

    static void scannerReads(String text) throws Exception {
        File input = File.createTempFile("scan", ".txt");
        // Each line of the file is one scan.
        Files.writeString(input.toPath(), text);
        System.setProperty("scanner.input", input.getPath());
    }

    @Test
    public void hardwareScansReachThePageInOrder() throws Exception {
        // The second scan holds a double quote, to check that it is escaped in the JSON sent to
        // the page.
        scannerReads("A001\nB\"002\n");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Page.loaded(activity);

        Page.bridge(activity).startScan();
        // Results arrive from another thread, so the test pumps the main looper until the first
        // scan shows up.
        Page.await(() -> String.valueOf(Page.lastScript(activity)).contains("A001"));
        // A hardware scan carries type UNKNOWN and an empty message.
        assertTrue(Page.lastScript(activity).contains(
                "if(window.onScanResult){window.onScanResult({\"data\":\"A001\",\"type\":\"UNKNOWN\",\"message\":\"\"})}"));
        Page.bridge(activity).startScan();
        // The quote reaches the script escaped as \" inside the data string.
        Page.await(() -> Page.lastScript(activity).contains("\"data\":\"B\\\"002\""));

        // The engine is kept before the activity is destroyed so it can be driven after teardown.
        Scanner engine = activity.scanController.scanner;
        controller.pause().stop().destroy();
        // Destroying the activity clears scanController.scanner.
        assertNull(activity.scanController.scanner);
        scannerReads("C003\n");
        engine.startScan();
        Thread.sleep(100);
        Page.idle();
        // The old engine is started with fresh input, and after a pause and an idle no page
        // callback is queued, so the destroyed activity passes nothing on.
        assertTrue(activity.jsCallbacks.pending.isEmpty());
    }

    @Test
    public void scannerNotReadyAnswersThePageWithAnError() {
        MainActivity activity = Page.open();
        // Forcing ready to false takes the not-ready path without touching the scanner.
        activity.scanController.ready = false;
        Page.bridge(activity).startScan();
        // This is an exact match: a javascript: URL carrying type ERROR, empty data and a message.
        assertEquals("javascript:if(window.onScanResult){window.onScanResult({\"data\":\"\",\"type\":\"ERROR\",\"message\":\"扫码器未就绪\"})}",
                Page.lastScript(activity));
    }

    static BarcodeResult decodedQr(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are laid out row by row, so index i is column i%200 of row i/200, and set
            // modules become black.
            pixels[i] = matrix.get(i % 200, i / 200) ? 0xFF000000 : 0xFFFFFFFF;
        }
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        // The text is decoded from the rendered image, and no source image is supplied to the
        // BarcodeResult.
        return new BarcodeResult(new QRCodeReader().decode(image), null);
    }

    @Test
    public void cameraQrScanGoesBackToThePage() throws Exception {
        MainActivity main = Page.open();
        Page.bridge(main).scanQrCode();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        // The scan screen is started for result with request code 1001.
        assertEquals(QrScanActivity.class.getName(), started.intent.getComponent().getClassName());

        // Permission is granted before the screen is built, so it starts with permissionGranted
        // set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, started.intent).setup().get();
        assertTrue(scan.permissionGranted);
        // Calling the decode callback directly stands in for the camera.
        scan.decodeCallback.barcodeResult(decodedQr("PDA-42"));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("PDA-42", result.getStringExtra("extra_string"));

        // receiveResult routes the scan screen's result back to the main activity as the answer to
        // the started intent.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertTrue(Page.lastScript(main).contains("fn('PDA-42');"));
    }

    @Test
    public void deniedCameraOrBackCancelsWithEmptyResult() {
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // Without camera permission the scan screen asks for it with request code 1.
        assertEquals(1, shadowOf(scan).getLastRequestedPermission().requestCode);
        // -1 is PERMISSION_DENIED. A denial cancels the scan, shows a toast and finishes the
        // screen.
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(scan.getString(R.string.qr_scan_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
        assertTrue(scan.isFinishing());

        QrScanActivity back = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        // The back button also finishes with RESULT_CANCELED.
        back.findViewById(R.id.btnBack).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());

        MainActivity main = Page.open();
        ShadowToast.reset();
        // A cancelled 1001 result answers qrCodeResultFn with an empty string and shows the same
        // cancelled toast.
        main.onActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertTrue(Page.lastScript(main).contains("window['qrCodeResultFn']") && Page.lastScript(main).contains("fn('');"));
        assertEquals(main.getString(R.string.qr_scan_cancelled), ShadowToast.getTextOfLatestToast());
    }
}
