/*
 * Hosts a full-screen WebView that loads a configured page and connects it to native scanning,
 * camera, gallery and file-chooser features. The page reaches native code through the object
 * registered as AndroidInterface. Results come back through onActivityResult or
 * onRequestPermissionsResult and are handed to the page either as a JavaScript function call via
 * callJs or through the filePathCallback receiver. Shared fields carry state between these steps:
 * cameraIntent and returnPending for the native photo flow, filePathCallback and captureFile for
 * the web capture, rendererRecovering and resumed for reload retries, and keyboardVisible for
 * layout restore. onResume restarts retries, onPause stops them, and onDestroy cancels queued
 * callbacks and releases the WebView and scanner.
 */
package com.mw.pda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.leyou.gongchuang.R;

import tasks.DelayedTask;

import app.handlers.ActivityClickListener;
import app.handlers.CancelListener;
import app.handlers.MainRunnable;
import app.handlers.DismissListener;
import app.handlers.PermissionDialogListener;
import app.handlers.ReloadClickListener;
import app.handlers.MainWebViewClient;
import handlers.WebChromeClientImpl;

import pda.bridge.CallbackDispatcher;
import pda.bridge.PendingCallback;
import pda.bridge.ScriptCallbackTask;
import pda.bridge.AndroidJsInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import scan.ScanController;

import app.core.ConfigStore;
import app.core.Logger;
import app.core.RecoveryText;

import app.tasks.ReportTask;

import callback.ActivityCallback;

import permission.PermissionChecker;

import permission.PermissionRequester;
import permission.RationaleHelper;

import app.util.AppUtils;
import app.util.LocaleUtils;

/**
 * PDA WebView 壳应用主 Activity
 * 核心功能：
 * 1. WebView 全屏加载应用页面
 * 2. JSBridge 调用 Android 原生功能（扫码、拍照、相册）
 * 3. 文件上传选择器
 * 4. 返回键处理：优先 WebView goBack，否则退出 Activity
 */
public class MainActivity extends Activity {
    /**
     * Passed as the flags argument to hideSoftInputFromWindow in blurInput.
     */
    public static final int NO_FLAGS = 0;

    // ==================== 常量 ====================
    private static final String TAG = "MainActivity";

    // 前端回调
    private static final String JS_UPLOAD_NAME = "图片结果";
    /**
     * Name of the page function that receives photo results; JS_UPLOAD_NAME is only the label
     * passed with it to callJs, which logs that label when a callback is skipped.
     */
    private static final String JS_UPLOAD_INJECTION = "selectPhotoResultFn";


    /**
     * Supplies the page URL to loadPage and is handed to the JavaScript bridge, so it must exist
     * before initWebView runs.
     */
    public ConfigStore urlProvider;
    public ScanController scanController;

    // ==================== 视图 ====================
    public WebView webView;
    public AlertDialog dialog;
    public View errorLayout;
    public TextView errorText;
    /**
     * Cleared together with pageLoaded by resetLoadFlags before each new load or back navigation.
     */
    public boolean errorPending;


    // ==================== 系统能力状态 ====================
    public boolean pageLoaded;
    public boolean resumed;
    /**
     * True while loadPage found no WebView and is waiting for one; scheduleRetry only reposts
     * retryTask while this is set, and ends recovery as soon as webView is non-null again.
     */
    public boolean rendererRecovering;
    /**
     * When true, the next onResume clears it and posts one MainRunnable step to the decor view;
     * onDestroy and onCameraFailed reset it.
     */
    public boolean returnPending;

    public String lastUrl;
    public String pendingUrl;
    public long loadVersion;

    /**
     * Bound to the looper of the thread that creates the activity; here it only carries
     * restoreLayoutTask, while mainHandler carries retryTask.
     */
    public final Handler handler = new Handler();
    public final MainRunnable retryTask = new MainRunnable(MainActivity.this, 0);
    /**
     * Queues JavaScript callbacks; callJs checks its destroyed flag before posting, and onDestroy
     * empties its queue.
     */
    public final CallbackDispatcher jsCallbacks = new CallbackDispatcher(this);
    /**
     * While true, a back press hides the keyboard instead of navigating, and touch-downs are
     * timestamped; restoreFullscreen clears it.
     */
    public boolean keyboardVisible = false;
    public long lastTouchTime = 0;
    public final DelayedTask restoreLayoutTask = new DelayedTask(5, MainActivity.this);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receiver for a web file-chooser result; every path that ends a pick passes it a Uri array or
     * null and then drops the reference, so a later result cannot reach it twice.
     */
    public ValueCallback filePathCallback;
    /**
     * Camera output file for a web capture, kept so onActivityResult can turn it into a Uri or
     * delete it.
     */
    public File captureFile;
    /**
     * Native take-photo intent waiting on camera permission; while non-null, onCameraFailed
     * answers the page with an empty photo result.
     */
    public Intent cameraIntent;

    // ==================== 权限请求码 ====================
    public static final int REQUEST_CAMERA_PERMISSION = 1004;

    // ==================== startActivityForResult 请求码 ====================
    public static final int REQUEST_CODE_QR_SCAN = 1001;
    /**
     * Codes are distinct so onActivityResult can route each result; 1005 also covers camera
     * captures started by launchCamera.
     */
    public static final int REQUEST_CODE_TAKE_PHOTO = 1002;
    public static final int REQUEST_CODE_PICK_PHOTO = 1003;
    public static final int REQUEST_CODE_WEB_FILE_PICK = 1005;

    /**
     * 转义字符串，使其可安全放入 JS 字符串字面量
     */
    public static String escapeJs(String value) {
        // Backslashes are doubled first so the backslashes added by later replacements are not
        // doubled again; e.g. He said "hi" becomes He said \"hi\". Newlines, carriage returns and
        // the Unicode line and paragraph separators become escape sequences because raw line
        // terminators would break a quoted literal. A null value gives an empty string.
        return value == null ? ""
                : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /**
     * 投递 JS 回调；Activity 已结束时跳过
     */
    public final void callJs(String label, long delay, String function, String... args) {
        CallbackDispatcher dispatcher = jsCallbacks;
        // The array is cloned so a caller changing it after this call cannot alter the arguments
        // of the queued task.
        String[] argsCopy = args.clone();
        // Posting is refused once onDestroy has set destroyed or the activity is finishing or
        // destroyed, so no script runs against a dead WebView.
        if (!dispatcher.destroyed && !dispatcher.activity.isFinishing() && !dispatcher.activity.isDestroyed()) {
            dispatcher.handler.post(new ScriptCallbackTask(dispatcher, label, delay, function, argsCopy));
        } else {
            Logger.logWarn("JsCallbackDelivery", "Activity 已结束，跳过 JS 回调: ".concat(label));
        }
    }

    /**
     * 初始化 WebView
     */
    public final void initWebView(String url) {
        // 重置加载状态标志
        resetLoadFlags();

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);

        // 允许无用户手势播放媒体
        settings.setMediaPlaybackRequiresUserGesture(false);

        // Fixes text zoom at 100 percent so the system font-size setting does not rescale page
        // text.
        settings.setTextZoom(100);

        // 支持通过 JS 打开新窗口
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 禁用缩放按钮
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // 宽视口
        settings.setUseWideViewPort(true);
        // Together with the wide viewport, a page without a viewport tag is zoomed out to fit the
        // screen width.
        settings.setLoadWithOverviewMode(true);

        // 缓存策略
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 禁止混合内容：HTTPS 页面不加载 HTTP 资源
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // 设置 UA
        settings.setUserAgentString(settings.getUserAgentString() + " PdaShell/1.0");

        // 仅可调试构建启用 WebView 调试
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // 注入 JSBridge
        webView.addJavascriptInterface(new AndroidJsInterface(this, scanController, urlProvider), "AndroidInterface");

        // 设置 WebView 客户端
        webView.setWebViewClient(new MainWebViewClient(this));
        // Both clients receive this activity and are installed before any load, so the first
        // page's events reach them.
        webView.setWebChromeClient(new WebChromeClientImpl(this));

        // 加载页面：有 url 参数时直接加载，否则走 loadPage
        if (url != null && !url.isEmpty()) {
            // A non-empty url is loaded directly, without the connectivity check in loadPage;
            // onCreate passes null, so startup goes through loadPage.
            webView.loadUrl(url);
        } else {
            loadPage();
        }
    }

    /**
     * 加载页面
     */
    public final void loadPage() {
        String url = urlProvider.getWebviewUrl();
        // With no WebView, recovery is marked and scheduleRetry posts retryTask; if recovery was
        // already marked, pendingUrl is kept and only the retry is rescheduled.
        if (webView == null) {
            Logger.logWarn(TAG, "加载 URL 时 WebView 不可用，等待 renderer 恢复");
            if (rendererRecovering) {
                scheduleRetry();
            } else {
                pendingUrl = null;
                rendererRecovering = true;
                scheduleRetry();
            }
            return;
        }

        // 网络检测 + 加载 URL
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager and a missing or disconnected active network both fall
        // through to the network error report.
        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                // 网络可用，加载 URL
                resetLoadFlags();
                // Flags are reset just before loading so the new page starts as not loaded and
                // without a pending error.
                webView.loadUrl(url);
                return;
            }
        }
        // 网络不可用：显示网络连接失败错误
        runOnUiThread(new ReportTask(MainActivity.this, "网络连接失败，请检查网络设置", 4));
    }

    /**
     * 重置 WebView 加载状态标志
     */
    public final void resetLoadFlags() {
        pageLoaded = false;
        errorPending = false;
    }

    /**
     * 清除文件回调（调用后置空）
     */
    public final void clearFileCallback() {
        // Passing null tells the waiting chooser the pick ended with no file; the field is then
        // nulled so it is not answered again.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (captureFile != null) {
            // The capture file is deleted only if present; the field is nulled either way.
            if (captureFile.exists()) captureFile.delete();
            captureFile = null;
        }
    }

    public final void scheduleRetry() {
        // Removing first keeps at most one retryTask queued on mainHandler.
        mainHandler.removeCallbacks(retryTask);
        // Retries run only while recovery is active and the activity is resumed and alive;
        // onResume calls this again to restart them.
        if (!rendererRecovering || !resumed || isFinishing() || isDestroyed()) return;
        // A WebView that is present again ends recovery without posting anything.
        if (webView != null) {
            rendererRecovering = false;
            pendingUrl = null;
            return;
        }
        mainHandler.post(retryTask);
    }

    public final void restoreFullscreen() {
        // Any queued restoreLayoutTask is cancelled first, even when no restore is needed.
        handler.removeCallbacks(restoreLayoutTask);
        if (!keyboardVisible || webView == null) return;
        // The cast requires the WebView's layout params to be FrameLayout params, which depends on
        // its parent in the layout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) webView.getLayoutParams();
        lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(lp);
        keyboardVisible = false;
        // Scrolls the window, and each div, section, main or ul whose scrollTop is positive, back
        // to the top.
        webView.evaluateJavascript("window.scrollTo(0,0);document.querySelectorAll('div,section,main,ul').forEach(function(el){if(el.scrollTop>0)el.scrollTop=0;});", null);
        Logger.logInfo(TAG, "输入框失焦：WebView 恢复全屏高度并回到页面顶部");
    }

    /**
     * 失焦输入框、收键盘、恢复 WebView 全屏高度
     */
    public final void blurInput() {
        if (webView == null) return;
        // restoreFullscreen does nothing when keyboardVisible is already false, so calling it here
        // is harmless when no restore is due.
        restoreFullscreen();

        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a window token the view is not attached and the keyboard cannot be hidden, but
        // the page-side blur below still runs.
        if (imm != null && webView.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(webView.getWindowToken(), NO_FLAGS);
        }
        webView.evaluateJavascript(
                "if(document.activeElement&&document.activeElement.blur)document.activeElement.blur();", null);
    }

    // ==================== Activity 生命周期 ====================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logInfo(TAG, "lifecycle=onCreate");

        AppUtils.prepare(this);

        // 初始化核心组件
        urlProvider = new ConfigStore(this, 0);
        // 预先读取一次 URL
        urlProvider.getWebviewUrl();
        // 上次运行崩溃时弹窗提示
        SharedPreferences crashSp = getSharedPreferences("pda_crash", MODE_PRIVATE);
        // The flag is read and then removed, so the recovery dialog shows once per recorded crash.
        boolean hadCrash = crashSp.getBoolean("crashed_last_run", false);

        if (hadCrash) {
            crashSp.edit().remove("crashed_last_run").apply();
        }

        // 按系统语言选择提示文案
        if (hadCrash) {
            // Only a first locale whose language is English picks the English text; a null locale
            // or any other language falls back to Chinese.
            Locale locale = LocaleUtils.firstLocale(getResources().getConfiguration().getLocales());
            RecoveryText info = locale != null && "en".equalsIgnoreCase(locale.getLanguage()) ? RecoveryText.ENGLISH : RecoveryText.CHINESE;
            // Not cancelable, so one of its three buttons must close it; it is not stored in
            // dialog, so onDestroy does not dismiss it.
            new AlertDialog.Builder(this)
                    .setTitle(info.title)
                    .setMessage(info.message)
                    .setCancelable(false)
                    .setPositiveButton(info.reloadLabel, new ReloadClickListener())
                    .setNeutralButton(info.reconfigureLabel, new PermissionDialogListener(this, 4))
                    .setNegativeButton(info.exitLabel, new PermissionDialogListener(this, 5))
                    .show();
        }

        // 屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The layout must be set before the findViewById calls that follow.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.layoutError);
        errorText = findViewById(R.id.tvError);
        // Below, the scan controller is created before initWebView because the JavaScript bridge
        // is built with it and with urlProvider.
        findViewById(R.id.btnRetry).setOnClickListener(new ActivityClickListener(this, 0));

        // 初始化硬件扫码控制器
        scanController = AppUtils.createScanController(this, new ActivityCallback(16, this));

        // 初始化 WebView
        initWebView(null);

        // 3 秒后投递延迟任务
        webView.postDelayed(new MainRunnable(this, 1), 3000);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Logger.logInfo(TAG, "lifecycle=onStart");
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logInfo(TAG, "lifecycle=onResume");
        // Set before scheduleRetry, which returns early while resumed is false.
        resumed = true;
        if (returnPending) {
            returnPending = false;
            // Posted to the decor view so the step runs after the current resume pass rather than
            // inside it.
            getWindow().getDecorView().post(new MainRunnable(this, 2));
        }
        if (webView != null) webView.onResume();
        scheduleRetry();
    }

    @Override
    public final void onPause() {
        Logger.logInfo(TAG, "lifecycle=onPause");
        resumed = false;
        // Stops pending retries while paused; onResume restarts them through scheduleRetry.
        mainHandler.removeCallbacks(retryTask);
        super.onPause();
        if (webView != null) webView.onPause();
    }

    @Override
    public final void onStop() {
        Logger.logInfo(TAG, "lifecycle=onStop");
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        Logger.logInfo(TAG, "lifecycle=onDestroy, finishing=" + isFinishing()
                + ", changingConfigurations=" + isChangingConfigurations());
        resumed = false;
        handler.removeCallbacks(restoreLayoutTask);
        // 取消尚未投递的 JS 回调
        CallbackDispatcher dispatcher = jsCallbacks;
        // Marked destroyed first so any callJs during teardown is skipped rather than queued.
        dispatcher.destroyed = true;
        Iterator iterator = dispatcher.pending.values().iterator();
        // The loop only logs each cancelled callback's name; the removal happens in the two calls
        // after it.
        while (iterator.hasNext()) {
            Logger.logWarn("JsCallbackDelivery",
                    "Activity 销毁，取消 JS 回调: " + ((PendingCallback) iterator.next()).name);
        }
        // A null token removes every runnable and message on the dispatcher's handler, including
        // ScriptCallbackTasks already posted.
        dispatcher.handler.removeCallbacksAndMessages(null);
        dispatcher.pending.clear();
        mainHandler.removeCallbacks(retryTask);
        rendererRecovering = false;
        pendingUrl = null;
        // Dismissed so the dialog window is not left attached to a destroyed activity.
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        // 清理拍照残留回调
        cameraIntent = null;
        returnPending = false;
        // A waiting web chooser is answered with null so it is not left open.
        if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
        captureFile = null;

        if (webView != null) {
            // Nulled after destroy so later checks, such as those in loadPage and scheduleRetry,
            // treat the WebView as gone.
            webView.destroy();
            webView = null;
        }
        if (scanController != null) {
            scanController.release();
        }
        super.onDestroy();
    }

    // ==================== 返回键处理 ====================

    @Override
    public final void onBackPressed() {
        boolean canGoBack = false;
        Logger.logInfo(TAG, "用户返回退出 Activity: webViewHistory=" + canGoBack);
        // Logs, then hands over to the default back handling.
        super.onBackPressed();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // With WebView history, back navigates the page and resets load flags instead of leaving
        // the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            resetLoadFlags();
            webView.goBack(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Runs before onKeyDown, so while the keyboard is up the first back press only closes it;
        // only the down event is consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && keyboardVisible
                && webView != null) {
            Logger.logInfo(TAG, "键盘弹出期间按返回键：收起键盘并恢复页面");
            blurInput();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (keyboardVisible && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // elapsedRealtime is monotonic, so the stored time is unaffected by wall-clock
            // changes; the event is always passed on.
            lastTouchTime = SystemClock.elapsedRealtime();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Asks the WebView to measure and lay out again for the new configuration.
        if (webView != null) webView.requestLayout();
    }

    // ==================== onActivityResult ====================

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // ---- WebView 网页自己触发的拍照 / 文件选择 ----
        if (requestCode == REQUEST_CODE_WEB_FILE_PICK) {
            Uri[] results = null;
            ValueCallback cb = filePathCallback;
            File cf = captureFile;
            // Fields are cleared before the null check, so even a result with no waiting receiver
            // leaves no stale chooser state.
            filePathCallback = null;
            captureFile = null;
            if (cb == null) return;

            if (resultCode == RESULT_OK) {
                Uri resultUri = null;
                // A picker's data Uri wins; otherwise the camera file is used only if it exists
                // and is non-empty, e.g. RESULT_OK with no data and a 0-byte file yields null.
                if (data != null && data.getData() != null) {
                    resultUri = data.getData();
                } else if (cf != null && cf.exists() && cf.length() > 0) {
                    // The authority must match the FileProvider declared for this package, or
                    // getUriForFile throws.
                    resultUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", cf);
                }
                Logger.logInfo(TAG, "网页文件选择结果: " + resultUri);
                if (resultUri != null) results = new Uri[]{resultUri};
            } else {
                Logger.logInfo(TAG, "网页文件选择已取消");
                // On cancel the capture file is deleted and the receiver gets null.
                if (cf != null && cf.exists()) cf.delete();
            }
            // Reached on every path past the null check, so the receiver is always answered once.
            cb.onReceiveValue(results);
            return;
        }

        // ---- 原生应用命令的扫码 ----
        final String result;
        if (requestCode == REQUEST_CODE_QR_SCAN) {
            // A missing extra and a cancel both become an empty string.
            if (resultCode == RESULT_OK && data != null) {
                String scanResult = data.getStringExtra("extra_string");
                result = scanResult != null ? scanResult : "";
                Logger.logInfo(TAG, "二维码扫描结果传递到前端: " + result);
            } else {
                Logger.logInfo(TAG, "二维码扫描取消，回调空结果");
                result = "";
                Toast.makeText(this, R.string.qr_scan_cancelled, Toast.LENGTH_SHORT).show();
            }
            Logger.logInfo(TAG, "二维码结果回调前端: qrCodeResultFn(...)");
            // Success and cancel both call qrCodeResultFn, so the page hears back either way.
            callJs("二维码结果", 0, "qrCodeResultFn", result);
            return;
        }

        // ---- 原生应用命令的拍照 ----
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                Logger.logInfo(TAG, "拍照完成，处理图片");
                try {
                    // Reads a fixed cache file name, so the take-photo intent must have written
                    // its output to that path.
                    String filePath = new File(getExternalCacheDir(), "output_image.jpg").getAbsolutePath();
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        // Each side is quartered, e.g. 4000x3000 becomes 1000x750, a sixteenth of
                        // the pixels; a side under 4 pixels gives 0, createScaledBitmap throws,
                        // and the catch answers with an empty result.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true
                        );
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 10, baos);
                        byte[] imageBytes = baos.toByteArray();
                        // NO_WRAP yields one line without newline characters, sent to the page as
                        // a single argument.
                        deliverPhotoResult(Base64.encodeToString(imageBytes, Base64.NO_WRAP));
                        // createScaledBitmap may return the source itself when the size is
                        // unchanged, so the source is recycled only when it differs.
                        if (scaledBitmap != bitmap) bitmap.recycle();
                        if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();
                    } else {
                        Toast.makeText(this, "选择图片报错！", Toast.LENGTH_SHORT).show();
                        // Decode failure, exceptions and cancel all answer the page with an empty
                        // string.
                        deliverPhotoResult("");
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, "拍照图片处理失败", e);
                    Toast.makeText(this, "选择图片报错！", Toast.LENGTH_SHORT).show();
                    deliverPhotoResult("");
                }
            } else {
                Logger.logInfo(TAG, "用户取消拍照，回调空结果");
                deliverPhotoResult("");
            }
            return;
        }

        // ---- 原生应用命令的相册选择 ----
        if (requestCode == REQUEST_CODE_PICK_PHOTO) {
            // Unlike the camera branch, a null bitmap, an exception or a cancel leaves the page
            // without a callback.
            if (resultCode == RESULT_OK && data != null) {
                Logger.logInfo(TAG, "相册选择完成，处理图片");
                try {
                    Uri imageUri = data.getData();
                    // The picked Uri is decoded at full size and then scaled by the same quarter
                    // factor.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    if (bitmap != null) {
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap, bitmap.getWidth() / 4, bitmap.getHeight() / 4, true
                        );
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        scaledBitmap.compress(Bitmap.CompressFormat.PNG, 10, baos);
                        byte[] imageBytes = baos.toByteArray();
                        deliverPhotoResult(Base64.encodeToString(imageBytes, Base64.NO_WRAP));
                        if (scaledBitmap != bitmap) bitmap.recycle();
                        if (!scaledBitmap.isRecycled()) scaledBitmap.recycle();
                    } else {
                        Toast.makeText(this, "选择图片报错！", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, "相册图片处理失败", e);
                    Toast.makeText(this, "选择图片报错！", Toast.LENGTH_SHORT).show();
                }
            }
            // 相册选择取消时不回调前端
        }
    }

    /**
     * 统一投递图片结果给前端
     */
    public final void deliverPhotoResult(String base64) {
        // Single exit for photo results from the camera and gallery branches and from
        // onCameraFailed; an empty string means no image.
        Logger.logInfo(TAG, "图片结果回调前端: " + JS_UPLOAD_INJECTION + "(...)");
        callJs(JS_UPLOAD_NAME, 0, JS_UPLOAD_INJECTION, base64);
    }

    /**
     * 启动外部 Activity；拍照请求先走相机权限流程
     */
    public final void launchForResult(int requestCode, Intent intent) {
        // A take-photo intent is held in cameraIntent and routed through the permission states;
        // every other request code starts directly.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            cameraIntent = intent;
            Logger.logInfo(TAG, "用户发起拍照请求");
            // Example: with permission granted, LAUNCH starts the intent with code 1002; without
            // it, ASK shows the explanation dialog first.
            handleCameraState(hasCameraPermission() ? CAMERA_STATE_LAUNCH : CAMERA_STATE_ASK);
            return;
        }
        startActivityForResult(intent, requestCode);
    }

    // ==================== 相机权限管理 ====================
    private static final int REQUEST_CAMERA_WEBVIEW = 1006;

    /**
     * 判断是否已有相机权限
     */
    public final boolean hasCameraPermission() {
        // True only when the check returns PERMISSION_GRANTED.
        return PermissionChecker.checkPermission(this)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 网页拍照：缺少相机权限时先申请，否则直接启动相机
     */
    public final void requestWebCapture() {
        // Permission is requested with code 1006 so the answer reaches the web branch of
        // onRequestPermissionsResult, separate from the 1004 native flow.
        if (!hasCameraPermission()) {
            Logger.logInfo(TAG, "网页拍照缺少相机权限，发起权限申请");
            try {
                PermissionRequester.requestPermissions(this, new String[]{"android.permission.CAMERA"},
                        REQUEST_CAMERA_WEBVIEW);
            } catch (RuntimeException e) {
                Logger.logError(TAG, "申请相机权限失败", e);
                // A failed request answers the chooser with null so the page is not left waiting.
                clearFileCallback();
            }
            return;
        }
        launchCamera();
    }

    // ==================== 相机流程（集中状态流转）====================

    /**
     * 启动系统相机拍照
     */
    public final void launchCamera() {
        try {
            File photoFile = new File(getExternalCacheDir(), "webview_capture.jpg");
            // An old file is removed first so createNewFile returns true for a fresh empty file;
            // false means creation failed and the chooser is answered with null.
            if (photoFile.exists()) photoFile.delete();
            if (!photoFile.createNewFile()) {
                Logger.logError(TAG, "创建拍照缓存文件失败");
                clearFileCallback();
                return;
            }
            // Stored before launch so onActivityResult can read or delete it.
            captureFile = photoFile;

            Uri photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // The URI grants let the camera app write into the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Logger.logInfo(TAG, "启动系统相机（网页拍照）");
            // Code 1005 sends the result through the web file-pick branch alongside picker
            // results.
            startActivityForResult(intent, REQUEST_CODE_WEB_FILE_PICK);
        } catch (ActivityNotFoundException e) {
            Logger.logError(TAG, "设备上没有相机应用", e);
            Toast.makeText(this, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
            // Each failure answers the chooser with null and deletes the capture file through
            // clearFileCallback.
            clearFileCallback();
        } catch (Exception e) {
            Logger.logError(TAG, "启动相机异常", e);
            Toast.makeText(this, R.string.camera_launch_failed, Toast.LENGTH_SHORT).show();
            clearFileCallback();
        }
    }

    /**
     * 相机流程状态
     */
    public static final int CAMERA_STATE_LAUNCH = 1;
    private static final int CAMERA_STATE_ASK = 2;
    private static final int CAMERA_STATE_ASK_AGAIN = 3;
    private static final int CAMERA_STATE_OPEN_SETTINGS = 4;
    public static final int CAMERA_STATE_DENIED = 5;
    /**
     * NONE has no case in handleCameraState, so passing it does nothing; it is used when a
     * permission result arrives with no open request.
     */
    public static final int CAMERA_STATE_NONE = 6;

    /**
     * 集中处理所有相机/权限/对话框状态流转
     */
    public final void handleCameraState(int state) {
        // LAUNCH starts the held intent or falls back to ASK; ASK and ASK_AGAIN show the
        // explanation dialog in first or retry form; OPEN_SETTINGS shows the settings dialog;
        // DENIED fails the request.
        switch (state) {
            case CAMERA_STATE_LAUNCH:
                // 有待处理的拍照请求 → 权限已授予后启动相机
                if (cameraIntent != null) {
                    // Permission is checked again because it can change between the request and
                    // the launch.
                    if (hasCameraPermission()) {
                        final Intent capturedIntent = cameraIntent;
                        // Cleared before launching; each catch restores it so onCameraFailed sees
                        // an open request and answers the page with an empty result.
                        cameraIntent = null;
                        try {
                            Logger.logInfo(TAG, "相机权限已授予，启动系统相机");
                            startActivityForResult(capturedIntent, REQUEST_CODE_TAKE_PHOTO);
                        } catch (SecurityException e) {
                            Logger.logError(TAG, "启动相机时权限被撤销", e);
                            cameraIntent = capturedIntent;
                            // If the permission really is gone, the flow asks again instead of
                            // failing.
                            if (hasCameraPermission()) onCameraFailed(getString(R.string.camera_launch_failed));
                            else handleCameraState(CAMERA_STATE_ASK);
                        } catch (ActivityNotFoundException e) {
                            Logger.logError(TAG, "设备上没有可处理拍照请求的相机应用", e);
                            cameraIntent = capturedIntent;
                            onCameraFailed(getString(R.string.camera_unavailable));
                        } catch (RuntimeException e) {
                            Logger.logError(TAG, "启动相机异常", e);
                            cameraIntent = capturedIntent;
                            onCameraFailed(getString(R.string.camera_launch_failed));
                        }
                    } else {
                        handleCameraState(CAMERA_STATE_ASK);
                    }
                }
                // 无待处理的拍照请求时不做处理
                break;

            case CAMERA_STATE_ASK:
                showPermissionDialog(false);
                break;

            case CAMERA_STATE_ASK_AGAIN:
                showPermissionDialog(true);
                break;

            case CAMERA_STATE_OPEN_SETTINGS:
                // Any earlier dialog is dismissed first so the field holds only one shown dialog.
                if (dialog != null) { dialog.dismiss(); dialog = null; }
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.camera_permission_settings_title)
                        .setMessage(R.string.camera_permission_settings_message)
                        .setPositiveButton(R.string.camera_permission_open_settings,
                                new PermissionDialogListener(this, 2))
                        .setNegativeButton(R.string.camera_permission_cancel,
                                new PermissionDialogListener(this, 3))
                        .setOnCancelListener(new CancelListener(this, 1))
                        .create();
                // The dismiss listener is attached to the created dialog, after the builder calls.
                dialog.setOnDismissListener(new DismissListener(this, 1));
                dialog.show();
                break;

            case CAMERA_STATE_DENIED:
                onCameraFailed(getString(R.string.camera_permission_not_granted));
                break;
        }
    }

    public final void onCameraFailed(String msg) {
        // hadIntent is captured before clearing so the page gets an empty photo result only when a
        // request was open.
        boolean hadIntent = cameraIntent != null;
        cameraIntent = null;
        returnPending = false;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        Logger.logWarn(TAG, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        if (hadIntent) deliverPhotoResult("");
    }

    public final void showPermissionDialog(boolean retry) {
        // Any earlier dialog is dismissed first; retry swaps the title, message and positive
        // button text.
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        dialog = new AlertDialog.Builder(this)
                .setTitle(retry ? R.string.camera_permission_retry_title
                        : R.string.camera_permission_title)
                .setMessage(retry ? R.string.camera_permission_retry_message
                        : R.string.camera_permission_message)
                .setPositiveButton(retry ? R.string.camera_permission_retry
                        : R.string.camera_permission_allow,
                        new PermissionDialogListener(this, 0))
                .setNegativeButton(R.string.camera_permission_cancel,
                        new PermissionDialogListener(this, 1))
                .setOnCancelListener(new CancelListener(this, 0))
                .create();
        dialog.setOnDismissListener(new DismissListener(this, 0));
        dialog.show();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CAMERA_WEBVIEW: {
                // An empty grantResults array, as from an interrupted request, counts as denied.
                boolean granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                Logger.logInfo(TAG, "网页拍照相机权限结果: granted=" + granted);
                if (granted) { launchCamera(); }
                else {
                    Toast.makeText(this, R.string.camera_permission_not_granted, Toast.LENGTH_SHORT).show();
                    clearFileCallback();
                }
                break;
            }
            case REQUEST_CAMERA_PERMISSION: {
                final boolean granted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // canAskAgain stays false below API 23, and a false value sends a denial to the
                // settings dialog rather than another prompt.
                boolean canAskAgain = false;
                // 是否还能再次弹出系统权限申请
                if ((AppUtils.isAtLeastT()
                        || !TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA"))
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canAskAgain = RationaleHelper.shouldShowRationale(this, "android.permission.CAMERA");
                }
                Logger.logInfo(TAG, "拍照相机权限结果: granted=" + granted
                        + ", canAskAgain=" + canAskAgain);
                if (cameraIntent != null) {
                    // Example: denied with canAskAgain true gives ASK_AGAIN and the retry dialog;
                    // denied with it false gives OPEN_SETTINGS.
                    int state = granted ? CAMERA_STATE_LAUNCH
                            : canAskAgain ? CAMERA_STATE_ASK_AGAIN
                            : CAMERA_STATE_OPEN_SETTINGS;
                    handleCameraState(state);
                } else {
                    handleCameraState(CAMERA_STATE_NONE);
                }
                break;
            }
        }
    }
}
