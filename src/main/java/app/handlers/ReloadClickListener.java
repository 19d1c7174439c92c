/*
 * Handles the reload choice in the crash dialog by logging it only; nothing here reloads.
 */
package app.handlers;

import android.content.DialogInterface;

import app.core.Logger;

public final class ReloadClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialog, int which) {
                    // Only logs the user's choice
                    Logger.logInfo("MainActivity", "用户在崩溃弹窗选择重新加载");
    }
}
