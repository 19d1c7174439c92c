/*
 * Checks label printing end to end. PrinterPort accepts one job on a loopback socket, the test
 * triggers a print from PrinterConfigActivity's test button or from the page's printImage bridge
 * call, and dots turns the BITMAP command back into a grid of printed dots that black counts by
 * region. Printing completes off the main thread, so toasts and page callbacks are waited for with
 * Page.await. Native graphics mode gives Bitmap drawing and PNG encoding real pixels. The settings
 * screen's field checks, saving and clearing are checked through its EditText fields and stored
 * preferences.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Base64;

import com.leyou.gongchuang.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {

    /** A printer port on 127.0.0.1 that takes one job. */
    static final class PrinterPort {
        final ServerSocket server;
        final CompletableFuture<byte[]> job = new CompletableFuture<>();

        PrinterPort() throws Exception {
            // Port 0 lets the system pick a free port, which the tests read back with
            // getLocalPort. The backlog is 1 and the socket listens on loopback only.
            server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                // readAllBytes returns only when the app closes its end, so the future holds the
                // whole job. There is a single accept, so each PrinterPort takes exactly one job.
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    job.complete(in.readAllBytes());
                } catch (Exception e) {
                    // A failed accept or read fails the future, so label() throws instead of
                    // waiting out its timeout.
                    job.completeExceptionally(e);
                }
            }).start();
        }

        String label() throws Exception {
            // ISO_8859_1 maps each byte to the char of the same value, so the bitmap bytes survive
            // and can be read back with charAt. The 10-second limit stops a job that is never sent
            // from hanging the test.
            return new String(job.get(10, TimeUnit.SECONDS), StandardCharsets.ISO_8859_1);
        }
    }

    /** BITMAP x,y,bytes a row,rows,mode,data read back: true where a dot prints. */
    static boolean[][] dots(String label) {
        int at = label.indexOf("BITMAP ");
        int dataStart = at;
        // The loop stops one past the fifth comma. For "BITMAP 10,20,8,40,0,<data>", dataStart
        // lands on the first data byte.
        for (int commas = 0; commas < 5; dataStart++) if (label.charAt(dataStart) == ',') commas++;
        // This takes the text between "BITMAP " and the fifth comma, so the example gives the
        // fields 10, 20, 8, 40 and 0.
        String[] h = label.substring(at + 7, dataStart - 1).split(",");
        int rowBytes = Integer.parseInt(h[2]);
        // The grid has one row per bitmap row and rowBytes×8 columns, so any padding bits in the
        // last byte of a row are included. The example gives 40 rows of 64 columns.
        boolean[][] dots = new boolean[Integer.parseInt(h[3])][rowBytes * 8];
        for (int r = 0; r < dots.length; r++)
            for (int c = 0; c < rowBytes * 8; c++)
                dots[r][c] = (label.charAt(dataStart + r * rowBytes + c / 8) & (0x80 >> (c % 8))) == 0;
        return dots;
    }

    /**
     * Counts printed dots in the half-open rectangle of rows top to bottom and columns left to
     * right.
     */
    static int black(boolean[][] dots, int top, int bottom, int left, int right) {
        int n = 0;
        for (int r = top; r < bottom; r++) for (int c = left; c < right; c++) if (dots[r][c]) n++;
        return n;
    }

    static PrinterConfigActivity printerScreen(String ip, String port) {
        PrinterConfigActivity activity = Robolectric.buildActivity(PrinterConfigActivity.class).setup().get();
        // Only IP and port are filled in, and the other fields keep what the screen loads.
        activity.ipEdit.setText(ip);
        activity.portEdit.setText(port);
        return activity;
    }

    @Test
    public void testPrintSendsTheTestPage() throws Exception {
        PrinterPort printer = new PrinterPort();
        PrinterConfigActivity activity = printerScreen("127.0.0.1", String.valueOf(printer.server.getLocalPort()));
        activity.findViewById(R.id.btnTestPrint).performClick();
        // A progress dialog is up while the job is being sent.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        String label = printer.label();
        // SIZE is the label size in dots divided by 8. The default 500×300 gives 62.5 mm by 37.5
        // mm, and the bitmap is placed at the default offset 50,50.
        assertTrue(label.startsWith("SIZE 62.5 mm,37.5 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 50,50,"));
        assertTrue(label.endsWith("\r\nPRINT 1\r\n"));
        boolean[][] dots = dots(label);
        // The bounds equal the label less the 50-dot offset: 300−50 gives 250 rows, and 500−50
        // gives 450 dots, rounded up to 57 whole bytes, which is 456.
        assertTrue(dots.length <= 250 && dots[0].length <= 456);
        // The frame along the top, the heading below it, blank paper in between.
        assertTrue(black(dots, 0, 3, 0, dots[0].length) > dots[0].length);
        assertTrue(black(dots, 15, 45, 15, 200) > 200);
        assertEquals(0, black(dots, 150, 160, 100, 300));

        // The success toast is posted from the printing thread, so the test pumps the looper until
        // it shows and only then checks that the dialog has closed.
        Page.await(() -> activity.getString(R.string.printer_test_success).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void testPrintFailuresAndBadNumbers() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The port was just closed and has no listener, so the connection is refused and the test
        // print reports failure.
        closed.close();
        PrinterConfigActivity activity = printerScreen("127.0.0.1", String.valueOf(closed.getLocalPort()));
        activity.findViewById(R.id.btnTestPrint).performClick();
        Page.await(() -> activity.getString(R.string.printer_test_failed).equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the recorded dialogs lets the null check below prove that a non-numeric width
        // stops the print before any dialog opens.
        ShadowDialog.reset();
        activity.widthEdit.setText("abc");
        activity.findViewById(R.id.btnTestPrint).performClick();
        assertEquals("参数格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        ShadowToast.reset();
        activity.widthEdit.setText("0");
        activity.findViewById(R.id.btnTestPrint).performClick();
        assertEquals("参数格式错误", ShadowToast.getTextOfLatestToast());
        // A width of 0 parses as a number but is still refused with the same toast. A dialog was
        // shown this time and has closed again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void printerScreenSavesChecksAndClears() {
        // IP and port start empty, so each Save click stops at the first empty field, checked in
        // the order name, IP, port.
        PrinterConfigActivity activity = printerScreen("", "");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.printer_name_empty), activity.nameEdit.getError().toString());
        activity.nameEdit.setText("仓库1");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.printer_ip_empty), activity.ipEdit.getError().toString());
        activity.ipEdit.setText("127.0.0.1");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(activity.getString(R.string.printer_port_empty), activity.portEdit.getError().toString());
        activity.portEdit.setText("9101");
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A successful save finishes with RESULT_OK and an "updated" extra set to true.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("updated", false));

        // A new instance loads the saved settings, so the 9101 port comes back.
        PrinterConfigActivity again = Robolectric.buildActivity(PrinterConfigActivity.class).setup().get();
        assertEquals("9101", again.portEdit.getText().toString());
        again.widthEdit.setText("700");
        again.findViewById(R.id.btnClear).performClick();
        // Clear asks for confirmation first, and the positive button confirms it, undoing even the
        // unsaved width of 700.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals("", again.nameEdit.getText().toString());
        // After clearing, the name is empty and the other fields show the defaults: port 9100,
        // size 500×300 and offset 50,50.
        assertEquals("9100 500 300 50 50", again.portEdit.getText() + " " + again.widthEdit.getText() + " "
                + again.heightEdit.getText() + " " + again.xEdit.getText() + " " + again.yEdit.getText());
        // Clearing also removes the stored settings JSON from the preferences.
        assertEquals(null, again.configStore.prefs.getString("printer_config_json", null));
    }

    static String png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF000000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The image is all black and opaque, and NO_WRAP gives a single-line base64 string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void pagePrintSendsOneLabelAndAnswersTrue() throws Exception {
        PrinterPort printer = new PrinterPort();
        MainActivity activity = Page.open();
        // The arguments are the image, label width 400, height 240, offset 10,20, printer IP and
        // port, and the name of the page callback.
        Page.bridge(activity).printImage(png(64, 40), "400", "240", "10", "20", "127.0.0.1",
                String.valueOf(printer.server.getLocalPort()), "printDone");
        String label = printer.label();
        // 400/8 and 240/8 give 50.0 mm by 30.0 mm, and the 64-pixel-wide image needs 8 bytes a row
        // for its 40 rows.
        assertTrue(label.startsWith("SIZE 50.0 mm,30.0 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\nBITMAP 10,20,8,40,0,"));
        // Every one of the 64×40 = 2560 dots of the black image prints.
        assertEquals(64 * 40, black(dots(label), 0, 40, 0, 64));
        // String.valueOf keeps the check working while no script has been evaluated yet.
        Page.await(() -> String.valueOf(Page.lastScript(activity)).contains("window['printDone']"));
        assertTrue(Page.lastScript(activity).contains("fn('true');"));
    }

    @Test
    public void pagePrintParameterRules() {
        MainActivity activity = Page.open();
        Page.bridge(activity).printImage(png(8, 8), "", "", "", "", "undefined", "9100", "cbIp");
        // The literal IP text "undefined" is refused with a toast, and the page's callback gets
        // 'false'.
        assertEquals("打印机IP地址无效", ShadowToast.getTextOfLatestToast());
        assertTrue(Page.lastScript(activity).contains("window['cbIp']") && Page.lastScript(activity).contains("fn('false');"));

        // Text that is not base64 fails image decoding and is answered the same way, through its
        // own callback.
        Page.bridge(activity).printImage("!!not base64!!", "", "", "", "", "127.0.0.1", "9100", "cbImg");
        assertEquals("图片解码失败", ShadowToast.getTextOfLatestToast());
        assertTrue(Page.lastScript(activity).contains("window['cbImg']") && Page.lastScript(activity).contains("fn('false');"));
    }
}
