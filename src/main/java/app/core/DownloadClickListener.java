/*
 * Handles the update dialog's positive button. An empty or null URL gets only a toast. Otherwise
 * it claims the single download slot, shows a cancelable horizontal progress dialog and starts the
 * download on its own named thread.
 */
package app.core;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.leyou.gongchuang.R;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final UpdateChecker checker;
    public final String downloadUrl;

    public DownloadClickListener(UpdateChecker checker, String downloadUrl) {
        this.checker = checker;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            checker.showToast("下载地址无效");
            return;
        }
        // compareAndSet checks and claims the flag in one atomic step, so a second tap during a
        // download only logs a warning and shows no second dialog.
        if (!UpdateChecker.downloadRunning.compareAndSet(false, true)) {
            Logger.logWarn("UpdateChecker", "已有下载在进行中，跳过");
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(checker.activity);
        progressDialog.setTitle(R.string.update_title);
        progressDialog.setMessage(checker.appContext.getString(R.string.update_downloading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);
        // Cancelling the dialog runs DownloadCancelListener, which resets downloadRunning to
        // false.
        progressDialog.setOnCancelListener(new DownloadCancelListener());
        progressDialog.show();

        Thread thread = new Thread(new UpdateDownloadTask(checker, downloadUrl, progressDialog, 4),
                "pda-update-download");
        thread.start();
    }
}
