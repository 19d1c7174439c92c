package pda.bridge;

import android.content.Context;
import android.webkit.JavascriptInterface;

import app.core.ConfigStore;
import app.core.Logger;
import com.mw.pda.MainActivity;
import scan.ScanController;
import tasks.DelayedTask;

/**
 * The page's bridge, added to the WebView as "AndroidInterface". Its methods run on WebView's
 * thread, so each hands its work to the UI thread.
 */
public final class AndroidJsInterface {
    private static final String TAG = "WebAppInterface";

    public final MainActivity activity;
    public final Context context;
    public final ScanController scanController;
    public final ConfigStore configStore;

    public AndroidJsInterface(MainActivity activity, ScanController scanController, ConfigStore configStore) {
        this.activity = activity;
        this.context = activity;
        this.scanController = scanController;
        this.configStore = configStore;
    }

    /** Opens the address settings on top of the page. */
    @JavascriptInterface
    public void openConfig() {
        Logger.logInfo(TAG, "前端调用 openConfig");
        activity.runOnUiThread(new ActionTask(this, 4));
    }

    /** Opens the address settings as the only screen. */
    @JavascriptInterface
    public void reconfigure() {
        Logger.logInfo(TAG, "前端调用 reconfigure");
        activity.runOnUiThread(new ActionTask(this, 1));
    }

    @JavascriptInterface
    public void openPrinterConfig() {
        activity.runOnUiThread(new ActionTask(this, 7));
    }

    @JavascriptInterface
    public void rfidCodeRead() {
        activity.runOnUiThread(new ActionTask(this, 3));
    }

    @JavascriptInterface
    public void rfidCodeWrite(String data) {
        Logger.logInfo(TAG, "前端调用 rfidCodeWrite: " + data);
        activity.runOnUiThread(new ActionTask(this, 2));
    }

    @JavascriptInterface
    public void scanQrCode() {
        activity.runOnUiThread(new ActionTask(this, 5));
    }

    @JavascriptInterface
    public void selectPhoto() {
        activity.runOnUiThread(new ActionTask(this, 0));
    }

    /** Starts a hardware read; the result reaches window.onScanResult. */
    @JavascriptInterface
    public void startScan() {
        if (scanController != null && scanController.ready) {
            scanController.startScan();
        } else {
            Logger.logWarn(TAG, "扫码器未就绪");
            activity.runOnUiThread(new ActionTask(this, 6));
        }
    }

    /**
     * The saved printer settings as JSON, or "" with a toast when none are saved.
     */
    @JavascriptInterface
    public String getPrinterConfig() {
        String json = new ConfigStore(activity, 1).prefs.getString("printer_config_json", null);
        if (json == null || json.isEmpty()) {
            Logger.logWarn(TAG, "未配置打印机");
            activity.runOnUiThread(new ActionTask(this, 8));
            return "";
        }
        return json;
    }

    @JavascriptInterface
    public void printImage(String base64, String width, String height, String x, String y,
                           String ip, String port, String callbackId) {
        Logger.logInfo(TAG, "前端调用 printImage: " + ip + ":" + port + " callbackId=" + callbackId);
        activity.runOnUiThread(new PrintImageTask(this, base64, width, height, x, y, ip, port, callbackId));
    }

    /**
     * Focus of an editable element: the WebView is fitted above the keyboard while focused, and
     * restored shortly after the focus left.
     */
    @JavascriptInterface
    public void notifySoftInputFocused(boolean focused) {
        if (focused) {
            activity.runOnUiThread(new DelayedTask(4, activity));
        } else {
            activity.handler.removeCallbacks(activity.restoreLayoutTask);
            activity.handler.postDelayed(activity.restoreLayoutTask, DelayedTask.RESTORE_DELAY_MS);
        }
    }

    /** Hands a print result to the page's function named callbackId. */
    public void sendResult(String callbackId, boolean ok) {
        activity.callJs("打印结果", 0, callbackId, ok ? "true" : "false");
    }
}
