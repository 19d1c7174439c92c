/*
 * Builds a TSPL label from a bitmap, writes it to the printer over a plain TCP socket, then
 * reports the outcome. run connects with a 5 s timeout and counts the job as sent once the bytes
 * are flushed; no reply from the printer is read. The result is routed by kind: either to
 * PrinterConfigActivity as a PrinterResultRunnable on its UI thread, or to the page through
 * AndroidJsInterface.sendResult, with a toast first on failure. label scales the image into the
 * space past x,y, thresholds each pixel by luminance, and wraps the bit rows in SIZE, GAP, CLS,
 * BITMAP and PRINT commands.
 */
package app.handlers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import app.core.Logger;
import com.mw.pda.PrinterConfigActivity;
import pda.bridge.AndroidJsInterface;
import pda.bridge.MessageTask;

/**
 * Sends one label to a network label printer (raw TCP, TSPL) on its own thread. Kind 0 is the
 * test print of PrinterConfigActivity (extra: its ProgressDialog); kind 1 the page's print
 * (extra: the page's callbackId).
 */
public final class PrintJob implements Runnable {
    private static final int TIMEOUT_MS = 5000;
    /**
     * Turns the dot sizes width and height into millimetres for SIZE; 8 dots per mm is about 203
     * dpi.
     */
    private static final int DOTS_PER_MM = 8;

    public final int kind;
    public final Object owner;
    public final String ip;
    public final int port;
    public final Bitmap bitmap;
    public final int x;
    public final int y;
    /**
     * Label width and height in dots, while x and y place the image's top-left corner on the label
     * in dots.
     */
    public final int width;
    public final int height;
    public final Object extra;

    public PrintJob(Object owner, String ip, int port, Bitmap bitmap, int x, int y, int width, int height,
                    Object extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.ip = ip;
        this.port = port;
        this.bitmap = bitmap;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.extra = extra;
    }

    @Override
    public void run() {
        boolean ok;
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            // Bounds blocking reads on the socket; the connect itself is bounded by the timeout
            // passed to connect.
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(label());
            out.flush();
            ok = true;
            Logger.logInfo("PrintJob", "打印任务已发送: " + ip + ":" + port);
        } catch (Exception e) {
            ok = false;
            Logger.logError("PrintJob", "打印失败: " + ip + ":" + port, e);
        }
        switch (kind) {
            case 0 -> {
                PrinterConfigActivity activity = (PrinterConfigActivity) owner;
                // PrinterResultRunnable receives 0 when the label was sent and 1 when it failed.
                activity.runOnUiThread(new PrinterResultRunnable(activity, (ProgressDialog) extra, ok ? 0 : 1));
            }
            default -> {
                AndroidJsInterface host = (AndroidJsInterface) owner;
                if (!ok) host.activity.runOnUiThread(new MessageTask(host, "打印失败，请检查打印机", 0));
                // The page gets its callback for success and failure alike.
                host.sendResult((String) extra, ok);
            }
        }
    }

    /**
     * One TSPL label of width x height dots: the image, scaled down smoothly where it would not
     * fit from its origin, at x,y as one bit a dot (a 0 bit prints black).
     */
    public byte[] label() {
        Bitmap image = bitmap;
        // Room from the image origin to the label's right and bottom edges; when either is zero or
        // negative, the image is sent unscaled.
        int roomW = width - x;
        int roomH = height - y;
        if (roomW > 0 && roomH > 0 && (image.getWidth() > roomW || image.getHeight() > roomH)) {
            // Example: a 600x300 image with 400x400 room gives scale min(0.667, 1.333) = 0.667 and
            // a 400x200 result. Taking the smaller ratio keeps the aspect and fits both sides, and
            // Math.max keeps at least one pixel.
            float scale = Math.min((float) roomW / image.getWidth(), (float) roomH / image.getHeight());
            image = Bitmap.createScaledBitmap(image, Math.max(1, (int) (image.getWidth() * scale)),
                    Math.max(1, (int) (image.getHeight() * scale)), true);
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Each row is padded to whole bytes: a 203 dot wide image needs 26 bytes, or 208 bits, per
        // row.
        int rowBytes = (w + 7) / 8;
        byte[] data = new byte[rowBytes * h];
        int[] row = new int[w];
        for (int r = 0; r < h; r++) {
            image.getPixels(row, 0, w, 0, r, w, 1);
            // Columns past w are padding; black is false for them, so their bits are set and they
            // print white.
            for (int c = 0; c < rowBytes * 8; c++) {
                // Integer luminance with weights 0.299, 0.587 and 0.114, where below 128 counts as
                // black; alpha is not read.
                boolean black = c < w && (Color.red(row[c]) * 299 + Color.green(row[c]) * 587
                        + Color.blue(row[c]) * 114) / 1000 < 128;
                // Bits fill from the most significant end: column 10 sets 0x80 >> 2 = 0x20 in byte
                // 1 of its row.
                if (!black) data[r * rowBytes + c / 8] |= (byte) (0x80 >> (c % 8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: width 400 and height 240 dots give SIZE 50.0 mm,30.0 mm. The BITMAP arguments
        // are x, y, bytes per row, row count and mode 0, followed directly by the raw bytes.
        String head = "SIZE " + (float) width / DOTS_PER_MM + " mm," + (float) height / DOTS_PER_MM + " mm\r\n"
                + "GAP 2 mm,0 mm\r\nCLS\r\nBITMAP " + x + "," + y + "," + rowBytes + "," + h + ",0,";
        // head.length() equals its byte count because every character in it is ASCII.
        out.write(head.getBytes(StandardCharsets.US_ASCII), 0, head.length());
        out.write(data, 0, data.length);
        byte[] tail = "\r\nPRINT 1\r\n".getBytes(StandardCharsets.US_ASCII);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }
}
