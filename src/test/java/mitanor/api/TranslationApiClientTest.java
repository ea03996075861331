/*
 * Runs TranslationApiClient against a local TranslationBackendServer whose temporary data folder
 * holds one English glossary, and checks how the client fails. A failed patch download, from a
 * wrong checksum or a stopped server, must return false and leave the existing patch file as it
 * was, so PatchLoader still reads version 1. With the server stopped, or with an empty base URL,
 * each query answers an empty list or null instead of throwing.
 */
package mitanor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import mitanor.patch.PatchLoader;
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

import standin.backend.TranslationBackendServer;

/** The backend client's failures that the patch update and its other callers rely on. */
@RunWith(RobolectricTestRunner.class)
public class TranslationApiClientTest {
    private static final String PACKAGE = "com.example.game";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private TranslationBackendServer server;
    private TranslationApiClient client;
    private File patchFile;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a fresh backend folder, so files written here never reach another test's
        // server.
        File data = temp.newFolder("backend-data");
        FileUtils.writeText(new File(data, "glossary/en.json"), "{\"开始游戏\":\"Start Game\"}");
        server = new TranslationBackendServer(data);
        server.start();
        // The client targets the server's own base URL, so every call goes over local HTTP.
        client = new TranslationApiClient(server.baseUrl());
        // PatchLoader reads this path for the package and language under the app's files folder.
        // Creating the parent lets the test write the old patch first.
        patchFile = new File(context.getFilesDir(), "gt_translation/" + PACKAGE + "/en.json");
        patchFile.getParentFile().mkdirs();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void wrongMd5OrFailedDownloadKeepsTheOldPatch() throws Exception {
        FileUtils.writeText(patchFile, "{\"version\":1,\"entries\":[]}");
        // Asks the server about the patch with current version 1; the answer carries the download
        // URL and the md5.
        JSONObject check = checkPatch(1);
        String url = check.getString("downloadUrl");

        // With a wrong checksum the download is refused, and the old patch text stays exactly as
        // it was.
        assertFalse(client.downloadPatch(url, "00000000000000000000000000000000", patchFile));
        assertEquals("{\"version\":1,\"entries\":[]}", new String(FileUtils.readBytes(patchFile), "UTF-8"));

        server.stop();
        // Once the server is stopped, the real checksum does not help; the file still loads as
        // version 1.
        assertFalse(client.downloadPatch(url, check.getString("md5"), patchFile));
        assertEquals(1, new PatchLoader(context, PACKAGE, "zh-CN").loadPatch("en").version);
    }

    @Test
    public void serverDownOrBackendOffAnswersEmpty() {
        server.stop();
        // The stopped server and the empty base URL must behave alike for every query.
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
