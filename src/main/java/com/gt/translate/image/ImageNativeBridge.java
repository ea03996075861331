/*
 * Wraps the native image-patch library in static methods, loading it once when the class is first
 * used and caching whether that worked. Every public method checks that flag first: when the
 * library did not load, it returns false, null or an empty array, or does nothing.
 * `installFromCachedPolicy` decides from flags saved in shared preferences whether to install the
 * native hook early, and whether to turn capture on right after. The capture, patch-set and asset
 * methods hand their arguments straight to the matching native calls. Captured entries come back
 * as a string array.
 */
package com.gt.translate.image;

import mitanor.sdk.ErrorFormatter;
import mitanor.util.AppLog;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public final class ImageNativeBridge {
    /**
     * Set during static initialization, so the library load runs exactly once, on first use of the
     * class. A failed load is logged rather than thrown.
     */
    private static final boolean LOADED = load();
    private static final String POLICY_PREFS = "gt_image_patch_policy";
    private static final String KEY_EARLY_HOOK_ALLOWED = "early_hook_allowed";
    private static final String KEY_EARLY_CAPTURE_ENABLED = "early_capture_enabled";

    private ImageNativeBridge() {
    }

    /**
     * Catches `Throwable` because a failed library load raises an `Error` (such as
     * `UnsatisfiedLinkError`), which a catch of `Exception` would miss.
     */
    private static boolean load() {
        try {
            System.loadLibrary("gtimagepatch");
            return true;
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("image patch native library unavailable: "));
            return false;
        }
    }

    public static boolean isLoaded() {
        return LOADED;
    }

    /**
     * Anything thrown by the native install is logged and reported as false, so callers only ever
     * see a boolean.
     */
    public static boolean install(String cacheDirectory) {
        if (!LOADED) return false;
        try {
            return nativeInstall(cacheDirectory);
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("image hook install failed: "));
            return false;
        }
    }

    /**
     * Returns false without installing when the library is missing, the context is null, or the
     * saved `early_hook_allowed` flag is not set (it defaults to false).
     */
    public static boolean installFromCachedPolicy(Context context) {
        if (!LOADED || context == null) return false;
        try {
            // Uses the application context when there is one, so the preferences and cache
            // directory do not depend on a short-lived component context.
            Context application = context.getApplicationContext();
            if (application != null) context = application;
            SharedPreferences preferences = context.getSharedPreferences(POLICY_PREFS, Context.MODE_PRIVATE);
            if (!preferences.getBoolean(KEY_EARLY_HOOK_ALLOWED, false)) return false;
            File cacheDirectory = new File(context.getCacheDir(), "gt_translation/image_capture/native");
            // The `mkdirs` result is not checked; it also returns false when the directory already
            // exists, so install runs either way.
            cacheDirectory.mkdirs();
            boolean installed = install(cacheDirectory.getAbsolutePath());
            // Capture is switched on only after a successful install, and only if the saved
            // capture flag is true.
            if (installed && preferences.getBoolean(KEY_EARLY_CAPTURE_ENABLED, false)) setCaptureEnabled(true);
            AppLog.info("isolated image hook installed before game Application.onCreate=" + installed);
            return installed;
        } catch (Throwable error) {
            ErrorFormatter.logError(error, new StringBuilder("early isolated image hook unavailable: "));
            return false;
        }
    }

    public static void setCaptureEnabled(boolean enabled) {
        if (LOADED) nativeSetCaptureEnabled(enabled);
    }

    /**
     * Never returns null: a null array from native code becomes an empty array.
     */
    public static String[] drainCaptures() {
        if (!LOADED) return new String[0];
        String[] values = nativeDrainCaptures();
        return values == null ? new String[0] : values;
    }

    public static void discardCaptures() {
        if (LOADED) nativeDiscardCaptures();
    }

    /**
     * The `&&` short-circuits, so the native method is never reached when the library is unloaded.
     */
    public static boolean stagePatch(String key, int width, int height, byte[] pngBytes) {
        return LOADED && nativeStagePatch(key, width, height, pngBytes);
    }

    public static boolean beginPatchSet(int itemCount, long payloadBytes) {
        return LOADED && nativeBeginPatchSet(itemCount, payloadBytes);
    }

    public static boolean commitPatchSet() {
        return LOADED && nativeCommitPatchSet();
    }

    public static void clearPatchSet() {
        if (LOADED) nativeClearPatchSet();
    }

    /**
     * Yields null when the library is unloaded or the input is null; otherwise it returns whatever
     * the native side returns.
     */
    public static byte[] encryptCocosAsset(byte[] plainBytes) {
        return LOADED && plainBytes != null ? nativeEncryptCocosAsset(plainBytes) : null;
    }

    public static byte[] decryptCocosAsset(byte[] encryptedBytes) {
        return LOADED && encryptedBytes != null ? nativeDecryptCocosAsset(encryptedBytes) : null;
    }

    public static boolean enqueueExternalAsset(byte[] rgbaBytes, int width, int height, int cocosFormat,
                                               boolean premultipliedAlpha, String stem) {
        // A null or zero-length pixel array is rejected here, before any native call.
        if (!LOADED || rgbaBytes == null || rgbaBytes.length == 0) return false;
        // A null stem is passed on as an empty string, so the native side always gets a non-null
        // string.
        String normalized = stem == null ? "" : stem;
        return nativeEnqueueExternalAsset(rgbaBytes, width, height, cocosFormat, premultipliedAlpha, normalized);
    }

    private static native boolean nativeInstall(String cacheDirectory);

    private static native void nativeSetCaptureEnabled(boolean enabled);

    private static native String[] nativeDrainCaptures();

    private static native void nativeDiscardCaptures();

    private static native boolean nativeStagePatch(String key, int width, int height, byte[] pngBytes);

    private static native boolean nativeBeginPatchSet(int itemCount, long payloadBytes);

    private static native boolean nativeCommitPatchSet();

    private static native void nativeClearPatchSet();

    private static native byte[] nativeEncryptCocosAsset(byte[] plainBytes);

    private static native byte[] nativeDecryptCocosAsset(byte[] encryptedBytes);

    private static native boolean nativeEnqueueExternalAsset(byte[] rgbaBytes, int width, int height, int cocosFormat,
                                                            boolean premultipliedAlpha, String stem);
}
