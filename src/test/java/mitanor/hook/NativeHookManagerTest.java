package mitanor.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.gt.translate.engine.EngineInfo;
import com.gt.translate.engine.EngineType;
import com.gt.translate.hook.NativeBridge;
import com.gt.translate.hook.NativeHookExtension;

import mitanor.api.TranslationApiClient;
import mitanor.patch.PatchLoader;
import mitanor.report.TermCollector;
import mitanor.report.TermItem;
import mitanor.text.TranslationManager;
import mitanor.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.hook.ShadowNativeBridge;

@RunWith(RobolectricTestRunner.class)
public class NativeHookManagerTest {
    private TermCollector collector;
    private TranslationManager core;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.writeText(new File(context.getFilesDir(), "gt_translation/" + context.getPackageName() + "/en.json"),
                "{\"version\":1,\"entries\":[{\"source\":\"开始游戏\",\"target\":\"Start Game\"}]}");
        collector = new TermCollector(context, new TranslationApiClient(""));
        core = new TranslationManager(new PatchLoader(context, context.getPackageName(), "zh-CN"), collector, "en");
        NativeHookExtension.register(new CocosHookAdapter());
        NativeHookExtension.register(new UnityHookAdapter());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static EngineInfo engine(EngineType type) {
        EngineInfo info = new EngineInfo();
        info.engineType = type;
        return info;
    }

    @Test
    @Config(shadows = ShadowNativeBridge.class, instrumentedPackages = {"com.gt.translate.hook"})
    public void unityHookTranslatesEngineTextAndReportsMissesOnceSettled() {
        EngineInfo unity = engine(EngineType.UNITY);
        NativeHookManager hook = new NativeHookManager(true);
        // The adapter waits 3.5 s with the same activity before touching the engine.
        assertFalse(hook.tryInstall(activity, unity, core));
        ShadowLooper.idleMainLooper(3499, TimeUnit.MILLISECONDS);
        assertFalse(hook.tryInstall(activity, unity, core));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(hook.tryInstall(activity, unity, core));
        assertEquals(HookStatus.ACTIVE, hook.state);
        assertEquals("NATIVE_HOOK:unity-setter-capture-v1", unity.selectedStrategy);

        ShadowNativeBridge.engineTexts.put(1L, "开始游戏");
        ShadowNativeBridge.engineTexts.put(2L, "退出游戏");
        NativeBridge.queueUnityMainScan(activity);
        ShadowLooper.idleMainLooper();
        assertEquals("Start Game", ShadowNativeBridge.shownTexts.get(1L));
        assertEquals("退出游戏", ShadowNativeBridge.shownTexts.get(2L));
        // The miss is reported only once the text has settled.
        assertTrue(collector.pendingByKey.isEmpty());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(1, collector.pendingByKey.size());
        TermItem item = collector.pendingByKey.values().iterator().next();
        assertEquals("退出游戏", item.source);
        assertEquals("native", item.screen);
    }

    @Test
    public void withoutTheLibraryNoAdapterMatchesAndNothingThrows() {
        EngineInfo cocos = engine(EngineType.COCOS);
        NativeHookManager hook = new NativeHookManager(true);
        assertFalse(hook.tryInstall(activity, cocos, core));
        assertEquals(HookStatus.NO_ADAPTER, hook.state);
        assertEquals("no matching native adapter; OCR fallback", cocos.fallbackReason);
        assertFalse(NativeBridge.queueUnityMainScan(activity));
        assertEquals(0, NativeBridge.drainCapturedTerms());
        NativeBridge.clearCache();

        hook.tryInstall(activity, engine(EngineType.H5_DOM), core);
        assertEquals(HookStatus.NOT_APPLICABLE, hook.state);
        NativeHookManager disabled = new NativeHookManager(false);
        disabled.tryInstall(activity, cocos, core);
        assertEquals(HookStatus.DISABLED, disabled.state);
    }
}
