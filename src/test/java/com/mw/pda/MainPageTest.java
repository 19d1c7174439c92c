/*
 * Checks MainActivity's page host: the address loaded at start, the error panel for lost network
 * and failed main-frame loads, back navigation through WebView history, and rebuilding the WebView
 * after its renderer dies. Tests open the page through Page, drive the shadow WebView and its
 * client by hand, and idle the main looper so posted UI changes run before the assertions.
 */
package com.mw.pda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    static WebResourceRequest mainFrame() {
        // A dynamic proxy that answers true to isForMainFrame and null to every other method,
        // enough for a client that only checks whether the failure hit the main frame.
        return (WebResourceRequest) Proxy.newProxyInstance(MainPageTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? true : null);
    }

    @Test
    public void loadsTheDefaultServerPageWithTheBridge() {
        MainActivity activity = Page.open();
        assertEquals("https://portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(Page.bridge(activity) != null);
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());
    }

    @Test
    public void noNetworkShowsErrorAndRetryLoadsAgain() {
        MainActivity activity = Page.open();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // Removing the active network makes the retry see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(com.leyou.gongchuang.R.id.btnRetry).performClick();
        Page.idle();
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertEquals("网络连接失败，请检查网络设置", activity.errorText.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Loading another address first shows that retry reloads the configured address rather
        // than whatever the WebView last had.
        activity.webView.loadUrl("about:blank");
        activity.findViewById(com.leyou.gongchuang.R.id.btnRetry).performClick();
        Page.idle();
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals("https://portal.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void mainFrameErrorsShowTheirMessages() {
        MainActivity activity = Page.open();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The error itself is null; the message depends only on this being a main-frame failure.
        client.onReceivedError(activity.webView, mainFrame(), (WebResourceError) null);
        Page.idle();
        assertEquals("页面加载失败，请检查网络连接", activity.errorText.getText().toString());
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());

        // An HTTP 500 on the main frame gets its own server-status message, replacing the network
        // one.
        client.onReceivedHttpError(activity.webView, mainFrame(),
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, new ByteArrayInputStream(new byte[0])));
        Page.idle();
        assertEquals("页面加载失败，请检查服务器状态", activity.errorText.getText().toString());
    }

    @Test
    public void backWalksWebViewHistory() {
        MainActivity activity = Page.open();
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available, back steps the WebView back once and the activity keeps running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void deadRendererRebuildsWebViewAtLastGoodUrlOnceResumed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.webView.loadUrl("https://portal.example/orders");
        Page.loaded(activity);
        WebView old = activity.webView;
        // Pausing first puts the crash in the background, so the rebuild waits for resume.
        controller.pause();
        shadowOf(old).getWebViewClient().onRenderProcessGone(old, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        // The dead view is dropped at once, and webView stays null until resume.
        assertEquals(null, activity.webView);

        controller.resume();
        Page.idle();
        assertNotSame(old, activity.webView);
        // The rebuilt view reloads the last page that finished loading, not the start address.
        assertEquals("https://portal.example/orders", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
