/*
 * Work posted for the main activity, chosen by action code. Action 0 rebuilds the WebView after
 * renderer recovery. Action 1 starts an update check against a resolved URL. Any other code
 * rechecks camera permission after a return from app settings and passes the resulting state to
 * handleCameraState.
 */
package app.handlers;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.leyou.gongchuang.R;
import com.mw.pda.MainActivity;

import app.core.Logger;
import app.core.UpdateChecker;

public final class MainRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        String pendingUrl;
        ViewGroup rootView;
        boolean cameraGranted;
        switch (action) {
            case 0:
                // Acts only while recovery is flagged and the activity is resumed, not finishing
                // and not destroyed. Otherwise both flags stay set.
                if (activity.rendererRecovering && activity.resumed &&
                        !activity.isFinishing() && !activity.isDestroyed()) {
                    if (activity.webView != null) {
                        // WebView already exists, just clear flags
                        activity.rendererRecovering = false; activity.pendingUrl = null;
                    } else {
                        // The pending URL is copied before it is cleared, so the new WebView can
                        // still load it.
                        pendingUrl = activity.pendingUrl; activity.rendererRecovering = false; activity.pendingUrl = null;
                        Logger.logInfo("MainActivity", "WebView renderer recovery: rebuilding WebView");
                        rootView = activity.findViewById(android.R.id.content);
                        activity.webView = new WebView(activity); activity.webView.setId(R.id.webView);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                        // Index 0 places the WebView beneath any other children of the content
                        // view.
                        rootView.addView(activity.webView, 0, lp);
                        activity.initWebView(pendingUrl);
                    }
                }
                break;

            case 1:
                    String updateUrl = UpdateChecker.resolveUpdateUrl(activity);
                    // An empty resolved URL means no check is started.
                    if (!updateUrl.isEmpty()) {
                        Logger.logInfo("MainActivity", "启动自动检查更新: " + updateUrl);
                        UpdateChecker checker;
                        checker = new UpdateChecker(activity, updateUrl);
                        checker.checkForUpdate(false);
                    }
                break;

            default:
                    // Example: with a camera intent pending and permission now granted, the state
                    // is CAMERA_STATE_LAUNCH. With permission still missing, it is
                    // CAMERA_STATE_DENIED.
                    cameraGranted = activity.hasCameraPermission();
                    Logger.logInfo("MainActivity", "从应用设置返回: cameraGranted=" + cameraGranted);
                    // Launch when permission is granted with a pending camera intent, denied when
                    // not, none when no camera intent is pending.
                    activity.handleCameraState(activity.cameraIntent != null ?
                        (cameraGranted ? MainActivity.CAMERA_STATE_LAUNCH : MainActivity.CAMERA_STATE_DENIED)
                        : MainActivity.CAMERA_STATE_NONE);
        }
    }
}
