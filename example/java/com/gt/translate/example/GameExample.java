/*
 * Drives the SDK's public API end to end against a local TranslationBackendServer, whose temp data
 * folder is seeded from stubs/backend-data plus a font, an image patch and a policy with image
 * capture on. The SDK is configured and passed to init before any activity is attached. A plain
 * view activity then goes through view, WebView, runtime-text, OCR screen, floating-tool, language
 * and term-reporting calls, and Unity and Cocos activities follow. Results are printed rather than
 * asserted. The OCR and native-bridge shadows, the static engine bridges and
 * GameTranslationSdk.INSTANCE are shared state read between steps, and waitFor polls them while
 * running the main looper.
 */
package com.gt.translate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.gt.translate.GameTranslationSdk;
import com.gt.translate.GtConfig;
import com.gt.translate.core.ScreenTranslationSummary;
import com.gt.translate.core.TranslateCallback;
import com.gt.translate.core.TranslationStatus;
import com.gt.translate.image.ImageNativeBridge;
import com.gt.translate.inject.CocosJsBridge;
import com.gt.translate.inject.EgretBridge;
import com.gt.translate.model.LanguageOption;
import com.unity3d.player.UnityPlayerActivity;

import mitanor.capture2.CaptureOverlayLayout;
import mitanor.inject.H5Bridge;
import mitanor.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;
import standin.hook.ShadowNativeBridge;
import standin.image.ShadowImageNativeBridge;
import standin.ocr.ShadowPpOcrV5TextDetector;

/**
 * An example game doing the host's part for the translation SDK under Robolectric: it starts the
 * backend stand-in on 127.0.0.1, points GtConfig at it, calls init and attachActivity for its
 * screen (Chinese text views and a WebView), then each public call, printing what it returned or
 * changed. The native libraries and engines are the stand-ins in stubs/.
 * Run: mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPpOcrV5TextDetector.class, ShadowNativeBridge.class, ShadowImageNativeBridge.class},
        instrumentedPackages = {"com.gt.translate.screenshot", "com.gt.translate.hook", "com.gt.translate.image"})
public class GameExample {
    // Used only as the file name of the backend's patched engine texture; the texture the game
    // captures later has a different name.
    private static final String PATCHED_TEXTURE = "0123456789abcdef0123456789abcdef";

    /** The example game's screen. */
    public static class GameActivity extends Activity {
        /**
         * Package-private so the test can read the views after Robolectric has built the activity.
         */
        TextView title;
        EditText name;
        WebView notice;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The title text is what the wait after attachActivity expects to turn into "Start
            // Game", and the hint and the empty WebView are used by the later view and WebView
            // steps.
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            title = new TextView(this);
            title.setText("开始游戏");
            name = new EditText(this);
            name.setHint("背包");
            notice = new WebView(this);
            root.addView(title);
            root.addView(name);
            root.addView(notice);
            setContentView(root);
        }
    }

    @Test
    public void playTheGame() throws Exception {
        // A fresh temp folder on each run, so no files are left over from an earlier run.
        File data = Files.createTempDirectory("backend-data").toFile();
        // Each of these files must exist under stubs/backend-data, or readAllBytes throws and the
        // test stops before the backend starts.
        for (String file : new String[] {"capture-policy.json", "glossary/en.json", "glossary/ja.json", "glossary/tr.json"}) {
            FileUtils.writeBytes(new File(data, file), Files.readAllBytes(new File("stubs/backend-data", file).toPath()));
        }
        // The backend's font release: an SFNT header is all the SDK checks before installing it.
        FileUtils.writeBytes(new File(data, "fonts/en.ttf"), new byte[] {0, 1, 0, 0, 0, 4, 0, 0x40, 0, 2});
        // Gives the font's family name, which is printed later through
        // CocosJsBridge.fontPatchFamily.
        FileUtils.writeText(new File(data, "fonts/en.json"), "{\"fontFamily\":\"GameSans\"}");
        // Its image patch: one engine texture and one Cocos asset, and texture capture switched on.
        FileUtils.writeBytes(new File(data, "images/en/images/" + PATCHED_TEXTURE + ".png"), png(Color.BLUE));
        // The asset path here is the one later passed to CocosJsBridge.resolveImagePatch.
        FileUtils.writeBytes(new File(data, "images/en/assets/ui/button.png"), png(Color.GREEN));
        // Overwrites the policy copied above. The replace matches only the exact text with one
        // space after the colon; otherwise the file is rewritten unchanged and image capture stays
        // as the stub ships it.
        FileUtils.writeText(new File(data, "capture-policy.json"), new String(Files.readAllBytes(
                new File("stubs/backend-data/capture-policy.json").toPath()), "UTF-8")
                .replace("\"imageCaptureEnabled\": false", "\"imageCaptureEnabled\": true, \"imageUnmeteredOnly\": false"));
        // Started before the try block, so stop in finally runs only when start succeeded, and it
        // still runs if any later step throws.
        TranslationBackendServer backend = new TranslationBackendServer(data);
        backend.start();
        try {
            // Called before init, when no policy is cached; the same call near the end shows the
            // result once a policy is cached.
            System.out.println("early image hook before any policy: "
                    + ImageNativeBridge.installFromCachedPolicy(RuntimeEnvironment.getApplication()));

            GtConfig config = new GtConfig();
            config.backendBaseUrl = backend.baseUrl();
            config.gameName = "Example Game";
            config.enableFloatingTool = true;
            config.enableFontPatch = true;
            config.enableImageTexturePatch = true;
            // init must run before attachActivity so the SDK has its config and backend when the
            // first screen is bound.
            GameTranslationSdk.init(RuntimeEnvironment.getApplication(), config);
            // setup() runs create, start and resume, so the view tree with the Chinese texts
            // exists when the activity is attached.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            GameTranslationSdk.attachActivity(game);
            waitFor(() -> "Start Game".contentEquals(game.title.getText()));
            System.out.println("init: target=" + GameTranslationSdk.getTargetLanguage()
                    + " patch v" + GameTranslationSdk.getTranslationStatus().patchVersion
                    + " from " + backend.baseUrl());
            System.out.println("engine: " + GameTranslationSdk.INSTANCE.engineInfo.engineType);
            System.out.println("views: title=" + game.title.getText() + " hint=" + game.name.getHint());
            // Stops and restarts auto-translation; idle(200) gives the main looper 200 ms to run
            // the work queued by the restart before the title is read.
            GameTranslationSdk.stopAutoTranslate();
            System.out.println("views stopped: title=" + game.title.getText());
            GameTranslationSdk.startAutoTranslate();
            idle(200);
            System.out.println("views started again: title=" + game.title.getText());

            WebView page = game.notice;
            GameTranslationSdk.translateWebView(page);
            // Fetches the object the SDK registered on the WebView under the name
            // "GtTranslateBridge"; the cast assumes that object is an H5Bridge.
            H5Bridge bridge = (H5Bridge) shadowOf(page).getJavascriptInterface("GtTranslateBridge");
            // Sends a JSON array of one source text, as a page script would.
            bridge.requestBatch("[\"开始游戏\"]");
            // The SDK answers by evaluating script in the page, so the wait ends once the last
            // evaluated script contains "apply".
            waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("apply"));
            System.out.println("WebView answer: " + shadowOf(page).getLastEvaluatedJavascript());
            // After this report the printed engine type shows how engineInfo changed for a page
            // that draws on a canvas.
            bridge.reportCanvas();
            idle(0);
            System.out.println("canvas page -> " + GameTranslationSdk.INSTANCE.engineInfo.engineType);

            // The same source text goes through three entry points: generic runtime text tagged
            // "lua", the Cocos JS bridge and the Egret bridge.
            System.out.println("runtime text: " + GameTranslationSdk.translateRuntimeText("开始游戏", "lua")
                    + ", Cocos: " + CocosJsBridge.translateText("开始游戏")
                    + ", Egret: " + EgretBridge.translateText("开始游戏"));

            // clear() drops blocks from any earlier step, so the detector reports only these three
            // lines, each 320×50 px and stacked 100 px apart.
            ShadowPpOcrV5TextDetector.clear();
            ShadowPpOcrV5TextDetector.show(new Rect(40, 60, 360, 110), "开始游戏");
            ShadowPpOcrV5TextDetector.show(new Rect(40, 160, 360, 210), "背包");
            ShadowPpOcrV5TextDetector.show(new Rect(40, 260, 360, 310), "神秘商店");
            // A one-element array lets the anonymous callback store its result, because a local
            // captured by it must be effectively final.
            ScreenTranslationSummary[] summary = new ScreenTranslationSummary[1];
            GameTranslationSdk.translateCurrentScreen(new TranslateCallback() {
                @Override public void onSuccess(ScreenTranslationSummary result) { summary[0] = result; }

                @Override public void onError(String code) { System.out.println("screen error " + code); }
            });
            // If onError is called instead, summary[0] stays null, the wait runs its full 10
            // seconds and the next print throws NullPointerException.
            waitFor(() -> summary[0] != null);
            // The overlay counts as shown when its view exists and has a parent.
            CaptureOverlayLayout overlay = GameTranslationSdk.INSTANCE.regionTranslator.overlayHost.overlayView;
            System.out.println("screen: recognized=" + summary[0].blocksRecognized + " translated="
                    + summary[0].blocksTranslated + " missing=" + summary[0].blocksMissing
                    + " overlay shown=" + (overlay != null && overlay.getParent() != null));
            GameTranslationSdk.clearScreenTranslation();
            // Runs the posted removal so hasOverlay reflects the clear.
            idle(0);
            System.out.println("cleared: overlay=" + GameTranslationSdk.INSTANCE.regionTranslator.hasOverlay());

            GameTranslationSdk.showFloatingTool();
            idle(0);
            View ball = GameTranslationSdk.INSTANCE.floatingTool.floatView;
            // Moves the floating ball by 100 px right and 80 px down; posX and posY printed next
            // show where the tool recorded it.
            drag(ball, 100, 80);
            System.out.println("floating tool at " + GameTranslationSdk.INSTANCE.floatingTool.posX + ","
                    + GameTranslationSdk.INSTANCE.floatingTool.posY + " (" + ball.getContentDescription() + ")");
            GameTranslationSdk.hideFloatingTool();
            idle(0);
            // A null floatView after hide means the tool dropped its view.
            System.out.println("floating tool hidden: " + (GameTranslationSdk.INSTANCE.floatingTool.floatView == null));

            // Sets only the screen target; the next print shows the auto-translate target
            // alongside it.
            GameTranslationSdk.setScreenTranslateTargetLanguage("ja");
            System.out.println("target languages: auto=" + GameTranslationSdk.getAutoTranslateTargetLanguage()
                    + " screen=" + GameTranslationSdk.getScreenTranslateTargetLanguage());
            GameTranslationSdk.followSystemLanguage(true);
            System.out.println("following the system: " + GameTranslationSdk.getTargetLanguage());

            StringBuilder codes = new StringBuilder();
            // The callback appends each option's code; if the list comes back empty, the wait runs
            // its full 10 seconds and nothing is printed after "languages:".
            GameTranslationSdk.refreshLanguageOptions(list -> {
                for (LanguageOption option : list) codes.append(option.code).append(' ');
            });
            waitFor(() -> codes.length() > 0);
            System.out.println("languages: " + codes.toString().trim());

            // Looking up a runtime text records it as a term; flushTerms then sends the pending
            // terms, and the wait ends once the backend has received this one.
            GameTranslationSdk.translateRuntimeText("神秘商店", "lua");
            GameTranslationSdk.flushTerms();
            waitFor(() -> backend.reportedTerms().toString().contains("神秘商店"));
            System.out.println("patch v" + GameTranslationSdk.getTranslationStatus().patchVersion
                    + ", terms reported to the backend: " + backend.reportedTerms().size() + " batches");

            TranslationStatus status = GameTranslationSdk.getTranslationStatus();
            System.out.println("status: running=" + status.autoTranslateRunning + " overlay=" + status.canDrawOverlay
                    + " engine=" + status.engine.engineType + " hook=" + status.nativeHookStatus);
            System.out.println("backend auto-translate switch: " + GameTranslationSdk.INSTANCE.autoTranslateEnabled);

            System.out.println("font: " + CocosJsBridge.fontPatchPath() + " family=" + CocosJsBridge.fontPatchFamily()
                    + ", Egret font: " + EgretBridge.fontName("Arial"));

            // The Unity hook shadow serves these texts by id; shownTexts printed below holds what
            // was shown for them.
            ShadowNativeBridge.engineTexts.put(1L, "开始游戏");
            ShadowNativeBridge.engineTexts.put(2L, "神秘商店");
            // EngineDetector maps classes under com.unity3d.player. to UNITY with the NATIVE_HOOK
            // strategy, so attaching this activity takes the native-hook path.
            UnityPlayerActivity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
            GameTranslationSdk.attachActivity(unity);
            // Five seconds of looper time for the hook install and text scan queued on attach.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            System.out.println("Unity: hook=" + GameTranslationSdk.getTranslationStatus().nativeHookStatus
                    + " engine texts shown " + ShadowNativeBridge.shownTexts.values());
            waitFor(() -> !ShadowImageNativeBridge.committed.isEmpty());
            System.out.println("image patch active in the image hook: " + ShadowImageNativeBridge.committed);
            waitFor(() -> ShadowImageNativeBridge.captureEnabled);
            // The pixel buffer is 16 bytes, four per pixel for the 2×2 texture.
            System.out.println("texture captured by the game: "
                    + ShadowImageNativeBridge.capture("fedcba9876543210fedcba9876543210", 2, 2, new byte[16], ""));
            waitFor(() -> !backend.receivedImages().isEmpty());
            System.out.println("captured texture sent to the backend: " + backend.receivedImages().size());
            System.out.println("early image hook once the policy is cached: "
                    + ImageNativeBridge.installFromCachedPolicy(RuntimeEnvironment.getApplication()));

            // Classes under com.cocos.lib. map to COCOS, which also selects the native-hook
            // strategy.
            CocosActivity cocos = Robolectric.buildActivity(CocosActivity.class).setup().get();
            GameTranslationSdk.attachActivity(cocos);
            // 600 ms of looper time for the script the SDK queues into the Cocos engine.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            System.out.println("Cocos script evaluated: " + !CocosJavascriptJavaBridge.evaluated.isEmpty());
            // Reports a diagnostic line as the page script would; the flag printed next shows
            // whether the SDK took it as a hook install.
            CocosJsBridge.reportDiagnostic("cocos js hook installed labels=1");
            System.out.println("Cocos hook installed: " + GameTranslationSdk.INSTANCE.cocosJsHookInstalled);
            System.out.println("Cocos: image capture " + CocosJsBridge.isImageCaptureEnabled()
                    + ", patched asset " + CocosJsBridge.resolveImagePatch("assets/ui/button.png"));
        } finally {
            backend.stop();
        }
    }

    // Encodes a 4×4 bitmap filled with one colour as PNG; the quality argument does not change
    // lossless PNG output.
    private static byte[] png(int color) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // Sends down at (10,10), then move and up at (10+dx,10+dy) 10 ms apart; with dx=100 and dy=80
    // the gesture ends at (110,90).
    private static void drag(View view, int dx, int dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + dx, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + dx, 10 + dy, 0));
    }

    private static void idle(long millis) {
        // Advances Robolectric's main-looper clock by the given time and runs the tasks that fall
        // due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    // Polls for up to 10 seconds of wall time. Each round runs 100 ms of looper time and then
    // sleeps 20 ms so background threads can progress. On timeout it returns without failing, so
    // the following print shows whatever state was reached.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            idle(100);
            Thread.sleep(20);
        }
    }
}
