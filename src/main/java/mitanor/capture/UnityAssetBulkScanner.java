/*
 * Finds likely text-bearing assets in the APK, reads them in resumable batches on a worker thread,
 * decodes UTF-8 runs from their bytes and queues translatable segments for bulk translation. The
 * first batch walks the asset tree, sorts the candidates and compares their signature with
 * SharedPreferences to restore the cursor. Each batch then scans from the cursor, saves progress,
 * and asks the main handler to call resumeScan again 250 ms later while work remains. A generation
 * counter, read under the object's monitor, lets setEnabled, reset or a newer schedule make an
 * in-flight batch return without saving.
 */
package mitanor.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.gt.translate.model.Lang;

import mitanor.report.CancelCheck;
import mitanor.sdk.ErrorFormatter;
import mitanor.text.ChineseTextUtils;
import mitanor.text.TextFormatter;
import mitanor.text.TranslationManager;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

public final class UnityAssetBulkScanner {
    /**
     * All progress keys live in this one private preferences file, so reset can clear them with a
     * single edit.
     */
    private static final String PREFS = "gt_unity_asset_capture_progress";
    private static final String PREF_SIGNATURE = "signature";
    private static final String PREF_CURSOR = "cursor";
    private static final String PREF_COMPLETED = "completed";
    private static final int BATCH_SIZE = 64;
    private static final int BATCH_RUN_LIMIT = 50_000;

    private static final int MAX_DEPTH = 10;
    private static final int MAX_PATHS = 30_000;

    private static final int READ_BUFFER_SIZE = 32 * 1024;
    /**
     * Per-asset read caps: plain files get 32 MiB and decoded .bkg, .bundle or .ab streams 64 MiB,
     * each further cut to what remains of the 96 MiB batch budget.
     */
    private static final long MAX_DIRECT_ASSET_BYTES = 32L * 1024L * 1024L;
    private static final long MAX_UNITY_CONTAINER_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_TOTAL_BYTES = 96L * 1024L * 1024L;
    /**
     * A run is flushed once it reaches this many chars, so longer text reaches the sink in pieces.
     */
    private static final int MAX_RUN_CHARS = 1024;
    /**
     * Equal to BATCH_RUN_LIMIT, so submitText stops accepting new texts at the same count that
     * ends the batch loop.
     */
    private static final int MAX_RUNS = 50_000;

    private static final String BKG_SUFFIX = ".bkg";

    public final Context context;
    public final TranslationManager translator;

    /**
     * False makes every generation stale, which stops workers at their next check.
     */
    public boolean enabled;
    /**
     * True from an accepted scheduleScan until runGeneration's finally block, so scheduleScan
     * queues at most one batch at a time.
     */
    public boolean scheduled;
    /**
     * Set once the cursor reaches the end of the candidate list; scheduleScan refuses to run while
     * it is true.
     */
    public boolean completed;
    /**
     * Bumped by scheduleScan, reset and setEnabled(false); a batch whose captured number differs
     * is stale.
     */
    public int generation;
    /**
     * Empty until restoreProgress runs, and saveProgress writes nothing while it is empty.
     */
    public String signature = "";
    /**
     * Sorted list kept across batches so the asset walk runs once per reset; null means discover
     * again.
     */
    public ArrayList<CapturedTerm> candidates;
    /**
     * Index of the next candidate to scan.
     */
    public int cursor;

    public UnityAssetBulkScanner(Context context, TranslationManager translator) {
        // Only the application context is kept; a null context makes scheduleScan return at once.
        this.context = context == null ? null : context.getApplicationContext();
        this.translator = translator;
    }

    /**
     * Bumping generation makes a running batch stale at its next check; nothing is rescheduled
     * here, so scanning restarts only on the next scheduleScan.
     */
    public final synchronized void reset() {
        generation++;
        candidates = null;
        cursor = 0;
        completed = false;
        signature = "";
        Context context = this.context;
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        }
        AppLog.info("unity asset bulk progress cleared");
    }

    /**
     * Both callers shown, setEnabled and resumeScan, hold this object's monitor while calling it.
     * Each accepted call takes a fresh generation number, which the worker carries through every
     * stale check.
     */
    public final void scheduleScan() {
        if (!enabled || scheduled || completed || context == null || translator == null) {
            return;
        }
        scheduled = true;
        int scanGeneration = ++generation;
        ThreadUtils.workerPool.execute(() -> runGeneration(scanGeneration));
    }

    /**
     * Target of the delayed main-handler retry; it only takes the lock, so every guard in
     * scheduleScan still applies.
     */
    public final void resumeScan() {
        synchronized (this) {
            scheduleScan();
        }
    }

    /**
     * Runs one batch for scanGeneration. Any stale check that fails returns before cursor is
     * saved, so assets already scanned in that batch are scanned again by the next generation.
     */
    public final void runGeneration(int scanGeneration) {
        // 本批处理完且仍有剩余资源时为 true
        boolean continueScan = false;
        try {
            ArrayList<CapturedTerm> discovered;
            synchronized (this) {
                discovered = candidates;
            }
            // First batch after construction or reset: the walk runs outside the lock, so
            // setEnabled and stale checks are not blocked while it lists assets.
            if (discovered == null) {
                AssetManager assets = context.getAssets();
                discovered = new ArrayList<>();
                collectCandidates(assets, "", 0, scanGeneration, new int[1], discovered);
                if (isStale(scanGeneration)) {
                    return;
                }
                // Sorting by type then path gives a stable order, so a saved cursor points at the
                // same asset while the asset set is unchanged.
                discovered.sort(Comparator.comparingInt(
                        (CapturedTerm term) -> term.type).thenComparing(term -> term.path));
                String discoveredSignature = computeSignature(discovered);
                synchronized (this) {
                    // Rechecked under the lock so a reset or disable between the walk and here
                    // cannot install an outdated list.
                    if (isStale(scanGeneration)) {
                        return;
                    }
                    candidates = discovered;
                    restoreProgress(discoveredSignature, discovered.size());
                }
                AppLog.info("unity asset bulk candidates discovered total=" +
                            discovered.size() + " cursor=" + cursor);
            }

            int start;
            synchronized (this) {
                if (completed) {
                    return;
                }
                // min guards a cursor past the list; with an empty list start and end stay 0, the
                // loop is skipped and the scan is marked completed at once.
                start = Math.min(cursor, discovered.size());
            }

            CaptureStats stats = new CaptureStats();
            int end = start;
            // A batch ends after 64 assets, 96 MiB read, or 50,000 distinct texts.
            while (end < discovered.size() &&
                   stats.assetCount < BATCH_SIZE &&
                   stats.bytesRead < MAX_TOTAL_BYTES &&
                   stats.seenKeys.size() < BATCH_RUN_LIMIT) {
                if (isStale(scanGeneration)) {
                    return;
                }
                AssetManager assets = context.getAssets();
                // A failing asset is logged inside scanAsset and still counts as scanned, so one
                // bad file cannot stall the cursor.
                scanAsset(assets, discovered.get(end).path, scanGeneration, stats);
                end++;
            }
            if (isStale(scanGeneration)) {
                return;
            }

            synchronized (this) {
                // cursor, completed and signature go out in one preferences edit while the lock is
                // held.
                cursor = end;
                completed = end >= discovered.size();
                saveProgress();
                continueScan = !completed;
            }
            AppLog.info("unity asset bulk batch complete start=" + start +
                        " end=" + end + " total=" + discovered.size() +
                        " bytes=" + stats.bytesRead +
                        " runs=" + stats.seenKeys.size());
            if (completed) {
                AppLog.info("unity asset bulk scan complete candidates=" + discovered.size());
            }
        } catch (Throwable t) {
            // An unexpected failure leaves continueScan false, so the finally block reschedules
            // only if a newer generation was requested.
            AppLog.warn("unity asset bulk scan skipped: " +
                        t.getClass().getSimpleName() + ": " + t.getMessage());
        } finally {
            boolean reschedule;
            synchronized (this) {
                scheduled = false;
                // Example: setEnabled(false) then setEnabled(true) during this batch bumps
                // generation while scheduled is still true, so scheduleScan returned early; the
                // inequality here reissues that request.
                reschedule = enabled && !completed &&
                             (scanGeneration != generation || continueScan);
            }
            if (reschedule) {
                // Going through resumeScan means the next scheduleScan runs with the monitor held.
                ThreadUtils.mainHandler.postDelayed(this::resumeScan, 250L);
            }
        }
    }

    /**
     * Depth-first walk over AssetManager.list; an entry whose listing is empty is treated as a
     * file. pathCount is one array shared by every recursive call, so MAX_PATHS caps entries
     * visited across the whole tree, not per directory.
     */
    public final void collectCandidates(AssetManager assets, String path, int depth, int scanGeneration,
                                        int[] pathCount, ArrayList<CapturedTerm> candidates) {
        if (isStale(scanGeneration) || depth > MAX_DEPTH || pathCount[0] >= MAX_PATHS) {
            return;
        }
        String[] children;
        try {
            // A listing failure skips only this subtree.
            children = assets.list(path);
        } catch (Throwable ignored) {
            return;
        }
        if (children == null || children.length == 0) {
            String lower = path == null ? "" : path.toLowerCase(Locale.US);
            // && binds tighter than ||, so any .bkg qualifies, or a path containing a keyword and
            // ending in a listed extension: "data/localization/zh.json" qualifies, "data/ui.json"
            // does not.
            boolean candidate = lower.endsWith(BKG_SUFFIX) ||
                        (lower.contains("config") || lower.contains("language") ||
                         lower.contains("localization") || lower.contains("locale") ||
                         lower.contains("i18n") || lower.contains("langpack") ||
                         lower.contains("translate")) &&
                        (lower.endsWith(".ab") || lower.endsWith(".bundle") ||
                         lower.endsWith(".bytes") || lower.endsWith(".dat") ||
                         lower.endsWith(".bin") || lower.endsWith(".json") ||
                         lower.endsWith(".csv") || lower.endsWith(".txt") ||
                         lower.endsWith(".xml") || lower.endsWith(".config"));
            if (!candidate) {
                return;
            }
            // 0：普通文件；1：ZIP 头的 .bkg；2：UnityFS 头的 .bkg；3：无法识别的 .bkg
            int type = 0;
            if (lower.endsWith(BKG_SUFFIX)) {
                byte[] header = new byte[8];
                int headerRead = 0;
                try (InputStream hs = assets.open(path, AssetManager.ACCESS_STREAMING)) {
                    // One read may return fewer than eight bytes, so this loops until the header
                    // is full or EOF leaves headerRead below 8.
                    while (headerRead < header.length) {
                        int n = hs.read(header, headerRead, header.length - headerRead);
                        if (n < 0) {
                            break;
                        }
                        headerRead += n;
                    }
                } catch (Throwable ignored) {
                    // 读取失败时按无法识别处理
                    headerRead = 0;
                }
                if (lower.endsWith(BKG_SUFFIX)) {
                    // Four bytes of ZIP signature suffice for type 1; UnityFS needs all eight
                    // bytes including the trailing zero.
                    if (headerRead >= 4 && header[0] == 0x50 && header[1] == 0x4B
                        && header[2] == 0x03 && header[3] == 0x04) {
                        type = 1;
                    } else if (headerRead >= 8 && header[0] == 'U' && header[1] == 'n'
                               && header[2] == 'i' && header[3] == 't'
                               && header[4] == 'y' && header[5] == 'F'
                               && header[6] == 'S' && header[7] == 0) {
                        type = 2;
                    } else {
                        type = 3;
                    }
                }
            }
            candidates.add(new CapturedTerm(path, type));
            return;
        }
        for (String child : children) {
            if (isStale(scanGeneration)) {
                return;
            }
            // The root is listed as the empty string, so top-level children get no leading slash.
            String childPath = path.isEmpty() ? child : path + "/" + child;
            // Counted before recursing, so every visited entry, candidate or not, uses up the
            // MAX_PATHS budget.
            pathCount[0]++;
            collectCandidates(assets, childPath, depth + 1, scanGeneration,
                              pathCount, candidates);
        }
    }

    /**
     * Chooses a decoder by suffix, not by stored type, and adds the bytes its stream yielded to
     * stats. Example: with 80 MiB already read the budget is 16 MiB, so a raw file gets min(32,
     * 16) = 16 MiB and a container also 16 MiB.
     */
    public final void scanAsset(AssetManager assets, String assetPath, int scanGeneration, CaptureStats stats) {
        long byteBudget = MAX_TOTAL_BYTES - stats.bytesRead;
        if (byteBudget <= 0L) {
            return;
        }
        long fileBudget = Math.min(MAX_DIRECT_ASSET_BYTES, byteBudget);
        // Counted before opening, so an asset that fails still uses one of the 64 batch slots.
        stats.assetCount++;
        try (InputStream raw = assets.open(assetPath, AssetManager.ACCESS_STREAMING)) {
            ScanResult result;
            String lower = assetPath.toLowerCase(Locale.US);
            String mode;
            if (lower.endsWith(BKG_SUFFIX)) {
                long unityBudget = Math.min(MAX_UNITY_CONTAINER_BYTES, byteBudget);
                // unity.source is closed by hand on both the success and failure paths, since it
                // sits outside try-with-resources; raw itself is closed by the outer try.
                ZipBundleStream unity = ZipBundleStream.open(raw, unityBudget);
                try {
                    result = scanStream(unity, unityBudget, scanGeneration, stats);
                } catch (Throwable failure) {
                    try {
                        unity.source.close();
                    } catch (Throwable ignored) {
                    }
                    throw failure;
                }
                unity.source.close();
                mode = "bkg-container";
            } else if (lower.endsWith(".bundle") || lower.endsWith(".ab")) {
                long containerBudget = Math.min(MAX_UNITY_CONTAINER_BYTES, byteBudget);
                // Both wrapper streams are closed in reverse order by try-with-resources, even
                // when scanStream throws.
                try (UnityFsStream unity =
                             UnityFsStream.loadFromStream(raw, containerBudget);
                     InputStream serialized =
                             SerializedFileStream.readAll(unity, containerBudget)) {
                    result = scanStream(serialized, containerBudget, scanGeneration, stats);
                }
                mode = "unityfs-textasset";
            } else {
                result = scanStream(raw, fileBudget, scanGeneration, stats);
                mode = "raw";
            }
            // This counts bytes read from the stream handed to scanStream, which for containers is
            // the wrapper, not raw.
            stats.bytesRead += result.bytesRead;
            AppLog.info("unity asset bulk candidate path=" + assetPath +
                        " bytes=" + result.bytesRead + " runs=" + result.runCount +
                        " mode=" + mode);
        } catch (Throwable t) {
            // Bytes read from a failed asset are never added to stats.bytesRead.
            ErrorFormatter.logError(t,
                    new StringBuilder("unity asset bulk candidate skipped path=").append(assetPath)
                            .append(" reason=").append(t.getClass().getSimpleName()).append(": "));
        }
    }

    /**
     * Splits the byte stream into runs of printable text by decoding UTF-8 by hand, keeping
     * decoder state across reads so a character split between two 32 KiB chunks still decodes.
     * Stops at EOF, at byteBudget, or when the generation goes stale, and returns bytes read plus
     * how many runs reached the sink.
     */
    public final ScanResult scanStream(InputStream in, long byteBudget, int scanGeneration, CaptureStats stats)
                throws IOException {
        // Counts runs passed to the sink, including ones submitText then drops as duplicates.
        final int[] runCount = {0};
        StopCheck stopCheck = () -> isScanStale(scanGeneration);
        TextSink sink = text -> submitText(stats, scanGeneration, text);
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        StringBuilder run = new StringBuilder(128);
        long bytesRead = 0L;
        int utf8Remaining = 0;
        int utf8CodePoint = 0;
        int utf8Minimum = 0;
        while (bytesRead < byteBudget && !stopCheck.isStopped()) {
            // Never asks for more than the budget leaves, so bytesRead ends at most at byteBudget.
            int wanted = (int) Math.min((long) buffer.length, byteBudget - bytesRead);
            int read = in.read(buffer, 0, wanted);
            if (read < 0) {
                break;
            }
            if (read == 0) {
                continue;
            }
            bytesRead += read;
            // 逐字节解码 UTF-8，遇到非法序列或控制字符时结束当前文本段
            for (int i = 0; i < read; i++) {
                // Masked to 0..255 because Java bytes are signed.
                int b = buffer[i] & 0xFF;
                while (true) {
                    if (utf8Remaining == 0) {
                        if (b < 0x80) {
                            // ASCII controls below 0x20 and DEL end the current run instead of
                            // joining it.
                            if (b >= 0x20 && b != 0x7F && b != 0xFFFD) {
                                run.appendCodePoint(b);
                                if (run.length() >= MAX_RUN_CHARS) {
                                    runCount[0] += TextRunFlusher.flush(run, sink);
                                }
                            } else {
                                runCount[0] += TextRunFlusher.flush(run, sink);
                            }
                        } else if (b >= 0xC2 && b <= 0xDF) {
                            utf8CodePoint = b & 0x1F;
                            utf8Remaining = 1;
                            utf8Minimum = 0x80;
                        } else if (b >= 0xE0 && b <= 0xEF) {
                            utf8CodePoint = b & 0x0F;
                            utf8Remaining = 2;
                            utf8Minimum = 0x800;
                        } else if (b >= 0xF0 && b <= 0xF4) {
                            utf8CodePoint = b & 0x07;
                            utf8Remaining = 3;
                            utf8Minimum = 0x10000;
                        } else {
                            // Stray continuation bytes, C0, C1 and F5..FF end the run.
                            runCount[0] += TextRunFlusher.flush(run, sink);
                        }
                    } else if ((b & 0xC0) == 0x80) {
                        // Example: E4 B8 AD gives 0x4, then 0x138, then 0x4E2D, a CJK ideograph
                        // appended once utf8Remaining reaches 0.
                        utf8CodePoint = (utf8CodePoint << 6) | (b & 0x3F);
                        utf8Remaining--;
                        if (utf8Remaining == 0) {
                            // Overlong forms, values past U+10FFFF and surrogate halves end the
                            // run; E0 80 80 decodes to 0, below the 0x800 minimum.
                            if (utf8CodePoint < utf8Minimum || utf8CodePoint > 0x10FFFF ||
                                (utf8CodePoint >= 0xD800 && utf8CodePoint <= 0xDFFF)) {
                                runCount[0] += TextRunFlusher.flush(run, sink);
                            } else if (utf8CodePoint >= 0x20 && utf8CodePoint != 0x7F &&
                                       utf8CodePoint != 0xFFFD) {
                                run.appendCodePoint(utf8CodePoint);
                                if (run.length() >= MAX_RUN_CHARS) {
                                    runCount[0] += TextRunFlusher.flush(run, sink);
                                }
                            } else {
                                runCount[0] += TextRunFlusher.flush(run, sink);
                            }
                        }
                    } else {
                        // 序列被打断：结束当前段后按新字节重新处理
                        runCount[0] += TextRunFlusher.flush(run, sink);
                        // Example: E4 41 flushes the run, drops the partial E4, and the continue
                        // re-enters the loop so 41 starts a new run as 'A'.
                        utf8Remaining = 0;
                        utf8CodePoint = 0;
                        continue;
                    }
                    // Every branch that finishes with the byte leaves here; only an interrupted
                    // sequence loops again.
                    break;
                }
            }
        }
        // A sequence cut off by EOF or the budget discards the pending run without sending it.
        if (utf8Remaining != 0) {
            run.setLength(0);
        } else {
            runCount[0] += TextRunFlusher.flush(run, sink);
        }
        stopCheck.isStopped();
        return new ScanResult(bytesRead, runCount[0]);
    }

    /**
     * Called by the sink for each accepted run. The text enters seenKeys before the language and
     * store checks, so a skipped text still counts toward MAX_RUNS and is not retried in this
     * batch.
     */
    private void submitText(CaptureStats stats, int scanGeneration, String text) {
        if (stats.seenKeys.size() >= MAX_RUNS || isStale(scanGeneration) ||
            !stats.seenKeys.add(text)) {
            return;
        }
        TranslationManager translator = this.translator;
        // Lets the translation store drop queued work once this generation goes stale.
        CancelCheck cancelCheck = () -> isRunStale(scanGeneration);
        if (!Lang.isSupportedTarget(translator.languageTag) || text == null || translator.store == null) {
            return;
        }
        String[] lines = text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
                ? text.split("\\r?\\n") : new String[]{text};
        for (String line : lines) {
            Iterator<String> iterator = TextFormatter.extractTranslatable(line).iterator();
            while (iterator.hasNext()) {
                String segment = iterator.next();
                // Segments the translator already has cached are not queued again.
                if (segment == null || !ChineseTextUtils.isTranslatable(segment) || translator.isCached(segment)) {
                    continue;
                }
                // 提交被拒绝时停止处理本段文本
                if (!translator.store.enqueueBulk(ChineseTextUtils.normalize(segment),
                        translator.languageTag, cancelCheck)) {
                    return;
                }
            }
        }
    }

    /**
     * Called under the lock right after discovery. computeSignature always yields text containing
     * ':', so an empty stored signature never matches and a first run starts at 0 and writes its
     * signature at once. Example: a stored cursor of 500 with 320 candidates restores cursor 320;
     * completed is kept only when the stored flag is set and cursor has reached total.
     */
    public final synchronized void restoreProgress(String newSignature, int total) {
        Context context = this.context;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String storedSignature = prefs.getString(PREF_SIGNATURE, "");
        signature = newSignature;
        if (!newSignature.equals(storedSignature)) {
            cursor = 0;
            completed = false;
            saveProgress();
        } else {
            cursor = Math.max(0, Math.min(prefs.getInt(PREF_CURSOR, 0), total));
            completed = prefs.getBoolean(PREF_COMPLETED, false) && cursor >= total;
        }
    }

    /**
     * Skipped while signature is empty, that is before restoreProgress or after reset, so cleared
     * preferences are not rewritten with an old cursor; apply writes in the background.
     */
    public final synchronized void saveProgress() {
        if (context != null && !signature.isEmpty()) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREF_SIGNATURE, signature)
                    .putInt(PREF_CURSOR, cursor)
                    .putBoolean(PREF_COMPLETED, completed)
                    .apply();
        }
    }

    /**
     * Synchronized so worker threads see the latest enabled and generation values written under
     * the lock.
     */
    public final synchronized boolean isStale(int scanGeneration) {
        return !enabled || scanGeneration != generation;
    }

    private boolean isScanStale(int scanGeneration) {
        return isStale(scanGeneration);
    }

    private boolean isRunStale(int scanGeneration) {
        return isStale(scanGeneration);
    }

    /**
     * Hash over each path hash and type in list order; the long arithmetic wraps on overflow. The
     * size prefix makes three candidates give "3:" plus hex.
     */
    public static String computeSignature(ArrayList<CapturedTerm> candidates) {
        long hash = 1125899906842597L;
        for (CapturedTerm candidate : candidates) {
            hash = hash * 31L + candidate.path.hashCode();
            hash = hash * 31L + candidate.type;
        }
        // The size prefix makes lists of different length give different signatures even when
        // their hashes are equal.
        return candidates.size() + ":" + Long.toHexString(hash);
    }
}
