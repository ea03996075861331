package com.gt.translate.model;

/** One translated text, with where its translation came from. */
public final class TranslationResult {
    public enum Source { ORIGINAL, PATCH_EXACT, PATCH_NORMALIZED, PATCH_TEMPLATE, BACKEND }

    public final String source;
    public final String target;
    public final Source origin;

    private TranslationResult(String source, String target, Source origin) {
        this.source = source;
        this.target = target;
        this.origin = origin;
    }

    public static TranslationResult of(String source, String target, Source origin) {
        return new TranslationResult(source, target, origin);
    }

    /** The text left as it is: no translation was found. */
    public static TranslationResult original(String source) {
        return new TranslationResult(source, source, Source.ORIGINAL);
    }

    public boolean isHit() {
        return origin != Source.ORIGINAL;
    }
}
