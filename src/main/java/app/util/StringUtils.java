package app.util;

public abstract class StringUtils {
    /**
     * Returns the fallback only for null; an empty string is kept as it is.
     */
    public static String orDefault(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
