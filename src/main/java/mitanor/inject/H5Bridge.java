/*
 * Receives calls from JavaScript in an injected WebView page and forwards them. Text batches go to
 * WebViewInjector.queueResolve together with the page's WebView. A canvas report triggers the
 * injector's CanvasFallback on the main thread, and diagnostics are only logged.
 */
package mitanor.inject;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import java.lang.ref.WeakReference;

/**
 * 暴露给注入 H5 页面 JS 的 JavascriptInterface：接收批量文本请求、canvas 页面汇报和诊断日志。
 * 这些回调不在主线程执行，canvas 降级回调需切回主线程。
 */
public final class H5Bridge {
    public final WebViewInjector injector;
    /**
     * Weak so the bridge does not keep a destroyed WebView alive; requestBatch then passes null.
     */
    public final WeakReference<WebView> webViewRef;

    public H5Bridge(WebViewInjector injector, WebView view) {
        this.injector = injector;
        this.webViewRef = new WeakReference<>(view);
    }

    @JavascriptInterface
    public void requestBatch(String batch) {
        AppLog.log("H5 requestBatch len=" + (batch == null ? 0 : batch.length()));
        injector.queueResolve(batch, this.webViewRef.get());
    }

    @JavascriptInterface
    public void reportCanvas() {
        AppLog.log("H5 canvas page detected -> OCR fallback");
        if (injector.listener != null) {
            // 降级回调切回主线程执行
            ThreadUtils.mainHandler.post(this::fireCanvasFallback);
        }
    }

    @JavascriptInterface
    public void reportDiagnostic(String payload) {
        AppLog.log("H5 diag " + (payload == null ? "" : payload));
    }

    /**
     * Reads the listener again on the main thread because it may have been cleared after
     * reportCanvas checked it.
     */
    private void fireCanvasFallback() {
        CanvasFallback canvas = injector.listener;
        if (canvas != null) {
            canvas.onFallback();
        }
    }
}
