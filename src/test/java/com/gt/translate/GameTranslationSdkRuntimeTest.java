/*
 * Drives the SDK's static entry points the way a game calls them and checks the results against a
 * TranslationBackendServer that each test starts and stopBackend stops. Each test first resets the
 * singleton, so init runs from nothing. Patch files are written under the app's files dir before
 * init, or downloaded by init. Async work is polled with await, which idles the main looper.
 * frames also draws the window on each poll, so views retranslated after a patch change are
 * redrawn. reported flattens every report the backend received into one source-to-screen map for
 * the assertions.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.gt.translate.inject.CocosJsBridge;
import com.gt.translate.inject.EgretBridge;

import mitanor.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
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
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.TranslationBackendServer;

/** Runtime text, patch updates and term reports through GameTranslationSdk as a game calls it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GameTranslationSdkRuntimeTest {
    /**
     * Gives the patch-update test its own backend data folder, deleted afterwards, so its glossary
     * edits never reach the shared data folder that startBackend serves.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Its files dir holds the patch folders checked below, and its preferences hold the saved
     * screen language.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Assigned inside each test, so stopBackend stops whichever server that test started.
     */
    private TranslationBackendServer backend;

    @Before
    public void reset() throws Exception {
        // INSTANCE and the static state init changes outlive a Robolectric test, so without this
        // each init would start from the previous test's state.
        SdkTestSupport.resetSdk();
    }

    @After
    public void stopBackend() {
        // JUnit builds a new instance per test, so backend is still null if the test failed before
        // starting a server.
        if (backend != null) backend.stop();
    }

    @Test
    public void runtimeTextIsTranslatedThroughEveryScriptEntryPoint() throws Exception {
        backend = SdkTestSupport.startBackend();
        // Version 9 is written before init, so init finds the 开始游戏 entry on disk.
        SdkTestSupport.writePatch("en", 9, "开始游戏", "Start Game");
        // Before init no patch is loaded, and the text comes back as given.
        assertEquals("开始游戏", GameTranslationSdk.translateRuntimeText("开始游戏", "lua"));
        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));

        // The Lua path and both script bridges below all reach the same patch entry.
        assertEquals("Start Game", GameTranslationSdk.translateRuntimeText("开始游戏", "lua"));
        assertEquals("Start Game", CocosJsBridge.translateText("开始游戏"));
        assertEquals("Start Game", EgretBridge.translateText("开始游戏"));
        // Null input yields an empty string rather than null.
        assertEquals("", GameTranslationSdk.translateRuntimeText(null, "lua"));
        // The backend's auto-translate switch off: script text stays as the game gave it.
        GameTranslationSdk.INSTANCE.setAutoTranslatePolicy(false);
        assertEquals("开始游戏", GameTranslationSdk.translateRuntimeText("开始游戏", "lua"));
    }

    @Test
    public void missedTermsReachTheBackendOnFlush() throws Exception {
        backend = SdkTestSupport.startBackend();
        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));

        // None of these has a patch entry, so each comes back unchanged and is kept as a missed
        // term tagged by its entry point: a null script type as runtime, the Cocos bridge as
        // cocos-js, the Egret bridge as egret.
        assertEquals("神秘商店", GameTranslationSdk.translateRuntimeText("神秘商店", null));
        assertEquals("新手礼包", CocosJsBridge.translateText("新手礼包"));
        assertEquals("每日任务", EgretBridge.translateText("每日任务"));
        // Misses are only collected here; nothing is sent before flushTerms.
        assertTrue(reported().isEmpty());
        GameTranslationSdk.flushTerms();
        // The flush is sent off the test thread, so the test polls until all three items have
        // arrived.
        assertTrue(await(() -> reported().size() == 3));
        // Map equality ignores order, so the TreeMap from reported matches Map.of.
        assertEquals(Map.of("神秘商店", "runtime", "新手礼包", "cocos-js", "每日任务", "egret"), reported());
    }

    @Test
    public void patchUpdatesFromInitAndLanguageChangeRetranslateWhatIsShown() throws Exception {
        // The policy turns auto-translate on; the en glossary maps 背包 to Bag, and the ja glossary
        // has no entry for 背包.
        File data = temp.newFolder("backend-data");
        FileUtils.writeText(new File(data, "capture-policy.json"), "{\"autoTranslateEnabled\":true}");
        FileUtils.writeText(new File(data, "glossary/en.json"), "{\"背包\":\"Bag\"}");
        FileUtils.writeText(new File(data, "glossary/ja.json"), "{\"设置\":\"設定\"}");
        // This server serves the temporary folder, so the glossary can be rewritten during the
        // test.
        backend = new TranslationBackendServer(data);
        backend.start();
        // A real content view with source text gives the SDK something shown to translate.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView label = new TextView(activity);
        label.setText("背包");
        activity.setContentView(label);

        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));
        // Patches are stored per package, one file per language, under gt_translation in the files
        // dir.
        File patches = new File(app.getFilesDir(), "gt_translation/" + app.getPackageName());
        // The en patch must exist before the activity is attached; otherwise the first frames
        // check could time out.
        assertTrue(await(() -> new File(patches, "en.json").isFile()));
        // Once attached, the label is translated in place, but it only updates when the window is
        // drawn, so frames is used rather than await.
        GameTranslationSdk.attachActivity(activity);
        assertTrue(frames(activity, () -> label.getText().toString().equals("Bag")));

        // The Japanese patch has no entry for the label yet: its miss is cached.
        GameTranslationSdk.setTargetLanguage("ja");
        assertTrue(frames(activity, () -> new File(patches, "ja.json").isFile()
                && label.getText().toString().equals("背包")));
        // A newer patch: the same language again checks it, downloads it, drops the cached miss and
        // re-translates what is shown.
        FileUtils.writeText(new File(data, "glossary/ja.json"), "{\"设置\":\"設定\",\"背包\":\"バッグ\"}");
        GameTranslationSdk.setTargetLanguage("ja");
        assertTrue(frames(activity, () -> label.getText().toString().equals("バッグ")));
        // The runtime-text path reads the same refreshed ja patch as the views do.
        assertEquals("バッグ", GameTranslationSdk.translateRuntimeText("背包", "lua"));
    }

    @Test
    public void initChecksTheScreenLanguagesPatchWhenItDiffers() throws Exception {
        backend = SdkTestSupport.startBackend();
        // A saved screen language of ja differs from the en target that init settles on, which is
        // the case this test checks.
        app.getSharedPreferences("gt_translate", Context.MODE_PRIVATE).edit()
                .putString("screen_target_language", "ja").commit();
        GameTranslationSdk.init(app, SdkTestSupport.config(backend.baseUrl()));
        File patches = new File(app.getFilesDir(), "gt_translation/" + app.getPackageName());
        // Both patches must appear: the main target's and the differing screen language's.
        assertTrue(await(() -> new File(patches, "en.json").isFile() && new File(patches, "ja.json").isFile()));
    }

    /**
     * Runs the main looper with its clock moving until the condition holds. Each tick draws the
     * window as a display would; Robolectric draws none, and an undrawn view ignores invalidate.
     */
    static boolean frames(Activity activity, BooleanSupplier condition) throws InterruptedException {
        // The canvas is sized to the decor view once, and every poll draws into it.
        View decor = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        return await(() -> {
            // Drawing clears the views' dirty state, so an invalidate from a retranslation takes
            // effect on the next pass.
            decor.draw(screen);
            // Moving the clock 20 ms per poll lets delayed main-thread posts run as well as
            // immediate ones.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Reported source -> screen of every item the backend received. */
    private Map<String, String> reported() {
        // Reports without an items array add nothing to the map.
        Map<String, String> items = new TreeMap<>();
        for (JSONObject report : backend.reportedTerms()) {
            JSONArray list = report.optJSONArray("items");
            for (int i = 0; list != null && i < list.length(); i++) {
                // If a source appears in more than one report, the last screen value read
                // overwrites the earlier ones.
                items.put(list.optJSONObject(i).optString("source"), list.optJSONObject(i).optString("screen"));
            }
        }
        return items;
    }
}
