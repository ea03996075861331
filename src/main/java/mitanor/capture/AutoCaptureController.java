/*
 * Decides on each refresh whether the current engine's bulk capture runs, based on the backend
 * capture config. refresh checks the engine under the object lock, then passes the network call to
 * the IO executor with a copied engine and generation number. applyAutoCaptureConfig takes the
 * lock again and applies the result only if no newer refresh has started. Each teardown disables
 * the engine, discards native captures, resets its scanner and removes the three native term
 * sources from its collector.
 */
package mitanor.capture;

import mitanor.api.TranslationApiClient;
import mitanor.report.TermCollector;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.NativeBridge;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Turns engine bulk capture on or off according to the backend's auto-capture config.
 * Only the active engine captures.
 */
public final class AutoCaptureController {
    // Minimum interval between non-forced refreshes.
    private static final long REFRESH_MIN_INTERVAL_MS = 30_000L;

    public final String gameId, sourceTag; public final EngineRegistry registry; public final TranslationApiClient backend;
    /**
     * Starts at zero, so the first non-forced refresh passes the 30-second check. After a refresh
     * at time T, a non-forced call at T+10s returns early and one at T+31s proceeds.
     */
    public long lastRefreshMillis;
    /** Incremented on every refresh; a finished captureConfig is applied only if it is still
     *  the latest one. */
    public int refreshGeneration;

    public AutoCaptureController(TranslationApiClient backend, EngineRegistry registry, String gameId, String sourceTag) {
        // A null sourceTag becomes the empty string, so sourceTag is never null after
        // construction.
        this.backend = backend; this.registry = registry; this.gameId = gameId; this.sourceTag = sourceTag == null ? "" : sourceTag;
        // Capture stays off until the backend config enables it.
        registry.stopAllCaptures();
    }

    /**
     * Re-reads the backend auto-capture config for the current engine; only Unity engines
     * capture. Non-forced calls are rate-limited.
     */
    public final void refresh(boolean force) {
        EngineType apiEngineType;
        BulkCaptureController engine;
        int generation;
        synchronized (this) {
            EngineInfo info = this.engineInfo;
            apiEngineType = info == null ? EngineType.UNKNOWN : info.engineType;
            engine = registry.getEngine(apiEngineType);
            // Capture is allowed only when engine info exists, the registry has a controller for
            // its type, and that type is UNITY. Any other case tears down the current active
            // engine and returns.
            boolean captureAllowed = info != null && engine != null && info.engineType == EngineType.UNITY;
            if (!captureAllowed) {
                BulkCaptureController stale = activeEngine;
                if (stale != null) {
                    stale.setEnabled(false);
                    NativeBridge.discardBulkCapturedTerms();
                    stale.scanner.reset();
                    TermCollector callbacks = stale.callbacks;
                    if (callbacks != null) callbacks.removeTerms(Arrays.asList(
                            "native:sqlite-bulk-capture",
                            "native:unity-bulk-capture",
                            "native:unity-asset-bulk-capture"));
                    activeEngine = null;
                }
                return;
            }
            long now = System.currentTimeMillis();
            if (!force && now - lastRefreshMillis < REFRESH_MIN_INTERVAL_MS) return; // rate-limited
            lastRefreshMillis = now;
            // Each refresh that passes gets a new number. If refresh A gets 1 and a forced refresh
            // B gets 2 before A's config returns, A's result fails the generation check and is
            // dropped.
            generation = ++refreshGeneration;
            // Keep capture off until the backend config has been applied below.
            engine.setEnabled(false);
        }

        // The backend request runs outside the lock. The lambda uses the locals captured above
        // rather than the fields, which may change in the meantime.
        ThreadUtils.ioExecutor.execute(() -> applyAutoCaptureConfig(apiEngineType, engine, generation));
    }

    public EngineInfo engineInfo = new EngineInfo();
    public EngineType engineType = EngineType.UNKNOWN;
    public BulkCaptureController activeEngine;

    private void applyAutoCaptureConfig(EngineType type, BulkCaptureController engine, int generation) {
        boolean wantUnity = false;
        JSONObject r = backend.captureConfig(gameId, type.name(), sourceTag);
        if (r != null && r.optInt("code", -1) == 0
                && r.optBoolean("autoCaptureEnabled", false) && r.optBoolean("supported", false)) {
            // wantUnity is true only when code is 0, autoCaptureEnabled and supported are both
            // true, and collector equals unity ignoring case. A null response leaves capture off.
            wantUnity = "unity".equalsIgnoreCase(r.optString("collector", ""));
        }
        synchronized (this) {
            // Returns without logging if a newer refresh has raised the generation, or if the
            // registry's controller for the engineType field is no longer this instance.
            if (generation != refreshGeneration || registry.getEngine(engineType) != engine) return;
            if (activeEngine != null && activeEngine != engine) {
                activeEngine.setEnabled(false);
                BulkCaptureController stale = activeEngine;
                NativeBridge.discardBulkCapturedTerms();
                stale.scanner.reset();
                TermCollector staleCallbacks = stale.callbacks;
                if (staleCallbacks != null) staleCallbacks.removeTerms(Arrays.asList(
                        "native:sqlite-bulk-capture",
                        "native:unity-bulk-capture",
                        "native:unity-asset-bulk-capture"));
                activeEngine = null;
            }
            activeEngine = engine;
            engine.setEnabled(wantUnity);
            // Capture is off: drop whatever was captured so far.
            if (!wantUnity) {
                NativeBridge.discardBulkCapturedTerms();
                engine.scanner.reset();
                TermCollector callbacks = engine.callbacks;
                if (callbacks != null) callbacks.removeTerms(Arrays.asList(
                        "native:sqlite-bulk-capture",
                        "native:unity-bulk-capture",
                        "native:unity-asset-bulk-capture"));
            }
        }
        // Reached only when the result was applied. r is null when the backend returned nothing.
        AppLog.info("auto capture config collector=unity enabled=" + wantUnity
                + (r == null ? " (backend unavailable)" : ""));
    }
}
