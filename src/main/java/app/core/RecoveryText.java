/*
 * Holds the five strings of a recovery dialog: the title, the message, and the reload, reconfigure
 * and exit labels. Chinese and English instances are prebuilt, and all fields are final.
 */
package app.core;

public final class RecoveryText {
    public static final RecoveryText CHINESE = new RecoveryText(
            "应用异常重启",
            "PDA 上次运行遇到异常，已自动恢复。\n点击\"重新加载\"继续作业，如反复出错请\"重新配置\"或联系管理员。",
            "重新加载", "重新配置", "退出");
    public static final RecoveryText ENGLISH = new RecoveryText(
            "App Recovered",
            "PDA encountered an error last time and has recovered.\nTap \"Reload\" to continue. If the issue repeats, tap \"Reconfigure\" or contact the administrator.",
            "Reload", "Reconfigure", "Exit");

    public final String title;
    public final String message;
    public final String reloadLabel;
    public final String reconfigureLabel;
    public final String exitLabel;

    /**
     * Every parameter is a String, so arguments passed in the wrong order compile fine but put
     * text on the wrong button.
     */
    public RecoveryText(String title, String message,
                        String reloadLabel, String reconfigureLabel, String exitLabel) {
        this.title = title;
        this.message = message;
        this.reloadLabel = reloadLabel;
        this.reconfigureLabel = reconfigureLabel;
        this.exitLabel = exitLabel;
    }
}
