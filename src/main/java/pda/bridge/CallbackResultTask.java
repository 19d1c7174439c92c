/*
 * Handles the value the page script returned for one evaluation, running on the dispatcher's
 * main-looper handler. evaluateJavascript hands back JSON text, so the compared strings include
 * their quotes. Both delivered and invoked_failed cancel the queued retry and drop the entry. Any
 * other value, null included, releases the retry count for this evaluation's page version, and
 * times the entry out only once its deadline has passed; until then the retry already queued tries
 * again.
 */
package pda.bridge;

import android.os.SystemClock;

import app.core.Logger;

public final class CallbackResultTask implements Runnable {
    public final CallbackDispatcher bridge;
    public final long id;
    public final long version;
    public final String result;

    public CallbackResultTask(CallbackDispatcher bridge, long id, long version, String result) {
        this.bridge = bridge;
        this.id = id;
        this.version = version;
        this.result = result;
    }

    @Override
    public void run() {
        PendingCallback entry = bridge.pending.get(id);
        // The entry may already be gone through a timeout or an earlier confirmation.
        if (entry == null || bridge.isUnavailable()) return;

        // 1：已送达；2：已调用但前端函数抛出异常；3：尚未确认
        int resolvedState = 3;
        if ("\"delivered\"".equals(result)) {
            resolvedState = 1;
        } else if ("\"invoked_failed\"".equals(result)) {
            resolvedState = 2;
        }

        if (resolvedState == 2) {
            Logger.logWarn("JsCallbackDelivery", "JS 回调已调用但前端函数抛出异常: " + entry.name);
            Runnable task = entry.pendingTask;
            if (task != null) {
                bridge.handler.removeCallbacks(task);
                entry.pendingTask = null;
            }
            bridge.pending.remove(entry.id);
            return;
        }

        if (resolvedState == 1) {
            Runnable pendingTask = entry.pendingTask;
            if (pendingTask != null) {
                bridge.handler.removeCallbacks(pendingTask);
                entry.pendingTask = null;
            }
            bridge.pending.remove(entry.id);
            return;
        }

        CallbackDispatcher.releaseRetry(entry, version);
        long now = SystemClock.elapsedRealtime();
        if (now < entry.deadline) return;
        bridge.timeout(entry);
    }
}
