package app.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.view.Window;

import callback.ActivityCallback;
import com.mw.pda.MainActivity;
import scan.ScanController;

/**
 * Static helpers shared by the screens, the page bridge and the printing path.
 */
public abstract class AppUtils {

    /** Start of the once-only wrapper: an earlier run of the same token answers from its mark. */
    private static final String DELIVERY_HEAD = "(function(){var deliveries=window.__pdaNativeCallbackDeliveries||(window.__pdaNativeCallbackDeliveries=Object.create(null));var token=";
    private static final String DELIVERY_STATE = ";var storageKey='__mwPdaNativeCallback:'+token;var state=deliveries[token];if(state){return state==='invoked_failed'?'invoked_failed':'delivered';}try{if(window.sessionStorage){state=sessionStorage.getItem(storageKey);if(state){return state==='invoked_failed'?'invoked_failed':'delivered';}}}catch(ignore){}";
    private static final String DELIVERY_MARK = "deliveries[token]='invoked';try{if(window.sessionStorage){sessionStorage.setItem(storageKey,'invoked');}}catch(ignore){}try{";

    /**
     * Window set-up that has to come before setContentView: the screens run without a title bar.
     */
    public static void prepare(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Opens the hardware scan engine for the screen; decodes go to the callback on the UI thread.
     */
    public static ScanController createScanController(Activity activity, ActivityCallback callback) {
        ScanController controller = new ScanController(activity, callback);
        controller.open();
        return controller;
    }

    public static boolean isAtLeastT() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * An opaque copy on white, drawn with filtering, ready to be thresholded to one bit a dot.
     */
    public static Bitmap prepareForPrint(Bitmap source) {
        Bitmap prepared = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(prepared);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(source, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return prepared;
    }

    /**
     * A JS string literal in single quotes.
     */
    public static String jsQuote(String value) {
        return "'" + MainActivity.escapeJs(value) + "'";
    }

    /**
     * The once-only script that calls window[function] with the arguments as strings. It answers
     * "delivered" when the call ran, "invoked_failed" when it threw, and "not_ready" without any
     * mark while the page has not defined the function yet.
     */
    public static String wrapCallback(String token, String[] args, String function) {
        StringBuilder script = new StringBuilder(DELIVERY_HEAD).append(jsQuote(token)).append(DELIVERY_STATE)
                .append("var fn=window[").append(jsQuote(function)).append("];if(typeof fn!=='function'){return 'not_ready';}")
                .append(DELIVERY_MARK).append("fn(");
        for (int i = 0; i < args.length; i++) {
            script.append(i == 0 ? "" : ",").append(jsQuote(args[i]));
        }
        return finishCallbackScript(script.append(");"));
    }

    /**
     * Closes the try that DELIVERY_MARK opened: marks and answers the outcome of the call.
     */
    public static String finishCallbackScript(StringBuilder script) {
        return script.append("}catch(e){deliveries[token]='invoked_failed';try{if(window.sessionStorage){sessionStorage.setItem(storageKey,'invoked_failed');}}catch(ignore){}return 'invoked_failed';}")
                .append("deliveries[token]='delivered';try{if(window.sessionStorage){sessionStorage.setItem(storageKey,'delivered');}}catch(ignore){}return 'delivered';})()")
                .toString();
    }
}
