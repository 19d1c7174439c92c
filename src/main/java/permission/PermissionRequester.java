package permission;

import android.app.Activity;

public abstract class PermissionRequester {
    /** Request code of the last permission request made, 0 before the first. */
    public static int state;

    /**
     * Shows the system permission dialog; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        state = requestCode;
        activity.requestPermissions(permissions, requestCode);
    }
}
