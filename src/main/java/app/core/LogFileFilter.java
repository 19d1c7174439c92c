/*
 * Accepts only regular files named like daily logs, daily error logs or timestamped crash logs, so
 * Logger's expiry sweep leaves every other file in the directory alone.
 */
package app.core;

import java.io.File;
import java.io.FileFilter;

public final class LogFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName();
        return name != null && (
                name.matches("\\d{4}-\\d{2}-\\d{2}\\.log") ||
                name.matches("\\d{4}-\\d{2}-\\d{2}-error\\.log") ||
                name.matches("crash-\\d{4}-\\d{2}-\\d{2}-\\d{6}-\\d{3}\\.log")
        );
    }
}
