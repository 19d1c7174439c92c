/*
 * Watches the main WebView's page loads and failures and records the outcome in shared
 * MainActivity fields: loadVersion, errorPending, pageLoaded and lastUrl. Most callbacks ignore
 * any view that is no longer activity.webView, so events from a replaced WebView change nothing. A
 * main-frame error sets errorPending, and onPageFinished reads it to decide whether the load
 * succeeded and whether lastUrl moves. When the render process dies, the view is detached and
 * destroyed, activity.webView is cleared, a recovery URL goes into pendingUrl and the activity
 * schedules a retry.
 */
package app.handlers;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.Logger;
import app.tasks.ReportTask;
import com.mw.pda.MainActivity;
import pda.bridge.CallbackDispatcher;
import pda.bridge.DispatchTask;

/**
 * MainActivity 主 WebView 的 WebViewClient：跟踪加载状态、处理加载错误和渲染进程退出。
 */
public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

        public MainWebViewClient(MainActivity activity) { this.activity = activity; }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (activity.webView != view) return;
            // Incremented on every main-frame start, so pending callbacks can tell page loads apart.
            activity.loadVersion++;
            activity.resetLoadFlags();
            activity.restoreFullscreen();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Skips a finish event whose URL differs from the view's current URL, so only the page
            // actually shown decides pageLoaded.
            if (activity.webView == view && url != null && url.equals(view.getUrl())) {
                // If an error was recorded during this load, pageLoaded stays false and lastUrl is
                // not updated, so a retry reloads the last good page.
                boolean nextPageLoaded = !activity.errorPending;
                // An empty URL is never stored, so lastUrl keeps its previous value.
                if (nextPageLoaded && !url.isEmpty()) {
                    activity.lastUrl = url;
                }
                activity.pageLoaded = nextPageLoaded;
            }
            // 页面加载完成
            Logger.logInfo("MainActivity", "页面加载完成: " + url);
            // 注入焦点监听脚本，用于 webview 焦点切换键盘控制
            String js = "(function(){" +
                    "if(window.__pdaKbAdapt)return;window.__pdaKbAdapt=true;" +
                    "var noKb={button:1,checkbox:1,radio:1,file:1,submit:1,image:1,reset:1,range:1,color:1};" +
                    "function editable(el){" +
                    " if(!el||!el.tagName)return false;" +
                    "var t=el.tagName;" +
                    " if(t==='TEXTAREA')return true;" +
                    " if(t==='INPUT'){var ty=(el.type||'text').toLowerCase();return !noKb[ty];}" +
                    " return el.isContentEditable===true;" +
                    "}" +
                    "function notify(f){" +
                    "try{ if(window.AndroidInterface&&AndroidInterface.notifySoftInputFocused)" +
                    "  AndroidInterface.notifySoftInputFocused(f);}catch(e){}" +
                    "}" +
                    "document.addEventListener('focusin',function(e){if(editable(e.target))notify(true);});" +
                    "document.addEventListener('focusout',function(e){if(editable(e.target))notify(false);});" +
                    "var lastHb=0;document.addEventListener('input',function(){" +
                    " var now=Date.now();if(now-lastHb>2000){lastHb=now;notify(true);}});" +
                    "})();";
            // Runs on every page finish, even for errored loads or a replaced view. The script
            // guards itself with window.__pdaKbAdapt so it never adds listeners twice. It reports
            // focus entering or leaving text inputs, textareas and contenteditable elements. While
            // the user types, it re-sends true at most once every 2000 ms.
            view.evaluateJavascript(js, null);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            if (activity.webView != view) return;
            // Also follows URL changes reported after the page loaded without error. Before that,
            // or after an error, lastUrl stays at the last good page.
            if (activity.pageLoaded && !activity.errorPending && url != null && !url.isEmpty()) {
                activity.lastUrl = url;
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (activity.webView != view) return;
            // Subresource failures are ignored; only a failed main document marks the load as
            // failed.
            if (request.isForMainFrame()) {
                activity.errorPending = true;
                activity.pageLoaded = false;
                activity.runOnUiThread(new ReportTask(activity, "页面加载失败，请检查网络连接", 4));
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (activity.webView != view) return;
            // Only status 400 and above on the main document counts. For example, a 404 page still
            // finishes loading, but pageLoaded stays false.
            if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
                activity.errorPending = true;
                activity.pageLoaded = false;
                activity.runOnUiThread(new ReportTask(activity, "页面加载失败，请检查服务器状态", 4));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load every URL itself.
            return false;
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
            boolean didCrash = detail.didCrash();
            Logger.logError("MainActivity", "WebView 渲染进程异常: " +
                    (didCrash ? "渲染进程崩溃(crash)" : "渲染进程被系统回收(OOM)") +
                    ", didCrash=" + didCrash + ", rendererPriorityAtExit=" + detail.rendererPriorityAtExit());

            // A view that is not current is still destroyed below, but no recovery is scheduled
            // for it.
            final boolean isCurrent = (activity.webView == view);
            final String recoveryUrl;

            if (isCurrent) {
                // 在主线程上执行回调分发器的重置，非主线程时投递到其 Handler
                CallbackDispatcher dispatcher = activity.jsCallbacks;
                // A destroyed dispatcher is left alone.
                if (!dispatcher.destroyed) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        dispatcher.resetRetries();
                    } else {
                        dispatcher.handler.post(new DispatchTask(0, dispatcher));
                    }
                }
                activity.resetLoadFlags();
                String currentUrl = activity.lastUrl;
                // Falls back to the provider's URL when no page has loaded successfully yet.
                if (currentUrl == null || currentUrl.isEmpty()) {
                    currentUrl = activity.urlProvider.getWebviewUrl();
                }
                recoveryUrl = currentUrl;
            } else {
                recoveryUrl = null;
            }

            // Detached from the layout before destroy, so the view hierarchy does not keep a
            // destroyed view.
            ViewParent vp = view.getParent();
            if (vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(view);
            }
            view.destroy();

            // The reference is cleared only after destroy. This signals ActivityClickListener and
            // the retry path that a new WebView must be built.
            if (isCurrent) {
                // 旧 WebView 已销毁，记录恢复地址并安排重建
                activity.webView = null;
                activity.pendingUrl = recoveryUrl;
                activity.rendererRecovering = true;
                activity.scheduleRetry();
            }
            // Returning true tells the system the app handled the lost renderer. Returning false
            // would let the system kill the app process.
            return true;
        }
    }
