package com.gt.translate.model;

/** A target language the game can offer: its code and display label. */
public final class LanguageOption {
    public final String code;
    public final String label;

    public LanguageOption(String code, String label) {
        this.code = code;
        this.label = label;
    }
}
