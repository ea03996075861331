package mitanor.capture2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;

import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.engine.EngineInfo;

import mitanor.api.TranslationApiClient;
import mitanor.patch.PatchLoader;
import mitanor.text.TranslationManager;
import mitanor.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;
import standin.ocr.ShadowPpOcrV5TextDetector;

/** T6: screen translate through ScreenTranslator as GameTranslationSdk builds and calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPpOcrV5TextDetector.class, instrumentedPackages = {"com.gt.translate.screenshot"})
public class ScreenTranslatorTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private TranslationBackendServer backend;
    private Activity activity;
    private ViewGroup content;
    private ScreenTranslator translator;

    /** Records what a request called back. */
    private static final class Calls implements TranslateCallback {
        final List<Object> calls = new ArrayList<>();

        @Override public void onSuccess(ScreenTranslationSummary summary) { calls.add(summary); }

        @Override public void onError(String message) { calls.add(message); }
    }

    @Before
    public void setUp() throws Exception {
        File data = temp.newFolder("backend-data");
        FileUtils.writeText(new File(data, "glossary/en.json"), "{\"背包\":\"Bag\"}");
        backend = new TranslationBackendServer(data);
        backend.start();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        Context context = activity.getApplicationContext();
        FileUtils.writeText(new File(context.getFilesDir(), "gt_translation/" + context.getPackageName() + "/en.json"),
                "{\"version\":1,\"entries\":[{\"source\":\"开始游戏\",\"target\":\"Start Game\"}]}");
        TranslationManager screenPatches = new TranslationManager(
                new PatchLoader(context, context.getPackageName(), "zh-CN"), null, "en");
        translator = new ScreenTranslator(context, screenPatches, new TranslationApiClient(backend.baseUrl()),
                "game", new EngineInfo(), () -> activity);
        ShadowPpOcrV5TextDetector.clear();
        ShadowPpOcrV5TextDetector.show(new Rect(20, 120, 180, 150), "开始游戏");
        ShadowPpOcrV5TextDetector.show(new Rect(20, 200, 120, 230), "背包");
        ShadowPpOcrV5TextDetector.show(new Rect(20, 280, 200, 310), "神秘商店");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void screenIsTranslatedShownAndCleared() throws Exception {
        Calls result = new Calls();
        translator.startCapture(null, result, null);
        runUntil(() -> !result.calls.isEmpty());

        ScreenTranslationSummary summary = (ScreenTranslationSummary) result.calls.get(0);
        assertEquals(3, summary.blocksRecognized);
        assertEquals(2, summary.blocksTranslated);
        assertEquals(1, summary.blocksMissing);
        CaptureOverlayLayout overlay = translator.overlayHost.overlayView;
        assertSame(content, overlay.getParent());
        int[] root = new int[2];
        content.getLocationOnScreen(root);
        List<?> blocks = ((TextOverlayView) overlay.getChildAt(1)).blocks;
        assertEquals(3, blocks.size());
        assertBlock(blocks.get(0), new Rect(20, 120, 180, 150), root, "Start Game");
        assertBlock(blocks.get(1), new Rect(20, 200, 120, 230), root, "Bag");
        assertBlock(blocks.get(2), new Rect(20, 280, 200, 310), root, "神秘商店");

        translator.clearOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay.getParent());
        assertNull(translator.overlayHost.overlayView);
    }

    @Test
    public void regionIsReadFromItsCropAndPlacedOnTheScreen() throws Exception {
        // As GameTranslationSdk.translateRegion starts it: a new pending token and a TranslateTask.
        Calls result = new Calls();
        CancelToken token = new CancelToken();
        translator.pendingTask = token;
        ScreenCapture.INSTANCE.capture(activity, new TranslateTask(translator, null, token,
                new Rect(0, 180, 300, 250), result));
        runUntil(() -> !result.calls.isEmpty());

        assertEquals(1, ((ScreenTranslationSummary) result.calls.get(0)).blocksRecognized);
        int[] root = new int[2];
        content.getLocationOnScreen(root);
        List<?> blocks = ((TextOverlayView) translator.overlayHost.overlayView.getChildAt(1)).blocks;
        assertBlock(blocks.get(0), new Rect(20, 200, 120, 230), root, "Bag");
    }

    @Test
    public void cancelledRequestsCallNothingBack() throws Exception {
        Calls first = new Calls();
        Calls second = new Calls();
        translator.startCapture(null, first, null);
        // A new request cancels the first; a language change then cancels the second as the SDK does.
        translator.startCapture(null, second, null);
        CancelToken pending;
        synchronized (translator) {
            pending = translator.pendingTask;
            translator.pendingTask = null;
        }
        pending.cancel();
        translator.uiScheduler.removeScanOverlay();
        translator.clearOverlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(first.calls.isEmpty());
        assertTrue(second.calls.isEmpty());
        assertNull(translator.overlayHost.overlayView);
        assertEquals(0, content.getChildCount());
    }

    /** The block sits where the line stands on the screen (in content coordinates) and shows text. */
    private static void assertBlock(Object item, Rect onScreen, int[] root, String shown) {
        TranslatedBlock block = (TranslatedBlock) item;
        Rect expected = new Rect(onScreen);
        expected.offset(-root[0], -root[1]);
        assertEquals(expected, block.rect);
        assertEquals(shown, block.vertical ? block.translatedText : block.sourceText);
    }

    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }
}
