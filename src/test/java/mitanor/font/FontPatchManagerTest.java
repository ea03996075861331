/*
 * Runs FontPatchManager against a local backend server whose temp folder serves an English font
 * file and a config naming its family. refreshed builds a manager, forces a policy refresh and
 * waits on an empty task queued on its executor. Every manager's listener appends to the shared
 * announced list, so the tests can count activations. One test feeds failing releases after a good
 * one; the other builds a second manager with the server stopped and checks that it reactivates
 * the installed font from disk.
 */
package mitanor.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.gt.translate.engine.EngineType;

import mitanor.api.TranslationApiClient;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.backend.TranslationBackendServer;

/** A failed font release keeps the active font; the next start activates it before any refresh. */
@RunWith(RobolectricTestRunner.class)
public class FontPatchManagerTest {
    private static final String PACKAGE = "com.example.game";
    private static final byte[] TTF = {0, 1, 0, 0, 0, 4, 0, 0x40, 0, 2};

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File data;
    private TranslationBackendServer server;
    private final List<FontPatchStore> announced = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        data = temp.newFolder("backend-data");
        FileUtils.writeBytes(new File(data, "fonts/en.ttf"), TTF);
        FileUtils.writeText(new File(data, "fonts/en.json"),
                "{\"fontFamily\":\"GtSans\"}");
        server = new TranslationBackendServer(data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void badMd5OrUnsupportedConfigKeepsTheActiveFont() throws Exception {
        FontPatchManager manager = refreshed(EngineType.COCOS);
        String active = manager.store.ttfPath;
        // The served bytes change before the config is fetched, and the release below is built
        // from that config.
        FileUtils.writeBytes(new File(data, "fonts/en.ttf"), new byte[] {'O', 'T', 'T', 'O', 9});
        JSONObject font = new TranslationApiClient(server.baseUrl())
                .fetchFontConfig(PACKAGE, "COCOS", "app", "en", 0, 1, "").getJSONObject("font");
        // The release with its ttfMd5 overwritten is refused: version 1 stays installed and the
        // active path is unchanged.
        manager.store.applyRelease("en", EngineType.COCOS, font.put("ttfMd5", "00000000000000000000000000000000"));
        assertEquals(1, manager.store.installedVersion);
        assertEquals(active, manager.store.ttfPath);
        // Swapping the path checks that no v2 copy is left beside the active v1 font.
        assertFalse(new File(active.replace("/v1/", "/v2/")).exists());

        // With no font files on the server, the forced refresh must still leave version 1 active
        // and announce nothing new.
        FileUtils.deleteRecursively(new File(data, "fonts"));
        manager.requestRefresh(true);
        manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(1, manager.store.installedVersion);
        assertEquals(active, manager.store.ttfPath);
        // Only the first activation, from refreshed, was ever announced.
        assertEquals(1, announced.size());
    }

    @Test
    public void nextStartActivatesTheInstalledFontBeforeAnyRefresh() throws Exception {
        String active = refreshed(EngineType.COCOS).store.ttfPath;
        // With the server stopped nothing can be fetched, so the font has to come from what the
        // first manager installed.
        server.stop();
        FontPatchManager next = new FontPatchManager(context, new TranslationApiClient(server.baseUrl()),
                PACKAGE, "app", "en");
        next.listener = announced::add;
        next.engineType = EngineType.COCOS;
        // applyEarlyFont runs before any requestRefresh; the empty task then waits for its queued
        // work.
        next.applyEarlyFont();
        next.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        assertEquals(active, next.store.ttfPath);
        // announced holds the first manager's store and then the second's, in that order.
        assertEquals(List.of(announced.get(0), next.store), announced);
    }

    /** A manager for this engine in English after a forced policy refresh, waited for. */
    private FontPatchManager refreshed(EngineType engine) throws Exception {
        FontPatchManager manager = new FontPatchManager(context, new TranslationApiClient(server.baseUrl()),
                PACKAGE, "app", "en");
        manager.listener = announced::add;
        manager.engineType = engine;
        manager.requestRefresh(true);
        // The empty task submitted after the refresh is awaited, for at most 10 seconds, as the
        // point where the refresh is done.
        manager.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        return manager;
    }
}
