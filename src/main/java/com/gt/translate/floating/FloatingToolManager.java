package com.gt.translate.floating;

/** Types the floating tool's language picker is given (GameTranslationSdk.supportedLanguages()). */
public final class FloatingToolManager {
    private FloatingToolManager() {
    }

    /** A language the picker lists: its code and display label. */
    public static final class LanguageOption {
        public final String code;
        public final String label;

        public LanguageOption(String code, String label) {
            this.code = code;
            this.label = label;
        }
    }
}
