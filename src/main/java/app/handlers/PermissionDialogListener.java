/*
 * Answers the buttons of the main activity's permission, crash and file-choice dialogs, chosen by
 * action code. Action 0 requests camera permission. Action 2 opens the app's settings page after
 * setting returnPending. Actions 1 and 3 report the permission as not granted. Action 4 restarts
 * into the config screen and 5 finishes the activity. Action 6 starts web capture or an image
 * picker. Any other code clears the file callback.
 */
package app.handlers;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.leyou.gongchuang.R;
import com.mw.pda.ConfigActivity;
import com.mw.pda.MainActivity;

import permission.PermissionRequester;
import app.core.Logger;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public PermissionDialogListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent chooserIntent;
        Intent pickIntent;
        Intent intent;
        switch (action) {
            case 0:
                    Logger.logInfo("MainActivity", "用户确认申请拍照相机权限");
                    // A RuntimeException from the request is reported through onCameraFailed
                    // instead of escaping the click handler.
                    try {
                        PermissionRequester.requestPermissions(activity, new String[]{android.Manifest.permission.CAMERA}, MainActivity.REQUEST_CAMERA_PERMISSION);
                    } catch (RuntimeException e) {
                        Logger.logError("MainActivity", "申请相机权限失败", e);
                        activity.onCameraFailed(activity.getString(R.string.camera_launch_failed));
                    }
                break;

            case 1:
                    activity.onCameraFailed(activity.getString(R.string.camera_permission_not_granted));
                break;

            case 2:
                    // The package: URI opens this app's own details page in system settings.
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                    try {
                        // returnPending is set before startActivity and reset in each catch, so it
                        // stays true only when the settings screen actually opened.
                        activity.returnPending = true;
                        Logger.logInfo("MainActivity", "打开应用设置等待用户授予相机权限");
                        activity.startActivity(settingsIntent);
                    } catch (ActivityNotFoundException e) {
                        activity.returnPending = false;
                        Logger.logError("MainActivity", "无法打开应用设置", e);
                        activity.onCameraFailed(activity.getString(R.string.camera_launch_failed));
                    } catch (RuntimeException e) {
                        activity.returnPending = false;
                        Logger.logError("MainActivity", "打开应用设置异常", e);
                        activity.onCameraFailed(activity.getString(R.string.camera_launch_failed));
                    }
                break;

            case 3:
                    activity.onCameraFailed(activity.getString(R.string.camera_permission_not_granted));
                break;

            case 4:
                    Logger.logInfo("MainActivity", "用户在崩溃弹窗选择重新配置");
                    intent = new Intent(activity, ConfigActivity.class);
                    // Clearing the task drops the main activity from the back stack before the
                    // config screen shows.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                break;

            case 5:
                    Logger.logInfo("MainActivity", "用户在崩溃弹窗选择退出");
                    activity.finish();
                break;

            case 6:
                    // Item 0 is the camera; any other item opens the album picker.
                    if (which == 0) {
                    activity.requestWebCapture();
                } else {
                    // Album: launch image picker
                    try {
                        pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        // CATEGORY_OPENABLE limits results to content that can be opened as a
                        // stream, and the chooser lets the user pick the source app.
                        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        pickIntent.setType("image/*");
                        chooserIntent = Intent.createChooser(pickIntent, "选择图片");
                        activity.startActivityForResult(chooserIntent, MainActivity.REQUEST_CODE_WEB_FILE_PICK);
                    } catch (RuntimeException e) {
                        Logger.logError("MainActivity", "启动相册选择失败", e);
                        Toast.makeText(activity, R.string.camera_launch_failed, Toast.LENGTH_SHORT).show();
                        // On failure the file callback is cleared, the same as the default branch
                        // does.
                        activity.clearFileCallback();
                    }
                }
                break;

            default:
                    activity.clearFileCallback();
        }
    }
}
