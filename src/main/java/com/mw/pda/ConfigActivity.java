/*
 * Lets the user edit the stored web view URL by typing or by a hardware scan. onCreate fills the
 * field from ConfigStore and wires the save and clear buttons to ConfigClickListener modes 0 and
 * 1. It also asks AppUtils for a ScanController that reports results through ActivityCallback 15.
 * dispatchKeyEvent turns the listed scan keys into start and stop calls on that controller, and
 * onDestroy releases it.
 */
package com.mw.pda;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.leyou.gongchuang.R;

import app.core.ConfigStore;
import app.core.Logger;
import app.handlers.ConfigClickListener;

import callback.ActivityCallback;

import scan.ScanController;

import app.util.AppUtils;

/**
 * URL 地址配置页面。
 * <p>
 * 提供 URL 输入框、保存按钮、清空按钮，
 * 支持硬件扫码头扫码直接填入 URL。
 * </p>
 *
 * <ul>
 *   <li>{@link #onCreate(Bundle)} — 初始化 UI 与扫描枪回调</li>
 * </ul>
 */
public class ConfigActivity extends Activity {
    /** 配置存储 */
    public ConfigStore configStore;

    /** URL 输入框 */
    public EditText urlEdit;

    /** 错误提示文本 */
    public TextView errorText;

    /** 保存按钮 */
    public Button saveButton;

    /** 清空按钮 */
    public Button clearButton;

    /** 硬件扫描控制器。 */
    public ScanController scanController;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.prepare(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_config);
        configStore = new ConfigStore(this, 0);
        urlEdit = findViewById(R.id.etUrl);
        errorText = findViewById(R.id.tvError);
        saveButton = findViewById(R.id.btnSave);
        clearButton = findViewById(R.id.btnClear);
        clearButton.setVisibility(View.VISIBLE);
        saveButton.setOnClickListener(new ConfigClickListener(this, 0));
        clearButton.setOnClickListener(new ConfigClickListener(this, 1));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        String currentUrl = configStore.getWebviewUrl();
        urlEdit.setText(currentUrl);
        // Puts the cursor after the last character. currentUrl must be non-null here, or length()
        // throws.
        urlEdit.setSelection(currentUrl.length());
        // 尝试获取扫描枪监听，未连接时仍允许手动输入
        scanController = AppUtils.createScanController(this, new ActivityCallback(15, this));

        // ready only decides whether the log line is written. A null or unready controller still
        // leaves the field editable by hand.
        if (scanController != null && scanController.ready) {
            Logger.logInfo("ConfigActivity", "硬件扫码头就绪，可按扫码键扫描二维码填入地址");
        }
    }

    /**
     * 处理扫描枪按键，按下时启动扫描，松开时停止扫描。
     */
    @Override
    public final boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();

        // Only these five key codes are handled here, and only while a controller exists; every
        // other key goes to the default dispatch.
        if (scanController != null && (
            keyCode == android.view.KeyEvent.KEYCODE_BUTTON_L1
            || keyCode == android.view.KeyEvent.KEYCODE_BUTTON_R1
            || keyCode == 280
            || keyCode == 290
            || keyCode == android.view.KeyEvent.KEYCODE_F12)) {
            if (action == android.view.KeyEvent.ACTION_DOWN) {
                scanController.startScan();
            } else if (action == android.view.KeyEvent.ACTION_UP) {
                // Key up stops scanning through the controller's scanner field directly. A stop
                // failure is logged, and the key is still consumed.
                com.seuic.scanner.Scanner seuicScanner = scanController.scanner;
                if (seuicScanner != null) {
                    try { seuicScanner.stopScan(); } catch (Throwable t) {
                        Logger.logError("SeuicScanner", "停止扫码异常", t);
                    }
                }
            }
            // Returning true consumes the key even for actions other than down and up, so these
            // keys never reach the views.
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onDestroy() {
        if (scanController != null) {
            scanController.release();
            // Nulling the field makes any later key event fall through to super instead of using a
            // released controller.
            scanController = null;
        }
        super.onDestroy();
    }
}
