package mitanor.report;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import android.content.Context;

import com.gt.translate.engine.EngineType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects runtime translation terms and reports them in batches through
 * {@link TranslationApiClient}.
 *
 * <p>Recorded items sit in {@code pendingByKey} and are flushed when pending
 * reaches {@code FLUSH_BATCH} (40) or {@code FLUSH_DELAY_MS} (60s) after a
 * flush was scheduled. Bulk captures use a separate bounded queue, drained in
 * batches of 100 per {@link #drainQueue()} pass. {@code seenKeys} dedups by
 * captureMode/target/screen/source.
 */
public final class TermCollector {


    /**
     * Removes pending items, queued items and seen keys whose screen is one
     * of the given values, and wakes up waiting producers.
     */
    public synchronized void removeTerms(List<String> screens) {
        if (screens == null || screens.isEmpty()) return;
        pendingByKey.entrySet()
                .removeIf(e -> screens.contains(e.getValue().screen));
        queue.removeIf(item -> screens.contains(item.screen));
        for (String screen : screens) {
            String marker = "\u0001" + screen + "\u0001";
            seenKeys.removeIf(k -> k.contains(marker));
        }
        notifyAll();
    }


    private static final int FLUSH_BATCH = 40;
    private static final long FLUSH_DELAY_MS = 60_000L;
    private static final int MAX_QUEUE = 400;

    public final TranslationApiClient reportBackend;
    public String packageName = "";
    public String gameName = "";
    public EngineType engineType = EngineType.UNKNOWN;
    public volatile boolean autoCaptureEnabled = true;

    public volatile boolean flushScheduled;
    public boolean draining;

    public final LinkedHashMap<String, TermItem> pendingByKey = new LinkedHashMap<>();
    public final HashSet<String> seenKeys = new HashSet<>();
    public final ArrayDeque<TermItem> queue = new ArrayDeque<>();

    public synchronized void flush() {
        flushScheduled = false;
        AppLog.info("flush() called: pending=" + pendingByKey.size()
                + " backend=" + (reportBackend != null
                && reportBackend.isEnabled() ? "enabled" : "disabled"));
        if (pendingByKey.isEmpty()
                || reportBackend == null || !reportBackend.isEnabled()) return;
        List<TermItem> batch = new ArrayList<>(pendingByKey.values());
        pendingByKey.clear();
        ThreadUtils.workerPool.execute(() -> sendBatchAsync(batch));
    }

    public void scheduleFlush() {
        if (flushScheduled) return;
        flushScheduled = true;
        ThreadUtils.mainHandler.postDelayed(this::flush, FLUSH_DELAY_MS);
    }

    private void sendBatchAsync(List<TermItem> batch) {
        reportBatch(batch);
    }

    public void drainQueue() {
        int batchSize = 100;
        while (true) {
            List<TermItem> batch = new ArrayList<>(batchSize);
            synchronized (this) {
                while (!queue.isEmpty() && batch.size() < batchSize) {
                    batch.add(queue.removeFirst());
                }
                notifyAll();
                if (batch.isEmpty()) {
                    draining = false;
                    return;
                }
            }
            reportBatch(batch);
        }
    }

    public void reportBatch(List<TermItem> items) {
        try {
            JSONObject root = new JSONObject();
            root.put("packageName", packageName);
            root.put("gameName", gameName);
            root.put("engineType", engineType.name());
            JSONArray arr = new JSONArray();
            for (TermItem item : items) {
                JSONObject obj = new JSONObject();
                obj.put("source", item.source);
                obj.put("targetLanguage", item.targetLanguage);
                obj.put("screen", item.screen);
                obj.put("count", item.count);
                obj.put("firstSeen", item.firstSeen);
                obj.put("captureMode", item.captureMode);
                arr.put(obj);
            }
            root.put("items", arr);
            reportBackend.reportRuntimeTerms(root);
            AppLog.info("Reported " + items.size()
                    + " runtime translation terms");
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("Missing report failed: "));
        }
    }

    public synchronized void recordTerm(String source, String targetLanguage,
                           String screen, String captureMode) {
        if ("auto".equals(captureMode)
                && !autoCaptureEnabled) return;
        if (source == null || source.trim().isEmpty()) return;
        if (screen == null) screen = "";
        String key = captureMode + "\u0001"
                + targetLanguage + "\u0001"
                + screen + "\u0001"
                + source;
        TermItem existing = pendingByKey.get(key);
        if (existing == null) {
            if (!seenKeys.add(key)) return;
            existing = new TermItem(source, targetLanguage, screen, captureMode);
            pendingByKey.put(key, existing);
        } else {
            existing.count++;
        }
        AppLog.info("term recorded: \"" + source + "\" [" + targetLanguage
                + "] source=" + screen
                + " pending=" + pendingByKey.size());
        if (pendingByKey.size() >= FLUSH_BATCH) {
            flush();
        } else {
            scheduleFlush();
        }
    }

    public boolean enqueueBulk(String source, String targetLanguage,
                               CancelCheck cancelled) {
        if (source == null || source.trim().isEmpty()) return true;
        String key = "bulk\u0001" + targetLanguage + "\u0001"
                + "native:unity-asset-bulk-capture"
                + "\u0001" + source;
        // Waits while the queue is full; false is returned only when
        // cancelled or interrupted.
        synchronized (this) {
            if (seenKeys.contains(key)) return true;
            while (queue.size() >= MAX_QUEUE) {
                if (cancelled != null && cancelled.isCancelled()) {
                    return false;
                }
                try {
                    wait(250);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (cancelled != null && cancelled.isCancelled()) {
                return false;
            }
            if (!seenKeys.add(key)) return true;
            queue.addLast(new TermItem(source, targetLanguage,
                    "native:unity-asset-bulk-capture", "bulk"));
            if (!draining) {
                draining = true;
                ThreadUtils.workerPool.execute(this::drainQueue);
            }
        }
        return true;
    }

    public synchronized void recordOcrTerm(String source,
                                           String targetLanguage,
                                           String screen) {
        recordTerm(source, targetLanguage, screen, "ocr");
    }

    public static String getAppLabel(Context context) {
        try {
            CharSequence label = context.getPackageManager()
                    .getApplicationLabel(context.getApplicationInfo());
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public synchronized void setAutoCapture(boolean enabled) {
        autoCaptureEnabled = enabled;
        if (!enabled) {
            pendingByKey.entrySet().removeIf(entry ->
                    "auto".equals(entry.getValue().captureMode));
            seenKeys.removeIf(key -> key.startsWith("auto\u0001"));
        }
    }

    public TermCollector(Context context, TranslationApiClient backend) {
        Context appContext = context.getApplicationContext();
        this.reportBackend = backend;
        this.packageName = context.getPackageName();
        this.gameName = getAppLabel(appContext);
    }
}
