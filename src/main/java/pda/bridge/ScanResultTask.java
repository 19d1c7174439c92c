/*
 * Queues a hardware scan result script as a pending callback. It takes the next dispatcher id and
 * wraps the script in a page-side guard keyed by the token pda-native-<id>. It then stores the
 * entry and posts its first delivery with no delay.
 */
package pda.bridge;

import app.core.Logger;
import app.util.AppUtils;

public final class ScanResultTask implements Runnable {
    public final CallbackDispatcher bridge;
    public final String label;
    public final long delayMs;
    public final String script;

    public ScanResultTask(CallbackDispatcher bridge, String script) {
        this.bridge = bridge;
        this.label = "硬件扫码结果";
        this.delayMs = 0L;
        this.script = script;
    }

    @Override
    public void run() {
        long delay = Math.max(0L, delayMs);
        if (bridge.isUnavailable()) {
            Logger.logWarn("JsCallbackDelivery", "Activity 已结束，跳过 JS 回调: " + label);
        } else {
            // nextId starts at 0, so the first id is 1, and each run takes the next one.
            long id = bridge.nextId + 1L;
            bridge.nextId = id;
            String callbackId = "pda-native-" + id;
            // 包装脚本：按 token 去重，避免同一回调在页面中重复执行
            PendingCallback entry = new PendingCallback(id, label,
                    AppUtils.finishCallbackScript(new StringBuilder()
                    .append("(function(){var deliveries=window.__pdaNativeCallbackDeliveries||(window.__pdaNativeCallbackDeliveries=Object.create(null));var token=")
                    .append(AppUtils.jsQuote(callbackId))
                    .append(";var storageKey='__mwPdaNativeCallback:'+token;var state=deliveries[token];if(state){return state==='invoked_failed'?'invoked_failed':'delivered';}try{if(window.sessionStorage){state=sessionStorage.getItem(storageKey);if(state){return state==='invoked_failed'?'invoked_failed':'delivered';}}}catch(ignore){}deliveries[token]='invoked';try{if(window.sessionStorage){sessionStorage.setItem(storageKey,'invoked');}}catch(ignore){}try{")
                    .append(script == null ? "" : script)));
            // For a token already seen in window state or sessionStorage, the guard returns
            // delivered or invoked_failed, which are the values CallbackResultTask ends the entry
            // on. A null script becomes empty.
            bridge.pending.put(id, entry);
            RetryTask task = new RetryTask(bridge, entry, 0, 0);
            entry.pendingTask = task;
            bridge.handler.postDelayed(task, delay);
        }
    }
}
