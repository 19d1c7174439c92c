/*
 * Carries out one UI action for the JavaScript bridge host, chosen by the integer kind, against
 * host.activity. Kinds 0, 1, 4, 5 and 7 open a dialog or start another screen. Kinds 2, 3 and 6
 * push an empty or error result back into the page by evaluating JavaScript, and do nothing when
 * the layout has no WebView with that id. Any other kind shows a printer failure toast. Dialogs,
 * toasts and WebView calls are allowed only on Android's main thread, so the task is meant to be
 * posted there.
 */
package pda.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Toast;

import app.handlers.DialogClickListener;
import com.leyou.gongchuang.R;
import com.mw.pda.ConfigActivity;
import com.mw.pda.MainActivity;
import com.mw.pda.PrinterConfigActivity;
import com.mw.pda.qr.QrScanActivity;

public final class ActionTask implements Runnable {
    public final int kind;
    public final AndroidJsInterface host;

    public ActionTask(AndroidJsInterface host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0 -> {
                // The listener receives the host and the constant 2. The negative button adds a
                // second cancel alongside the third list item.
                String[] items = {"拍照", "从相册选择", "取消"};
                Activity activity = host.activity;
                new AlertDialog.Builder(activity).setItems(items, new DialogClickListener(2, host))
                        .setNegativeButton("取消", null)
                        .show();
            }
            case 1 -> {
                Activity activity = host.activity;
                Intent intent = new Intent(activity, ConfigActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the current task before the config
                // screen starts, and finish() closes this activity as well. Kind 4 opens the same
                // screen without either step.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
            case 2 -> {
                WebView webView = host.activity.findViewById(R.id.webView);
                if (webView != null) {
                    // The write result function (kind 2) and the read result function (kind 3) are
                    // both called with two empty string arguments.
                    webView.evaluateJavascript("javascript:rfidCodeWriteResultFn('','')", null);
                }
            }
            case 3 -> {
                WebView webView = host.activity.findViewById(R.id.webView);
                if (webView != null) {
                    webView.evaluateJavascript("javascript:rfidCodeReadResultFn('','')", null);
                }
            }
            case 4 -> {
                Activity activity = host.activity;
                Intent intent = new Intent(activity, ConfigActivity.class);
                activity.startActivity(intent);
            }
            case 5 -> {
                Activity activity = host.activity;
                Intent intent = new Intent(activity, QrScanActivity.class);
                // MainActivity uses its own launch path; any other Activity falls back to
                // startActivityForResult with the same request code.
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).launchForResult(MainActivity.REQUEST_CODE_QR_SCAN, intent);
                } else {
                    activity.startActivityForResult(intent, MainActivity.REQUEST_CODE_QR_SCAN);
                }
            }
            case 6 -> {
                WebView webView = host.activity.findViewById(R.id.webView);
                if (webView != null) {
                    // The handler call sits behind an existence check, so a page without
                    // window.onScanResult raises no script error.
                    webView.evaluateJavascript("javascript:if(window.onScanResult){window.onScanResult({\"data\":\"\",\"type\":\"ERROR\",\"message\":\"扫码器未就绪\"})}",
                            null);
                }
            }
            case 7 -> {
                Activity activity = host.activity;
                activity.startActivity(new Intent(activity, PrinterConfigActivity.class));
            }
            default -> Toast.makeText(host.activity, "获取打印机失败", Toast.LENGTH_SHORT).show();
        }
    }
}
