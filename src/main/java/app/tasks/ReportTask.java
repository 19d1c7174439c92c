/*
 * Runs one of four small jobs picked by kind, casting target and payload to the types that kind
 * expects. Kind 2 writes a fatal log entry, kind 4 shows MainActivity's error layout in place of
 * the WebView, and kind 5 times out a pending callback. Any other kind shows a toast through the
 * checker's application context.
 */
package app.tasks;

import android.view.View;
import android.widget.Toast;

import app.core.Logger;
import app.core.UpdateChecker;
import com.mw.pda.MainActivity;
import pda.bridge.CallbackDispatcher;
import pda.bridge.PendingCallback;

public final class ReportTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Kind 2: (message, Throwable) crash diagnostics; kind 4: (MainActivity, message) error page;
     * kind 5: (CallbackDispatcher, PendingCallback) last wait of a delivery; kind 6:
     * (UpdateChecker, message) toast.
     */
    public ReportTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2 -> Logger.logFatal((String) target, (Throwable) payload);
            case 4 -> {
                MainActivity activity = (MainActivity) target;
                activity.errorText.setText((String) payload);
                activity.errorLayout.setVisibility(View.VISIBLE);
                // The WebView is hidden only when it exists; the error layout is shown either way.
                if (activity.webView != null) {
                    activity.webView.setVisibility(View.GONE);
                }
                Logger.logWarn("MainActivity", "显示错误页: " + payload);
            }
            case 5 -> {
                // The whole wait has run out; an entry still pending is dropped.
                CallbackDispatcher dispatcher = (CallbackDispatcher) target;
                PendingCallback entry = (PendingCallback) payload;
                // The identity check skips an entry already removed or replaced under the same id,
                // so a late timeout never touches a newer callback.
                if (dispatcher.pending.get(entry.id) == entry) {
                    dispatcher.timeout(entry);
                }
            }
            default -> {
                UpdateChecker checker = (UpdateChecker) target;
                Toast.makeText(checker.appContext, (String) payload, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
