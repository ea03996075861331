/*
 * Checks what WebViewInjector sends into a page, through a WebView subclass that records scripts
 * instead of running them. The first test follows the bridge: two scripts on attach, one apply
 * script for a batch sent through the registered GtTranslateBridge interface, and the OCR fallback
 * listener on a canvas report. The second installs two font versions into a FontPatchStore and
 * checks that each version's Base64 bytes reach the page. await polls a condition for up to five
 * seconds while idling the main looper.
 */
package mitanor.inject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import mitanor.font.FontManifest;
import mitanor.font.FontPatchStore;
import mitanor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebViewInjectorTest {

    /** Robolectric's WebView runs no JavaScript: this one keeps every script it is given. */
    static class RecordingWebView extends WebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }
    }

    /**
     * The final assert turns a timeout into a test failure rather than a silent pass.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void pageGetsBridgeScriptAndTranslations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WebViewInjector injector = new WebViewInjector(context, ViewTranslatorTest.patchedManager());
        boolean[] fallback = {false};
        injector.listener = () -> fallback[0] = true;
        RecordingWebView webView = new RecordingWebView(context);

        injector.attachWebView(webView);
        ShadowLooper.idleMainLooper();
        // Attaching enables JavaScript and queues exactly two scripts: a setup script carrying the
        // target language, then the bundled inject script unchanged.
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(2, webView.scripts.size());
        assertTrue(webView.scripts.get(0).contains("window.__GT.lang='en';"));
        assertEquals(WebViewInjector.loadInjectScript(context), webView.scripts.get(1));
        assertTrue(webView.scripts.get(1).contains("GtTranslateBridge.requestBatch"));

        // The page's batch comes back as one apply with the hits only, quotes escaped.
        H5Bridge bridge = (H5Bridge) shadowOf(webView).getJavascriptInterface("GtTranslateBridge");
        bridge.requestBatch("[\"开始游戏\",\"别走\",\"没有译文\"]");
        // The reply comes asynchronously, hence the wait for a third script.
        await(() -> webView.scripts.size() == 3);
        String apply = webView.scripts.get(2);
        assertTrue(apply, apply.startsWith("window.__GT.apply('{") && apply.endsWith("}');"));
        // The payload is a JSON object inside single quotes, so the apostrophe in the translation
        // appears backslash-escaped.
        assertTrue(apply.contains("\"开始游戏\":\"Start Game\"") && apply.contains("\"别走\":\"Don\\'t go\""));
        // Sources without a translation are left out of the payload.
        assertFalse(apply.contains("没有译文"));

        // A canvas-only page hands over to the OCR fallback on the main thread.
        bridge.reportCanvas();
        ShadowLooper.idleMainLooper();
        assertTrue(fallback[0]);
    }

    @Test
    public void newFontVersionIsPushedWithItsOwnBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No API client: font versions are written to disk by installFont instead of being
        // downloaded.
        FontPatchStore store = new FontPatchStore(context, null, context.getPackageName());
        WebViewInjector injector = new WebViewInjector(context, ViewTranslatorTest.patchedManager());
        injector.font = store;
        RecordingWebView webView = new RecordingWebView(context);

        String first = installFont(store, 1, new byte[]{0, 1, 0, 0, 1});
        injector.attachWebView(webView);
        // A five-byte font fits in one chunk, so it is sent as chunk 0 of 1, and the last script
        // is the install call naming the family.
        await(() -> webView.scripts.stream().anyMatch(s -> s.contains("fontChunk(0,1,'" + first + "')")));
        assertTrue(webView.scripts.get(webView.scripts.size() - 1).contains("installFont('Game Sans')"));

        String second = installFont(store, 2, new byte[]{0, 1, 0, 0, 2});
        // Once the store has switched to version 2, pushFontIfNeeded must send the new bytes
        // rather than treat the font as already pushed.
        injector.pushFontIfNeeded(webView);
        await(() -> webView.scripts.stream().anyMatch(s -> s.contains("fontChunk(0,1,'" + second + "')")));
    }

    /** Installs and activates one font version as the font patch does; returns its Base64. */
    private static String installFont(FontPatchStore store, int version, byte[] ttf) throws Exception {
        // Layout: <rootDir>/en/v<version>/font.ttf, next to a manifest.json with the package,
        // language, version, family and the file's SHA-256.
        File dir = new File(store.rootDir, "en/v" + version);
        File font = new File(dir, "font.ttf");
        FileUtils.writeBytes(font, ttf);
        FileUtils.writeText(new File(dir, "manifest.json"), FontManifest.toJson(store.packageName, "en",
                version, "Game Sans", FontPatchStore.computeSha256(font), "", "", ""));
        // activateRelease must succeed for the ttf kind; the Base64 uses NO_WRAP so it matches the
        // one-line fontChunk argument.
        assertTrue(store.activateRelease("en", version, new HashSet<>(Set.of("ttf"))));
        return Base64.encodeToString(ttf, Base64.NO_WRAP);
    }
}
