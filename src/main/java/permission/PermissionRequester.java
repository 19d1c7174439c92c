package permission;

import android.app.Activity;

public abstract class PermissionRequester {
    /**
     * Shows the system permission dialog; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
