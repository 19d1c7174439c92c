/*
 * Handles three buttons on the printer settings screen, chosen by action. Action 0 validates the
 * form and saves it as JSON in shared preferences. Action 1 asks for confirmation before clearing.
 * Any other value prints a test page. Saving requires name, IP and port, and fills size and origin
 * defaults of 500x300 and 50,50. The test requires only IP and also defaults the port to 9100. The
 * test page is drawn on the UI thread and handed to a PrintJob thread along with the progress
 * dialog.
 */
package app.handlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import app.core.ConfigStore;
import app.core.Logger;
import app.util.AppUtils;
import com.leyou.gongchuang.R;
import com.mw.pda.PrinterConfigActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PrinterConfigActivity 中保存、清除和测试打印按钮共用的点击监听器，按 action 区分行为。
 */
public final class PrinterConfigClickListener implements View.OnClickListener {
    /**
     * 0 means save, 1 means clear, and any other value means test print.
     */
    public final int action;
    public final PrinterConfigActivity printerActivity;

    public PrinterConfigClickListener(PrinterConfigActivity activity, int action) {
        this.action = action;
        this.printerActivity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0: {
                // 保存配置并关闭，返回 RESULT_OK
                String name = printerActivity.nameEdit.getText().toString().trim();
                String ip = printerActivity.ipEdit.getText().toString().trim();
                String port = printerActivity.portEdit.getText().toString().trim();
                String pw = printerActivity.widthEdit.getText().toString().trim();
                String ph = printerActivity.heightEdit.getText().toString().trim();
                String pxOrigin = printerActivity.xEdit.getText().toString().trim();
                String pyOrigin = printerActivity.yEdit.getText().toString().trim();
                // Checking stops at the first empty required field and marks only that field with
                // an error. The screen stays open so the user can correct it.
                if (TextUtils.isEmpty(name)) {
                    printerActivity.nameEdit.setError(printerActivity.getString(R.string.printer_name_empty));
                } else if (TextUtils.isEmpty(ip)) {
                    printerActivity.ipEdit.setError(printerActivity.getString(R.string.printer_ip_empty));
                } else if (TextUtils.isEmpty(port)) {
                    printerActivity.portEdit.setError(printerActivity.getString(R.string.printer_port_empty));
                } else {
                    ConfigStore store = printerActivity.configStore;
                    try {
                        JSONObject config = new JSONObject();
                        config.put("name", name);
                        config.put("ipAddress", ip);
                        config.put("port", port);
                        // Size and origin values are stored as the typed strings, without parsing.
                        // Empty ones become defaults; for example, a blank height is saved as
                        // "300".
                        config.put("width", TextUtils.isEmpty(pw) ? "500" : pw);
                        config.put("height", TextUtils.isEmpty(ph) ? "300" : ph);
                        config.put("xOrigin", TextUtils.isEmpty(pxOrigin) ? "50" : pxOrigin);
                        config.put("yOrigin", TextUtils.isEmpty(pyOrigin) ? "50" : pyOrigin);
                        store.prefs.edit().putString("printer_config_json", config.toString()).apply();
                    } catch (JSONException e) {
                        Logger.logError("PrinterConfigManager", "保存打印机配置失败", e);
                    }
                    Logger.logInfo("PrinterConfig", "保存成功: " + name + " " + ip + ":" + port);
                    Toast.makeText(printerActivity, R.string.printer_saved, Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    result.putExtra("updated", true);
                    // Returns RESULT_OK with updated=true to the activity that started this
                    // screen.
                    printerActivity.setResult(Activity.RESULT_OK, result);
                    printerActivity.finish();
                }
                break;
            }
            case 1:
                // 确认后清除打印机配置
                new AlertDialog.Builder(printerActivity)
                        .setTitle(R.string.printer_clear_title)
                        .setMessage(R.string.printer_clear_confirm)
                        .setPositiveButton(R.string.printer_clear, new DialogClickListener(1, printerActivity))
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Nothing is cleared here. Cancel closes the dialog without acting.
                break;
            default: {
                // 绘制测试页并在后台线程发送到打印机
                String tIp = printerActivity.ipEdit.getText().toString().trim();
                String tPort = printerActivity.portEdit.getText().toString().trim();
                String tW = printerActivity.widthEdit.getText().toString().trim();
                String tH = printerActivity.heightEdit.getText().toString().trim();
                String tX = printerActivity.xEdit.getText().toString().trim();
                String tY = printerActivity.yEdit.getText().toString().trim();
                if (TextUtils.isEmpty(tIp)) {
                    printerActivity.ipEdit.setError(printerActivity.getString(R.string.printer_ip_empty_for_test));
                } else {
                    // Unlike saving, the test accepts an empty port and uses 9100.
                    if (TextUtils.isEmpty(tPort)) tPort = "9100";
                    if (TextUtils.isEmpty(tW)) tW = "500";
                    if (TextUtils.isEmpty(tH)) tH = "300";
                    if (TextUtils.isEmpty(tX)) tX = "50";
                    if (TextUtils.isEmpty(tY)) tY = "50";
                    int port, pw2, ph2, ox, oy;
                    try {
                        // Any non-integer field ends the test with a toast before the dialog
                        // appears. The break leaves the switch.
                        port = Integer.parseInt(tPort);
                        pw2 = Integer.parseInt(tW);
                        ph2 = Integer.parseInt(tH);
                        ox = Integer.parseInt(tX);
                        oy = Integer.parseInt(tY);
                    } catch (NumberFormatException e) {
                        Toast.makeText(printerActivity, "参数格式错误", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    final ProgressDialog dialog = new ProgressDialog(printerActivity);
                    dialog.setMessage(printerActivity.getString(R.string.printer_testing));
                    // Non-cancelable, so the user cannot close it while the job runs; it is passed
                    // to PrintJob.
                    dialog.setCancelable(false);
                    dialog.show();
                    // Width and height must be positive and fit in memory, or createBitmap throws.
                    // Example: 500x300 ARGB is about 600 KB.
                    Bitmap testBmp;
                    try {
                        testBmp = Bitmap.createBitmap(pw2, ph2, Bitmap.Config.ARGB_8888);
                    } catch (IllegalArgumentException | OutOfMemoryError e) {
                        // The dialog is already showing, so it must be dismissed before reporting
                        // the error.
                        dialog.dismiss();
                        Toast.makeText(printerActivity, "参数格式错误", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    Canvas tc = new Canvas(testBmp);
                    tc.drawColor(Color.WHITE);
                    Paint tp = new Paint();
                    tp.setAntiAlias(true);
                    tp.setColor(Color.BLACK);
                    tp.setStyle(Paint.Style.STROKE);
                    tp.setStrokeWidth(4f);
                    // The border is inset 2 px on each side. For example, 500x300 gives a
                    // rectangle from (2,2) to (498,298).
                    tc.drawRect(2, 2, pw2 - 2, ph2 - 2, tp);
                    tp.setStyle(Paint.Style.FILL);
                    tp.setTextSize(36f);
                    tp.setFakeBoldText(true);
                    tc.drawText("Print Test", 20, 50, tp);
                    tp.setStrokeWidth(2f);
                    // The rule under the title keeps a 20 px margin on each side. At width 500 it
                    // runs from x 20 to 480.
                    tc.drawLine(20, 65, pw2 - 20, 65, tp);
                    tp.setTextSize(26f);
                    tp.setFakeBoldText(false);
                    // Prints the raw field text, so an empty port shows as "Port: " even though
                    // 9100 is used.
                    tc.drawText("IP: " + printerActivity.ipEdit.getText().toString().trim(), 20, 105, tp);
                    tc.drawText("Port: " + printerActivity.portEdit.getText().toString().trim(), 20, 140, tp);
                    tc.drawText("Size: " + pw2 + "x" + ph2, 20, 175, tp);
                    tp.setTextSize(22f);
                    tp.setFakeBoldText(true);
                    // The baseline sits 20 px above the bottom edge; at height 300 that is y 280.
                    tc.drawText("Example Device", 20, ph2 - 20, tp);
                    Bitmap testPrepared = AppUtils.prepareForPrint(testBmp);
                    // Only testPrepared is passed on; the drawn source bitmap is released here.
                    testBmp.recycle();
                    // Network printing runs on a named background thread. onClick returns at once,
                    // with the dialog still showing.
                    new Thread(new PrintJob(printerActivity, tIp, port, testPrepared, ox, oy, pw2, ph2, dialog, 0), "pda-test-print").start();
                }
                break;
            }
        }
    }
}
