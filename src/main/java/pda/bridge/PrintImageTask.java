/*
 * Prints a base64 image sent from the page. It decodes the bitmap, fills in a default size and
 * position, parses the numbers and checks the printer address, then hands a print-ready copy to a
 * PrintJob on its own thread. The failure paths recycle the decoded bitmap where one exists and
 * report false through host.sendResult. The success path sends nothing itself and passes host and
 * callbackId to the job.
 */
package pda.bridge;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import app.core.Logger;
import app.handlers.PrintJob;
import app.util.AppUtils;

public final class PrintImageTask implements Runnable {
    public final AndroidJsInterface host;
    public final String base64;
    public final String width;
    public final String height;
    public final String x;
    public final String y;
    public final String ip;
    public final String port;
    public final String callbackId;

    public PrintImageTask(AndroidJsInterface host, String base64, String width, String height,
                   String x, String y, String ip, String port,
                   String callbackId) {
        this.host = host;
        this.base64 = base64;
        this.width = width;
        this.height = height;
        this.x = x;
        this.y = y;
        this.ip = ip;
        this.port = port;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        String taskTag = "WebAppInterface";
        Bitmap bitmap;
        try {
            // Bad base64 makes Base64.decode throw IllegalArgumentException, and undecodable bytes
            // make decodeByteArray return null; both cases end at the null check below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Logger.logError(taskTag, "base64 解码失败", e);
            bitmap = null;
        }
        Activity activity = host.activity;
        if (bitmap == null) {
            Logger.logError(taskTag, "Bitmap is null, possibly due to invalid Base64");
            Toast.makeText(activity, "图片解码失败", Toast.LENGTH_SHORT).show();
            host.sendResult(callbackId, false);
            return;
        }
        String widthStr = width;
        String heightStr = height;
        // Defaults apply only when both values are empty. An empty width with a height of 200
        // keeps the empty width, which then fails parsing.
        if (TextUtils.isEmpty(widthStr) && TextUtils.isEmpty(heightStr)) {
            widthStr = "500";
            heightStr = "300";
        }
        String xStr = x;
        String yStr = y;
        if (TextUtils.isEmpty(xStr) && TextUtils.isEmpty(yStr)) {
            xStr = "50";
            yStr = "50";
        }
        Runnable uiTask;
        try {
            int widthNum = Integer.parseInt(widthStr);
            int heightNum = Integer.parseInt(heightStr);
            int xNum = Integer.parseInt(xStr);
            int yNum = Integer.parseInt(yStr);
            // The port has no default, so an empty port also lands in the format error path,
            // before the address is ever checked.
            int portNum = Integer.parseInt(port);
            // The text undefined is treated like a missing address.
            if (TextUtils.isEmpty(ip) || "undefined".equals(ip)) {
                Logger.logError(taskTag, "打印机 IP 地址无效: " + ip);
                bitmap.recycle();
                uiTask = new MessageTask(host, "打印机IP地址无效", 0);
            } else {
                Bitmap antialiased = AppUtils.prepareForPrint(bitmap);
                bitmap.recycle();
                // This failure sends false without showing any message.
                if (antialiased == null) {
                    Logger.logError(taskTag, "抗锯齿处理后 Bitmap 为 null");
                    host.sendResult(callbackId, false);
                    return;
                }
                PrintJob job = new PrintJob(host, ip, portNum, antialiased, xNum, yNum, widthNum, heightNum, callbackId, 1);
                new Thread(job, "pda-printer").start();
                return;
            }
        } catch (NumberFormatException ex) {
            String errorMsg = "打印参数解析失败（非数字）: width=" + widthStr + " height=" + heightStr
                    + " x=" + xStr + " y=" + yStr + " port=" + port;
            Logger.logError(taskTag, errorMsg, ex);
            bitmap.recycle();
            uiTask = new MessageTask(host, "打印参数格式错误", 0);
        }
        // The message is posted to the UI thread, while the false result is sent from this thread.
        activity.runOnUiThread(uiTask);
        host.sendResult(callbackId, false);
    }
}
