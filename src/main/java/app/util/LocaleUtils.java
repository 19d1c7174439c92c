package app.util;

import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleUtils {
    /**
     * The first locale of the list, or null when the list is null or empty.
     */
    public static Locale firstLocale(LocaleList locales) {
        return locales == null || locales.isEmpty() ? null : locales.get(0);
    }
}
