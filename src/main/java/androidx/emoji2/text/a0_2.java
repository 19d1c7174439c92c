package androidx.emoji2.text;

import android.os.LocaleList;

import java.util.Locale;

public abstract class a0_2 {
    /**
     * The first locale of the list, or null when the list is null or empty.
     */
    public static Locale d(LocaleList locales) {
        return locales == null || locales.isEmpty() ? null : locales.get(0);
    }
}
