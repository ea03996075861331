/*
 * Installs the native text hook for Cocos games. The adapter matches only when the engine is Cocos
 * and the native library is loaded. It then hands the translation core to the native bridge,
 * initialises the bridge with the app's debuggable flag and asks it to install the Cocos hooks.
 */
package mitanor.hook;

import mitanor.text.TranslationManager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.EngineHookAdapter;
import com.gt.translate.hook.NativeBridge;

public final class CocosHookAdapter implements EngineHookAdapter {
    @Override
    public String name() { return "cocos-native"; }
    @Override
    public boolean matches(Context context, EngineInfo engineInfo) {
        return engineInfo.engineType == EngineType.COCOS && NativeBridge.isLoaded();
    }

    @Override
    public boolean install(Context context, EngineInfo engineInfo, TranslationManager coreManager) {
        NativeBridge.attachCore(coreManager);
        boolean isDebuggable = false;
        // Reading the application flags can fail; the flag then stays false.
        try { isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; } catch (Exception ignored) {}
        if (!NativeBridge.init(isDebuggable)) return false;
        return NativeBridge.installCocos();
    }

    @Override
    public void uninstall() {
    }
}
