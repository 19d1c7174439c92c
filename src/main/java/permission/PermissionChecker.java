package permission;

import android.Manifest;
import android.content.Context;

public abstract class PermissionChecker {
    /**
     * PackageManager.PERMISSION_GRANTED when the app holds the camera permission.
     */
    public static int checkPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.CAMERA);
    }
}
