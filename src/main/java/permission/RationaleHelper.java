package permission;

import android.app.Activity;

public abstract class RationaleHelper {
    /**
     * True while the system would still show its dialog for the permission (denied, not for good).
     */
    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
