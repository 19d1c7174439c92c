/*
 * Queues a named script as a pending callback after delayMs, clamped so that a negative delay such
 * as -300 becomes 0. Wrapping the script with the callback id and args is left to
 * AppUtils.wrapCallback. When the activity is gone, the task only logs and queues nothing.
 */
package pda.bridge;

import app.core.Logger;
import app.util.AppUtils;

public final class ScriptCallbackTask implements Runnable {
    public final CallbackDispatcher bridge;
    public final String name;
    public final long delayMs;
    public final String script;
    public final String[] args;

    public ScriptCallbackTask(CallbackDispatcher bridge, String name, long delayMs, String script, String[] args) {
        this.bridge = bridge;
        this.name = name;
        this.delayMs = delayMs;
        this.script = script;
        this.args = args;
    }

    @Override
    public void run() {
        long delay = Math.max(0L, delayMs);
        if (bridge.isUnavailable()) {
            Logger.logWarn("JsCallbackDelivery", "Activity 已结束，跳过 JS 回调: " + name);
        } else {
            long id = bridge.nextId + 1L;
            bridge.nextId = id;
            String callbackId = "pda-native-" + id;
            // Ids come from the same bridge.nextId counter that ScanResultTask uses.
            PendingCallback entry = new PendingCallback(id, name, AppUtils.wrapCallback(callbackId, args, script));
            bridge.pending.put(id, entry);
            RetryTask task = new RetryTask(bridge, entry, 0, 0);
            entry.pendingTask = task;
            bridge.handler.postDelayed(task, delay);
        }
    }
}
