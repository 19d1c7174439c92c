/*
 * When a dialog is dismissed, drops the main activity's dialog reference so it no longer points at
 * that dialog. Both branches do the same thing for any action code.
 */
package app.handlers;

import android.content.DialogInterface;

import com.mw.pda.MainActivity;

public final class DismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final MainActivity activity;

    public DismissListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (action) {
            case 0:
                activity.dialog = null;
                break;

            default:
                activity.dialog = null;
        }
    }
}
