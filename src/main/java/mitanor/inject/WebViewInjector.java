/*
 * Injects a JavaScript asset into WebViews, sends the pages' untranslated strings through the
 * translator, and streams the active font into each page. attachWebView installs the bridge on the
 * first sighting of a view and allows one injection per view per second. scheduleInject posts
 * injectPage to the main thread; injectPage resets the page's translation state on a language
 * change, runs the script, then starts the font push. Font encoding and batch translation run on
 * the worker pool, and every WebView call is posted back to the main handler. Per-view state is
 * weakly keyed, so destroyed WebViews drop out without explicit removal.
 */
package mitanor.inject;

import mitanor.font.FontPatchStore;
import mitanor.sdk.ErrorFormatter;
import mitanor.text.TranslationManager;
import mitanor.util.AppLog;
import mitanor.util.FileUtils;
import mitanor.util.ThreadUtils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gt.translate.model.TranslationResult;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Injects the translation script into WebViews and pushes translations and
 * the active font to them.
 */
public final class WebViewInjector {

    // Length of one base64 font chunk sent to the page.
    private static final int H5_FONT_CHUNK_LEN = 512 * 1024;

    public final TranslationManager translator;
    public volatile FontPatchStore font;

    /**
     * Uptime in milliseconds of the last injection scheduled for each WebView, read by the
     * one-second throttle in attachWebView.
     */
    public final WeakHashMap<WebView, Long> lastAttachTimes = new WeakHashMap<>();

    /**
     * Null when the asset could not be read, which turns scheduleInject into a no-op.
     */
    public final String injectScript;
    /**
     * Font path last pushed to each WebView; a view gets an entry only after a push completes
     * without an exception.
     */
    public final WeakHashMap<WebView, String> pushedFontIds = new WeakHashMap<>();

    /**
     * Most recently attached WebView, held weakly so it does not keep the view alive.
     */
    public WeakReference<WebView> lastWebView = new WeakReference<>(null);

    /**
     * Weak-keyed set whose add result tells attachWebView whether this is the first attach.
     */
    public final Set<WebView> attachedViews =
            Collections.newSetFromMap(new WeakHashMap<>());

    public CanvasFallback listener;

    /**
     * The script is read once, synchronously, from the app's assets.
     */
    public WebViewInjector(Context ctx, TranslationManager translator) {
        this.translator = translator;
        this.injectScript = loadInjectScript(ctx);
    }

    /**
     * Returns the whole asset text, or null after logging any failure to open or read it.
     */
    public static String loadInjectScript(Context ctx) {
        try (InputStream in = ctx.getAssets()
                .open("gt_translation/gt_inject.js")) {
            return FileUtils.readText(in);
        } catch (Exception e) {
            Log.e("GameTranslation", "gt_inject.js missing", e);
            return null;
        }
    }

    /**
     * Enables JavaScript and the bridge on the WebView the first time it is
     * seen, then (re)injects the script unless it was injected less than a
     * second ago.
     */
    public final void attachWebView(WebView webView) {
        // The identity hash is used only as a tag in log lines.
        int viewId = System.identityHashCode(webView);
        lastWebView = new WeakReference<>(webView);
        WebSettings s = webView.getSettings();
        // JavaScript is enabled on every attach, not only the first.
        s.setJavaScriptEnabled(true);
        boolean firstAttach = attachedViews.add(webView);
        if (firstAttach) {
            // The bridge is added only on first attach, so repeated attaches do not register it
            // again; the page reaches it as GtTranslateBridge.
            webView.addJavascriptInterface(new H5Bridge(this, webView),
                    "GtTranslateBridge");
            String url;
            try {
                // getUrl may return null or throw here; either case logs an empty URL.
                url = webView.getUrl();
                if (url == null) url = "";
            } catch (Exception ex) {
                url = "";
            }
            AppLog.info("H5 attach WebView@" + viewId
                    + " url=" + url);
            String detail;
            try {
                // Any exception while describing the view replaces the whole detail with its
                // message.
                detail = "class=" + webView.getClass().getName()
                        + " size=" + webView.getWidth() + "x"
                        + webView.getHeight()
                        + " shown=" + webView.isShown()
                        + " visibility=" + switch (
                        webView.getVisibility()) {
                    case View.VISIBLE -> "VISIBLE";
                    case View.INVISIBLE -> "INVISIBLE";
                    case View.GONE -> "GONE";
                    default -> String.valueOf(
                            webView.getVisibility());
                };
            } catch (Exception ex) {
                detail = "describe failed: " + ex.getMessage();
            }
            AppLog.info("H5 attach detail " + detail);
        }
        // Example: with the last injection at 5000 ms, an attach at 5800 ms is skipped (800 is not
        // over 1000), while one at 6001 ms injects and stores 6001. A gap of exactly 1000 ms is
        // also skipped.
        long now = SystemClock.uptimeMillis();
        Long last = lastAttachTimes.get(webView);
        if (firstAttach || last == null
                || now - last > 1000L) {
            lastAttachTimes.put(webView, now);
            scheduleInject(webView);
        }
    }

    // Pushes the active font once per font file (language and version) to each WebView.
    public final void pushFontIfNeeded(WebView webView) {
        if (webView == null) return;
        // The volatile field is read once so the whole method works on one store even if font is
        // replaced meanwhile.
        FontPatchStore style = this.font;
        if (style == null || !style.hasActiveFont()) return;
        // Captured now and stored after the push, so a later activation of another language or
        // version compares unequal and is pushed again.
        String fontId = style.ttfPath;
        // Skips WebViews that already hold this font.
        if (fontId.equals(pushedFontIds.get(webView))) return;
        // Encoding can read a multi-megabyte file, so it runs on the worker pool rather than the
        // caller's thread.
        ThreadUtils.workerPool.execute(() -> prepareFont(style, webView, fontId));
    }

    /**
     * Caches the base64 text on the shared style with double-checked locking on the style.
     * Concurrent pushes therefore encode the file once, and later pushes reuse fontBase64.
     */
    private void prepareFont(FontPatchStore style, WebView webView,
                             String fontId) {
        String b64 = "";
        if (!style.tooLargeForH5 && !style.ttfPath.isEmpty()) {
            b64 = style.fontBase64;
            if (b64 == null) {
                synchronized (style) {
                    b64 = style.fontBase64;
                    if (b64 == null) {
                        try {
                            File ttf = new File(style.ttfPath);
                            // The limit is 6,291,456 bytes. Setting tooLargeForH5 makes the check
                            // above skip encoding on later calls, so b64 stays empty and nothing is
                            // pushed.
                            if (ttf.length() > 6L * 1024 * 1024) {
                                // Fonts above 6 MB are not sent to H5 pages.
                                style.tooLargeForH5 = true;
                                AppLog.warn("font ttf too large for H5: "
                                        + ttf.length()
                                        + " bytes, subset the font to enable"
                                        + " H5 replacement");
                                return;
                            }
                            // NO_WRAP keeps line breaks out of the text, which is later placed
                            // inside a single-quoted JavaScript string.
                            b64 = Base64.encodeToString(
                                    FileUtils.readBytes(ttf), Base64.NO_WRAP);
                            style.fontBase64 = b64;
                        } catch (Throwable ex) {
                            AppLog.warn("font base64 failed: "
                                    + ex.getMessage());
                            return;
                        }
                    }
                }
            }
        }
        final String fontBase64 = b64;
        final String family = style.fontFamily;
        // b64 is still empty when the font is marked too large or has no path, so nothing is
        // posted.
        if (fontBase64.isEmpty() || family.isEmpty()) return;
        // The chunks are sent from the main thread, where WebView calls must run.
        ThreadUtils.mainHandler.post(() -> pushFontChunks(fontBase64, webView,
                family, fontId));
    }

    private void pushFontChunks(String b64, WebView webView,
                                String family, String fontId) {
        try {
            // Ceiling division into chunks of 524,288 characters. Example: 1,200,000 characters
            // gives (1,200,000 + 524,287) / 524,288 = 3 chunks, of 524,288, 524,288 and 151,424
            // characters.
            int count = (b64.length() + H5_FONT_CHUNK_LEN - 1)
                    / H5_FONT_CHUNK_LEN;
            for (int i = 0; i < count; i++) {
                int start = i * H5_FONT_CHUNK_LEN;
                int end = Math.min(start + H5_FONT_CHUNK_LEN, b64.length());
                // Base64 contains no quotes or backslashes, so a chunk needs no escaping. Each
                // call passes the chunk's index and the total count, and the guard makes it a
                // no-op when the page lacks window.__GT.fontChunk.
                webView.evaluateJavascript(
                        "window.__GT&&window.__GT.fontChunk&&"
                                + "window.__GT.fontChunk(" + i + "," + count
                                + ",'" + b64.substring(start, end) + "');",
                        null);
            }
            // Backslashes are doubled before quotes are escaped, so the added escapes are not
            // doubled again. Example: O'Font becomes O\'Font.
            webView.evaluateJavascript("window.__GT&&"
                            + "window.__GT.installFont&&"
                            + "window.__GT.installFont('"
                            + family.replace("\\", "\\\\")
                            .replace("'", "\\'") + "');",
                    null);
            // The font is recorded only after every chunk and installFont were queued without
            // throwing. A failed push leaves it unset, so the next inject tries again.
            pushedFontIds.put(webView, fontId);
            AppLog.info("H5 font pushed bytes=" + b64.length()
                    + " chunks=" + count
                    + " family=" + family
                    + " WebView@" + System.identityHashCode(webView));
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("H5 font push failed: "));
        }
    }

    /**
     * Without a view or a loaded script nothing is posted; otherwise injection always goes through
     * the main handler, even from the main thread.
     */
    public final void scheduleInject(WebView webView) {
        if (webView == null || injectScript == null) return;
        ThreadUtils.mainHandler.post(() -> injectPage(webView));
    }

    // Resets the page's translation state when the language changed, then
    // runs the inject script and pushes the font.
    private void injectPage(WebView webView) {
        try {
            String lang = translator.languageTag;
            // Cached translations, pending requests and layaNodes are cleared only when the page
            // already holds a different language; the new tag is then stored either way.
            webView.evaluateJavascript(
                    "window.__GT=window.__GT||{};" +
                            "if(window.__GT.lang&&window.__GT.lang!='" + lang
                            + "'){window.__GT.tmap={};window.__GT.requested="
                            + "{};window.__GT.layaNodes=[];}" +
                            "window.__GT.lang='" + lang + "';", null);
            webView.evaluateJavascript(injectScript,
                    v -> logInjectDone(webView, v));
            // The font is requested after the script, on each injection; pushedFontIds stops
            // repeat pushes of the same font.
            pushFontIfNeeded(webView);
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("JS inject failed: "));
        }
    }

    /**
     * The script's return value is not used; only the view and its URL are logged.
     */
    public static void logInjectDone(WebView webView, String returnValue) {
        String url;
        try {
            url = webView.getUrl();
            if (url == null) url = "";
        } catch (Exception e) { url = ""; }
        String msg = "H5 inject done WebView@"
                + System.identityHashCode(webView) + " url=" + url;
        AppLog.info(msg);
    }

    public final void queueResolve(String srcJson, WebView webView) {
        // Translating a batch can be slow, so it runs on the worker pool.
        ThreadUtils.workerPool.execute(() -> resolveBatch(srcJson, webView));
    }

    /**
     * Each string element is translated on its own, and only hits go into the map sent back, keyed
     * by source text. Skipped elements count as misses, since misses are length minus hits.
     * Example: 3 items with 2 hits logs misses=1.
     */
    private void resolveBatch(String srcJson, WebView webView) {
        try {
            JSONArray arr = new JSONArray(srcJson);
            JSONObject map = new JSONObject();
            // Per-item detail is only logged for batches of 20 items or fewer.
            StringBuilder detail = arr.length() <= 20
                    ? new StringBuilder() : null;
            int hitCount = 0;
            for (int i = 0; i < arr.length(); i++) {
                String src = arr.optString(i, null);
                if (src == null) continue;
                TranslationResult result = translator.translateBlock(
                        src, "webview");
                if (detail != null) {
                    if (detail.length() > 0) detail.append(" | ");
                    detail.append(src).append("=>")
                            .append(result.isHit() ? result.target : "MISS");
                }
                if (result.isHit()) {
                    map.put(src, result.target);
                    hitCount++;
                }
            }
            AppLog.info("H5 resolveBatch items=" + arr.length()
                    + " hits=" + hitCount
                    + " misses=" + (arr.length() - hitCount));
            if (detail != null) {
                AppLog.info("H5 resolveBatch detail " + detail);
            }
            // Nothing is sent to the page when no item hit.
            if (map.length() > 0) {
                applyMap(map.toString(), webView);
            }
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("resolveBatch failed: "));
        }
    }

    public static void applyMap(String mapJson, WebView webView) {
        if (webView == null) return;
        // The JSON is escaped for a single-quoted JavaScript string, backslashes first. Example:
        // {"a":"it's"} becomes {"a":"it\'s"}.
        final String escaped = mapJson.replace("\\", "\\\\")
                .replace("'", "\\'");
        ThreadUtils.mainHandler.post(() -> {
            try {
                webView.evaluateJavascript(
                        "window.__GT.apply('" + escaped + "');", null);
            } catch (Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("applyMap failed: "));
            }
        });
    }

    /**
     * Depth-first walk that appends WebViews to out in traversal order and does not search inside
     * a WebView's own children.
     */
    public static void collectWebViews(View view, ArrayList<WebView> out) {
        if (view == null) return;
        if (view instanceof WebView) {
            out.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectWebViews(group.getChildAt(i), out);
            }
        }
    }

}
