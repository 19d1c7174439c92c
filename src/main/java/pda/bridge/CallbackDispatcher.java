/*
 * Delivers queued JavaScript callbacks, held in pending by id, into the activity's WebView,
 * retrying them on a main-looper handler until the page confirms them or a 5000 ms deadline
 * passes. Each attempt checks that the activity is alive, that the WebView is the activity's
 * current one, and that the page has loaded without a pending error. It then queues the next retry
 * before evaluating, so a retry is already waiting if the result comes back unconfirmed.
 */
package pda.bridge;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import app.core.Logger;
import app.tasks.ReportTask;
import com.leyou.gongchuang.R;
import com.mw.pda.MainActivity;

import java.util.HashMap;

public final class CallbackDispatcher {
    private static final long DEFAULT_TIMEOUT = 5000L;

    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<Long, PendingCallback> pending = new HashMap<>();
    public long nextId;
    public volatile boolean destroyed;

    public CallbackDispatcher(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Clearing retries and lastVersion makes every entry look as if no evaluation were
     * outstanding, so the version check in deliver no longer holds it back.
     */
    public void resetRetries() {
        for (PendingCallback entry : pending.values()) {
            entry.retries = 0;
            entry.lastVersion = Long.MIN_VALUE;
        }
    }

    public void timeout(PendingCallback entry) {
        Runnable pendingTask = entry.pendingTask;
        if (pendingTask != null) {
            handler.removeCallbacks(pendingTask);
            entry.pendingTask = null;
        }
        pending.remove(entry.id);
        Logger.logWarn("JsCallbackDelivery", "等待 JS 回调就绪 5000ms 后超时: " + entry.name);
    }

    public void deliver(long id, int attempt) {
        PendingCallback entry = pending.get(id);
        if (entry == null) return;
        entry.pendingTask = null;

        if (isUnavailable()) {
            Runnable retryTask = entry.pendingTask;
            if (retryTask != null) {
                handler.removeCallbacks(retryTask);
                entry.pendingTask = null;
            }
            pending.remove(entry.id);
            Logger.logWarn("JsCallbackDelivery", "Activity 已结束，取消 JS 回调: " + entry.name);
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (entry.deadline == 0L) {
            // The deadline starts at the first attempt, not when the entry is created: a first run
            // at 1000 ms gives a deadline of 6000 ms.
            entry.deadline = now + DEFAULT_TIMEOUT;
        } else if (now >= entry.deadline) {
            timeout(entry);
            return;
        }

        WebView webView = activity.findViewById(R.id.webView);
        if (webView == null || webView != activity.webView) {
            schedule(entry, attempt);
            return;
        }
        if (!activity.pageLoaded || activity.errorPending) {
            schedule(entry, attempt);
            return;
        }

        long loadVersion = activity.loadVersion;
        // 上一次执行仍在进行且页面已换新版本时，只等待下一轮
        boolean versionChanged = (entry.retries > 0) && (entry.lastVersion != loadVersion);
        if (versionChanged) {
            schedule(entry, attempt);
            return;
        }

        if (!schedule(entry, attempt)) return;

        entry.lastVersion = loadVersion;
        // retries counts evaluations whose result has not come back yet. releaseRetry lowers it,
        // and the confirming paths drop the entry instead.
        entry.retries += 1;

        if (SystemClock.elapsedRealtime() >= entry.deadline) {
            releaseRetry(entry, loadVersion);
            timeout(entry);
            return;
        }

        try {
            EvalResultCallback callback = new EvalResultCallback(this, id, loadVersion);
            webView.evaluateJavascript(entry.script, callback);
        } catch (RuntimeException ex) {
            releaseRetry(entry, loadVersion);
            Logger.log(Log.WARN, "JsCallbackDelivery", "执行 JS 回调失败，将按策略重试: " + entry.name,
                    ex, "NATIVE");
        }
    }

    public boolean schedule(PendingCallback entry, int attempt) {
        long now = SystemClock.elapsedRealtime();
        long remaining = entry.deadline - now;
        if (remaining <= 0L) {
            timeout(entry);
            return false;
        }
        int maxRetries = 20;
        // Attempts below 20 poll every 250 ms, shortened to the time left. From attempt 20 on, a
        // single ReportTask is posted for the whole remaining time. With 4100 ms left, attempt 3
        // waits 250 ms; with 100 ms left, it waits 100 ms.
        boolean useBackoff = attempt < maxRetries;
        long backoffMs = 250L;
        long delay = useBackoff ? Math.min(backoffMs, remaining) : remaining;
        Runnable task;
        if (useBackoff) {
            task = new RetryTask(this, entry, attempt, 1);
        } else {
            task = new ReportTask(this, entry, 5);
        }
        entry.pendingTask = task;
        handler.postDelayed(task, delay);
        return true;
    }

    public boolean isUnavailable() {
        return destroyed || activity.isFinishing() || activity.isDestroyed();
    }

    public static void releaseRetry(PendingCallback entry, long version) {
        // Only a result from the same page load as the latest evaluation frees a count. With
        // retries at 1 and lastVersion 7, a result for version 7 drops retries to 0, but a result
        // for version 6 leaves it at 1.
        if (entry.retries <= 0) return;
        if (entry.lastVersion != version) return;
        entry.retries -= 1;
    }
}
