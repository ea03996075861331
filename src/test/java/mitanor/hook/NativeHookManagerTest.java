/*
 * Checks NativeHookManager's fallback states when no native hook library is present in the JVM.
 * With both adapters registered, a Cocos install falls back to OCR, an H5 engine is not
 * applicable, and a manager built disabled reports DISABLED. setUp builds a real
 * TranslationManager and a live Activity from Robolectric, and both are passed to each install.
 */
package mitanor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.NativeBridge;
import com.gt.translate.hook.NativeHookExtension;

import mitanor.api.TranslationApiClient;
import mitanor.patch.PatchLoader;
import mitanor.report.TermCollector;
import mitanor.text.TranslationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeHookManagerTest {
    private TranslationManager core;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        core = new TranslationManager(new PatchLoader(context, context.getPackageName(), "zh-CN"),
                new TermCollector(context, new TranslationApiClient("")), "en");
        NativeHookExtension.register(new CocosHookAdapter());
        NativeHookExtension.register(new UnityHookAdapter());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Only the engine type is set; every other EngineInfo field keeps its default.
     */
    private static EngineInfo engine(EngineType type) {
        EngineInfo info = new EngineInfo();
        info.engineType = type;
        return info;
    }

    @Test
    public void withoutTheLibraryNoAdapterMatchesAndNothingThrows() {
        EngineInfo cocos = engine(EngineType.COCOS);
        NativeHookManager hook = new NativeHookManager(true);
        // The failure shows three ways: the false return, the NO_ADAPTER state and a reason
        // written into the EngineInfo passed in.
        assertFalse(hook.tryInstall(activity, cocos, core));
        assertEquals(HookStatus.NO_ADAPTER, hook.state);
        assertEquals("no matching native adapter; OCR fallback", cocos.fallbackReason);
        // Without the library the static bridge calls must return false and 0, and clearCache must
        // return, all without throwing.
        assertFalse(NativeBridge.queueUnityMainScan(activity));
        assertEquals(0, NativeBridge.drainCapturedTerms());
        NativeBridge.clearCache();

        // The returned boolean is ignored here; only the state is checked.
        hook.tryInstall(activity, engine(EngineType.H5_DOM), core);
        assertEquals(HookStatus.NOT_APPLICABLE, hook.state);
        // The constructor flag turns hooking off even for an engine that would otherwise be tried.
        NativeHookManager disabled = new NativeHookManager(false);
        disabled.tryInstall(activity, cocos, core);
        assertEquals(HookStatus.DISABLED, disabled.state);
    }
}
