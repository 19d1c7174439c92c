package handlers;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.core.Logger;
import app.handlers.CancelListener;
import app.handlers.PermissionDialogListener;
import com.mw.pda.MainActivity;

/**
 * The page's &lt;input type=file&gt;: offers camera or album, the answer goes to filePathCallback.
 */
public final class WebChromeClientImpl extends WebChromeClient {
    public final MainActivity activity;

    public WebChromeClientImpl(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A chooser still waiting is answered with nothing before the new one takes its place.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        Logger.logInfo("MainActivity", "网页请求选择文件");
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择"}, new PermissionDialogListener(activity, 6))
                .setNegativeButton("取消", new PermissionDialogListener(activity, 7))
                .setOnCancelListener(new CancelListener(activity, 2))
                .show();
        return true;
    }
}
