/*
 * Coordinates font patching for one package. requestRefresh throttles each refresh, tags it with a
 * generation number and queues it on a single daemon thread. There, refreshPolicy may first
 * activate the locally installed release, then fetches the font policy from the backend and hands
 * the returned release to FontPatchStore.applyRelease. applyEarlyFont queues the same local
 * activation when the stored early_font_allowed flag is set. Engine type and language are captured
 * on the calling thread at submit time. After an activation, or a change of version or language,
 * the listener is notified; its exceptions are logged and swallowed.
 */
package mitanor.font;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.gt.translate.engine.EngineType;
import com.gt.translate.inject.CocosJsBridge;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Coordinator of the font patch module. Owns the per-package
 * {@link FontPatchStore}, runs the font-policy refresh on a single background
 * thread and notifies the {@link FontPatchListener} when the active font changes.
 */
public final class FontPatchManager {
    // Daemon, single-thread, named.
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> {
                // Daemon, so this worker does not keep the process alive. With one thread, queued
                // refreshes and early activations run one at a time in submission order.
                Thread t = new Thread(r, "gt-font-coordinator");
                t.setDaemon(true);
                return t;
            });

    // Bumped on every refresh request. Background work carries the counter value
    // captured at submit time; a mismatch means a newer refresh was requested and
    // the stale result is dropped.
    public final AtomicInteger refreshCounter = new AtomicInteger();
    public final Context context;
    public final TranslationApiClient backend;
    public final String packageName;
    public final String appId;
    /** volatile: read on the font executor. */
    public volatile String language;
    public final FontPatchStore store;
    // Prefs file "gt_font_patch_policy", single key early_font_allowed (default
    // false): written from the last font policy, decides whether the installed
    // font is activated before the next policy refresh.
    public final SharedPreferences prefs;

    public volatile EngineType engineType = EngineType.UNKNOWN;
    public volatile String extraParams = "";
    public volatile long lastRefreshTime;
    public volatile FontPatchListener listener;

    /**
     * {@code appId} and {@code language} may be null; both then default to empty.
     */
    public FontPatchManager(Context context, TranslationApiClient backend,
                            String packageName, String appId, String language) {
        // Keeps the application context, so the manager does not hold on to the caller's Activity
        // or Service.
        this.context = context.getApplicationContext();
        this.backend = backend;
        this.packageName = packageName;
        this.appId = appId != null ? appId : "";
        this.language = language != null ? language : "";
        // The store starts in its reset state and is handed to the bridge immediately, before any
        // release is active.
        store = new FontPatchStore(this.context, backend, packageName);
        // Register the store with the Cocos JS bridge.
        CocosJsBridge.attachFontPatchManager(store);
        prefs = this.context.getSharedPreferences("gt_font_patch_policy", Context.MODE_PRIVATE);
    }

    /**
     * When the last font policy allowed early fonts, activates the already
     * installed version for the current language on the executor, ahead of the
     * policy refresh.
     */
    public final void applyEarlyFont() {
        // The flag is written only by a successful policy in refreshPolicy. Before the first such
        // policy it is false, so nothing happens.
        if (!prefs.getBoolean("early_font_allowed", false)) return;
        final EngineType engine = engineType;
        final String lang = language;
        // Only these five engine types get fonts. UNKNOWN, the initial engineType, returns without
        // work, as does an empty language.
        if ((engine == EngineType.UNITY || engine == EngineType.COCOS || engine == EngineType.EGRET
                || engine == EngineType.H5_DOM || engine == EngineType.H5_CANVAS) && !lang.isEmpty()) {
            // The task uses the engine and language read just above, not later writes to the
            // volatile fields.
            executor.execute(() -> activateInstalledFont(lang, engine));
        }
    }

    public final int getPackageVersionCode() {
        try {
            final PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            // On API 28 and later the long version code is clamped to int: 5000000000 becomes
            // 2147483647. Older releases read the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) Math.min(Integer.MAX_VALUE, pi.getLongVersionCode())
                    : pi.versionCode;
        } catch (Exception e) {
            // Any failure, for example the package not being found, is logged and reported as
            // version 0.
            ErrorFormatter.logError(e, new StringBuilder("font patch package version unavailable: "));
            return 0;
        }
    }

    private void activateInstalledFont(String lang, EngineType engine) {
        try {
            boolean activated = false;
            // Holding the store's monitor keeps the synchronized applyRelease and reset from
            // running between reading the version pointer and activating it.
            synchronized (store) {
                final int version = store.prefs.getInt(FontPatchStore.KEY_VERSION_PREFIX
                        + (lang == null ? "" : lang.replaceAll("[^A-Za-z0-9_-]", "_")), 0);
                if (version > 0) {
                    final HashSet<String> wanted = new HashSet<>();
                    // EngineType.UNITY needs the bundle artifact; every other supported engine
                    // needs the ttf.
                    wanted.add(engine == EngineType.UNITY ? "bundle" : "ttf");
                    if (store.activateRelease(lang, version, wanted)) {
                        activated = true;
                    }
                }
            }
            if (activated) {
                // The listener is read once into a local, so a concurrent write to the volatile
                // field cannot change it between the null check and the call.
                final FontPatchListener current = listener;
                if (current != null) {
                    try {
                        current.onFontPatchChanged(store);
                    } catch (Throwable error) {
                        AppLog.warn("font listener error: " + error.getMessage());
                    }
                }
            }
        } catch (Throwable error) {
            // Any Throwable is logged here, so nothing propagates into the executor thread.
            ErrorFormatter.logError(error, new StringBuilder("font early activate failed: "));
        }
    }

    private void refreshPolicy(int generation, EngineType engine, String lang) {
        // Example: requests get generations 1 and 2. When task 1 runs, the counter already reads
        // 2, so it returns at once. The same check is repeated before and after the network call.
        if (generation != refreshCounter.get()) return;
        if (!(engine == EngineType.UNITY || engine == EngineType.COCOS || engine == EngineType.EGRET
                || engine == EngineType.H5_DOM || engine == EngineType.H5_CANVAS) || lang.isEmpty()) {
            return;
        }
        AppLog.info("font policy refresh start engine=" + engine + " lang=" + lang
                + " installed=" + store.installedVersion);
        try {
            // This early step runs only while no version is active (installedVersion 0), so a font
            // already activated by applyEarlyFont is not verified again.
            if (prefs.getBoolean("early_font_allowed", false) && store.installedVersion == 0) {
                boolean activated = false;
                synchronized (store) {
                    final int version = store.prefs.getInt(FontPatchStore.KEY_VERSION_PREFIX
                            + lang.replaceAll("[^A-Za-z0-9_-]", "_"), 0);
                    if (version > 0) {
                        final HashSet<String> wanted = new HashSet<>();
                        wanted.add(engine == EngineType.UNITY ? "bundle" : "ttf");
                        if (store.activateRelease(lang, version, wanted)) {
                            activated = true;
                        }
                    }
                }
                if (activated) {
                    final FontPatchListener current = listener;
                    if (current != null) {
                        try {
                            current.onFontPatchChanged(store);
                        } catch (Throwable error) {
                            AppLog.warn("font listener error: " + error.getMessage());
                        }
                    }
                }
            }
            if (generation == refreshCounter.get()) {
                // Sends the locally recorded version for this language (0 when none) together with
                // the app version code from getPackageVersionCode.
                final JSONObject config = backend.fetchFontConfig(packageName, engine.name(), appId, lang,
                        getPackageVersionCode(),
                        store.prefs.getInt(FontPatchStore.KEY_VERSION_PREFIX
                                + lang.replaceAll("[^A-Za-z0-9_-]", "_"), 0),
                        extraParams);
                // A response that arrives after a newer request was made is discarded, including
                // the early_font_allowed write.
                if (generation == refreshCounter.get()) {
                    // Only a response with code 0 and supported true is applied. Any other answer,
                    // or null, leaves the flag, the store and the files untouched.
                    if (config != null && config.optInt("code", -1) == 0
                            && config.optBoolean("supported", false)) {
                        final JSONObject font = config.optJSONObject("font");
                        // A missing font object, or enabled false, stores false, so the next start
                        // skips early activation. applyRelease then resets the store for that
                        // release.
                        final boolean allowed = font != null && font.optBoolean("enabled", false);
                        prefs.edit().putBoolean("early_font_allowed", allowed).apply();
                        // The store never notifies, so the version and the language are
                        // snapshotted to detect a change.
                        final int previousVersion = store.installedVersion;
                        final String previousLang = store.activeLang;
                        store.applyRelease(lang, engine, font);
                        // The listener fires when the installed version moved, or when the store
                        // was previously active on another language or on none.
                        if (store.installedVersion != previousVersion || !lang.equals(previousLang)) {
                            final FontPatchListener current = listener;
                            if (current != null) {
                                try {
                                    current.onFontPatchChanged(store);
                                } catch (Throwable error) {
                                    AppLog.warn("font listener error: " + error.getMessage());
                                }
                            }
                        }
                    } else {
                        AppLog.info("font policy unavailable config="
                                .concat(config == null ? "null" : "unsupported"));
                    }
                }
            }
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("font policy refresh error: "));
        }
    }

    /** Starts a policy refresh; unless forced, at most one per 60 seconds. */
    public final void requestRefresh(boolean force) {
        final long now = System.currentTimeMillis();
        // Example: a non-forced call 30 s after the last refresh returns immediately; one 61 s
        // after it proceeds. A forced call always proceeds and restarts the 60 s window.
        if (!force && now - lastRefreshTime < 60000L) return;
        lastRefreshTime = now;
        final int generation = refreshCounter.incrementAndGet();
        final EngineType engine = engineType;
        final String lang = language;
        executor.execute(() -> refreshPolicy(generation, engine, lang));
    }
}
