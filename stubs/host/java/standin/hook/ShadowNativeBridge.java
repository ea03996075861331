/*
 * Stand-in for the native engine-hook library (gthook) and the engine's text: a Robolectric shadow
 * of NativeBridge's native methods (com.gt.translate.hook must be in instrumentedPackages). The real
 * library hooks a Unity/Cocos engine's text and cannot run here; this one plays the engine's visible
 * texts, which the test or example puts in engineTexts. After a successful init, a Cocos install and
 * each queued Unity scan pass each text through the attached core's translateTracked and keep what
 * comes back in shownTexts. The other calls answer as a working library would.
 */
package standin.hook;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.gt.translate.hook.NativeBridge;

import mitanor.text.TranslationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    /** The engine's texts as the game set them, by text object id. */
    public static final Map<Long, String> engineTexts = new LinkedHashMap<>();
    /** What each text object shows after the hooks ran. */
    public static final Map<Long, String> shownTexts = new LinkedHashMap<>();
    public static boolean bulkCaptureEnabled;
    public static volatile String fontBundle = "";
    public static volatile String cocosFont = "";

    private static TranslationManager core;
    private static boolean initialized;
    private static boolean installed;
    /** Texts that came back untranslated since the last drain. */
    private static int captured;

    @Resetter
    public static void reset() {
        engineTexts.clear();
        shownTexts.clear();
        bulkCaptureEnabled = false;
        fontBundle = "";
        cocosFont = "";
        core = null;
        initialized = false;
        installed = false;
        captured = 0;
    }

    @Implementation
    protected static void nativeAttachCore(TranslationManager attached) {
        core = attached;
    }

    @Implementation
    protected static boolean nativeInit(boolean debuggable) {
        initialized = true;
        return true;
    }

    /** Once installed, the Cocos engine's labels pass through the hook as the engine sets them. */
    @Implementation
    protected static boolean nativeInstallCocos() {
        installed = initialized;
        if (installed) new Handler(Looper.getMainLooper()).post(ShadowNativeBridge::scan);
        return installed;
    }

    @Implementation
    protected static boolean nativeQueueUnityMainInstall(Activity activity) {
        installed = initialized;
        return installed;
    }

    /** The engine's main thread is played by the main looper. */
    @Implementation
    protected static boolean nativeQueueUnityMainScan(Activity activity) {
        if (!installed) return false;
        new Handler(Looper.getMainLooper()).post(ShadowNativeBridge::scan);
        return true;
    }

    private static void scan() {
        TranslationManager translator = core;
        if (translator == null) return;
        for (Map.Entry<Long, String> text : engineTexts.entrySet()) {
            String shown = translator.translateTracked(text.getKey(), text.getValue());
            shownTexts.put(text.getKey(), shown);
            if (shown.equals(text.getValue())) captured++;
        }
    }

    @Implementation
    protected static boolean nativeQueueUnityMainFontInstall(Activity activity) {
        return installed && !fontBundle.isEmpty();
    }

    @Implementation
    protected static boolean nativeSetFontBundle(String bundlePath, String assetName, String assetType) {
        fontBundle = bundlePath;
        return true;
    }

    @Implementation
    protected static void nativeSetCocosFont(String fontPath) {
        cocosFont = fontPath;
    }

    @Implementation
    protected static int nativeDrainCapturedTerms() {
        int drained = captured;
        captured = 0;
        return drained;
    }

    @Implementation
    protected static void nativeClearCache() {
        shownTexts.clear();
    }

    @Implementation
    protected static void nativeSetBulkCaptureEnabled(boolean enabled) {
        bulkCaptureEnabled = enabled;
    }

    @Implementation
    protected static void nativeDiscardBulkCapturedTerms() {
    }
}
