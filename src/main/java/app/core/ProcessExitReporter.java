/*
 * Reads the package's newest recorded process exit and writes one summary line through Logger. The
 * reason code becomes a readable name, and the epoch-millisecond timestamp becomes local date-time
 * text. The level follows severity: crashes, native crashes, ANRs, signals and initialization
 * failures are errors, low memory is a warning, and everything else is info.
 */
package app.core;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;

import app.handlers.DateFormatUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

public abstract class ProcessExitReporter {

    /**
     * java.time formatters are immutable, so one static instance serves every call.
     */
    public static final DateTimeFormatter timestampFormat = DateFormatUtils.dateTimeFormatter();

    public static void reportLastExit(Context appContext) {
        ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing system service is logged with the same no-history message as an empty result.
        if (activityManager == null) {
            Logger.logInfo("ProcessExit", "历史进程退出原因: 无历史记录");
            return;
        }
        List<ApplicationExitInfo> exitReasons =
                ProcessExitQuery.getHistoricalExitReasons(activityManager, appContext.getPackageName());
        // A null list, an empty list and a null first element all count as no history.
        if (exitReasons == null || exitReasons.isEmpty() || exitReasons.get(0) == null) {
            Logger.logInfo("ProcessExit", "历史进程退出原因: 无历史记录");
            return;
        }

        ApplicationExitInfo exitInfo = exitReasons.get(0);
        int reason = exitInfo.getReason();
        long timestamp = exitInfo.getTimestamp();
        // Uses the device's current default zone, so the same exit prints a different clock time
        // after a zone change.
        ZonedDateTime zdt = Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault());
        String timeStr = timestampFormat.format(zdt);
        String desc = exitInfo.getDescription();
        // Null or blank descriptions print as a fixed placeholder, so the field is never empty.
        if (desc == null || desc.trim().isEmpty()) {
            desc = "无";
        }
        String reasonName;
        // Listed codes get a name; any other code is kept as a number, so an unlisted code 99 ends
        // up as "reason=UNKNOWN(99)(99)" once the message appends the raw code.
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR:                   reasonName = "ANR"; break;
            case ApplicationExitInfo.REASON_CRASH:                  reasonName = "CRASH"; break;
            case ApplicationExitInfo.REASON_CRASH_NATIVE:           reasonName = "CRASH_NATIVE"; break;
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: reasonName = "EXCESSIVE_RESOURCE_USAGE"; break;
            case ApplicationExitInfo.REASON_EXIT_SELF:              reasonName = "EXIT_SELF"; break;
            case ApplicationExitInfo.REASON_FREEZER:                reasonName = "FREEZER"; break;
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: reasonName = "INITIALIZATION_FAILURE"; break;
            case ApplicationExitInfo.REASON_LOW_MEMORY:            reasonName = "LOW_MEMORY"; break;
            case ApplicationExitInfo.REASON_OTHER:                  reasonName = "OTHER"; break;
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:   reasonName = "PACKAGE_STATE_CHANGE"; break;
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED:       reasonName = "PACKAGE_UPDATED"; break;
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE:     reasonName = "PERMISSION_CHANGE"; break;
            case ApplicationExitInfo.REASON_SIGNALED:              reasonName = "SIGNALED"; break;
            case ApplicationExitInfo.REASON_UNKNOWN:               reasonName = "UNKNOWN"; break;
            case ApplicationExitInfo.REASON_USER_REQUESTED:        reasonName = "USER_REQUESTED"; break;
            case ApplicationExitInfo.REASON_USER_STOPPED:          reasonName = "USER_STOPPED"; break;
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED:       reasonName = "DEPENDENCY_DIED"; break;
            default:                                                reasonName = "UNKNOWN(" + reason + ")"; break;
        }
        // PSS and RSS are reported by ApplicationExitInfo in kilobytes, matching the KB suffixes.
        String message = "历史进程退出原因: "
                + "timestamp=" + timeStr + " (epoch=" + timestamp + "ms), "
                + "reason=" + reasonName + "(" + reason + "), "
                + "status=" + exitInfo.getStatus() + ", "
                + "importance=" + exitInfo.getImportance() + ", "
                + "PSS=" + exitInfo.getPss() + "KB, "
                + "RSS=" + exitInfo.getRss() + "KB, "
                + "description=" + desc;
        if (reason == ApplicationExitInfo.REASON_CRASH
                || reason == ApplicationExitInfo.REASON_CRASH_NATIVE
                || reason == ApplicationExitInfo.REASON_ANR
                || reason == ApplicationExitInfo.REASON_SIGNALED
                || reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
            Logger.logError("ProcessExit", message);
        } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
            Logger.logWarn("ProcessExit", message);
        } else {
            Logger.logInfo("ProcessExit", message);
        }
    }
}
