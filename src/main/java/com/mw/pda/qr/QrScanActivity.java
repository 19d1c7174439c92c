/*
 * Scans one barcode or QR code with the camera through a DecoratedBarcodeView. onCreate checks the
 * camera permission and either records it in permissionGranted or requests it with code 1. The
 * answer arrives in onRequestPermissionsResult, which either sets the flag or closes the page with
 * RESULT_CANCELED. onResume resumes the preview and arms a single decode into decodeCallback only
 * when permission is held and decoding is false. onPause and onDestroy pause the preview.
 */
package com.mw.pda.qr;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.leyou.gongchuang.R;

import app.core.Logger;
import app.handlers.ActivityClickListener;

import callback.ActivityCallback;


import permission.PermissionChecker;
import permission.PermissionRequester;

/**
 * 摄像头扫描二维码页面。
 * <p>
 * 使用 ZXing Android Embedded 实现摄像头条码/二维码扫描。
 * </p>
 *
 * <ul>
 *   <li>{@link #onCreate(Bundle)} — 初始化摄像头扫描视图</li>
 * </ul>
 */
public class QrScanActivity extends Activity {
    /** 条码扫描预览视图 */
    public DecoratedBarcodeView barcodeView;

    /** 为 true 时 onResume 不再重新开始扫描 */
    public volatile boolean decoding = false;

    /** 相机权限是否已授予。 */
    public boolean permissionGranted = false;

    /** 单次扫码结果回调 */
    public final ActivityCallback decodeCallback = new ActivityCallback(17, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo("QrScanActivity", "QrScanActivity 启动");
        setContentView(R.layout.activity_qr_scan);
        barcodeView = findViewById(R.id.barcodeScannerView);
        findViewById(R.id.btnBack).setOnClickListener(new ActivityClickListener(this, 1));

        // 检查相机权限，未授予则弹框请求
        if (PermissionChecker.checkPermission(this)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.logWarn("QrScanActivity", "相机权限未授予，请求权限");
            // Request code 1 is the only code onRequestPermissionsResult acts on. Scanning is
            // armed by a later onResume once the flag is set.
            PermissionRequester.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                1);
        } else {
            Logger.logInfo("QrScanActivity", "相机权限已授予，开始扫描");
            permissionGranted = true;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Exact match on that model string. Both broadcasts go out before barcodeView.resume() is
        // called.
        if ("k62v1_6c".equals(Build.MODEL)) {
            Logger.logInfo("QrScanActivity", "检测到 k62v1_6c，发广播释放扫码服务占用的摄像头");
            sendBroadcast(new android.content.Intent("com.rfid.SCAN_INIT"));
            sendBroadcast(new android.content.Intent("com.rfid.CLOSE_SCAN"));
        }
        barcodeView.resume();
        // Example: with permission granted and decoding false, one decode is armed. With decoding
        // true, the preview resumes but no new decode is started.
        if (permissionGranted && !decoding) {
            Logger.logInfo("QrScanActivity", "onResume 重新 arm 扫描");
            barcodeView.decodeSingle(decodeCallback);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    public final void onDestroy() {
        barcodeView.pause();
        super.onDestroy();
    }

    /**
     * 相机权限请求结果回调。
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // An empty result array, which a cancelled request can deliver, counts as a denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.logInfo("QrScanActivity", "相机权限已授予");
                permissionGranted = true;
            } else {
                Logger.logWarn("QrScanActivity", "相机权限被拒绝");
                Toast.makeText(this, R.string.qr_scan_cancelled, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

}
