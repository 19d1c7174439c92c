/*
 * Shows the update prompt for a given version unless the checker's activity is gone. Release
 * notes, when present, go below the formatted version line. The positive button passes the
 * download URL to DownloadClickListener, and the negative button only dismisses the dialog.
 */
package app.core;

import android.app.AlertDialog;

import com.leyou.gongchuang.R;

public final class UpdateDialogTask implements Runnable {
    public final UpdateChecker checker;
    public final String downloadUrl;
    public final String releaseNotes;
    public final String versionName;
    public final int versionCode;

    public UpdateDialogTask(UpdateChecker checker, String releaseNotes, String versionName, int versionCode, String downloadUrl) {
        this.checker = checker;
        this.downloadUrl = downloadUrl;
        this.releaseNotes = releaseNotes;
        this.versionName = versionName;
        this.versionCode = versionCode;
    }

    @Override
    public void run() {
        // Showing a dialog on a finishing or destroyed activity throws a window token error, so
        // the prompt is logged and dropped.
        if (checker.activity == null || checker.activity.isFinishing() || checker.activity.isDestroyed()) {
            Logger.logWarn("UpdateChecker", "Activity 已销毁，跳过更新弹窗");
            return;
        }

        // Null and empty notes are handled alike; non-empty notes follow the version line after
        // one blank line.
        String msg = releaseNotes != null && !releaseNotes.isEmpty()
                ? checker.appContext.getString(R.string.update_dialog_message, versionName, versionCode) + "\n\n" + releaseNotes
                : checker.appContext.getString(R.string.update_dialog_message, versionName, versionCode);

        new AlertDialog.Builder(checker.activity)
                .setTitle(R.string.update_title)
                .setMessage(msg)
                .setPositiveButton(R.string.update_now, new DownloadClickListener(checker, downloadUrl))
                .setNegativeButton(R.string.update_later, null)
                .show();
    }
}
