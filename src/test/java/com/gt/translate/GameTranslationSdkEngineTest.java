/*
 * Robolectric tests of engine-side text with ShadowNativeBridge in place of the native hook calls
 * under com.gt.translate.hook. Each test resets the SDK and the shadow's static state, starts a
 * backend from SdkTestSupport and builds a UnityPlayerActivity. The tests cover term scanning of a
 * Unity game's APK assets, the Unity hook install through retries, translation of engine text and
 * reporting of misses, a rescan after a language change, and Cocos label translation. reported()
 * groups the backend's received term reports by captureMode, and settle() moves the main looper
 * clock while waiting.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.cocos.lib.CocosActivity;
import com.unity3d.player.UnityPlayerActivity;

import mitanor.hook.HookStatus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.backend.TranslationBackendServer;
import standin.hook.ShadowNativeBridge;

/** A Unity game's assets, Unity and Cocos engine text, through GameTranslationSdk and the hook stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNativeBridge.class, instrumentedPackages = {"com.gt.translate.hook"})
public class GameTranslationSdkEngineTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TranslationBackendServer backend;
    private Activity unity;

    @Before
    public void startBackend() throws Exception {
        SdkTestSupport.resetSdk();
        // The shadow keeps static maps and flags, such as engineTexts and shownTexts, that would
        // otherwise carry over between tests.
        ShadowNativeBridge.reset();
        backend = SdkTestSupport.startBackend();
        // Built for every test, but only attached where a Unity engine is wanted.
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void stopBackend() {
        // Stops the backend after every test, whether it passed or failed.
        backend.stop();
    }

    @Test
    public void unityAssetsAreScannedForTermsOnceTheEngineIsDetected() throws Exception {
        // The game's APK assets: one localisation text file.
        File apk = new File(app.getCacheDir(), "game.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config/language.txt"));
            // Two newline-separated lines, which the bulk scan is expected to report as two terms.
            zip.write("背包已满\n金币不足\n".getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The wrapper returns itself from getApplicationContext, so code that takes the
        // application context still gets the AssetManager over the zipped APK.
        Context game = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public AssetManager getAssets() { return assets; }
        };

        GameTranslationSdk.init(game, SdkTestSupport.config(backend.baseUrl()));
        GameTranslationSdk.attachActivity(unity);
        // Waits until exactly both lines have arrived at the backend with captureMode "bulk".
        assertTrue(await(() -> reported("bulk").size() == 2));
        assertEquals(Set.of("背包已满", "金币不足"), reported("bulk"));
        assertTrue(ShadowNativeBridge.bulkCaptureEnabled);

        // Another engine: the bulk capture is dropped.
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(Activity.class).setup().get());
        // Attaching a plain Activity switches engines, which turns native bulk capture off and
        // clears the active engine.
        assertFalse(ShadowNativeBridge.bulkCaptureEnabled);
        assertNull(GameTranslationSdk.INSTANCE.termBulkCapture.activeEngine);
    }

    @Test
    public void unityHookInstallsOnRetryTranslatesEngineTextAndFlushesItsMisses() throws Exception {
        // Version 9 patches for two languages; the ja one is used after the language change below.
        SdkTestSupport.writePatch("en", 9, "开始游戏", "Start Game");
        SdkTestSupport.writePatch("ja", 9, "开始游戏", "ゲーム開始");
        ShadowNativeBridge.engineTexts.put(1L, "开始游戏");
        // Text id 1 has a patch entry, and id 2 has none, so id 2 is the miss.
        ShadowNativeBridge.engineTexts.put(2L, "退出游戏");
        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));
        GameTranslationSdk.attachActivity(unity);
        // Right after attach the adapter is not yet available, so the hook reports NO_ADAPTER.
        assertEquals(HookStatus.NO_ADAPTER, GameTranslationSdk.INSTANCE.nativeHook.state);

        // The adapter waits 3.5 s with the same activity; the install retries reach it.
        assertTrue(settle(() -> GameTranslationSdk.INSTANCE.nativeHook.state == HookStatus.ACTIVE));
        // The scan burst passes the engine's texts through the core.
        assertTrue(settle(() -> ShadowNativeBridge.shownTexts.size() == 2));
        assertEquals("Start Game", ShadowNativeBridge.shownTexts.get(1L));
        // With no translation, the engine shows id 2 unchanged.
        assertEquals("退出游戏", ShadowNativeBridge.shownTexts.get(2L));
        // A refresh tick drains the setter captures; the flush follows 3 s later.
        assertTrue(settle(() -> reported("auto").contains("退出游戏")));
        // Only the untranslated text is reported in "auto" mode; the translated one is not.
        assertEquals(Set.of("退出游戏"), reported("auto"));

        // A language change drops the native translations and scans again.
        GameTranslationSdk.setTargetLanguage("ja");
        // After the change to ja, id 1 shows the Japanese patch text.
        assertTrue(settle(() -> "ゲーム開始".equals(ShadowNativeBridge.shownTexts.get(1L))));
    }

    @Test
    public void cocosHookTranslatesTheEngineLabelsOnceInstalled() throws Exception {
        SdkTestSupport.writePatch("en", 9, "开始游戏", "Start Game");
        ShadowNativeBridge.engineTexts.put(1L, "开始游戏");
        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));
        GameTranslationSdk.attachActivity(Robolectric.buildActivity(CocosActivity.class).setup().get());
        assertTrue(settle(() -> "Start Game".equals(ShadowNativeBridge.shownTexts.get(1L))));
        // The Cocos path reaches ACTIVE once the label is translated.
        assertEquals(HookStatus.ACTIVE, GameTranslationSdk.INSTANCE.nativeHook.state);
    }

    /** Sources the backend received in this capture mode. */
    private Set<String> reported(String mode) {
        // A TreeSet drops duplicates across reports so the result compares as a set.
        Set<String> sources = new TreeSet<>();
        for (JSONObject report : backend.reportedTerms()) {
            JSONArray items = report.optJSONArray("items");
            // Reports without an items array are skipped by the null check in the loop condition.
            for (int i = 0; items != null && i < items.length(); i++) {
                if (mode.equals(items.optJSONObject(i).optString("captureMode"))) {
                    sources.add(items.optJSONObject(i).optString("source"));
                }
            }
        }
        return sources;
    }

    /** Runs the main looper with its clock moving 100 ms a tick until the condition holds. */
    private static boolean settle(BooleanSupplier condition) throws InterruptedException {
        return await(() -> {
            // Each time await evaluates the supplier, the clock first moves 100 ms, so delays and
            // retries scheduled on the main looper keep advancing while the test waits.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }
}
