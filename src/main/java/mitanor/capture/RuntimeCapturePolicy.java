/*
 * Keeps the reporter's auto-capture flag in line with a backend policy cached in shared
 * preferences. The constructor applies the stored value, and refreshPolicy throttles fetches to
 * one per ten minutes and hands them to the IO executor. fetchPolicy stores the runtime-capture
 * and auto-translate settings and tells the listener on the main thread. fetchInFlight, guarded by
 * the object lock, keeps two fetches from overlapping.
 */
package mitanor.capture;

import mitanor.api.TranslationApiClient;
import mitanor.report.TermCollector;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class RuntimeCapturePolicy {
    private static final long RECHECK_MILLIS = 10L * 60L * 1000L;
    public final SharedPreferences prefs; public final TranslationApiClient backend; public final TermCollector reporter; public final String gameId, platform;
    public final boolean runtimeEnabledAllowed; public boolean fetchInFlight; public CaptureStateListener listener;
    public RuntimeCapturePolicy(Context context, TranslationApiClient backend, TermCollector reporter, String gameId, String platform, boolean runtimeEnabledAllowed) {
        this.prefs = context.getApplicationContext().getSharedPreferences("gt_translate_runtime_capture", Context.MODE_PRIVATE); this.backend = backend; this.reporter = reporter; this.gameId = gameId;
        this.platform = platform == null ? "" : platform; this.runtimeEnabledAllowed = runtimeEnabledAllowed;
        // Without permission, capture starts off. Otherwise the stored flag is used, defaulting to
        // true before any fetch.
        boolean enabled = runtimeEnabledAllowed && prefs.getBoolean("enabled", true); reporter.setAutoCapture(enabled);
    }
    public final void refreshPolicy(String engineName) {
        // If the policy is not permitted or the backend is absent or disabled, capture is switched
        // off and nothing is fetched.
        if (!runtimeEnabledAllowed || backend == null || !backend.isEnabled()) { reporter.setAutoCapture(false); return; }
        // fetched_at is saved before the request, so the throttle survives restarts and still
        // applies after a failed fetch. For example, a fetch at T blocks calls until T+600000 ms.
        long now = System.currentTimeMillis(); synchronized (this) { if (fetchInFlight || now - prefs.getLong("fetched_at", 0L) < RECHECK_MILLIS) return; fetchInFlight = true; prefs.edit().putLong("fetched_at", now).apply(); }
        ThreadUtils.ioExecutor.execute(() -> fetchPolicy(engineName));
    }
    private void fetchPolicy(String engineName) {
        try {
            JSONObject response = backend.captureConfig(gameId, engineName, platform);
            // The capture flag changes only when the response contains runtimeCaptureEnabled. A
            // missing key keeps the previous value.
            if (response != null && response.optInt("code", -1) == 0 && response.has("runtimeCaptureEnabled")) {
                boolean enabled = response.optBoolean("runtimeCaptureEnabled", true);
                prefs.edit().putBoolean("enabled", enabled).apply(); reporter.setAutoCapture(enabled); AppLog.info("runtime capture policy enabled=" + enabled);
            }
            // The same response also carries the auto-translate setting.
            if (response != null && response.optInt("code", -1) == 0) {
                // A missing autoTranslateEnabled counts as true.
                boolean autoTranslate = response.optBoolean("autoTranslateEnabled", true);
                prefs.edit().putBoolean("auto_translate_enabled", autoTranslate).apply();
                CaptureStateListener l = listener;
                // The listener is read into a local once, so a later change to the field does not
                // affect this post.
                if (l != null) ThreadUtils.mainHandler.post(() -> l.onEnabledChanged(autoTranslate));
            }
        } catch (Exception e) { AppLog.error("runtime capture policy refresh failed: " + e.getMessage()); }
        finally { synchronized (this) { fetchInFlight = false; } }
    }
}
