/*
 * Handles the two buttons of the server-address screen, chosen by the action code. Action 0 checks
 * the typed address, normalizes it and saves it to the config store's preferences, then restarts
 * into the main screen. Any other code only shows a confirmation dialog whose positive button is a
 * DialogClickListener with action 0. Check errors go to the activity's error text, which is hidden
 * again at the start of each save.
 */
package app.handlers;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.leyou.gongchuang.R;
import com.mw.pda.ConfigActivity;
import com.mw.pda.MainActivity;

import app.core.Logger;

public final class ConfigClickListener implements View.OnClickListener {
    public final int action;
    public final ConfigActivity activity;

    public ConfigClickListener(ConfigActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                String urlText;
                String normalized;
                int firstHttp;
                int secondHttp;
                int duplicateHttp;
                urlText = activity.urlEdit.getText().toString().trim();
                // Reset error
                activity.errorText.setVisibility(View.GONE);
                // Validation
                if (urlText.isEmpty()) {
                    activity.errorText.setText(activity.getString(R.string.config_url_empty));
                    activity.errorText.setVisibility(View.VISIBLE);
                } else if (!urlText.matches("(?i)^(https?://)?([a-zA-Z0-9]([a-zA-Z0-9\\-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}(:\\d+)?(/.*)?$" +
                        "|^(https?://)?\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d+)?(/.*)?$")) {
                    activity.errorText.setText(activity.getString(R.string.config_url_invalid));
                    activity.errorText.setVisibility(View.VISIBLE);
                } else {
                    // Save
                    SharedPreferences.Editor configEditor = activity.configStore.prefs.edit();
                    String savedUrl = null;
                    if (!urlText.trim().isEmpty()) {
                        normalized = urlText.trim();
                        firstHttp = normalized.indexOf("http://");
                        secondHttp = normalized.indexOf("https://");
                        firstHttp = (firstHttp >= 0 && (secondHttp < 0 || firstHttp < secondHttp)) ? firstHttp : secondHttp;
                        // Earliest scheme that starts after the first one
                        if (firstHttp < 0) {
                            duplicateHttp = -1;
                        } else {
                            int nextHttp = normalized.indexOf("http://", firstHttp + 1);
                            duplicateHttp = normalized.indexOf("https://", firstHttp + 1);
                            if (nextHttp >= 0 && (duplicateHttp < 0 || duplicateHttp >= nextHttp)) {
                                duplicateHttp = nextHttp;
                            }
                        }
                        if (duplicateHttp > 0) {
                            String fixed;
                            fixed = normalized.substring(0, duplicateHttp).trim();
                            Logger.logInfo("ConfigManager", "检测到地址重复拼接，已自愈: " +
                                    normalized + " → " + fixed);
                            normalized = fixed;
                        }
                        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
                            normalized = "http://" + normalized;
                        }
                        if (!normalized.endsWith("/")) {
                            normalized = normalized + "/";
                        }
                        savedUrl = normalized;
                    }
                    // The URL and the configured flag go into one editor and are written together
                    // by apply, which writes asynchronously.
                    configEditor.putString("webview_url", savedUrl).putBoolean("is_configured", true).apply();
                    Toast.makeText(activity, activity.getString(R.string.config_saved), Toast.LENGTH_SHORT).show();
                    // Launch main
                    Intent intent = new Intent(activity, MainActivity.class);
                    // Clearing the task takes the config screen off the back stack before the main
                    // screen starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                }
                break;

            default:
                // Clear — with confirm dialog
                new AlertDialog.Builder(activity)
                    .setTitle(activity.getString(R.string.config_clear))
                    .setMessage("确定要清除当前配置吗？清除后需要重新设置服务器地址。")
                    .setPositiveButton("确定清除", new DialogClickListener(0, activity))
                    .setNegativeButton("取消", null)
                    .show();
        }
    }
}
