/*
 * Decides, per game and target language, whether image capture and image patching run, and keeps
 * the native image hooks and the reporter in line with that decision. The constructor wires the
 * capture reporter and patch manager into the JS bridge. Using flags cached in shared preferences,
 * it can also install the native runtime and enable capture before any network call.
 * requestRefresh queues refreshPolicy on a single worker thread, which reads the app and stored
 * patch versions, fetches the backend image config, installs the runtime when needed, applies
 * patch updates, caches the early flags and configures the reporter.
 */
package mitanor.image;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.gt.translate.engine.EngineType;
import com.gt.translate.image.ImageNativeBridge;
import com.gt.translate.inject.CocosJsBridge;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import mitanor.api.TranslationApiClient;
import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;

public final class ImageCaptureCoordinator {
    public final Context context;
    public final TranslationApiClient configApi;
    public final String packageName;
    public final String gameName;
    public final ImagePatchManager patchManager;
    public final ImageCaptureReporter reporter;
    public final SharedPreferences prefs;
    /**
     * One daemon thread runs refreshes one at a time in request order and does not keep the
     * process alive.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "gt-image-coordinator");
        t.setDaemon(true);
        return t;
    });
    public volatile EngineType engineType = EngineType.UNKNOWN;
    public volatile String targetLanguage;
    public volatile boolean nativeInstalled;
    public volatile long lastRequestMs;
    /**
     * Incremented for each accepted request; a queued refresh whose token no longer matches
     * returns without doing any work.
     */
    public final AtomicInteger generation = new AtomicInteger();

    public ImageCaptureCoordinator(Context context, TranslationApiClient configApi, String packageName,
                                   String gameName, String targetLanguage) {
        this.context = context.getApplicationContext();
        this.configApi = configApi;
        this.packageName = packageName;
        this.gameName = gameName == null ? "" : gameName;
        this.targetLanguage = targetLanguage == null ? "" : targetLanguage;
        this.reporter = new ImageCaptureReporter(this.context, configApi, packageName);
        CocosJsBridge.attachImageCaptureReporter(reporter);
        this.patchManager = new ImagePatchManager(this.context, configApi, packageName);
        this.reporter.setPatchMatcher(patchManager);
        CocosJsBridge.attachImagePatchManager(patchManager);
        this.prefs = this.context.getSharedPreferences("gt_image_patch_policy", Context.MODE_PRIVATE);
        // These flags are written at the end of a successful refresh, so a later start can hook
        // images before the network answers; capture is switched on here only if the native
        // install succeeded.
        if (prefs.getBoolean("early_hook_allowed", false)) {
            nativeInstalled = installNativeRuntime();
            AppLog.info("image hook early install from cached backend policy=" + nativeInstalled);
            if (nativeInstalled && prefs.getBoolean("early_capture_enabled", false)) {
                ImageNativeBridge.setCaptureEnabled(true);
                AppLog.info("image capture early policy enabled=true" + patchStatusSuffix()
                        + " patched captures will be filtered");
            }
        }
    }

    public void requestRefresh(boolean force) {
        long now = System.currentTimeMillis();
        // Non-forced calls within 60 s of the last accepted one are dropped: with the last call at
        // 100000 ms, a call at 130000 ms is ignored and one at 160000 ms runs; the first call
        // passes because lastRequestMs starts at 0.
        if (!force && now - lastRequestMs < 60_000L) {
            return;
        }
        lastRequestMs = now;
        int token = generation.incrementAndGet();
        // Engine and language are read now, so the task uses this request's values even if the
        // fields change before it runs.
        EngineType engine = engineType;
        String language = targetLanguage;
        worker.execute(() -> refreshPolicy(token, engine, language));
    }

    private void refreshPolicy(int token, EngineType engine, String language) {
        if (token != generation.get()) {
            return;
        }
        AppLog.info("image policy refresh start engine=" + engine + " lang=" + language
                + " installed=" + nativeInstalled);
        // Only Unity and Cocos get image support; any other engine turns the reporter off and
        // skips the backend call.
        if (engine != EngineType.UNITY && engine != EngineType.COCOS) {
            AppLog.info("image capture disabled: unsupported engine=" + engine);
            reporter.configure(false, "", engine.name(), 0, true);
            return;
        }
        int versionCode = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            // On Android P and later the long version code is capped at Integer.MAX_VALUE; any
            // lookup failure is logged and leaves the value at 0.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (int) Math.min(Integer.MAX_VALUE, pi.getLongVersionCode())
                    : pi.versionCode;
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("image patch package version unavailable: "));
        }
        // Reads the stored patch version from the patch manager's preferences, under a key whose
        // characters other than letters, digits, '_' and '-' are replaced: 'pt.BR' reads
        // version_pt_BR, and a null language reads version_.
        int currentPatchVersion = patchManager.preferences.getInt("version_"
                + (language == null ? "" : language.replaceAll("[^A-Za-z0-9_-]", "_")), 0);
        AppLog.info("image policy local state storedVersion=" + currentPatchVersion
                + " loadedLang=" + patchManager.activeLanguage
                + " loadedVersion=" + patchManager.activeVersion
                + " nativePatches=" + patchManager.nativeImageCount
                + " cocosPatches=" + patchManager.cocosPathMap.size());
        // A stored patch needs the native runtime even if the backend is unreachable, so the
        // runtime is installed before the request.
        if (currentPatchVersion > 0 && !nativeInstalled) {
            nativeInstalled = installNativeRuntime();
            AppLog.info("image native runtime install for stored patch=" + nativeInstalled);
        }
        boolean apiReady = configApi.isEnabled();
        JSONObject config = null;
        try {
            if (apiReady) {
                String url = configApi.baseUrl + "/image/config?"
                        + TranslationApiClient.queryParam("packageName", packageName)
                        + TranslationApiClient.queryParam("engineType", engine.name())
                        + TranslationApiClient.queryParam("gameName", gameName)
                        + TranslationApiClient.queryParam("targetLanguage", language)
                        + TranslationApiClient.queryParam("versionCode", String.valueOf(versionCode))
                        + TranslationApiClient.queryParam("currentImagePatchVersion", String.valueOf(currentPatchVersion))
                        + TranslationApiClient.queryParam("sdkVersion", "1.0.0");
                // If the URL ends in '&', that last character is dropped before the GET; a null
                // body leaves config null.
                String body = TranslationApiClient.httpGet(url.endsWith("&") ? url.substring(0, url.length() - 1) : url);
                if (body != null) {
                    config = new JSONObject(body);
                }
            }
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("imageConfig failed: "));
        }
        // Checked again because the network call may take long enough for a newer request to
        // supersede this one.
        if (token != generation.get()) {
            return;
        }
        // A missing code counts as failure (1), and a missing supported flag counts as false.
        if (config == null || config.optInt("code", 1) != 0
                || !config.optBoolean("supported", false)) {
            AppLog.info("image policy unavailable config=" + (config == null ? "null"
                    : "code=" + config.optInt("code", -1) + " supported=" + config.optBoolean("supported", false)));
            // The cached early flags are cleared only when the backend answered with code 0 but
            // reported no support; a failed or unparsed request keeps them for the next start.
            if (config != null && config.optInt("code", 1) == 0
                    && (prefs.getBoolean("early_hook_allowed", false) || prefs.getBoolean("early_capture_enabled", false))) {
                prefs.edit().putBoolean("early_hook_allowed", false)
                        .putBoolean("early_capture_enabled", false).apply();
            }
            reporter.configure(false, "", engine.name(), versionCode, true);
            return;
        }
        JSONObject patch = config.optJSONObject("patch");
        boolean captureEnabled = config.optBoolean("captureEnabled", false);
        // A patch counts only when the backend enables it and either a remote or a stored version
        // exists: enabled with latestVersion 0 and nothing stored gives false.
        boolean hasPatch = patch != null && patch.optBoolean("enabled", false)
                && (patch.optInt("latestVersion", 0) > 0 || currentPatchVersion > 0);
        AppLog.info("image policy remote capture=" + captureEnabled
                + " patchEnabled=" + (patch != null && patch.optBoolean("enabled", false))
                + " latestVersion=" + (patch == null ? 0 : patch.optInt("latestVersion", 0))
                + " hasUpdate=" + (patch != null && patch.optBoolean("hasUpdate", false))
                + " downloadType=" + (patch == null ? "" : patch.optString("downloadType", ""))
                + " hasPatch=" + hasPatch + " storedVersion=" + currentPatchVersion);
        if ((captureEnabled || hasPatch) && !nativeInstalled) {
            nativeInstalled = installNativeRuntime();
            AppLog.info("image native runtime install for remote policy=" + nativeInstalled);
        }
        // Without the native runtime the reporter is configured off, and no patch update is
        // applied.
        if (!nativeInstalled) {
            AppLog.info("image capture disabled: native runtime not installed");
            reporter.configure(false, "", engine.name(), versionCode, true);
            return;
        }
        JSONObject limits = config.optJSONObject("limits");
        // The unmetered-only upload rule defaults to true when the limits object or the key is
        // missing.
        boolean unmetered = limits == null || limits.optBoolean("unmeteredOnly", true);
        // The update is applied before active patches are counted, so the counts and logs reflect
        // it.
        patchManager.applyUpdate(language, patch);
        boolean activePatch = !patchManager.cocosPathMap.isEmpty()
                || patchManager.nativeImageCount > 0;
        if (captureEnabled && activePatch) {
            AppLog.info("image capture remains enabled while image patch is active; patched captures will be filtered"
                    + " loadedLang=" + patchManager.activeLanguage
                    + " loadedVersion=" + patchManager.activeVersion
                    + " nativePatches=" + patchManager.nativeImageCount
                    + " cocosPatches=" + patchManager.cocosPathMap.size());
        }
        AppLog.info("image policy final capture=" + captureEnabled
                + " requestedCapture=" + captureEnabled
                + " activePatch=" + activePatch
                + " loadedVersion=" + patchManager.activeVersion
                + " nativePatches=" + patchManager.nativeImageCount
                + " cocosPatches=" + patchManager.cocosPathMap.size());
        // Cached for the next start, so hooks install early if capture or a patch is wanted;
        // preferences are written only when a value differs.
        boolean earlyHookAllowed = captureEnabled || hasPatch;
        boolean flagsChanged = prefs.getBoolean("early_hook_allowed", false) != earlyHookAllowed
                || prefs.getBoolean("early_capture_enabled", false) != captureEnabled;
        if (flagsChanged) {
            prefs.edit()
                    .putBoolean("early_hook_allowed", earlyHookAllowed)
                    .putBoolean("early_capture_enabled", captureEnabled)
                    .apply();
        }
        reporter.configure(captureEnabled, config.optString("uploadToken", ""),
                engine.name(), versionCode, unmetered);
    }

    /**
     * Adds ' activePatch=true' to log lines when the patch manager has any Cocos path or native
     * image loaded.
     */
    public String patchStatusSuffix() {
        boolean activePatch = !patchManager.cocosPathMap.isEmpty()
                || patchManager.nativeImageCount > 0;
        return activePatch ? " activePatch=true" : "";
    }

    /**
     * The runtime gets a directory under the app cache; the result is whatever the bridge install
     * returns.
     */
    public boolean installNativeRuntime() {
        File dir = new File(context.getCacheDir(), "gt_translation/image_capture/native");
        dir.mkdirs();
        return ImageNativeBridge.install(dir.getAbsolutePath());
    }
}
