/*
 * Runs one of two background jobs chosen by kind: a log write under Logger.writeLock, or the
 * update check. The update check fetches a JSON manifest over HTTP and compares its versionCode
 * with the installed app's. When the manifest is newer, it posts an UpdateDialogTask to the
 * checker's handler. Any failure is logged and, for a manual check, also shown as a toast. The
 * finally block disconnects and clears UpdateChecker.checkRunning on every exit path, so the flag
 * never stays set after a check ends.
 */
package app.core;

import com.leyou.gongchuang.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Kind 3 (entry, error): writes a log entry to the daily log, and to the error log when flagged.
 * Kind 4 (UpdateChecker, isManualCheck): the update check.
 */
public final class BackgroundTask implements Runnable {
    /**
     * Picks the job in run: 3 writes a log entry, and every other value runs the update check.
     */
    public final int kind;
    public final Object payload;
    /**
     * For kind 3 this is the flag passed to writeDailyLog; otherwise it is whether the check was
     * started manually, which decides the failure toast.
     */
    public final boolean flag;

    public BackgroundTask(Object payload, boolean flag, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.flag = flag;
    }

    @Override
    public void run() {
        switch (kind) {
            case 3 -> {
                // Holding Logger.writeLock serializes this write with any other code that locks
                // the same object.
                synchronized (Logger.writeLock) {
                    Logger.writeDailyLog((String) payload, flag);
                }
            }
            default -> checkForUpdate((UpdateChecker) payload, flag);
        }
    }

    /**
     * Reads the update manifest; a versionCode above the installed one offers the update dialog.
     */
    public static void checkForUpdate(UpdateChecker checker, boolean isManualCheck) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(checker.updateUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int status = connection.getResponseCode();
            // A non-200 status becomes an exception, so it takes the same failure path as a
            // network or parse error.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            // getInt throws when versionCode is missing or not a number, which ends in the catch
            // below; the optString fields later fall back to an empty string instead.
            int versionCode = json.getInt("versionCode");
            long installed = checker.appContext.getPackageManager()
                    .getPackageInfo(checker.appContext.getPackageName(), 0).getLongVersionCode();
            // Example: a manifest versionCode of 42 against an installed 41 posts the dialog,
            // while 41 or lower only logs.
            if (versionCode > installed) {
                Logger.logInfo("UpdateChecker", "发现新版本: " + versionCode + "，当前: " + installed);
                checker.handler.post(new UpdateDialogTask(checker, json.optString("releaseNotes"),
                        json.optString("versionName"), versionCode, json.optString("downloadUrl")));
            } else {
                Logger.logInfo("UpdateChecker", "已是最新版本: " + installed);
            }
        } catch (Exception e) {
            Logger.logError("UpdateChecker", "检查更新失败: " + checker.updateUrl, e);
            // An automatic check fails silently apart from the log entry.
            if (isManualCheck) {
                checker.showToast(checker.appContext.getString(R.string.update_check_failed));
            }
        } finally {
            if (connection != null) connection.disconnect();
            UpdateChecker.checkRunning.set(false);
        }
    }
}
