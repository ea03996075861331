package com.gt.translate.core;

/** Result of a screen or region translation, delivered on the main thread. */
public interface TranslateCallback {
    void onSuccess(ScreenTranslationSummary summary);

    void onError(String code);
}
