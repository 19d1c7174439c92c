/*
 * Handles dialog buttons for three screens, chosen by action code, with the target cast to match.
 * Action 0 clears the server config and empties the URL field. Action 1 clears the printer config
 * and refills its form with preset values. Any other code reads the context from the JS bridge and
 * starts a camera capture (item 0) or a gallery pick (item 1) through MainActivity.launchForResult
 * with that activity's request codes.
 */
package app.handlers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.leyou.gongchuang.R;
import com.mw.pda.ConfigActivity;
import com.mw.pda.MainActivity;
import com.mw.pda.PrinterConfigActivity;

import java.io.File;

import app.core.Logger;
import pda.bridge.AndroidJsInterface;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    /**
     * Its runtime type must fit the action: ConfigActivity for 0, PrinterConfigActivity for 1,
     * AndroidJsInterface otherwise. A mismatch throws ClassCastException.
     */
    public final Object target;

    public DialogClickListener(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent pickerIntent;
        Uri outputUri;
        switch (action) {
            case 0:
                ConfigActivity configActivity = (ConfigActivity) target;
                configActivity.configStore.clearConfig(); Toast.makeText(configActivity, configActivity.getString(R.string.config_cleared),
                        Toast.LENGTH_SHORT).show();
                configActivity.urlEdit.setText("");
                configActivity.clearButton.setVisibility(View.GONE);
                break;

            case 1:
                PrinterConfigActivity printerActivity = (PrinterConfigActivity) target;
                printerActivity.configStore.clearConfig(); Logger.logInfo("PrinterConfig", "用户清空配置");
                printerActivity.nameEdit.setText("");
                printerActivity.ipEdit.setText("");
                // These preset values are only written into the edit fields; nothing here saves
                // them.
                printerActivity.portEdit.setText("9100");
                printerActivity.widthEdit.setText("500");
                printerActivity.heightEdit.setText("300");
                printerActivity.xEdit.setText("50");
                printerActivity.yEdit.setText("50");
                Toast.makeText(printerActivity, R.string.printer_cleared, Toast.LENGTH_SHORT).show();
                break;

            default:
                Context dialogContext = ((AndroidJsInterface) target).context;
                if (which == 0) {
                    // Camera
                    pickerIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The file name is fixed in the external cache dir, so each capture replaces
                    // the last one. The file is deleted and recreated empty before the camera is
                    // given its URI.
                    final File imageFile = new File(dialogContext.getExternalCacheDir(), "output_image.jpg");
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    try {
                        imageFile.createNewFile();
                    } catch (Exception e) {}
                    outputUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        FileProvider.getUriForFile(dialogContext, dialogContext.getPackageName() + ".fileprovider", imageFile) :
                        Uri.fromFile(imageFile);
                    pickerIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // When the context is not a MainActivity, the intent is built but not
                    // launched.
                    if (dialogContext instanceof MainActivity) {
                        ((MainActivity) dialogContext).launchForResult(MainActivity.REQUEST_CODE_TAKE_PHOTO, pickerIntent);
                    }
                } else if (which == 1) {
                    // Gallery
                    pickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    pickerIntent.setType("image/*");
                    if (dialogContext instanceof MainActivity) {
                        ((MainActivity) dialogContext).launchForResult(MainActivity.REQUEST_CODE_PICK_PHOTO, pickerIntent);
                    }
                }
        }
    }
}
