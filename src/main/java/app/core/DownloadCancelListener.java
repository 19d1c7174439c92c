/*
 * On cancel of the download progress dialog, logs it and clears UpdateChecker's download flag so
 * another download may start.
 */
package app.core;

import android.content.DialogInterface;

public final class DownloadCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.logInfo("UpdateChecker", "用户取消下载");
        UpdateChecker.downloadRunning.set(false);
    }
}
