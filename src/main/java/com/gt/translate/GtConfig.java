package com.gt.translate;

/** The game's settings for GameTranslationSdk.init. */
public final class GtConfig {
    /** The translation backend; empty turns every backend call off. */
    public String backendBaseUrl = "";
    public String gameName = "";
    public String sourceLanguage = "zh-CN";
    /** Used when targetLanguageExplicit is set and the system language is not followed. */
    public String targetLanguage = "en";
    public boolean targetLanguageExplicit;
    public boolean followSystemLanguage = true;
    public boolean enableAutoTranslate = true;
    public boolean enableFloatingTool;
    public boolean enableH5Hook = true;
    public boolean enableNativeEngineHook = true;
    public boolean enableRuntimeCapture = true;
    public boolean enableImageTexturePatch;
    public boolean enableFontPatch;
    public boolean verboseLog;
}
