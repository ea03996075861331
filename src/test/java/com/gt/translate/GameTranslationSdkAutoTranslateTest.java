/*
 * Robolectric tests that drive GameTranslationSdk through its static API on one shared INSTANCE.
 * Before each test the SDK is reset and an English patch mapping "开始游戏" to "Start Game" is
 * written. Each test then builds activities, attaches them and moves the main looper clock with
 * idle so that scheduled translation, injection and retry work runs. The assertions read SDK
 * fields such as autoTranslateActive and engineInfo directly. The backend test runs a local
 * TranslationBackendServer over a temporary folder and flips its capture-policy.json between
 * attaches.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static com.gt.translate.SdkTestSupport.config;
import static com.gt.translate.SdkTestSupport.resetSdk;
import static com.gt.translate.SdkTestSupport.writePatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.inject.CocosJsBridge;

import mitanor.inject.H5Bridge;
import mitanor.inject.WebViewInjector;
import mitanor.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.backend.TranslationBackendServer;

/** Auto translate and its backend switch, WebViews, the Cocos JS hook, retry chains. */
@RunWith(RobolectricTestRunner.class)
public class GameTranslationSdkAutoTranslateTest {
    /**
     * Supplies the backend data folder, which is deleted after each test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final GameTranslationSdk sdk = GameTranslationSdk.INSTANCE;

    @Before
    public void reset() throws Exception {
        resetSdk();
        // Every assertion of translated text expects "Start Game", so this version-1 English patch
        // is what the views show.
        writePatch("en", 1, "开始游戏", "Start Game");
    }

    @Test
    public void viewsTranslatedThenRestoredOnStopAndTranslatedOnStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = show(activity, new TextView(activity));
        title.setText("开始游戏");
        // With an empty backend URL only the local patch is used.
        GameTranslationSdk.init(app, config(""));
        GameTranslationSdk.attachActivity(activity);
        // Moves the main looper clock 100 ms and runs the tasks that fall due, which gives the
        // first translation pass time to run.
        idle(100);
        assertEquals("Start Game", title.getText().toString());

        GameTranslationSdk.stopAutoTranslate();
        // This check runs before any idle, so stopAutoTranslate puts the source text back
        // synchronously.
        assertEquals("开始游戏", title.getText().toString());
        idle(100);
        // After another 100 ms the text is still the source, so no pending pass translates it
        // again once auto translate is stopped.
        assertEquals("开始游戏", title.getText().toString());
        assertFalse(GameTranslationSdk.getTranslationStatus().autoTranslateRunning);

        GameTranslationSdk.startAutoTranslate();
        idle(100);
        assertEquals("Start Game", title.getText().toString());
    }

    @Test
    public void backendSwitchFromInitAndEngineDetectionStopsAndStartsAutoTranslate() throws Exception {
        File data = temp.newFolder("backend-data");
        TranslationBackendServer backend = new TranslationBackendServer(data);
        backend.start();
        try {
            // The policy is written before init, so the first policy fetch already reports auto
            // translate as off.
            switchTo(data, false);
            GameTranslationSdk.init(app, config(backend.baseUrl()));
            // Polls because the policy fetch runs off the main thread on the I/O executor.
            assertTrue(await(() -> !sdk.autoTranslateEnabled && !sdk.autoTranslateActive));

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            TextView title = show(activity, new TextView(activity));
            title.setText("开始游戏");
            GameTranslationSdk.attachActivity(activity);
            GameTranslationSdk.startAutoTranslate();
            idle(100);
            // The explicit startAutoTranslate has not translated the view: while the backend
            // policy says off, the text stays in its source form.
            assertEquals("开始游戏", title.getText().toString());

            // Each engine detection asks the backend again once the recheck interval is over.
            switchTo(data, true);
            // Attaching the same activity again runs engine detection. switchTo removed
            // fetched_at, so the recheck is due.
            GameTranslationSdk.attachActivity(activity);
            assertTrue(await(() -> sdk.autoTranslateActive));
            idle(100);
            assertEquals("Start Game", title.getText().toString());

            switchTo(data, false);
            GameTranslationSdk.attachActivity(activity);
            assertTrue(await(() -> !sdk.autoTranslateActive));
            // The source text is back right after the await, with no idle in between.
            assertEquals("开始游戏", title.getText().toString());
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            backend.stop();
        }
    }

    @Test
    public void webViewsGetTheBridgeAndACanvasPageFallsBackToOcr() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A WebView in the layout is enough for detection to choose H5_DOM.
        WebView page = show(activity, new WebView(activity));
        GameTranslationSdk.init(app, config(""));
        GameTranslationSdk.attachActivity(activity);
        idle(100);
        assertEquals(EngineType.H5_DOM, sdk.engineInfo.engineType);
        String script = WebViewInjector.loadInjectScript(app);
        // The SDK registers its bridge as a JavaScript interface named GtTranslateBridge. Casting
        // it lets the test call reportCanvas as the page would.
        H5Bridge bridge = (H5Bridge) shadowOf(page).getJavascriptInterface("GtTranslateBridge");
        assertNotNull(bridge);
        // The inject script is the last JavaScript evaluated in the page.
        assertEquals(script, shadowOf(page).getLastEvaluatedJavascript());

        WebView loose = new WebView(activity);
        // This WebView is in no layout, so it gets the bridge and script only through the explicit
        // translateWebView call.
        GameTranslationSdk.translateWebView(loose);
        idle(100);
        assertNotNull(shadowOf(loose).getJavascriptInterface("GtTranslateBridge"));
        assertEquals(script, shadowOf(loose).getLastEvaluatedJavascript());

        bridge.reportCanvas();
        // idle(0) runs only the tasks that are already due. The switch to H5_CANVAS with OCR_ONLY
        // is therefore posted to the main thread without a delay.
        idle(0);
        assertEquals(EngineType.H5_CANVAS, sdk.engineInfo.engineType);
        assertEquals(EngineInfo.SupportLevel.OCR_ONLY, sdk.engineInfo.supportLevel);
    }

    @Test
    public void cocosHookRetriesUntilItsDiagnosticOrItsCap() throws Exception {
        // Reads the hook asset so the test can check that each evaluation carries it.
        String hook = FileUtils.readText(app.getAssets().open("gt_translation/gt_cocos_inject.js"));
        // evaluated is static on the bridge class. Clearing it makes the counts below start at
        // zero.
        CocosJavascriptJavaBridge.evaluated.clear();
        GameTranslationSdk.init(app, config(""));
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(CocosActivity.class).setup().get());
        // Engine detection happens during attachActivity itself, before any idle.
        assertEquals(EngineType.COCOS, sdk.engineInfo.engineType);
        idle(500);
        assertEquals(1, CocosJavascriptJavaBridge.evaluated.size());
        assertTrue(CocosJavascriptJavaBridge.evaluated.get(0).contains(hook));
        // The second try comes 500 ms after the first.
        idle(500);
        assertEquals(2, CocosJavascriptJavaBridge.evaluated.size());
        CocosJsBridge.reportDiagnostic("cocos js hook installed (scene ready)");
        idle(10_000);
        // Once the diagnostic reports the hook installed, 10 more seconds bring no further
        // evaluations.
        assertEquals(2, CocosJavascriptJavaBridge.evaluated.size());

        // Without the diagnostic: 20 tries 500 ms apart, then 40 more 1 s apart, then no more.
        resetSdk();
        CocosJavascriptJavaBridge.evaluated.clear();
        GameTranslationSdk.init(app, config(""));
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(CocosActivity.class).setup().get());
        idle(50_000);
        // 20 tries at 500 ms take 10,000 ms and 40 more at 1 s take 40,000 ms. That is 50,000 ms
        // and 60 evaluations in all, matching the idle above.
        assertEquals(60, CocosJavascriptJavaBridge.evaluated.size());
        idle(10_000);
        assertEquals(60, CocosJavascriptJavaBridge.evaluated.size());
    }

    @Test
    public void engineRedetectEndsOnceResolvedOnANewActivityOrAtItsCap() {
        GameTranslationSdk.init(app, config(""));
        Activity first = plainActivity();
        GameTranslationSdk.attachActivity(first);
        // The content holds only a TextView, so detection on attach gives ANDROID_VIEW.
        assertEquals(EngineType.ANDROID_VIEW, sdk.engineInfo.engineType);
        idle(2000);
        WebView page = show(first, new WebView(first));
        idle(1000);
        // A WebView added 2 s after attach is found within the next second's retry.
        assertEquals(EngineType.H5_DOM, sdk.engineInfo.engineType);
        ((ViewGroup) page.getParent()).removeView(page);
        idle(3000);
        // Removing the WebView does not change the type back; once resolved, detection has
        // stopped.
        assertEquals(EngineType.H5_DOM, sdk.engineInfo.engineType);

        Activity second = plainActivity();
        GameTranslationSdk.attachActivity(second);
        Activity third = plainActivity();
        GameTranslationSdk.attachActivity(third);
        show(second, new WebView(second));
        idle(3000);
        // The WebView goes into second after third has been attached in its place. The resolved
        // type stays ANDROID_VIEW, so the view tree that detection checks is third's.
        assertEquals(EngineType.ANDROID_VIEW, sdk.engineInfo.engineType);

        // Retries run once a second, 90 in all.
        idle(90_000);
        show(third, new WebView(third));
        idle(3000);
        // 3 s plus 90 s since third was attached is past the 90 one-second retries. A WebView
        // added now is no longer detected.
        assertEquals(EngineType.ANDROID_VIEW, sdk.engineInfo.engineType);
    }

    /**
     * Attaches with a view tree that has no WebView, so the first detection yields ANDROID_VIEW.
     */
    private static Activity plainActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        show(activity, new TextView(activity));
        return activity;
    }

    /** Adds the view to the activity's content, creating a LinearLayout content the first time. */
    private static <T extends View> T show(Activity activity, T view) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // android.R.id.content starts empty. setContentView puts a LinearLayout in it once, and
        // later views are added to that layout.
        if (content.getChildCount() == 0) {
            activity.setContentView(new LinearLayout(activity));
        }
        ((ViewGroup) content.getChildAt(0)).addView(view);
        return view;
    }

    private static void idle(long millis) {
        // Advances the main looper clock by millis and runs every task due up to that point.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static void switchTo(File data, boolean autoTranslate) throws Exception {
        FileUtils.writeText(new File(data, "capture-policy.json"),
                "{\"runtimeCaptureEnabled\":true,\"autoTranslateEnabled\":" + autoTranslate + "}");
        // runtimeCapture is null before the first init, as in the first call.
        if (GameTranslationSdk.INSTANCE.runtimeCapture != null) {
            // Dropping fetched_at makes the next engine detection fetch the policy again. commit
            // writes it before the attach that follows.
            GameTranslationSdk.INSTANCE.runtimeCapture.prefs.edit().remove("fetched_at").commit();
        }
    }
}
