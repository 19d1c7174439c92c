/*
 * Closes the test-print progress dialog and shows a toast with the result. Action 0 reports
 * success and any other value reports failure. It touches a dialog and a Toast, so it must run on
 * the UI thread.
 */
package app.handlers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.Toast;

import com.leyou.gongchuang.R;
import com.mw.pda.PrinterConfigActivity;

/**
 * 测试打印结束后关闭进度框并提示结果。
 */
public final class PrinterResultRunnable implements Runnable {
    /**
     * 0 means success; every other value is treated as failure.
     */
    public final int action;
    public final PrinterConfigActivity activity;
    /**
     * Held as a plain Dialog because run only needs dismiss.
     */
    public final Dialog dialog;

    public PrinterResultRunnable(PrinterConfigActivity activity, ProgressDialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // 测试打印成功
                dialog.dismiss();
                Toast.makeText(activity, R.string.printer_test_success, Toast.LENGTH_SHORT).show();
                break;
            default:
                // 测试打印失败
                dialog.dismiss();
                Toast.makeText(activity, R.string.printer_test_failed, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
