/*
 * Checks for app updates against a manifest URL derived from the saved web view address. Static
 * flags allow one update check and one download at a time per process. The check runs on a new
 * background thread, and user messages are posted to the main looper.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.leyou.gongchuang.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import app.tasks.ReportTask;

public final class UpdateChecker {

    private static final String TAG = "UpdateChecker";

    public final Activity activity;
    public final Context appContext;
    public final String updateUrl;
    /**
     * Bound to the main looper so messages from the check and download threads reach the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    // Only one update check and one download may run at a time.
    public static final AtomicBoolean checkRunning = new AtomicBoolean(false);
    public static final AtomicBoolean downloadRunning = new AtomicBoolean(false);

    public UpdateChecker(Activity activity, String updateUrl) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();
        this.updateUrl = updateUrl;
    }

    public static String resolveUpdateUrl(Activity activity) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(ConfigStore.FILE_NAME, Context.MODE_PRIVATE);
        String configuredUrl = prefs.getString(ConfigStore.KEY_URL, null);
        String baseUrl = configuredUrl == null || configuredUrl.trim().isEmpty()
                ? ConfigStore.DEFAULT_URL
                : configuredUrl;

        if (baseUrl.isEmpty()) {
            baseUrl = "https://your-server.com";
        }
        if (baseUrl.isEmpty()) {
            return "";
        }
        if (baseUrl.trim().isEmpty()) {
            baseUrl = ConfigStore.DEFAULT_URL;
        }
        if (ConfigStore.DEFAULT_URL.equals(baseUrl)) {
            baseUrl = "https://updates.example/app/update.json";
        } else {
            // Keep only scheme, host and port, then append the update manifest path.
            try {
                URL url = new URL(baseUrl);
                String origin = url.getProtocol() + "://" + url.getHost();
                baseUrl = (url.getPort() != -1 ? origin + ":" + url.getPort() : origin) + "/app/update.json";
            } catch (MalformedURLException e) {
                // Text that java.net.URL cannot parse keeps its path with trailing slashes
                // stripped, so "host/pda/" becomes "host/pda/app/update.json".
                baseUrl = baseUrl.replaceAll("/+$", "") + "/app/update.json";
            }
        }
        return baseUrl;
    }

    /**
     * A missing URL shows a toast only for manual checks; a second check while one is running
     * is dropped without a message.
     */
    public final void checkForUpdate(final boolean isManualCheck) {
        if (updateUrl == null || updateUrl.isEmpty()) {
            Logger.logWarn(TAG, "更新检查地址为空，跳过");
            if (isManualCheck) {
                showToast(appContext.getString(R.string.update_check_failed));
            }
            return;
        }
        // Claims the static check flag atomically, so a check started from another instance also
        // blocks this one.
        if (!checkRunning.compareAndSet(false, true)) {
            Logger.logWarn(TAG, "已有更新检查在进行中，跳过");
            return;
        }

        Logger.logInfo(TAG, "开始检查更新: " + updateUrl);
        Thread thread = new Thread(new BackgroundTask(this, isManualCheck, 4), "pda-update-check");
        thread.start();
    }

    /**
     * Callable from any thread, because the message is posted to the main looper through a
     * ReportTask.
     */
    public final void showToast(final String message) {
        handler.post(new ReportTask(this, message, 6));
    }

}
