package tasks;

import android.graphics.Rect;
import android.os.SystemClock;
import android.widget.FrameLayout;

import app.core.Logger;
import com.mw.pda.MainActivity;

public final class DelayedTask implements Runnable {
    /** Wait after the input lost focus, and after the last touch, before the layout is restored. */
    public static final long RESTORE_DELAY_MS = 300L;

    public final int kind;
    public final MainActivity activity;

    /**
     * Kind 4 fits the WebView above the soft keyboard; kind 5 restores the full-screen layout.
     */
    public DelayedTask(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4 -> {
                activity.handler.removeCallbacks(activity.restoreLayoutTask);
                activity.keyboardVisible = true;
                if (activity.webView == null) return;
                Rect visible = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.webView.getLayoutParams();
                lp.height = visible.height();
                activity.webView.setLayoutParams(lp);
                Logger.logInfo("MainActivity", "输入框获焦：WebView 高度适配可见区域 " + visible.height());
            }
            default -> {
                // A touch during the wait (the user still working in the page) starts the wait again.
                long sinceTouch = SystemClock.elapsedRealtime() - activity.lastTouchTime;
                if (sinceTouch < RESTORE_DELAY_MS) {
                    activity.handler.postDelayed(this, RESTORE_DELAY_MS - sinceTouch);
                } else {
                    activity.restoreFullscreen();
                }
            }
        }
    }
}
