/*
 * Downloads an update APK and then starts its installation, as two tasks of this class. Kind 4
 * runs download, which streams the response into update.apk in the external cache directory,
 * updates the dialog's percentage, and watches UpdateChecker.downloadRunning for cancellation. On
 * success it dismisses the dialog and posts a kind 5 task to the checker's handler. That task
 * builds a FileProvider content URI for the file and opens the package installer view. Failures
 * are logged, dismiss the dialog and show a toast, and downloadRunning is cleared whichever way
 * download returns.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pda.bridge.DispatchTask;

/**
 * Kind 4 (checker, downloadUrl, dialog): downloads the new APK on its own thread; kind 5
 * (checker, APK file, dialog): opens the install screen, on the UI thread.
 */
public final class UpdateDownloadTask implements Runnable {
    private static final String TAG = "UpdateChecker";

    public final int kind;
    public final UpdateChecker checker;
    /**
     * A String download URL for kind 4, and the downloaded File for kind 5.
     */
    public final Object target;
    public final ProgressDialog dialog;

    public UpdateDownloadTask(UpdateChecker checker, Object target, ProgressDialog dialog, int kind) {
        this.kind = kind;
        this.checker = checker;
        this.target = target;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (kind) {
            // Any kind other than 4 is treated as the install step, so target must then be a File.
            case 4 -> download((String) target);
            default -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus ".fileprovider"; getUriForFile fails when
                // no provider with that authority covers the file's path.
                intent.setDataAndType(FileProvider.getUriForFile(checker.appContext,
                        checker.appContext.getPackageName() + ".fileprovider", (File) target),
                        "application/vnd.android.package-archive");
                // The read grant lets the installer open the content URI, and NEW_TASK starts it
                // as a task of its own.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    checker.activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.logError(TAG, "无法打开安装界面", e);
                    checker.showToast("无法打开安装界面");
                }
            }
        }
    }

    public void download(String downloadUrl) {
        // The file name never changes, so each download overwrites the previous APK.
        File apk = new File(checker.appContext.getExternalCacheDir(), "update.apk");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            connection.setConnectTimeout(10000);
            // The read timeout bounds each blocking read, not the whole transfer.
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            long length = connection.getContentLengthLong();
            // getContentLengthLong gives -1 when the length is unknown, so no percentage can be
            // computed; the dialog is handed to DispatchTask kind 3, and the loop below skips
            // setProgress.
            if (length <= 0) {
                checker.handler.post(new DispatchTask(3, dialog));
            }
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Cancelling the dialog clears downloadRunning.
                    if (!UpdateChecker.downloadRunning.get()) {
                        Logger.logInfo(TAG, "下载已取消");
                        // The partial file is deleted so no incomplete APK is left behind; the
                        // finally block still runs after this return.
                        apk.delete();
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // Example: 3,000,000 of 12,000,000 bytes gives 25. The multiply happens before
                    // the divide and in long, so small chunks still advance the percentage without
                    // overflow.
                    if (length > 0) dialog.setProgress((int) (done * 100 / length));
                }
            }
            Logger.logInfo(TAG, "下载完成: " + apk.getAbsolutePath() + " (" + done + " bytes)");
            dialog.dismiss();
            // The install step goes through the handler instead of running here on the download
            // thread.
            checker.handler.post(new UpdateDownloadTask(checker, apk, dialog, 5));
        } catch (Exception e) {
            Logger.logError(TAG, "下载更新失败: " + downloadUrl, e);
            dialog.dismiss();
            checker.showToast("下载更新失败");
        } finally {
            if (connection != null) connection.disconnect();
            UpdateChecker.downloadRunning.set(false);
        }
    }
}
