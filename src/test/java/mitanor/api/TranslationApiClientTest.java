package mitanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gt.translate.model.Lang;
import com.gt.translate.model.LanguageOption;

import mitanor.patch.PatchLoader;
import mitanor.patch.TranslationPatch;
import mitanor.util.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import standin.backend.TranslationBackendServer;

/** T9, T10 and the term lookup against the backend stand-in, and the failures callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class TranslationApiClientTest {
    private static final String PACKAGE = "com.example.game";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File glossary;
    private TranslationBackendServer server;
    private TranslationApiClient client;
    private File patchFile;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File data = temp.newFolder("backend-data");
        glossary = new File(data, "glossary/en.json");
        FileUtils.writeText(glossary, "{\"开始游戏\":\"Start Game\",\"攻击{num}点\":\"ATK {num}\"}");
        server = new TranslationBackendServer(data);
        server.start();
        client = new TranslationApiClient(server.baseUrl());
        patchFile = new File(context.getFilesDir(), "gt_translation/" + PACKAGE + "/en.json");
        patchFile.getParentFile().mkdirs();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void patchUpdateIsDownloadedAndReadBack() throws Exception {
        JSONObject check = checkPatch(0);
        assertTrue(check.getBoolean("hasUpdate"));
        assertTrue(client.downloadPatch(check.getString("downloadUrl"), check.getString("md5"), patchFile));
        TranslationPatch patch = new PatchLoader(context, PACKAGE, "zh-CN").loadPatch("en");
        assertEquals(check.getInt("latestVersion"), patch.version);
        assertEquals("Start Game", patch.entriesBySource.get("开始游戏"));
        assertFalse(checkPatch(patch.version).getBoolean("hasUpdate"));

        FileUtils.writeText(glossary, "{\"开始游戏\":\"Play\",\"设置\":\"Settings\"}");
        JSONObject update = checkPatch(patch.version);
        assertTrue(update.getBoolean("hasUpdate"));
        assertTrue(client.downloadPatch(update.getString("downloadUrl"), update.getString("md5"), patchFile));
        TranslationPatch updated = new PatchLoader(context, PACKAGE, "zh-CN").loadPatch("en");
        assertTrue(updated.version > patch.version);
        assertEquals("Play", updated.entriesBySource.get("开始游戏"));
        assertEquals("Settings", updated.entriesBySource.get("设置"));
    }

    @Test
    public void wrongMd5OrFailedDownloadKeepsTheOldPatch() throws Exception {
        FileUtils.writeText(patchFile, "{\"version\":1,\"entries\":[]}");
        JSONObject check = checkPatch(1);
        String url = check.getString("downloadUrl");

        assertFalse(client.downloadPatch(url, "00000000000000000000000000000000", patchFile));
        assertEquals("{\"version\":1,\"entries\":[]}", new String(FileUtils.readBytes(patchFile), "UTF-8"));

        server.stop();
        assertFalse(client.downloadPatch(url, check.getString("md5"), patchFile));
        assertEquals(1, new PatchLoader(context, PACKAGE, "zh-CN").loadPatch("en").version);
    }

    @Test
    public void languagesFromTheBackendBecomeTargets() throws Exception {
        FileUtils.writeText(new File(glossary.getParentFile(), "tr.json"), "{\"设置\":\"Ayarlar\"}");
        List<LanguageOption> options = client.fetchLanguages();
        assertEquals(2, options.size());
        assertEquals("tr", options.get(1).code);
        assertEquals("Türkçe", options.get(1).label);

        Lang.registerTargets(options);
        assertTrue(Lang.isSupportedTarget("tr"));
        assertEquals("Türkçe", Lang.labelOf("tr"));
    }

    @Test
    public void termLookupExactWithNumbersAndMissing() {
        LinkedHashMap<String, TermEntry> found = client.lookupTerms(PACKAGE, "app", "UNKNOWN", "en",
                Arrays.asList("开始游戏", "攻击30点", "未知"), null);
        assertEquals("Start Game", found.get("开始游戏").translation);
        assertEquals("ATK {num}", found.get("攻击30点").translation);
        assertFalse(found.get("未知").hasTranslation());
    }

    @Test
    public void serverDownOrBackendOffAnswersEmpty() {
        server.stop();
        for (TranslationApiClient off : new TranslationApiClient[] {client, new TranslationApiClient("")}) {
            assertTrue(off.fetchLanguages().isEmpty());
            assertNull(off.checkPatch(PACKAGE, "zh-CN", "en", 0, "UNKNOWN", 1, "1.0", "US", "Game"));
            assertNull(off.captureConfig(PACKAGE, "UNKNOWN", "android"));
            assertNull(off.fetchFontConfig(PACKAGE, "UNKNOWN", "app", "en", 1, 0, ""));
            assertTrue(off.lookupTerms(PACKAGE, "app", "UNKNOWN", "en", Arrays.asList("开始游戏"), null).isEmpty());
        }
    }

    private JSONObject checkPatch(int currentVersion) {
        return client.checkPatch(PACKAGE, "zh-CN", "en", currentVersion, "UNKNOWN", 1, "1.0", "US", "Game");
    }
}
