/*
 * Static helpers that register a broadcast receiver as not exported and build date-time
 * formatters. Each formatter method builds a new DateTimeFormatter on every call.
 */
package app.handlers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.time.format.DateTimeFormatter;

/**
 * 日期格式化器与广播接收器注册的工具方法。
 */
public abstract class DateFormatUtils {

    public static void registerReceiverCompat(Activity activity, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED keeps the receiver from getting broadcasts sent by other apps.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static DateTimeFormatter dateFormatter() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd");
    }

    public static DateTimeFormatter timeFormatter() {
        // Omits the year, unlike dateTimeFormatter.
        return DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");
    }

    public static DateTimeFormatter fileTimestampFormatter() {
        // Contains no spaces or colons, so the formatted text can be used in a file name.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss-SSS");
    }

    public static DateTimeFormatter dateTimeFormatter() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    }
}
