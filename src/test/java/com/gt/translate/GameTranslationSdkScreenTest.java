/*
 * Exercises screen translate, region translate and the floating tool through the SDK's static
 * calls. A Robolectric shadow of the OCR detector reports three lines at fixed rects. Before each
 * test the SDK is reset and a backend is started. An en patch maps 开始游戏, and init plus
 * attachActivity build the ScreenTranslator and FloatingTool that the tests then inspect directly.
 * Callbacks are captured in Calls and results are polled with settle. holdWorkers and afterWorkers
 * freeze the worker pool, so a request can be caught while running and cancelled.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;

import mitanor.capture2.CaptureOverlayLayout;
import mitanor.capture2.ScreenTranslator;
import mitanor.capture2.TextOverlayView;
import mitanor.capture2.TranslatedBlock;
import mitanor.floating.FloatingTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;
import standin.ocr.ShadowPpOcrV5TextDetector;

/** Screen translate and the floating tool through GameTranslationSdk, with the OCR stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPpOcrV5TextDetector.class, instrumentedPackages = {"com.gt.translate.screenshot"})
public class GameTranslationSdkScreenTest {
    private TranslationBackendServer backend;
    private Activity activity;
    // The SDK's region translator, read after init so tests can inspect its overlay host and
    // pending task.
    private ScreenTranslator screen;
    // The floating tool that init built because enableFloatingTool is set; tests drive it by
    // dispatching touches to its view.
    private FloatingTool tool;

    /** Records what a request called back. */
    private static final class Calls implements TranslateCallback {
        final List<Object> calls = new ArrayList<>();

        @Override public void onSuccess(ScreenTranslationSummary summary) { calls.add(summary); }

        @Override public void onError(String message) { calls.add(message); }
    }

    @Before
    public void startGame() throws Exception {
        SdkTestSupport.resetSdk();
        backend = SdkTestSupport.startBackend();
        SdkTestSupport.writePatch("en", 9, "开始游戏", "Start Game");
        // Clearing first stops lines shown in earlier tests from adding to these three.
        ShadowPpOcrV5TextDetector.clear();
        // The three lines sit at y 120–150, 200–230 and 280–310, all at x 20;
        // regionIsTranslatedAlone relies on these bands.
        ShadowPpOcrV5TextDetector.show(new Rect(20, 120, 180, 150), "开始游戏");
        ShadowPpOcrV5TextDetector.show(new Rect(20, 200, 120, 230), "背包");
        ShadowPpOcrV5TextDetector.show(new Rect(20, 280, 200, 310), "神秘商店");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GtConfig config = SdkTestSupport.config(backend.baseUrl());
        // Without this flag, init builds no floating tool and tool would be null.
        config.enableFloatingTool = true;
        GameTranslationSdk.init(RuntimeEnvironment.getApplication(), config);
        GameTranslationSdk.attachActivity(activity);
        // Runs the posts made by init and attach, such as showing the tool, before the fields are
        // read.
        ShadowLooper.idleMainLooper();
        screen = GameTranslationSdk.INSTANCE.regionTranslator;
        tool = GameTranslationSdk.INSTANCE.floatingTool;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void screenIsTranslatedShownAndCleared() throws Exception {
        Calls result = new Calls();
        GameTranslationSdk.translateCurrentScreen(result);
        assertTrue(settle(() -> !result.calls.isEmpty()));

        ScreenTranslationSummary summary = (ScreenTranslationSummary) result.calls.get(0);
        // Three lines are read; 开始游戏 and 背包 get translations and 神秘商店 has none, giving the counts
        // 3, 2 and 1.
        assertEquals(List.of(3, 2, 1), List.of(summary.blocksRecognized, summary.blocksTranslated, summary.blocksMissing));
        CaptureOverlayLayout overlay = screen.overlayHost.overlayView;
        // The overlay is placed in the activity's content view, not in a separate window.
        assertSame(activity.findViewById(android.R.id.content), overlay.getParent());
        // The untranslated 神秘商店 block shows its source text, as shown reports.
        assertEquals(List.of("Start Game", "Bag", "神秘商店"), shown(overlay));

        GameTranslationSdk.clearScreenTranslation();
        // The overlay is removed asynchronously, and the host then drops its reference.
        assertTrue(settle(() -> overlay.getParent() == null));
        assertNull(screen.overlayHost.overlayView);
    }

    @Test
    public void regionIsTranslatedAlone() throws Exception {
        Calls result = new Calls();
        // The region spans y 180–250, so only the 背包 line at y 200–230 falls inside it; 开始游戏 ends
        // at 150 and 神秘商店 starts at 280.
        GameTranslationSdk.translateRegion(new Rect(0, 180, 300, 250), result);
        assertTrue(settle(() -> !result.calls.isEmpty()));
        assertEquals(1, ((ScreenTranslationSummary) result.calls.get(0)).blocksRecognized);
        assertEquals(List.of("Bag"), shown(screen.overlayHost.overlayView));
        // The line read from the crop is placed where it stands on the screen, in content coordinates.
        int[] content = new int[2];
        activity.findViewById(android.R.id.content).getLocationOnScreen(content);
        Rect onScreen = new Rect(20, 200, 120, 230);
        // The screen rect is moved by minus the content view's screen origin. For example, with
        // content at (0, 63), (20, 200, 120, 230) would become (20, 137, 120, 167).
        onScreen.offset(-content[0], -content[1]);
        // Child 1 of the overlay is the TextOverlayView that holds the blocks.
        assertEquals(onScreen, ((TranslatedBlock) ((TextOverlayView) screen.overlayHost.overlayView.getChildAt(1)).blocks.get(0)).rect);
    }

    @Test
    public void aNewRequestOrALanguageChangeCancelsTheRunningOne() throws Exception {
        Calls first = new Calls();
        Calls second = new Calls();
        GameTranslationSdk.translateCurrentScreen(first);
        // The second request arrives before the first finishes; the first is never called back at
        // all, not even with an error.
        GameTranslationSdk.translateCurrentScreen(second);
        assertTrue(settle(() -> !second.calls.isEmpty()));
        assertTrue(first.calls.isEmpty());

        // The workers are held, so the third request is still running when the language changes.
        Calls third = new Calls();
        // Both worker threads are blocked, so the third request's work stays queued.
        CountDownLatch workers = SdkTestSupport.holdWorkers();
        GameTranslationSdk.translateCurrentScreen(third);
        // Lets the request register its pending task before the language changes.
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.pendingTask);
        // The language change cancels the running request.
        GameTranslationSdk.setScreenTranslateTargetLanguage("ja");
        // The workers run only after the cancel, so any result they produce must be dropped.
        afterWorkers(workers);
        assertTrue(third.calls.isEmpty());
        assertNull(screen.overlayHost.overlayView);
    }

    @Test
    public void requestsFailWithoutAGameToCapture() throws Exception {
        Calls result = new Calls();
        // With the only activity finished, there is nothing in the foreground to capture.
        activity.finish();
        GameTranslationSdk.translateCurrentScreen(result);
        assertTrue(settle(() -> !result.calls.isEmpty()));
        assertEquals(List.of("No foreground Activity available for screen capture"), result.calls);
        // A failed request leaves no pending task behind.
        assertNull(screen.pendingTask);

        // After a reset the SDK is uninitialized. The error below is read without settling, so it
        // arrives synchronously, as the second entry in the same Calls.
        SdkTestSupport.resetSdk();
        GameTranslationSdk.translateRegion(new Rect(0, 0, 10, 10), result);
        assertEquals("SDK not initialized", result.calls.get(1));
    }

    @Test
    public void floatingToolShowsHidesAndKeepsItsDraggedPosition() throws Exception {
        // The view is kept so the test can check that hiding detaches this instance from the
        // window.
        View ball = tool.floatView;
        assertSame(activity, tool.attachedActivity);
        GameTranslationSdk.hideFloatingTool();
        ShadowLooper.idleMainLooper();
        assertNull(tool.floatView);
        assertFalse(ball.isAttachedToWindow());
        GameTranslationSdk.showFloatingTool();
        ShadowLooper.idleMainLooper();
        assertTrue(tool.floatView.isAttachedToWindow());

        int x = tool.posX;
        int y = tool.posY;
        // A drag from (100, 100) to (160, 130) should move the stored position by +60 and +30.
        touch(tool.floatView, MotionEvent.ACTION_DOWN, 100, 100);
        touch(tool.floatView, MotionEvent.ACTION_MOVE, 160, 130);
        touch(tool.floatView, MotionEvent.ACTION_UP, 160, 130);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(x + 60, y + 30), List.of(tool.posX, tool.posY));
        // A drag is not treated as a tap, so no translation starts.
        assertNull(screen.pendingTask);
        // A new tool built with the same gate starts at the dragged position, so the position
        // outlives the old instance.
        FloatingTool next = new FloatingTool(activity, GameTranslationSdk.INSTANCE.floatingToolGate);
        assertEquals(List.of(x + 60, y + 30), List.of(next.posX, next.posY));
    }

    @Test
    public void tapsStartCloseAndCancelScreenTranslate() throws Exception {
        // A tap with no movement starts screen translate; when it finishes, the close mask appears
        // and the loading mask hides.
        tap();
        assertTrue(settle(() -> screen.overlayHost.overlayView != null && tool.closeMask.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, tool.loadingMask.getVisibility());
        assertEquals(View.VISIBLE, tool.floatView.getVisibility());

        // The close mask shows: a tap clears the translation.
        tap();
        assertTrue(settle(() -> screen.overlayHost.overlayView == null && tool.closeMask.getVisibility() == View.GONE));

        // A tap while one runs (its worker held) cancels it.
        CountDownLatch workers = SdkTestSupport.holdWorkers();
        tap();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, tool.loadingMask.getVisibility());
        assertNotNull(screen.pendingTask);
        // This tap arrives while the request is loading, so it cancels the request rather than
        // starting another.
        tap();
        afterWorkers(workers);
        assertNull(screen.pendingTask);
        assertNull(screen.overlayHost.overlayView);
        assertEquals(View.GONE, tool.loadingMask.getVisibility());
        // The gate must be free again after the cancel, or later taps would be ignored.
        assertFalse(GameTranslationSdk.INSTANCE.floatingToolGate.busy);
    }

    /** The text each overlay block shows. */
    private static List<String> shown(CaptureOverlayLayout overlay) {
        List<String> texts = new ArrayList<>();
        for (Object item : ((TextOverlayView) overlay.getChildAt(1)).blocks) {
            TranslatedBlock block = (TranslatedBlock) item;
            // Blocks without a translation show their source text.
            texts.add(block.translated ? block.translatedText : block.sourceText);
        }
        return texts;
    }

    private void tap() {
        touch(tool.floatView, MotionEvent.ACTION_DOWN, 10, 10);
        touch(tool.floatView, MotionEvent.ACTION_UP, 10, 10);
    }

    private static void touch(View view, int action, float x, float y) {
        // The arguments are down time, event time, action, x, y and meta state; zero times are
        // enough for dispatch here.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Returns the event to the shared pool once it has been dispatched.
        event.recycle();
    }

    /** Runs the main looper with its clock moving until the condition holds. */
    private static boolean settle(BooleanSupplier condition) throws InterruptedException {
        return await(() -> {
            // Advancing 20 ms per poll also runs delayed main-thread posts, not only those already
            // due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Releases the held workers, waits until their work is done, then runs the main looper 2 s on. */
    private static void afterWorkers(CountDownLatch workers) throws Exception {
        workers.countDown();
        SdkTestSupport.drainWorkers();
        // Two seconds on the clock lets delayed main-thread work from the released workers run
        // before the test checks state.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
