package com.gt.translate.hook;

import android.content.Context;

import com.gt.translate.engine.EngineInfo;

import mitanor.text.TranslationManager;

/**
 * One way of hooking a game engine's text natively. {@code NativeHookManager} tries the registered
 * adapters in order and keeps the first whose install succeeds.
 */
public interface EngineHookAdapter {
    /** Short name used in logs and the selected strategy. */
    String name();

    /** True when this adapter can hook the detected engine. */
    boolean matches(Context context, EngineInfo engineInfo);

    /** Installs the hook; engine text is then translated through coreManager. */
    boolean install(Context context, EngineInfo engineInfo, TranslationManager coreManager);

    void uninstall();
}
