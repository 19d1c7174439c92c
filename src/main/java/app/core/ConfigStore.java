/*
 * Wraps one of two private SharedPreferences files, picked once in the constructor: mode 1 opens
 * the printer file and any other mode opens the app config file. Reading the web view URL falls
 * back to a built-in default. Clearing either wipes the whole file or drops a single key,
 * depending on the mode.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConfigStore {
    /**
     * Package-private so UpdateChecker.resolveUpdateUrl can read the same file and key directly.
     */
    static final String FILE_NAME = "pda_config";
    static final String KEY_URL = "webview_url";
    static final String DEFAULT_URL = "https://portal.example/";
    // 1 = printer settings store, anything else = app config store.
    public final int mode;
    public final SharedPreferences prefs;

    public ConfigStore(Context context, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.prefs = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            return;
        }
        this.prefs = context.getApplicationContext().getSharedPreferences("pda_printer", Context.MODE_PRIVATE);
    }

    public final String getWebviewUrl() {
        String url = this.prefs.getString(KEY_URL, null);
        // Whitespace-only values count as unset, but a non-blank value comes back untrimmed, so "
        // x " is returned as " x ".
        if (url == null || url.trim().isEmpty()) {
            return DEFAULT_URL;
        }
        return url;
    }

    public final void clearConfig() {
        switch (this.mode) {
            case 0:
                this.prefs.edit().clear().apply();
                return;
            // Every mode other than 0, including 1, removes only the printer JSON key and keeps
            // all other entries.
            default:
                Logger.logInfo("PrinterConfigManager", "清空打印机配置");
                this.prefs.edit().remove("printer_config_json").apply();
                return;
        }
    }
}
