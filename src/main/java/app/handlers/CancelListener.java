/*
 * Turns a dialog cancel into a follow-up call on the main activity, chosen by the action code
 * given at construction. Codes 0 and 1 report a camera failure with the permission-not-granted
 * message. Every other code clears the pending file callback.
 */
package app.handlers;

import android.content.DialogInterface;

import com.leyou.gongchuang.R;
import com.mw.pda.MainActivity;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final MainActivity activity;

    public CancelListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (action) {
            case 0:
                    activity.onCameraFailed(activity.getString(R.string.camera_permission_not_granted));
                break;

            case 1:
                    activity.onCameraFailed(activity.getString(R.string.camera_permission_not_granted));
                break;

            default:
                    activity.clearFileCallback();
        }
    }
}
