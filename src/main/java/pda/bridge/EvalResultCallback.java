/*
 * Receives a WebView evaluation result and posts it to the dispatcher's main-looper handler as a
 * CallbackResultTask, tagged with the entry id and the page version.
 */
package pda.bridge;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback<String> {
    public final CallbackDispatcher bridge;
    public final long id;
    public final long version;

    public EvalResultCallback(CallbackDispatcher bridge, long id, long version) {
        this.bridge = bridge;
        this.id = id;
        this.version = version;
    }

    @Override
    public void onReceiveValue(String result) {
        bridge.handler.post(new CallbackResultTask(bridge, id, version, result));
    }
}
