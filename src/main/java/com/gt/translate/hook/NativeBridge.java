package com.gt.translate.hook;

import mitanor.sdk.ErrorFormatter;
import mitanor.text.TranslationManager;

import android.app.Activity;

/**
 * Java side of the gthook native engine-hook library (Unity and Cocos text hooks). Every public
 * entry point checks LOADED first, so after a failed load each call returns false or 0 instead of
 * throwing. The native side translates engine text by calling back into the attached core's
 * {@link TranslationManager#translateTracked(long, String)}.
 */
public final class NativeBridge {
    /**
     * Resolved once during class initialisation. A failed load is logged and never retried for the
     * life of the process.
     */
    private static final boolean LOADED = load();

    private NativeBridge() {
    }

    private static boolean load() {
        try {
            System.loadLibrary("gthook");
            return true;
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("engine hook native library unavailable: "));
            return false;
        }
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    /** Hands the translation core to the native side; a later call replaces the earlier core. */
    public static void attachCore(TranslationManager core) {
        if (LOADED && core != null) nativeAttachCore(core);
    }

    public static boolean init(boolean debuggable) {
        if (!LOADED) return false;
        try {
            return nativeInit(debuggable);
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("engine hook init failed: "));
            return false;
        }
    }

    public static boolean installCocos() {
        if (!LOADED) return false;
        try {
            return nativeInstallCocos();
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("cocos hook install failed: "));
            return false;
        }
    }

    /** Queues the Unity hook install on the engine's main thread. */
    public static boolean queueUnityMainInstall(Activity activity) {
        return LOADED && activity != null && nativeQueueUnityMainInstall(activity);
    }

    /** Queues a pass over the engine's visible texts on its main thread. */
    public static boolean queueUnityMainScan(Activity activity) {
        return LOADED && activity != null && nativeQueueUnityMainScan(activity);
    }

    /** Queues the install of the published font bundle on the engine's main thread. */
    public static boolean queueUnityMainFontInstall(Activity activity) {
        return LOADED && activity != null && nativeQueueUnityMainFontInstall(activity);
    }

    /** Publishes the Unity font bundle; empty values withdraw it. A null value is passed as "". */
    public static boolean setFontBundle(String bundlePath, String assetName, String assetType) {
        return LOADED && nativeSetFontBundle(bundlePath == null ? "" : bundlePath,
                assetName == null ? "" : assetName, assetType == null ? "" : assetType);
    }

    public static void setCocosFont(String fontPath) {
        if (LOADED) nativeSetCocosFont(fontPath == null ? "" : fontPath);
    }

    /** Hands the texts captured by the setter hooks to the core; returns how many there were. */
    public static int drainCapturedTerms() {
        return LOADED ? nativeDrainCapturedTerms() : 0;
    }

    /** Drops the native side's translated strings so the next pass translates again. */
    public static void clearCache() {
        if (LOADED) nativeClearCache();
    }

    public static void setBulkCaptureEnabled(boolean enabled) {
        if (LOADED) nativeSetBulkCaptureEnabled(enabled);
    }

    public static void discardBulkCapturedTerms() {
        if (LOADED) nativeDiscardBulkCapturedTerms();
    }

    private static native void nativeAttachCore(TranslationManager core);

    private static native boolean nativeInit(boolean debuggable);

    private static native boolean nativeInstallCocos();

    private static native boolean nativeQueueUnityMainInstall(Activity activity);

    private static native boolean nativeQueueUnityMainScan(Activity activity);

    private static native boolean nativeQueueUnityMainFontInstall(Activity activity);

    private static native boolean nativeSetFontBundle(String bundlePath, String assetName, String assetType);

    private static native void nativeSetCocosFont(String fontPath);

    private static native int nativeDrainCapturedTerms();

    private static native void nativeClearCache();

    private static native void nativeSetBulkCaptureEnabled(boolean enabled);

    private static native void nativeDiscardBulkCapturedTerms();
}
