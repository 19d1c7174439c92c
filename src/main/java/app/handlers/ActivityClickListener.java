/*
 * Routes button clicks for two screens through one listener. Action 0 retries a failed page load
 * in MainActivity. Any other action cancels scanning in QrScanActivity, which then closes with
 * RESULT_CANCELED.
 */
package app.handlers;

import android.app.Activity;
import android.view.View;

import app.core.Logger;
import com.mw.pda.MainActivity;
import com.mw.pda.qr.QrScanActivity;

/**
 * MainActivity 与 QrScanActivity 共用的点击监听器，按 action 区分行为。
 */
public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick. With 0, activity must be a MainActivity; with any other value
     * it must be a QrScanActivity, or the cast throws ClassCastException.
     */
    public final int action;
    public final Activity activity;

    public ActivityClickListener(Activity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0:
                // MainActivity 加载失败后重试；WebView 可能已因渲染进程退出而被销毁
                ((MainActivity) activity).errorLayout.setVisibility(View.GONE);
                View wv = ((MainActivity) activity).webView;
                // Without a WebView, loadPage cannot reload the page, so the retry goes through
                // scheduleRetry instead.
                if (wv == null) {
                    Logger.logWarn("MainActivity", "重试时 WebView 不可用，等待 renderer 恢复");
                    // If recovery is already running, the stored pendingUrl is kept. Otherwise
                    // pendingUrl is cleared and recovery mode is switched on before scheduling.
                    if (((MainActivity) activity).rendererRecovering) {
                        ((MainActivity) activity).scheduleRetry();
                    } else {
                        ((MainActivity) activity).pendingUrl = null;
                        ((MainActivity) activity).rendererRecovering = true;
                        ((MainActivity) activity).scheduleRetry();
                    }
                } else {
                    wv.setVisibility(View.VISIBLE);
                    ((MainActivity) activity).loadPage();
                }
                break;
            default:
                // QrScanActivity 取消扫描
                Logger.logInfo("QrScanActivity", "用户取消扫描");
                ((QrScanActivity) activity).setResult(Activity.RESULT_CANCELED);
                ((QrScanActivity) activity).finish();
                break;
        }
    }
}
