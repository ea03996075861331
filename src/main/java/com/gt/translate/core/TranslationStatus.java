/*
 * Plain mutable fields with defaults: the strings start empty, the version at zero and the flags
 * false, while engine stays null until whoever builds the snapshot assigns it.
 */
package com.gt.translate.core;

import com.gt.translate.engine.EngineInfo;

/** Snapshot returned by GameTranslationSdk.getTranslationStatus(). */
public final class TranslationStatus {
    public String targetLanguage = "";
    public String screenTargetLanguage = "";
    public int patchVersion;
    public boolean autoTranslateRunning;
    public EngineInfo engine;
    public boolean hasScreenPermission;
    public boolean canDrawOverlay;
    public String nativeHookStatus = "";
    public String nativeHookAdapter = "";
}
