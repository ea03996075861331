/*
 * Checks that RuntimeCapturePolicy carries the backend's capture switches into a TermCollector,
 * into its own preferences and to its listener. The server answers from capture-policy.json in its
 * data folder, so writeSettings changes the answer between refreshes. A refresh finishes
 * asynchronously; the listener records whether it ran on the main looper, and awaitHeard drains
 * that looper until the expected count arrives. With an empty base URL capture turns off; with the
 * server down the collector keeps its setting and the listener hears nothing.
 */
package mitanor.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import mitanor.api.TranslationApiClient;
import mitanor.report.TermCollector;
import mitanor.util.FileUtils;
import mitanor.util.ThreadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.backend.TranslationBackendServer;

/** The backend's capture and auto-translate switches reach the collector and the listener. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeCapturePolicyTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;
    private File settings;
    private TranslationBackendServer server;
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        File data = temp.newFolder("backend-data");
        // Lives in the server's data folder; writing it before a refresh decides what the server
        // answers.
        settings = new File(data, "capture-policy.json");
        server = new TranslationBackendServer(data);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void refreshAppliesTheBackendSwitches() throws Exception {
        TermCollector collector = new TermCollector(context, new TranslationApiClient(server.baseUrl()));
        RuntimeCapturePolicy policy = policy(collector, server.baseUrl());
        // A new collector starts with auto capture on.
        assertTrue(collector.autoCaptureEnabled);

        writeSettings(false);
        policy.refreshPolicy("UNKNOWN");
        awaitHeard(1);
        // The switch reached the listener, and on the main looper.
        assertEquals("false@main", heard.get(0));
        assertFalse(collector.autoCaptureEnabled);
        // Both switches are stored in the policy's preferences; reading with a default of true
        // proves that false was written.
        assertFalse(policy.prefs.getBoolean("enabled", true));
        assertFalse(policy.prefs.getBoolean("auto_translate_enabled", true));

        writeSettings(true);
        // Removing the saved fetched_at time lets the second refresh fetch again instead of
        // reusing the earlier result.
        policy.prefs.edit().remove("fetched_at").commit();
        policy.refreshPolicy("UNKNOWN");
        awaitHeard(2);
        assertEquals("true@main", heard.get(1));
        assertTrue(collector.autoCaptureEnabled);
    }

    @Test
    public void backendOffOrDownTurnsCaptureOffWithoutNotice() throws Exception {
        TermCollector collector = new TermCollector(context, new TranslationApiClient(""));
        // With an empty base URL the refresh turns auto capture off.
        policy(collector, "").refreshPolicy("UNKNOWN");
        assertFalse(collector.autoCaptureEnabled);

        server.stop();
        TermCollector down = new TermCollector(context, new TranslationApiClient(server.baseUrl()));
        RuntimeCapturePolicy policy = policy(down, server.baseUrl());
        policy.refreshPolicy("UNKNOWN");
        // Waits up to five seconds for an empty task on the io executor, then drains the main
        // looper, so any listener call the failed refresh might post has had its chance.
        ThreadUtils.ioExecutor.submit(() -> { }).get(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        assertTrue(heard.isEmpty());
        assertTrue(down.autoCaptureEnabled);
    }

    private RuntimeCapturePolicy policy(TermCollector collector, String baseUrl) {
        RuntimeCapturePolicy policy = new RuntimeCapturePolicy(context, new TranslationApiClient(baseUrl),
                collector, "game", "android", true);
        // The listener tags each call with the looper it ran on, so a test can tell main-thread
        // delivery from any other.
        policy.listener = enabled ->
                heard.add(enabled + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@other"));
        return policy;
    }

    private void writeSettings(boolean on) throws Exception {
        // Both switches get the same value.
        FileUtils.writeText(settings, "{\"runtimeCaptureEnabled\":" + on + ",\"autoTranslateEnabled\":" + on + "}");
    }

    private void awaitHeard(int count) throws InterruptedException {
        // Polls for up to five seconds and drains the main looper on each pass so posted callbacks
        // can run. If the deadline passes, the final assert fails and shows the count actually
        // heard.
        long deadline = System.currentTimeMillis() + 5000;
        while (heard.size() < count && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(count, heard.size());
    }
}
