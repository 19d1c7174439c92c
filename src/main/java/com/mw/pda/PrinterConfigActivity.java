/*
 * Shows and edits a label printer's name, address, port, label size and origin. onCreate reads a
 * JSON string from the ConfigStore preferences under printer_config_json and copies its values
 * into seven inputs. It then attaches PrinterConfigClickListener modes 0, 1 and 2 to the save,
 * clear and test-print buttons.
 */
package com.mw.pda;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.leyou.gongchuang.R;

import app.core.ConfigStore;
import app.core.Logger;
import app.handlers.PrinterConfigClickListener;

import app.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 标签打印机配置页面。
 * <p>
 * 支持保存配置、清空配置以及测试打印。
 * </p>
 *
 * <ul>
 *   <li>{@link #onCreate(Bundle)} — 加载已有配置并填充输入框</li>
 * </ul>
 */
public class PrinterConfigActivity extends Activity {
    /**
     * The seven inputs map to the JSON keys name, ipAddress, port, width, height, xOrigin and
     * yOrigin.
     */
    public EditText nameEdit;
    public EditText ipEdit;
    public EditText portEdit;
    public EditText widthEdit;
    public EditText heightEdit;
    public EditText xEdit;
    public EditText yEdit;

    /** 配置存储。 */
    public ConfigStore configStore;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.prepare(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_printer_config);
        configStore = new ConfigStore(this, 1);
        nameEdit = findViewById(R.id.etName);
        ipEdit = findViewById(R.id.etIp);
        portEdit = findViewById(R.id.etPort);
        widthEdit = findViewById(R.id.etWidth);
        heightEdit = findViewById(R.id.etHeight);
        xEdit = findViewById(R.id.etX);
        yEdit = findViewById(R.id.etY);
        Button saveButton = findViewById(R.id.btnSave);
        Button clearButton = findViewById(R.id.btnClear);
        Button testButton = findViewById(R.id.btnTestPrint);
        try {
            JSONObject config;
            try {
                String json = configStore.prefs.getString("printer_config_json", null);
                // A missing key parses as an empty object, and unparsable text is replaced by an
                // empty object below.
                config = new JSONObject(json == null ? "{}" : json);
            } catch (JSONException e) {
                config = new JSONObject();
            }
            // Fields are filled only when the object has at least one key, so an empty config
            // keeps the layout's own text. Example: a stored {"name":"A"} shows name A, port 9100,
            // width 500, height 300 and both origins as 50.
            if (config.length() > 0) {
                nameEdit.setText(config.optString("name"));
                ipEdit.setText(config.optString("ipAddress"));
                portEdit.setText(config.optString("port", "9100"));
                widthEdit.setText(config.optString("width", "500"));
                heightEdit.setText(config.optString("height", "300"));
                xEdit.setText(config.optString("xOrigin", "50"));
                yEdit.setText(config.optString("yOrigin", "50"));
            }
        } catch (Exception e) {
            // Any other failure while loading is logged, and the buttons are still wired.
            Logger.logError("PrinterConfig", "加载配置失败", e);
        }
        saveButton.setOnClickListener(new PrinterConfigClickListener(this, 0));
        clearButton.setOnClickListener(new PrinterConfigClickListener(this, 1));
        testButton.setOnClickListener(new PrinterConfigClickListener(this, 2));
    }
}
