/*
 * Drives TermCollector against a local TranslationBackendServer and checks the report bodies that
 * server receives. Each test gets a fresh server on a free port. It records terms, then idles or
 * advances the Robolectric main looper. Finally awaitReport takes the one body that was sent.
 */
package mitanor.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import mitanor.api.TranslationApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.backend.TranslationBackendServer;

/** Recorded terms reach the backend stand-in in batches, by size, by timer and by flush. */
@RunWith(RobolectricTestRunner.class)
public class TermCollectorTest {
    private TranslationBackendServer server;
    private TermCollector collector;

    @Before
    public void startServer() throws Exception {
        // The path is relative, so the data folder is resolved from the test's working directory.
        server = new TranslationBackendServer(new File("stubs/backend-data"));
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        // The client points at this server's base URL, so the collector's reports land in
        // server.reportedTerms().
        collector = new TermCollector(context, new TranslationApiClient(server.baseUrl()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void fortyTermsSendOneBatchWithTheItemFields() throws Exception {
        // awaitReport only runs tasks that are already due and never moves the clock, so these
        // forty records alone must set off the send.
        for (int i = 0; i < 40; i++) collector.recordTerm("词条" + i, "en", "MainActivity", "auto");

        JSONObject report = awaitReport();
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.getString("packageName"));
        // The plain Robolectric application is expected to report the engine type UNKNOWN.
        assertEquals("UNKNOWN", report.getString("engineType"));
        assertTrue(report.has("gameName"));
        JSONArray items = report.getJSONArray("items");
        assertEquals(40, items.length());
        JSONObject first = items.getJSONObject(0);
        assertEquals("词条0", first.getString("source"));
        assertEquals("en", first.getString("targetLanguage"));
        assertEquals("MainActivity", first.getString("screen"));
        assertEquals("auto", first.getString("captureMode"));
        assertEquals(1, first.getInt("count"));
        assertTrue(first.getLong("firstSeen") > 0);
        assertTrue(collector.pendingByKey.isEmpty());
    }

    @Test
    public void timerFlushSendsFewerAfterSixtySeconds() throws Exception {
        collector.recordTerm("开始", "en", "Menu", "auto");
        collector.recordTerm("开始", "en", "Menu", "auto");
        collector.recordOcrTerm("设置", "en", "Menu");

        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        // The two identical 开始 records share one pending entry, and nothing is sent before a full
        // sixty seconds.
        assertEquals(2, collector.pendingByKey.size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        JSONArray items = awaitReport().getJSONArray("items");
        assertEquals(2, items.length());
        // Items keep the order in which they were first recorded: the merged 开始 entry, counted
        // twice, comes before the OCR term.
        assertEquals(2, items.getJSONObject(0).getInt("count"));
        assertEquals("ocr", items.getJSONObject(1).getString("captureMode"));
    }

    private JSONObject awaitReport() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds of wall time, running due looper tasks each round, because
        // the request is handled on the server's own thread.
        while (server.reportedTerms().isEmpty() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Exactly one report is expected, so a split or repeated batch fails here.
        assertEquals(1, server.reportedTerms().size());
        return server.reportedTerms().get(0);
    }
}
