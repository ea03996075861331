/*
 * Exposes static entry points for the Cocos side of a game to reach the SDK's image capture
 * reporter, image patch manager and font patch store. The SDK registers each of these through the
 * attach methods. Each one is held only by a weak reference, so the bridge never keeps it alive.
 * Every lookup falls back to an empty string, false or a no-op when the object was never attached
 * or has been collected. Text translation and diagnostics go straight to `GameTranslationSdk`.
 */
package com.gt.translate.inject;

import mitanor.font.FontPatchStore;
import mitanor.image.ImageCaptureReporter;
import mitanor.image.ImagePatchManager;

import com.gt.translate.GameTranslationSdk;

import java.lang.ref.WeakReference;

public final class CocosJsBridge {
    /**
     * These fields are `volatile` and replaced as a whole on each attach, so a reference attached
     * on one thread is visible to callers on another.
     */
    private static volatile WeakReference<ImageCaptureReporter> imageReporter = new WeakReference<>(null);
    private static volatile WeakReference<ImagePatchManager> imagePatchManager = new WeakReference<>(null);
    private static volatile WeakReference<FontPatchStore> fontPatchManager = new WeakReference<>(null);

    private CocosJsBridge() {
    }

    public static void attachImageCaptureReporter(ImageCaptureReporter reporter) {
        imageReporter = new WeakReference<>(reporter);
    }

    public static void attachImagePatchManager(ImagePatchManager manager) {
        imagePatchManager = new WeakReference<>(manager);
    }

    public static void attachFontPatchManager(FontPatchStore manager) {
        fontPatchManager = new WeakReference<>(manager);
    }

    /**
     * Returns an empty string, not null, when no patch manager is reachable.
     */
    public static String resolveImagePatch(String key) {
        ImagePatchManager manager = imagePatchManager.get();
        return manager == null ? "" : manager.resolveCocosPath(key);
    }

    public static String fontPatchPath() {
        FontPatchStore manager = fontPatchManager.get();
        return manager == null ? "" : manager.ttfPath;
    }

    public static String fontPatchFamily() {
        FontPatchStore manager = fontPatchManager.get();
        return manager == null ? "" : manager.fontFamily;
    }

    public static boolean isImageCaptureEnabled() {
        ImageCaptureReporter reporter = imageReporter.get();
        ImagePatchManager patch = imagePatchManager.get();
        // True when the reporter is enabled, or when the patch manager holds at least one Cocos
        // path mapping. Capture hooks therefore stay active while patches exist, even with
        // reporting switched off.
        return (reporter != null && reporter.enabled) || (patch != null && !patch.cocosPathMap.isEmpty());
    }

    public static void reportImageAsset(String filePath, int type, int imageSource) {
        ImageCaptureReporter reporter = imageReporter.get();
        // The report is dropped silently when no reporter is attached.
        if (reporter != null) reporter.requestCocosImport(filePath, type, imageSource);
    }

    public static void reportDiagnostic(String message) {
        GameTranslationSdk.reportRuntimeDiagnostic(message);
    }

    /**
     * Tags the lookup with the source name "cocos-js".
     */
    public static String translateText(String text) {
        return GameTranslationSdk.translateRuntimeText(text, "cocos-js");
    }
}
