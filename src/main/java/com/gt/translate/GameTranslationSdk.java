/*
 * Acts as the singleton entry point a game calls to translate its text: static methods forward to
 * INSTANCE, which initialize wires once into an auto-translate path (view tree, WebViews and
 * native engine hooks sharing autoPatchStore) and a screen-capture path (regionTranslator using
 * screenPatchStore). Each Activity passed to bindActivity is held weakly and run through engine
 * detection, whose result is copied into the one shared engineInfo and then drives native hook
 * installs, capture policy, font and texture patches. Retry chains on the main handler poll for
 * engine detection, hook installs, JS injection and WebViews; each carries a token and stops once
 * a newer chain bumps it or the bound Activity changes. Target languages are kept per mode in the
 * gt_translate preferences, and each change re-checks the backend for a patch on a worker thread.
 * init must run before attachActivity; before it, many calls do nothing or return empty values.
 */
package com.gt.translate;

import mitanor.capture.AutoCaptureController;
import mitanor.capture.BulkCaptureController;
import mitanor.capture.EngineRegistry;
import mitanor.capture.RuntimeCapturePolicy;
import mitanor.capture2.CancelToken;
import mitanor.capture2.CaptureOverlayLayout;
import mitanor.capture2.OverlayPresenter;
import mitanor.capture2.ScreenCapture;
import mitanor.capture2.ScreenTranslator;
import mitanor.capture2.TranslateTask;
import mitanor.api.TranslationApiClient;
import mitanor.font.FontPatchStore;
import mitanor.font.FontPatchManager;
import mitanor.font.UnityFontInstaller;
import mitanor.hook.CocosHookAdapter;
import mitanor.hook.HookStatus;
import mitanor.hook.NativeHookManager;
import mitanor.hook.UnityHookAdapter;
import mitanor.image.ImageCaptureCoordinator;
import mitanor.inject.CocosHook;
import mitanor.inject.ViewTranslator;
import mitanor.inject.WebViewInjector;
import mitanor.floating.FloatingTool;
import mitanor.patch.PatchLoader;
import mitanor.patch.TranslationPatch;
import mitanor.report.TermCollector;
import mitanor.sdk.ActivityTracker;
import mitanor.sdk.ErrorFormatter;
import mitanor.sdk.ScreenTranslateState;
import mitanor.sdk.TranslateCallbackWrapper;
import mitanor.text.SystemLocale;
import mitanor.text.TranslationManager;
import mitanor.util.AppLog;
import mitanor.util.ThreadUtils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.gt.translate.core.TranslateCallback;
import com.gt.translate.core.TranslationStatus;
import com.gt.translate.engine.EngineDetector;
import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.floating.FloatingToolManager;
import com.gt.translate.hook.EngineHookAdapter;
import com.gt.translate.hook.NativeBridge;
import com.gt.translate.hook.NativeHookExtension;
import com.gt.translate.inject.EgretBridge;
import com.gt.translate.model.Lang;
import com.gt.translate.model.LanguageOption;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game-facing entry point. Coordinates screen translate, engine-aware auto translate,
 * native capture, manual missing-term reporting, and backend language/status queries.
 */
public final class GameTranslationSdk {
    /**
     * The single shared instance; every static entry point forwards to it, so all the state below
     * is process-wide.
     */
    public static final GameTranslationSdk INSTANCE = new GameTranslationSdk();
    /**
     * Legacy single-language key: initialize migrates it into the two per-mode keys below, and
     * resolveStoredLanguage still falls back to it.
     */
    private static final String PREF_TARGET_LANGUAGE = "target_language";
    private static final String PREF_AUTO_TARGET_LANGUAGE = "auto_target_language";
    private static final String PREF_SCREEN_TARGET_LANGUAGE = "screen_target_language";
    /**
     * Cocos JS injection cadence: attempts up to JS_HOOK_RETRY_MAX wait 500 ms, later ones 1000
     * ms, and the chain ends at attempt 60, so about 10 s plus 40 s in all.
     */
    private static final long JS_HOOK_RETRY_MS = 500;
    private static final int JS_HOOK_RETRY_MAX = 20;
    private static final long JS_HOOK_RETRY_LONG_MS = 1000;
    private static final long JS_HOOK_RETRY_LONG_MAX = 60;
    /**
     * Engine redetection polls once a second for at most 90 attempts, about a minute and a half
     * after an unknown or plain-view detection.
     */
    private static final int ENGINE_RETRY_MAX = 90;
    private static final long ENGINE_RETRY_MS = 1000;
    private static final int EARLY_UNITY_REFRESH_MAX = 8;
    private static final int LATE_UNITY_REFRESH_INTERVAL = 30;
    /**
     * A scan burst queues six follow-up scans 200 ms apart after the immediate one, so seven scans
     * over about 1.2 s.
     */
    private static final long UNITY_SCAN_BURST_MS = 200;
    private static final int UNITY_SCAN_BURST_COUNT = 6;
    /**
     * Drained setter terms are flushed in one batch 3 s after the first drain that finds any.
     */
    private static final long UNITY_SETTER_FLUSH_DELAY_MS = 3000;

    public Context context;
    public GtConfig config;
    public TermCollector missingTermReporter;
    public EngineDetector engineDetector;
    public TranslationApiClient backendClient;
    public RuntimeCapturePolicy runtimeCapture;
    /**
     * Two stores over the same patchFileStore: the auto store serves views, WebViews, native hooks
     * and translateRuntimeText, the screen store serves screen capture, so the two modes can
     * target different languages.
     */
    public TranslationManager autoPatchStore;
    public TranslationManager screenPatchStore;
    public PatchLoader patchFileStore;
    public ImageCaptureCoordinator imageTexturePatch;
    public FontPatchManager fontPatch;
    public AutoCaptureController termBulkCapture;

    public final UnityFontInstaller unityFontInstaller = new UnityFontInstaller();
    public NativeHookManager nativeHook;
    public CocosHook cocosJsHook;
    public final EngineInfo engineInfo = new EngineInfo();
    /**
     * The active flag keeps a second request from starting a parallel burst; the remaining count
     * is the number of follow-up scans still to run.
     */
    public boolean unityScanBurstActive;
    public int unityScanBurstRemaining;
    public boolean unitySetterFlushScheduled;
    /**
     * Set by reportRuntimeDiagnostic; once true, the Cocos injection chain stops and no new one is
     * scheduled.
     */
    public boolean cocosJsHookInstalled;
    public ViewTranslator viewTranslator;
    public WebViewInjector webViewTranslator;
    public ScreenTranslator regionTranslator;
    public ScreenTranslateState floatingToolGate;
    public FloatingTool floatingTool;
    /**
     * Held weakly so the SDK does not keep a destroyed Activity alive; get() may return null at
     * any time.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    /**
     * Backend switch, default on; volatile so a write on one thread is seen by readers on others,
     * such as game threads calling translateRuntimeText.
     */
    public volatile boolean autoTranslateEnabled = true;
    /**
     * True between a start and a stop of auto translate; detectEngineOnActivity and the redetect
     * and Cocos retry chains check it.
     */
    public boolean autoTranslateActive;
    /**
     * Generation counters for the retry chains: bumping one makes every pending step that captured
     * an older value return without rescheduling.
     */
    public int h5AttachToken;
    public int engineRetryToken;
    public int unityInstallToken;
    /**
     * Ticks of the refresh chain; never reset in this file, so the early-reinstall window covers
     * only the first 8 ticks of the process, even when the chain is started again later.
     */
    public int unityRefreshCount;
    public int unityRefreshLogCount;
    public boolean unityRefreshScheduled;
    public int cocosInjectToken;
    /**
     * Latched once a UNITY or COCOS engine is detected and never cleared in this file.
     */
    public boolean assetScanDisabled;
    /**
     * Guards against a second initialize and makes bindActivity ignore activities until init has
     * finished wiring.
     */
    public boolean initialized;

    public interface LanguageListCallback {
        void onLanguages(List<LanguageOption> languages);
    }

    public static void init(Context context, GtConfig config) {
        INSTANCE.initialize(context, config);
    }

    public static void attachActivity(Activity activity) {
        INSTANCE.bindActivity(activity);
    }

    /**
     * A start while the backend switch is off is dropped, not deferred; turning the switch on
     * later starts auto translate only if the config enables it.
     */
    public static void startAutoTranslate() {
        GameTranslationSdk sdk = INSTANCE;
        if (!sdk.autoTranslateEnabled) {
            AppLog.info("auto translate: start ignored, backend switch is off");
            return;
        }
        sdk.startAutoTranslateInternal();
    }

    public static void stopAutoTranslate() {
        GameTranslationSdk sdk = INSTANCE;
        // Clearing the active flag stops pending redetect and Cocos injection steps, and bumping
        // h5AttachToken ends the WebView attach chain; native hooks and their refresh chains keep
        // running.
        sdk.autoTranslateActive = false;
        sdk.h5AttachToken++;
        ViewTranslator translator = sdk.viewTranslator;
        if (translator != null) {
            // Remove the view-tree listeners and restore every tracked view.
            translator.enabled = false;
            translator.detachListeners();
            Activity tracked = (Activity) translator.activityRef.get();
            if (tracked != null) {
                ViewTranslator.restoreOriginals(tracked.getWindow().getDecorView());
            }
            // Iterates a copy so detaching each root cannot disturb the loop over attachedViews.
            for (Object view : new ArrayList<>(translator.attachedViews)) {
                ViewTranslator.restoreOriginals((View) view);
                translator.detachRoot((View) view);
            }
            translator.preDrawListeners.clear();
            translator.layoutListeners.clear();
            translator.observers.clear();
            translator.pendingViews.clear();
            translator.attachedViews.clear();
            // Drops a scan already posted and clears frameScheduled so the next start can post a
            // fresh one.
            ThreadUtils.mainHandler.removeCallbacks(translator.scanTask);
            translator.frameScheduled = false;
        }
        AppLog.info("auto translate stopped");
    }

    public static void translateCurrentScreen(TranslateCallback callback) {
        // A null region asks the translator for the whole screen.
        INSTANCE.translateRegionAsync(null, callback);
    }

    public static void translateRegion(Rect rect, TranslateCallback callback) {
        INSTANCE.translateRegionAsync(rect, callback);
    }

    public static void clearScreenTranslation() {
        GameTranslationSdk sdk = INSTANCE;
        if (sdk.regionTranslator != null) {
            sdk.regionTranslator.clearOverlay();
        }
        if (sdk.floatingTool != null) {
            sdk.floatingTool.postSetCloseVisible(false);
        }
    }

    /**
     * Sends the collected terms to the backend right away.
     */
    public static void flushTerms() {
        GameTranslationSdk sdk = INSTANCE;
        if (sdk.missingTermReporter != null) {
            AppLog.info("flushTerms() invoked");
            sdk.missingTermReporter.flush();
            return;
        }
        AppLog.warn("flushTerms(): SDK not initialized (missingReporter null)");
    }

    public static void setTargetLanguage(String lang) {
        // Sets both modes at once and writes the code to both per-mode keys.
        INSTANCE.applyAutoAndScreenTargetLanguage(lang, false, true);
    }

    public static void setAutoTranslateTargetLanguage(String lang) {
        INSTANCE.applyAutoTargetLanguage(lang, false, true);
    }

    public static void setScreenTranslateTargetLanguage(String lang) {
        INSTANCE.applyScreenTargetLanguage(lang, false, true);
    }

    public static void followSystemLanguage(boolean enabled) {
        if (enabled && INSTANCE.context != null) {
            // Removing the keys, with persist false below, leaves nothing stored, so the next
            // initialize resolves again through the config target or the system language instead
            // of a saved code. Passing false does nothing at all.
            INSTANCE.getPreferences()
                    .edit()
                    .remove(PREF_TARGET_LANGUAGE)
                    .remove(PREF_AUTO_TARGET_LANGUAGE)
                    .remove(PREF_SCREEN_TARGET_LANGUAGE)
                    .apply();
            INSTANCE.applyAutoAndScreenTargetLanguage(SystemLocale.currentLanguage(), true, false);
        }
    }

    public static void followSystemLanguageForAutoTranslate(boolean enabled) {
        if (enabled && INSTANCE.context != null) {
            if (INSTANCE.context != null) {
                // Only the auto key is cleared; the screen target stays as stored.
                INSTANCE.getPreferences().edit().remove(PREF_AUTO_TARGET_LANGUAGE).apply();
            }
            INSTANCE.applyAutoTargetLanguage(SystemLocale.currentLanguage(), true, false);
        }
    }

    public static void followSystemLanguageForScreenTranslate(boolean enabled) {
        if (enabled && INSTANCE.context != null) {
            if (INSTANCE.context != null) {
                INSTANCE.getPreferences().edit().remove(PREF_SCREEN_TARGET_LANGUAGE).apply();
            }
            INSTANCE.applyScreenTargetLanguage(SystemLocale.currentLanguage(), true, false);
        }
    }

    public static List<LanguageOption> getLanguageOptions() {
        List<LanguageOption> options = new ArrayList<>();
        // The list starts with zh-CN, followed by whatever targets Lang has registered so far,
        // including any added from the backend.
        options.add(new LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        options.addAll(Lang.supportedTargets());
        return options;
    }

    /**
     * Same content as getLanguageOptions, converted to the floating tool's option type.
     */
    public static List<FloatingToolManager.LanguageOption> supportedLanguages() {
        List<FloatingToolManager.LanguageOption> options = new ArrayList<>();
        options.add(new FloatingToolManager.LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        for (LanguageOption option : Lang.supportedTargets()) {
            options.add(new FloatingToolManager.LanguageOption(option.code, option.label));
        }
        return options;
    }

    public static void refreshLanguageOptions(LanguageListCallback callback) {
        INSTANCE.requestLanguageList(callback);
    }

    public static void showFloatingTool() {
        if (INSTANCE.floatingTool != null) {
            INSTANCE.floatingTool.postAttachIfActivity();
        }
    }

    public static void hideFloatingTool() {
        if (INSTANCE.floatingTool != null) {
            INSTANCE.floatingTool.postResetState();
        }
    }

    public static void translateWebView(WebView webView) {
        if (INSTANCE.webViewTranslator != null && webView != null) {
            INSTANCE.webViewTranslator.attachWebView(webView);
        }
    }

    public static String translateRuntimeText(String sourceText, String source) {
        GameTranslationSdk sdk = INSTANCE;
        // Falls back to the input when the SDK is not initialized, the backend switch is off or
        // translation throws; a null input always returns an empty string.
        if (sdk.autoPatchStore != null && sourceText != null && sdk.autoTranslateEnabled) {
            try {
                // Calls without a source are attributed to "runtime".
                return sdk.autoPatchStore.translateBlock(sourceText, source == null ? "runtime" : source).target;
            } catch (Throwable error) {
                return sourceText;
            }
        }
        return sourceText == null ? "" : sourceText;
    }

    public static String getTargetLanguage() {
        TranslationManager store = INSTANCE.autoPatchStore;
        return store == null ? "" : store.languageTag;
    }

    public static String getAutoTranslateTargetLanguage() {
        TranslationManager store = INSTANCE.autoPatchStore;
        return store == null ? "" : store.languageTag;
    }

    public static String getScreenTranslateTargetLanguage() {
        TranslationManager store = INSTANCE.screenPatchStore;
        return store == null ? "" : store.languageTag;
    }

    public static TranslationStatus getTranslationStatus() {
        GameTranslationSdk sdk = INSTANCE;
        TranslationStatus status = new TranslationStatus();
        TranslationManager autoStore = sdk.autoPatchStore;
        if (autoStore != null) {
            status.targetLanguage = autoStore.languageTag;
            // Reads the patch for the current auto language through the shared loader; version 0
            // means no patch is stored.
            TranslationPatch patch = autoStore.patches.loadPatch(autoStore.languageTag);
            status.patchVersion = patch == null ? 0 : patch.version;
        }
        TranslationManager screenStore = sdk.screenPatchStore;
        if (screenStore != null) {
            status.screenTargetLanguage = screenStore.languageTag;
        }
        status.autoTranslateRunning = sdk.autoTranslateActive;
        status.engine = sdk.engineInfo;
        // True whenever an Activity is still bound; no system permission is queried.
        status.hasScreenPermission = sdk.activityRef.get() != null;
        boolean canDrawOverlay = false;
        FloatingTool tool = sdk.floatingTool;
        if (tool != null) {
            Activity host = tool.attachedActivity;
            // Overlay drawing counts as possible only when the floating tool's host window is
            // attached, that is, its decor view has a window token.
            if (host != null && host.getWindow() != null
                    && host.getWindow().getDecorView().getWindowToken() != null) {
                canDrawOverlay = true;
            }
        }
        status.canDrawOverlay = canDrawOverlay;
        NativeHookManager hook = sdk.nativeHook;
        if (hook != null) {
            status.nativeHookStatus = HookStatus.statusName(hook.state);
            EngineHookAdapter adapter = sdk.nativeHook.activeAdapter;
            status.nativeHookAdapter = adapter == null ? "" : adapter.name();
        }
        return status;
    }

    public static void reportRuntimeDiagnostic(String message) {
        if (message == null || message.isEmpty()) {
            return;
        }
        // A message containing this phrase sets cocosJsHookInstalled, which stops
        // retryCocosInjection and keeps later detections from scheduling new injections.
        if (message.contains("cocos js hook installed")) {
            INSTANCE.cocosJsHookInstalled = true;
        }
        AppLog.info("runtime js diag " + message);
    }

    // Backend auto-translate switch: off stops auto translate, on starts it when the config enables it.
    public final void setAutoTranslatePolicy(boolean enabled) {
        // A repeated value is ignored, so a policy refresh that reports the same switch state
        // neither restarts nor stops anything.
        if (autoTranslateEnabled == enabled) {
            return;
        }
        autoTranslateEnabled = enabled;
        AppLog.info("auto translate policy: " + (enabled ? "on" : "off"));
        if (!enabled) {
            // The same teardown as the game's own stop.
            stopAutoTranslate();
            return;
        }
        if (config != null && config.enableAutoTranslate) {
            startAutoTranslateInternal();
        }
    }

    public final void initialize(Context ctx, GtConfig cfg) {
        // A second init is ignored, even with a different config.
        if (initialized) {
            AppLog.warn("SDK already initialized");
            return;
        }
        if (ctx == null || cfg == null) {
            AppLog.warn("SDK init requires a non-null Context and GtConfig");
            return;
        }
        // Only run in the app's main process.
        boolean mainProcess;
        try {
            String current = null;
            // Application.getProcessName exists from API 28; older releases look up this pid among
            // the running app processes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                current = Application.getProcessName();
            } else {
                int myPid = android.os.Process.myPid();
                ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null && am.getRunningAppProcesses() != null) {
                    for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
                        if (p.pid == myPid) {
                            current = p.processName;
                            break;
                        }
                    }
                }
            }
            // Null when the process name cannot be determined: treat as the main process.
            mainProcess = current == null || current.equals(ctx.getPackageName());
        } catch (Exception e) {
            mainProcess = true;
        }
        if (!mainProcess) {
            AppLog.info("Not the main process; SDK init skipped");
            return;
        }
        // Keeps the application context so the singleton holds no Activity strongly.
        context = ctx.getApplicationContext() == null ? ctx : ctx.getApplicationContext();
        config = cfg;
        AppLog.verbose = cfg.verboseLog;

        // One-time migration: seed both per-mode keys from the single legacy `target_language`
        // pref when it holds a known code, without overwriting existing keys, then drop it.
        SharedPreferences legacy = getPreferences();
        String legacyValue = legacy.getString(PREF_TARGET_LANGUAGE, "");
        // Example: with the legacy key holding a known code and only the auto key already set, the
        // auto key is kept, the screen key receives the legacy code and the legacy key is removed.
        // An unknown legacy value is left where it is.
        if (legacyValue != null && Lang.isKnown(legacyValue)) {
            SharedPreferences.Editor editor = legacy.edit();
            if (!legacy.contains(PREF_AUTO_TARGET_LANGUAGE)) {
                editor.putString(PREF_AUTO_TARGET_LANGUAGE, legacyValue);
            }
            if (!legacy.contains(PREF_SCREEN_TARGET_LANGUAGE)) {
                editor.putString(PREF_SCREEN_TARGET_LANGUAGE, legacyValue);
            }
            editor.remove(PREF_TARGET_LANGUAGE).apply();
        }

        // Resolved after the migration, so both keys already carry any legacy value before the
        // fallbacks in resolveStoredLanguage apply.
        String autoTarget = resolveStoredLanguage(PREF_AUTO_TARGET_LANGUAGE);
        String screenTarget = resolveStoredLanguage(PREF_SCREEN_TARGET_LANGUAGE);

        GtConfig stableConfig = config;

        String packageName = context.getPackageName();

        // Construction order matters: the reporter needs the client, the capture policy needs
        // both, and both patch stores share patchFileStore and the reporter.
        backendClient = new TranslationApiClient(stableConfig.backendBaseUrl);
        patchFileStore = new PatchLoader(
                context,
                packageName,
                stableConfig.sourceLanguage);
        missingTermReporter = new TermCollector(context, backendClient);
        if (stableConfig.gameName != null && !stableConfig.gameName.isEmpty()) {
            missingTermReporter.gameName = stableConfig.gameName;
        }
        runtimeCapture = new RuntimeCapturePolicy(context, backendClient, missingTermReporter,
                packageName, stableConfig.gameName, stableConfig.enableRuntimeCapture);
        // The auto-translate switch is stored in the capture policy's prefs.
        autoTranslateEnabled = runtimeCapture.prefs.getBoolean("auto_translate_enabled", true);
        // The listener is attached only after the stored switch has been read, so the starting
        // value does not pass through setAutoTranslatePolicy and start or stop anything early.
        runtimeCapture.listener = this::setAutoTranslatePolicy;
        engineDetector = new EngineDetector(context);
        nativeHook = new NativeHookManager(stableConfig.enableNativeEngineHook);
        cocosJsHook = new CocosHook();
        autoPatchStore = new TranslationManager(patchFileStore, missingTermReporter, autoTarget);
        screenPatchStore = new TranslationManager(patchFileStore, missingTermReporter, screenTarget);

        // Apply the capture policy before the engine is known.
        runtimeCapture.refreshPolicy(EngineType.UNKNOWN.name());

        if (stableConfig.enableNativeEngineHook) {
            // Native hooks share autoPatchStore and so follow the auto target. termBulkCapture is
            // only built here, so with native hooks off it stays null and applyEngineToTermCapture
            // does nothing.
            NativeBridge.attachCore(autoPatchStore);
            NativeHookExtension.register(new CocosHookAdapter());
            NativeHookExtension.register(new UnityHookAdapter());
            termBulkCapture = new AutoCaptureController(backendClient,
                    new EngineRegistry(context, missingTermReporter, autoPatchStore),
                    packageName, stableConfig.gameName);
        }

        // Texture and font patches need an enabled backend client and start on the auto target;
        // later auto-language changes update them.
        if (stableConfig.enableImageTexturePatch && backendClient.isEnabled()) {
            imageTexturePatch = new ImageCaptureCoordinator(context, backendClient, packageName,
                    stableConfig.gameName, autoTarget);
        }
        if (stableConfig.enableFontPatch && backendClient.isEnabled()) {
            fontPatch = new FontPatchManager(context, backendClient, packageName,
                    stableConfig.gameName, autoTarget);
        }

        viewTranslator = new ViewTranslator(autoPatchStore);
        webViewTranslator = new WebViewInjector(context, autoPatchStore);
        // A canvas-only page reported by the injector switches the shared engine record to OCR
        // through useOcrFallback.
        webViewTranslator.listener = this::useOcrFallback;
        if (fontPatch != null) {
            // The font store is shared with WebViews and the Egret bridge; later font updates
            // reach WebViews, Cocos and Unity through onFontPatchChanged.
            webViewTranslator.font = fontPatch.store;
            EgretBridge.attachFontPatchManager(fontPatch.store);
            fontPatch.listener = this::onFontPatchChanged;
        }
        // Each view-tree scan also looks for WebViews to attach when the H5 hook is enabled.
        viewTranslator.scanCallback = view -> hookWebViewsIn(stableConfig, view);
        // The activity is read through the provider at capture time, so screen translation uses
        // whichever Activity is bound then.
        regionTranslator = new ScreenTranslator(
                context,
                screenPatchStore,
                backendClient,
                stableConfig.gameName,
                engineInfo,
                () -> currentActivity());

        floatingToolGate = new ScreenTranslateState(this);
        floatingTool = new FloatingTool(
                context,
                floatingToolGate);
        // Registers the tracker, built on this instance, for activity lifecycle events; a
        // non-Application context skips it and only logs a warning.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(
                    new ActivityTracker(this));
        } else {
            AppLog.warn("appContext is not Application; per-activity translation disabled");
        }

        // Backend language sync, cache warm-up and patch checks run off the main thread;
        // initialized is set right after queuing them, so they may still be running when init
        // returns.
        ThreadUtils.workerPool.execute(() -> runInitialTranslation(autoTarget, screenTarget));
        initialized = true;

        AppLog.info("SDK initialized: package=" + packageName
                + " autoTarget=" + autoTarget
                + " screenTarget=" + screenTarget);
        // Auto translate only starts when both the config and the backend switch allow it.
        if (stableConfig.enableAutoTranslate && autoTranslateEnabled) {
            startAutoTranslateInternal();
        } else if (stableConfig.enableAutoTranslate) {
            AppLog.info("auto translate: disabled by backend switch");
        }
        if (stableConfig.enableFloatingTool) {
            floatingTool.postAttachIfActivity();
        }
    }

    public final void startAutoTranslateInternal() {
        // Without init nothing starts and autoTranslateActive stays false.
        if (autoPatchStore == null) {
            return;
        }
        // With no bound Activity only the flag is set; the next bindActivity sees it in
        // detectEngineOnActivity and attaches the view translator then.
        autoTranslateActive = true;
        Activity current = activityRef.get();
        if (current != null) {
            ViewTranslator translator = viewTranslator;
            translator.enabled = true;
            translator.attachActivity(current);
            // frameScheduled keeps a single scan posted. The 32 ms delay lets the attach settle
            // before the first pass.
            if (translator.enabled && !translator.frameScheduled) {
                translator.frameScheduled = true;
                ThreadUtils.mainHandler.postDelayed(translator.scanTask, 32L);
            }
            // An H5 page attaches WebViews now, while an unknown or plain-view result is detected
            // again later. Each ++token cancels any pending chain of the same kind.
            if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
                attachH5WebViews(current, ++h5AttachToken, 0);
            } else if (config.enableH5Hook && (engineInfo.engineType == EngineType.UNKNOWN
                    || engineInfo.engineType == EngineType.ANDROID_VIEW)) {
                scheduleEngineRedetect(current, ++engineRetryToken, 1);
            }
            // Injection is retried until reportRuntimeDiagnostic confirms the hook or the attempts
            // run out.
            if (engineInfo.engineType == EngineType.COCOS && cocosJsHook != null && !cocosJsHookInstalled) {
                scheduleCocosJsInjection(current, ++cocosInjectToken, 1);
            }
        }
        AppLog.info("auto translate started");
    }

    // MARK: - Language helpers

    public final void applyAutoTargetLanguage(String language, boolean fromSystem, boolean persist) {
        // Returns with no effect when the SDK is not initialized or the code is empty or unknown
        // to Lang, so an unsupported code never reaches the preferences.
        if (autoPatchStore == null) {
            return;
        }
        if (language == null || language.isEmpty()) {
            return;
        }
        if (!Lang.isKnown(language)) {
            return;
        }
        if (persist && context != null && Lang.isKnown(language)) {
            getPreferences().edit().putString(PREF_AUTO_TARGET_LANGUAGE, language).apply();
        }
        // Cached translations are cleared only on a real change; the refreshes below run even when
        // the language is unchanged.
        if (!language.equals(autoPatchStore.languageTag)) {
            autoPatchStore.languageTag = language;
            autoPatchStore.memory.clear();
        }
        // Texture and font patches are forced to refresh for the new language.
        if (imageTexturePatch != null) {
            imageTexturePatch.targetLanguage = language;
            imageTexturePatch.requestRefresh(true);
        }
        if (fontPatch != null) {
            fontPatch.language = language;
            fontPatch.requestRefresh(true);
        }

        AppLog.info("auto target language -> " + language + (fromSystem ? " (system)" : ""));
        // The patch check runs on a worker; it may download a patch and later post onPatchUpdated.
        ThreadUtils.workerPool.execute(() -> checkAutoPatch(language));
        ViewTranslator translator = viewTranslator;
        if (translator != null && translator.enabled) {
            Activity current = (Activity) translator.activityRef.get();
            if (current != null) {
                // Resetting the trees and setting needsScan makes the next scan re-translate
                // every view under the new language. invalidate triggers that scan.
                ViewTranslator.restoreOriginals(current.getWindow().getDecorView());
                for (Object view : translator.listWindowRoots()) {
                    ViewTranslator.restoreOriginals((View) view);
                }
                translator.needsScan = true;
                current.getWindow().getDecorView().invalidate();
            }
        }
        // Re-injects the last WebView the injector handled, under the new language.
        if (webViewTranslator != null) {
            webViewTranslator.scheduleInject(webViewTranslator.lastWebView.get());
        }
        if (config != null && config.enableNativeEngineHook) {
            // Clear any cached translated strings in the native hooks and force a full re-translation of visible text
            NativeBridge.clearCache();
            // The burst only runs while the native hook is ACTIVE and an Activity is bound;
            // otherwise only the log line is written.
            requestUnityScanBurst("language-changed");
        }
    }

    public final void applyAutoAndScreenTargetLanguage(String language, boolean fromSystem, boolean persist) {
        // Requires both stores; without them neither mode changes.
        if (autoPatchStore == null || screenPatchStore == null) {
            return;
        }
        if (language == null || language.isEmpty()) {
            return;
        }
        if (!Lang.isKnown(language)) {
            return;
        }
        if (persist) {
            if (context != null && Lang.isKnown(language)) {
                getPreferences().edit().putString(PREF_AUTO_TARGET_LANGUAGE, language).apply();
            }
            if (context != null && Lang.isKnown(language)) {
                getPreferences().edit().putString(PREF_SCREEN_TARGET_LANGUAGE, language).apply();
            }
        }
        if (!language.equals(autoPatchStore.languageTag)) {
            autoPatchStore.languageTag = language;
            autoPatchStore.memory.clear();
        }
        if (imageTexturePatch != null) {
            imageTexturePatch.targetLanguage = language;
            imageTexturePatch.requestRefresh(true);
        }
        if (fontPatch != null) {
            fontPatch.language = language;
            fontPatch.requestRefresh(true);
        }

        if (regionTranslator != null) {
            // Takes and clears the pending task under the translator's monitor, the same lock
            // translateRegionInternal uses to swap tasks, so exactly one side takes a given task.
            CancelToken pending = null;
            synchronized (regionTranslator) {
                pending = regionTranslator.pendingTask;
                regionTranslator.pendingTask = null;
            }
            if (pending != null) {
                // The scan overlay is removed only when a task was in flight; any result overlay
                // is cleared either way.
                pending.cancel();
                regionTranslator.scanOverlay.removeScanOverlay();
            }
            regionTranslator.clearOverlay();
        }
        if (floatingTool != null) {
            // Resets the floating tool so it no longer shows a running or finished screen
            // translation.
            floatingTool.postSetCloseVisible(false);
            if (floatingToolGate != null) {
                floatingToolGate.busy = false;
                FloatingTool gateTool = floatingToolGate.sdk.floatingTool;
                if (gateTool != null) {
                    gateTool.postSetScreenTranslating(false);
                }
            } else {
                floatingTool.postSetScreenTranslating(false);
            }
        }

        if (!language.equals(screenPatchStore.languageTag)) {
            screenPatchStore.languageTag = language;
            screenPatchStore.memory.clear();
        }

        AppLog.info("auto + screen target language -> " + language + (fromSystem ? " (system)" : ""));
        // One backend check covers both modes, since they now share the language.
        ThreadUtils.workerPool.execute(() -> checkAutoAndScreenPatch(language));
        ViewTranslator translator = viewTranslator;
        if (translator != null && translator.enabled) {
            Activity current = (Activity) translator.activityRef.get();
            if (current != null) {
                ViewTranslator.restoreOriginals(current.getWindow().getDecorView());
                for (Object view : translator.listWindowRoots()) {
                    ViewTranslator.restoreOriginals((View) view);
                }
                translator.needsScan = true;
                current.getWindow().getDecorView().invalidate();
            }
        }
        if (webViewTranslator != null) {
            webViewTranslator.scheduleInject(webViewTranslator.lastWebView.get());
        }
        if (config != null && config.enableNativeEngineHook) {
            // Clear any cached translated strings in the native hooks and force a full re-translation of visible text
            NativeBridge.clearCache();
            requestUnityScanBurst("language-changed");
        }
    }

    /**
     * Only the screen path changes: views, WebViews, native hooks, texture and font patches keep
     * the auto language.
     */
    public final void applyScreenTargetLanguage(String language, boolean fromSystem, boolean persist) {
        if (screenPatchStore == null) {
            return;
        }
        if (language == null || language.isEmpty()) {
            return;
        }
        if (!Lang.isKnown(language)) {
            return;
        }
        if (persist && context != null && Lang.isKnown(language)) {
            getPreferences().edit().putString(PREF_SCREEN_TARGET_LANGUAGE, language).apply();
        }
        if (regionTranslator != null) {
            CancelToken pending = null;
            synchronized (regionTranslator) {
                pending = regionTranslator.pendingTask;
                regionTranslator.pendingTask = null;
            }
            if (pending != null) {
                pending.cancel();
                regionTranslator.scanOverlay.removeScanOverlay();
            }
            regionTranslator.clearOverlay();
        }
        if (floatingTool != null) {
            floatingTool.postSetCloseVisible(false);
            if (floatingToolGate != null) {
                floatingToolGate.busy = false;
                FloatingTool gateTool = floatingToolGate.sdk.floatingTool;
                if (gateTool != null) {
                    gateTool.postSetScreenTranslating(false);
                }
            } else {
                floatingTool.postSetScreenTranslating(false);
            }
        }
        if (!language.equals(screenPatchStore.languageTag)) {
            screenPatchStore.languageTag = language;
            screenPatchStore.memory.clear();
        }
        AppLog.info("screen target language -> " + language + (fromSystem ? " (system)" : ""));
        ThreadUtils.workerPool.execute(() -> checkScreenPatch(language));
    }

    /**
     * Re-reads the auto and screen targets in initialize's order (stored key, legacy key, explicit
     * config target, system language, "en").
     */
    public final void syncLanguagesFromPrefs() {
        if (autoPatchStore == null || screenPatchStore == null || context == null) {
            return;
        }
        String autoLang = resolveStoredLanguage(PREF_AUTO_TARGET_LANGUAGE);
        String screenLang = resolveStoredLanguage(PREF_SCREEN_TARGET_LANGUAGE);
        // resolveStoredLanguage can return "en" without checking it against Lang, so the result is
        // checked again here; a store is only reset when its language really changes.
        if (!Lang.isKnown(autoLang)) {
            autoLang = "en";
        }
        if (!Lang.isKnown(screenLang)) {
            screenLang = "en";
        }
        if (!autoLang.equals(autoPatchStore.languageTag)) {
            autoPatchStore.languageTag = autoLang;
            autoPatchStore.memory.clear();
        }
        if (!screenLang.equals(screenPatchStore.languageTag)) {
            screenPatchStore.languageTag = screenLang;
            screenPatchStore.memory.clear();
        }
    }

    /**
     * Static so it can warm any store; the loaded count is logged only when positive, and any
     * failure is logged and swallowed so warm-up cannot break init or a patch update.
     */
    public static void warmPatchCache(TranslationManager store, String name, String reason) {
        if (store == null) {
            return;
        }
        try {
            int loaded = store.loadPatches();
            if (loaded > 0) {
                AppLog.info("Warmed " + name + " translation patch cache (" + reason + ") entries=" + loaded);
            }
        } catch (Throwable error) {
            ErrorFormatter.logError(error,
                    new StringBuilder().append(name).append(" patch cache warm failed (").append(reason).append("): "));
        }
    }

    // MARK: - Activity binding

    public final void bindActivity(Activity activity) {
        if (activity == null) {
            AppLog.warn("attachActivity requires a non-null Activity");
            return;
        }
        // Rejected rather than queued, so an Activity attached before init is not remembered.
        if (!initialized) {
            AppLog.warn("attachActivity ignored: call init(Context, GtConfig) first");
            return;
        }
        // Calls from other threads are re-posted to the main thread, where the rest of this method
        // runs.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.mainHandler.post(() -> bindActivity(activity));
            return;
        }
        Activity previous = activityRef.get();
        // Switching to a different Activity clears a visible screen-translation overlay so the
        // previous screen's result is not left showing.
        if (previous != null && previous != activity && regionTranslator != null && regionTranslator.hasOverlay()) {
            clearScreenTranslation();
        }
        activityRef = new WeakReference<>(activity);
        if (floatingTool != null) {
            floatingTool.postActivityResumed(activity);
        }
        detectEngineOnActivity(activity);
        AppLog.info("Activity attached: " + activity.getClass().getName());
    }

    public final void detectEngineOnActivity(Activity activity) {
        EngineInfo detected = engineDetector.detect(activity);
        // Update the shared EngineInfo in place; other components hold this same instance.
        engineInfo.engineType = detected.engineType;
        engineInfo.engineVersion = detected.engineVersion;
        engineInfo.supportLevel = detected.supportLevel;
        engineInfo.selectedStrategy = detected.selectedStrategy;
        engineInfo.fallbackReason = detected.fallbackReason;
        engineInfo.runtimeFeatures.clear();
        engineInfo.runtimeFeatures.addAll(detected.runtimeFeatures);
        // Keeps the reporter's engine type in step with the shared record.
        missingTermReporter.engineType = engineInfo.engineType;
        if (runtimeCapture != null) {
            // Re-apply the capture policy now that the engine is known.
            runtimeCapture.refreshPolicy(engineInfo.engineType.name());
        }
        // Forced here on every attach, unlike retryEngineDetection, which forces refreshes only
        // when the type changed.
        applyEngineToTermCapture(true);
        if (imageTexturePatch != null) {
            imageTexturePatch.engineType = engineInfo == null ? EngineType.UNKNOWN : engineInfo.engineType;
            imageTexturePatch.requestRefresh(true);
        }
        applyEngineToFontPatch(true);

        // One-way latch: set on the first UNITY or COCOS detection and logged once.
        if (!assetScanDisabled && autoPatchStore != null && (engineInfo.engineType == EngineType.UNITY || engineInfo.engineType == EngineType.COCOS)) {
            assetScanDisabled = true;
            AppLog.info("runtime asset term scan disabled for " + engineInfo.engineType);
        }
        if (config.enableNativeEngineHook
                && (engineInfo.engineType == EngineType.UNITY || engineInfo.engineType == EngineType.COCOS)) {
            // On success a UNITY engine gets an immediate scan burst and the refresh chain; a
            // failed UNITY install starts a fresh retry chain, while a failed COCOS install is not
            // retried here.
            if (nativeHook.tryInstall(activity, engineInfo, autoPatchStore)) {
                if (engineInfo.engineType == EngineType.UNITY) {
                    requestUnityScanBurst("activity-resumed");
                    scheduleUnityRefresh();
                }
            } else if (engineInfo.engineType == EngineType.UNITY) {
                scheduleUnityInstallRetry(activity, ++unityInstallToken, 1);
            }
        }
        // The engine work above runs on every attach; the view translator, WebView and injection
        // chains below run only while auto translate is active.
        if (!autoTranslateActive) {
            return;
        }
        ViewTranslator translator = viewTranslator;
        translator.enabled = true;
        translator.attachActivity(activity);
        if (translator.enabled && !translator.frameScheduled) {
            translator.frameScheduled = true;
            ThreadUtils.mainHandler.postDelayed(translator.scanTask, 32L);
        }
        if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
            attachH5WebViews(activity, ++h5AttachToken, 0);
        } else if (config.enableH5Hook && (engineInfo.engineType == EngineType.UNKNOWN
                || engineInfo.engineType == EngineType.ANDROID_VIEW)) {
            scheduleEngineRedetect(activity, ++engineRetryToken, 1);
        }
        if (engineInfo.engineType == EngineType.COCOS && cocosJsHook != null && !cocosJsHookInstalled) {
            scheduleCocosJsInjection(activity, ++cocosInjectToken, 1);
        }
    }

    public final void useOcrFallback() {
        // Overwrites only type, support level, strategy and reason; version and runtime features
        // keep their detected values, and a later detection can replace the record again.
        engineInfo.engineType = EngineType.H5_CANVAS;
        engineInfo.supportLevel = EngineInfo.SupportLevel.OCR_ONLY;
        engineInfo.selectedStrategy = "OCR_OVERLAY";
        engineInfo.fallbackReason = "canvas/webgl H5 has no DOM text; use OCR";
        applyEngineToTermCapture(true);
        if (imageTexturePatch != null) {
            imageTexturePatch.engineType = engineInfo == null ? EngineType.UNKNOWN : engineInfo.engineType;
            imageTexturePatch.requestRefresh(true);
        }
        applyEngineToFontPatch(true);
        AppLog.info("Switched to OCR fallback for canvas H5");
    }

    public final void requestUnityScanBurst(String reason) {
        Activity current = currentActivity();
        if (nativeHook != null
                && nativeHook.state == HookStatus.ACTIVE
                && current != null
                && !current.isFinishing()) {
            // One scan is queued on every call; the timed burst starts only if none is running, so
            // overlapping requests neither stack nor extend bursts.
            NativeBridge.queueUnityMainScan(current);
            if (!unityScanBurstActive && nativeHook != null && nativeHook.state == HookStatus.ACTIVE) {
                unityScanBurstActive = true;
                unityScanBurstRemaining = UNITY_SCAN_BURST_COUNT;
                scheduleUnityScanBurst();
            }
        }
        AppLog.info("Unity visible-text scan burst requested: " + reason);
    }

    public final void scheduleUnityScanBurst() {
        ThreadUtils.mainHandler.postDelayed(this::runUnityScanBurstStep, UNITY_SCAN_BURST_MS);
    }

    private void runUnityScanBurstStep() {
        if (nativeHook == null || nativeHook.state != HookStatus.ACTIVE) {
            unityScanBurstActive = false;
            return;
        }
        Activity current = currentActivity();
        if (current != null && !current.isFinishing()) {
            NativeBridge.queueUnityMainScan(current);
        }
        // The count drops even when the activity is finishing and no scan was queued, so a burst
        // always ends after its budget. If the hook leaves ACTIVE, the burst ends early and the
        // active flag is cleared so a later request can start a new one.
        if (--unityScanBurstRemaining > 0) {
            scheduleUnityScanBurst();
        } else {
            unityScanBurstActive = false;
        }
    }

    /**
     * The flag keeps at most one refresh tick pending. Once the hook leaves ACTIVE, the chain
     * stops and the flag is clear, so the next successful install can start it again.
     */
    public final void scheduleUnityRefresh() {
        if (unityRefreshScheduled
                || nativeHook == null
                || nativeHook.state != HookStatus.ACTIVE) {
            return;
        }
        unityRefreshScheduled = true;
        ThreadUtils.mainHandler.postDelayed(this::refreshUnityHooks, 1000);
    }

    /**
     * Runs about once a second for as long as the hook stays ACTIVE. Captured setter terms are
     * drained on every tick. The hooks are reinstalled only on ticks 1 to 8
     * (EARLY_UNITY_REFRESH_MAX) and then on every 30th tick (30, 60, 90, ...), which is roughly
     * every 30 s after the first 8 s.
     */
    private void refreshUnityHooks() {
        unityRefreshScheduled = false;
        if (nativeHook == null || nativeHook.state != HookStatus.ACTIVE) {
            return;
        }
        // Setter captures are drained on every tick, even when no Activity is bound or the tick
        // does no reinstall.
        int captured = NativeBridge.drainCapturedTerms();
        if (captured > 0) {
            AppLog.info("Drained " + captured + " Unity setter capture events");
            scheduleUnitySetterFlush();
        }
        unityRefreshCount++;
        Activity current = currentActivity();
        // Example: ticks 1 to 8 are early, ticks 9 to 29 only drain, tick 30 is periodic, then 60
        // and so on.
        boolean early = unityRefreshCount <= EARLY_UNITY_REFRESH_MAX;
        boolean periodic = unityRefreshCount % LATE_UNITY_REFRESH_INTERVAL == 0;
        if (current != null && !current.isFinishing() && (early || periodic)) {
            unityRefreshLogCount++;
            AppLog.info("Refreshing Unity hooks for late-loaded/restored methods #" + unityRefreshLogCount);
            NativeBridge.queueUnityMainInstall(current);
            // The font bundle is queued for install only on ticks where publishBundle returns
            // true.
            if (unityFontInstaller.publishBundle()) {
                NativeBridge.queueUnityMainFontInstall(current);
            }
        }
        // Rescheduling goes through scheduleUnityRefresh, which ends the chain once the hook is no
        // longer ACTIVE.
        scheduleUnityRefresh();
    }

    public final void scheduleUnitySetterFlush() {
        // Further drains within the 3 s window neither delay nor add a flush; the one pending
        // flush sends everything collected so far.
        if (unitySetterFlushScheduled || missingTermReporter == null) {
            return;
        }
        unitySetterFlushScheduled = true;
        ThreadUtils.mainHandler.postDelayed(this::flushUnitySetterCaptures, UNITY_SETTER_FLUSH_DELAY_MS);
    }

    private void flushUnitySetterCaptures() {
        unitySetterFlushScheduled = false;
        if (missingTermReporter != null) {
            AppLog.info("Flushing Unity setter captures");
            missingTermReporter.flush();
        }
    }

    // MARK: - Screen translation

    public final void translateRegionAsync(Rect region, TranslateCallback callback) {
        // Reports the uninitialized state through the callback; a null callback gets nothing.
        if (regionTranslator == null) {
            if (callback != null) {
                callback.onError("SDK not initialized");
            }
            return;
        }
        TranslateCallback guarded = new TranslateCallbackWrapper(this, callback);
        Runnable afterHide = null;
        // With a floating tool the work is handed to postHideForDrag and afterHide, passed on to
        // the capture, brings the float view back; without a tool the work runs at once on the
        // calling thread.
        if (floatingTool != null) {
            afterHide = () -> floatingTool.postRevealFloatView();
        }
        Runnable finalAfterHide = afterHide;
        Runnable work = () -> translateRegionInternal(region, guarded, finalAfterHide);
        if (floatingTool != null) {
            floatingTool.postHideForDrag(work);
        } else {
            work.run();
        }
    }

    private void translateRegionInternal(Rect region, TranslateCallback callback, Runnable afterHide) {
        if (region == null) {
            // Full-screen capture is left to the translator; only the region path below tears down
            // the old overlay here.
            regionTranslator.startCapture(null, callback, afterHide);
        } else {
            ScreenTranslator translator = regionTranslator;
            // Remove any overlay still showing from the previous capture.
            OverlayPresenter presenter = translator.overlayHost;
            CaptureOverlayLayout overlay = presenter.overlayView;
            if (overlay != null) {
                presenter.overlayView = null;
                ViewGroup parent = (ViewGroup) overlay.getParent();
                if (parent != null) {
                    try {
                        parent.removeView(overlay);
                    } catch (Exception ignored) {
                    }
                }
                // The image view is cleared before the bitmap is recycled so it never draws a
                // recycled bitmap.
                overlay.imageView.setImageDrawable(null);
                Bitmap bitmap = overlay.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                overlay.bitmap = null;
            }
            translator.scanOverlay.removeScanOverlay();
            // The new token replaces the pending one under the translator's monitor; the old task
            // is cancelled outside the lock.
            CancelToken token = new CancelToken();
            CancelToken previous;
            synchronized (translator) {
                previous = translator.pendingTask;
                translator.pendingTask = token;
            }
            if (previous != null) {
                previous.cancel();
            }
            Activity activity = translator.activityProvider.getActivity();
            // The task carries the token, so a later capture or a language change can cancel it.
            ScreenCapture.INSTANCE.capture(activity, new TranslateTask(translator, afterHide, token, region, callback));
        }
    }

    // MARK: - Language listing

    /**
     * Fetches the backend language list on a worker thread and posts the result to the main thread.
     */
    public final void requestLanguageList(LanguageListCallback callback) {
        // With the backend off the callback still gets the local list, posted to the main thread;
        // with it on, the fetch runs even for a null callback and still registers any remote
        // targets.
        if (backendClient != null && backendClient.isEnabled()) {
            ThreadUtils.workerPool.execute(() -> loadLanguageOptions(callback));
        } else if (callback != null) {
            ThreadUtils.mainHandler.post(() -> deliverLanguageOptions(callback));
        }
    }

    private void loadLanguageOptions(LanguageListCallback callback) {
        if (backendClient != null && backendClient.isEnabled()) {
            List<LanguageOption> remote = backendClient.fetchLanguages();
            // An empty remote list leaves the registered targets as they were.
            if (!remote.isEmpty()) {
                Lang.registerTargets(remote);
            }
        }
        // Re-resolves the stored languages against the possibly larger known set before the list
        // is built.
        syncLanguagesFromPrefs();
        List<LanguageOption> options = new ArrayList<>();
        options.add(new LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        options.addAll(Lang.supportedTargets());
        if (callback != null) {
            ThreadUtils.mainHandler.post(() -> callback.onLanguages(options));
        }
    }

    private void deliverLanguageOptions(LanguageListCallback callback) {
        List<LanguageOption> options = new ArrayList<>();
        options.add(new LanguageOption("zh-CN", Lang.labelOf("zh-CN")));
        options.addAll(Lang.supportedTargets());
        callback.onLanguages(options);
    }

    public final void scheduleEngineRedetect(Activity activity, int token, int attempt) {
        ThreadUtils.mainHandler.postDelayed(() -> retryEngineDetection(activity, token, attempt), ENGINE_RETRY_MS);
    }

    private void retryEngineDetection(Activity activity, int token, int attempt) {
        // Stops when auto translate was stopped, a newer redetect chain started, another Activity
        // was bound or this one is finishing.
        if (!autoTranslateActive || activity == null || token != engineRetryToken
                || activityRef.get() != activity || activity.isFinishing()) {
            return;
        }
        EngineInfo ei = engineDetector.detect(activity);
        // engineChanged decides whether term capture, texture and font refreshes are forced; an
        // unchanged type still triggers an unforced refresh.
        boolean engineChanged = ei.engineType != engineInfo.engineType;
        engineInfo.engineType = ei.engineType;
        engineInfo.engineVersion = ei.engineVersion;
        engineInfo.supportLevel = ei.supportLevel;
        engineInfo.selectedStrategy = ei.selectedStrategy;
        engineInfo.fallbackReason = ei.fallbackReason;
        engineInfo.runtimeFeatures.clear();
        engineInfo.runtimeFeatures.addAll(ei.runtimeFeatures);
        missingTermReporter.engineType = engineInfo.engineType;
        if (runtimeCapture != null) {
            runtimeCapture.refreshPolicy(engineInfo.engineType.name());
        }
        applyEngineToTermCapture(engineChanged);
        if (imageTexturePatch != null) {
            imageTexturePatch.engineType = engineInfo == null ? EngineType.UNKNOWN : engineInfo.engineType;
            imageTexturePatch.requestRefresh(engineChanged);
        }
        applyEngineToFontPatch(engineChanged);

        if (!assetScanDisabled && autoPatchStore != null && (engineInfo.engineType == EngineType.UNITY || engineInfo.engineType == EngineType.COCOS)) {
            assetScanDisabled = true;
            AppLog.info("runtime asset term scan disabled for " + engineInfo.engineType);
        }
        if (config.enableNativeEngineHook
                && (engineInfo.engineType == EngineType.UNITY || engineInfo.engineType == EngineType.COCOS)) {
            if (nativeHook.tryInstall(activity, engineInfo, autoPatchStore)) {
                if (engineInfo.engineType == EngineType.UNITY) {
                    requestUnityScanBurst("engine-detected");
                    scheduleUnityRefresh();
                }
            } else if (engineInfo.engineType == EngineType.UNITY) {
                scheduleUnityInstallRetry(activity, ++unityInstallToken, 1);
            }
        }
        // An H5 page ends the redetect chain here, before the Cocos and unknown-engine checks.
        if (config.enableH5Hook && engineInfo.engineType == EngineType.H5_DOM) {
            AppLog.info("H5 detected on retry #" + attempt + (engineChanged ? " (engine changed)" : ""));
            attachH5WebViews(activity, ++h5AttachToken, 0);
            return;
        }
        if (engineInfo.engineType == EngineType.COCOS && cocosJsHook != null && !cocosJsHookInstalled) {
            scheduleCocosJsInjection(activity, ++cocosInjectToken, 1);
        }
        // Any other known engine ends the chain; only UNKNOWN and ANDROID_VIEW keep polling, up to
        // attempt 90, keeping the same token.
        if (engineInfo.engineType != EngineType.UNKNOWN && engineInfo.engineType != EngineType.ANDROID_VIEW) {
            return;
        }
        if (attempt < ENGINE_RETRY_MAX) {
            scheduleEngineRedetect(activity, token, attempt + 1);
        }
    }

    public final void scheduleUnityInstallRetry(Activity activity, int token, int attempt) {
        // Attempts 1 to 40 wait 250 ms and 41 to 60 wait 1 s, so with the cap in retryUnityInstall
        // the chain lasts about 10 s + 20 s = 30 s.
        long delay = attempt <= 40 ? 250 : 1000;
        ThreadUtils.mainHandler.postDelayed(() -> retryUnityInstall(activity, token, attempt), delay);
    }

    private void retryUnityInstall(Activity activity, int token, int attempt) {
        // This chain does not check autoTranslateActive, so it keeps running after
        // stopAutoTranslate.
        if (activity == null || token != unityInstallToken || activityRef.get() != activity || activity.isFinishing()) {
            return;
        }
        // Gives up once a later detection has changed the engine type away from UNITY.
        if (engineInfo.engineType != EngineType.UNITY) {
            return;
        }
        if (nativeHook.tryInstall(activity, engineInfo, autoPatchStore)) {
            AppLog.info("Unity native capture active on install retry #" + attempt);
            if (engineInfo.engineType == EngineType.UNITY) {
                requestUnityScanBurst("hook-installed");
                scheduleUnityRefresh();
            }
            return;
        }
        if (attempt >= 60) {
            AppLog.warn("Unity native capture install timed out after " + attempt + " retries");
            return;
        }
        scheduleUnityInstallRetry(activity, token, attempt + 1);
    }

    public final void scheduleCocosJsInjection(Activity activity, int token, int attempt) {
        // Example: attempt 20 waits 500 ms, attempt 21 waits 1000 ms.
        long delay = attempt <= JS_HOOK_RETRY_MAX ? JS_HOOK_RETRY_MS : JS_HOOK_RETRY_LONG_MS;
        ThreadUtils.mainHandler.postDelayed(() -> retryCocosInjection(activity, token, attempt), delay);
    }

    private void retryCocosInjection(Activity activity, int token, int attempt) {
        if (!autoTranslateActive || activity == null || token != cocosInjectToken
                || cocosJsHookInstalled
                || activityRef.get() != activity || activity.isFinishing()) {
            return;
        }
        if (engineInfo.engineType != EngineType.COCOS) {
            return;
        }
        boolean injected = false;
        // inject can be dispatched on many attempts; the chain continues until
        // reportRuntimeDiagnostic sets cocosJsHookInstalled or attempt 60 is reached.
        if (cocosJsHook != null) {
            injected = cocosJsHook.inject(context);
        }
        if (injected) {
            AppLog.info("Cocos JS hook AAR injection dispatched on retry #" + attempt);
        }
        if (!cocosJsHookInstalled && attempt < JS_HOOK_RETRY_LONG_MAX) {
            scheduleCocosJsInjection(activity, token, attempt + 1);
        } else if (!cocosJsHookInstalled) {
            AppLog.warn("Cocos JS hook AAR injection timed out after " + attempt + " retries");
        }
    }

    private void retryH5Attach(Activity activity, int token, int attempt) {
        // Each retry advances the attempt by one and keeps the original token.
        attachH5WebViews(activity, token, attempt + 1);
    }

    public final void attachH5WebViews(Activity activity, int token, int attempt) {
        // Same guard as the other chains: a newer token, another bound Activity or a finishing one
        // ends it.
        if (activity == null || token != h5AttachToken || activityRef.get() != activity || activity.isFinishing()) {
            return;
        }
        boolean found = false;
        if (webViewTranslator != null) {
            View root = activity.getWindow().getDecorView();
            ArrayList<WebView> list = new ArrayList<>();
            // Every WebView found under the decor view is attached again on each pass.
            WebViewInjector.collectWebViews(root, list);
            for (WebView wv : list) {
                webViewTranslator.attachWebView(wv);
            }
            found = !list.isEmpty();
        }
        if (found) {
            AppLog.info("H5 attach retry #" + attempt + " attached");
        }
        // Passes continue once a second whatever was found: attempts 0 through 30, 31 passes over
        // about 30 s, unless the token or Activity changes.
        if (attempt < 30) {
            ThreadUtils.mainHandler.postDelayed(() -> retryH5Attach(activity, token, attempt), 1000);
        }
    }

    /**
     * Same collection as attachH5WebViews, but over the root the view translator is scanning, with
     * no retry.
     */
    private void hookWebViewsIn(GtConfig cfg, View root) {
        if (cfg.enableH5Hook && webViewTranslator != null) {
            ArrayList<WebView> list = new ArrayList<>();
            WebViewInjector.collectWebViews(root, list);
            for (WebView wv : list) {
                webViewTranslator.attachWebView(wv);
            }
            if (!list.isEmpty()) {
                // Nothing is logged per discovered WebView.
            }
        }
    }

    public final void applyEngineToTermCapture(boolean refresh) {
        AutoCaptureController capture = termBulkCapture;
        if (capture == null) {
            return;
        }
        EngineInfo info = engineInfo;
        // Locking the controller keeps the engine swap and old-engine teardown together; refresh
        // is called after the lock is released.
        synchronized (capture) {
            // A null engine record counts as UNKNOWN and gives the controller a fresh empty
            // EngineInfo.
            EngineType type = info == null ? EngineType.UNKNOWN : info.engineType;
            capture.engineInfo = info == null ? new EngineInfo() : info;
            if (capture.engineType != type) {
                // Engine changed: drop the bulk capture that was running for the previous engine.
                BulkCaptureController bulk = capture.activeEngine;
                if (bulk != null) {
                    bulk.setEnabled(false);
                    NativeBridge.discardBulkCapturedTerms();
                    bulk.scanner.reset();
                    TermCollector reporter = bulk.callbacks;
                    if (reporter != null) {
                        // Removes terms under these bulk-capture source tags so the reporter no
                        // longer holds the old engine's bulk captures.
                        reporter.removeTerms(Arrays.asList(new String[]{"native:sqlite-bulk-capture",
                                "native:unity-bulk-capture", "native:unity-asset-bulk-capture"}));
                    }
                    capture.activeEngine = null;
                }
                capture.lastRefreshMillis = 0L;
                capture.refreshGeneration++;
                capture.engineType = type;
            }
        }
        termBulkCapture.refresh(refresh);
    }

    public final void applyEngineToFontPatch(boolean refresh) {
        FontPatchManager manager = fontPatch;
        if (manager == null) {
            return;
        }
        EngineType type = engineInfo == null ? EngineType.UNKNOWN : engineInfo.engineType;
        // applyEarlyFont runs only on a real change. A refresh is requested every time, and
        // refresh says whether to force it.
        if (type != manager.engineType) {
            manager.engineType = type;
            manager.applyEarlyFont();
        }
        fontPatch.requestRefresh(refresh);
    }

    private void onFontPatchChanged(FontPatchStore patch) {
        WebViewInjector injector = webViewTranslator;
        // Iterates over a copy of the attached WebViews. The activity passed to unityFontInstaller is
        // null when none is bound.
        for (WebView view : new ArrayList<>(injector.attachedViews)) {
            // Pushes the new font to each attached WebView.
            injector.pushFontIfNeeded(view);
        }
        // The same patch goes to the Cocos side by file path and to the Unity installer as a
        // bundle.
        NativeBridge.setCocosFont(patch.ttfPath);
        unityFontInstaller.applyBundle(patch, activityRef.get());
    }

    private void runInitialTranslation(String initialAutoTarget, String initialScreenTarget) {
        // Push registered languages from backend if available
        if (backendClient != null && backendClient.isEnabled()) {
            List<LanguageOption> remote = backendClient.fetchLanguages();
            if (!remote.isEmpty()) {
                Lang.registerTargets(remote);
            }
        }
        // Syncing after registration lets stored codes that only the backend knows become valid
        // before the caches are warmed.
        syncLanguagesFromPrefs();
        warmPatchCache(autoPatchStore, "auto", "init");
        warmPatchCache(screenPatchStore, "screen", "init");
        if (backendClient != null
                && backendClient.isEnabled()
                && context != null
                && config != null) {
            try {
                // Registers the game through the runtime-terms call with an empty items array,
                // using whatever engine is recorded at this moment.
                JSONObject gameDef = new JSONObject();
                gameDef.put("packageName", context.getPackageName());
                gameDef.put("gameName", config.gameName == null ? "" : config.gameName);
                gameDef.put("engineType", engineInfo.engineType == null ? "UNKNOWN" : engineInfo.engineType.name());
                gameDef.put("items", new JSONArray());
                backendClient.reportRuntimeTerms(gameDef);
                AppLog.info("backend game registration sent");
            } catch (Exception e) {
                ErrorFormatter.logError(e, new StringBuilder("backend game registration failed: "));
            }
        }
        // Uses the languages after sync, falling back to those resolved in initialize if a store
        // is missing.
        String autoLang = autoPatchStore == null ? initialAutoTarget : autoPatchStore.languageTag;
        String screenLang = screenPatchStore == null ? initialScreenTarget : screenPatchStore.languageTag;
        checkPatch(autoLang);
        // Equal languages are checked only once.
        if (!screenLang.equals(autoLang)) {
            checkPatch(screenLang);
        }
    }

    public final void checkPatch(String targetLang) {
        if (backendClient == null || !backendClient.isEnabled()) {
            return;
        }
        try {
            // The backend is called for every target; whether it is a supported target only
            // matters after the call.
            boolean supportedTarget = Lang.isSupportedTarget(targetLang);
            TranslationPatch cached = patchFileStore.loadPatch(targetLang);
            // Version 0 tells the backend nothing is cached for this language.
            int currentVersion = cached == null ? 0 : cached.version;
            String packageName = context.getPackageName();
            int appVersionCode = 0;
            String appVersionName = "";
            try {
                PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
                appVersionName = pi.versionName == null ? "" : pi.versionName;
                // Failure to read package info leaves code 0 and an empty name.
                appVersionCode = pi.versionCode;
            } catch (Exception ignored) {
                // Keep the backend check working even when package info is unavailable.
            }
            // The country of the configuration's primary locale; an empty string when the locale
            // has none.
            String countryCode = context.getResources().getConfiguration().locale.getCountry();
            JSONObject response = backendClient.checkPatch(
                    packageName,
                    config.sourceLanguage,
                    targetLang,
                    currentVersion,
                    engineInfo.engineType.name(),
                    appVersionCode,
                    appVersionName,
                    countryCode,
                    config.gameName);
            // A language that is not a supported target only registers the game; no patch is applied.
            if (!supportedTarget) {
                AppLog.info("backend game registration checked for source language " + targetLang);
                return;
            }
            if (response == null) {
                AppLog.warn("patch check returned null for " + targetLang);
                return;
            }
            if (!response.optBoolean("hasUpdate", false)) {
                AppLog.info("patch check no update for " + targetLang + " current=" + currentVersion);
                return;
            }
            String downloadUrl = response.optString("downloadUrl", "");
            String expectedMd5 = response.optString("md5", "");
            PatchLoader loader = patchFileStore;
            // Example: for target fr the file is files/gt_translation/<gameId>/fr.json.
            File patchDir = new File(loader.context.getFilesDir(), "gt_translation/" + loader.gameId);
            patchDir.mkdirs();
            File file = new File(patchDir, targetLang + ".json");
            AppLog.info("patch update available for " + targetLang
                    + " current=" + currentVersion
                    + " downloadUrl=" + (downloadUrl.isEmpty() ? "empty" : "present")
                    + " md5=" + (expectedMd5.isEmpty() ? "empty" : "present"));
            // An empty URL skips the download; otherwise downloadPatch decides success, and on
            // false nothing below runs, so the caches keep the old patch.
            if (downloadUrl.isEmpty() || !backendClient.downloadPatch(downloadUrl, expectedMd5, file)) {
                AppLog.warn("patch download skipped/failed for " + targetLang + " urlEmpty=" + downloadUrl.isEmpty());
                return;
            }
            // Evicts the loader's cached copy, clears both stores' memory since either may use
            // this language, then reloads both.
            patchFileStore.cache.remove(targetLang);
            if (autoPatchStore != null) {
                autoPatchStore.memory.clear();
            }
            if (screenPatchStore != null) {
                screenPatchStore.memory.clear();
            }
            warmPatchCache(autoPatchStore, "auto", "patch-update");
            warmPatchCache(screenPatchStore, "screen", "patch-update");
            // If this was the active auto target, re-translate immediately so the
            // new patch takes effect without a language toggle.
            boolean autoPatchUpdated = autoPatchStore != null
                    && targetLang.equals(autoPatchStore.languageTag);
            if (autoPatchUpdated && config.enableNativeEngineHook) {
                NativeBridge.clearCache();
            }
            if (autoPatchUpdated) {
                // Posted to the main thread because onPatchUpdated touches views.
                ThreadUtils.mainHandler.post(() -> onPatchUpdated());
            }
            AppLog.info("patch updated for " + targetLang);
        } catch (Exception e) {
            ErrorFormatter.logError(e, new StringBuilder("backend patch check failed: "));
        }
    }

    /**
     * Called on the main thread after a fresh patch file lands. Re-translates the visible views,
     * the last WebView and, for Unity, the visible engine text.
     */
    private void onPatchUpdated() {
        ViewTranslator translator = viewTranslator;
        if (translator != null && translator.enabled) {
            Activity current = (Activity) translator.activityRef.get();
            if (current != null) {
                // Same re-translation as a language change: restore originals, mark for rescan,
                // invalidate.
                ViewTranslator.restoreOriginals(current.getWindow().getDecorView());
                for (Object view : translator.listWindowRoots()) {
                    ViewTranslator.restoreOriginals((View) view);
                }
                translator.needsScan = true;
                current.getWindow().getDecorView().invalidate();
            }
        }
        if (webViewTranslator != null) {
            webViewTranslator.scheduleInject(webViewTranslator.lastWebView.get());
        }
        // Native caches were already cleared in checkPatch; only UNITY also gets a scan burst.
        if (engineInfo.engineType == EngineType.UNITY) {
            requestUnityScanBurst("patch-updated");
        }
    }

    private void checkAutoPatch(String targetLang) {
        // Runs on a worker thread, queued by applyAutoTargetLanguage.
        checkPatch(targetLang);
    }

    private void checkScreenPatch(String targetLang) {
        // Runs on a worker thread, queued by applyScreenTargetLanguage.
        checkPatch(targetLang);
    }

    private void checkAutoAndScreenPatch(String targetLang) {
        // Runs on a worker thread, queued by applyAutoAndScreenTargetLanguage.
        checkPatch(targetLang);
    }

    // MARK: - Misc helpers

    public final String resolveStoredLanguage(String key) {
        // Example: an unknown code in the per-mode key and no legacy key falls to the config
        // target when it is explicit, known and followSystemLanguage is off; otherwise to the
        // system language, or "en" when that is unknown.
        String stored = context == null
                ? ""
                : getPreferences().getString(key, "");
        // Fall back to the legacy single key for not-yet-migrated installs.
        if ((stored == null || !Lang.isKnown(stored)) && !PREF_TARGET_LANGUAGE.equals(key)) {
            stored = context == null
                    ? ""
                    : getPreferences().getString(PREF_TARGET_LANGUAGE, "");
        }
        if (stored == null || !Lang.isKnown(stored)) {
            stored = "";
        }
        if (!stored.isEmpty()) {
            return stored;
        }

        // Then: explicitly configured target -> system language -> "en".
        if (config != null && !config.followSystemLanguage
                && config.targetLanguageExplicit
                && Lang.isKnown(config.targetLanguage)) {
            return Lang.normalize(config.targetLanguage);
        }
        // "en" is returned without a check against Lang; syncLanguagesFromPrefs checks it again.
        String sys = context == null ? "" : SystemLocale.currentLanguage();
        if (!Lang.isKnown(sys)) {
            sys = "en";
        }
        return sys;
    }

    public final SharedPreferences getPreferences() {
        // Needs a non-null context, which initialize sets; that is why several callers check
        // context first.
        return context.getSharedPreferences("gt_translate", Context.MODE_PRIVATE);
    }

    private Activity currentActivity() {
        // Null before any bind or once the bound Activity has been collected.
        return activityRef.get();
    }

}
