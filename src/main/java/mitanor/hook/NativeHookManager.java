/*
 * Picks and installs one native hook adapter for the detected engine. tryInstall walks the
 * registered adapters in order and installs the first one that both matches and succeeds. It then
 * records that adapter as active and marks the engine info as fully supported; otherwise it leaves
 * a status code and an OCR fallback reason.
 */
package mitanor.hook;

import mitanor.text.TranslationManager;

import android.content.Context;
import android.util.Log;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.EngineHookAdapter;
import com.gt.translate.hook.NativeHookExtension;

import mitanor.util.AppLog;

public final class NativeHookManager {
    public final boolean enabled;
    public volatile int state = HookStatus.DISABLED;
    public EngineHookAdapter activeAdapter;

    public NativeHookManager(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean tryInstall(Context context, EngineInfo engineInfo, TranslationManager coreManager) {
        // Once active, later calls return at once, so callers can retry freely; every other status
        // is recomputed on each call.
        if (state == HookStatus.ACTIVE) {
            return true;
        }
        if (!enabled) {
            state = HookStatus.DISABLED;
            return false;
        }
        if (engineInfo.engineType != EngineType.UNITY && engineInfo.engineType != EngineType.COCOS) {
            state = HookStatus.NOT_APPLICABLE;
            return false;
        }
        // An adapter that matches but returns false, such as the Unity adapter still inside its
        // waiting window, lets the loop go on to the next one.
        for (EngineHookAdapter adapter : NativeHookExtension.adapters()) {
            try {
                if (!adapter.matches(context, engineInfo)) {
                    continue;
                }
                AppLog.info("Trying native hook adapter: " + adapter.name());
                if (adapter.install(context, engineInfo, coreManager)) {
                    activeAdapter = adapter;
                    state = HookStatus.ACTIVE;
                    engineInfo.supportLevel = EngineInfo.SupportLevel.FULL;
                    engineInfo.selectedStrategy = "NATIVE_HOOK:" + adapter.name();
                    return true;
                }
            } catch (Throwable t) {
                Log.e("GameTranslation", "native hook adapter failed: " + adapter.name(), t);
            }
        }
        state = HookStatus.NO_ADAPTER;
        engineInfo.fallbackReason = "no matching native adapter; OCR fallback";
        return false;
    }
}
