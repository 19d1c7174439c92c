package scan;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.seuic.scanner.Scanner;

import app.core.Logger;
import callback.ActivityCallback;

/**
 * Controller of the terminal's hardware scan engine for one screen.
 */
public final class ScanController implements Scanner.DecodeListener, Handler.Callback {
    public final Activity activity;
    public final ActivityCallback callback;
    public final Handler handler = new Handler(Looper.getMainLooper(), this);
    public Scanner scanner;
    public volatile boolean ready;

    public ScanController(Activity activity, ActivityCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Opens the engine and registers for decodes; a failure is logged and leaves ready false, so
     * the screen stays usable without scanning.
     */
    public void open() {
        try {
            scanner = new Scanner();
            if (scanner.open()) {
                scanner.setDecodeListener(this);
                ready = true;
                Logger.logInfo("SeuicScanner", "扫码头已打开");
            } else {
                Logger.logWarn("SeuicScanner", "扫码头打开失败");
            }
        } catch (Throwable t) {
            Logger.logError("SeuicScanner", "扫码头初始化异常", t);
        }
    }

    public void startScan() {
        if (!ready || scanner == null) {
            Logger.logWarn("SeuicScanner", "扫码头未就绪，忽略扫码");
            return;
        }
        try {
            scanner.startScan();
        } catch (Throwable t) {
            Logger.logError("SeuicScanner", "启动扫码异常", t);
        }
    }

    /** Called on the engine's thread; the result is handed on on the UI thread. */
    @Override
    public void onDecode(String data, String type) {
        handler.obtainMessage(0, new String[]{data, type}).sendToTarget();
    }

    @Override
    public boolean handleMessage(Message msg) {
        String[] result = (String[]) msg.obj;
        Logger.logInfo("SeuicScanner", "扫码结果: " + result[0] + " (" + result[1] + ")");
        callback.onDecode(result[0], result[1]);
        return true;
    }

    public void release() {
        ready = false;
        handler.removeCallbacksAndMessages(null);
        if (scanner == null) return;
        try {
            scanner.stopScan();
            scanner.close();
        } catch (Throwable t) {
            Logger.logError("SeuicScanner", "释放扫码头异常", t);
        }
        scanner = null;
    }
}
