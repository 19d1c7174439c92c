package callback;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.mw.pda.ConfigActivity;
import com.mw.pda.MainActivity;
import com.mw.pda.qr.QrScanActivity;

import org.json.JSONObject;

import java.util.List;

import app.core.Logger;
import pda.bridge.ScanResultTask;

/**
 * Scan results for a screen: kind 15 ConfigActivity's address field, kind 16 the page in
 * MainActivity, kind 17 QrScanActivity's camera decode.
 */
public final class ActivityCallback implements BarcodeCallback {
    public final int kind;
    public final Activity activity;

    public ActivityCallback(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    /**
     * A hardware decode, on the UI thread.
     */
    public void onDecode(String data, String type) {
        switch (kind) {
            case 15 -> {
                ConfigActivity config = (ConfigActivity) activity;
                config.urlEdit.setText(data);
                config.urlEdit.setSelection(config.urlEdit.getText().length());
            }
            default -> {
                MainActivity main = (MainActivity) activity;
                // Same shape as ActionTask kind 6's error reply; the page is told only if it listens.
                String script = "if(window.onScanResult){window.onScanResult({\"data\":" + JSONObject.quote(data)
                        + ",\"type\":" + JSONObject.quote(type) + ",\"message\":\"\"})}";
                main.jsCallbacks.handler.post(new ScanResultTask(main.jsCallbacks, script));
            }
        }
    }

    @Override
    public void barcodeResult(BarcodeResult result) {
        QrScanActivity scan = (QrScanActivity) activity;
        scan.decoding = true;
        Logger.logInfo("QrScanActivity", "扫码成功: " + result.getText());
        Intent data = new Intent();
        data.putExtra("extra_string", result.getText());
        scan.setResult(Activity.RESULT_OK, data);
        scan.finish();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
