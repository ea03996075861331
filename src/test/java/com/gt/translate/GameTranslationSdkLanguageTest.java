/*
 * Robolectric tests of the auto-translate and screen-translate target languages under a Japanese
 * system locale, read back as "auto/screen" by languages(). The tests seed and inspect the
 * gt_translate preferences directly: the per-mode keys auto_target_language and
 * screen_target_language and the legacy target_language. initWith resets the SDK, stores the given
 * pairs, inits and waits for the workers, so init's resolution can be checked case by case.
 * refresh() collects refreshLanguageOptions results and asserts they are delivered on the main
 * thread, with and without a local TranslationBackendServer.
 */
package com.gt.translate;

import static com.gt.translate.SdkTestSupport.await;
import static com.gt.translate.SdkTestSupport.config;
import static com.gt.translate.SdkTestSupport.drainWorkers;
import static com.gt.translate.SdkTestSupport.resetSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.gt.translate.floating.FloatingToolManager;
import com.gt.translate.model.LanguageOption;

import mitanor.util.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.backend.TranslationBackendServer;

/**
 * Target languages and language lists, and the language rules of init (migration of the legacy
 * key, resolution order). The system language is Japanese here unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class GameTranslationSdkLanguageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the SDK keeps its language keys in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("gt_translate", Context.MODE_PRIVATE);

    @Before
    public void reset() throws Exception {
        resetSdk();
    }

    @Test
    public void legacyKeyMigratedThenLanguagesResolvedInOrder() throws Exception {
        // Stored per-mode key first, then the legacy key, which seeds only the missing key and goes.
        assertEquals("ko/fr", initWith(config(""), "target_language", "ko", "screen_target_language", "fr"));
        assertEquals("ko", prefs.getString("auto_target_language", ""));
        // The legacy key is removed once migrated.
        assertFalse(prefs.contains("target_language"));

        // An unknown stored code is skipped; the explicit config target comes next.
        GtConfig explicit = config("");
        explicit.targetLanguage = "de";
        explicit.targetLanguageExplicit = true;
        explicit.followSystemLanguage = false;
        // The stored auto code "xx" is not a known language and is skipped. With follow-system
        // off, the explicit "de" then sets both modes.
        assertEquals("de/de", initWith(explicit, "auto_target_language", "xx"));
        // Following the system language passes the config target over.
        explicit.followSystemLanguage = true;
        // The same explicit config with follow-system on gives the system "ja" for both modes.
        assertEquals("ja/ja", initWith(explicit));
        // A system language that is no target gives "en".
        RuntimeEnvironment.setQualifiers("sq");
        // Under the "sq" locale both modes fall back to "en".
        assertEquals("en/en", initWith(config("")));

        // A later sync with only the legacy key keeps that language.
        prefs.edit().clear().putString("target_language", "ko").commit();
        GameTranslationSdk.INSTANCE.syncLanguagesFromPrefs();
        // syncLanguagesFromPrefs also reads the legacy key when no per-mode key exists, so both
        // modes become "ko".
        assertEquals("ko/ko", languages());
    }

    @Test
    public void targetLanguagesSetFollowTheSystemAndReadBack() throws Exception {
        GameTranslationSdk.init(app, config(""));
        // Waits for init's background work, so it cannot overwrite the languages set below.
        drainWorkers();
        GameTranslationSdk.setTargetLanguage("ko");
        assertEquals("ko/ko", languages());
        GameTranslationSdk.setAutoTranslateTargetLanguage("fr");
        GameTranslationSdk.setScreenTranslateTargetLanguage("de");
        // The per-mode setters change only their own mode, and getTargetLanguage returns the
        // auto-translate language.
        assertEquals("fr/de", languages());
        assertEquals("fr", GameTranslationSdk.getTargetLanguage());
        assertEquals("fr/de", prefs.getString("auto_target_language", "") + "/"
                + prefs.getString("screen_target_language", ""));

        GameTranslationSdk.setTargetLanguage("xx");
        GameTranslationSdk.setAutoTranslateTargetLanguage("");
        GameTranslationSdk.setScreenTranslateTargetLanguage(null);
        // "xx", the empty string and null are all ignored, and the earlier "fr/de" stays.
        assertEquals("fr/de", languages());

        GameTranslationSdk.followSystemLanguageForAutoTranslate(true);
        assertEquals("ja/de", languages());
        // Following the system sets the mode to "ja" and removes its stored key.
        assertFalse(prefs.contains("auto_target_language"));
        GameTranslationSdk.followSystemLanguageForScreenTranslate(true);
        assertEquals("ja/ja", languages());
        assertFalse(prefs.contains("screen_target_language"));

        GameTranslationSdk.setTargetLanguage("ko");
        prefs.edit().putString("target_language", "ko").commit();
        GameTranslationSdk.followSystemLanguage(true);
        assertEquals("ja/ja", languages());
        // followSystemLanguage(true) sets both modes and clears every key, including a legacy one
        // written by hand.
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void languageListsLocalAndFromTheBackend() throws Exception {
        File data = temp.newFolder("backend-data");
        FileUtils.writeText(new File(data, "glossary/en.json"), "{\"开始游戏\":\"Start Game\"}");
        TranslationBackendServer backend = new TranslationBackendServer(data);
        backend.start();
        try {
            GameTranslationSdk.init(app, config(backend.baseUrl()));
            // Waits until the backend has received one term report.
            assertTrue(await(() -> backend.reportedTerms().size() == 1));
            List<LanguageOption> local = GameTranslationSdk.getLanguageOptions();
            // The local list starts with zh-CN.
            assertEquals("zh-CN", local.get(0).code);
            List<String> floating = new ArrayList<>();
            for (FloatingToolManager.LanguageOption option : GameTranslationSdk.supportedLanguages()) {
                floating.add(option.code + "=" + option.label);
            }
            // The floating tool's list has the same codes and labels, in the same order.
            assertEquals(labelled(local), floating);
            assertFalse(labelled(local).contains("sw=Kiswahili"));

            // A language that only the backend's glossaries have appears after a refresh.
            FileUtils.writeText(new File(data, "glossary/sw.json"), "{\"开始游戏\":\"Anza Mchezo\"}");
            // The new sw glossary exists only on the backend, so sw=Kiswahili can come only from
            // the refresh.
            List<String> refreshed = refresh();
            assertTrue(refreshed.contains("sw=Kiswahili"));
            // After the refresh, getLanguageOptions returns the same list, so the refresh replaces
            // the list the SDK keeps.
            assertEquals(labelled(GameTranslationSdk.getLanguageOptions()), refreshed);
        } finally {
            backend.stop();
        }

        // Without the backend the local list comes back on the main thread.
        resetSdk();
        GameTranslationSdk.init(app, config(""));
        // With an empty backend URL the refresh delivers the local list, still on the main thread.
        assertEquals(labelled(GameTranslationSdk.getLanguageOptions()), refresh());
    }

    /** Inits with these stored prefs (key, value pairs) once the init worker is done; "auto/screen". */
    private String initWith(GtConfig config, String... prefPairs) throws Exception {
        resetSdk();
        // clear() comes first, so only the given pairs are stored. commit writes them before init
        // reads them.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (int i = 0; i < prefPairs.length; i += 2) {
            // Arguments are taken as key, value pairs; an odd count makes prefPairs[i + 1] throw
            // ArrayIndexOutOfBoundsException.
            editor.putString(prefPairs[i], prefPairs[i + 1]);
        }
        editor.commit();
        GameTranslationSdk.init(app, config);
        drainWorkers();
        return languages();
    }

    private static String languages() {
        return GameTranslationSdk.getAutoTranslateTargetLanguage() + "/"
                + GameTranslationSdk.getScreenTranslateTargetLanguage();
    }

    /** The refreshed list as code=label, checked to arrive on the main thread. */
    private static List<String> refresh() throws Exception {
        List<List<String>> got = new ArrayList<>();
        GameTranslationSdk.refreshLanguageOptions(options -> {
            // Checks inside the callback that the result is delivered on the main looper.
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            got.add(labelled(options));
        });
        assertTrue(await(() -> !got.isEmpty()));
        // Returns the first delivered list.
        return got.get(0);
    }

    private static List<String> labelled(List<LanguageOption> options) {
        List<String> out = new ArrayList<>();
        for (LanguageOption option : options) {
            // code=label strings let assertEquals compare codes, labels and order in one check.
            out.add(option.code + "=" + option.label);
        }
        return out;
    }
}
