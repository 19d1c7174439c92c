/*
 * Asks ActivityManager for the newest recorded exit of the given package; this ActivityManager
 * call exists only from API level 30.
 */
package app.core;

import android.app.ActivityManager;

import java.util.List;

public abstract class ProcessExitQuery {
    public static List<android.app.ApplicationExitInfo> getHistoricalExitReasons(ActivityManager am, String pkg) {
        return am.getHistoricalProcessExitReasons(pkg, 0, 1); // 0 = any pid, 1 = most-recent exit only.
    }
}
