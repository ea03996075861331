/*
 * Lets Egret game code swap a requested font for the patched TTF path and translate runtime text.
 * It falls back to the original value whenever the font store is absent, a result is empty, or
 * anything throws.
 */
package com.gt.translate.inject;

import mitanor.font.FontPatchStore;

import com.gt.translate.GameTranslationSdk;

import java.lang.ref.WeakReference;

public final class EgretBridge {
    private static volatile WeakReference<FontPatchStore> fontPatchManager = new WeakReference<>(null);

    private EgretBridge() {
    }

    public static void attachFontPatchManager(FontPatchStore manager) {
        fontPatchManager = new WeakReference<>(manager);
    }

    /**
     * Returns the patched TTF path in place of the requested name only when a font store is
     * attached and its path is non-empty; otherwise it returns the argument unchanged.
     */
    public static String fontName(String fontName) {
        try {
            FontPatchStore manager = fontPatchManager.get();
            if (manager == null) return fontName;
            String patchedPath = manager.ttfPath;
            return patchedPath == null || patchedPath.isEmpty() ? fontName : patchedPath;
        } catch (Throwable ignored) {
            return fontName;
        }
    }

    public static String translateText(String text) {
        try {
            // Null or empty text is returned as-is without calling the SDK. A null or empty
            // translation also keeps the original text.
            if (text == null || text.isEmpty()) return text;
            String translated = GameTranslationSdk.translateRuntimeText(text, "egret");
            return translated == null || translated.isEmpty() ? text : translated;
        } catch (Throwable ignored) {
            return text;
        }
    }
}
