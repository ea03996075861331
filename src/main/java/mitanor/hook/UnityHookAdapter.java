/*
 * Installs the Unity text hook only after the foreground Unity activity has been seen for 3500 ms.
 * Each install call compares the activity with the one held weakly, and a new activity restarts
 * the timer. Calls made before the window ends return false so the caller retries later. Once the
 * window has passed, it attaches the translation core, initialises the native bridge and queues
 * the main install on that activity.
 */
package mitanor.hook;

import mitanor.text.TranslationManager;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.EngineHookAdapter;
import com.gt.translate.hook.NativeBridge;

import java.lang.ref.WeakReference;

import mitanor.util.AppLog;

public final class UnityHookAdapter implements EngineHookAdapter {
    /**
     * Held weakly so the adapter does not keep a finished activity alive; a collected reference
     * reads as null and counts as a new activity.
     */
    public WeakReference<Activity> activityRef = new WeakReference<>(null);
    public long windowStartMs;
    public boolean waitLogged;
    @Override
    public String name() { return "unity-setter-capture-v1"; }

    @Override
    public boolean matches(Context context, EngineInfo engineInfo) {
        return engineInfo.engineType == EngineType.UNITY && NativeBridge.isLoaded();
    }

    @Override
    public boolean install(Context context, EngineInfo engineInfo, TranslationManager coreManager) {
        if (!(context instanceof Activity)) {
            AppLog.warn("Unity hook install waiting for foreground Unity Activity");
            return false;
        }
        Activity activity = (Activity) context;
        long now = SystemClock.elapsedRealtime();
        if (activityRef.get() != activity) {
            activityRef = new WeakReference<>(activity);
            windowStartMs = now;
            waitLogged = false;
            AppLog.info("Unity activity changed; safe IL2CPP window reset 3500ms: "
                    + activity.getClass().getName());
        }
        long elapsed = now - windowStartMs;
        // Example: an activity first seen at 10000 ms waits on a call at 12000 ms (2000 elapsed)
        // and proceeds on a call at 13600 ms; the wait message is logged once per window.
        if (elapsed < 3500L) {
            if (!waitLogged) {
                waitLogged = true;
                AppLog.info("Unity capture waiting for safe IL2CPP window 3500ms");
            }
            return false;
        }
        NativeBridge.attachCore(coreManager);
        boolean isDebuggable = false;
        try { isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0; } catch (Exception ignored) {}
        if (!NativeBridge.init(isDebuggable)) return false;
        return NativeBridge.queueUnityMainInstall(activity);
    }

    @Override
    public void uninstall() {
    }
}
